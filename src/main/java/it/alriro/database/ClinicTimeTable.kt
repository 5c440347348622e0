/*
 * Serializable record of a day number and its Slot list; either may be absent.
 */
package it.alriro.database

import kotlinx.serialization.Serializable

@Serializable
data class ClinicTimeTable(
    val day: Int? = null,
    val slots: List<Slot>? = null,
)
