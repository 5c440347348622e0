/*
 * Drives the setup steps of the app: finding and attaching a patient, choosing a province and a
 * pediatrician, saving profile data, requesting email verification and confirming privacy consent.
 * Public methods validate input on the caller's thread, then launch coroutines in viewModelScope
 * on Dispatchers.IO that call the HTTP services and write through the repositories, switching to
 * Dispatchers.Main only to run the caller's callbacks. Known client status codes become messages
 * on genericErrorFlow; other failures go to networkErrorFlow, mostly through getOrFlowError, whose
 * null result stops each chain. Province and pediatrician choices live in private
 * MutableStateFlows exposed read-only, while user and userPractitioner are derived from the
 * database. After most successful writes, fetchUserInfo refreshes the stored user so that the
 * derived flows update.
 */
package it.alriro.viewmodel.implementation

import io.ktor.http.HttpStatusCode
import it.alriro.db.LoggedUser
import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult
import it.alriro.networking.dto.AttachPatientDto
import it.alriro.networking.dto.ChangePediatricianRequestDto
import it.alriro.networking.dto.EmailVerificationRequestDto
import it.alriro.networking.dto.PatchUserInfoDto
import it.alriro.networking.dto.PatientGlanceDto
import it.alriro.networking.dto.PostUserProfileDto
import it.alriro.networking.service.AuthHttpService
import it.alriro.networking.service.AuxiliaryHttpService
import it.alriro.networking.service.PatientHttpService
import it.alriro.networking.service.UserProfileHttpService
import it.alriro.repository.AuthRepository
import it.alriro.repository.AuxiliaryRepository
import it.alriro.repository.PatientRepository
import it.alriro.transformations.PractitionerTransformations
import it.alriro.transformations.UserTransformations
import it.alriro.ui.UiGenericError
import it.alriro.ui.UiPediatrician
import it.alriro.ui.UiSearchResultPatient
import it.alriro.ui.UiSearchResultPediatrician
import it.alriro.ui.UiSearchResultProvince
import it.alriro.ui.UiUser
import it.alriro.utils.genericErrorMessage
import it.alriro.utils.injectLogger
import it.alriro.utils.isValidFiscalCode
import it.alriro.utils.isValidNameSurname
import it.alriro.viewmodel.SetupViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The repositories hold the local state that the exposed flows read, and the HTTP services perform
 * each remote step; authRepository, userProfileHttpService and patientHttpService are internal
 * rather than private, so other code in the module can reach them.
 */
