/*
 * Carries a drug prescription response for display: the shared response fields required by
 * UiPrescriptionResponse, plus prescription code, package count, reason and optional details.
 */
package it.alriro.ui

import it.alriro.database.PrescriptionReasonEnum

/**
 * The internal constructor limits creation to this module.
 */
data class UiDrugResponse internal constructor(

    override val id: String,

    override val prescriptionId: String,

    override val title: String,

    override val content: StyledString.Builder,

    override val summary: String,

    override val isRead: Boolean,

    override val isArchived: Boolean,

    override val dateString: String,

    override val timeString: String?,

    override val attachments: List<UiAttachment>,

    override val requestInfo: UiRequestInfo?,

    override val name: String,

    val prescriptionCode: String,

    val packagesNumber: Int,

    val reason: PrescriptionReasonEnum,

    val details: String?,

    ) : UiPrescriptionResponse()
