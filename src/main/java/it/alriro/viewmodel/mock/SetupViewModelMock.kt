/*
 * Implements the setup view model entirely in memory. Searches make up patients, province and
 * pediatrician lists are generated from letters, and callbacks run synchronously. State is held in
 * private MutableStateFlows exposed as read-only Flow overrides, while attaching a patient writes
 * into the shared MockData.preloadState and MockData.patientsList. Lists stay empty until
 * loadProvinceList or setSelectedProvince runs, and attachPatientToUser requires preloadState to
 * already be Ready.
 */
package it.alriro.viewmodel.mock

import it.alriro.database.GenderEnum
import it.alriro.database.Identifier
import it.alriro.db.LoggedUser
import it.alriro.ui.UiGender
import it.alriro.ui.UiPatientCard
import it.alriro.ui.UiPediatrician
import it.alriro.ui.UiSearchResultPatient
import it.alriro.ui.UiSearchResultPediatrician
import it.alriro.ui.UiSearchResultProvince
import it.alriro.ui.UiUser
import it.alriro.viewmodel.PreloadViewModel
import it.alriro.viewmodel.SetupViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

internal class SetupViewModelMock : SetupViewModel() {

    /**
     * Each flow starts null or empty and is written only by the methods below, so callers can
     * observe it but never set it.
     */
    private val userFlow = MutableStateFlow<UiUser?>(value = null)
    private val provinceListFlow = MutableStateFlow(emptyList<UiSearchResultProvince>())
    private val selectedProvinceFlow = MutableStateFlow<UiSearchResultProvince?>(value = null)
    private val pediatricianListFlow = MutableStateFlow(emptyList<UiSearchResultPediatrician>())
    private val selectedPediatricianFlow = MutableStateFlow<UiSearchResultPediatrician?>(value = null)

    private val userPediatricianFlow = MutableStateFlow<UiPediatrician?>(value = null)

    override val user: Flow<UiUser?> get() = userFlow
    override val provinceList: Flow<List<UiSearchResultProvince>> get() = provinceListFlow
    override val selectedProvince: Flow<UiSearchResultProvince?> get() = selectedProvinceFlow
    override val pediatricianList: Flow<List<UiSearchResultPediatrician>> get() = pediatricianListFlow
    override val selectedPediatrician: Flow<UiSearchResultPediatrician?> get() = selectedPediatricianFlow

    override val userPractitioner: Flow<UiPediatrician?> get() = userPediatricianFlow

    override fun findPatientByFiscalCode(
        fiscalCode: String,
        onPatientFound: (UiSearchResultPatient) -> Unit,
        onPatientNotFound: () -> Unit,
    ) {
        // The index is one past the shared patient count, so with two patients attached the result
        // is mock3, Mock3, Patient3; onPatientNotFound is never called.
        val index = MockData.patientsList.value.size + 1
        onPatientFound(
            UiSearchResultPatient(
                id = "mock$index",
                name = "Mock$index",
                surname = "Patient$index",
                fiscalCode = fiscalCode,
                gender = GenderEnum.MALE.code.toString()
            )
        )
    }

    override fun findPatientByName(
        surname: String,
        name: String,
        onPatientFound: (UiSearchResultPatient) -> Unit,
        onPatientNotFound: () -> Unit,
    ) {
        // Numbered like the fiscal-code search, but it keeps the given name and surname and uses a
        // fixed fiscal code.
        val index = MockData.patientsList.value.size + 1
        onPatientFound(
            UiSearchResultPatient(
                id = "mock$index",
                name = name,
                surname = surname,
                fiscalCode = "MCKMCK99M11A111A",
                gender = GenderEnum.MALE.code.toString()
            )
        )
    }

    override fun loadProvinceList() {
        provinceListFlow.update {
            // 'Z' - 'A' is 25, so this builds Amocktown through Ymocktown, all sharing one
            // province and region.
            List(('Z' - 'A')) { i ->
                UiSearchResultProvince(
                    town = "${'A' + i}mocktown",
                    province = "MP",
                    region = "Mockregion",
                )
            }
        }
    }

    override fun setSelectedProvince(province: UiSearchResultProvince) {
        selectedProvinceFlow.update {
            province
        }

        // The chosen province is ignored, so every selection yields the same 25 entries with ids A
        // through Y and names Amock through Ymock.
        pediatricianListFlow.update {
            List(('Z' - 'A')) { i ->
                UiSearchResultPediatrician(
                    id = (('A' + i).toString()),
                    title = "Dr.",
                    name = (('A' + i).toString().plus('m').plus('o').plus('c').plus('k')),
                    surname = "Mocksurname",
                    region = "MP"
                )
            }
        }
    }

    override fun setSelectedPediatrician(
        pediatrician: UiSearchResultPediatrician,
        onComplete: () -> Unit,
    ) {
        selectedPediatricianFlow.update {
            pediatrician
        }
        onComplete()
    }

    override fun fetchUser() {
        userFlow.update {
            MockData.uiUser
        }
    }

    override fun attachPatientToUser(patient: UiSearchResultPatient, onPatientAttached: (Long) -> Unit) {
        // The patient id fills both id and guid, and only the first character of the gender string
        // is read, so an empty gender string throws.
        val patientCard = UiPatientCard(
            id = Identifier(id = patient.id, guid = patient.id),
            name = patient.name,
            surname = patient.surname,
            gender = UiGender.fromChar(patient.gender[0]),
            fiscalCode = patient.fiscalCode,
            unreadNotificationsCount = 0,
            nextAppointment = null,
        )

        MockData.preloadState.update {
            // This throws IllegalArgumentException unless preload is Ready. The rebuilt state
            // nulls its first argument and flags the logged user as having attached patients, and
            // the !! throws if no user is logged in.
            require(it is PreloadViewModel.State.Ready)
            PreloadViewModel.State.Ready(
                null,
                it.userLogged!!.copy(attachedPatients = true)
            )
        }

        MockData.patientsList.update {
            val newList = it + patientCard
            // The callback receives the new size, for example 3 after attaching to a list of 2.
            onPatientAttached(newList.size.toLong())
            newList
        }
    }

    override fun requestPractitionerChange(onSuccess: (Boolean) -> Unit) {
        // Reports true only once at least one patient has been attached.
        onSuccess(MockData.patientsList.value.isNotEmpty())
    }

    override fun saveUserInfo(
        name: String,
        surname: String,
        fiscalCode: String,
        onSuccess: () -> Unit
    ) {
        // All inputs are ignored and success is reported at once, as in requestEmailVerification
        // below.
        onSuccess()
    }

    override fun requestEmailVerification(
        email: String,
        sendOtp: Boolean,
        onSuccess: () -> Unit
    ) {
        onSuccess()
    }

    override fun markPrivacyPolicyAsConfirmed(onSuccess: (LoggedUser) -> Unit) {
        // This throws IllegalArgumentException when no user instance exists. The consenting copy
        // goes to the callback but is not stored.
        onSuccess(requireNotNull(MockData.User.instance).copy(privacyConsent = true))
    }
}
