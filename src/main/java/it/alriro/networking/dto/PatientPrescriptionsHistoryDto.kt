/*
 * Holds a prescription history as three kotlinx.serialization-decoded lists: medicines,
 * specialists and certificates.
 */
package it.alriro.networking.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON keys "medicines" and "specialists" fill drugs and visits, while certificates uses its own
 * property name as key.
 */
@Serializable
data class PatientPrescriptionsHistoryDto(
    @SerialName("medicines")
    val drugs: List<PrescriptionHistoryMedicineDto>,
    @SerialName("specialists")
    val visits: List<PrescriptionHistorySpecialistDto>,
    val certificates: List<PrescriptionHistoryCertificateDto>
)
