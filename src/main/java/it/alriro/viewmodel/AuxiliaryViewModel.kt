/*
 * Backs the app's auxiliary screens. It shows the FAQ list from the local database and refreshes
 * it from the server, sends support requests, checks for app updates and builds legal page URLs
 * from the base URL. It also manages the access code, the security question and response, and the
 * biometric flag, whose properties read and write straight through to AuxiliaryRepository. Every
 * action runs in viewModelScope on the IO dispatcher and reports to caller callbacks on the Main
 * dispatcher. Enabling or removing a code and toggling biometrics also patch the server in a
 * separate coroutine launched alongside the local update, not after it.
 */
package it.alriro.viewmodel

import it.alriro.i18n.Strings
import it.alriro.networking.TokenProvider
import it.alriro.networking.dto.SupportRequestDto
import it.alriro.networking.dto.UpdateBiometricStateDto
import it.alriro.networking.service.AuxiliaryHttpService
import it.alriro.repository.AuxiliaryRepository
import it.alriro.transformations.AuxiliaryTransformations
import it.alriro.ui.UiFaqEntry
import it.alriro.ui.UiGenericError
import it.alriro.ui.UiUpdateAvailable
import it.alriro.utils.takeIfNotBlank
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject

class AuxiliaryViewModel(
    private val auxiliaryRepository: AuxiliaryRepository,
    private val auxiliaryHttpService: AuxiliaryHttpService,
    private val auxiliaryTransformations: AuxiliaryTransformations,
) : ViewModel(), KoinComponent {
    /**
     * The server's base URL, as networkingModule() resolves it; injected lazily, so it is resolved
     * only when a page URL is first built.
     */
    private val baseUrl by inject<String>()

    /**
     * Observes the stored FAQ rows and maps each emitted list to UI entries. fetchFaqList only
     * writes the database, so refreshed data reaches collectors through this flow.
     */
    val faqList: Flow<List<UiFaqEntry>> =
        auxiliaryRepository
            .getFaqListFromDb()
            .map { entries -> auxiliaryTransformations.dboToUi(entries) }

    /**
     * Fixed choices for the security question picker, ending with the custom-question option.
     */
    val securityQuestionList: List<String> =
        listOf(
            Strings.pin_secret_question_1,
            Strings.pin_secret_question_2,
            Strings.pin_secret_question_3,
            Strings.pin_secret_question_4,
            Strings.pin_secret_question_5,
            Strings.pin_secret_question_6,
            Strings.pin_secret_question_custom,
        )

    /**
     * Entries that dtoToDbo maps to null are dropped. If getOrFlowError yields null, nothing is
     * persisted and the cached list is kept.
     */
    fun fetchFaqList() {
        viewModelScope.launch(Dispatchers.IO) {
            auxiliaryHttpService
                .getFaqList()
                .getOrFlowError(networkErrorFlow)
                ?.mapNotNull(auxiliaryTransformations::dtoToDbo)
                ?.let {
                    auxiliaryRepository.persistFaqList(it)
                }
        }
    }

    fun sendSupportRequest(
        parentNameSurname: String,
        parentEmail: String,
        problemEncountered: String,
        origin: String,
        extraData: String,
        onSuccess: () -> Unit,
        onFailure: () -> Unit,
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            val payload =
                SupportRequestDto(
                    parentNameSurname,
                    parentEmail,
                    problemEncountered,
                    origin,
                    extraData,
                )
            // Authenticated users go through the private endpoint, everyone else through the public one
            val isAuthenticated = !this@AuxiliaryViewModel.get<TokenProvider>().getAccessToken().isNullOrBlank()
            // Success means only that getOrFlowError returned a non-null value. Both branches
            // report through the same pair of callbacks.
            val isRequestSuccessful =
                if (isAuthenticated) {
                    auxiliaryHttpService
                        .sendSupportRequest(payload)
                        .getOrFlowError(networkErrorFlow) != null
                } else {
                    auxiliaryHttpService
                        .sendSupportRequestPublic(payload)
                        .getOrFlowError(networkErrorFlow) != null
                }
            withContext(Dispatchers.Main) {
                if (isRequestSuccessful) {
                    onSuccess()
                } else {
                    onFailure()
                }
            }
        }
    }

    /**
     * Stores the settings locally, then calls onComplete on Main. The server patch runs as its own
     * coroutine, so it may finish before or after the local write, and its outcome is not
     * reported. A null or blank code only clears the stored code, leaving question, response and
     * biometric flag as they were, and sends codeEnabled as false.
     */
    fun enableAccessCode(
        code: String?,
        enableBiometric: Boolean,
        securityQuestion: String?,
        securityResponse: String?,
        onComplete: () -> Unit,
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            setSecuritySettings(
                code = code,
                enableBiometric = enableBiometric,
                securityQuestion = securityQuestion,
                securityResponse = securityResponse,
            )
            withContext(Dispatchers.Main) {
                onComplete()
            }
        }
        patchSecuritySettingsStateAsync(
            codeEnabled = !code.isNullOrBlank(),
            biometricEnabled = enableBiometric,
        )
    }

    /**
     * A null or blank code is rejected at once on the calling thread. Otherwise the currently
     * stored question and response are passed back unchanged, so only the code and biometric flag
     * change. No server patch is sent from here.
     */
    fun changeAccessCode(
        newCode: String?,
        enableBiometric: Boolean,
        onSuccess: () -> Unit,
        onFailure: (UiGenericError) -> Unit,
    ) {
        if (newCode.isNullOrBlank()) {
            onFailure(UiGenericError(message = Strings.error_security_code_empty))
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            setSecuritySettings(
                code = newCode,
                enableBiometric = enableBiometric,
                securityQuestion = securityQuestion,
                securityResponse = securityResponse,
            )
            withContext(Dispatchers.Main) {
                onSuccess()
            }
        }
    }

    fun removeAccessCode(
        code: String?,
        securityResponse: String?,
        onSuccess: () -> Unit,
        onFailure: (UiGenericError) -> Unit,
    ) {
        // Either the access code or the security response has to match
        if (
            (code.isNullOrBlank() || code.trim().lowercase(Locale.ROOT) != this.accessCode) &&
            (securityResponse.isNullOrBlank() || securityResponse.trim().lowercase(Locale.ROOT) != this.securityResponse)
        ) {
            // This is reached when neither input matches after trimming and lowercasing with
            // Locale.ROOT. The message follows the first non-blank input. For example, a wrong
            // code together with a wrong response reports the code error, while two blank inputs
            // report the empty-fields error.
            if (!code.isNullOrBlank()) {
                onFailure(UiGenericError(message = Strings.error_remove_security_code_wrong))
            } else if (!securityResponse.isNullOrBlank()) {
                onFailure(UiGenericError(message = Strings.error_remove_security_response_wrong))
            } else {
                onFailure(UiGenericError(message = Strings.error_remove_security_empty_fields))
            }
            return
        }

        // Only the access code is cleared locally, yet the server is told that both code and
        // biometric are off.
        viewModelScope.launch(Dispatchers.IO) {
            accessCode = null
            withContext(Dispatchers.Main) {
                onSuccess()
            }
        }
        patchSecuritySettingsStateAsync(
            codeEnabled = false,
            biometricEnabled = false,
        )
    }

    /**
     * Writes the flag, then passes the value read back from the repository to onSuccess. The patch
     * always sends codeEnabled as true, whatever code is stored.
     */
    fun setBiometricAuthenticationEnabled(
        enabled: Boolean,
        onSuccess: (Boolean) -> Unit,
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            isBiometricEnabled = enabled
            withContext(Dispatchers.Main) {
                onSuccess(this@AuxiliaryViewModel.isBiometricEnabled)
            }
        }
        patchSecuritySettingsStateAsync(
            codeEnabled = true,
            biometricEnabled = enabled,
        )
    }

    /**
     * Runs on the calling coroutine's thread. A non-blank code writes all four values, and a null
     * or blank code only clears the access code.
     */
    private fun setSecuritySettings(
        code: String?,
        enableBiometric: Boolean,
        securityQuestion: String? = null,
        securityResponse: String? = null,
    ) {
        if (!code.isNullOrBlank()) {
            this@AuxiliaryViewModel.accessCode = code
            this@AuxiliaryViewModel.securityQuestion = securityQuestion
            this@AuxiliaryViewModel.securityResponse = securityResponse
            this@AuxiliaryViewModel.isBiometricEnabled = enableBiometric
        } else {
            this@AuxiliaryViewModel.accessCode = null
        }
    }

    /**
     * The response is neither checked nor reported, and a failed call does not undo the local
     * change it accompanies.
     */
    private fun patchSecuritySettingsStateAsync(
        codeEnabled: Boolean,
        biometricEnabled: Boolean,
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            auxiliaryHttpService.updateBiometricState(
                UpdateBiometricStateDto(
                    codeEnabled,
                    biometricEnabled,
                ),
            )
        }
    }

    /**
     * The callback always receives a value. It is null when no update is flagged, when
     * getOrFlowError yields null, or when any exception is thrown. Mandatory is tested first, so a
     * response flagging both kinds produces a mandatory update.
     */
    fun checkAppUpdate(onUpdateAvailable: (UiUpdateAvailable?) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            val result =
                try {
                    val updateResponse =
                        auxiliaryHttpService
                            .checkAppUpdate()
                            .getOrFlowError(networkErrorFlow)
                    when {
                        updateResponse?.isMandatoryUpdateAvailable == true -> {
                            // When takeIfNotBlank yields null, the default text for this update
                            // kind is shown instead.
                            UiUpdateAvailable(
                                true,
                                updateResponse.updateMessage.takeIfNotBlank()
                                    ?: Strings.update_available_mandatory,
                            )
                        }

                        updateResponse?.isOptionalUpdateAvailable == true -> {
                            UiUpdateAvailable(
                                false,
                                updateResponse.updateMessage.takeIfNotBlank()
                                    ?: Strings.update_available_optional,
                            )
                        }

                        else -> {
                            null
                        }
                    }
                } catch (e: Exception) {
                    null
                }
            withContext(Dispatchers.Main) {
                onUpdateAvailable(result)
            }
        }
    }

    /**
     * Built on every read from the lazily injected baseUrl, so the first read of any of these URLs
     * resolves it.
     */
    val termOfServicePageUrl get() = "$baseUrl/serviceTerm.html"

    val privacyPolicyPageUrl get() = "$baseUrl/privacyTerm.html"

    val privacyPolicyPageReadOnlyUrl get() = "$baseUrl/privacyTermNB.html"

    /**
     * The setters are private, so outside code changes these values only through the access-code
     * methods above.
     */
    var accessCode
        get() = auxiliaryRepository.accessCode
        private set(value) {
            auxiliaryRepository.accessCode = value
        }

    var securityQuestion
        get() = auxiliaryRepository.securityQuestion
        private set(value) {
            auxiliaryRepository.securityQuestion = value
        }

    var securityResponse
        get() = auxiliaryRepository.securityResponse
        private set(value) {
            auxiliaryRepository.securityResponse = value
        }

    /**
     * Read-only here, and no method in this class writes it directly.
     */
    val isAccessCodeEnabled get() = auxiliaryRepository.isAccessCodeEnabled

    var isBiometricEnabled
        get() = auxiliaryRepository.isBiometricEnabled
        private set(value) {
            auxiliaryRepository.isBiometricEnabled = value
        }
}
