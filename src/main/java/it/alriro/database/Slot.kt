/*
 * Serializable slot record; its type field is written as SlotTypeEnum's short code.
 */
package it.alriro.database

@kotlinx.serialization.Serializable
data class Slot (
    val id: Long,
    val type: SlotTypeEnum,
    val start: String,
    val end: String,
    val description: String
)
