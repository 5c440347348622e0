/*
 * Maps each prescription kind to the text code stored in a SQLDelight column, and reads back any
 * unrecognised code as UNKNOWN rather than failing.
 */
package it.alriro.database

import app.cash.sqldelight.ColumnAdapter

enum class PrescriptionTypeEnum(val code: String) {
    DRUG("medicine"),
    CERTIFICATE("certificate"),
    VISIT("specialist"),
    UNKNOWN("unknown");

    companion object {
        fun fromCode(code: String): PrescriptionTypeEnum {
            // The match is exact and case-sensitive, so "Medicine" decodes to UNKNOWN.
            return (entries.firstOrNull { it.code == code } ?: UNKNOWN)
        }
    }

    object Adapter : ColumnAdapter<PrescriptionTypeEnum, String> {
        override fun decode(databaseValue: String): PrescriptionTypeEnum {
            return fromCode(databaseValue)
        }

        override fun encode(value: PrescriptionTypeEnum): String {
            return value.code
        }

    }
}
