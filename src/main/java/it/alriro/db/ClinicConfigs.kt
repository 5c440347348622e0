package it.alriro.db

/**
 * One clinic configuration row; Id is the only non-null column.
 */
data class ClinicConfigs(
    val Id: String,
    val ClinicAddress: String?,
    val ClinicTown: String?,
    val ClinicProvince: String?,
    val ClinicPhone: String?,
    val ClinicEmail: String?,
    val ClinicTimeTablesBlobbed: String?,
    val UserId: String?
)
