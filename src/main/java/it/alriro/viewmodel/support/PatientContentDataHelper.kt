/*
 * Resolves a patient's content items for the view model layer. It reads an item from the local
 * database and, when the item is missing or a refresh is forced, downloads it from the patient
 * HTTP service, stores the content and its attachments, then reads the stored row back. If event
 * content points to a parent appointment, that appointment is fetched too through a recursive
 * call. It also builds the accepted next-appointment view from stored content, attachments and
 * clinic timetables, and refreshes notification counts after a read-state change succeeds.
 */
package it.alriro.viewmodel.support

import it.alriro.database.Identifier
import it.alriro.db.PatientGlance
import it.alriro.networking.HttpResult
import it.alriro.networking.service.ContentHttpService
import it.alriro.networking.service.PatientHttpService
import it.alriro.repository.AuxiliaryRepository
import it.alriro.repository.ContentRepository
import it.alriro.repository.PatientRepository
import it.alriro.transformations.AuxiliaryTransformations
import it.alriro.transformations.ContentTransformations
import it.alriro.ui.UiAppointmentInfo
import it.alriro.utils.ResourceResolver
import it.alriro.utils.takeIfNotBlank
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.datetime.TimeZone
import kotlinx.serialization.json.Json

class PatientContentDataHelper(
	contentRepository: ContentRepository,
	contentHttpService: ContentHttpService,

	patientRepository: PatientRepository,
	patientHttpService: PatientHttpService,

	auxiliaryRepository: AuxiliaryRepository,

	jsonHandler: Json,

	notificationBadgeDelegate: NotificationBadgeDelegate,

	private val timeZone: TimeZone,
	private val resourceResolver: ResourceResolver,
	private val patientId: Identifier,

	private val auxiliaryTransformations: AuxiliaryTransformations,
	private val contentTransformations: ContentTransformations,
) : BaseContentDataHelper(
	contentRepository = contentRepository,
	contentHttpService = contentHttpService,
	patientRepository = patientRepository,
	patientHttpService = patientHttpService,
	auxiliaryRepository = auxiliaryRepository,
	jsonHandler = jsonHandler,
	notificationBadgeDelegate = notificationBadgeDelegate,
) {
	/**
	 *
	 * The logic in this method is special because it must be able to download
	 * appointments' details. If a medical event is a child of an appointment
	 * (e.g. drug administration within appointment), this method is invoked on
	 * that medical event and the id of the appointment to which it is a child of.
	 * Then that appointment details must also be downloaded (cascade).
	 *
	 */
	override suspend fun getOrFetchContent(
		networkErrorFlow: MutableSharedFlow<HttpResult.Error<*>>,
		contentIdentifier: ContentIdentifier,
		forceFetch: Boolean,
	): SimpleContentInfo? {
		val contentId = contentIdentifier.id

		// try local db first, then fallback onto network
		val localContentInfo = queryLocalContent(contentIdentifier, contentId)
		// A local hit returns early unless forceFetch is set; with forceFetch true the local
		// lookup still runs, but its result is discarded.
		if (localContentInfo != null && !forceFetch) return localContentInfo

		// otherwise download the content
		val contentRes = downloadContent(patientId, contentId)
		// When getOrFlowError gives null, the call ends with null before anything is persisted.
		val contentDto = contentRes.getOrFlowError(networkErrorFlow) ?: return null
		// If the conversion yields null, no content row is written, but the attachments below are
		// still persisted.
		val contentDbo = contentTransformations.dtoToDbo(contentDto)
		contentDbo?.also { persistDownloadedContent(it) }

		// save attachments
		persistDownloadedAttachments(contentTransformations.attachmentDtoToDbo(contentDto))

		// download and persist also appointment details in case of event-related content
		contentDto.eventFromContentId.takeIfNotBlank()?.also {
			// The parent is requested as GENERIC, so it is read through getContentByIdFromDb, and
			// its result is ignored. forceFetch is passed on, and the recursion continues while
			// each parent carries its own eventFromContentId.
			getOrFetchContent(
				networkErrorFlow = networkErrorFlow,
				contentIdentifier = ContentIdentifier(ContentIdentifier.Type.GENERIC, it),
				forceFetch = forceFetch,
			)
		}

		// return the content
		return queryLocalContent(contentIdentifier, contentId)
	}

	private suspend fun queryLocalContent(
		contentIdentifier: ContentIdentifier,
		contentId: String,
	) = when (contentIdentifier.type) {
		// For appointments, the read state prefers appointmentRead and falls back to read when
		// that is null.
		ContentIdentifier.Type.APPOINTMENT -> {
			contentRepository.getPatientContentByIdFromDb(contentId)
				.firstOrNull()
				?.let {
					SimpleContentInfo(
						contentId = contentId,
						isRead = it.appointmentRead ?: it.read,
						isArchived = it.archived,
					)
				}

		}

		else -> {
			contentRepository.getContentByIdFromDb(contentId).firstOrNull()?.let {
				SimpleContentInfo(
					contentId = contentId,
					isRead = it.read,
					isArchived = it.archived,
				)
			}
		}
	}

	suspend fun getNextAppointmentForPatient(patient: PatientGlance?): UiAppointmentInfo.Accepted? {
		if (patient == null) return null

		// A null or blank next-appointment id means there is no appointment to show, so null is
		// returned.
		val appointmentId = patient.nextAppointmentId
			?.takeIfNotBlank()
			?: return null

		val contentDbo =
			contentRepository.getPatientContentByAppointmentIdFromDb(appointmentId)
				.firstOrNull()
				?: return null

		val attachments =
			contentRepository.getAttachmentsByContentIdFromDb(contentDbo.id)
				.firstOrNull()
				.orEmpty()
		// Without a stored clinic config the timetable list is empty, and the conversion still
		// runs.
		val clinicConfig = auxiliaryRepository.getClinicConfigFromDb().firstOrNull()
		val timeTables = clinicConfig
			?.let { auxiliaryTransformations.unpackBlobbedTimeTables(it.clinicTimeTablesBlobbed) }
			.orEmpty()

		val content = contentTransformations.patientContentDboToUi(
			dbo = contentDbo,
			attachmentsDbo = attachments,
			clinicTimeTable = timeTables,
		) ?: return null

		// Content that is itself Accepted is returned as is. Otherwise its appointmentInfo is
		// returned only when it is Accepted, so every other state yields null.
		return when (content) {
			is UiAppointmentInfo.Accepted -> content
			else -> content.appointmentInfo as? UiAppointmentInfo.Accepted
		}
	}

	/**
	 * patientId here is the helper's own constructor value, passed in by getOrFetchContent.
	 */
	private suspend fun downloadContent(patientId: Identifier, contentId: String) =
		patientHttpService.getPatientContent(patientId, contentId)

	override suspend fun markAsRead(
		networkErrorFlow: MutableSharedFlow<HttpResult.Error<*>>,
		contentId: String,
		isRead: Boolean,
	): Unit? {
		// A null from the base call ends here, so notification counts are refreshed only after the
		// read state was updated, and Unit then signals success.
		super.markAsRead(networkErrorFlow, contentId, isRead) ?: return null
		updateNotificationsCount(networkErrorFlow)
		return Unit
	}
}
