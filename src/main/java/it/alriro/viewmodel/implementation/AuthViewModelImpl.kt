/*
 * Drives the sign-in flow: it requests one-time codes by email or phone, verifies them, and
 * handles a follow-up email-linking or email-reset branch. Each step is stored as a UserLoginState
 * row through AuthRepository, and the exposed userLoginState flow reads those rows back. Because
 * of this, verifyOtpCode picks its handler from whatever step was last stored. Network calls run
 * on Dispatchers.IO inside viewModelScope. Failures are emitted to genericErrorFlow when they map
 * to a known message, and to networkErrorFlow otherwise. Any method that moves the flow forward
 * does so by inserting a new state with a fresh timestamp.
 */
package it.alriro.viewmodel.implementation

import io.ktor.http.HttpStatusCode
import it.alriro.config.BuildConfiguration
import it.alriro.database.LoginStepEnum
import it.alriro.database.TokenTypeEnum
import it.alriro.db.Token
import it.alriro.db.UserLoginState
import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult
import it.alriro.networking.dto.EmailVerificationRequestDto
import it.alriro.networking.dto.LoginRequestDto
import it.alriro.networking.dto.LoginResponseDto
import it.alriro.networking.dto.LoginV1ResponseDto
import it.alriro.networking.dto.RequestUnsubscribeDto
import it.alriro.networking.dto.RequestValidationCodeRequestDto
import it.alriro.networking.dto.RequestValidationCodeResponseDto
import it.alriro.networking.dto.VerifyEmailRequestDto
import it.alriro.networking.service.AuthHttpService
import it.alriro.networking.service.UserProfileHttpService
import it.alriro.repository.AuthRepository
import it.alriro.transformations.UserTransformations
import it.alriro.ui.UiGenericError
import it.alriro.utils.AppDataManager
import it.alriro.utils.injectLogger
import it.alriro.utils.isValidEmail
import it.alriro.utils.isValidPhone
import it.alriro.utils.phoneClearPrefix
import it.alriro.utils.takeIfNotBlank
import it.alriro.viewmodel.AuthViewModel
import it.alriro.viewmodel.support.AppSettings
import it.alriro.viewmodel.support.FirebaseHelper
import it.alriro.viewmodel.support.UserLoginStateFactory
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.datetime.Clock
import org.koin.core.component.get

/**
 * The repository is the single store for login steps, tokens and the logged user. Both HTTP
 * services receive tokens read from it or returned by login.
 */
