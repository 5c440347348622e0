/*
 * Holds one request as a content item, with its request id, prescription type, and whether a
 * response arrived and was accepted. The UiContent members it overrides report no booking, plain
 * text, no appointment, no attachments and no nested request info.
 */
package it.alriro.ui

import it.alriro.database.PrescriptionTypeEnum
import it.alriro.database.TypologyEnum

data class UiRequestInfo(
    override val id: String,
    override val title: String,
    override val content: StyledString.Builder,
    override val summary: String,
    override val isRead: Boolean,
    override val isArchived: Boolean,
    override val dateString: String,
    override val timeString: String?,
    override val typology: TypologyEnum,
    val requestId: String,
    val requestType: PrescriptionTypeEnum,
    val hasResponse: Boolean,
    val isAccepted: Boolean
) : UiContent() {
    override val isBookable: Boolean
        get() = false
    override val isHtml: Boolean
        get() = false
    override val appointmentInfo: UiAppointmentInfo?
        get() = null

    override val attachments: List<UiAttachment>
        get() = listOf()

    /**
     * Returns null rather than this, so a request item never points at itself as its own request
     * info.
     */
    override val requestInfo: UiRequestInfo?
        get() = null
}
