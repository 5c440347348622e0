/*
 * Converts user data between network, database and UI forms. dtoToDbo merges the info and profile
 * responses into a stored User. Every field comes from the info response except the unverified
 * email. The verification instant is stored as epoch milliseconds. dboToUi turns the logged user
 * into a UiUser and picks exactly one email state.
 */
package it.alriro.transformations

import it.alriro.db.LoggedUser
import it.alriro.db.User
import it.alriro.networking.dto.UserInfoDto
import it.alriro.networking.dto.UserProfileDto
import it.alriro.ui.UiEmail
import it.alriro.ui.UiUser
import it.alriro.utils.takeIfNotBlank

object UserTransformations {
    fun dtoToDbo(
        userInfo: UserInfoDto?,
        userProfile: UserProfileDto?,
    ): User? {
        // Both responses are required, so if either one is null no User is built.
        userInfo ?: return null
        userProfile ?: return null

        return User(
            id = userInfo.id,
            name = userInfo.name,
            surname = userInfo.surname,
            fiscalCode = userInfo.fiscalCode,
            phone = userInfo.phone,
            gender = userInfo.gender,
            practitionerId = userInfo.practitionerId,
            attachedPatients = userInfo.attachedPatients,
            privacyConsent = userInfo.privacyConsent,
            unverifiedEmail = userProfile.unverifiedEmail,
            email = userInfo.email,
            emailVerifiedAt = userInfo.emailVerifiedAt?.toEpochMilliseconds(),
        )
    }

    fun dboToUi(
        loggedUser: LoggedUser?,
        hasCodeEnabled: Boolean,
    ): UiUser? =
        if (loggedUser == null) {
            null
        } else {
            val email: UiEmail =
                when {
                    // A pending unverified address takes priority. If both unverifiedEmail and a
                    // verified email are set, the result is NotVerified with the unverified
                    // address.
                    loggedUser.unverifiedEmail.takeIfNotBlank() != null -> UiEmail.NotVerified(address = loggedUser.unverifiedEmail.orEmpty())

                    // A verified email also needs a positive emailVerifiedAt. A null timestamp
                    // counts as 0, so it falls through to Missing.
                    loggedUser.email.takeIfNotBlank() != null && (loggedUser.emailVerifiedAt ?: 0L) > 0 -> UiEmail.Verified(address = loggedUser.email.orEmpty())

                    else -> UiEmail.Missing
                }

            // hasAttachedPatients is true only when attachedPatients is exactly true, so null gives false.
            UiUser(
                name = loggedUser.name,
                surname = loggedUser.surname,
                fiscalCode = loggedUser.fiscalCode,
                email = email,
                codeEnabled = hasCodeEnabled,
                hasAttachedPatients = loggedUser.attachedPatients == true,
            )
        }
}
