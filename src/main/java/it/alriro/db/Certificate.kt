package it.alriro.db

/**
 * One stored certificate row; PatientGuid is the only non-null column.
 */
data class Certificate(
    val PatientGuid: String,
    val CertificateType: String?,
    val Category: String?,
    val IsCustom: Boolean?,
    val Description: String?,
    val Explanation: String?,
    val FormDataBlobbed: String?
)
