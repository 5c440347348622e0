/*
 * Describes a certificate record for JSON decoding with kotlinx.serialization, mapping snake_case
 * keys to camelCase properties. It may carry form fields, each with optional bounds, options and
 * required or visible conditions.
 */
package it.alriro.networking.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PrescriptionHistoryCertificateDto(
    val description: String,
    @SerialName("certificate_type")
    val certificateType: String,
    val category: String?,
    val explanation: String?,
    @SerialName("is_custom")
    val isCustom: Boolean,
    @SerialName("form_data")
    val formData: List<FormDataEntry>?
) {

    /**
     * Only defaultValue has a default, so with default Json settings it alone may be missing from
     * input; the other nullable properties must appear, even if as null.
     */
    @Serializable
    data class FormDataEntry(
        val key: String,
        val name: String?,
        val type: String,
        val min: Int?,
        val max: Int?,
        @SerialName("default_value")
        val defaultValue: String? = null,
        val options: List<Option>?,
        @SerialName("required_if")
        val requiredIf: Condition?,
        @SerialName("visible_if")
        val visibleIf: Condition?,
        val required: Boolean?
    ) {
        @Serializable
        data class Option(
            val value: String,
            val name: String
        )

        /**
         * The JSON key condition fills conditionType; because rules is non-nullable, a condition
         * object lacking rules fails to decode.
         */
        @Serializable
        data class Condition(
            @SerialName("condition")
            val conditionType: String,
            val rules: List<Rule>
        ) {
            @Serializable
            data class Rule(
                val field: String,
                val operator: String,
                val value: String
            )
        }
    }
}
