/*
 * Presents the home screen's state by turning database-backed flows (practitioner, clinic,
 * patients, unread contents, special messages, logged user) into UI models, and refreshes that
 * data from the network. Each network fetch runs on Dispatchers.IO in viewModelScope, writes its
 * result into a repository, and the exposed flows pick up the change from the database rather than
 * from the fetch itself. Each fetch owns one loading flow: it is skipped while that flow reports
 * loading, and its finally block calls increase on it. Network failures go through getOrFlowError
 * into networkErrorFlow, and local write failures when marking messages read go to
 * genericErrorFlow.
 */
package it.alriro.viewmodel.implementation

import co.touchlab.kermit.Logger
import it.alriro.db.PatientGlance
import it.alriro.db.PractitionerConfigs
import it.alriro.database.Identifier
import it.alriro.differ.ContentDiffer
import it.alriro.networking.dto.PatientGlanceDto
import it.alriro.networking.service.AuxiliaryHttpService
import it.alriro.networking.service.ContentHttpService
import it.alriro.networking.service.PatientHttpService
import it.alriro.repository.AuthRepository
import it.alriro.repository.AuxiliaryRepository
import it.alriro.repository.ContentRepository
import it.alriro.repository.ContentRepository.PractitionerQueryFilter
import it.alriro.repository.PatientRepository
import it.alriro.repository.identifier
import it.alriro.transformations.AuxiliaryTransformations
import it.alriro.transformations.ContentTransformations
import it.alriro.transformations.HomeTransformations
import it.alriro.transformations.PatientTransformations
import it.alriro.transformations.PractitionerTransformations
import it.alriro.transformations.UserTransformations
import it.alriro.ui.UiAppointmentInfo
import it.alriro.ui.UiClinicInfo
import it.alriro.ui.UiGenericError
import it.alriro.ui.UiHomeCard
import it.alriro.ui.UiLoading
import it.alriro.ui.UiPatientCard
import it.alriro.ui.UiPediatrician
import it.alriro.ui.UiSpecialMessage
import it.alriro.ui.UiUser
import it.alriro.ui.increase
import it.alriro.ui.loadingFlow
import it.alriro.ui.restart
import it.alriro.utils.genericErrorMessage
import it.alriro.utils.injectLogger
import it.alriro.viewmodel.HomePageViewModel
import it.alriro.viewmodel.support.ContentIdentifier
import it.alriro.viewmodel.support.PatientContentDataHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.koin.core.component.get
import org.koin.core.parameter.parametersOf

