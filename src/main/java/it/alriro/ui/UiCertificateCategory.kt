/*
 * Groups certificates under a single category name for the UI.
 */
package it.alriro.ui

data class UiCertificateCategory(
    val category: String,
    val certificates: List<UiCertificate>

)
