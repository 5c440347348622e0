/*
 * Declares the contract for the setup flow. Data is read through flows: lists for selection, the
 * current selections, the user and their practitioner. Every action method returns Unit and
 * reports its outcome only through the callbacks it is given.
 */
package it.alriro.viewmodel

import it.alriro.db.LoggedUser
import it.alriro.ui.UiPediatrician
import it.alriro.ui.UiSearchResultPatient
import it.alriro.ui.UiSearchResultPediatrician
import it.alriro.ui.UiSearchResultProvince
import it.alriro.ui.UiUser
import kotlinx.coroutines.flow.Flow

abstract class SetupViewModel : ViewModel() {
    abstract val pediatricianList: Flow<List<UiSearchResultPediatrician>>
    abstract val provinceList: Flow<List<UiSearchResultProvince>>
    /**
     * Null until a pediatrician has been chosen.
     */
    abstract val selectedPediatrician: Flow<UiSearchResultPediatrician?>
    /**
     * Null until a province has been chosen.
     */
    abstract val selectedProvince: Flow<UiSearchResultProvince?>
    abstract val userPractitioner: Flow<UiPediatrician?>
    abstract val user: Flow<UiUser?>

    abstract fun fetchUser()

    abstract fun markPrivacyPolicyAsConfirmed(
        onSuccess: (LoggedUser) -> Unit,
    )

    abstract fun loadProvinceList()

    /**
     * Updates the value that selectedProvince exposes.
     */
    abstract fun setSelectedProvince(province: UiSearchResultProvince)

    /**
     * Unlike setSelectedProvince, this takes a completion callback for the caller to continue once
     * the selection is handled.
     */
    abstract fun setSelectedPediatrician(
        pediatrician: UiSearchResultPediatrician,
        onComplete: (() -> Unit),
    )

    /**
     * The Boolean passed to onSuccess is decided by the implementation.
     */
    abstract fun requestPractitionerChange(onSuccess: (Boolean) -> Unit)

    /**
     * sendOtp is forwarded as given; onSuccess takes no arguments.
     */
    abstract fun requestEmailVerification(
        email: String,
        sendOtp: Boolean,
        onSuccess: () -> Unit
    )

    /**
     * The result is delivered through one of two callbacks rather than a return value:
     * onPatientFound receives the match and onPatientNotFound takes no arguments.
     */
    abstract fun findPatientByName(
        surname: String,
        name: String,
        onPatientFound: (UiSearchResultPatient) -> Unit,
        onPatientNotFound: () -> Unit
    )

    /**
     * Same callback shape as findPatientByName, but looked up by fiscal code.
     */
    abstract fun findPatientByFiscalCode(
        fiscalCode: String,
        onPatientFound: (UiSearchResultPatient) -> Unit,
        onPatientNotFound: () -> Unit
    )

    abstract fun saveUserInfo(
        name: String,
        surname: String,
        fiscalCode: String,
        onSuccess: () -> Unit
    )

    /**
     * onPatientAttached receives a Long chosen by the implementation.
     */
    abstract fun attachPatientToUser(
        patient: UiSearchResultPatient,
        onPatientAttached: (Long) -> Unit
    )
}
