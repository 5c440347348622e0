package it.alriro.viewmodel.support

import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

/**
 * A request the user starts without a message: any slot in the next 30 days, as for a forced
 * request whose message has no date.
 */
class FreeAppointmentRequestTemplate(
    override val appointmentType: AppointmentType,
    val patientId: String?,
    timeZone: TimeZone
) : AppointmentRequestTemplate {

    /**
     * Fixed when the template is built: a template kept past midnight still ends 30 days after its
     * creation day.
     */
    override val lastAvailableDate: LocalDate =
        Clock.System.now().toLocalDateTime(timeZone).date.plus(30, DateTimeUnit.DAY)
}
