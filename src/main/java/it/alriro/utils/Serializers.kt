/*
 * Serializers that store Instants and Booleans as strings. Each Instant serializer takes a
 * TimeZone from Koin lazily, so Koin must be started before that zone is first needed. The zone
 * turns instants into local date fields and back. One form is an ISO date-time with offset, one is
 * day-month-year, and one is month-day-year with hour and minute. Booleans accept several
 * spellings.
 */
package it.alriro.utils

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.format.DateTimeComponents
import kotlinx.datetime.format.format
import kotlinx.datetime.offsetAt
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object Serializers {
    object ForDateAndTimeZone : KSerializer<Instant>, KoinComponent {
        private val timeZone by inject<TimeZone>()
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("InstantForDateAndTimeZone", PrimitiveKind.STRING)

        override fun deserialize(decoder: Decoder): Instant {
            return decoder.decodeString().let {
                // The offset in the text alone fixes the instant, and the injected zone is not
                // used, so input in any offset is accepted.
                Instant.parse(it, DateTimeComponents.Formats.ISO_DATE_TIME_OFFSET)
            }
        }

        override fun serialize(encoder: Encoder, value: Instant) {
            encoder.encodeString(
                DateTimeComponents.Formats.ISO_DATE_TIME_OFFSET.format {
                    // Offset and local date-time both come from the injected zone at this instant,
                    // so 10:00Z in a +02:00 zone is written as 12:00+02:00.
                    setOffset(timeZone.offsetAt(value))
                    setDateTime(value.toLocalDateTime(timeZone))
                }
            )
        }

    }

        object ForApplicationDate : KSerializer<Instant>, KoinComponent {
        private val timeZone by inject<TimeZone>()
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("InstantForApplicationDate", PrimitiveKind.STRING)

        override fun deserialize(decoder: Decoder): Instant {
            return deserialize(decoder.decodeString())
        }

        override fun serialize(encoder: Encoder, value: Instant) {
            encoder.encodeString(serialize(value))
        }

        /**
         * Fixed positions are used: day 0-1, month 3-4, year 6-9. Separators are not checked,
         * input that is too short throws, and non-digits throw NumberFormatException.
         */
        fun deserialize(strDate: String): Instant {
            // input format dd-MM-yyyy
           return LocalDate(
                year = strDate.substring(6, 10).toInt(),
                monthNumber = strDate.substring(3, 5).toInt(),
                dayOfMonth = strDate.substring(0,2).toInt(),
            ).atStartOfDayIn(timeZone)
        }

        /**
         * The time of day is dropped, so a round trip gives the start of the local day rather than
         * the original instant.
         */
        fun serialize(date: Instant): String {
            // output format dd-MM-yyyy with leading zeros
            val localDateTime = date.toLocalDateTime(timeZone)

            return pad(localDateTime.dayOfMonth, 2) +
                    "-" + pad(localDateTime.monthNumber, 2) +
                    "-" + pad(localDateTime.year, 4)
        }
    }

    object ForAuthTokenExpiry : KSerializer<Instant>, KoinComponent {
        private val timeZone by inject<TimeZone>()
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("InstantForAuthTokenExpiry", PrimitiveKind.STRING)

        override fun deserialize(decoder: Decoder): Instant {
            return deserialize(decoder.decodeString())
        }

        override fun serialize(encoder: Encoder, value: Instant) {
            encoder.encodeString(serialize(value))
        }

        /**
         * Month 0-1, day 3-4, year 6-9, hour 11-12, minute 14-15; seconds become zero and
         * separators are not checked.
         */
        fun deserialize(strDate: String): Instant {
            // input format MM-dd-yyyy HH:mm
            return LocalDateTime(
                year = strDate.substring(6, 10).toInt(),
                monthNumber = strDate.substring(0, 2).toInt(),
                dayOfMonth = strDate.substring(3, 5).toInt(),

                hour = strDate.substring(11, 13).toInt(),
                minute = strDate.substring(14, 16).toInt(),
            ).toInstant(timeZone)
        }

        /**
         * Seconds are dropped, so formatting then parsing loses everything below the minute.
         */
        fun serialize(date: Instant): String {
            // output format MM-dd-yyyy HH:mm with leading zeros
            val localDateTime = date.toLocalDateTime(timeZone)

            return pad(localDateTime.monthNumber, 2) +
                    "-" + pad(localDateTime.dayOfMonth, 2) +
                    "-" + pad(localDateTime.year, 4) +
                    " " + pad(localDateTime.hour, 2) +
                    ":" + pad(localDateTime.minute, 2)
        }
    }

    object ForBooleanAsString : KSerializer<Boolean> {
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("ForBooleanAsString", PrimitiveKind.STRING)

        override fun deserialize(decoder: Decoder): Boolean {
            // Matching ignores case, so "T", "1" and "TRUE" give true and any other text gives
            // false.
            return listOf("true", "t", "1").contains(decoder.decodeString().lowercase())
        }

        override fun serialize(encoder: Encoder, value: Boolean) {
            // A value read from "t" or "1" is written back as "true".
            encoder.encodeString(if (value) "true" else "false")
        }

    }
}
