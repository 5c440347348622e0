/*
 * Converts attach statuses to and from the text codes stored in database columns through a
 * SQLDelight column adapter.
 */
package it.alriro.database

import app.cash.sqldelight.ColumnAdapter

enum class AttachStatusEnum(val code: String) {
    UNKNOWN("unknown"),
    PRACTITIONER_DETACHED("practitioner_detached"),
    ATTACHED("attached"),
    DETACHED("detached")
    ;

    object Adapter: ColumnAdapter<AttachStatusEnum, String> {
        override fun decode(databaseValue: String): AttachStatusEnum = fromCode(databaseValue)

        override fun encode(value: AttachStatusEnum): String = value.code
    }

    companion object {
        /**
         * The match is exact and case-sensitive, so "Attached" or any code not listed here decodes
         * to UNKNOWN.
         */
        fun fromCode(code: String): AttachStatusEnum = entries.firstOrNull { it.code == code } ?: UNKNOWN
    }
}
