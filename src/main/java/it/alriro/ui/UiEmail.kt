/*
 * Models an email as absent, or as an address that is verified or not.
 */
package it.alriro.ui

sealed class UiEmail {
    data object Missing: UiEmail()

    data class Verified(val address: String): UiEmail()

    data class NotVerified(val address: String): UiEmail()
}
