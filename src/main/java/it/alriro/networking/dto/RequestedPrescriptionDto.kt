/*
 * Holds one requested prescription as JSON, with SerialName mapping snake_case keys onto Kotlin
 * properties; nested reason, form responses and prescription type decode through their own DTOs.
 */
package it.alriro.networking.dto

import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails unless every non-nullable key is present, since none has a default; only detail,
 * packagesNumber, formResponse and status accept null, and created_at lands in messageDate.
 */
@Serializable
data class RequestedPrescriptionDto (
    val id: String,
    @SerialName("user_id")
    val userId: String,
    @SerialName("patient_guid")
    val patientGuid: String,
    @SerialName("created_at")
    val messageDate: Instant,
    @SerialName("updated_at")
    val updatedAt : Instant,
    @SerialName("patient_id")
    val patientId:String,
    @SerialName("practitioner_id")
    val practitionerId:String,
    val description: String,
    val note:String,
    val detail:String?,
    @SerialName("packages_number")
    val packagesNumber:String?,
    val reason: ReasonDto,
    @SerialName("form_response")
    val formResponse : List<FormResponseDto>?,
    val status:String?,
    @SerialName("prescription_type")
    val prescriptionType: PrescriptionTypeDto,
    @SerialName("certificate_type")
    val certificateType: String,
    @SerialName("prescription_code")
    val prescriptionCode:String
)
