/*
 * Converts patient data from network DTOs into database records, and from records into UI cards.
 * dtoToDbo has two overloads: one for the per-patient feature flags keyed by the patient
 * identifier, and one for the patient summary. dboToUi builds UiPatientCard values, optionally
 * with a next accepted appointment.
 */
package it.alriro.transformations

import it.alriro.database.AttachStatusEnum
import it.alriro.database.GenderEnum
import it.alriro.database.Identifier
import it.alriro.db.PatientConfiguration
import it.alriro.db.PatientGlance
import it.alriro.networking.dto.ConfigurationsDto
import it.alriro.networking.dto.PatientGlanceDto
import it.alriro.repository.identifier
import it.alriro.ui.UiAppointmentInfo
import it.alriro.ui.UiGender
import it.alriro.ui.UiPatientCard

/**
 * Transformations for an [Patient] entity.
 */
object PatientTransformations {

    /**
     * The flags are copied one to one, and the record is linked to the patient only through
     * patientId.id.
     */
    fun dtoToDbo(patientId: Identifier, configurations: ConfigurationsDto): PatientConfiguration {
        return PatientConfiguration(
            patientGlanceId = patientId.id,
            isSummaryEnabled = configurations.isSummaryEnabled,
            isPrescriptionsEnabled = configurations.isPrescriptionsEnabled,
            isDocumentsEnabled = configurations.isDocumentsEnabled,
            isAppointmentsEnabled = configurations.isAppointmentsEnabled,
            isChatEnabled = configurations.isChatEnabled,
        )
    }

    /**
     * Instants are stored as epoch milliseconds and a null instant stays null; gender and attach
     * status codes are mapped through fromCode.
     */
    fun dtoToDbo(patientGlanceDto: PatientGlanceDto): PatientGlance {
        return PatientGlance(
            id = patientGlanceDto.id,
            userId = patientGlanceDto.userId,
            patientGuid = patientGlanceDto.patientGuid,
            updatedAt = patientGlanceDto.updatedAt?.toEpochMilliseconds(),
            fiscalCode = patientGlanceDto.fiscalCode,
            practitionerId = patientGlanceDto.practitionerId,
            surname = patientGlanceDto.surname,
            name = patientGlanceDto.name,
            gender = GenderEnum.fromCode(patientGlanceDto.gender),
            notifications = patientGlanceDto.notifications,
            nextAppointmentId = patientGlanceDto.nextAppointmentId,
            nextAppointment = patientGlanceDto.nextAppointment?.toEpochMilliseconds(),
            attachStatus = AttachStatusEnum.fromCode(patientGlanceDto.attachStatus)
        )
    }

    fun dboToUi(dboList: List<PatientGlance>): List<UiPatientCard> {
        // The list form never attaches a next appointment, and since list elements are non-null
        // every record produces a card.
        return dboList.mapNotNull { dboToUi(it, null) }
    }

    fun dboToUi(
        dbo: PatientGlance?,
        nextAppointment: UiAppointmentInfo.Accepted?
    ): UiPatientCard? {
        // Null text fields become empty strings and a null notification count becomes 0; the Long
        // count is narrowed to Int here.
        return dbo?.let {
            UiPatientCard(
                id = it.identifier,
                name = it.name ?: "",
                surname = it.surname ?: "",
                gender = UiGender.fromDbEnum(it.gender),
                fiscalCode = it.fiscalCode ?: "",
                unreadNotificationsCount = it.notifications?.toInt() ?: 0,
                nextAppointment = nextAppointment
            )
        }
    }
}
