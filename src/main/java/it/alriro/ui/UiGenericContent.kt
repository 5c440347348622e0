/*
 * Describes one generic content item for the UI by filling every UiContent field, and adds a
 * null-aware check on whether two appointment infos count as the same content.
 */
package it.alriro.ui

import it.alriro.database.TypologyEnum

data class UiGenericContent(
    override val id: String,
    override val title: String,
    override val content: StyledString.Builder,
    override val summary: String,
    override val isHtml: Boolean,
    override val dateString: String,
    override val timeString: String?,
    override val attachments: List<UiAttachment>,
    override val typology: TypologyEnum,
    override val isRead: Boolean,
    override val isArchived: Boolean,
    override val isBookable: Boolean,
    override val requestInfo: UiRequestInfo? = null,
    override val appointmentInfo: UiAppointmentInfo? = null,
) : UiContent()

/**
 * Two nulls match and exactly one null does not; two Accepted or two Cancelled values are compared
 * with data equality, and any other pair of non-null values counts as the same.
 */
fun UiAppointmentInfo?.sameContent(other: UiAppointmentInfo?) = when {
    this == null && other == null -> true
    this != null && other != null -> when {
        this is UiAppointmentInfo.Accepted && other is UiAppointmentInfo.Accepted -> this == other
        this is UiAppointmentInfo.Cancelled && other is UiAppointmentInfo.Cancelled -> this == other
        else -> true
    }
    else -> false
}
