package it.alriro.ui

/**
 * One answer of a certificate form: the key of its field and the value given.
 */
data class UiFormDataResponseEntry(
    val key: String,
    val value: String,
)