class AuthViewModelImpl(
    internal val authRepository: AuthRepository,
    internal val authHttpService: AuthHttpService,
    internal val userProfileHttpService: UserProfileHttpService,
    internal val appSettings: AppSettings,
    private val firebaseHelper: FirebaseHelper,
    private val appDataManager: AppDataManager,
) : AuthViewModel() {
    internal val log by injectLogger("AuthViewModel")

    /**
     * Reflects the stored login state. The upstream stays active for 1000 ms after the last
     * subscriber leaves, and readers see UserLoginStateFactory.getIdle() until the first stored
     * value arrives.
     */
    override val userLoginState: StateFlow<UserLoginState> =
        UserLoginStateFlow(authRepository.getUserLoginStateFromDb(), this)
            .stateIn(
                viewModelScope,
                SharingStarted.WhileSubscribed(1000),
                UserLoginStateFactory.getIdle(),
            )

    /**
     * Read through to appSettings on every access, so it always shows the latest saved value.
     */
    override val emailToRegister: String?
        get() = appSettings.emailToRegister

    override fun requestValidationCode(
        input: String,
        onEmailNotRegistered: (String, () -> Unit) -> Unit,
        onLinkedEmail: (String) -> Unit,
    ) {
        log.i { "requestValidationCode: input=[$input]" }
        // Validation and classification run inside the coroutine, so errors for bad input are
        // emitted asynchronously, like network errors.
        viewModelScope.launch(Dispatchers.IO) {
            val request =
                when (identifyInputType(input)) {
                    InputType.EMAIL -> RequestValidationCodeRequestDto.Email(input, true)
                    InputType.PHONE -> {
                        // A leading plus sign is rejected here, before phoneClearPrefix runs, so
                        // the user gets a specific message instead of an altered number.
                        if (input.startsWith("+")) {
                            genericErrorFlow.tryEmit(
                                UiGenericError(message = Strings.invalid_phone_remove_prefix),
                            )
                            return@launch
                        }
                        val inputPhone = input.phoneClearPrefix()
                        RequestValidationCodeRequestDto.Phone(inputPhone, true)
                    }
                    InputType.UNKNOWN -> {
                        genericErrorFlow.tryEmit(
                            UiGenericError(message = Strings.invalid_phone_or_email),
                        )
                        return@launch
                    }
                }

            try {
                // A null result means the error has already been emitted, so there is nothing left
                // to handle.
                val result = requestValidationCodeSync(request) ?: return@launch
                handleValidationCodeResponse(result, input, onLinkedEmail)
            } catch (e: UnregisteredUserEmailException) {
                // Only email requests answered with 401 reach this catch, because only that case
                // throws in requestValidationCodeSync. The callback runs on Main because it is
                // UI-facing.
                withContext(Dispatchers.Main) { handleUnregisteredEmail(onEmailNotRegistered, e) }
            }
        }
    }

    /**
     * Verifies OTP code received via deeplink.
     * Retrieves the user's identifier (email/phone) from the stored user login state
     * and delegates to the standard verifyOtpCode() method.
     *
     * @param code The OTP code extracted from the deeplink
     */
    override fun verifyDeeplink(code: String) {
        log.i { "verifyDeeplink" }
        if (code == null) {
            return
        }

        // The email is preferred over the phone as the identifier. With no stored state, or
        // neither field set, the deeplink is ignored.
        val storedLoginState = authRepository.getUserLoginStateFromDbSync()
        val userIdentifier =
            storedLoginState?.email
                ?: storedLoginState?.phone
                ?: return

        verifyOtpCode(userIdentifier, code)
    }

    private suspend fun requestValidationCodeSync(request: RequestValidationCodeRequestDto): RequestValidationCodeResponseDto? {
        log.i { "requestValidationCodeSync: request=[$request]" }
        // The installation id is created and persisted on first use by getUniqueInstallationId, so
        // every request from this install sends the same value.
        val result = authHttpService.requestValidationCode(request, getUniqueInstallationId())
        when (result) {
            is HttpResult.Success -> {
                // A 2xx response can still report failure through ok=false; its body code is then
                // mapped exactly like an HTTP status.
                if (result.data.ok) {
                    return result.data
                } else {
                    // If the body code has no mapped message, the generic message is shown instead
                    // of a network error.
                    requestValidationCodeSyncErrorFromCode(request, result.data.code)?.let {
                        genericErrorFlow.tryEmit(it)
                    } ?: genericErrorFlow.tryEmit(UiGenericError(message = Strings.generic_error_message))
                }
            }

            is HttpResult.Error.ClientError -> {
                log.i { "Received response with status code ${result.statusCode} - message: ${result.errorMessage}" }
                // Client errors with an unmapped status fall through to networkErrorFlow.
                requestValidationCodeSyncErrorFromCode(request, result.statusCode)?.let {
                    genericErrorFlow.tryEmit(it)
                } ?: networkErrorFlow.tryEmit(result)
            }

            is HttpResult.Error -> {
                networkErrorFlow.tryEmit(result)
            }
        }
        // Every non-success path ends here, so callers treat null as "stop; the user has been
        // told".
        return null
    }

    /**
     * Maps a status or body code to a user message, or returns null when the caller should use its
     * own fallback. Codes 400 and 422 give the same message. For 401, email requests throw instead
     * of returning, and the exception travels up through requestValidationCodeSync.
     */
    private fun requestValidationCodeSyncErrorFromCode(
        request: RequestValidationCodeRequestDto,
        code: Int,
    ): UiGenericError? =
        when (code) {
            // Phone number wrong or not valid
            HttpStatusCode.BadRequest.value -> UiGenericError(message = Strings.invalid_phone_or_email)
            // Not registered user
            HttpStatusCode.Unauthorized.value ->
                when (request) {
                    is RequestValidationCodeRequestDto.Email ->
                        throw UnregisteredUserEmailException(request.email)

                    else ->
                        UiGenericError(
                            title = Strings.login_unregistered_email,
                            message = Strings.login_unregistered_email_message,
                        )
                }

            HttpStatusCode.UnprocessableEntity.value -> UiGenericError(message = Strings.invalid_phone_or_email)
            // Too many requests in a timeframe
            HttpStatusCode.TooManyRequests.value ->
                UiGenericError(
                    title = Strings.login_too_many_requests,
                    message = Strings.login_too_many_requests_message,
                )
            else -> null
        }

    override fun requestValidationCodePhoneOnly(phone: String) {
        if (phone.isValidPhone()) {
            // The callbacks are no-ops because a phone request never takes the unregistered-email
            // path.
            requestValidationCode(phone, { _, _ -> }, {})
        } else {
            genericErrorFlow.tryEmit(UiGenericError(message = Strings.invalid_phone))
        }
    }

    override fun verifyOtpCode(
        input: String,
        otpCode: String,
    ) {
        log.i { "verifyOtpCode: input=[$input]" }
        // Blank input returns before any coroutine is launched.
        input.takeIfNotBlank() ?: return

        viewModelScope.launch(Dispatchers.IO) {
            val userLoginState = authRepository.getUserLoginStateFromDbSync()
            // The handler is chosen by the stored step. A null state, or any step not listed, is
            // treated as a plain login.
            val newState =
                when (userLoginState?.step) {
                    LoginStepEnum.ResetEmailValidateSmsOtp -> {
                        handleRequestOtpForEmailReset(input, otpCode)
                    }
                    LoginStepEnum.ResetEmailValidateEmailOtp -> {
                        handleEmailVerification(otpCode)
                    }
                    LoginStepEnum.OtpForEmailVerification -> {
                        handleLoggedInUserOtp(otpCode)
                    }
                    else -> {
                        handleLoginOtp(input, otpCode)
                    }
                }

            // Only a successful handler stores a new step. On failure the step stays the same, so
            // a retry goes back to the same handler.
            newState?.let { insertUserLoginState(it) }
        }
    }

    private suspend fun handleRequestOtpForEmailReset(
        phone: String,
        otpCode: String,
    ): UserLoginState? {
        log.i { "Requesting OTP for email reset" }

        // The input is expected to be a phone number here, because the v1 login only accepts phone
        // requests.
        val loginResponse = performLoginV1(phone.phoneClearPrefix(), otpCode) ?: return null

        // The email to reset comes from the current login state. Without it the flow stops, even
        // though the v1 login has already succeeded.
        val emailToVerify = userLoginState.value.email ?: return null
        val token = loginResponse.token
        // The user is persisted with an EmailReset token, and that same token is later fetched by
        // handleEmailVerification through getTokenForEmailResetFromDbSync.
        if (!fetchAndSaveUserAfterLogin(loginResponse, TokenTypeEnum.EmailReset)) {
            return null
        }

        val requestDto =
            EmailVerificationRequestDto(
                email = emailToVerify,
                sendOtp = true,
                emailReset = true,
            )

        val result =
            userProfileHttpService.requestEmailVerification(
                accessToken = token,
                request = requestDto,
            )

        // On success the step moves to ResetEmailValidateEmailOtp, so the next verifyOtpCode call
        // routes the emailed code to handleEmailVerification.
        return if (isEmailVerificationRequestSuccessful(result)) {
            userLoginState.value.copy(
                timestamp = Clock.System.now().toEpochMilliseconds(),
                step = LoginStepEnum.ResetEmailValidateEmailOtp,
            )
        } else {
            null
        }
    }

    private suspend fun handleEmailVerification(otpCode: String): UserLoginState? {
        log.i { "Verifying email with OTP..." }

        val emailResetToken =
            authRepository.getTokenForEmailResetFromDbSync()
                ?: return null

        // verifyEmail returns Unit on success and null on failure, with the error already emitted.
        val verified = verifyEmail(emailResetToken, otpCode) != null

        return if (verified) {
            UserLoginStateFactory.forHome(userLoginState.value)
        } else {
            null
        }
    }

    private suspend fun handleLoggedInUserOtp(otpCode: String): UserLoginState? {
        log.i { "User is already logged in, verifying email..." }

        val loggedUserToken = authRepository.getLoggedUserTokenFromDbSync() ?: return null
        val verified = verifyEmail(loggedUserToken, otpCode) != null

        return if (verified) {
            // Only the logged-in path marks the email as verified locally. The reset path relies
            // on verifyEmail converting the token.
            authRepository.markEmailAsVerified()
            UserLoginStateFactory.forHome(userLoginState.value)
        } else {
            null
        }
    }

    private suspend fun handleLoginOtp(
        phoneOrEmail: String,
        otpCode: String,
    ): UserLoginState? {
        log.i { "User is not logged in, handling OTP login..." }
        if (!login(phoneOrEmail, otpCode)) {
            return null
        }

        val user = authRepository.getLoggedUserFromDbSync() ?: return null
        // A user with no email is sent to email linking unless they skipped it before. Otherwise
        // they go home using the state stored after login.
        return if (user.email.isNullOrBlank()) {
            handleMissingEmailAfterLogin()
        } else {
            UserLoginStateFactory.forHome(authRepository.getUserLoginStateFromDbSync())
        }
    }

    private fun handleMissingEmailAfterLogin(): UserLoginState? {
        log.i { "User logged in but missing email, redirecting to email linking..." }

        // Pre-fills the linking step with any email saved earlier in appSettings.
        val emailToRegister = appSettings.emailToRegister

        val currentState = userLoginState.value
        // hasSkippedEmailSetup is set by skipEmailLinking, so a user who skipped once is not asked
        // again.
        return if (currentState.hasSkippedEmailSetup) {
            UserLoginStateFactory.forHome(currentState)
        } else {
            UserLoginState(
                timestamp = Clock.System.now().toEpochMilliseconds(),
                step = LoginStepEnum.EmailLinking,
                phone = currentState.phone,
                email = emailToRegister,
                redactedValue = currentState.redactedValue,
                hasSkippedEmailSetup = currentState.hasSkippedEmailSetup,
            )
        }
    }

    private suspend fun login(
        phoneOrEmail: String,
        otpCode: String,
    ): Boolean {
        log.i { "login: input=[$phoneOrEmail]" }
        val request =
            when (identifyInputType(phoneOrEmail)) {
                InputType.EMAIL -> LoginRequestDto.Email(email = phoneOrEmail, code = otpCode)
                InputType.PHONE -> {
                    val inputPhone = phoneOrEmail.phoneClearPrefix()
                    LoginRequestDto.Phone(phone = inputPhone, code = otpCode)
                }
                InputType.UNKNOWN -> {
                    log.i { "Invalid input - aborting login request" }
                    genericErrorFlow.tryEmit(UiGenericError(message = Strings.invalid_phone_or_email))
                    return false
                }
            }

        // On success, the user and token are fetched and stored before true is returned. Any
        // failure along the way returns false, with an error already emitted.
        val result = authHttpService.login(request)
        if (result is HttpResult.Success) {
            return fetchAndSaveUserAfterLogin(result.data)
        } else if (result is HttpResult.Error.ClientError) {
            log.i { "Received response with status code ${result.statusCode} - message: ${result.errorMessage}" }
            // For login, 401 means a wrong code and 429 means too many attempts. Other client
            // codes become network errors.
            when (result.statusCode) {
                HttpStatusCode.Unauthorized.value ->
                    genericErrorFlow.tryEmit(
                        UiGenericError(message = Strings.wrong_otp_inserted),
                    )

                HttpStatusCode.TooManyRequests.value ->
                    genericErrorFlow.tryEmit(
                        UiGenericError(message = Strings.login_too_many_requests),
                    )

                else -> networkErrorFlow.tryEmit(result)
            }
        } else if (result is HttpResult.Error) {
            networkErrorFlow.tryEmit(result)
        }
        return false
    }

    private suspend fun performLoginV1(
        phone: String,
        otpCode: String,
    ): LoginV1ResponseDto? {
        val request =
            LoginRequestDto.Phone(
                phone = phone.phoneClearPrefix(),
                code = otpCode,
            )

        // Uses the same error mapping as login, but returns the response instead of persisting it,
        // so the caller chooses the token type.
        val result = authHttpService.loginV1(request)

        if (result is HttpResult.Success) {
            return result.data
        } else if (result is HttpResult.Error.ClientError) {
            log.i { "Received response with status code ${result.statusCode} - message: ${result.errorMessage}" }
            when (result.statusCode) {
                HttpStatusCode.Unauthorized.value ->
                    genericErrorFlow.tryEmit(
                        UiGenericError(message = Strings.wrong_otp_inserted),
                    )
                HttpStatusCode.TooManyRequests.value ->
                    genericErrorFlow.tryEmit(
                        UiGenericError(message = Strings.login_too_many_requests),
                    )

                else -> networkErrorFlow.tryEmit(result)
            }
        } else if (result is HttpResult.Error) {
            networkErrorFlow.tryEmit(result)
        }
        return null
    }

    private suspend fun fetchAndSaveUserAfterLogin(
        loginResponse: LoginResponseDto,
        tokenType: TokenTypeEnum = TokenTypeEnum.Access,
    ): Boolean {
        // The same token authorizes both profile calls and is stored as the session token.
        val token = loginResponse.token

        // Sequential calls – stop at the first error
        val userInfoDto = authHttpService.getUserInfo(token).getOrFlowError(networkErrorFlow) ?: return false
        val userProfileDto = userProfileHttpService.getUserProfileInfo(token).getOrFlowError(networkErrorFlow) ?: return false

        val user = UserTransformations.dtoToDbo(userInfoDto, userProfileDto)
        // A null from the transformation is reported as a parse error, and nothing is persisted.
        if (user == null) {
            genericErrorFlow.tryEmit(
                UiGenericError(message = "Error parsing user info"),
            )
            return false
        }

        // requireNotNull throws IllegalArgumentException if the transformed user has no id. The
        // expiry is stored as epoch milliseconds.
        val authToken =
            Token(
                userId = requireNotNull(user.id),
                type = tokenType,
                token = token,
                expireAt = loginResponse.expirationDate.toEpochMilliseconds(),
            )

        // The user and token are persisted first, so the Firebase registration that follows can
        // run without blocking the login result.
        authRepository.persistLoggedUser(user, authToken)
        registerFirebaseTokenAsync()
        return true
    }

    private fun registerFirebaseTokenAsync() {
        viewModelScope.launch(Dispatchers.IO) {
            // Registration is skipped silently when no Firebase token has been received yet.
            val firebaseToken = appSettings.latestFirebaseToken ?: return@launch
            firebaseHelper.registerFirebaseToken(networkErrorFlow, firebaseToken)
        }
    }

    private suspend fun verifyEmail(
        emailResetToken: Token,
        otpCode: String,
    ): Unit? {
        val result =
            userProfileHttpService.verifyEmail(
                emailResetToken = emailResetToken.token ?: "",
                request = VerifyEmailRequestDto(otp = otpCode),
            )
        // Unit? is used as a success marker so callers can test the result with != null.
        return when (result) {
            is HttpResult.Success -> {
                // On success the reset token is handed to the repository for conversion. Both
                // verification paths pass through here, whatever kind of token they use.
                authRepository.convertEmailResetToken(emailResetToken)
                Unit
            }
            is HttpResult.Error.ClientError -> {
                when (result.statusCode) {
                    // Here 400 means a wrong code and 422 means the email belongs to someone else,
                    // unlike during code requests, where both mean invalid input.
                    HttpStatusCode.BadRequest.value ->
                        genericErrorFlow.tryEmit(UiGenericError(message = Strings.wrong_otp_inserted))

                    HttpStatusCode.UnprocessableEntity.value ->
                        genericErrorFlow.tryEmit(UiGenericError(message = Strings.email_already_used))

                    else -> networkErrorFlow.tryEmit(result)
                }
                null
            }
            is HttpResult.Error -> {
                networkErrorFlow.tryEmit(result)
                null
            }
        }
    }

    override fun requestEmailVerification(email: String) {
        log.i { "requestEmailVerification: email=[$email]" }
        viewModelScope.launch(Dispatchers.IO) {
            // Without a logged-user token, the request is dropped and no error is shown.
            val token = authRepository.getLoggedUserTokenFromDbSync()?.token ?: return@launch
            val result =
                userProfileHttpService.requestEmailVerification(
                    accessToken = token,
                    request =
                        EmailVerificationRequestDto(
                            email = email,
                            sendOtp = true,
                        ),
                )
            // The unverified email is stored and the step moves to OtpForEmailVerification, so the
            // next code is routed to handleLoggedInUserOtp.
            if (isEmailVerificationRequestSuccessful(result)) {
                authRepository.updateUnverifiedEmail(email)
                insertUserLoginState(
                    userLoginState.value.copy(
                        timestamp = Clock.System.now().toEpochMilliseconds(),
                        step = LoginStepEnum.OtpForEmailVerification,
                        email = email,
                    ),
                )
            }
        }
    }

    /**
     * Shared by the reset and linking flows. 422 means the email is already verified, 409 means it
     * is linked to another user, and every other failure goes to networkErrorFlow.
     */
    internal fun isEmailVerificationRequestSuccessful(response: HttpResult<Unit>): Boolean =
        if (response is HttpResult.Success) {
            true
        } else if (response is HttpResult.Error.ClientError) {
            log.i { "Received response with status code ${response.statusCode} - message: ${response.errorMessage}" }
            when (response.statusCode) {
                HttpStatusCode.UnprocessableEntity.value ->
                    genericErrorFlow.tryEmit(UiGenericError(message = Strings.email_already_verified))

                HttpStatusCode.Conflict.value ->
                    genericErrorFlow.tryEmit(
                        UiGenericError(message = Strings.email_already_linked_on_another_user),
                    )
                else -> networkErrorFlow.tryEmit(response)
            }
            false
        } else {
            // Any result that is neither Success nor ClientError is forwarded as a network error.
            networkErrorFlow.tryEmit(response as HttpResult.Error<*>)
            false
        }

    override fun startResetEmailWorkflow(
        phoneNumber: String,
        email: String,
    ) {
        log.i { "startResetEmailWorkflow: phoneNumber=[$phoneNumber], email=[$email]" }
        // Runs fully on IO; the workflow itself is defined outside this class.
        viewModelScope.launch(Dispatchers.IO) { runResetEmailWorkflow(phoneNumber, email) }
    }

    override fun requestUnsubscribe(
        phone: String,
        onComplete: () -> Unit,
    ) {
        log.i { "requestUnsubscribe: phone=[$phone]" }
        viewModelScope.launch(Dispatchers.IO) {
            // Both numbers are cleared of their prefix before comparison. If no user is logged in,
            // the stored value is null and never matches.
            val actualPhoneNumber = authRepository.getLoggedUserFromDbSync()?.phone?.phoneClearPrefix()
            val insertedPhoneNumber = phone.phoneClearPrefix()
            if (actualPhoneNumber != insertedPhoneNumber) {
                log.i {
                    "Wrong phone number inserted. Real phone number: [${actualPhoneNumber}], inserted phone number: [${insertedPhoneNumber}]"
                }
                genericErrorFlow.tryEmit(
                    UiGenericError(
                        message = Strings.account_deletion_wrong_phone_number,
                    ),
                )
                return@launch
            }

            // The request carries the phone exactly as typed, not the cleared form used in the
            // check.
            val requestDto = RequestUnsubscribeDto(phone = phone)
            authHttpService
                .requestUnsubscribe(requestDto)
                .getOrFlowError(networkErrorFlow)
                ?: return@launch
            // Local data is wiped only after the server accepts the request. A failed request
            // leaves everything in place.
            appDataManager.clearAllAppData()

            // The completion callback is moved to Main because it is UI-facing.
            withContext(Dispatchers.Main) { onComplete() }
        }
    }

    private fun identifyInputType(input: String): InputType {
        log.i { "identifyInputType: input=[$input]" }
        // Email is checked first, so input that would pass both checks is treated as an email.
        return when {
            input.isValidEmail() -> {
                log.i { "isValidEmail" }
                InputType.EMAIL
            }

            input.isValidPhone() -> {
                log.i { "isValidPhone" }
                InputType.PHONE
            }

            else -> {
                log.i { "Invalid input" }
                InputType.UNKNOWN
            }
        }
    }

    // --- Installation Id ---
    internal fun getUniqueInstallationId(): String = appSettings.installationId ?: generateInstallationId().also { appSettings.installationId = it }

    /**
     * Builds 5 random characters from a 62-symbol set of digits and letters, then the current
     * epoch milliseconds, then 5 more random characters, and URL-safe Base64-encodes the UTF-8
     * bytes. For example, 5 + 13 digits + 5 = 23 bytes, which encodes to 32 characters.
     * getUniqueInstallationId stores the result, so this runs only when no id is saved yet.
     */
    @OptIn(ExperimentalEncodingApi::class)
    private fun generateInstallationId(): String {
        val allowedChars = (0..9) + ('a'..'z') + ('A'..'Z')
        val randomPrefix = (1..5).map { allowedChars.random() }.joinToString("")
        val randomSuffix = (1..5).map { allowedChars.random() }.joinToString("")
        val unixTimestamp = Clock.System.now().toEpochMilliseconds()

        val combinedString = (randomPrefix + unixTimestamp.toString() + randomSuffix)
        val utf8ByteArray = combinedString.encodeToByteArray()
        return Base64.UrlSafe.encode(utf8ByteArray)
    }
    // --- Installation Id ---

    override fun skipEmailLinking() {
        // Goes straight to Home and records the skip, which handleMissingEmailAfterLogin reads on
        // later logins.
        insertUserLoginState(
            userLoginState.value.copy(
                timestamp = Clock.System.now().toEpochMilliseconds(),
                step = LoginStepEnum.Home,
                hasSkippedEmailSetup = true,
            ),
        )
    }

    internal fun insertUserLoginState(userLoginState: UserLoginState) {
        authRepository.insertUserLoginState(userLoginState)
    }

    override fun popLoginStateStack(): Boolean {
        // Each step declares how many stored states to remove. The result tells the caller whether
        // anything was popped, since a count of zero or less deletes nothing back to an earlier
        // step.
        val step = userLoginState.value.step
        authRepository.deleteLatestUserLoginState(step.stateToDelete)
        return step.stateToDelete > 0L
    }

    override fun resetEmail() {
        // Starts the reset branch by storing ResetEmailStartWorkflow on top of the current state,
        // keeping its email and phone.
        insertUserLoginState(
            userLoginState.value.copy(
                timestamp = Clock.System.now().toEpochMilliseconds(),
                step = LoginStepEnum.ResetEmailStartWorkflow,
            ),
        )
    }

    override fun devLogout(onComplete: () -> Unit) {
        // BuildConfiguration is resolved from Koin at call time; outside debug builds the call
        // does nothing.
        val isDebug = get<BuildConfiguration>().isDebug
        if (!isDebug) {
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            appDataManager.clearAllAppData()
            // Unlike requestUnsubscribe, onComplete runs here on the IO dispatcher.
            onComplete()
        }
    }

    /**
     * Result of identifyInputType. UNKNOWN stops both code requests and logins with an
     * invalid-input error.
     */
    private enum class InputType {
        PHONE,
        EMAIL,
        UNKNOWN,
    }
}
