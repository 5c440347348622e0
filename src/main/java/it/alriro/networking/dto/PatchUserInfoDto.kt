/*
 * Holds user fields that serialize under the JSON keys named in each SerialName, with the two
 * Boolean flags encoded through Serializers.ForBooleanAsString.
 */
package it.alriro.networking.dto

import it.alriro.utils.Serializers
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so callers set only the fields they need; whether unset fields
 * appear in the output depends on the Json configuration used.
 */
@Serializable
data class PatchUserInfoDto(
    @SerialName("practitioner_id") private val pediatricianId: String? = null,
    @SerialName("attached_patients")
    @Serializable(with = Serializers.ForBooleanAsString::class)
    private val attachedPatients: Boolean? = null,
    @SerialName("privacy_consent")
    @Serializable(with = Serializers.ForBooleanAsString::class)
    private val privacyConsent: Boolean? = null
)
