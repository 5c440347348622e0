/*
 * Plain card data for one patient; its optional next appointment can only be the Accepted kind.
 */
package it.alriro.ui

import it.alriro.database.Identifier

data class UiPatientCard(
    val id: Identifier,
    val name: String,
    val surname: String,
    val gender: UiGender,
    val fiscalCode: String,
    val unreadNotificationsCount: Int,
    val nextAppointment: UiAppointmentInfo.Accepted?
)
