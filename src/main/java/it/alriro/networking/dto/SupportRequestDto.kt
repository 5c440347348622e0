package it.alriro.networking.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A help request written by the parent; origin tells which screen it was sent from.
 */
@Serializable
data class SupportRequestDto(
    @SerialName("parent_name_surname")
    val parentNameSurname: String,
    @SerialName("parent_email")
    val parentEmail: String,
    @SerialName("problem_encountered")
    val problemEncountered: String,
    val origin: String,
    @SerialName("extra_data")
    val extraData: String,
)
