/*
 * Sends a patient's drug, specialist-visit and certificate requests, and reads back that patient's
 * applications and prescription history. Each method fills a URL template from Endpoints through
 * withPathParams, then hands it to the post or get helper inherited from BaseHttpService. That
 * base class is built with the shared client and token provider. The three send methods return
 * HttpResult<Unit>, so callers get only the outcome and no payload.
 */
package it.alriro.networking.service

import io.ktor.client.HttpClient
import it.alriro.database.Identifier
import it.alriro.networking.HttpResult
import it.alriro.networking.TokenProvider
import it.alriro.networking.dto.PatientPrescriptionsHistoryDto
import it.alriro.networking.dto.RequestCertificateRequestDto
import it.alriro.networking.dto.RequestPrescriptionRequestDto
import it.alriro.networking.dto.RequestSpecialistRequestDto
import it.alriro.networking.dto.RequestedPrescriptionDto

/**
 * Silences the static-analysis rule that counts functions per class.
 */
@Suppress("TooManyFunctions")
class PrescriptionHttpService(
    httpClient: HttpClient,
    tokenProvider: TokenProvider,
) : BaseHttpService(
    tag = "PrescriptionHttpService",
    httpClient = httpClient,
    tokenProvider = tokenProvider,
) {

    /**
     * Every template contains the :patientId placeholder, and only the single-application template
     * also has :prescriptionId. The pair names passed to withPathParams match these placeholders.
     */
    companion object Endpoints {
        private const val POST_DRUG_REQUEST_URL = "/api/v2/patients/:patientId/prescriptions/medicine"
        private const val POST_VISIT_REQUEST_URL = "/api/v2/patients/:patientId/prescriptions/specialist"
        private const val POST_CERTIFICATE_REQUEST_URL = "/api/v2/patients/:patientId/prescriptions/certificate"
        private const val GET_REQUESTS_URL = "/api/v2/patients/:patientId/prescriptions"
        private const val GET_PRESCRIPTION_REQUESTS_URL = "/api/v2/patients/:patientId/prescriptions/applications"
        private const val GET_PRESCRIPTION_REQUEST_URL = "/api/v2/patients/:patientId/prescriptions/applications/:prescriptionId"
    }


    /**
     * Drug, visit and certificate requests differ only in template and body type.
     */
    suspend fun sendDrugRequest(
        patientId: Identifier,
        prescriptionRequest: RequestPrescriptionRequestDto,
    ): HttpResult<Unit> {

        val url = POST_DRUG_REQUEST_URL
            .withPathParams(
                "patientId" to patientId.id,
            )

        return post(
            endpoint = url,
            requestBody = prescriptionRequest,
        )

    }

    suspend fun sendVisitRequest(
        patientId: Identifier,
        prescriptionRequest: RequestSpecialistRequestDto,
    ): HttpResult<Unit> {

        val url = POST_VISIT_REQUEST_URL
            .withPathParams(
                "patientId" to patientId.id,
            )

        return post(
            endpoint = url,
            requestBody = prescriptionRequest,
        )

    }

    suspend fun sendCertificateRequest(
        patientId: Identifier,
        prescriptionRequest: RequestCertificateRequestDto,
    ): HttpResult<Unit> {

        val url = POST_CERTIFICATE_REQUEST_URL
            .withPathParams(
                "patientId" to patientId.id,
            )

        return post(
            endpoint = url,
            requestBody = prescriptionRequest,
        )

    }

    suspend fun getPrescriptionRequests(
        patientId: Identifier,
    ): HttpResult<List<RequestedPrescriptionDto>> {
        // The applications path extends the bare prescriptions path used for history below.
        val url = GET_PRESCRIPTION_REQUESTS_URL
            .withPathParams(
                "patientId" to patientId.id,
            )

        return get(endpoint = url)
    }

    suspend fun getPrescriptionRequest(
        patientId: Identifier,
        prescriptionId: String,
    ): HttpResult<RequestedPrescriptionDto> {
        // prescriptionId is passed through as a plain String, unlike patientId, which is unwrapped
        // from Identifier.
        val url = GET_PRESCRIPTION_REQUEST_URL
            .withPathParams(
                "patientId" to patientId.id,
                "prescriptionId" to prescriptionId,
            )

        // The get helper's type argument is inferred from this method's declared return type, so
        // the same helper yields a list in getPrescriptionRequests and a single DTO here.
        return get(endpoint = url)
    }

    suspend fun getPrescriptionsHistory(
        patientId: Identifier,
    ): HttpResult<PatientPrescriptionsHistoryDto> {
        // History uses the bare prescriptions path, which every other template extends.
        val url = GET_REQUESTS_URL
            .withPathParams(
                "patientId" to patientId.id,
            )

        return get(endpoint = url)
    }

}
