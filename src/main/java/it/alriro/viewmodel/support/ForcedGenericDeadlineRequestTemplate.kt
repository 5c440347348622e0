/*
 * Forced appointment template for a deadline, defaulting to the Generic appointment type and
 * carrying deadline details.
 */
package it.alriro.viewmodel.support

import it.alriro.networking.dto.DeadlineExtraInfo
import it.alriro.utils.takeIfNotBlank
import kotlinx.datetime.LocalDate

class ForcedGenericDeadlineRequestTemplate(
    appointmentType: AppointmentType = AppointmentType.Generic,
    lastAvailableDate: LocalDate,
    duration: Long,
    messageId: String,
    patientId: String?,
    val deadlineInfo: DeadlineExtraInfo
) : ForcedAppointmentRequestTemplate(
    appointmentType = appointmentType,
    lastAvailableDate = lastAvailableDate,
    duration = duration,
    messageId = messageId,
    patientId = patientId
) {

    /**
     * A blank deadline label falls back to the inherited type label.
     */
    override val typeLabel get() = deadlineInfo.label.takeIfNotBlank() ?: super.typeLabel

}
