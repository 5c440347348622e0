/*
 * Shows one piece of content to the user. The id and `ContentType` given at construction are
 * turned into a `ContentIdentifier`, which decides which database flows are read and which stay at
 * a constant null or empty list. `content` merges those flows into one UI model. `fetch` loads or
 * refreshes the data through a data helper, marks it as read and can update the notification
 * count, while `isLoadingContentFlow` prevents two fetches from running at once. Separate
 * coroutine entry points download attachments into a local file cache, cancel an accepted
 * appointment, and build a calendar title; each reports back on the Main dispatcher.
 */
package it.alriro.viewmodel

import it.alriro.database.Identifier
import it.alriro.database.TypologyEnum
import it.alriro.db.Attachment
import it.alriro.db.LoggedUserContent
import it.alriro.db.PatientContent
import it.alriro.db.PrescriptionContent
import it.alriro.i18n.Strings
import it.alriro.networking.service.AppointmentHttpService
import it.alriro.networking.service.ContentHttpService
import it.alriro.networking.service.PrescriptionHttpService
import it.alriro.repository.AuxiliaryRepository
import it.alriro.repository.ContentRepository
import it.alriro.repository.PatientRepository
import it.alriro.repository.PrescriptionRepository
import it.alriro.transformations.AuxiliaryTransformations
import it.alriro.transformations.ContentTransformations
import it.alriro.transformations.RequestTransformations
import it.alriro.ui.UiAppointmentInfo
import it.alriro.ui.UiAttachment
import it.alriro.ui.increase
import it.alriro.ui.loadingFlow
import it.alriro.ui.restart
import it.alriro.utils.PlatformAttachment
import it.alriro.utils.ResourceResolver
import it.alriro.utils.combineSix
import it.alriro.utils.genericErrorMessage
import it.alriro.utils.injectLogger
import it.alriro.utils.sendBroadcastMessage
import it.alriro.viewmodel.support.BaseContentDataHelper
import it.alriro.viewmodel.support.ContentDataHelper
import it.alriro.viewmodel.support.ContentIdentifier
import it.alriro.viewmodel.support.ContentType
import it.alriro.viewmodel.support.PatientContentDataHelper
import it.alriro.viewmodel.support.PrescriptionRequestDataHelper
import it.alriro.viewmodel.support.SimpleContentInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.parameter.parametersOf

