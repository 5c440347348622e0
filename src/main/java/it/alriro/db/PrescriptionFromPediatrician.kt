package it.alriro.db

import it.alriro.database.PrescriptionReasonEnum
import it.alriro.database.PrescriptionTypeEnum
import it.alriro.database.RequestedPrescriptionStatusEnum

/**
 * Only Id is non-null, so every other field must be null-checked before use. UpdatedAt and
 * UpdatedAt_, and PractitionerId and PractitionerId_, are separate properties that may hold
 * different values, so read the one you mean. As a data class, equals, hashCode and copy cover all
 * fields, so two rows with the same Id but any other differing value are unequal.
 */
data class PrescriptionFromPediatrician(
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
