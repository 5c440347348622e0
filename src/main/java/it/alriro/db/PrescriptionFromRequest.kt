/*
 * Holds one immutable row of message fields and prescription fields together, with status, reason
 * and type as enums from the database package. It has no behaviour beyond what Kotlin generates
 * for a data class.
 */
package it.alriro.db

import it.alriro.database.PrescriptionReasonEnum
import it.alriro.database.PrescriptionTypeEnum
import it.alriro.database.RequestedPrescriptionStatusEnum

/**
 * Only id, read and prescriptionId are non-null, so every other value must be null-checked.
 * updatedAt and updatedAt_, like practitionerId and practitionerId_, are separate properties that
 * can differ. equals, copy and componentN follow declaration order, so reordering parameters
 * breaks positional construction and destructuring.
 */
data class PrescriptionFromRequest (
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
    val read: Long,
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
    val prescriptionId: String,
    val mainDate: Long?
)