class ContentViewModel(
    partialPatientId: Identifier?,
    private val contentType: ContentType,
    contentId: String,
    private val contentRepository: ContentRepository,
    private val contentHttpService: ContentHttpService,
    private val patientRepository: PatientRepository,
    private val prescriptionRepository: PrescriptionRepository,
    private val prescriptionHttpService: PrescriptionHttpService,
    private val appointmentHttpService: AppointmentHttpService,
    private val contentTransformations: ContentTransformations,
    internal val auxiliaryTransformations: AuxiliaryTransformations,
    private val requestTransformations: RequestTransformations,
    private val resourceResolver: ResourceResolver,
    auxiliaryRepository: AuxiliaryRepository,
) : ViewModel(), KoinComponent {
    private val log by injectLogger("ContentViewModel")
    /**
     * Resolved once at construction; null when no partial id is given. It selects the patient or
     * non-patient data helper and refresh target, and a prescription request cannot be fetched
     * without it.
     */
    private val patientId = partialPatientId?.let { patientRepository.getFullPatientIdentifier(it) }
    private val isLoadingContentFlow = loadingFlow()
    val isLoadingContent = isLoadingContentFlow.asStateFlow()

    /**
     * Computed once at construction, and every flow below branches on it, so a wrong mapping here
     * changes what is observed and fetched.
     */
    private val contentIdentifier = when (contentType) {
        ContentType.GENERIC, ContentType.PATIENT_GENERIC -> ContentIdentifier(
            ContentIdentifier.Type.GENERIC,
            contentId
        )

        ContentType.REQUEST -> {
            // contentId may carry a "p_<id>" prescription part and/or a "c_<id>" content part
            val pId = "p_([\\w-]+)".toRegex().find(contentId)?.groupValues?.getOrNull(1)
            val cId = "c_([\\w-]+)".toRegex().find(contentId)?.groupValues?.getOrNull(1)
            when {
                // With neither part, e.g. id "12", the whole id is used as a prescription response
                // content id.
                pId == null && cId == null -> ContentIdentifier(
                    ContentIdentifier.Type.PRESCRIPTION_RESPONSE,
                    contentId
                )

                // With both parts only the content part is kept as the id.
                pId != null && cId != null -> ContentIdentifier(
                    ContentIdentifier.Type.PRESCRIPTION_REQUEST_RESPONSE,
                    cId
                )

                // Only a "c_" part: construction fails. Only a "p_" part: the prescription id is
                // used.
                pId == null -> throw IllegalStateException("Invalid contentId $contentId for ContentType.REQUEST")
                else -> ContentIdentifier(ContentIdentifier.Type.PRESCRIPTION_REQUEST, pId)
            }
        }

        ContentType.LINKED_REQUEST -> ContentIdentifier(
            ContentIdentifier.Type.PRESCRIPTION_REQUEST_RESPONSE,
            contentId
        )

        ContentType.LINKED_APPOINTMENT, ContentType.NEXT_APPOINTMENT -> ContentIdentifier(
            ContentIdentifier.Type.APPOINTMENT,
            contentId
        )
    }

    /**
     * Only these two types read logged-user content. The others get a constant null so that branch
     * of `content` never fires.
     */
    private val contentFlow = when (contentType) {
        ContentType.GENERIC, ContentType.LINKED_REQUEST -> contentRepository.getContentByIdFromDb(
            contentIdentifier.id
        )

        else -> MutableStateFlow<LoggedUserContent?>(null)
    }

    /**
     * Patient content, looked up by the same id, backs the patient generic and appointment
     * screens.
     */
    private val patientContentFlow = when (contentType) {
        ContentType.PATIENT_GENERIC,
        ContentType.LINKED_APPOINTMENT,
        ContentType.NEXT_APPOINTMENT,
            -> contentRepository.getPatientContentByIdFromDb(contentIdentifier.id)

        else -> MutableStateFlow<PatientContent?>(null)
    }

    /**
     * The first condition implies the second, since `PATIENT_GENERIC` always maps to
     * `Type.GENERIC`. This finds the patient content whose appointment id equals this id and is
     * the last fallback in `content`.
     */
    private val appointmentResponseFlow = when {
        contentType == ContentType.PATIENT_GENERIC && contentIdentifier.type == ContentIdentifier.Type.GENERIC -> contentRepository.getPatientContentByAppointmentIdFromDb(
            contentIdentifier.id
        )

        else -> MutableStateFlow<PatientContent?>(null)
    }

    /**
     * A prescription request is looked up by prescription id. The response and request-response
     * cases use the content id.
     */
    private val prescriptionFlow = when {
        contentType == ContentType.REQUEST -> when (contentIdentifier.type) {
            ContentIdentifier.Type.PRESCRIPTION_REQUEST -> prescriptionRepository.getPrescriptionContentByPrescriptionIdFromDb(
                contentIdentifier.id
            )

            else -> prescriptionRepository.getPrescriptionContentByContentIdFromDb(
                contentIdentifier.id
            )
        }

        else -> MutableStateFlow<PrescriptionContent?>(null)
    }

    /**
     * Attachments are queried only for generic content, prescription responses, and linked
     * request-responses; every other case shows an empty list.
     */
    private val attachmentsFlow = when (contentIdentifier.type) {
        ContentIdentifier.Type.PRESCRIPTION_REQUEST -> MutableStateFlow<List<Attachment>>(emptyList())
        ContentIdentifier.Type.GENERIC -> contentRepository.getAttachmentsByContentIdFromDb(contentIdentifier.id)
        ContentIdentifier.Type.PRESCRIPTION_RESPONSE -> contentRepository.getAttachmentsByContentIdFromDb(
            contentIdentifier.id
        )

        ContentIdentifier.Type.PRESCRIPTION_REQUEST_RESPONSE -> when (contentType) {
            ContentType.LINKED_REQUEST -> contentRepository.getAttachmentsByContentIdFromDb(
                contentIdentifier.id
            )

            else -> MutableStateFlow<List<Attachment>>(emptyList())
        }

        ContentIdentifier.Type.APPOINTMENT -> MutableStateFlow<List<Attachment>>(emptyList())
    }

    /**
     * A missing clinic config passes a null blob to the unpacker.
     */
    private val clinicTimeTable =
        auxiliaryRepository.getClinicConfigFromDb().map {
            auxiliaryTransformations.unpackBlobbedTimeTables(
                it?.clinicTimeTablesBlobbed
            )
        }
    /**
     * The first non-null source wins, in this order: logged-user content, patient content,
     * prescription, appointment fallback. For `PATIENT_GENERIC` both patient flows are live, so
     * content stored under this id takes precedence over content linked by appointment id.
     */
    val content = combineSix(
        contentFlow,
        patientContentFlow,
        appointmentResponseFlow,
        prescriptionFlow,
        attachmentsFlow,
        clinicTimeTable
    ) {
            loggedContent,
            patientContent,
            appointmentContent,
            prescriptionContent,
            attachments,
            timeTables,
        ->
        when {
            loggedContent != null -> contentTransformations.userContentDboToUi(
                loggedContent,
                attachments,
                timeTables
            )

            patientContent != null -> contentTransformations.patientContentDboToUi(
                patientContent,
                attachments,
                timeTables
            )?.let { uiContent ->
                when (contentType) {
                    // Linked appointments show only the nested appointment info. A next
                    // appointment keeps the whole model when it is already `Accepted`, otherwise
                    // it also unwraps.
                    ContentType.LINKED_APPOINTMENT -> uiContent.appointmentInfo
                    ContentType.NEXT_APPOINTMENT -> if (uiContent is UiAppointmentInfo.Accepted) uiContent else uiContent.appointmentInfo
                    else -> uiContent
                }
            }

            prescriptionContent != null -> when (contentIdentifier.type) {
                // A plain prescription response is rendered as generic content; request-based
                // cases use the prescription model.
                ContentIdentifier.Type.PRESCRIPTION_RESPONSE -> contentTransformations.dboToUiGenericContent(
                    prescriptionContent,
                    attachments
                )

                else -> contentTransformations.dboToUi(prescriptionContent, attachments)
            }

            // Only the appointment part of the linked content is shown.
            appointmentContent != null -> contentTransformations.patientContentDboToUi(
                appointmentContent,
                attachments,
                timeTables
            )?.appointmentInfo

            else -> null
        }
    }

    /**
     * Default screen load: marks the content as read, leaves the notification count alone, and
     * does not force a refetch.
     */
    fun fetch() {
        fetch(true)
    }

    /**
     * A push refresh: it forces a refetch, updates the notification count and does not mark as
     * read.
     */
    fun onNotificationReceived() {
        fetch(false, true, true)
    }

    fun fetch(markAsRead: Boolean, forceFetch: Boolean = false) {
        fetch(markAsRead, false, forceFetch)
    }

    fun fetch(markAsRead: Boolean, updateNotificationsCount: Boolean, forceFetch: Boolean = false) {
        // A call made while a load is running is dropped, not queued. The `finally` below pairs
        // `increase` with this `restart`, so the flag ends even when the work throws.
        if (isLoadingContent.value.isLoading) return

        isLoadingContentFlow.restart()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // A null result (e.g. no patient id for a prescription request) skips marking as
                // read.
                getOrFetchCurrentContent(forceFetch)?.let { info ->
                    if (info.isRead != true && markAsRead) {
                        // `isRead != true` treats both unknown (null) and false as unread.
                        getContentDataHelper().markAsRead(
                            networkErrorFlow = networkErrorFlow,
                            contentId = when (contentType) {
                                ContentType.LINKED_APPOINTMENT, ContentType.NEXT_APPOINTMENT -> when (contentIdentifier.type) {
                                    ContentIdentifier.Type.APPOINTMENT -> {
                                        // For appointments the read flag is set on the appointment
                                        // id stored in the patient content, falling back to this
                                        // screen's id when that content or its appointment id is
                                        // missing.
                                        val patientContent = contentRepository.getPatientContentByIdFromDb(
                                            info.contentId
                                        ).firstOrNull()
                                        patientContent?.appointmentId ?: contentIdentifier.id
                                    }

                                    else -> contentIdentifier.id
                                }

                                else -> contentIdentifier.id
                            },
                            isRead = true
                        )
                    }
                }
                // Runs even when no content was found, but is skipped if anything above threw.
                if (updateNotificationsCount) {
                    getContentDataHelper().updateNotificationsCount(networkErrorFlow)
                }
            } catch (e: Exception) {
                // Errors are only logged; callers get no signal beyond the loading flag.
                log.e(e) { e.message ?: genericErrorMessage() }
            } finally {
                isLoadingContentFlow.increase()
            }
        }
    }

    /**
     * Prescription requests go through their own helper keyed by patient; every other identifier
     * type uses the shared content helper.
     */
    private suspend fun getOrFetchCurrentContent(
        forceFetch: Boolean = false,
    ): SimpleContentInfo? {
        return when (contentIdentifier.type) {
            ContentIdentifier.Type.PRESCRIPTION_REQUEST -> {
                if (patientId != null) {
                    fetchPrescriptionRequest(patientId, contentIdentifier, forceFetch)
                } else {
                    log.e { "PatientId cannot be null for prescription request" }
                    null
                }
            }

            ContentIdentifier.Type.GENERIC,
            ContentIdentifier.Type.PRESCRIPTION_RESPONSE,
            ContentIdentifier.Type.PRESCRIPTION_REQUEST_RESPONSE,
            ContentIdentifier.Type.APPOINTMENT,
            -> getContentDataHelper().getOrFetchContent(
                networkErrorFlow = networkErrorFlow,
                contentIdentifier = contentIdentifier,
                forceFetch = forceFetch
            )
        }
    }

    private suspend fun fetchPrescriptionRequest(
        patientId: Identifier,
        prescriptionId: ContentIdentifier,
        forceFetch: Boolean = false,
    ): SimpleContentInfo? {
        // A new helper is built on each call, so it holds no state between fetches.
        return PrescriptionRequestDataHelper(
            prescriptionRepository,
            prescriptionHttpService,
            requestTransformations
        ).getOrFetchPrescriptionRequest(
            networkErrorFlow = networkErrorFlow,
            patientId = patientId,
            prescriptionId = prescriptionId.id,
            forceFetch = forceFetch
        )
    }

    /**
     * Attachments are cached at a path derived from the attachment. `forceDownload` deletes that
     * file first; the `false` flag lets the delete pass when no file exists. An existing file is
     * handed over without touching the network.
     */
    fun getAttachment(
        attachment: UiAttachment,
        forceDownload: Boolean = false,
        onDownloadStarted: () -> Unit,
        onAttachmentAvailable: (PlatformAttachment.Item) -> Unit,
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            val path = PlatformAttachment.getPath(resourceResolver, attachment)
            if (forceDownload) SystemFileSystem.delete(path, false)
            val file = if (!SystemFileSystem.exists(path)) {
                withContext(Dispatchers.Main) { onDownloadStarted() }
                // A failed URL request or download-URL lookup yields null, reported via
                // `networkErrorFlow`, and then no callback runs.
                contentHttpService.getAttachmentUrl(attachment.contentId, attachment.attachmentId)
                    .getOrFlowError(networkErrorFlow)?.url?.let { url ->
                        downloadAttachment(url, path) { downloadedBytes, totalBytes ->
                            withContext(Dispatchers.Main) {
                                // Percentage of bytes so far, e.g. 512 of 2048 gives 25. Integer
                                // division rounds down; a missing length (0 or -1) reports 0.
                                sendBroadcastMessage(
                                    "action.ATTACHMENT_DOWNLOAD",
                                    mapOf(
                                        "extra.attachment.id" to attachment.attachmentId,
                                        "extra.attachment.downloadPercentage" to (if (totalBytes > 0) downloadedBytes * 100 / totalBytes else 0).toInt()
                                    )
                                )
                            }
                        }
                    }
            } else path

            // Neither `onAttachmentAvailable` nor any completion is signalled on failure; only
            // `onDownloadStarted` may already have run.
            if (file == null) return@launch
            // The MIME type is guessed from the remote file name, not the local path.
            val item = PlatformAttachment.Item(file.toString(), PlatformAttachment.guessMimeType(attachment.remoteFileName))
            withContext(Dispatchers.Main) { onAttachmentAvailable(item) }
        }
    }

    private suspend fun downloadAttachment(
        remoteUrl: String,
        path: Path,
        notifyDownloadState: suspend (downloadedBytes: Long, totalBytes: Long) -> Unit,
    ): Path {
        // The given path is returned so the caller's `let` chain yields the local file.
        contentHttpService.downloadAttachment(remoteUrl, path, notifyDownloadState)
        return path
    }

    fun cancelAppointment(
        appointment: UiAppointmentInfo.Accepted,
        onSuccess: () -> Unit,
    ) {
        // Any early return or failure here leaves `onSuccess` uncalled.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Only the first emission is read, so this sees the current database row, not
                // later updates.
                val content = contentRepository.getContentByIdFromDb(appointment.id)
                    .firstOrNull()
                if (content == null) {
                    log.e { "Appointment content not found for appointment $appointment" }
                    return@launch
                }
                val guid = content.eventGuid
                if (guid == null) {
                    log.e { "Missing EventGuid for appointment $appointment" }
                    return@launch
                }
                // The content typology picks the delete endpoint; any code other than the two
                // deadline types goes to the pediatrician endpoint.
                when (content.typology) {
                    TypologyEnum.GENERIC_DEADLINE.code -> {
                        appointmentHttpService.requestDeleteAppointment(guid)
                    }

                    TypologyEnum.VACCINATION_CAMPAIGN_DEADLINE.code -> {
                        appointmentHttpService.requestDeleteVaccinationCampaignAppointment(guid)
                    }

                    else -> {
                        appointmentHttpService.requestDeletePediatricianAppointment(guid)
                    }
                }.getOrFlowError(networkErrorFlow)?.let {
                    // After a successful delete, the matching list is refetched: the patient's
                    // list when a patient id exists, otherwise the pediatrician list.
                    if (patientId != null) {
                        this@ContentViewModel.get<PatientContentViewModel> { parametersOf(patientId) }.fetch()
                    } else {
                        get<PediatricianContentViewModel>().fetch()
                    }
                    withContext(Dispatchers.Main) { onSuccess() }
                }
            } catch(e: Exception) {
                log.e(e) { e.message ?: genericErrorMessage() }
            }
        }
    }

    /**
     * Resolved through Koin on every call; the patient variant receives the resolved patient id as
     * its parameter.
     */
    private fun getContentDataHelper(): BaseContentDataHelper {
        return if (patientId != null) get<PatientContentDataHelper> { parametersOf(patientId) } else get<ContentDataHelper>()
    }

    fun getAppointmentTitle(appointment: UiAppointmentInfo.Accepted, onComplete: (String) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            // Without a patient id (home lists) the title has no patient name. A patient with no
            // stored name gives an empty name in the title.
            val patientName = patientId?.let { patientRepository.getPatientFromDb(it).first()?.name ?: "" }
            // The localized title combines the appointment title with the patient name, or with
            // null when there is no patient id.
            val title = Strings.calendar_event_title(appointment.title, patientName)
            withContext(Dispatchers.Main) { onComplete(title) }
        }
    }
}
