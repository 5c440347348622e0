/*
 * Row of the ClinicConfigs table, read by ClinicConfigsQueries and written by its insert.
 */
package it.alriro.db

data class ClinicConfigs(
    val id: String,
    val clinicAddress: String?,
    val clinicTown: String?,
    val clinicProvince: String?,
    val clinicPhone: String?,
    val clinicEmail: String?,
    val clinicTimeTablesBlobbed: String?,
    val userId: String?
)
