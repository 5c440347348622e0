/*
 * Holds one content record decoded from JSON by kotlinx.serialization, where each @SerialName ties
 * a Kotlin property to its JSON key (for example, "created_at" fills messageDate), so properties
 * can be renamed without changing the wire format.
 */
package it.alriro.networking.dto

import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * No property has a default value, so under the default Json configuration every key must be
 * present, even for nullable types. Instants are parsed from ISO-8601 text, and extraInfo is kept
 * as an untyped JsonObject.
 */
@Suppress("PropertyName")
@Serializable
data class ContentDto(
    val id: String,
    @SerialName("user_id")
    val userId: String,
    @SerialName("patient_guid")
    val patientGuid: String?,
    @SerialName("created_at")
    val messageDate: Instant,
    @SerialName("updated_at")
    val updatedAt: Instant,
    val title: String,
    val message: String,
    @SerialName("encoded_message")
    val encodedMessage: String,
    @SerialName("is_html")
    val isHtml: Boolean,
    @SerialName("html_content")
    val htmlContent: String?,
    @SerialName("date")
    val dateAsString: String,
    @SerialName("readed")
    val read: Boolean,
    val archived: Boolean,
    @SerialName("global_message_id")
    val globalMessageId: String?,
    @SerialName("link_to_prescription")
    val linkToPrescription: String?,
    @SerialName("summary")
    val contentSummary: String,
    val typology: TypologyDto,
    @SerialName("attachments_count")
    val attachmentsCount: Long?,
    @SerialName("content_attachments")
    val attachments: List<AttachmentDto>?,
    val duration: String?,
    @SerialName("event_guid")
    val eventGuid: String?,
    @SerialName("sub_typology")
    val subTypology: String?,
    @SerialName("appointment_request_id")
    val appointmentRequestId: String?,
    @SerialName("event_from_content_id")
    val eventFromContentId: String?,
    @SerialName("practitioner_id")
    val practitionerId: String?,
    @SerialName("extra_info")
    val extraInfo: JsonObject?
)
