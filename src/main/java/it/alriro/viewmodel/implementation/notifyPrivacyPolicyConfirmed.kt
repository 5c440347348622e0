/*
 * Hands the given logged user to the success callback unchanged.
 */
package it.alriro.viewmodel.implementation

import it.alriro.db.LoggedUser

internal fun notifyPrivacyPolicyConfirmed(onSuccess: (LoggedUser) -> Unit, loggedUser: LoggedUser) {
    onSuccess(loggedUser)
}
