/*
 * Deadline descriptor serialized with snake_case JSON keys.
 */
package it.alriro.networking.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, an absent label becomes null and an absent enable_fake_slots becomes true.
 */
@Serializable
data class DeadlineExtraInfo(
    @SerialName("deadline_type") val deadlineType: String,
    val label: String? = null, 
    @SerialName("enable_fake_slots") val enableFakeSlots: Boolean = true,
)
