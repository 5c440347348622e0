/*
 * Maps gender to a one-letter code, stored as a text column through its SQLDelight adapter.
 */
package it.alriro.database

import app.cash.sqldelight.ColumnAdapter

@Suppress("unused")
enum class GenderEnum(val code: Char) {
    MALE('M'),
    FEMALE('F');

    object Adapter : ColumnAdapter<GenderEnum, String> {
        override fun encode(value: GenderEnum): String = value.code.toString()
        /**
         * Only the first character is read and the match is case-sensitive, so "Female" gives
         * FEMALE but "female" or an empty value gives MALE.
         */
        override fun decode(databaseValue: String): GenderEnum {
            return fromCode(databaseValue.firstOrNull() ?: MALE.code)
        }
    }

    companion object {
        fun fromCode(code: Char) = entries.find { it.code == code } ?: MALE
    }
}
