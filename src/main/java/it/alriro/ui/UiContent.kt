/*
 * Abstract base for UI content items. It declares the shared fields and derives a styled title, a
 * content comparison, an extra-info flag and a display summary from them.
 */
package it.alriro.ui

import it.alriro.database.TypologyEnum
import it.alriro.utils.removeBlankLines
import it.alriro.utils.takeIfNotBlank

abstract class UiContent {

    abstract val id: String
    abstract val dateString: String
    abstract val timeString: String?
    abstract val title: String
    abstract val typology: TypologyEnum
    abstract val attachments: List<UiAttachment>
    abstract val isArchived: Boolean
    abstract val isRead: Boolean
    abstract val isHtml: Boolean
    abstract val isBookable: Boolean
    abstract val appointmentInfo: UiAppointmentInfo?
    abstract val requestInfo: UiRequestInfo?
    abstract val content: StyledString.Builder?
    abstract val summary: String?

    /**
     * Full title as a styled string builder, built from the title
     */
    open val fullTitle: StyledString.Builder
        get() = title.styledStringBuilder

    /**
     * Each check returns false on the first mismatch. The checks are id, requestInfo,
     * appointmentInfo's own sameContent, and then full equals, so subclasses' equals decides last.
     */
    open fun sameContent(other: UiContent): Boolean {

        if (this.id != other.id) return false
        if (this.requestInfo != other.requestInfo) return false
        if (!this.appointmentInfo.sameContent(other.appointmentInfo)) return false
        if (this != other) return false

        return true
    }

    /**
     * True for appointment, prescription and certificate typologies, rejected ones included. Any
     * other typology needs attachments or isBookable.
     */
    val hasExtraInfo: Boolean
        get() = when (typology) {

            TypologyEnum.APPOINTMENT,
            TypologyEnum.PRESCRIPTION,
            TypologyEnum.PRESCRIPTION_REJECTED,
            TypologyEnum.CERTIFICATE,
            TypologyEnum.CERTIFICATE_REJECTED -> true

            else -> attachments.isNotEmpty() || isBookable
        }

    val nonEmptySummary: String
        get() {

            // Fallback order: summary after takeIfNotBlank, then the content text unless isHtml,
            // then the full title after takeIfNotBlank, then an empty string. Blank lines are
            // removed from whichever is chosen.
            return removeBlankLines(
                text = summary.takeIfNotBlank()
                    ?: content?.takeIf { !isHtml }?.string
                    ?: fullTitle.string.takeIfNotBlank() ?: "",
            )
        }
}
