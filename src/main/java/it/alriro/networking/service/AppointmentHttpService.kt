/*
 * Wraps the appointment, vaccination-slot and pediatrician-appointment REST endpoints as suspend
 * calls that each return an HttpResult. Each method picks one path template from the Endpoints
 * companion and, when the template has a ":name" placeholder, passes it to withPathParams with a
 * key that matches that placeholder. The finished path goes to the get, post or delete helper
 * inherited from BaseHttpService, and every call here uses AuthType.Bearer.Default. The class
 * holds no fields of its own and hands its HttpClient and TokenProvider straight to the base
 * class, so no method here depends on another having been called first.
 */
package it.alriro.networking.service

import io.ktor.client.HttpClient
import it.alriro.networking.HttpResult
import it.alriro.networking.TokenProvider
import it.alriro.networking.dto.AppointmentRequestDto
import it.alriro.networking.dto.AppointmentSlotDto
import it.alriro.networking.dto.ContentDto
import it.alriro.networking.dto.PediatricianAppointmentsDto
import it.alriro.networking.dto.RequestAppointmentDto
import it.alriro.networking.dto.RequestPediatricianAppointmentDto

/**
 * Only the constructor arguments reach BaseHttpService; the fixed tag identifies this service to
 * the base class.
 */
class AppointmentHttpService(
    httpClient: HttpClient,
    tokenProvider: TokenProvider,
) : BaseHttpService(
    tag = "AppointmentHttpService",
    httpClient = httpClient,
    tokenProvider = tokenProvider,
) {

    /**
     * Binds contentId to the "id" key, which matches the ":id" segment of APPOINTMENT_SLOTS_URL,
     * and expects a list of slots back.
     */
    suspend fun getAppointmentSlots(contentId: String): HttpResult<List<AppointmentSlotDto>> {
        return get(
            withAuthType = AuthType.Bearer.Default,
            endpoint = APPOINTMENT_SLOTS_URL.withPathParams("id" to contentId),
        )
    }

    /**
     * Uses the same path as getAppointmentSlots but with POST, sending request as the body and
     * expecting a ContentDto in return.
     */
    suspend fun requestAppointmentForSlot(
        contentId: String,
        request: RequestAppointmentDto,
    ): HttpResult<ContentDto> {
        return post(
            withAuthType = AuthType.Bearer.Default,
            endpoint = APPOINTMENT_SLOTS_URL.withPathParams("id" to contentId),
            requestBody = request,
        )
    }

    /**
     * The key "event_guid" must match the ":event_guid" placeholder in
     * DELETE_APPOINTMENT_SLOTS_URL exactly, or the path is not filled in.
     */
    suspend fun requestDeleteAppointment(
        eventId: String,
    ): HttpResult<Unit> {
        return delete(
            withAuthType = AuthType.Bearer.Default,
            endpoint = DELETE_APPOINTMENT_SLOTS_URL.withPathParams("event_guid" to eventId),
        )
    }

    @Deprecated(
        "Remove when server can handle GET /contents/:id/appointment_slots by returning vaccination slots",
        replaceWith = ReplaceWith("this.getAppointmentSlots(contentId)")
    )
    /**
     * Same shape as getAppointmentSlots, with VACCINATION_SLOTS_URL in place of the
     * appointment_slots path.
     */
    suspend fun getVaccinationSlots(contentId: String): HttpResult<List<AppointmentSlotDto>> {
        return get(
            withAuthType = AuthType.Bearer.Default,
            endpoint = VACCINATION_SLOTS_URL.withPathParams("id" to contentId),
        )
    }

    @Deprecated(
        "Remove when server can handle POST /contents/:id/appointment_slots by creating vaccination request",
        replaceWith = ReplaceWith("this.requestAppointmentForSlot(contentId, request)")
    )
    /**
     * Mirrors requestAppointmentForSlot, posting the same RequestAppointmentDto type to the
     * vaccination_slots path.
     */
    suspend fun requestVaccinationCampaignAppointment(
        contentId: String,
        request: RequestAppointmentDto,
    ): HttpResult<ContentDto> {
        return post(
            withAuthType = AuthType.Bearer.Default,
            endpoint = VACCINATION_SLOTS_URL.withPathParams("id" to contentId),
            requestBody = request,
        )
    }

    /**
     * Unlike the two vaccination calls above, this one carries no deprecation, and it has no
     * appointment-slot replacement to point to.
     */
    suspend fun requestDeleteVaccinationCampaignAppointment(
        eventId: String,
    ): HttpResult<Unit> {
        return delete(
            withAuthType = AuthType.Bearer.Default,
            endpoint = DELETE_VACCINATION_SLOTS_URL.withPathParams("event_guid" to eventId),
        )
    }

    /**
     * Posts to APPOINTMENTS_URL, the same path that getPediatricianAppointments reads with GET, so
     * the HTTP method alone tells the two calls apart.
     */
    suspend fun requestPediatricianAppointment(
        request: RequestPediatricianAppointmentDto,
    ): HttpResult<Unit> {
        return post(
            withAuthType = AuthType.Bearer.Default,
            endpoint = APPOINTMENTS_URL,
            requestBody = request,
        )
    }

    /**
     * startDate and endDate are passed verbatim as "from_time" and "to_time" query values; no parsing or
     * ordering check happens here.
     */
    suspend fun getPediatricianAppointments(
        startDate: String,
        endDate: String,
    ): HttpResult<PediatricianAppointmentsDto> {
        return get(
            withAuthType = AuthType.Bearer.Default,
            endpoint = APPOINTMENTS_URL,
            queryParams = mapOf(
                "from_time" to startDate,
                "to_time" to endDate,
            )
        )
    }

    /**
     * DELETE_APPOINTMENTS_URL is APPOINTMENTS_URL with "/:id" appended, and appointmentId fills
     * that segment.
     */
    suspend fun requestDeletePediatricianAppointment(
        appointmentId: String,
    ): HttpResult<Unit> {
        return delete(
            withAuthType = AuthType.Bearer.Default,
            endpoint = DELETE_APPOINTMENTS_URL.withPathParams("id" to appointmentId),
        )
    }

    suspend fun getPatientAppointments(
        patientId: String,
    ): HttpResult<List<AppointmentRequestDto>> {
        // Targets the requests path rather than the events path, and passes patientId as the
        // "patient_id" query value instead of as a path segment.
        return get(
            withAuthType = AuthType.Bearer.Default,
            endpoint = APPOINTMENTS_REQUEST_URL,
            queryParams = mapOf(
                "patient_id" to patientId
            )
        )
    }

    /**
     * All templates are private, so only this class builds these paths, and their ":name" segments
     * must stay in step with the keys used above.
     */
    companion object Endpoints {
        private const val APPOINTMENTS_URL = "/api/v1/appointments/events"
        private const val APPOINTMENTS_REQUEST_URL = "/api/v1/appointments/requests"
        private const val APPOINTMENT_SLOTS_URL = "/api/v1/contents/:id/appointment_slots"
        private const val DELETE_APPOINTMENT_SLOTS_URL = "/api/v1/contents/appointment_slots/event/:event_guid"
        private const val DELETE_APPOINTMENTS_URL = "/api/v1/appointments/events/:id"
        private const val VACCINATION_SLOTS_URL = "/api/v1/contents/:id/vaccination_slots"
        private const val DELETE_VACCINATION_SLOTS_URL = "/api/v1/contents/vaccination_slots/event/:event_guid"
    }
}
