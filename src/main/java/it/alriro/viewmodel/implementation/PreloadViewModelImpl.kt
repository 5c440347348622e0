/*
 * Prepares the app's startup state. `load` sets Loading and then, on the IO dispatcher, reads the
 * logged user from the database. If there is none, it tries to migrate a legacy token from the old
 * settings store by fetching user info and profile with it and persisting the result. It then
 * reads the login state, starts Firebase token registration and a background user refresh as child
 * coroutines, and publishes Ready. Any exception thrown in the main path publishes Error instead.
 * Ready is published without waiting for the child coroutines.
 */
package it.alriro.viewmodel.implementation

import com.pellalix.kmpnotifier.notification.NotifierManager
import com.russhwolf.settings.Settings

import it.alriro.database.TokenTypeEnum
import it.alriro.db.LoggedUser
import it.alriro.db.Token
import it.alriro.networking.HttpResult
import it.alriro.networking.dto.UserInfoDto
import it.alriro.networking.dto.UserProfileDto
import it.alriro.networking.service.AuthHttpService
import it.alriro.networking.service.UserProfileHttpService
import it.alriro.repository.AuthRepository
import it.alriro.transformations.UserTransformations
import it.alriro.utils.genericErrorMessage
import it.alriro.utils.injectLogger
import it.alriro.utils.Serializers
import it.alriro.utils.takeIfNotBlank
import it.alriro.viewmodel.PreloadViewModel
import it.alriro.viewmodel.support.FirebaseHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.datetime.Clock

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class PreloadViewModelImpl(
    private val authRepository: AuthRepository,
    private val authService: AuthHttpService,
    private val userProfileService: UserProfileHttpService,
    private val firebaseHelper: FirebaseHelper,
) : PreloadViewModel(), KoinComponent {

    private val log by injectLogger("PreloadViewModel")

    private val settingsFactory by inject<Settings.Factory>()

    /**
     * Lazy, so the settings store is created on first use, which happens inside the migration
     * running on the IO dispatcher.
     */
    private val oldSettings by lazy { settingsFactory.create("AlriRoPreferences") }

    private val preloadStateFlow = MutableStateFlow<State>(State.Idle)

    override val preloadState: StateFlow<State> = preloadStateFlow.asStateFlow()

    /**
     * Each read queries the database rather than returning a cached value, so reading it again
     * after a successful migration returns the newly persisted user.
     */
    private val loggedUser: LoggedUser?
        get() = authRepository.getLoggedUserFromDbSync()

    override fun load() {
        preloadStateFlow.update { State.Loading }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                var authentication = loggedUser

                // Migration is only attempted when the database holds no user, so an existing
                // database user always wins over legacy preferences.
                if (authentication == null) {
                    if (migrateTokenFromPreferences()) {
                        // get authentication again
                        authentication = loggedUser
                    }
                }

                val userLoginState = authRepository.getUserLoginStateFromDbSync()

                // Launched as a child coroutine, so slow push-token work does not hold back the
                // Ready state below.
                launch(Dispatchers.IO) {
                    attachFirebaseListeners()
                }

                // The background refresh runs only when a user exists, because it needs that
                // user's stored token.
                if (authentication != null) {
                    launch(Dispatchers.IO) { updateUserInfo() }
                }

                preloadStateFlow.update {
                    State.Ready(
                        userLoginState = userLoginState,
                        userLogged = authentication,
                    )
                }
            } catch (e: Exception) {
                // Uses a generic message when the exception carries none, so the Error state
                // always has text to show.
                val msg = e.message ?: genericErrorMessage()
                log.e(e) { msg }
                preloadStateFlow.update { State.Error(exception = e, message = msg) }
            }
        }
    }

    private suspend fun attachFirebaseListeners() {
        try {
            // The callback is not suspending, so each new token is registered in a coroutine on
            // viewModelScope, with its own error handling.
            NotifierManager.addListener(object : NotifierManager.Listener {
                override fun onNewToken(token: String) {
                    viewModelScope.launch(Dispatchers.IO) {
                        try {
                            firebaseHelper.registerFirebaseToken(networkErrorFlow, token)
                        } catch (e: Exception) {
                            log.e(e) { "Error registering new firebase token" }
                        }
                    }
                }
            })
        } catch (e: Exception) {
            log.e(e) { "Error attaching firebase listeners" }
        }


        // This block is kept separate from the listener block, so a failure to attach the listener
        // still lets the current token be registered.
        try {
            val token = NotifierManager.getPushNotifier().getToken()

            firebaseHelper.registerFirebaseToken(
                networkErrorFlow = networkErrorFlow,
                token = token,
            )
        } catch (e: Exception) {
            log.e(e) { "Error registering current firebase token" }
        }
    }

    /**
     * Returns true if the migration happened
     */
    private suspend fun migrateTokenFromPreferences(): Boolean {
        // Both keys must exist; otherwise nothing is migrated and the preferences are left
        // untouched.
        if (!oldSettings.hasKey("token") || !oldSettings.hasKey("exp")) {
            return false
        }
        // A blank or already-past expiry yields null. For example, a stored expiry one hour ago
        // fails the takeIf check, which leads to cleanup and a false result.
        val tokenExp = oldSettings.getString("exp", "")
            .takeIfNotBlank()
            ?.let { Serializers.ForAuthTokenExpiry.deserialize(it) }
            ?.takeIf { expiry -> expiry > Clock.System.now() }
        val token = oldSettings.getString("token", "")

        if (tokenExp == null || token.isBlank()) {
            // clean up preferences
            oldSettings.remove("token")
            oldSettings.remove("exp")

            return false
        }

        // -- migrate

        val userInfo = getUserInfo(token) ?: return false
        // Any failed network call or failed conversion returns false before cleanup, so the legacy
        // token stays and is tried again on the next load.
        val userProfileInfo = getUserProfile(token) ?: return false

        val user = UserTransformations.dtoToDbo(userInfo, userProfileInfo) ?: return false
        // If the converted user has no id, requireNotNull throws, and the exception reaches load's
        // catch, which publishes Error.
        val tokenDbo = Token(
            userId = requireNotNull(user.id),
            type = TokenTypeEnum.Access,
            expireAt = tokenExp.toEpochMilliseconds(),
            token = token,
        )

        // The user and token are persisted before the preferences are cleared, so a failure here
        // leaves the legacy token in place.
        authRepository.persistLoggedUser(
            user = user,
            token = tokenDbo,
        )

        // clean up preferences
        oldSettings.remove("token")
        oldSettings.remove("exp")

        return true
    }

    /**
     * Turns both an HttpResult.Error and a thrown exception into null after logging, so callers
     * only need a null check.
     */
    private suspend fun getUserInfo(token: String): UserInfoDto? =
        try {
            when (val res = authService.getUserInfo(token)) {
                is HttpResult.Success -> res.data
                is HttpResult.Error -> {
                    log.e { "Error getting user info - $res" }
                    null
                }
            }
        } catch (e: Exception) {
            val message = e.message ?: genericErrorMessage()
            log.e(e) { message }
            null
        }

    /**
     * Same pattern as getUserInfo, but for the profile endpoint.
     */
    private suspend fun getUserProfile(token: String): UserProfileDto? =
        try {
            when (val res = userProfileService.getUserProfileInfo(token)) {
                is HttpResult.Success -> res.data
                is HttpResult.Error -> {
                    log.e { "Error getting user info - $res" }
                    null
                }
            }
        } catch (e: Exception) {
            val message = e.message ?: genericErrorMessage()
            log.e(e) { message }
            null
        }

    /**
     * Refetches info and profile with the stored token and stops quietly if any piece is missing.
     * Only the user record is rewritten; the stored token is left as it was.
     */
    private suspend fun updateUserInfo() {
        val authentication = authRepository.getLoggedUserFromDbSync() ?: return
        val token = authentication.token ?: return
        val userInfo = getUserInfo(token) ?: return
        val userProfileInfo = getUserProfile(token) ?: return

        val user = UserTransformations.dtoToDbo(userInfo, userProfileInfo) ?: return

        authRepository.persistUser(user)
    }
}
