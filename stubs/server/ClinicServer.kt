// Stand-in for the clinic's REST server (the app's AppEnvironment hosts can't be reached here): a small Ktor
// server on loopback that keeps its own state, loaded from stubs/server/clinic.json, and answers the paths the
// app's networking/service classes call, with the JSON of the app's networking/dto classes.
package it.alriro.stubserver

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.header
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.util.pipeline.PipelineContext
import java.io.File
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

private val ROME: ZoneId = ZoneId.of("Europe/Rome")
private val json = Json { ignoreUnknownKeys = true; isLenient = true }

/** Bad input: answered with [status] and a JSON message, as a 4xx the app's code handles. */
private class Reject(val status: HttpStatusCode, message: String) : Exception(message)

private fun reject(status: HttpStatusCode, message: String): Nothing = throw Reject(status, message)

private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
private fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.let { it.longOrNull ?: it.contentOrNull?.toLongOrNull() }
private fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.let { it.booleanOrNull ?: it.contentOrNull?.lowercase()?.let { s -> s in listOf("true", "t", "1") } }
private fun JsonObject.list(key: String): List<JsonObject> = (this[key] as? JsonArray)?.map { it.jsonObject } ?: emptyList()

/** Builds a JsonObject keeping null values as JSON nulls (the app's DTOs need the keys present). */
private fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { (k, v) -> k to el(v) })
private fun el(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Instant -> JsonPrimitive(v.toString())
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to el(it.value) })
    is Iterable<*> -> JsonArray(v.map { el(it) })
    else -> JsonPrimitive(v.toString())
}

/** "day" days from today at "HH:mm" in the clinic's zone. */
private fun dayAt(day: Long, at: String?): Instant =
    LocalDate.now(ROME).plusDays(day).atTime(LocalTime.parse(at ?: "10:00")).atZone(ROME).toInstant()

private fun normPhone(p: String?): String? {
    val d = p?.filter { it.isDigit() }?.removePrefix("00") ?: return null
    val n = if (d.length > 10 && d.startsWith("39")) d.substring(2) else d
    return n.takeIf { it.length in 6..12 }
}

private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
private val FISCAL_CODE = Regex("^[A-Za-z0-9]{16}$")

private class User(
    val id: String, var phone: String?, var email: String?, var name: String? = null, var surname: String? = null,
    var fiscalCode: String? = null, var gender: String? = null, var practitionerId: String? = null,
    var privacyConsent: Boolean = false, var unverifiedEmail: String? = null, var emailVerifiedAt: Instant? = null,
    val children: MutableSet<String> = linkedSetOf(), var pushToken: JsonObject? = null, var biometrics: JsonObject? = null,
    var emailLink: String? = null,
)

private class Content(
    val id: String, val userId: String?, val patientGuid: String?, val practitionerId: String?, val createdAt: Instant,
    val date: Instant, val title: String, val message: String, val html: String?, var typology: String,
    val attachments: List<JsonObject> = emptyList(), val duration: String? = null, var eventGuid: String? = null,
    val extraInfo: JsonObject? = null, val linkToPrescription: String? = null, val eventFromContentId: String? = null,
    val appointmentRequestId: String? = null, var updatedAt: Instant = createdAt,
    val readBy: MutableSet<String> = mutableSetOf(), val archivedBy: MutableSet<String> = mutableSetOf(),
)

private class Slot(val contentId: String, val parentSlotId: String, val start: Instant, val minutes: Long, var eventGuid: String? = null)

/** A booked time of a pediatrician: from the data file, a slot booking or an appointment request. */
private class Event(
    val guid: String, val practitionerId: String?, val start: Instant, val minutes: Long, val allDay: Boolean = false,
    val userId: String? = null, val patientGuid: String? = null, val slot: Slot? = null, val deadline: Content? = null,
    var content: Content? = null, val request: JsonObject? = null,
)

private class Code(val code: String, val until: Instant)

private class State(data: JsonObject) {
    val appUpdate = data["app_update"]!!.jsonObject
    val clinic = data["clinic"]!!.jsonObject
    val pediatricians = data.list("pediatricians").associateBy { it.str("id")!! }
    val children = data.list("children").associateBy { it.str("id")!! }
    val certificates = data.list("certificates")
    val faq = data.list("faq")
    val configGeneral = data["config_general"]!!
    val configRating = data["config_rating"]!!
    val pages = data["pages"]!!.jsonObject
    val users = LinkedHashMap<String, User>()
    val contents = LinkedHashMap<String, Content>()
    val slots = mutableListOf<Slot>()
    val events = LinkedHashMap<String, Event>()
    val specialMessages = data.list("special_messages")
    val specialRead = mutableSetOf<Pair<String, String>>()
    val tokens = HashMap<String, Pair<String, Instant>>()
    val codes = HashMap<String, Code>()
    val lastCodes = ConcurrentHashMap<String, String>()
    val codesSent = HashMap<String, MutableList<Instant>>()
    val medicines = HashMap<String, MutableList<JsonObject>>()
    val specialists = HashMap<String, MutableList<JsonObject>>()
    val requests = LinkedHashMap<String, JsonObject>()
    val appointmentRequests = mutableListOf<JsonObject>()
    val supportRequests = mutableListOf<JsonObject>()

