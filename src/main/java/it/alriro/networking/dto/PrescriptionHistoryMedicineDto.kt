/*
 * Holds one medicine entry of a prescription history, read from JSON whose snake_case keys are
 * mapped onto these properties.
 */
package it.alriro.networking.dto

import it.alriro.utils.Serializers
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * packages_number accepts a JSON null, and application_date is turned into an Instant by
 * Serializers.ForApplicationDate.
 */
@Serializable
data class PrescriptionHistoryMedicineDto(
  val description: String,
  @SerialName("packages_number") val packagesNumber: Long?,
  @Serializable(with = Serializers.ForApplicationDate::class)
  @SerialName("application_date") val applicationDate: Instant,
  @SerialName("prescription_code") val prescriptionCode: String,
)
