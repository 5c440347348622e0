/*
 * Resolves read and archived state for one prescription request, using the local database first
 * and the HTTP service otherwise. A cached row supplies its own flags. Otherwise the downloaded
 * DTO is converted, persisted through the repository when conversion succeeds, and reported as
 * read and not archived. The HTTP result goes to getOrFlowError with the caller's shared flow, and
 * a null from it makes the whole result null.
 */
package it.alriro.viewmodel.support

import it.alriro.database.Identifier
import it.alriro.db.PrescriptionRequest
import it.alriro.networking.HttpResult
import it.alriro.networking.dto.RequestedPrescriptionDto
import it.alriro.networking.service.PrescriptionHttpService
import it.alriro.repository.PrescriptionRepository
import it.alriro.transformations.RequestTransformations
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.firstOrNull

class PrescriptionRequestDataHelper(
    private val prescriptionRepository: PrescriptionRepository,
    private val prescriptionHttpService: PrescriptionHttpService,
    private val requestTransformations: RequestTransformations,
) {

    suspend fun getOrFetchPrescriptionRequest(
        networkErrorFlow: MutableSharedFlow<HttpResult.Error<*>>,
        patientId: Identifier,
        prescriptionId: String,
        forceFetch: Boolean = false
    ): SimpleContentInfo? {
        // Takes only the first value the repository flow emits; if the flow completes without one,
        // this is null and a download follows.
        val inDbRequest =
            prescriptionRepository.getPrescriptionContentByPrescriptionIdFromDb(prescriptionId).firstOrNull()

        // When forceFetch is true the download runs even if a row exists, so the returned flags
        // then come from the download branch, not from the database.
        return if (inDbRequest != null && !forceFetch) {
            SimpleContentInfo(
                contentId = prescriptionId,
                isRead = inDbRequest.read,
                isArchived = inDbRequest.archived,
            )
        } else {
            this.downloadPrescription(patientId, prescriptionId).getOrFlowError(networkErrorFlow)
                ?.let { result ->
                    this.requestTransformations.dtoToDbo(result)?.let {
                        persistDownloadedPrescription(it)
                    }

                    // Built whenever the download yields a result, even when dtoToDbo returned
                    // null and nothing was saved.
                    SimpleContentInfo(
                        contentId = prescriptionId,
                        isRead = true,
                        isArchived = false,
                    )
                }
        }
    }

    private suspend fun downloadPrescription(patientId: Identifier, requestId: String): HttpResult<RequestedPrescriptionDto> {
        return this.prescriptionHttpService.getPrescriptionRequest(patientId, requestId)
    }

    private fun persistDownloadedPrescription(prescription: PrescriptionRequest) {
        this.prescriptionRepository.persistRequests(listOf(prescription))
    }
}
