/*
 * Holds one prescription record as an immutable value, combining message fields (title, bodies,
 * read and archived flags, Long dates) with prescription fields such as status, reason and type
 * enums.
 */
package it.alriro.db

import it.alriro.database.PrescriptionReasonEnum
import it.alriro.database.PrescriptionTypeEnum
import it.alriro.database.RequestedPrescriptionStatusEnum

/**
 * Only id is non-null; every other property may be null, so readers must handle absent values. As
 * a data class, its equality, hashCode and copy cover every constructor property, including the
 * separate updatedAt/updatedAt_ and practitionerId/practitionerId_ pairs, which hold independent
 * values.
 */
data class PrescriptionFromPediatrician(
    val id: String,
    val userId: String?,
    val patientGuid: String?,
    val messageDate: Long?,
    val updatedAt: Long?,
    val title: String?,
    val message: String?,
    val encodedMessage: String?,
    val isHtml: Boolean?,
    val htmlContent: String?,
    val date: Long?,
    val read: Boolean?,
    val globalMessageId: String?,
    val linkToPrescription: String?,
    val contentSummary: String?,
    val archived: Boolean?,
    val durationString: String?,
    val eventGuid: String?,
    val typology: String?,
    val subTypology: String?,
    val appointmentRequestId: String?,
    val eventFromContentId: String?,
    val practitionerId: String?,
    val attachmentsCount: Long?,
    val typologyCategory: String?,
    val prescriptionDate: Long?,
    val updatedAt_: Long?,
    val patientId: String?,
    val practitionerId_: String?,
    val description: String?,
    val note: String?,
    val detail: String?,
    val packagesNumber: Long?,
    val status: RequestedPrescriptionStatusEnum?,
    val certificateType: String?,
    val prescriptionCode: String?,
    val reason: PrescriptionReasonEnum?,
    val formResponseBlobbed: String?,
    val prescriptionType: PrescriptionTypeEnum?,
    val contentId: String?,
    val prescriptionId: String?,
    val mainDate: Long?
)
