package it.alriro.db

import app.cash.sqldelight.ColumnAdapter
import it.alriro.database.TokenTypeEnum

/**
 * ExpireAt is compared in epoch milliseconds by the email-reset query.
 */
data class Token (
    val UserId: String,
    val Type: TokenTypeEnum?,
    val Token: String?,
    val ExpireAt: Long?
) {
    class Adapter(
        val TypeAdapter: ColumnAdapter<TokenTypeEnum, String>
    )
}
