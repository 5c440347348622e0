/*
 * Maps prescription requests and a patient's prescription history between network DTOs, database
 * objects and UI models. Nested lists such as request form responses and certificate form data are
 * stored as JSON strings and decoded back when certificates go to the UI. Certificates are then
 * grouped by category, and custom ones get defaults from the logged-in user. Single-item mappers
 * return null for null input, and list versions drop those nulls with mapNotNull.
 */
package it.alriro.transformations

import it.alriro.database.Identifier
import it.alriro.database.PatientRequestsHistory
import it.alriro.database.PrescriptionReasonEnum
import it.alriro.database.PrescriptionTypeEnum
import it.alriro.database.RequestedPrescriptionStatusEnum
import it.alriro.db.Certificate
import it.alriro.db.Drug
import it.alriro.db.LatestVisit
import it.alriro.db.LoggedUser
import it.alriro.db.PrescriptionRequest
import it.alriro.db.Visit
import it.alriro.networking.dto.FormResponseDto
import it.alriro.networking.dto.PatientPrescriptionsHistoryDto
import it.alriro.networking.dto.PrescriptionHistoryCertificateDto
import it.alriro.networking.dto.PrescriptionHistoryMedicineDto
import it.alriro.networking.dto.PrescriptionHistorySpecialistDto
import it.alriro.networking.dto.RequestedPrescriptionDto
import it.alriro.ui.UiCertificate
import it.alriro.ui.UiCertificateCategory
import it.alriro.ui.UiDrug
import it.alriro.ui.UiFormDataEntry
import it.alriro.ui.UiVisit
import it.alriro.utils.longValue
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class RequestTransformations(private val jsonHandler: Json) {

	/**
	 * Request transformations
	 */

	fun dtoToDbo(
		contentDtoList: List<RequestedPrescriptionDto>
	): List<PrescriptionRequest> = contentDtoList.mapNotNull { dtoToDbo(it) }

	/**
	 * Every mapped request starts with archived set to false; packagesNumber text that is not a
	 * valid number, such as "two", becomes null rather than failing.
	 */
	fun dtoToDbo(
		requestDto: RequestedPrescriptionDto?
	): PrescriptionRequest? = requestDto?.let {
		PrescriptionRequest(
			id = it.id,
			userId = it.userId,
			patientGuid = it.patientGuid,
			messageDate = it.messageDate.longValue,
			updatedAt = it.updatedAt.longValue,
			patientId = it.patientId,
			practitionerId = it.practitionerId,
			description = it.description,
			note = it.note,
			detail = it.detail,
			packagesNumber = it.packagesNumber?.toLongOrNull(),
			status = RequestedPrescriptionStatusEnum.fromCode(it.status),
			certificateType = it.certificateType,
			prescriptionCode = it.prescriptionCode,
			reason = PrescriptionReasonEnum.fromCode(it.reason.description),
			formResponseBlobbed = it.formResponse?.let { formResponse: List<FormResponseDto> -> Json.encodeToString(formResponse) },
			prescriptionType = PrescriptionTypeEnum.fromCode(it.prescriptionType.description),
			archived = false,
		)
	}

	/**
	 * History transformations
	 */

	fun dtoToDbo(
		jsonHandler: Json,
		patientId: Identifier,
		historyDtoList: PatientPrescriptionsHistoryDto?
	): PatientRequestsHistory? = historyDtoList?.let { history ->
		// Generate root nodes
		val drugs = history.drugs.mapNotNull { drugDtoToDbo(patientId, it) }
		val visits = history.visits.mapNotNull { visitDtoToDbo(patientId, it) }
		// Certificates are encoded with the Json passed to this method, which shadows the
		// constructor's jsonHandler.
		val certificates = history.certificates.mapNotNull { certificateDtoToDbo(jsonHandler, patientId, it) }
		// Generate history object
		PatientRequestsHistory(
			drugs = drugs,
			visits = visits,
			certificates = certificates,
		)
	}

	/**
	 * Throws if applicationDate has no long value, which aborts the whole history mapping rather
	 * than dropping only that drug.
	 */
	private fun drugDtoToDbo(
		patientId: Identifier,
		drug: PrescriptionHistoryMedicineDto?
	): Drug? = drug?.let {
		Drug(
			patientGuid = patientId.guid,
			prescriptionCode = it.prescriptionCode,
			applicationDate = it.applicationDate.longValue!!,
			description = it.description,
			packagesNumber = it.packagesNumber,
		)
	}

	/**
	 * As with drugs, a missing applicationDate throws instead of skipping the visit.
	 */
	private fun visitDtoToDbo(
		patientId: Identifier,
		visit: PrescriptionHistorySpecialistDto?
	): Visit? = visit?.let {
		Visit(
			patientGuid = patientId.guid,
			prescriptionCode = it.prescriptionCode,
			applicationDate = it.applicationDate.longValue!!,
			description = it.description,
		)
	}

	/**
	 * Null form data stays null here, which later decodes to an empty form list in dboToUi.
	 */
	private fun certificateDtoToDbo(
		jsonHandler: Json,
		patientId: Identifier,
		certificate: PrescriptionHistoryCertificateDto?
	): Certificate? = certificate?.let {
		Certificate(
			patientGuid = patientId.guid,
			certificateType = it.certificateType,
			category = it.category,
			isCustom = it.isCustom,
			description = it.description,
			explanation = it.explanation,
			formDataBlobbed = it.formData?.let { formData ->
					jsonHandler.encodeToString(formData)
				},
		)
	}

	//
	// History nodes map to UI
	//

	fun drugDboToUi(
		dboList: List<Drug>
	): List<UiDrug> = dboList.mapNotNull(this::drugDboToUi)

	/**
	 * A missing package count shows as 1 pack; a stored 3L becomes 3, and values beyond Int range
	 * are truncated by toInt.
	 */
	fun drugDboToUi(
		dbo: Drug?
	): UiDrug? = dbo?.let {
		UiDrug(
			patientGuid = it.patientGuid,
			prescriptionCode = it.prescriptionCode ?: "",
			applicationDate = it.applicationDate,
			drugDescription = it.description ?: "",
			packs = it.packagesNumber?.toInt() ?: 1,
		)
	}


	fun visitDboToUi(
		dboList: List<LatestVisit>
	): List<UiVisit> = dboList.mapNotNull(this::visitDboToUi)

	/**
	 * Takes LatestVisit rows; a missing code or description becomes an empty string.
	 */
	fun visitDboToUi(
		dbo: LatestVisit?
	): UiVisit? = dbo?.let {
		UiVisit(
			patientGuid = it.patientGuid,
			prescriptionCode = it.prescriptionCode ?: "",
			applicationDate = it.applicationDate,
			visitDescription = it.description ?: "",
		)
	}


	/**
	 * Decodes form data with the constructor's jsonHandler.
	 */
	fun dboToUi(
		dboList: List<Certificate>
	): List<UiCertificate> = dboList.mapNotNull { dboToUi(jsonHandler, it) }

	/**
	 * A null blob, or one that decodes to a null list, yields an empty form list; malformed JSON
	 * makes decodeFromString throw.
	 */
	fun dboToUi(
		jsonHandler: Json,
		dbo: Certificate?
	): UiCertificate? = dbo?.let {
		UiCertificate(
			patientGuid = it.patientGuid,
			certificateType = it.certificateType,
			category = it.category,
			isCustom = it.isCustom ?: false,
			certificateDescription = it.description,
			explanation = it.explanation,
			formData = it.formDataBlobbed?.let { jsonBlob ->
					jsonHandler.decodeFromString<List<UiFormDataEntry>?>(jsonBlob)
				} ?: emptyList(),
		)
	}

	/**
	 * Groups keep the order in which each category first appears; a null category gets an empty
	 * title but stays a separate group from a real empty-string category.
	 */
	fun certificatesByCategory(
		certificates: List<UiCertificate>
	): List<UiCertificateCategory> = certificates.groupBy { it.category }
		.map { UiCertificateCategory(category = it.key ?: "", certificates = it.value) }

	/**
	 * Generate default values for form data when custom certificate is generated
	 */
	fun injectCustomDefaultValues(
		certificates: List<UiCertificate>,
		user: LoggedUser?
	): List<UiCertificate> {
		// Values are null when there is no logged user or the user lacks that field.
		val defaultValues = mapOf(
			"parent_name" to user?.name,
			"parent_surname" to user?.surname,
		)
		return certificates.map { certificate ->
			when {
				// Only custom certificates with at least one parent_name or parent_surname field
				// are copied; all others are returned as they are.
				certificate.isCustom && certificate.formData.any { defaultValues.keys.contains(it.key) } -> {
					certificate.copy(formData = certificate.formData.map { formData ->
						when (val defaultValue = defaultValues[formData.key]) {
							// A null default leaves the entry untouched, so with no user the
							// matching fields keep their existing defaultValue.
							null -> formData
							else -> formData.copy(defaultValue = defaultValue)
						}
					})
				}
				else -> certificate
			}
		}
	}

}
