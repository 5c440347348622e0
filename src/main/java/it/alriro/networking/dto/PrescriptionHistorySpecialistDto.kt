/*
 * Holds one specialist entry of a prescription history; it has the same fields as the medicine
 * entry except the package count.
 */
package it.alriro.networking.dto

import it.alriro.utils.Serializers
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * application_date is parsed into an Instant by Serializers.ForApplicationDate.
 */
@Serializable
data class PrescriptionHistorySpecialistDto(
  val description: String,
  @Serializable(with = Serializers.ForApplicationDate::class)
  @SerialName("application_date") val applicationDate: Instant,
  @SerialName("prescription_code") val prescriptionCode: String,
)
