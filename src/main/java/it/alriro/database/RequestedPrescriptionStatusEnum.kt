/*
 * Maps prescription request statuses to the lowercase strings stored in database columns. The
 * SQLDelight Adapter writes each entry's code and decodes through fromCode.
 */
package it.alriro.database

import app.cash.sqldelight.ColumnAdapter

enum class RequestedPrescriptionStatusEnum(val code: String) {
    PENDING(code = "pending"),
    STATUS_NOT_SET("status_not_set"),
    RECEIVED("received"),

    ; object Adapter: ColumnAdapter<RequestedPrescriptionStatusEnum, String> {
        override fun decode(databaseValue: String): RequestedPrescriptionStatusEnum {
            return fromCode(databaseValue)
        }

        override fun encode(value: RequestedPrescriptionStatusEnum): String {
            return value.code
        }
    }

    companion object {
        /**
         * Null or unmatched input yields STATUS_NOT_SET instead of throwing, so decoding never
         * fails; "received" gives RECEIVED.
         */
        fun fromCode(code: String?): RequestedPrescriptionStatusEnum {
            return entries.firstOrNull { it.code == code } ?: STATUS_NOT_SET
        }
    }
}
