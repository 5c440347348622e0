/*
 * Exposes the profile endpoints as suspend calls that delegate to the inherited get and post
 * helpers, each typed by the response it parses. Overloads that take a token send it as a custom
 * bearer; the others omit withAuthType and rely on the base class default.
 */
package it.alriro.networking.service

import io.ktor.client.HttpClient
import it.alriro.networking.TokenProvider
import it.alriro.networking.dto.EmailVerificationRequestDto
import it.alriro.networking.dto.PostUserProfileDto
import it.alriro.networking.dto.UserProfileDto
import it.alriro.networking.dto.VerifyEmailRequestDto

class UserProfileHttpService(
    httpClient: HttpClient,
    tokenProvider: TokenProvider,
) : BaseHttpService("UserProfileHttpService", httpClient, tokenProvider) {

    companion object Endpoints {
        /**
         * Profile read and write share this path and differ only by HTTP method.
         */
        private const val USER_PROFILE_URL = "/api/v1/profile"
        private const val USER_VERIFY_EMAIL_URL = "/api/v1/profile/verify_email"
        private const val USER_EMAIL_VERIFICATION_URL = "/api/v1/profile/request-email-verification"
    }

    suspend fun requestEmailVerification(accessToken: String, request: EmailVerificationRequestDto) = post<Unit>(
        endpoint = USER_EMAIL_VERIFICATION_URL,
        withAuthType = AuthType.Bearer.Custom(accessToken),
        requestBody = request,
    )

    /**
     * The bearer here is the email token, not an access token.
     */
    suspend fun verifyEmail(emailResetToken: String, request: VerifyEmailRequestDto) = post<Unit>(
        endpoint = USER_VERIFY_EMAIL_URL,
        withAuthType = AuthType.Bearer.Custom(emailResetToken),
        requestBody = request,
    )

    suspend fun getUserProfileInfo(accessToken: String) = get<UserProfileDto>(
        endpoint = USER_PROFILE_URL,
        withAuthType = AuthType.Bearer.Custom(accessToken),
    )

    /**
     * The response is parsed as the same DTO type that was sent.
     */
    suspend fun postUserProfileInfo(request: PostUserProfileDto) = post<PostUserProfileDto>(
        endpoint = USER_PROFILE_URL,
        requestBody = request,
    )

    /**
     * Same endpoint and body as the overload above, without a caller-supplied token.
     */
    suspend fun requestEmailVerification(request: EmailVerificationRequestDto) = post<Unit>(
        endpoint = USER_EMAIL_VERIFICATION_URL,
        requestBody = request,
    )

    suspend fun getUserProfileInfo() = get<UserProfileDto>(
        endpoint = USER_PROFILE_URL,
    )
}
