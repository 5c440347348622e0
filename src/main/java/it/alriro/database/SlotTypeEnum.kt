/*
 * Slot types with short codes. The annotated Serializer writes each value as its code string and
 * reads it back through fromCode, so fields like Slot.type travel as plain strings.
 */
package it.alriro.database

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@kotlinx.serialization.Serializable(with = SlotTypeEnum.Serializer::class)
enum class SlotTypeEnum(val code: String) {
    GENERIC(""),
    CLINIC("A"),
    HEALTH_BALANCE("B"),
    HOME_VISIT("D"),
    PERSONAL_1("P1"),
    PERSONAL_2("P2"),
    PERSONAL_3("P3"),
    VACCINATION("V"),

    ; object Serializer: KSerializer<SlotTypeEnum> {
        override fun deserialize(decoder: Decoder): SlotTypeEnum {
            return fromCode(decoder.decodeString())
        }

        override fun serialize(
            encoder: Encoder,
            value: SlotTypeEnum,
        ) {
            encoder.encodeString(value.code)
        }

        /**
         * Declared as a primitive string so formats encode the enum as a single string value,
         * matching serialize and deserialize.
         */
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("SlotTypeEnum", PrimitiveKind.STRING)

    }

    companion object {
        /**
         * Matching is exact and case-sensitive: "V" gives VACCINATION, while "v" or any unlisted
         * code falls back to GENERIC.
         */
        fun fromCode(code: String): SlotTypeEnum {
            return entries.firstOrNull { it.code == code } ?: GENERIC
        }
    }
}
