/*
 * Holds the display data for a certificate response, adding certificate-specific fields to the
 * properties it overrides from UiPrescriptionResponse. Its full title is rebuilt on every read,
 * and form entries are kept as serializable UiFormResponse items.
 */
package it.alriro.ui

import it.alriro.i18n.Strings
import kotlinx.serialization.Serializable

data class UiCertificateResponse(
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
    val details: String?,
    val certificateType: String?,
    val certificateDescription: String?,
    val isCustom: Boolean,
    val formResponse: List<UiFormResponse>?
) : UiPrescriptionResponse() {
    /**
     * Recomputed on each access as a new styled builder: the localized certificate label, one
     * space, then title.
     */
    override val fullTitle: StyledString.Builder get() {
        return styledStringBuilder {
            append(Strings.certificate)
            append(" ")
            append(title)
        }
    }

    /**
     * One form entry in which key and label are required and value may be null.
     */
    @Serializable
    data class UiFormResponse(
        val key: String,
        val label: String,
        val value: String?,
    )
}
