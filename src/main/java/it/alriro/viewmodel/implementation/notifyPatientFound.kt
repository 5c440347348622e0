/*
 * Passes the found patient to the given callback on the caller's thread.
 */
package it.alriro.viewmodel.implementation

import it.alriro.ui.UiSearchResultPatient

internal fun notifyPatientFound(
    onPatientFound: (UiSearchResultPatient) -> Unit,
    patient: UiSearchResultPatient
) {
    onPatientFound(patient)
}
