/*
 * Request template for a forced appointment, adding a duration, a message id and an optional
 * patient id.
 */
package it.alriro.viewmodel.support

import kotlinx.datetime.LocalDate

open class ForcedAppointmentRequestTemplate(
    override val appointmentType: AppointmentType,
    override val lastAvailableDate: LocalDate,
    val duration: Long,
    val messageId: String,
    val patientId: String?
) : AppointmentRequestTemplate
