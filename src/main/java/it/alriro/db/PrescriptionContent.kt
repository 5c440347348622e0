package it.alriro.db

import it.alriro.database.PrescriptionReasonEnum
import it.alriro.database.PrescriptionTypeEnum
import it.alriro.database.RequestedPrescriptionStatusEnum

/**
 * Every field except Id is nullable, so code reading this row must handle null for any of them.
 * The names pair up as UpdatedAt/UpdatedAt_ and PractitionerId/PractitionerId_, two separate
 * properties that can hold different values. Being a data class, equality and hashCode compare all
 * fields, not just Id.
 */
data class PrescriptionContent(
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
    val Read: Boolean?,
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
    val PrescriptionId: String?,
    val MainDate: Long?
)