    init {
        data.list("users").forEach { u ->
            users[u.str("id")!!] = User(
                u.str("id")!!, normPhone(u.str("phone")), u.str("email"), u.str("name"), u.str("surname"), u.str("fiscal_code"),
                u.str("gender"), u.str("practitioner_id"), u.bool("privacy_consent") ?: false,
                emailVerifiedAt = u.str("email")?.let { Instant.now() }, children = u["children"]!!.jsonArray.map { it.jsonPrimitive.content }.toMutableSet(),
            )
        }
        data.list("contents").forEach { c ->
            val day = c.long("day") ?: 0
            val created = if (day < 0) dayAt(day, "09:00") else dayAt(-1, "09:00")
            contents[c.str("id")!!] = Content(
                c.str("id")!!, null, c.str("patient"), c.str("practitioner_id"), created, dayAt(day, "09:00"), c.str("title")!!,
                c.str("message")!!, c.str("html"), c.str("typology")!!, c.list("attachments"), c.str("duration"),
                extraInfo = c["extra_info"] as? JsonObject,
            )
        }
        data.list("slots").forEach { s ->
            s["at"]!!.jsonArray.forEach { at ->
                slots += Slot(s.str("content")!!, s.str("parent_slot_id")!!, dayAt(s.long("day")!!, at.jsonPrimitive.content), s.long("minutes")!!)
            }
        }
        data.list("busy").forEach { b ->
            val guid = UUID.randomUUID().toString()
            events[guid] = Event(guid, b.str("practitioner_id"), dayAt(b.long("day")!!, b.str("at")), b.long("minutes")!!, b.bool("all_day") ?: false)
        }
        children.values.forEach { ch ->
            medicines[ch.str("id")!!] = ch.list("medicines").map { historyEntry(it) }.toMutableList()
            specialists[ch.str("id")!!] = ch.list("specialists").map { historyEntry(it) }.toMutableList()
        }
    }
}

private val APPLICATION_DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy")
private val WALL_CLOCK_UTC: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
private val V1_EXPIRY: DateTimeFormatter = DateTimeFormatter.ofPattern("MM-dd-yyyy HH:mm")

private fun historyEntry(e: JsonObject): JsonObject = JsonObject(
    e.filterKeys { it != "day" } + ("application_date" to JsonPrimitive(APPLICATION_DATE.format(dayAt(e.long("day") ?: 0, null).atZone(ROME))))
)

object ClinicServer {
    private const val TOKEN_HOURS = 24L
    private var engine: ApplicationEngine? = null
    private lateinit var state: State
    private val random = SecureRandom()
    private val mutex = Mutex()

    /** Starts the server on loopback ([port] 0 = any free port), with fresh state from clinic.json; returns the bound port. */
    @Synchronized
    fun start(port: Int = 0): Int {
        stop()
        state = State(json.parseToJsonElement(loadData()).jsonObject)
        val server = embeddedServer(CIO, port = port, host = "127.0.0.1") {
            install(ContentNegotiation) { json(json) }
            routing { routes() }
        }.start(wait = false)
        engine = server
        return runBlocking { server.resolvedConnectors().first().port }
    }

    @Synchronized
    fun stop() {
        engine?.stop(100, 1000)
        engine = null
    }

    /** The last one-time code sent to a phone number or email address (what a person reads in the log). */
    fun lastCode(recipient: String): String? = state.lastCodes[recipientKey(recipient)]

    /** The verification link last mailed for [email] (what a person reads in the log). */
    fun lastLink(email: String): String? = state.users.values.firstOrNull { it.unverifiedEmail.equals(email, true) }?.emailLink

    /** The push token that the app of user [userId] registered last. */
    fun pushToken(userId: String): String? = state.users[userId]?.pushToken?.str("notification_token")

    private fun loadData(): String =
        ClinicServer::class.java.getResource("/clinic.json")?.readText()
            ?: File(System.getProperty("clinic.data", "stubs/server/clinic.json")).readText()

    private fun recipientKey(r: String): String = if ('@' in r) r.trim().lowercase() else normPhone(r) ?: r

    private fun sendCode(recipient: String): String {
        val code = "%06d".format(random.nextInt(1_000_000))
        val key = recipientKey(recipient)
        // As an SMS gateway does, at most three codes to one recipient in ten minutes.
        val sent = state.codesSent.getOrPut(key) { mutableListOf() }.apply { removeAll { it < Instant.now().minus(Duration.ofMinutes(10)) } }
        if (sent.size >= 3) reject(HttpStatusCode.TooManyRequests, "Too many code requests")
        sent += Instant.now()
        state.codes[key] = Code(code, Instant.now().plus(Duration.ofMinutes(10)))
        state.lastCodes[key] = code
        println("SMS to $recipient: code $code")
        return code
    }

    private fun checkCode(recipient: String, code: String?) {
        val key = recipientKey(recipient)
        val sent = state.codes[key]
        if (sent == null || sent.until < Instant.now() || sent.code != code?.trim()) reject(HttpStatusCode.Unauthorized, "Wrong or expired code")
        state.codes.remove(key)
    }

    private fun newToken(user: User): Pair<String, Instant> {
        val token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")
        val until = Instant.now().plus(Duration.ofHours(TOKEN_HOURS))
        state.tokens[token] = user.id to until
        return token to until
    }

    private fun ApplicationCall.bearer(): String? = request.header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()

    /** The user of the request's Bearer token; an unknown or expired token is a 401. */
    private fun ApplicationCall.user(): User {
        val token = bearer() ?: reject(HttpStatusCode.Unauthorized, "Missing token")
        val (userId, until) = state.tokens[token] ?: reject(HttpStatusCode.Unauthorized, "Unknown token")
        if (until < Instant.now()) {
            state.tokens.remove(token)
            reject(HttpStatusCode.Unauthorized, "Expired token")
        }
        return state.users[userId] ?: reject(HttpStatusCode.Unauthorized, "Unknown user")
    }

    private suspend fun ApplicationCall.body(): JsonObject {
        val text = receiveText()
        if (text.isBlank()) return JsonObject(emptyMap())
        return runCatching { json.parseToJsonElement(text).jsonObject }.getOrElse { reject(HttpStatusCode.BadRequest, "Body is not a JSON object") }
    }

