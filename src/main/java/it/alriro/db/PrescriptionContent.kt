/*
 * Holds one flat, immutable record that puts message-style fields (title, body, HTML, read and
 * archived flags) beside prescription fields (codes, package count, status, reason, type) and
 * their related ids. Only id is required. Every other property is nullable, so an absent value
 * reads as null rather than a default.
 */
package it.alriro.db

import it.alriro.database.PrescriptionReasonEnum
import it.alriro.database.PrescriptionTypeEnum
import it.alriro.database.RequestedPrescriptionStatusEnum

/**
 * As a data class, its equals, hashCode and copy cover all forty-two properties. Two instances
 * match only when every field is equal, including the separate suffixed updatedAt_ and
 * practitionerId_.
 */
data class PrescriptionContent(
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
