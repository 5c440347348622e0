/*
 * Turns a logged-in user record and its email-linked flag into a UiUser, passing through whatever
 * UserTransformations returns, including null.
 */
package it.alriro.viewmodel.implementation

import it.alriro.db.LoggedUser
import it.alriro.transformations.UserTransformations
import it.alriro.ui.UiUser

internal fun userToUi(
    dbo: LoggedUser,
    hasLinkedEmail: Boolean
): UiUser? {
    return UserTransformations.dboToUi(dbo, hasLinkedEmail)
}