internal class HomePageViewModelImpl(
    private val authRepository: AuthRepository,
    private val auxiliaryRepository: AuxiliaryRepository,
    private val auxiliaryHttpService: AuxiliaryHttpService,
    private val patientRepository: PatientRepository,
    private val patientHttpService: PatientHttpService,
    private val contentRepository: ContentRepository,
    private val contentHttpService: ContentHttpService,
    private val auxiliaryTransformations: AuxiliaryTransformations,
    private val contentTransformations: ContentTransformations
) : HomePageViewModel() {

    /**
     * Logger tagged "HomePageViewModel"; used for the info messages on skipped fetches and for
     * errors caught in them.
     */
    private val log: Logger by injectLogger("HomePageViewModel")

    //region loaders

    private val _isLoadingPediatricianInfo: MutableStateFlow<UiLoading> = loadingFlow()
    /**
     * Read-only views of the private loading flows; only this class changes them, through restart
     * and increase inside the fetch methods.
     */
    override val isLoadingPediatricianInfo: StateFlow<UiLoading> = _isLoadingPediatricianInfo.asStateFlow()
    private val _isLoadingClinicInfo: MutableStateFlow<UiLoading> = loadingFlow()
    override val isLoadingClinicInfo: StateFlow<UiLoading> = _isLoadingClinicInfo.asStateFlow()
    private val _isLoadingPatients: MutableStateFlow<UiLoading> = loadingFlow()
    override val isLoadingPatients: StateFlow<UiLoading> = _isLoadingPatients.asStateFlow()
    private val _isLoadingSpecialMessages: MutableStateFlow<UiLoading> = loadingFlow()
    override val isLoadingSpecialMessages: StateFlow<UiLoading> = _isLoadingSpecialMessages.asStateFlow()

    //endregion

    //region sources

    private val practitionerConfigDboFlow: Flow<PractitionerConfigs?> =
        auxiliaryRepository.getPractitionerConfigFromDb()

    /**
     * Maps each practitioner config emission, including null, through
     * PractitionerTransformations.dboToUi.
     */
    override val currentPractitioner: Flow<UiPediatrician?> =
        practitionerConfigDboFlow.map { practitionerConfigDbo ->
            PractitionerTransformations.dboToUi(practitionerConfigDbo)
        }

    /**
     * Unread count with the practitioner filter disabled; cards uses it only as a change signal.
     */
    private val unreadMessagesCountFlow =
        contentRepository.countUnreadContentsFromDb(PractitionerQueryFilter.Disabled)

    override val currentClinicConfig: Flow<UiClinicInfo?> =
        auxiliaryRepository.getClinicConfigFromDb().map { clinicConfigs ->
            auxiliaryTransformations.dboToUi(clinicConfigs)
        }

    /**
     * Raw mapping of unread special messages to UI models, kept private so that only the
     * de-duplicated flow below is exposed.
     */
    private val unreadSpecialMessagesFlow: Flow<List<UiSpecialMessage>> =
        contentRepository.getUnreadSpecialMessages().map { specialMessages ->
            contentTransformations.dboToUi(specialMessages)
        }

    /**
     * Drops any emission that ContentDiffer.areEquivalent judges equal to the previous one, so
     * database writes that do not change the message list do not re-emit to the UI.
     */
    override val unreadSpecialMessages: Flow<List<UiSpecialMessage>> =
        unreadSpecialMessagesFlow.distinctUntilChanged(ContentDiffer::areEquivalent)

    /**
     * Patient rows as stored, feeding cards; patients below opens its own query to map them to
     * cards.
     */
    private val patientGlancesFlow: Flow<List<PatientGlance>> =
        patientRepository.getPatientsFromDb()

    override val patients: Flow<List<UiPatientCard>> =
        patientRepository.getPatientsFromDb().map { patientGlanceDbos ->
            PatientTransformations.dboToUi(patientGlanceDbos)
        }

    // the combined unread count only triggers a refresh; the counts shown are queried per practitioner
    override val cards: Flow<List<UiHomeCard>> =
        combine(patientGlancesFlow, practitionerConfigDboFlow, unreadMessagesCountFlow) { patients, practitionerConfig, unreadMessages ->
            val unreadMessagesNoPractitioner =
                contentRepository.countUnreadContentsFromDbSync(PractitionerQueryFilter.NoPractitioner)

            // With no config or no practitionerId the practitioner count is 0L, e.g. a user who
            // has not chosen a pediatrician gets 0 here while the app-message count is still
            // queried.
            val unreadMessagesForPractitioner =
                practitionerConfig?.practitionerId?.let { practitionerId ->
                    contentRepository.countUnreadContentsFromDbSync(PractitionerQueryFilter.PractitionerId(practitionerId))
                } ?: 0L

            // combine emits only after all three sources have emitted once, then again whenever
            // any one of them emits, re-running both synchronous count queries each time.
            HomeTransformations.dboToUi(
                patients,
                practitionerConfig,
                unreadPractitionerMessages = unreadMessagesForPractitioner,
                unreadAppMessages = unreadMessagesNoPractitioner
            )
        }

    /**
     * Also read with firstOrNull in the fetch guards, which takes only its current first emission.
     */
    private val loggedUserFlow = authRepository.getLoggedUserFromDb()
    /**
     * Re-emits whenever either the logged user or the access-code flag changes.
     */
    override val user: Flow<UiUser?> =
        combine(loggedUserFlow, auxiliaryRepository.isAccessCodeEnabledFlow()) { loggedUser, isAccessCodeEnabled ->
            UserTransformations.dboToUi(loggedUser, isAccessCodeEnabled)
        }

    //endregion

    //region actions

    override fun fetch() {
        // The four fetches each launch their own coroutine and return at once, so the order here
        // does not set the order in which they finish or persist.
        fetchPediatricianInfo()
        fetchClinicInfo()
        fetchPatients()
        fetchSpecialMessages()
    }

    private fun fetchPediatricianInfo(): Unit = with(_isLoadingPediatricianInfo) {
        // Early return while a previous run is still loading; the finally block below is what ends
        // that state.
        if (value.isLoading) return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Each firstOrNull re-collects the flow's first value, so the two checks read the
                // user separately.
                if (loggedUserFlow.firstOrNull() == null) {
                    log.i("Cannot get practitioner info when user is not logged")
                    return@launch
                }
                if (loggedUserFlow.firstOrNull()?.practitionerId == null) {
                    log.i("Cannot get practitioner info when practitioner is not selected")
                    return@launch
                }
                // Here restart runs only after both checks pass, inside the coroutine, whereas the
                // other fetches call it before launching.
                restart()
                val response = auxiliaryHttpService.getPractitionerConfiguration()
                    .getOrFlowError(networkErrorFlow)
                // A null response, from getOrFlowError, means nothing is persisted and the
                // practitioner flow keeps its stored value.
                response?.let {
                    auxiliaryRepository.persistPractitioner(it)
                }
            } catch (ex: Exception) {
                (ex.message ?: genericErrorMessage()).let {
                    log.e(ex) { it }
                }
            } finally {
                // Runs on every exit, including the early returns from the login and practitioner
                // checks.
                increase()
            }
        }
    }

    /**
     * Public so the screen can refresh clinic data alone; guarded and reported the same way as the
     * pediatrician fetch.
     */
    override fun fetchClinicInfo(): Unit = with(_isLoadingClinicInfo) {
        if (value.isLoading) return
        restart()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                if (loggedUserFlow.firstOrNull() == null) {
                    log.i("Cannot get clinic info when user is not logged")
                    return@launch
                }
                if (loggedUserFlow.firstOrNull()?.practitionerId == null) {
                    log.i("Cannot get clinic info when practitioner is not selected")
                    return@launch
                }
                val response = auxiliaryHttpService.getClinicConfiguration()
                    .getOrFlowError(networkErrorFlow)
                // Persisting updates currentClinicConfig through the database flow.
                response?.let {
                    auxiliaryRepository.persistClinic(it)
                }
            } catch (ex: Exception) {
                (ex.message ?: genericErrorMessage()).let {
                    log.e(ex) { it }
                }
            } finally {
                increase()
            }
        }
    }

    /**
     * Fetches patient glances and, before storing them, fetches each next appointment that is
     * missing locally.
     */
    private fun fetchPatients(): Unit = with(_isLoadingPatients) {
        if (value.isLoading) return
        restart()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // A null response ends the coroutine without persisting, with finally still
                // running.
                val response = patientHttpService.getPatientGlances()
                    .getOrFlowError(networkErrorFlow) ?: return@launch

                // Appointments are fetched one after another; an exception in any of them jumps to
                // catch and skips persisting the whole list.
                response.forEach {
                    fetchNextAppointmentIfNeeded(it)
                }

                // Written after the appointment fetches, so by the time patients and cards re-emit
                // the fetched appointments have already been requested.
                patientRepository.persistPatientGlances(response)
            } catch (ex: Exception) {
                (ex.message ?: genericErrorMessage()).let {
                    log.e(ex) { it }
                }
            } finally {
                increase()
            }
        }
    }

    /**
     * Any of the three steps returning null, no logged user, a failed request or a null
     * conversion, ends without writing.
     */
    override fun fetchSpecialMessages(): Unit = with(_isLoadingSpecialMessages) {
        if (value.isLoading) return
        restart()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val loggedUser = authRepository.getLoggedUserFromDbSync() ?: return@launch
                val specialMessages =
                    contentHttpService.getSpecialMessages().getOrFlowError(networkErrorFlow)
                        ?: return@launch
                // The logged user's id is passed to the conversion alongside the fetched messages.
                val dbo = contentTransformations.dtoToDbo(specialMessages, loggedUser.id)
                    ?: return@launch
                contentRepository.persistSpecialMessages(dbo)
            } catch (ex: Exception) {
                (ex.message ?: genericErrorMessage()).let {
                    log.e(ex) { it }
                }
            } finally {
                increase()
            }
        }
    }

    /**
     * Identifier pairs the glance's numeric id with its patientGuid and selects the
     * PatientContentDataHelper instance.
     */
    private suspend fun fetchNextAppointmentIfNeeded(patientGlance: PatientGlanceDto) {
        val identifier = Identifier(
            id = patientGlance.id,
            guid = patientGlance.patientGuid
        )
        // Null or blank appointment ids are skipped; otherwise a helper is obtained from Koin for
        // this identifier on each call, and getOrFetchContent is asked for the APPOINTMENT content
        // with that id.
        patientGlance.nextAppointmentId?.takeIf { it.isNotBlank() }?.let { nextAppointmentId ->
            get<PatientContentDataHelper> { parametersOf(identifier) }
                .getOrFetchContent(
                    networkErrorFlow = networkErrorFlow,
                    contentIdentifier = ContentIdentifier(
                        type = ContentIdentifier.Type.APPOINTMENT,
                        id = nextAppointmentId,
                    )
                )
        }
    }

    private suspend fun getNextAppointmentForPatient(patient: PatientGlance): UiAppointmentInfo.Accepted? {
        val identifier = patient.identifier

        return get<PatientContentDataHelper> { parametersOf(identifier) }
            .getNextAppointmentForPatient(patient)
    }

    /**
     * Marks on the server each special message unread at the moment of the call, then marks
     * locally only those the server accepted.
     */
    override fun markSpecialMessagesAsRead() {
        viewModelScope.launch(Dispatchers.IO) {
            val unreadSpecialMessages = contentRepository.getUnreadSpecialMessages().firstOrNull()
                ?: return@launch

            // mapNotNull keeps ids whose request gave a non-null result, e.g. unread [a, b, c]
            // with b failing leaves [a, c] to mark locally while b stays unread.
            unreadSpecialMessages.map { it.id }
                .mapNotNull { messageId ->
                    contentHttpService.markSpecialMessageAsRead(messageId)
                        .getOrFlowError(networkErrorFlow)
                        ?.let { messageId }
                }.let { readMessageIds ->
                    contentRepository.runCatching { markSpecialMessagesAsRead(readMessageIds) }
                }.onFailure {
                    // Only a failure of the local write reaches here; failed server calls were
                    // already reported through networkErrorFlow.
                    genericErrorFlow.tryEmit(UiGenericError(it))
                }
        }
    }

    //endregion

}
