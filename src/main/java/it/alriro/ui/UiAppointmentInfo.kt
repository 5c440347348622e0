/*
 * Models appointment notices for the UI as a sealed hierarchy whose two variants, cancelled and
 * accepted, each fix their own typology. The base pins request, nested appointment, attachments,
 * HTML and booking to empty or false defaults; only the accepted variant carries the epoch times
 * that decide calendar eligibility.
 */
package it.alriro.ui

import it.alriro.database.TypologyEnum
import kotlinx.datetime.Clock

sealed class UiAppointmentInfo : UiContent() {
  abstract val appointmentId: String
  override val requestInfo: UiRequestInfo? = null
  override val appointmentInfo: UiAppointmentInfo? = null
  override val attachments: List<UiAttachment> = emptyList()
  override val isHtml: Boolean = false
  override val isBookable: Boolean = false

  /**
   * True when the item's own id differs from appointmentId; id "n1" with appointmentId "a7" gives
   * true.
   */
  val isBookedFromUser
    get() = id != appointmentId

  open val canBeAddedToCalendar: Boolean = false

  data class Cancelled(
    override val id: String,
    override val appointmentId: String,
    override val title: String,
    override val content: StyledString.Builder,
    override val summary: String,
    override val dateString: String,
    override val timeString: String,
    override val isRead: Boolean,
    override val isArchived: Boolean,
  ) : UiAppointmentInfo() {
    override val typology: TypologyEnum = TypologyEnum.APPOINTMENT_CANCELED
  }

  data class Accepted(
    override val id: String,
    override val appointmentId: String,
    override val title: String,
    override val content: StyledString.Builder,
    override val summary: String,
    override val dateString: String,
    override val timeString: String,
    override val isRead: Boolean,
    override val isArchived: Boolean,
    val appointmentBeginFromEpoch: Long,
    val appointmentEndFromEpoch: Long,
    val appointmentDateTimeShort: String,
    val appointmentDateTimeExtended: String,
  ) : UiAppointmentInfo() {
    override val typology: TypologyEnum = TypologyEnum.APPOINTMENT
    /**
     * Recomputed against the system clock on each read, so the same instance flips to false once
     * the start time passes.
     */
    override val canBeAddedToCalendar: Boolean
      get() = appointmentBeginFromEpoch > Clock.System.now().toEpochMilliseconds()
  }
}
