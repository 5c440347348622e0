/*
 * Holds one token row, and its Adapter carries the converter for the enum Type column.
 */
package it.alriro.db

import app.cash.sqldelight.ColumnAdapter
import it.alriro.database.TokenTypeEnum

data class Token (
    val userId: String,
    val type: TokenTypeEnum?,
    val token: String?,
    val expireAt: Long?
) {
    class Adapter(
        val typeAdapter: ColumnAdapter<TokenTypeEnum, String>
    )
}
