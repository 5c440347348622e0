/*
 * Carries a clinic's contact details and timetable entries, read from snake_case JSON keys; each
 * timetable item is decoded as a ClinicTimeTableDto.
 */
package it.alriro.networking.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails when any listed key is absent.
 */
@Serializable
data class ClinicDataDto(
    @SerialName("clinic_address")
    val clinicAddress: String,
    @SerialName("clinic_town")
    val clinicTown: String,
    @SerialName("clinic_province")
    val clinicProvince: String,
    @SerialName("clinic_phone")
    val clinicPhone: String,
    @SerialName("clinic_email")
    val clinicEmail: String,
    @SerialName("clinic_timetables")
    val clinicTimeTables: List<ClinicTimeTableDto>
)
