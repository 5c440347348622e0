/*
 * Runs the given success callback once, directly on the caller's thread.
 */
package it.alriro.viewmodel.implementation

internal fun notifyEmailVerificationSuccess(onSuccess: () -> Unit) {
    onSuccess()
}