    private fun ApplicationCall.child(user: User, id: String? = parameters["patientId"] ?: parameters["id"]): JsonObject {
        val child = state.children[id] ?: state.children.values.firstOrNull { it.str("guid") == id }
        if (child == null || child.str("id") !in user.children) reject(HttpStatusCode.NotFound, "Patient $id not found")
        return child
    }

    private fun visible(c: Content, u: User): Boolean = when {
        c.userId != null -> c.userId == u.id
        c.patientGuid != null -> u.children.any { state.children[it]?.str("guid") == c.patientGuid }
        else -> c.practitionerId == null || c.practitionerId == u.practitionerId
    }

    private fun content(id: String?, u: User): Content =
        state.contents[id]?.takeIf { visible(it, u) } ?: reject(HttpStatusCode.NotFound, "Content $id not found")

    private fun contentJson(c: Content, u: User) = obj(
        "id" to c.id, "user_id" to (c.userId ?: u.id), "patient_guid" to c.patientGuid, "created_at" to c.createdAt,
        "updated_at" to c.updatedAt, "title" to c.title, "message" to c.message,
        "encoded_message" to Base64.getEncoder().encodeToString(c.message.toByteArray()), "is_html" to (c.html != null),
        "html_content" to c.html,
        // An appointment's date is its wall-clock time in the clinic's zone written as UTC (the app reads it so).
        "date" to if (c.typology == "appointment") WALL_CLOCK_UTC.format(c.date.atZone(ROME)) else c.date.toString(),
        "readed" to (u.id in c.readBy), "archived" to (u.id in c.archivedBy), "global_message_id" to null,
        "link_to_prescription" to c.linkToPrescription, "summary" to c.message.take(80),
        "typology" to obj("typology" to c.typology, "description" to c.typology), "attachments_count" to c.attachments.size,
        "content_attachments" to c.attachments.map { obj("id" to it.str("id"), "description" to it.str("description"), "url" to fileUrl(it)) },
        "duration" to c.duration, "event_guid" to c.eventGuid, "sub_typology" to null, "appointment_request_id" to c.appointmentRequestId,
        "event_from_content_id" to c.eventFromContentId, "practitioner_id" to c.practitionerId, "extra_info" to c.extraInfo,
    )

    private fun glance(child: JsonObject, u: User): JsonObject {
        val guid = child.str("guid")
        val next = state.contents.values.filter { it.userId == u.id && it.patientGuid == guid && it.typology == "appointment" && it.date > Instant.now() }
            .minByOrNull { it.date }
        val f = state.pediatricians[child.str("practitioner_id")]?.get("features")?.jsonObject ?: JsonObject(emptyMap())
        return obj(
            "id" to child.str("id"), "user_id" to u.id, "patient_guid" to guid, "updated_at" to Instant.now(),
            "fiscal_code" to child.str("fiscal_code"), "practitioner_id" to child.str("practitioner_id"),
            "surname" to child.str("surname"), "name" to child.str("name"), "gender" to child.str("gender"),
            "birth_date" to child.str("birth_date"),
            "notifications" to state.contents.values.count { it.patientGuid == guid && visible(it, u) && u.id !in it.readBy && u.id !in it.archivedBy },
            "next_appointment_id" to next?.id, "next_appointment" to next?.date,
            "attach_status" to if (child.str("practitioner_id") == u.practitionerId) "attached" else "practitioner_detached",
            "configurations" to obj(
                "summary_enabled" to (f.bool("summary") ?: false), "prescriptions_enabled" to (f.bool("prescriptions") ?: false),
                "documents_enabled" to (f.bool("documents") ?: false), "appointments_enabled" to (f.bool("appointments") ?: false),
                "chat_enabled" to (f.bool("chat") ?: false),
            ),
        )
    }

    private fun userInfo(u: User) = obj(
        "id" to u.id, "name" to u.name, "surname" to u.surname, "fiscal_code" to u.fiscalCode, "phone" to u.phone,
        "gender" to u.gender, "practitioner_id" to u.practitionerId, "attached_patients" to u.children.isNotEmpty().toString(),
        "privacy_consent" to u.privacyConsent.toString(), "email" to u.email, "email_verified_at" to u.emailVerifiedAt,
    )

    private fun profile(u: User) = obj(
        "name" to u.name, "surname" to u.surname, "fiscal_code" to u.fiscalCode, "gender" to u.gender,
        "email" to u.email, "unverified_email" to u.unverifiedEmail,
    )

    private fun pediatrician(id: String?): JsonObject = state.pediatricians[id] ?: reject(HttpStatusCode.NotFound, "Pediatrician $id not found")

    /** Stores a medicine/specialist/certificate request: it shows in the applications and the history (no answer yet). */
    private fun storeRequest(u: User, child: JsonObject, type: String, b: JsonObject): JsonObject {
        val description = b.str("description") ?: reject(HttpStatusCode.BadRequest, "description is required")
        val now = Instant.now()
        val id = "req-" + UUID.randomUUID().toString().take(8)
        val formResponse = (b["form_response"] as? JsonObject)?.map { (k, v) -> obj("key" to k, "label" to k, "value" to (v as? JsonPrimitive)?.contentOrNull) }
        val request = obj(
            "id" to id, "user_id" to u.id, "patient_guid" to child.str("guid"), "created_at" to now, "updated_at" to now,
            "patient_id" to child.str("id"), "practitioner_id" to child.str("practitioner_id"), "description" to description,
            "note" to "", "detail" to b.str("detail"), "packages_number" to b.long("packages_number")?.toString(),
            "reason" to obj("id" to (b.str("reason") ?: ""), "description" to (b.str("reason") ?: "")),
            "form_response" to formResponse, "status" to "pending",
            "prescription_type" to obj("id" to type, "description" to type), "certificate_type" to (b.str("certificate_type") ?: ""),
            "prescription_code" to (b.str("prescription_code") ?: ""),
        )
        state.requests[id] = request
        val entry = obj("description" to description, "application_date" to APPLICATION_DATE.format(now.atZone(ROME)), "prescription_code" to (b.str("prescription_code") ?: ""))
        when (type) {
            "medicine" -> state.medicines.getOrPut(child.str("id")!!) { mutableListOf() } += JsonObject(entry + ("packages_number" to JsonPrimitive(b.long("packages_number"))))
            "specialist" -> state.specialists.getOrPut(child.str("id")!!) { mutableListOf() } += entry
        }
        return request
    }

