/*
 * Shows a patient's drug, visit and certificate request history as flows read from the repository,
 * and sends new drug, visit and certificate requests through the HTTP service. Each request method
 * builds a DTO and sends it on the IO dispatcher. On success it refreshes the history and the
 * related prescription content, then calls the caller's success callback on Main. Errors and
 * exceptions reach the failure callback on Main. A history refresh downloads a DTO, turns it into
 * a database model and persists it, with a loading flow that stops overlapping refreshes.
 */
package it.alriro.viewmodel

import it.alriro.database.Identifier
import it.alriro.database.PatientRequestsHistory
import it.alriro.database.PrescriptionReasonEnum
import it.alriro.networking.HttpResult
import it.alriro.networking.dto.PatientPrescriptionsHistoryDto
import it.alriro.networking.dto.RequestCertificateRequestDto
import it.alriro.networking.dto.RequestPrescriptionRequestDto
import it.alriro.networking.dto.RequestSpecialistRequestDto
import it.alriro.networking.service.PrescriptionHttpService
import it.alriro.repository.AuthRepository
import it.alriro.repository.PrescriptionRepository
import it.alriro.transformations.RequestTransformations
import it.alriro.ui.UiCertificate
import it.alriro.ui.UiDrug
import it.alriro.ui.UiFormDataResponseEntry
import it.alriro.ui.UiGenericError
import it.alriro.ui.UiVisit
import it.alriro.ui.increase
import it.alriro.ui.loadingFlow
import it.alriro.ui.restart
import it.alriro.utils.genericErrorMessage
import it.alriro.utils.injectLogger
import it.alriro.utils.takeIfNotBlank
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import org.koin.core.component.get
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class RequestsViewModel(
    private val patientId: Identifier,
    private val prescriptionRepository: PrescriptionRepository,
    private val prescriptionHttpService: PrescriptionHttpService,
    authRepository: AuthRepository,
    private val requestTransformations: RequestTransformations,
) : ViewModel() {

    private val log by injectLogger("RequestsViewModel")
    private val jsonHandler by inject<Json>()

    /**
     * Restarted when a refresh begins and increased in the finally block, so it advances whether
     * the download succeeds, returns an error or throws.
     */
    private val isLoadingRequestsHistoryFlow = loadingFlow()
    val isLoadingRequestsHistory = isLoadingRequestsHistoryFlow.asStateFlow()

    val drugs = prescriptionRepository.getDrugsHistory(patientId)
        .map(requestTransformations::drugDboToUi)

    val visits = prescriptionRepository.getVisitsHistory(patientId)
        .map(requestTransformations::visitDboToUi)

    private val internalCertificates = prescriptionRepository.getCertificatesHistory(patientId)
        .map(requestTransformations::dboToUi)

    private val loggedUser = authRepository.getLoggedUserFromDb()

    /**
     * Re-emits whenever either the certificate list or the logged user changes, because combine
     * uses the latest value of both; certificatesCategories is built from the same list but
     * ignores the user.
     */
    val certificates = internalCertificates.combine(loggedUser, requestTransformations::injectCustomDefaultValues)
    val certificatesCategories = internalCertificates.map(requestTransformations::certificatesByCategory)

    val prescriptionReasons = prescriptionRepository.getPrescriptionReasons()

    fun fetchRequestsHistory() {
        // A call made while a download is still loading is dropped, not queued.
        if (isLoadingRequestsHistory.value.isLoading) return
        isLoadingRequestsHistoryFlow.restart()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // When getOrFlowError yields null, nothing is persisted; when dtoToDbo returns
                // null, persisting is also skipped.
                downloadRequestsHistory().getOrFlowError(networkErrorFlow)?.let { dto ->
                    requestTransformations.dtoToDbo(jsonHandler, patientId, dto)?.let(::persistDownloadedRequestsHistory)
                }
            } catch (ex: Exception) {
                // Exceptions here are only logged, and no callback or error value reaches the
                // caller.
                log.e(ex.message ?: genericErrorMessage(), ex)
            } finally {
                isLoadingRequestsHistoryFlow.increase()
            }
        }
    }

    /**
     * Resolves a PatientPrescriptionViewModel through Koin with this patient's id as its parameter
     * and starts its fetch.
     */
    private fun fetchRequestContents() = get<PatientPrescriptionViewModel> { parametersOf(patientId) }.fetch()

    private suspend fun downloadRequestsHistory(): HttpResult<PatientPrescriptionsHistoryDto> =
        prescriptionHttpService.getPrescriptionsHistory(patientId)

    private fun persistDownloadedRequestsHistory(history: PatientRequestsHistory): Unit =
        prescriptionRepository.persistRequestsHistory(history)

    fun requestDrugPrescription(
        drug: UiDrug,
        quantity: Long,
        reason: PrescriptionReasonEnum,
        details: String?,
        onSuccess: () -> Unit,
        onFailure: (UiGenericError) -> Unit
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val requestModel = RequestPrescriptionRequestDto(
                    description = drug.drugDescription,
                    detail = details,
                    packagesNumber = quantity,
                    reason = reason.code,
                    prescriptionCode = drug.prescriptionCode
                )

                // Only Success and Error are handled; any other HttpResult falls into the empty
                // else, so neither callback runs.
                when (val result = prescriptionHttpService.sendDrugRequest(patientId, requestModel)) {
                    is HttpResult.Success -> {
                        // Runs on the IO dispatcher before switching to Main, so the history
                        // refresh has already been started when onSuccess is called.
                        onRequestCompleted()
                        withContext(Dispatchers.Main) {
                            onSuccess()
                        }
                    }

                    is HttpResult.Error -> withContext(Dispatchers.Main) {
                        onFailure(UiGenericError(message = result.errorMessage))
                    }

                    else -> {}
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    // Covers exceptions thrown while building the DTO or sending it, and passes
                    // the exception itself to UiGenericError.
                    onFailure(UiGenericError(e))
                }
            }
        }
    }

    fun requestVisit(
        visit: UiVisit,
        details: String?,
        onSuccess: () -> Unit,
        onFailure: (UiGenericError) -> Unit
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val requestModel = RequestSpecialistRequestDto(
                    description = visit.visitDescription,
                    detail = details,
                    prescriptionCode = visit.prescriptionCode
                )

                when (val result = prescriptionHttpService.sendVisitRequest(patientId, requestModel)) {
                    is HttpResult.Success -> {
                        onRequestCompleted()
                        withContext(Dispatchers.Main) {
                            onSuccess()
                        }
                    }

                    is HttpResult.Error -> withContext(Dispatchers.Main) {
                        onFailure(UiGenericError(message = result.errorMessage))
                    }

                    else -> {}
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    onFailure(UiGenericError(e))
                }
            }
        }
    }

    fun requestBaseCertificate(
        certificate: UiCertificate,
        details: String?,
        onSuccess: () -> Unit,
        onFailure: (UiGenericError) -> Unit
    ) {
        // A base certificate sends free-text details and no form answers.
        requestCertificate(certificate, null, details, onSuccess, onFailure)
    }

    fun requestCustomCertificate(
        certificate: UiCertificate,
        formDataResponse: List<UiFormDataResponseEntry>,
        onSuccess: () -> Unit,
        onFailure: (UiGenericError) -> Unit
    ) {
        // A custom certificate sends form answers and passes null for details, so its detail field
        // is always null.
        requestCertificate(certificate, formDataResponse, null, onSuccess, onFailure)
    }

    private fun requestCertificate(
        certificate: UiCertificate,
        formDataResponse: List<UiFormDataResponseEntry>?,
        details: String? = null,
        onSuccess: () -> Unit,
        onFailure: (UiGenericError) -> Unit
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // A null description or certificate type is sent as an empty string. Blank details
                // become null through takeIfNotBlank.
                val requestModel = RequestCertificateRequestDto(
                    description = certificate.certificateDescription.orEmpty(),
                    detail = details?.takeIfNotBlank(),
                    certificateType = certificate.certificateType.orEmpty(),
                    formResponse = formDataResponse?.associate { it.key to it.value }
                )

                when (val res = prescriptionHttpService.sendCertificateRequest(patientId, requestModel)) {
                    is HttpResult.Success -> {
                        onRequestCompleted()
                        withContext(Dispatchers.Main) {
                            onSuccess()
                        }
                    }

                    is HttpResult.Error -> {
                        withContext(Dispatchers.Main) {
                            onFailure(UiGenericError(message = res.errorMessage))
                        }
                    }

                    else -> {}
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    onFailure(UiGenericError(e))
                }
            }
        }
    }

    private fun onRequestCompleted() {
        // fetchRequestsHistory launches its own coroutine and returns at once, so both refreshes
        // start without waiting for each other. It does nothing if a refresh is already loading.
        fetchRequestsHistory()
        fetchRequestContents()
    }
}
