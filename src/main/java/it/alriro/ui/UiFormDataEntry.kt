/*
 * Models one form field, its select options and its conditional visibility and requirement rules
 * as kotlinx.serialization data classes. Each of the three enums uses a hand-written serializer
 * that reads and writes a plain string instead of the constant's name. Decoding an unknown string
 * makes that serializer's `entries.first` lookup throw NoSuchElementException, so the whole entry
 * fails to decode.
 */
package it.alriro.ui

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable
data class UiFormDataEntry(
    val key: String,
    val name: String?,
    val type: UiFormDataType,
    val min: Int?,
    val max: Int?,
    @SerialName("default_value") val defaultValue: String? = null,
    val options: List<UiOption>?,
    @SerialName("required_if") val requiredIf: UiCondition?,
    @SerialName("visible_if") val visibleIf: UiCondition?,
    val required: Boolean?,
) {

    @Serializable(with = UiFormDataType.Serializer::class)
    enum class UiFormDataType(val id: String) {
        TEXT("text"),
        TEXTAREA("textarea"),
        SELECT("select"),
        DATE("date"),
        LABEL("label");

        internal object Serializer : KSerializer<UiFormDataType> {
            override val descriptor =
                PrimitiveSerialDescriptor("UiConditionType", PrimitiveKind.STRING)

            override fun serialize(encoder: Encoder, value: UiFormDataType) {
                encoder.encodeString(value.id)
            }

            override fun deserialize(decoder: Decoder): UiFormDataType {
                val decoded = decoder.decodeString()
                // Matches the id exactly, so "Text" does not decode to TEXT.
                return entries.first { it.id == decoded }
            }

        }
    }

    @Serializable
    data class UiOption(
        val value: String,
        val name: String
    )

    @Serializable
    data class UiCondition(
        @SerialName("condition") val conditionType: UiConditionType,
        val rules: List<UiRule>
    ) {
        @Serializable
        data class UiRule(
            val field: String,
            val operator: UiOperatorType,
            val value: String
        ) {
            @Serializable(with = UiOperatorType.Serializer::class)
            enum class UiOperatorType(vararg val representations: String) {
                LESS_THAN("<"),
                GREATER_THAN(">"),
                LESS_THAN_OR_EQUALS("<="),
                GREATER_THAN_OR_EQUALS(">="),
                /**
                 * For example, "==" and "===" decode to EQUALS and are written back as "=".
                 */
                EQUALS("=", "==", "==="),
                NOT_EQUALS("!=", "!==", "<>");

                // Writes the first representation, accepts any of them when reading
                internal object Serializer : KSerializer<UiOperatorType> {
                    override val descriptor =
                        PrimitiveSerialDescriptor("UiConditionType", PrimitiveKind.STRING)

                    override fun serialize(encoder: Encoder, value: UiOperatorType) {
                        encoder.encodeString(value.representations.first())
                    }

                    override fun deserialize(decoder: Decoder): UiOperatorType {
                        val decoded = decoder.decodeString()
                        // The check is exact membership in the array, not a prefix match, so "<="
                        // does not match LESS_THAN's "<". Every representation belongs to only one
                        // constant, so entry order does not change the result.
                        return entries.first { decoded in it.representations }
                    }
                }
            }
        }

        @Serializable(with = UiConditionType.Serializer::class)
        enum class UiConditionType(val id: String) {
            AND("and"),
            OR("or"),
            ;

            object Serializer : KSerializer<UiConditionType> {
                override val descriptor =
                    PrimitiveSerialDescriptor("UiConditionType", PrimitiveKind.STRING)

                override fun serialize(encoder: Encoder, value: UiConditionType) {
                    encoder.encodeString(value.id)
                }

                override fun deserialize(decoder: Decoder): UiConditionType {
                    val decoded = decoder.decodeString()
                    // Only "and" and "or" in lowercase are accepted.
                    return entries.first { it.id == decoded }
                }

            }
        }


    }
}