    private fun book(u: User, deadline: Content, b: JsonObject): Content {
        val parent = b.str("parent_slot_it") ?: b.str("parent_slot_id") ?: reject(HttpStatusCode.BadRequest, "parent_slot_it is required")
        val start = runCatching { Instant.parse(b.str("start_at")) }.getOrElse { reject(HttpStatusCode.BadRequest, "start_at is not an ISO instant") }
        if (deadline.eventGuid != null) reject(HttpStatusCode.Conflict, "Already booked")
        val slot = state.slots.firstOrNull { it.contentId == deadline.id && it.parentSlotId == parent && it.start == start }
            ?: reject(HttpStatusCode.NotFound, "Slot not found")
        if (slot.eventGuid != null) reject(HttpStatusCode.Conflict, "Slot already taken")
        val guid = UUID.randomUUID().toString()
        val event = Event(guid, deadline.practitionerId ?: u.practitionerId, start, slot.minutes, userId = u.id, patientGuid = deadline.patientGuid, slot = slot, deadline = deadline)
        slot.eventGuid = guid
        deadline.eventGuid = guid
        deadline.updatedAt = Instant.now()
        event.content = eventContent(u, event, deadline.title, b.str("notes"), deadline.id)
        state.events[guid] = event
        return event.content!!
    }

    private fun eventContent(u: User, e: Event, title: String, notes: String?, fromContent: String?, requestId: String? = null): Content {
        val id = "cnt-" + UUID.randomUUID().toString().take(8)
        val at = e.start.atZone(ROME)
        val message = "Appuntamento il ${at.toLocalDate()} alle ${at.toLocalTime()}" + (notes?.takeIf { it.isNotBlank() }?.let { ". Note: $it" } ?: "")
        return Content(
            id, u.id, e.patientGuid, e.practitionerId, Instant.now(), e.start, title, message, null, "appointment",
            duration = e.minutes.toString(), eventGuid = e.guid, eventFromContentId = fromContent, appointmentRequestId = requestId,
        ).also { state.contents[id] = it }
    }

    /** Cancels a booked event (slot booking or appointment request): frees the time and marks its content canceled. */
    private fun cancel(u: User, guid: String?) {
        val e = state.events[guid]?.takeIf { it.userId == u.id } ?: reject(HttpStatusCode.NotFound, "Event $guid not found")
        state.events.remove(e.guid)
        e.slot?.eventGuid = null
        e.deadline?.let { it.eventGuid = null; it.updatedAt = Instant.now() }
        e.content?.let { it.typology = "appointment_canceled"; it.eventGuid = null; it.updatedAt = Instant.now() }
        e.request?.let { r -> state.appointmentRequests.replaceAll { if (it["id"] == r["id"]) JsonObject(it + ("status" to JsonPrimitive("canceled"))) else it } }
    }

    private fun slotsOf(c: Content) = JsonArray(state.slots.filter { it.contentId == c.id }.sortedBy { it.start }.map {
        obj("parent_slot_id" to it.parentSlotId, "start_at" to it.start, "end_at" to it.start.plus(Duration.ofMinutes(it.minutes)), "is_free" to (it.eventGuid == null))
    })

    private fun parseTime(s: String?): Instant? = s?.let {
        runCatching { OffsetDateTime.parse(it).toInstant() }.recoverCatching { Instant.parse(s) }
            .recoverCatching { LocalDateTime.parse(s).atZone(ROME).toInstant() }.getOrNull()
    }

    private fun supportRequest(b: JsonObject): JsonObject {
        b.str("problem_encountered") ?: reject(HttpStatusCode.BadRequest, "problem_encountered is required")
        b.str("parent_email")?.let { if (!EMAIL.matches(it)) reject(HttpStatusCode.BadRequest, "Invalid parent_email") }
        println("Support request from ${b.str("parent_name_surname")} <${b.str("parent_email")}>: ${b.str("problem_encountered")}")
        return b
    }

    private fun fileUrl(a: JsonObject) = "/files/${a.str("id")}/" + a.str("description")!!.replace(Regex("[^A-Za-z0-9.]+"), "_")

    private fun page(name: String): String = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>${state.pages.str(name)}</body></html>"

