/*
 * Only calls onComplete and does no other work before returning.
 */
package it.alriro.viewmodel.implementation

internal fun AuthViewModelImpl.requestUnsubscribeComplete(onComplete: () -> Unit) {
    onComplete()
}
