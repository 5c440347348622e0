/*
 * Serializable patient record that maps snake_case JSON keys to properties, with equality and
 * hashing based only on id.
 */
package it.alriro.networking.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public class FindPatientResponseDto(
    @SerialName("decrypted_id") val id: String,
    val surname: String,
    val name: String,
    @SerialName("fiscal_code") val fiscalCode: String,
    @SerialName("gender") val genderString: String,
) {
    /**
     * Surname, then a space, then name.
     */
    override fun toString(): String = "$surname $name"

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        // Any non-patient or null gives a null id here, so the result is false.
        return id == (other as? FindPatientResponseDto)?.id
    }

    override fun hashCode(): Int = id.hashCode()
}