internal class SetupViewModelImpl(
    internal val authRepository: AuthRepository,
    private val authHttpService: AuthHttpService,

    internal val userProfileHttpService: UserProfileHttpService,
    private val patientRepository: PatientRepository,

    internal val patientHttpService: PatientHttpService,

    private val auxiliaryRepository: AuxiliaryRepository,
    private val auxiliaryHttpService: AuxiliaryHttpService
): SetupViewModel() {
    
    private val log by injectLogger("SetupViewModel")
    
    /**
     * Emits null while no logged user is stored, and re-emits whenever either the stored user or
     * the access-code flag changes; combine emits nothing until both sources have emitted once.
     */
    override val user: Flow<UiUser?> = combine(
        authRepository.getLoggedUserFromDb(),
        auxiliaryRepository.isAccessCodeEnabledFlow()
    ) { loggedUser, isAccessCodeEnabled ->
        loggedUser?.let { UserTransformations.dboToUi(it, isAccessCodeEnabled) }
    }

    /**
     * Empty until loadProvinceList completes, and set to an empty list again when that request
     * fails.
     */
    private val provinceListMutable = MutableStateFlow<List<UiSearchResultProvince>>(emptyList())
    override val provinceList: Flow<List<UiSearchResultProvince>> = provinceListMutable.asStateFlow()
    
    /**
     * Null until setSelectedProvince runs, and never reset to null afterwards.
     */
    private val selectedProvinceMutable = MutableStateFlow<UiSearchResultProvince?>(null)
    override val selectedProvince: Flow<UiSearchResultProvince?> = selectedProvinceMutable.asStateFlow()
    
    /**
     * Replaced by every setSelectedProvince call, including a repeat of the same province; a
     * failed request leaves it empty.
     */
    private val pediatricianListMutable = MutableStateFlow<List<UiSearchResultPediatrician>>(emptyList())
    override val pediatricianList: Flow<List<UiSearchResultPediatrician>> = pediatricianListMutable.asStateFlow()
    
    /**
     * Cleared when a different province is chosen and set by setSelectedPediatrician only after
     * the local writes; requestPractitionerChange reads it and does nothing while it is null.
     */
    private val selectedPediatricianMutable = MutableStateFlow<UiSearchResultPediatrician?>(null)
    override val selectedPediatrician: Flow<UiSearchResultPediatrician?> = selectedPediatricianMutable.asStateFlow()
    
    /**
     * Emits null when no practitioner config is stored.
     */
    override val userPractitioner: Flow<UiPediatrician?> = auxiliaryRepository.getPractitionerConfigFromDb()
        .map { it?.let { config -> PractitionerTransformations.dboToUi(config) } }
    
    override fun findPatientByFiscalCode(
        fiscalCode: String,
        onPatientFound: (UiSearchResultPatient) -> Unit,
        onPatientNotFound: () -> Unit
    ) {
        // Trimming and uppercasing happen before validation, so " ab1 " is checked and sent as
        // "AB1"; an invalid code only emits an error and makes no request.
        val normalizedFiscalCode = fiscalCode.trim().uppercase()
        if (normalizedFiscalCode.isValidFiscalCode()) {
            findPatient(
                fiscalCode = normalizedFiscalCode, 
                onPatientFound = onPatientFound, 
                onPatientNotFound = onPatientNotFound
            )
        } else {
            genericErrorFlow.tryEmit(UiGenericError(message = Strings.fiscal_code_invalid))
        }
    }
    
    override fun findPatientByName(
        surname: String,
        name: String,
        onPatientFound: (UiSearchResultPatient) -> Unit,
        onPatientNotFound: () -> Unit
    ) {
        // Both parts are trimmed before validation, and the trimmed values are the ones sent.
        val normalizedSurname = surname.trim()
        val normalizedName = name.trim()
        if (validateName(normalizedSurname, normalizedName)) {
            findPatient(
                surname = normalizedSurname, 
                name = normalizedName, 
                onPatientFound = onPatientFound, 
                onPatientNotFound = onPatientNotFound
            )
        } else {
            genericErrorFlow.tryEmit(UiGenericError(message = Strings.find_patient_fill_all_fields))
        }
    }
    
    /**
     * Each caller fills only its own criteria, either the fiscal code or surname and name, and the
     * remaining parameters reach the service as null.
     */
    private fun findPatient(
        fiscalCode: String? = null,
        surname: String? = null,
        name: String? = null,
        onPatientFound: (UiSearchResultPatient) -> Unit,
        onPatientNotFound: () -> Unit
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            val dto = patientHttpService.findPatient(
                patientSurname = surname, 
                patientName = name, 
                fiscalCode = fiscalCode
            ).let { response ->
                when (response) {
                    is HttpResult.Success -> response.data
                    is HttpResult.Error.ClientError -> {
                        // Each client error ends the search: 404 calls onPatientNotFound on the
                        // main thread, 416 shows a warning that the phone number is not linked to
                        // a patient, and any other client status goes to networkErrorFlow.
                        if (response.statusCode == HttpStatusCode.NotFound.value) {
                            withContext(Dispatchers.Main) {
                                onPatientNotFound()
                            }
                        } else if (response.statusCode == HttpStatusCode.RequestedRangeNotSatisfiable.value) {
                            genericErrorFlow.tryEmit(UiGenericError(
                                title = Strings.generic_warning_title,
                                message = Strings.phone_number_not_linked_to_patient
                            ))
                        } else {
                            networkErrorFlow.tryEmit(response)
                        }
                        // Returning from the launch inside each error branch lets the when
                        // evaluate to the success data alone, so dto is only ever the found
                        // patient.
                        return@launch
                    }
                    is HttpResult.Error -> {
                        networkErrorFlow.tryEmit(response)
                        return@launch
                    }
                }
            }
            
            // The DTO is mapped to the UI model, with genderString becoming gender, and the
            // callback runs on the main thread.
            withContext(Dispatchers.Main) {
                onPatientFound(
                    UiSearchResultPatient(
                        id = dto.id,
                        name = dto.name,
                        surname = dto.surname,
                        fiscalCode = dto.fiscalCode,
                        gender = dto.genderString
                    )
                )
            }
        }
    }
    
    override fun loadProvinceList() {
        // Each call replaces the whole list; if two calls overlap, the one that finishes last
        // decides the content.
        viewModelScope.launch(Dispatchers.IO) {
            val list = fetchProvinceList()
            provinceListMutable.update { list }
        }
    }
    
    override fun setSelectedProvince(province: UiSearchResultProvince) {
        viewModelScope.launch(Dispatchers.IO) {
            // Resetting the pediatrician happens inside the update only when the province differs;
            // update may rerun this lambda under contention, and setting null twice has the same
            // effect.
            selectedProvinceMutable.update { currentProvince ->
                if (currentProvince != province) {
                    selectedPediatricianMutable.update { null }
                }
                province
            }
            // A failed lookup or a response without pediatricians gives an empty list rather than
            // keeping the previous province's pediatricians.
            val list = fetchPediatriciansByProvince(province) ?: emptyList()
            pediatricianListMutable.update { list }
        }
    }
    
    override fun setSelectedPediatrician(
        pediatrician: UiSearchResultPediatrician,
        onComplete: () -> Unit
    ) {
        // Only local state changes here: the search result is stored as a temporary practitioner
        // and its id is written to the user before the selection is published and onComplete runs;
        // requestPractitionerChange sends the choice to the server.
        viewModelScope.launch(Dispatchers.IO) {
            auxiliaryRepository.persistTemporaryPractitionerFromSearch(pediatrician)
            authRepository.updateUserPractitioner(pediatrician.id)
            
            selectedPediatricianMutable.update { pediatrician }
            withContext(Dispatchers.Main) {
                onComplete()
            }
        }
    }

    override fun fetchUser() {
        viewModelScope.launch(Dispatchers.IO) {
            fetchUserInfo()
        }
    }
    
    /**
     * Failure yields an empty list, after getOrFlowError has been given networkErrorFlow.
     */
    private suspend fun fetchProvinceList(): List<UiSearchResultProvince> =
        auxiliaryHttpService.getProvinceList().getOrFlowError(networkErrorFlow)?.map {
            UiSearchResultProvince(
                town = it.town,
                province = it.province,
                region = it.region
            )
        } ?: emptyList()
    
    /**
     * Returns null when the request fails or the response has no pediatricians;
     * setSelectedProvince turns that into an empty list.
     */
    private suspend fun fetchPediatriciansByProvince(
        province: UiSearchResultProvince
    ): List<UiSearchResultPediatrician>? =
        auxiliaryHttpService.findPediatriciansByProvince(
            province = province.province,
        ).getOrFlowError(networkErrorFlow)?.pediatricians?.map {
            UiSearchResultPediatrician(
                id = it.id,
                title = it.title,
                name = it.name,
                surname = it.surname,
                region = it.region
            )
        }
    
    /**
     * A stored user is returned with no network call; only when none is stored does it fetch and
     * read again.
     */
    private suspend fun getOrFetchLoggedUser(): LoggedUser =
        authRepository.getLoggedUserFromDbSync()
            ?: run {
                fetchUserInfo()
                // If fetchUserInfo failed, the network error has already been emitted and no user
                // was persisted, so a CancellationException quietly ends this coroutine.
                // Callers in the success paths depend on this, because they never
                // receive a null user.
                authRepository.getLoggedUserFromDbSync()
                    ?: throw CancellationException("No logged user available")
            }
    
    /**
     * Surname is checked first and name second; either one failing isValidNameSurname makes the
     * result false.
     */
    private fun validateName(surname: String, name: String): Boolean {
        if (!surname.isValidNameSurname()) {
            return false
        }
        if (!name.isValidNameSurname()) {
            return false
        }
        return true
    }
    
    override fun attachPatientToUser(patient: UiSearchResultPatient, onPatientAttached: (Long) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            // The attach request carries the id, name, surname, fiscal code and gender from the
            // search result, and a null result means the error was already routed to
            // networkErrorFlow.
            val attached = patientHttpService.attachPatient(AttachPatientDto(patient.id, patient.name, patient.surname, patient.fiscalCode, patient.gender)).getOrFlowError(networkErrorFlow)
            if (attached != null) {
                // The count passed to the callback comes from the local database, after the
                // glances are reloaded and the user refreshed.
                val patientsCount = reloadPatientsList()
                // The stored user is refreshed too, so the home routing sees attachedPatients.
                fetchUserInfo()
                withContext(Dispatchers.Main) {
                    onPatientAttached(patientsCount)
                }
            }
        }
    }
    
    /**
     * Replaces nothing itself; it hands the DTO list straight to the repository.
     */
    internal fun persistPatientGlances(patientGlances: List<PatientGlanceDto>) {
        patientRepository.persistPatientGlances(patientGlances)
    }
    
    internal suspend fun reloadPatientsList(): Long {
        // Exceptions from fetching or persisting the glances are logged, not rethrown, so the
        // method still returns the database count, which then reflects whatever glances were
        // stored before.
        try {
            patientHttpService.getPatientGlances()
                .getOrFlowError(networkErrorFlow)?.also {
                    persistPatientGlances(it)
                }
        } catch (e: Exception) {
            val errorMessage = e.message ?: genericErrorMessage()
            log.e(e) { errorMessage }
        }
        return patientRepository.countPatientsFromDbSync()
    }
    
    /**
     * Two requests run in sequence and the second is skipped when the first fails; the user is
     * persisted only when both succeed and dtoToDbo returns non-null, otherwise the stored user
     * stays unchanged.
     */
    internal suspend fun fetchUserInfo() {
        authHttpService.getUserInfo().getOrFlowError(networkErrorFlow)?.also { userInfoDto ->
            userProfileHttpService.getUserProfileInfo().getOrFlowError(networkErrorFlow)?.also { userProfileInfoDto ->
                UserTransformations.dtoToDbo(userInfoDto, userProfileInfoDto)?.also { userDbo ->
                    authRepository.persistUser(userDbo)
                }
            }
        }
    }

    override fun requestPractitionerChange(onSuccess: (Boolean) -> Unit) {
        // Returns before launching anything when no pediatrician has been selected.
        val practitioner = selectedPediatricianMutable.value ?: return
        viewModelScope.launch(Dispatchers.IO) {
            val user = getOrFetchLoggedUser()
            // A user who already has a non-blank practitionerId and whose attachedPatients is true
            // or null gets changePediatrician; otherwise, for example when attachedPatients is
            // false or practitionerId is null, patchUserInfo sets the pediatrician and privacy
            // consent together.
            val response = if (user.practitionerId?.isNotBlank() == true && user.attachedPatients != false) {
                authHttpService.changePediatrician(ChangePediatricianRequestDto(
                    pediatricianId = practitioner.id,
                ))
            } else {
                authHttpService.patchUserInfo(PatchUserInfoDto(
                    pediatricianId = practitioner.id,
                    privacyConsent = true,
                ))
            }
            when (response) {
                is HttpResult.Success -> {
                    // The refreshed user decides the callback value: attachedPatients true gives
                    // true, while false or null gives false.
                    fetchUserInfo()
                    val updatedUser = getOrFetchLoggedUser()
                    withContext(Dispatchers.Main) {
                        onSuccess(updatedUser.attachedPatients == true)
                    }
                }
                is HttpResult.Error.ClientError -> {
                    // 400, 404 and 412 each map to their own association message, and any other
                    // client status shows the generic association error.
                    when (response.statusCode) {
                        HttpStatusCode.BadRequest.value -> {
                            genericErrorFlow.tryEmit(UiGenericError(
                                message = Strings.pediatrician_association_not_available,
                            ))
                        }
                        HttpStatusCode.NotFound.value -> {
                            genericErrorFlow.tryEmit(UiGenericError(
                                message = Strings.pediatrician_association_not_found,
                            ))
                        }
                        HttpStatusCode.PreconditionFailed.value -> {
                            genericErrorFlow.tryEmit(UiGenericError(
                                message = Strings.pediatrician_association_children_not_associated,
                            ))
                        }
                        else -> {
                            genericErrorFlow.tryEmit(UiGenericError(
                                message = Strings.pediatrician_association_generic_error,
                            ))
                        }
                    }
                }
                is HttpResult.Error -> {
                    // Non-client failures go to networkErrorFlow without a setup-specific message.
                    networkErrorFlow.tryEmit(response)
                }
            }
        }
    }

    override fun saveUserInfo(
        name: String,
        surname: String,
        fiscalCode: String,
        onSuccess: () -> Unit
    ) {
        // Name and surname are required, while the fiscal code may be blank; a non-blank code must
        // pass isValidFiscalCode, and here it is trimmed but not uppercased, unlike in
        // findPatientByFiscalCode.
        if (!validateName(surname.trim(), name.trim())) {
            genericErrorFlow.tryEmit(UiGenericError(message = Strings.missing_name_surname_to_proceed))
            return
        }
        val normalizedFiscalCode = fiscalCode.trim()
        if (normalizedFiscalCode.isNotBlank() && !normalizedFiscalCode.isValidFiscalCode()) {
            genericErrorFlow.tryEmit(UiGenericError(message = Strings.fiscal_code_invalid))
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            // The same trimmed values that passed validation are sent, including a blank fiscal
            // code.
            val response = userProfileHttpService.postUserProfileInfo(PostUserProfileDto(name.trim(), surname.trim(), fiscalCode.trim()))
            // On success the stored user is refreshed before onSuccess runs, so observers of user
            // see the new name once the callback fires.
            if (response.getOrFlowError(networkErrorFlow) != null) {
                fetchUserInfo()
                withContext(Dispatchers.Main) {
                    onSuccess()
                }
            }
        }
    }
    
    override fun requestEmailVerification(
        email: String,
        sendOtp: Boolean,
        onSuccess: () -> Unit
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            // The email is sent as given, without trimming, together with the sendOtp flag.
            val response = userProfileHttpService.requestEmailVerification(EmailVerificationRequestDto(email, sendOtp))
            if (isEmailVerificationRequestSuccessful(response)) {
                withContext(Dispatchers.Main) {
                    onSuccess()
                }
            }
        }
    }
    
    /**
     * Only Success returns true; 422 reports an already verified email, 409 an email linked to
     * another user, and every other error goes to networkErrorFlow, all returning false.
     */
    internal fun isEmailVerificationRequestSuccessful(
        response: HttpResult<Unit>
    ): Boolean {
        when (response) {
            is HttpResult.Success -> return true
            is HttpResult.Error.ClientError -> {
                if (response.statusCode == HttpStatusCode.UnprocessableEntity.value) {
                    // email is already verified
                    genericErrorFlow.tryEmit(UiGenericError(message = Strings.email_already_verified))
                } else if (response.statusCode == HttpStatusCode.Conflict.value) {
                    // email is already linked to another user
                    genericErrorFlow.tryEmit(UiGenericError(message = Strings.email_already_linked_on_another_user))
                } else {
                    networkErrorFlow.tryEmit(response)
                }
            }
            is HttpResult.Error -> {
                networkErrorFlow.tryEmit(response)
            }
        }
        return false
    }

    override fun markPrivacyPolicyAsConfirmed(onSuccess: (LoggedUser) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            // The patch carries only privacyConsent, leaving the pediatrician untouched.
            val response = authHttpService.patchUserInfo(PatchUserInfoDto(
                privacyConsent = true,
            ))
            if (response.getOrFlowError(networkErrorFlow) != null) {
                fetchUserInfo()
                // When the refresh failed but a user was already stored, the older stored user is
                // what onSuccess receives.
                val user = getOrFetchLoggedUser()
                withContext(Dispatchers.Main) {
                    onSuccess(user)
                }
            }
        }
    }
}
