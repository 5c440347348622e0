/*
 * Serializable UI model of one clinic time slot: bounds, type and description.
 */
package it.alriro.ui

import it.alriro.database.SlotTypeEnum
import kotlinx.serialization.Serializable

@Serializable
data class UiClinicTimeSlot(
    val start: String,
    val end: String,
    val type: SlotTypeEnum,
    val slotDescription: String,
)
