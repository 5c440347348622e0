/*
 * Attaches a searched patient through the HTTP service, stores the returned patient, reloads the
 * list and user info, then hands the new count to the callback on the main thread.
 */
package it.alriro.viewmodel.implementation

import it.alriro.networking.dto.AttachPatientDto
import it.alriro.ui.UiSearchResultPatient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun attachPatientToUser(
    patient: UiSearchResultPatient,
    impl: SetupViewModelImpl,
    onPatientAttached: (attachedPatients: Long) -> Unit
) {
    val sent = AttachPatientDto(
        id = patient.id,
        name = patient.name,
        surname = patient.surname,
        fiscalCode = patient.fiscalCode,
        gender = patient.gender
    )
    val response = impl.patientHttpService.attachPatient(sent)
    // A null result from getOrFlowError ends the call, so nothing is stored, reloaded or reported.
    val attachedPatient = response.getOrFlowError(impl.networkErrorFlow) ?: return
    impl.persistPatientGlances(listOf(attachedPatient))
    val attachedPatientsCount = impl.reloadPatientsList()

    impl.fetchUserInfo()

    withContext(Dispatchers.Main) {
        onPatientAttached(attachedPatientsCount)
    }
}
