package it.alriro.db

/**
 * One row of the Drug table; only PatientGuid is always present.
 */
data class Drug(
    val patientGuid: String,
    val prescriptionCode: String?,
    val applicationDate: Long?,
    val description: String?,
    val packagesNumber: Long?,
)
