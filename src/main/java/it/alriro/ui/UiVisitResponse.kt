/*
 * Carries a visit response for display, filling every inherited UiPrescriptionResponse property
 * and adding its own details and prescriptionCode.
 */
package it.alriro.ui

/**
 * As a data class, equals, hashCode and copy cover all fourteen constructor properties.
 */
data class UiVisitResponse(
    override val id: String,
    override val prescriptionId: String,
    override val title: String,
    override val content: StyledString.Builder,
    override val summary: String,
    override val isRead: Boolean,
    override val isArchived: Boolean,
    override val dateString: String,
    override val timeString: String?,
    override val attachments: List<UiAttachment>,
    override val requestInfo: UiRequestInfo?,
    override val name: String,
    val details: String,
    val prescriptionCode: String
) : UiPrescriptionResponse()
