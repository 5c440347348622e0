/*
 * Exposes patient endpoints as suspend calls that each return an HttpResult. Each method builds a
 * path from one of the templates in Endpoints, filling its colon-prefixed placeholders through
 * withPathParams. It then hands the path, plus any query map or body, to the get or post inherited
 * from BaseHttpService. The class keeps no state of its own; the client and token provider are
 * passed straight to the base class.
 */
package it.alriro.networking.service

import io.ktor.client.HttpClient

import it.alriro.database.Identifier
import it.alriro.networking.HttpResult
import it.alriro.networking.TokenProvider
import it.alriro.networking.dto.AttachPatientDto
import it.alriro.networking.dto.ContentDto
import it.alriro.networking.dto.FindPatientResponseDto
import it.alriro.networking.dto.PatientGlanceDto
import it.alriro.networking.dto.SummaryInfoListDto
import it.alriro.utils.ifNotBlank

class PatientHttpService(httpClient: HttpClient, tokenProvider: TokenProvider) : BaseHttpService(
    tag = "PatientHttpService",
    httpClient = httpClient,
    tokenProvider = tokenProvider,
) {
    /**
     * The templates live under two API versions: attaching a patient uses v2 and every other call
     * uses v1.
     */
    companion object Endpoints {
        private const val FIND_PATIENT_URL = "/api/v1/alriro_provider/patient"
        private const val PATIENT_SUMMARY_URL = "/api/v1/patients/:patientId/summary"
        private const val USER_ATTACH_PATIENT_URL = "/api/v2/patients/attach"
        private const val USER_PATIENTS_URL = "/api/v1/patients"
        private const val USER_PATIENT_CONTENTS_URL = "/api/v1/patients/:patientId/contents"
        private const val USER_PATIENT_CONTENT_URL = "/api/v1/patients/:patientId/contents/:contentId"
        /**
         * This template names its placeholder id rather than patientId, so getPatientGlance must
         * pass the key "id".
         */
        private const val USER_PATIENT_URL = "/api/v1/patients/:id"
    }

    suspend fun getPatientContents(patientId: Identifier): HttpResult<List<ContentDto>> {
        val path = USER_PATIENT_CONTENTS_URL.withPathParams("patientId" to patientId.id)
        return get<List<ContentDto>>(path)
    }

    suspend fun getPatientContent(patientId: Identifier, contentId: String): HttpResult<ContentDto> {
        // Both placeholders need a pair; a key that matches no placeholder in the template would
        // leave that part of the path unfilled.
        val path = USER_PATIENT_CONTENT_URL.withPathParams(
            "patientId" to patientId.id,
            "contentId" to contentId,
        )
        return get<ContentDto>(path)
    }

    suspend fun getPatientGlance(patientId: Identifier): HttpResult<PatientGlanceDto> {
        val path = USER_PATIENT_URL.withPathParams("id" to patientId.id)
        return get<PatientGlanceDto>(path)
    }

    suspend fun getPatientSummaryInfo(patientId: Identifier): HttpResult<SummaryInfoListDto> {
        val path = PATIENT_SUMMARY_URL.withPathParams("patientId" to patientId.id)
        return get<SummaryInfoListDto>(path)
    }

    /**
     * Find patient using the alriro_provider api
     */
    suspend fun findPatient(
        patientSurname: String? = null,
        patientName: String? = null,
        fiscalCode: String? = null,
    ): HttpResult<FindPatientResponseDto> {
        val parameters = HashMap<String, String>()
        // Each argument that passes ifNotBlank adds one query key, so an all-null call sends an
        // empty map to the provider search.
        patientSurname.ifNotBlank { parameters.put("patient_surname", it) }
        patientName.ifNotBlank { parameters.put("patient_name", it) }
        // The fiscal code is sent under the key patient_cf, not fiscal_code.
        fiscalCode.ifNotBlank { parameters.put("patient_cf", it) }
        return get<FindPatientResponseDto>(FIND_PATIENT_URL, queryParams = parameters)
    }

    /**
     * Attach a patient using the main alriro api
     */
    suspend fun attachPatient(
        request: AttachPatientDto,
    ): HttpResult<PatientGlanceDto> = post<PatientGlanceDto>(
        USER_ATTACH_PATIENT_URL,
        requestBody = request,
    )

    /**
     * This call fills no path parameters and sends no query, so it requests the whole patient list
     * at the base patients path.
     */
    suspend fun getPatientGlances(): HttpResult<List<PatientGlanceDto>> {
        return get<List<PatientGlanceDto>>(USER_PATIENTS_URL)
    }
}
