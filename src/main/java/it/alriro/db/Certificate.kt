/*
 * Row of the Certificate table, built by CertificateQueries.selectAll and written by its insert.
 */
package it.alriro.db

data class Certificate(
    val patientGuid: String,
    val certificateType: String?,
    val category: String?,
    val isCustom: Boolean?,
    val description: String?,
    val explanation: String?,
    val formDataBlobbed: String?
)
