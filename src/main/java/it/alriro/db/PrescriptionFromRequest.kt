package it.alriro.db

import it.alriro.database.PrescriptionReasonEnum
import it.alriro.database.PrescriptionTypeEnum
import it.alriro.database.RequestedPrescriptionStatusEnum

/**
 * Row shape combining a message with its prescription request. Only Id and PrescriptionId are
 * non-null and Read is a non-null Long; every other column may be null, so readers must handle
 * absence. UpdatedAt_ and PractitionerId_ are distinct columns from UpdatedAt and PractitionerId,
 * kept apart by the trailing underscore, and may hold different values.
 */
data class PrescriptionFromRequest (
    val Id: String,
    val UserId: String?,
    val PatientGuid: String?,
    val MessageDate: Long?,
    val UpdatedAt: Long?,
    val Title: String?,
    val Message: String?,
    val EncodedMessage: String?,
    val IsHtml: Boolean?,
    val HtmlContent: String?,
    val Date: Long?,
    val Read: Long,
    val GlobalMessageId: String?,
    val LinkToPrescription: String?,
    val ContentSummary: String?,
    val Archived: Boolean?,
    val DurationString: String?,
    val EventGuid: String?,
    val Typology: String?,
    val SubTypology: String?,
    val AppointmentRequestId: String?,
    val EventFromContentId: String?,
    val PractitionerId: String?,
    val AttachmentsCount: Long?,
    val TypologyCategory: String?,
    val PrescriptionDate: Long?,
    val UpdatedAt_: Long?,
    val PatientId: String?,
    val PractitionerId_: String?,
    val Description: String?,
    val Note: String?,
    val Detail: String?,
    val PackagesNumber: Long?,
    val Status: RequestedPrescriptionStatusEnum?,
    val CertificateType: String?,
    val PrescriptionCode: String?,
    val Reason: PrescriptionReasonEnum?,
    val FormResponseBlobbed: String?,
    val PrescriptionType: PrescriptionTypeEnum?,
    val ContentId: String?,
    val PrescriptionId: String,
    val MainDate: Long?
)
