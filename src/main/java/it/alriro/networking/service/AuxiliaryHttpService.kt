package it.alriro.networking.service

import io.ktor.client.HttpClient

import it.alriro.database.ProvinceJsonDataset
import it.alriro.networking.HttpResult
import it.alriro.networking.TokenProvider
import it.alriro.networking.dto.CheckAppUpdateResponseDto
import it.alriro.networking.dto.ClinicDataDto
import it.alriro.networking.dto.FaqEntryDto
import it.alriro.networking.dto.FindPediatricianListResponseDto
import it.alriro.networking.dto.GeneralConfigurationDto
import it.alriro.networking.dto.PractitionerConfigurationDto
import it.alriro.networking.dto.RatingConfigurationDto
import it.alriro.networking.dto.SupportRequestDto
import it.alriro.networking.dto.UpdateBiometricStateDto

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Every call runs its request on Dispatchers.IO, so callers may invoke these methods from the main
 * thread. The json instance is used only for the local province dataset, not for HTTP bodies.
 */
class AuxiliaryHttpService(
    httpClient: HttpClient,
    tokenProvider: TokenProvider,
    private val json: Json
) : BaseHttpService("AuxiliaryHttpService", httpClient, tokenProvider) {

    // -------------------------------
    // --------- Auxiliary -----------
    // -------------------------------

    /**
     * Sends a support request to the backend without requiring authentication.
     *
     * This method submits a user's issue or inquiry to the support system,
     * allowing unauthenticated users to report problems, ask questions,
     * or provide feedback directly to the support team.
     * Unlike the authenticated `sendSupportRequest`, this public endpoint does not
     * attach any authentication token.
     *
     * Endpoint: POST [Endpoints.SUPPORT_REQUESTS_PUBLIC_URL]
     * Authentication: Not required.
     * URL Parameters: None
     *
     * @param request The [SupportRequestDto] containing the details of the user's request.
     * @return [HttpResult.Success] with Unit if the request is successfully submitted,
     * or [HttpResult.Error] if an error occurs.
     */
    suspend fun sendSupportRequestPublic(request: SupportRequestDto): HttpResult<Unit> =
        withContext(Dispatchers.IO) {
            // AuthType.None must stay here: this is the route for users who are not yet logged in.
            // The authenticated twin is sendSupportRequest.
            post(requestBody = request, endpoint = Endpoints.SUPPORT_REQUESTS_PUBLIC_URL, withAuthType = AuthType.None)
        }

    /**
     * Retrieves a list of all provinces.
     * This method reads the province data from the local province dataset.
     *
     * @return [HttpResult.Success] containing the list of provinces.
     */
    suspend fun getProvinceList(): HttpResult<List<ProvinceJsonDataset.Province>> = withContext(Dispatchers.IO) {
        // This reads the bundled dataset and makes no network call. It runs under Dispatchers.IO
        // because it reads and parses JSON.
        val provinceList = ProvinceJsonDataset.getProvinceList(json)

        // This path never produces HttpResult.Error. If reading or parsing fails, the exception
        // reaches the caller instead of being wrapped.
        HttpResult.Success(provinceList)
    }

    /**
     * Fetches the list of frequently asked questions (FAQs) from the backend.
     *
     * This method performs a GET request to retrieve all available FAQ entries.
     * It does not require or apply any authentication, making it accessible
     * even for unauthenticated users.
     *
     * Endpoint: GET [Endpoints.FAQ_LIST_URL]
     * Authentication: Not required.
     * URL Parameters: None.
     *
     * @return [HttpResult.Success] containing a list of [FaqEntryDto] objects
     * if the request succeeds, or [HttpResult.Error] containing
     * an error message if the call fails.
     */
    suspend fun getFaqList(): HttpResult<List<FaqEntryDto>> = withContext(Dispatchers.IO) {
        get(
            endpoint = Endpoints.FAQ_LIST_URL,
            withAuthType = AuthType.None,
        )
    }

    /**
     * Retrieves a list of all available pediatricians based on the specified province.
     *
     * - **Request Type**: GET
     * - **URL**: [FIND_PEDIATRICIANS_URL]
     * - **Query Parameters**:
     *     - `province`: The name of the province where the doctors should be searched.
     *
     * ### Authentication:
     * This method requires a valid bearer token header for authentication.
     *
     * @param province The name of the province in which to search for pediatricians.
     * @return A [HttpResult] containing a [FindPediatricianListResponseDto] with the list of found doctors
     * in case of success, or an error message in case of failure.
     */
    suspend fun findPediatriciansByProvince(province: String): HttpResult<FindPediatricianListResponseDto> =
        withContext(Dispatchers.IO) {
            get(
                endpoint = Endpoints.FIND_PEDIATRICIANS_URL,
                queryParams = hashMapOf(
                    "province" to province
                )
            )
        }

    /**
     * Checks the update status of the application.
     *
     * This method makes a GET request to verify if there is a new version available.
     *
     * - **Request Type**: GET
     * - **URL**: [APP_UPDATE_URL]
     *
     * ### Authentication:
     * This method does not require a bearer token header for authentication.
     *
     * @return A [HttpResult] containing a [CheckAppUpdateResponseDto] indicating whether an update is available,
     * in case of success, or an error message in case of failure.
     */
    suspend fun checkAppUpdate(): HttpResult<CheckAppUpdateResponseDto> = withContext(Dispatchers.IO) {
        get(
            endpoint = Endpoints.APP_UPDATE_URL,
            withAuthType = AuthType.None,
        )
    }

    /**
     * Sends a support request to the backend with authentication.
     *
     * This function submits the provided [SupportRequestDto] to the authenticated
     * support requests endpoint using a POST request.
     *
     * - **Method**: POST
     * - **Endpoint**: [SUPPORT_REQUESTS_URL]
     * - **Authentication**: Required, via Bearer token.
     *
     * @param request The [SupportRequestDto] containing the details of the support request.
     * @return [HttpResult.Success] on a successful submission of the request,
     *         or [HttpResult.Error] if there's an issue during the process (e.g., network error, invalid
     *         token, server error on the backend).
     */
    suspend fun sendSupportRequest(request: SupportRequestDto): HttpResult<Unit> = withContext(Dispatchers.IO) {
        // No authType is passed, so post's default applies. That default is what separates this
        // call from sendSupportRequestPublic, which passes AuthType.None explicitly.
        post(
            endpoint = Endpoints.SUPPORT_REQUESTS_URL,
            requestBody = request,
        )
    }

    // -------------------------------
    // ----- Remote Configuration ----
    // -------------------------------

    /**
     * Retrieves the rating configurations from the server.
     *
     * This function performs a GET request to fetch a list of [RatingConfigurationDto] objects
     * that define different rating options or scales available in the application.
     * It requires a valid bearer token for authentication.
     *
     * - **Request Type**: GET
     * - **URL**: [RATING_CONFIGURATION_URL]
     * - **Authentication**: Required, via Bearer token.
     *
     * @return A [HttpResult.Success] containing a list of [RatingConfigurationDto]
     * if the request is successful, or a [HttpResult.Error] with an exception if any error occurs.
     */
    suspend fun getRatingConfigurations(): HttpResult<List<RatingConfigurationDto>> = withContext(Dispatchers.IO) {
        get(
            endpoint = Endpoints.RATING_CONFIGURATION_URL,
        )
    }

    /**
     * Retrieves the general application configurations from the server.
     *
     * This function performs a GET request to fetch a list of [GeneralConfigurationDto] objects
     * which contain various general settings or parameters for the application.
     * It requires a valid bearer token for authentication.
     *
     * - **Request Type**: GET
     * - **URL**: [GENERAL_CONFIGURATION_URL]
     * - **Authentication**: Required, via Bearer token.
     *
     * @return A [HttpResult.Success] containing a list of [GeneralConfigurationDto]
     * if the request is successful, or a [HttpResult.Error] with an exception if any error occurs.
     */
    suspend fun getGeneralConfigurations(): HttpResult<List<GeneralConfigurationDto>> = withContext(Dispatchers.IO) {
        get(
            endpoint = Endpoints.GENERAL_CONFIGURATION_URL,
        )
    }

    /**
     * Retrieves the practitioner-specific configurations from the server.
     * This function performs a GET request to fetch a [PractitionerConfigurationDto] object
     * which contains parameters related to practitioners.
     * It requires a valid bearer token for authentication.
     * - **Request Type**: GET
     * - **URL**: [CONFIG_SPECIFIC_PRACTITIONER_URL]
     * - **Authentication**: Required, via Bearer token.
     *
     * @return A [HttpResult.Success] containing a [PractitionerConfigurationDto]
     * if the request is successful, or a [HttpResult.Error] with an exception if any error occurs.
     */
    suspend fun getPractitionerConfiguration(): HttpResult<PractitionerConfigurationDto> = withContext(Dispatchers.IO) {
        get(
            endpoint = Endpoints.CONFIG_SPECIFIC_PRACTITIONER_URL,
        )
    }

    /**
     * Retrieves the clinic-specific configurations from the server.
     * This function performs a GET request to fetch a [ClinicDataDto] object
     * which contains parameters related to clinics.
     * It requires a valid bearer token for authentication.
     * - **Request Type**: GET
     * - **URL**: [CONFIG_SPECIFIC_CLINIC_URL]
     * - **Authentication**: Required, via Bearer token.
     *
     * @return A [HttpResult.Success] containing a [ClinicDataDto]
     * if the request is successful, or a [HttpResult.Error] with an exception if any error occurs.
     */
    suspend fun getClinicConfiguration(): HttpResult<ClinicDataDto> = withContext(Dispatchers.IO) {
        get(
            endpoint = Endpoints.CONFIG_SPECIFIC_CLINIC_URL,
        )
    }

    /**
     * Sends a request to update the biometric state to the backend.
     *
     * This function performs a POST request to the biometric state update endpoint
     * with the provided [UpdateBiometricStateDto] payload.
     * It is authenticated using a Bearer token.
     *
     * - **Request Type**: POST
     * - **URL**: [BIOMETRIC_STATE_UPDATE_REQUEST_URL]
     * - **Authentication**: Required, via Bearer token.
     *
     * @param request The [UpdateBiometricStateDto] containing the data required to update the biometric state.
     * @return A [HttpResult] containing a [Unit] in case of success, or a [HttpResult.Error] with an exception
     * in case of failure.
     */
    suspend fun updateBiometricState(request: UpdateBiometricStateDto): HttpResult<Unit> = withContext(Dispatchers.IO) {
        // Like the other configuration calls, this relies on post's default authType rather than
        // AuthType.None.
        post(
            endpoint = Endpoints.BIOMETRIC_STATE_UPDATE_REQUEST_URL,
            requestBody = request,
        )
    }

    /**
     * The companion is named Endpoints so the Endpoints.X references and the KDoc links resolve.
     * Its constants are private, so only this class can use them.
     */
    companion object Endpoints {
        // Auxiliary
        private const val SUPPORT_REQUESTS_PUBLIC_URL = "/api/v1/support_requests_public"
        /**
         * All paths are relative and start with "/api/v1"; none carries a host. Renaming a
         * constant only moves the reference, but editing a string changes which route the server
         * receives.
         */
        private const val APP_UPDATE_URL = "/api/v1/app_update"
        private const val FAQ_LIST_URL = "/api/v1/faq"
        /**
         * findPediatriciansByProvince sends the province as the "province" query parameter on this
         * path. The path itself carries no province segment.
         */
        private const val FIND_PEDIATRICIANS_URL = "/api/v1/alriro_provider/pediatricians"
        /**
         * This is the authenticated variant of SUPPORT_REQUESTS_PUBLIC_URL. The two differ only by
         * the "_public" suffix, so keep them paired.
         */
        private const val SUPPORT_REQUESTS_URL = "/api/v1/support_requests"

        // Remote Config Values
        private const val RATING_CONFIGURATION_URL = "/api/v1/config_rating"
        /**
         * getGeneralConfigurations and getRatingConfigurations decode these two responses as
         * lists. The practitioner and clinic routes below are decoded as single objects.
         */
        private const val GENERAL_CONFIGURATION_URL = "/api/v1/config_general"
        private const val CONFIG_SPECIFIC_PRACTITIONER_URL = "/api/v1/config_specific_practitioner"
        private const val CONFIG_SPECIFIC_CLINIC_URL = "/api/v1/config_specific_clinic"
        /**
         * This path uses hyphens where the other paths use underscores. Match it character for
         * character.
         */
        private const val BIOMETRIC_STATE_UPDATE_REQUEST_URL = "/api/v1/biometrics-state-update"
    }
}