    /** A one-page PDF holding [text], or the text itself for other file names. */
    private fun fileBytes(name: String, text: String): ByteArray {
        if (!name.endsWith(".pdf", true)) return text.toByteArray()
        val safe = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)").filter { it.code < 128 }
        val stream = "BT /F1 12 Tf 50 780 Td ($safe) Tj ET"
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length ${stream.length} >>\nstream\n$stream\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        )
        val out = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, o -> out.length.also { out.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = out.length
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
        out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray(Charsets.ISO_8859_1)
    }

    /** Runs [block] under the state lock, answering a [Reject] with its status. */
    private fun Route.on(method: String, path: String, block: suspend PipelineContext<Unit, ApplicationCall>.(JsonObject) -> Any?) {
        val handler: suspend PipelineContext<Unit, ApplicationCall>.(Unit) -> Unit = {
            try {
                val body = if (method == "POST" || method == "PATCH") call.body() else JsonObject(emptyMap())
                when (val result = mutex.withLock { block(body) }) {
                    null, is Unit -> call.respond(HttpStatusCode.OK, obj("ok" to true))
                    is JsonElement -> call.respond(result)
                    is Pair<*, *> -> call.respondBytes(result.second as ByteArray, result.first as ContentType)
                    else -> call.respondText(result.toString(), ContentType.Text.Html)
                }
            } catch (r: Reject) {
                call.respond(r.status, obj("error" to r.message, "code" to r.status.value))
            }
        }
        when (method) {
            "GET" -> get(path, handler)
            "POST" -> post(path, handler)
            "PATCH" -> patch(path, handler)
            else -> delete(path, handler)
        }
    }

    private fun Route.routes() {
        // auth
        on("POST", "/api/v2/auth/requestValidationCode") { b ->
            val email = b.str("email")
            if (email != null) {
                if (!EMAIL.matches(email)) reject(HttpStatusCode.BadRequest, "Invalid email")
                if (state.users.values.none { it.email.equals(email, true) }) reject(HttpStatusCode.Unauthorized, "Email not registered")
                sendCode(email)
                obj("ok" to true, "otp_type" to "email", "value" to email.replaceBefore('@', email.take(2) + "***"), "status" to "sent", "code" to 200, "message" to "")
            } else {
                val phone = normPhone(b.str("phone")) ?: reject(HttpStatusCode.BadRequest, "Invalid phone")
                sendCode(phone)
                obj("ok" to true, "otp_type" to "sms", "value" to "***" + phone.takeLast(3), "status" to "sent", "code" to 200, "message" to "")
            }
        }
        on("POST", "/api/v1/auth/requestValidationCode") { b ->
            // The app calls it in the email-reset flow before any login: a token, when sent, must be valid.
            if (call.bearer() != null) call.user()
            sendCode(normPhone(b.str("phone")) ?: reject(HttpStatusCode.BadRequest, "Invalid phone"))
            Unit
        }
        suspend fun login(b: JsonObject): User {
            val code = b.str("code") ?: b.str("validation_code") ?: b.str("validationCode")
            val email = b.str("email")
            if (email != null) {
                checkCode(email, code)
                return state.users.values.firstOrNull { it.email.equals(email, true) } ?: reject(HttpStatusCode.Unauthorized, "Email not registered")
            }
            val phone = normPhone(b.str("phone")) ?: reject(HttpStatusCode.BadRequest, "Invalid phone")
            checkCode(phone, code)
            return state.users.values.firstOrNull { it.phone == phone }
                ?: User("usr-" + UUID.randomUUID().toString().take(8), phone, null).also { state.users[it.id] = it }
        }
        on("POST", "/api/v2/auth/login") { b ->
            val (token, until) = newToken(login(b))
            obj("token" to token, "expires_at" to until)
        }
        on("POST", "/api/v1/auth/login") { b ->
            val (token, until) = newToken(login(b))
            obj("token" to token, "exp" to V1_EXPIRY.format(until.atZone(ZoneId.systemDefault())))
        }
        on("POST", "/api/v2/auth/check_phone_mail_association") { b ->
            val phone = normPhone(b.str("phone"))
            val email = b.str("email") ?: reject(HttpStatusCode.BadRequest, "email is required")
            val user = state.users.values.firstOrNull { it.phone != null && it.phone == phone } ?: reject(HttpStatusCode.BadRequest, "Unknown phone")
            if (state.users.values.any { it !== user && it.email.equals(email, true) }) reject(HttpStatusCode.Conflict, "Email linked to another user")
            obj("result" to user.email.equals(email, true))
        }
        on("GET", "/api/v1/auth/info") { userInfo(call.user()) }
        on("PATCH", "/api/v1/auth/info") { b ->
            val u = call.user()
            b.str("practitioner_id")?.let { id -> pediatrician(id); u.practitionerId = id }
            b.bool("privacy_consent")?.let { u.privacyConsent = it }
        }
        on("POST", "/api/v1/auth/pushNotificationToken") { b ->
            b.str("notification_token") ?: reject(HttpStatusCode.BadRequest, "notification_token is required")
            call.user().pushToken = b
        }
        on("POST", "/api/v1/auth/unsubscribe") { b ->
            val u = call.user()
            if (normPhone(b.str("phone")) != u.phone) reject(HttpStatusCode.BadRequest, "Phone does not match the account")
            state.users.remove(u.id)
            state.tokens.values.removeIf { it.first == u.id }
            println("Account ${u.id} deleted")
        }
        on("POST", "/api/v1/change_practitioner") { b ->
            val u = call.user()
            val p = pediatrician(b.str("practitioner_id") ?: reject(HttpStatusCode.BadRequest, "practitioner_id is required"))
            if (p.bool("retiring") == true) reject(HttpStatusCode.BadRequest, "Pediatrician not available")
            u.practitionerId = p.str("id")
        }
        // profile
        on("GET", "/api/v1/profile") { profile(call.user()) }
        on("POST", "/api/v1/profile") { b ->
            val u = call.user()
            b.str("fiscal_code")?.let { if (!FISCAL_CODE.matches(it)) reject(HttpStatusCode.BadRequest, "Invalid fiscal code") }
            b.str("name")?.let { u.name = it }
            b.str("surname")?.let { u.surname = it }
            b.str("fiscal_code")?.let { u.fiscalCode = it.uppercase() }
            b.str("gender")?.let { u.gender = it }
            obj("name" to u.name, "surname" to u.surname, "fiscal_code" to u.fiscalCode, "gender" to u.gender)
        }
        on("POST", "/api/v1/profile/request-email-verification") { b ->
            val u = call.user()
            val email = b.str("email")?.takeIf { EMAIL.matches(it) } ?: reject(HttpStatusCode.BadRequest, "Invalid email")
            if (state.users.values.any { it !== u && it.email.equals(email, true) }) reject(HttpStatusCode.Conflict, "Email linked to another user")
            if (u.email.equals(email, true) && u.emailVerifiedAt != null) reject(HttpStatusCode.UnprocessableEntity, "Email already verified")
            u.unverifiedEmail = email
            // Without a code the clinic mails a link that verifies the address: printed, as the codes are.
            u.emailLink = if (b.bool("send_otp") != false) sendCode(email).let { null }
                else "http://${call.request.header("Host")}/verify_email/${UUID.randomUUID()}".also { println("Mail to $email: link $it") }
        }
        on("POST", "/api/v1/profile/verify_email") { b ->
            val u = call.user()
            val email = u.unverifiedEmail ?: reject(HttpStatusCode.BadRequest, "No email to verify")
            val sent = state.codes[recipientKey(email)]
            if (sent == null || sent.until < Instant.now() || sent.code != (b.str("code") ?: b.str("otp"))) reject(HttpStatusCode.BadRequest, "Wrong code")
            if (state.users.values.any { it !== u && it.email.equals(email, true) }) reject(HttpStatusCode.UnprocessableEntity, "Email already used")
            state.codes.remove(recipientKey(email))
            u.email = email; u.unverifiedEmail = null; u.emailVerifiedAt = Instant.now()
        }
        on("GET", "/verify_email/{token}") {
            val u = state.users.values.firstOrNull { it.unverifiedEmail != null && it.emailLink?.endsWith("/" + call.parameters["token"]) == true }
                ?: reject(HttpStatusCode.NotFound, "Unknown or used link")
            val email = u.unverifiedEmail!!
            if (state.users.values.any { it !== u && it.email.equals(email, true) }) reject(HttpStatusCode.UnprocessableEntity, "Email already used")
            u.email = email; u.unverifiedEmail = null; u.emailVerifiedAt = Instant.now(); u.emailLink = null
            "<p>Indirizzo $email verificato.</p>"
        }
        // search
        on("GET", "/api/v1/alriro_provider/pediatricians") {
            call.user()
            val province = call.request.queryParameters["province"]?.takeIf { it.isNotBlank() } ?: reject(HttpStatusCode.BadRequest, "province is required")
            obj("pediatricians" to state.pediatricians.values.filter { it.str("province").equals(province, true) }.map {
                obj("id" to it.str("id"), "title" to it.str("title"), "name" to it.str("name"), "surname" to it.str("surname"), "region" to it.str("region"), "province" to it.str("province"))
            })
        }
        on("GET", "/api/v1/alriro_provider/patient") {
            val u = call.user()
            val q = call.request.queryParameters
            val cf = q["patient_cf"]?.trim()
            val surname = q["patient_surname"]?.trim()
            val name = q["patient_name"]?.trim()
            if (cf.isNullOrBlank() && (surname.isNullOrBlank() || name.isNullOrBlank())) reject(HttpStatusCode.BadRequest, "Fiscal code or name and surname are required")
            val child = state.children.values.firstOrNull { c ->
                (cf.isNullOrBlank() || c.str("fiscal_code").equals(cf, true)) &&
                    (surname.isNullOrBlank() || c.str("surname").equals(surname, true)) && (name.isNullOrBlank() || c.str("name").equals(name, true))
            } ?: reject(HttpStatusCode.NotFound, "Patient not found")
            // A child whose record lists its parents' phones is found only by those parents.
            if ((child["phones"] as? JsonArray)?.none { normPhone(it.jsonPrimitive.content) == u.phone } == true)
                reject(HttpStatusCode.RequestedRangeNotSatisfiable, "Phone number not linked to the patient")
            obj("decrypted_id" to child.str("id"), "surname" to child.str("surname"), "name" to child.str("name"), "fiscal_code" to child.str("fiscal_code"), "gender" to child.str("gender"))
        }
        // patients
        on("POST", "/api/v2/patients/attach") { b ->
            val u = call.user()
            val cf = b.str("fiscal_code")
            val id = b.str("id") ?: b.str("patient_id")
            if (cf == null && id == null) reject(HttpStatusCode.BadRequest, "fiscal_code is required")
            val child = (if (cf != null) state.children.values.firstOrNull { it.str("fiscal_code").equals(cf, true) } else state.children[id])
                ?: reject(HttpStatusCode.NotFound, "Unknown fiscal code")
            if (id != null && cf != null && child.str("id") != id) reject(HttpStatusCode.BadRequest, "Fiscal code does not match the patient")
            u.children += child.str("id")!!
            glance(child, u)
        }
        on("GET", "/api/v1/patients") { val u = call.user(); JsonArray(u.children.mapNotNull { state.children[it] }.map { glance(it, u) }) }
        on("GET", "/api/v1/patients/{id}") { val u = call.user(); glance(call.child(u), u) }
        on("GET", "/api/v1/patients/{patientId}/summary") {
            obj("summary" to call.child(call.user())["summary"])
        }
        on("GET", "/api/v1/patients/{patientId}/contents") {
            val u = call.user()
            val guid = call.child(u).str("guid")
            JsonArray(state.contents.values.filter { it.patientGuid == guid && visible(it, u) }.map { contentJson(it, u) })
        }
        on("GET", "/api/v1/patients/{patientId}/contents/{contentId}") {
            val u = call.user()
            val guid = call.child(u).str("guid")
            contentJson(content(call.parameters["contentId"], u).takeIf { it.patientGuid == guid } ?: reject(HttpStatusCode.NotFound, "Content not found"), u)
        }
        // prescriptions
        on("POST", "/api/v2/patients/{patientId}/prescriptions/medicine") { b ->
            val u = call.user()
            if ((b.long("packages_number") ?: 0) < 1) reject(HttpStatusCode.BadRequest, "packages_number must be at least 1")
            if (b.str("reason") == null) reject(HttpStatusCode.BadRequest, "reason is required")
            storeRequest(u, call.child(u), "medicine", b)
        }
        on("POST", "/api/v2/patients/{patientId}/prescriptions/specialist") { b -> val u = call.user(); storeRequest(u, call.child(u), "specialist", b) }
        on("POST", "/api/v2/patients/{patientId}/prescriptions/certificate") { b ->
            val u = call.user()
            val type = state.certificates.firstOrNull { it.str("certificate_type") == b.str("certificate_type") } ?: reject(HttpStatusCode.BadRequest, "Unknown certificate type")
            val answers = b["form_response"] as? JsonObject
            type.list("form_data").filter { it.bool("required") == true }.forEach { f ->
                if (answers?.str(f.str("key")!!) == null) reject(HttpStatusCode.BadRequest, "${f.str("key")} is required")
            }
            storeRequest(u, call.child(u), "certificate", b)
        }
        on("GET", "/api/v2/patients/{patientId}/prescriptions") {
            val child = call.child(call.user())
            obj("medicines" to state.medicines[child.str("id")], "specialists" to state.specialists[child.str("id")], "certificates" to state.certificates)
        }
        on("GET", "/api/v2/patients/{patientId}/prescriptions/applications") {
            val child = call.child(call.user())
            JsonArray(state.requests.values.filter { it.str("patient_id") == child.str("id") }.reversed())
        }
        on("GET", "/api/v2/patients/{patientId}/prescriptions/applications/{prescriptionId}") {
            val child = call.child(call.user())
            state.requests[call.parameters["prescriptionId"]]?.takeIf { it.str("patient_id") == child.str("id") } ?: reject(HttpStatusCode.NotFound, "Request not found")
        }
        // contents
        on("GET", "/api/v1/contents") { val u = call.user(); JsonArray(state.contents.values.filter { it.patientGuid == null && visible(it, u) || it.userId == u.id }.map { contentJson(it, u) }) }
        on("GET", "/api/v1/contents/{contentId}") { val u = call.user(); contentJson(content(call.parameters["contentId"], u), u) }
        on("PATCH", "/api/v1/contents/{contentId}") { b ->
            val u = call.user()
            val c = content(call.parameters["contentId"], u)
            if (b.bool("readed") == null && b.bool("archived") == null) reject(HttpStatusCode.BadRequest, "readed or archived is required")
            b.bool("readed")?.let { if (it) c.readBy += u.id else c.readBy -= u.id }
            b.bool("archived")?.let { if (it) c.archivedBy += u.id else c.archivedBy -= u.id }
            c.updatedAt = Instant.now()
        }
        on("GET", "/api/v1/contents/{contentId}/attachment/{attachmentId}/url") {
            val c = content(call.parameters["contentId"], call.user())
            val a = c.attachments.firstOrNull { it.str("id") == call.parameters["attachmentId"] } ?: reject(HttpStatusCode.NotFound, "Attachment not found")
            obj("url" to "http://${call.request.header("Host")}${fileUrl(a)}")
        }
        on("GET", "/files/{id}/{name?}") {
            val a = state.contents.values.flatMap { it.attachments }.firstOrNull { it.str("id") == call.parameters["id"] } ?: reject(HttpStatusCode.NotFound, "File not found")
            val name = a.str("description")!!
            (if (name.endsWith(".pdf", true)) ContentType.Application.Pdf else ContentType.Text.Plain) to fileBytes(name, a.str("text") ?: name)
        }
        for (kind in listOf("appointment_slots", "vaccination_slots")) {
            on("GET", "/api/v1/contents/{id}/$kind") { slotsOf(content(call.parameters["id"], call.user())) }
            on("POST", "/api/v1/contents/{id}/$kind") { b -> val u = call.user(); contentJson(book(u, content(call.parameters["id"], u), b), u) }
            on("DELETE", "/api/v1/contents/$kind/event/{event_guid}") { cancel(call.user(), call.parameters["event_guid"]) }
        }
        // appointments
        on("GET", "/api/v1/appointments/events") {
            val u = call.user()
            val from = parseTime(call.request.queryParameters["from_time"]) ?: reject(HttpStatusCode.BadRequest, "from_time is required")
            val to = parseTime(call.request.queryParameters["to_time"]) ?: reject(HttpStatusCode.BadRequest, "to_time is required")
            obj("data" to state.events.values.filter { it.practitionerId == u.practitionerId && it.start < to && it.start.plus(Duration.ofMinutes(it.minutes)) > from }
                .sortedBy { it.start }.map {
                    val days = if (it.allDay) it.minutes else 0
                    obj("id" to it.guid, "start_at" to it.start, "end_at" to if (it.allDay) it.start.plus(Duration.ofDays(days)) else it.start.plus(Duration.ofMinutes(it.minutes)),
                        "duration" to it.minutes, "all_day" to it.allDay)
                })
        }
        on("POST", "/api/v1/appointments/events") { b ->
            val u = call.user()
            val start = parseTime(b.str("from_time")) ?: reject(HttpStatusCode.BadRequest, "from_time is required")
            val minutes = b.long("duration")?.takeIf { it > 0 } ?: reject(HttpStatusCode.BadRequest, "duration is required")
            if (start < Instant.now()) reject(HttpStatusCode.BadRequest, "from_time is in the past")
            val end = start.plus(Duration.ofMinutes(minutes))
            if (state.events.values.any {
                    it.practitionerId == u.practitionerId &&
                        (if (it.allDay) it.start.atZone(ROME).toLocalDate().let { d -> !start.atZone(ROME).toLocalDate().isBefore(d) && start.atZone(ROME).toLocalDate().isBefore(d.plusDays(it.minutes)) }
                        else it.start < end && it.start.plus(Duration.ofMinutes(it.minutes)) > start)
                }) reject(HttpStatusCode.Conflict, "Time already taken")
            val child = b.str("patient_id")?.let { call.child(u, it) }
            val guid = UUID.randomUUID().toString()
            val now = Instant.now()
            val request = obj(
                "id" to "apr-" + guid.take(8), "user_id" to u.id, "patient_id" to child?.str("id"), "patient_guid" to child?.str("guid"),
                "practitioner_id" to u.practitionerId, "notes" to b.str("notes"), "appointment_date" to start, "created_at" to now, "updated_at" to now,
                "appointment_type" to b.str("appointment_type"), "status" to "accepted", "event_id" to guid, "emr_appointment_data" to null, "archived" to false,
            )
            state.appointmentRequests += request
            // A request from a deadline message books that message: its event guid is set, as for a slot booking.
            val deadline = b.str("content_id")?.let { content(it, u) }?.also { it.eventGuid = guid; it.updatedAt = now }
            val event = Event(guid, u.practitionerId, start, minutes, userId = u.id, patientGuid = child?.str("guid"), deadline = deadline, request = request)
            event.content = eventContent(u, event, "Appuntamento" + (child?.let { " per ${it.str("name")}" } ?: ""), b.str("notes"), b.str("content_id"), request.str("id"))
            state.events[guid] = event
        }
        on("DELETE", "/api/v1/appointments/events/{id}") { cancel(call.user(), call.parameters["id"]) }
        on("GET", "/api/v1/appointments/requests") {
            val u = call.user()
            val child = call.child(u, call.request.queryParameters["patient_id"] ?: reject(HttpStatusCode.BadRequest, "patient_id is required"))
            JsonArray(state.appointmentRequests.filter { it.str("user_id") == u.id && it.str("patient_id") == child.str("id") })
        }
        // special messages
        on("GET", "/api/v1/special_messages") {
            val u = call.user()
            JsonArray(state.specialMessages.map {
                val at = dayAt(it.long("day") ?: 0, "08:00")
                obj("id" to it.str("id"), "title" to it.str("title"), "description" to it.str("description"), "publishing_date" to at,
                    "created_at" to at, "updated_at" to at, "readed" to ((u.id to it.str("id")) in state.specialRead))
            })
        }
        on("PATCH", "/api/v1/special_messages/{id}/mark_as_read") {
            val u = call.user()
            val id = call.parameters["id"]!!
            if (state.specialMessages.none { it.str("id") == id }) reject(HttpStatusCode.NotFound, "Message not found")
            state.specialRead += u.id to id
        }
        // auxiliary
        on("GET", "/api/v1/faq") { JsonArray(state.faq) }
        on("GET", "/api/v1/config_general") { call.user(); state.configGeneral }
        on("GET", "/api/v1/config_rating") { call.user(); state.configRating }
        on("GET", "/api/v1/config_specific_clinic") { call.user(); state.clinic }
        on("GET", "/api/v1/config_specific_practitioner") {
            val p = pediatrician(call.user().practitionerId ?: reject(HttpStatusCode.NotFound, "No pediatrician chosen"))
            val f = p["features"]!!.jsonObject
            obj("practitioner_id" to p.str("id"), "practitioner_label" to p.str("label"), "practitioner_title" to p.str("title"),
                "practitioner_name" to p.str("name"), "practitioner_surname" to p.str("surname"), "retiring" to p.bool("retiring"),
                "avatar" to (p.str("avatar") ?: ""), "summary_enabled" to f.bool("summary"), "prescriptions_enabled" to f.bool("prescriptions"),
                "documents_enabled" to f.bool("documents"), "appointments_enabled" to f.bool("appointments"), "chat_enabled" to f.bool("chat"))
        }
        on("GET", "/api/v1/app_update") {
            val raw = call.request.header("client-version")
            val client = raw?.trim()?.toLongOrNull() ?: reject(HttpStatusCode.BadRequest, "client-version header is missing or not a number")
            val a = state.appUpdate
            obj("client_version" to raw.trim(), "latest_version" to "${a.str("latest_version")} (${a.long("latest_build")})",
                "needs_update" to (client < a.long("latest_build")!!), "force_update" to (client < a.long("min_build")!!),
                "update_message" to a.str("message"))
        }
        on("POST", "/api/v1/support_requests_public") { b -> state.supportRequests += supportRequest(b) }
        on("POST", "/api/v1/support_requests") { b -> state.supportRequests += JsonObject(supportRequest(b) + ("user_id" to JsonPrimitive(call.user().id))) }
        on("POST", "/api/v1/biometrics-state-update") { b ->
            if (b.bool("pin") == null || b.bool("biometric") == null) reject(HttpStatusCode.BadRequest, "pin and biometric are required")
            call.user().biometrics = b
        }
        // pages the web views open
        for (name in listOf("serviceTerm", "privacyTerm", "privacyTermNB")) on("GET", "/$name.html") { page(name) }
    }
}

/** Starts the stand-in on the port in args[0] (default 8080) and keeps running. */
fun main(args: Array<String>) {
    val port = ClinicServer.start(args.getOrNull(0)?.toIntOrNull() ?: 8080)
    println("Clinic stand-in server listening on http://127.0.0.1:$port")
    Thread.currentThread().join()
}
