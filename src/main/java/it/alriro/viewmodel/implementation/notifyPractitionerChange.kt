package it.alriro.viewmodel.implementation

import it.alriro.db.LoggedUser

// a missing attachedPatients flag counts as not attached
internal fun notifyPractitionerChange(onSuccess: (Boolean) -> Unit, updatedUser: LoggedUser) {
    // onSuccess always gets a non-null Boolean, even when the flag is absent.
    val isAttachededToPatients = updatedUser.attachedPatients ?: false
    onSuccess(isAttachededToPatients)
}
