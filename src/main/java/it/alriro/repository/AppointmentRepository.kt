/*
 * Stores and reads appointment slots for a deadline type in the local database. Network DTOs are
 * converted to database rows using the given time zone, then written in one batch. Reads filter
 * the rows by type, while clearing removes every slot.
 */
package it.alriro.repository

import it.alriro.Database
import it.alriro.db.AppointmentSlot
import it.alriro.networking.dto.AppointmentSlotDto
import it.alriro.transformations.AppointmentTransformations
import kotlinx.datetime.TimeZone

class AppointmentRepository(
    private val database: Database,
) {

    fun persistAppointmentSlots(
        deadlineTypeId: String,
        appointmentSlotDtoList: List<AppointmentSlotDto>,
        timeZone: TimeZone
    ) {
        val appointmentSlotDboList = appointmentSlotDtoList.map {
            AppointmentTransformations.dtoToDbo(
                deadlineTypeId = deadlineTypeId,
                dto = it,
                timeZone = timeZone
            )
        }
        // All DTOs are converted before this transaction starts, so a conversion error stops
        // before any insert. The transaction makes the batch all-or-nothing.
        database.transaction {
            appointmentSlotDboList.forEach { database.appointmentSlotQueries.insert(it) }
        }
    }

    /**
     * This runs the query once on the calling thread.
     */
    fun getAppointmentSlotsFromDbSync(deadlineTypeId: String): List<AppointmentSlot> =
        database.appointmentSlotQueries.selectAllByType(deadlineTypeId).executeAsList()

    fun clearAllAppointmentSlots() {
        database.appointmentSlotQueries.dropAll()
    }

}
