/*
 * Pairs an appointment type with its last available date, and typeLabel defaults to the localized
 * type name.
 */
package it.alriro.viewmodel.support

import kotlinx.datetime.LocalDate

interface AppointmentRequestTemplate {

    val appointmentType: AppointmentType
    val lastAvailableDate: LocalDate

    val typeLabel: String
        get() = appointmentType.localized
}
