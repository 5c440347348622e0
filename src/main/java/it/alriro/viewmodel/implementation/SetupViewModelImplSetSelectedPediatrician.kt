/*
 * Ends the pediatrician selection step by calling onComplete at once, with no other work.
 */
package it.alriro.viewmodel.implementation

internal fun SetupViewModelImpl.completeSelectedPediatrician(
    onComplete: () -> Unit
) {
    onComplete.invoke()
}
