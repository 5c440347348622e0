/*
 * Reads and writes Token rows through a SqlDriver. The two queries build results through mapper
 * lambdas, and the three writes change rows and then notify listeners on "Token" so dependent
 * queries re-run. The shared Token.Adapter converts Type between TokenTypeEnum and its stored
 * string.
 */
package it.alriro.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver
import it.alriro.database.TokenTypeEnum

public class TokenQueries(
  driver: SqlDriver,
  private val TokenAdapter: Token.Adapter,
) : TransacterImpl(driver) {
  /**
   * Column 0 is forced non-null, so a row with a null UserId throws. Type is decoded only when
   * present, and LIMIT 1 yields at most one row.
   */
  public fun <T : Any> getValidAccessToken(mapper: (
    UserId: String,
    Type: TokenTypeEnum?,
    Token: String?,
    ExpireAt: Long?,
  ) -> T): Query<T> = Query(-398076446, arrayOf("Token"), driver, "Token.sq",
      "getValidAccessToken", "SELECT t.UserId, t.Type, t.Token, t.ExpireAt FROM ValidAccessToken t LIMIT 1"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)?.let { TokenAdapter.typeAdapter.decode(it) },
      cursor.getString(2),
      cursor.getLong(3)
    )
  }

  public fun getValidAccessToken(): Query<Token> = getValidAccessToken { UserId, Type, Token_,
      ExpireAt ->
    Token(
      UserId,
      Type,
      Token_,
      ExpireAt
    )
  }

  /**
   * COALESCE treats a null Token as empty, so only non-empty 'email_reset' tokens pass. ExpireAt
   * must also be later than now in milliseconds, so 1,700 seconds becomes 1,700,000.
   */
  public fun <T : Any> getTokenForEmailReset(mapper: (
    UserId: String,
    Type: TokenTypeEnum?,
    Token: String?,
    ExpireAt: Long?,
  ) -> T): Query<T> = Query(369637772, arrayOf("Token"), driver, "Token.sq",
      "getTokenForEmailReset", """
      |SELECT t.UserId, t.Type, t.Token, t.ExpireAt FROM Token t
      |WHERE COALESCE(t.Token, '') <> ''
      |AND t.ExpireAt > (strftime('%s', 'now') * 1000)
      |AND t.Type = 'email_reset'
      |LIMIT 1
      """.trimMargin()
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)?.let { TokenAdapter.typeAdapter.decode(it) },
      cursor.getString(2),
      cursor.getLong(3)
    )
  }

  public fun getTokenForEmailReset(): Query<Token> = getTokenForEmailReset { UserId, Type, Token_,
      ExpireAt ->
    Token(
      UserId,
      Type,
      Token_,
      ExpireAt
    )
  }

  /**
   * A row that collides on a unique constraint is replaced rather than failing, and a null type
   * binds NULL.
   */
  public fun insert(token: Token) {
    driver.execute(-477665594,
        """INSERT OR REPLACE INTO Token (UserId, Type, Token, ExpireAt) VALUES (?, ?, ?, ?)""",
        4) {
      bindString(0, token.userId)
      bindString(1, token.type?.let { TokenAdapter.typeAdapter.encode(it) })
      bindString(2, token.token)
      bindLong(3, token.expireAt)
    }
    notifyQueries(-477665594) { emit ->
      emit("Token")
    }
  }

  public fun deleteAccessToken() {
    // If the subquery finds no row, UserId = NULL matches nothing and nothing is deleted.
    driver.execute(-976122339,
        """DELETE FROM Token WHERE Type = 'access' AND UserId = (SELECT UserId FROM ValidAccessToken)""",
        0)
    notifyQueries(-976122339) { emit ->
      emit("Token")
    }
  }

  public fun convertEmailResetToken(
    userId: String,
    token: String?,
    expireAt: Long?,
  ) {
    // The delete and insert commit together. Deleting first clears the user's old access and
    // email_reset rows before the new access row is written.
    transaction {
      driver.execute(-1439076815,
          """DELETE FROM Token WHERE Type IN ('access', 'email_reset') AND UserId = ?""", 1) {
        bindString(0, userId)
      }
      driver.execute(-1439076814,
          """INSERT OR REPLACE INTO Token VALUES (?, 'access', ?, ?)""", 3) {
        bindString(0, userId)
        bindString(1, token)
        bindLong(2, expireAt)
      }
    }
    notifyQueries(1982857856) { emit ->
      emit("Token")
    }
  }
}
