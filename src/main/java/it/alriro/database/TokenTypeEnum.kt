/*
 * Token kinds stored as strings through the SQLDelight Adapter, which writes each entry's code and
 * decodes through fromCode.
 */
package it.alriro.database

import app.cash.sqldelight.ColumnAdapter

/**
 * code is private, so outside this enum it is reached only through Adapter.encode.
 */
enum class TokenTypeEnum(private val code: String) {
    Access(code = "access"),
    Refresh(code = "refresh"),
    EmailReset(code = "email_reset"),

    ; object Adapter: ColumnAdapter<TokenTypeEnum, String> {
        override fun decode(databaseValue: String): TokenTypeEnum {
            return fromCode(databaseValue)
        }

        override fun encode(value: TokenTypeEnum): String {
            return value.code
        }
    }

    companion object {
        fun fromCode(code: String?): TokenTypeEnum {
            return entries.firstOrNull { it.code == code } ?: Access
        }
    }
}
