package it.alriro.networking.dto

import it.alriro.utils.Serializers
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The logged user's account; the two flags travel as strings, like in PatchUserInfoDto.
 */
@Serializable
data class UserInfoDto(
    val id: String,
    val name: String? = null,
    val surname: String? = null,
    @SerialName("fiscal_code")
    val fiscalCode: String? = null,
    val phone: String? = null,
    val gender: String? = null,
    @SerialName("practitioner_id")
    val practitionerId: String? = null,
    @SerialName("attached_patients")
    @Serializable(with = Serializers.ForBooleanAsString::class)
    val attachedPatients: Boolean? = null,
    @SerialName("privacy_consent")
    @Serializable(with = Serializers.ForBooleanAsString::class)
    val privacyConsent: Boolean? = null,
    val email: String? = null,
    @SerialName("email_verified_at")
    val emailVerifiedAt: Instant? = null,
)
