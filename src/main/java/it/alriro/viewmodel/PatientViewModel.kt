/*
 * Exposes one patient's screen state as flows read from local storage, and refreshes the patient
 * summary from the network into that storage. Each stored patient record is turned into a UI model
 * that includes the next accepted appointment. summaryInfo pairs the stored summary cells with
 * that patient so that a fiscal code section comes first. canPerformRequests combines the patient
 * and practitioner configurations. Calling fetch downloads the summary and persists it through the
 * repository that the summary flow reads from, and a loading flow keeps downloads from
 * overlapping.
 */
package it.alriro.viewmodel

import it.alriro.database.Identifier
import it.alriro.db.PatientGlance
import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult
import it.alriro.networking.dto.SummaryInfoDto
import it.alriro.networking.dto.SummaryInfoListDto
import it.alriro.networking.service.PatientHttpService
import it.alriro.repository.AuxiliaryRepository
import it.alriro.repository.ContentRepository
import it.alriro.repository.PatientRepository
import it.alriro.repository.PrescriptionRepository
import it.alriro.repository.identifier
import it.alriro.transformations.PatientTransformations
import it.alriro.transformations.SummaryTransformations
import it.alriro.ui.UiAppointmentInfo
import it.alriro.ui.UiPatientSummary
import it.alriro.ui.UiPatientSummaryCell
import it.alriro.ui.increase
import it.alriro.ui.loadingFlow
import it.alriro.ui.restart
import it.alriro.utils.ResourceResolver
import it.alriro.utils.genericErrorMessage
import it.alriro.utils.injectLogger
import it.alriro.viewmodel.support.PatientContentDataHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.serialization.json.Json

import org.koin.core.component.get
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class PatientViewModel(
    partialPatientId: Identifier,

    private val patientRepository: PatientRepository,
    private val patientHttpService: PatientHttpService,
    private val contentRepository: ContentRepository,
    private val prescriptionRepository: PrescriptionRepository,
    auxiliaryRepository: AuxiliaryRepository,

    private val summaryTransformations: SummaryTransformations

) : ViewModel() {

    private val log by injectLogger("PatientViewModel")

    private val resourceResolver by inject<ResourceResolver>()
    private val timeZone by inject<TimeZone>()
    private val jsonHandler by inject<Json>()

    /**
     * requireNotNull throws during construction if the partial identifier cannot be resolved, and
     * every query below is keyed on this full identifier.
     */
    val patientId: Identifier = requireNotNull(
        patientRepository.getFullPatientIdentifier(partialPatientId)
    )

    /**
     * It is restarted before each download and increased in the finally block whether the download
     * succeeds or throws. fetchSummaryInfo reads its isLoading value to skip overlapping requests.
     */
    private val isLoadingSummaryFlow = loadingFlow()
    val isLoadingSummary = isLoadingSummaryFlow.asStateFlow()

    /**
     * filterNotNull skips emissions while the patient is not stored, and mapNotNull drops records
     * that the transformation returns as null. Each emission suspends on the next-appointment
     * lookup before it is mapped.
     */
    val patient = patientRepository
        .getPatientFromDb(patientId)
        .filterNotNull()
        .mapNotNull { patientGlance ->
            PatientTransformations
                .dboToUi(patientGlance, getNextAppointmentForPatient(patientGlance))
        }

    val summaryInfo = combine(
        patientRepository.getSummaryInfo(patientId),
        patient
    ) { summaryCellDbos, uiPatient ->
        summaryTransformations.summaryCellsDboToUi(summaryCellDbos).let {
            // The fiscal code section is placed ahead of the stored cells. For example, two stored
            // sections produce three, with the fiscal code first.
            listOf(
                UiPatientSummary(Strings.fiscal_code, listOf(UiPatientSummaryCell.FiscalCode(uiPatient.fiscalCode)))
            ) + it
        }
    }

    private val practitionerConfigFlow = auxiliaryRepository.getPractitionerConfigFromDb()
    private val patientConfigFlow = patientRepository.getPatientConfigurationFromDb(patientId)

    /**
     * lazy creates each repository query only on first access and then reuses that same flow.
     */
    val hasUnreadContents: Flow<Boolean> by lazy { hasUnreadContentsFromDb() }
    val hasUnreadPrescriptions: Flow<Boolean> by lazy { hasUnreadPrescriptionsFromDb() }

    // Requests are allowed only when both the patient and a non-retiring practitioner have prescriptions enabled
    val canPerformRequests: Flow<Boolean> = combine(
        patientConfigFlow,
        practitionerConfigFlow
    ) { patientConfig, practitionerConfig ->
        practitionerConfig?.let {
            // A missing practitioner config gives false through the elvis operator. A null
            // retiring flag counts as not retiring, and any null prescriptions flag counts as
            // disabled.
            when {
                it.retiring == true -> false
                else -> patientConfig?.isPrescriptionsEnabled == true && practitionerConfig.isPrescriptionsEnabled == true
            }
        } ?: false
    }

    fun fetch() {
        fetchSummaryInfo()
    }

    private fun fetchSummaryInfo() {
        when {
            // A call made while a download is running does nothing; it is not queued.
            isLoadingSummary.value.isLoading -> {}
            else -> {
                isLoadingSummaryFlow.restart()

                viewModelScope.launch(Dispatchers.IO) {
                    try {
                        // Persistence is skipped when getOrFlowError yields null or when the
                        // response has no summary.
                        downloadPatientSummaryInfo()
                            .getOrFlowError(networkErrorFlow)
                            ?.summary
                            ?.let(::persistDownloadedSummaryInfo)

                    } catch (e: Exception) {
                        // Exceptions are logged and swallowed, using a generic message when the
                        // exception has none.
                        log.e(e.message ?: genericErrorMessage(), e)
                    } finally {
                        isLoadingSummaryFlow.increase()
                    }
                }
            }
        }
    }

    private suspend fun downloadPatientSummaryInfo(): HttpResult<SummaryInfoListDto> = patientHttpService
        .getPatientSummaryInfo(patientId)

    private fun persistDownloadedSummaryInfo(summaryInfo: List<SummaryInfoDto>) {
        patientRepository.persistSummaryInfo(patientId, summaryInfo)
    }

    private fun hasUnreadContentsFromDb() = contentRepository.hasUnreadPatientContentsFromDb(patientId)
    private fun hasUnreadPrescriptionsFromDb() = prescriptionRepository.hasUnreadPrescriptionRequestsFromDb(patientId)

    private suspend fun getNextAppointmentForPatient(patient: PatientGlance): UiAppointmentInfo.Accepted? {
        // The helper is resolved from Koin with this patient's identifier as its parameter on
        // every call.
        val helper: PatientContentDataHelper = get { parametersOf(patient.identifier) }
        return helper.getNextAppointmentForPatient(patient)
    }
}
