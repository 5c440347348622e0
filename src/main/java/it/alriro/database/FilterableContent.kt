/*
 * Gives prescriptions, patients and the logged user a common id and date, so they can be handled
 * as one sealed type.
 */
package it.alriro.database

import it.alriro.db.LoggedUserContent
import it.alriro.db.PatientContent
import it.alriro.db.PrescriptionContent

sealed class FilterableContent(
    val id: String,
    val date: Long
) {
    /**
     * The id prefers contentId, then prescriptionId, then an empty string; a missing date becomes
     * 0.
     */
    data class Prescription(
        val content: PrescriptionContent
    ) : FilterableContent(
        content.contentId ?: content.prescriptionId ?: "",
        content.mainDate ?: 0L
    )

    data class Patient(
        val content: PatientContent
    ) : FilterableContent(content.id, content.messageDate ?: 0L)

    data class LoggedUser(
        val content: LoggedUserContent
    ) : FilterableContent(content.id, content.messageDate ?: 0L)
}
