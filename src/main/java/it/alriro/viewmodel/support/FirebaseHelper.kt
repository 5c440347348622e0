/*
 * Sends a push notification token to the backend, tracking in AppSettings both the latest token
 * seen and the last one registered.
 */
package it.alriro.viewmodel.support

import it.alriro.Platform
import it.alriro.networking.HttpResult
import it.alriro.networking.dto.SendPushNotificationTokenRequestDto
import it.alriro.networking.service.AuthHttpService
import it.alriro.repository.AuthRepository
import it.alriro.utils.takeIfNotBlank
import kotlinx.coroutines.flow.MutableSharedFlow

class FirebaseHelper(
    private val platform: Platform,
    private val authService: AuthHttpService,
    private val authRepository: AuthRepository,
    private val appSettings: AppSettings
) {

    suspend fun registerFirebaseToken(networkErrorFlow: MutableSharedFlow<HttpResult.Error<*>>, token: String) {
        if (token.takeIfNotBlank() != null) {
            appSettings.latestFirebaseToken = token
            // Only a token that differs from the last registered one is sent, so repeated calls
            // with the same token make no request.
            val tokenHasChanged = token != appSettings.registeredFirebaseToken
            if (tokenHasChanged) {
                if (isUserLogged()) {
                    val request = SendPushNotificationTokenRequestDto(
                        token = token,
                        platform = platform.name
                    )
                    val httpResult = authService.sendPushNotificationToken(request)
                    val result = httpResult?.getOrFlowError(networkErrorFlow)
                    // The registered token advances only on a non-null result, so a failed or
                    // skipped send is retried by a later call with the same token.
                    if (result != null) {
                        appSettings.registeredFirebaseToken = token
                    }
                }
            }
        }
    }

    private fun isUserLogged() = authRepository.getLoggedUserFromDbSync() != null

}
