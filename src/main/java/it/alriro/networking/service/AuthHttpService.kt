/*
 * Sends the app's authentication and account requests by handing each call to the get, post and
 * patch helpers of BaseHttpService. Each method picks a fixed endpoint path, an optional request
 * body and an auth type. Login calls carry no auth. The v2 validation-code request and the
 * association check carry an API key built from an installation id. The remaining account calls
 * send a bearer credential. Every method returns the base helper's HttpResult unchanged, so
 * failures reach callers inside that wrapper.
 */
package it.alriro.networking.service

import io.ktor.client.HttpClient

import it.alriro.networking.HttpResult
import it.alriro.networking.TokenProvider
import it.alriro.networking.dto.ChangePediatricianRequestDto
import it.alriro.networking.dto.CheckPhoneEmailAssociationRequestDto
import it.alriro.networking.dto.CheckPhoneEmailAssociationResponseDto
import it.alriro.networking.dto.LoginRequestDto
import it.alriro.networking.dto.LoginV1ResponseDto
import it.alriro.networking.dto.LoginV2ResponseDto
import it.alriro.networking.dto.PatchUserInfoDto
import it.alriro.networking.dto.RequestUnsubscribeDto
import it.alriro.networking.dto.RequestValidationCodeRequestDto
import it.alriro.networking.dto.RequestValidationCodeResponseDto
import it.alriro.networking.dto.SendPushNotificationTokenRequestDto
import it.alriro.networking.dto.UserInfoDto

/**
 * The name string and the token provider go only to the base class; this class keeps no state of
 * its own.
 */
class AuthHttpService(
    httpClient: HttpClient,
    tokenProvider: TokenProvider,
) : BaseHttpService(
    "AuthHttpService",
    httpClient,
    tokenProvider,
) {

    /**
     * Takes only the Phone variant of LoginRequestDto, while the v2 login below accepts any
     * variant and decodes a different response type.
     */
    suspend fun loginV1(request: LoginRequestDto.Phone): HttpResult<LoginV1ResponseDto> {
        return post(
            endpoint = ApiV1.LOGIN_URL,
            requestBody = request,
            withAuthType = AuthType.None,
        )
    }

    suspend fun login(request: LoginRequestDto): HttpResult<LoginV2ResponseDto> {
        return post(
            endpoint = ApiV2.LOGIN_URL,
            requestBody = request,
            withAuthType = AuthType.None,
        )
    }

    /**
     * The v2 code request uses the caller's installation id as an API key. The v1 variant instead
     * sends the default bearer credential and accepts only a phone request.
     */
    suspend fun requestValidationCode(
        request: RequestValidationCodeRequestDto,
        installationId: String,
    ): HttpResult<RequestValidationCodeResponseDto> {
        return post(
            endpoint = ApiV2.REQUEST_VALIDATION_CODE_URL,
            requestBody = request,
            withAuthType = AuthType.ApiKey(installationId),
        )
    }

    /**
     * Sends the given token instead of the default bearer credential; otherwise it matches the
     * parameterless overload below.
     */
    suspend fun getUserInfo(accessToken: String): HttpResult<UserInfoDto> {
        return get(
            endpoint = ApiV1.USER_INFO_URL,
            withAuthType = AuthType.Bearer.Custom(accessToken),
        )
    }

    suspend fun checkPhoneEmailAssociation(
        request: CheckPhoneEmailAssociationRequestDto,
        installationId: String,
    ): HttpResult<CheckPhoneEmailAssociationResponseDto> {
        return post(
            endpoint = ApiV2.CHECK_PHONE_EMAIL_ASSOCIATION,
            requestBody = request,
            withAuthType = AuthType.ApiKey(installationId),
        )
    }

    /**
     * Returns HttpResult<Unit>, so no response body is decoded; the same holds for every Unit
     * method here.
     */
    suspend fun requestValidationCodeV1(request: RequestValidationCodeRequestDto.Phone): HttpResult<Unit> {
        return post(
            endpoint = ApiV1.REQUEST_VALIDATION_CODE_URL,
            requestBody = request,
            withAuthType = AuthType.Bearer.Default,
        )
    }

    suspend fun sendPushNotificationToken(request: SendPushNotificationTokenRequestDto): HttpResult<Unit> {
        return post(
            endpoint = ApiV1.PUSH_NOTIFICATION_TOKEN_URL,
            requestBody = request,
            withAuthType = AuthType.Bearer.Default,
        )
    }

    /**
     * Uses the same path as both getUserInfo overloads and differs only in the HTTP method.
     */
    suspend fun patchUserInfo(request: PatchUserInfoDto): HttpResult<Unit> {
        return patch(
            endpoint = ApiV1.USER_INFO_URL,
            requestBody = request,
            withAuthType = AuthType.Bearer.Default,
        )
    }

    suspend fun requestUnsubscribe(request: RequestUnsubscribeDto): HttpResult<Unit> {
        return post(
            endpoint = ApiV1.USER_UNSUBSCRIBE,
            requestBody = request,
            withAuthType = AuthType.Bearer.Default,
        )
    }

    suspend fun getUserInfo(): HttpResult<UserInfoDto> {
        return get(
            endpoint = ApiV1.USER_INFO_URL,
            withAuthType = AuthType.Bearer.Default,
        )
    }

    suspend fun changePediatrician(request: ChangePediatricianRequestDto): HttpResult<Unit> {
        return post(
            endpoint = ApiV1.CHANGE_PEDIATRICIAN_URL,
            requestBody = request,
            withAuthType = AuthType.Bearer.Default,
        )
    }

    /**
     * Private, so these paths are reachable only from this class; the change_practitioner path
     * sits outside the auth segment the other paths share.
     */
    private companion object {
        object ApiV1 {
            const val LOGIN_URL = "/api/v1/auth/login"
            const val REQUEST_VALIDATION_CODE_URL = "/api/v1/auth/requestValidationCode"
            const val USER_INFO_URL = "/api/v1/auth/info"
            const val PUSH_NOTIFICATION_TOKEN_URL = "/api/v1/auth/pushNotificationToken"
            const val USER_UNSUBSCRIBE = "/api/v1/auth/unsubscribe"
            const val CHANGE_PEDIATRICIAN_URL = "/api/v1/change_practitioner"
        }

        object ApiV2 {
            const val LOGIN_URL = "/api/v2/auth/login"
            const val REQUEST_VALIDATION_CODE_URL = "/api/v2/auth/requestValidationCode"
            const val CHECK_PHONE_EMAIL_ASSOCIATION = "/api/v2/auth/check_phone_mail_association"
        }
    }
}
