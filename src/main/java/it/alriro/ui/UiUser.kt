/*
 * User profile for display, with a completeness flag and a one-line registry summary.
 */
package it.alriro.ui

import it.alriro.utils.takeIfNotBlank

data class UiUser(
    val name: String?,
    val surname: String?,
    val fiscalCode: String?,
    val email: UiEmail,
    val codeEnabled: Boolean,
    val hasAttachedPatients: Boolean
) {
    /**
     * True only when all three text fields are non-blank, the email is Verified and codeEnabled
     * holds.
     */
    val isProfileCompleted = !name.isNullOrBlank() &&
            !surname.isNullOrBlank() &&
            !fiscalCode.isNullOrBlank() &&
            email is UiEmail.Verified &&
            codeEnabled

    /**
     * For example, name Anna, surname null and fiscalCode ABC give "Anna - ABC"; trim drops the
     * space left by the null surname.
     */
    val registryInfo = listOfNotNull(
        "${name.orEmpty()} ${surname.orEmpty()}".trim().takeIfNotBlank(),
        fiscalCode
    ).joinToString(" - ").takeIfNotBlank()
}
