/*
 * Reads and writes a UserLoginState table through a SQLDelight driver, converting the Step column
 * with the adapter passed in. insertOrUpdate runs an update and then a conditional insert in one
 * transaction. If the newest row already has the given step, that row is refreshed; otherwise a
 * new row is appended. deleteLatest removes the newest rows. loginUserData gives an observable
 * query for the newest row past a cutoff, and every write notifies listeners registered on the
 * table name so that query re-runs.
 */
package it.alriro.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import it.alriro.database.LoginStepEnum

public class UserLoginStateQueries(
  driver: SqlDriver,
  private val UserLoginStateAdapter: UserLoginState.Adapter
) : TransacterImpl(driver) {
  /**
   * Columns reach the mapper in SELECT order; Timestamp, Step and HasSkippedEmailSetup are read
   * with !!, so a null in any of them throws.
   */
  public fun <T : Any> loginUserData(expiration_timestamp: Long, mapper: (
    Timestamp: Long,
    Step: LoginStepEnum,
    Phone: String?,
    Email: String?,
    RedactedValue: String?,
    HasSkippedEmailSetup: Boolean
  ) -> T): Query<T> = LoginUserDataQuery(expiration_timestamp) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      UserLoginStateAdapter.stepAdapter.decode(cursor.getString(1)!!),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getBoolean(5)!!
    )
  }

  public fun loginUserData(expiration_timestamp: Long): Query<UserLoginState> =
      loginUserData(expiration_timestamp) { Timestamp, Step, Phone, Email, RedactedValue,
          HasSkippedEmailSetup ->
    UserLoginState(
      Timestamp,
      Step,
      Phone,
      Email,
      RedactedValue,
      HasSkippedEmailSetup
    )
  }

  /**
   * stateToDelete is a row count bound to LIMIT: 2 deletes the two newest rows and 0 deletes none.
   */
  public fun deleteLatest(stateToDelete: Long): Unit {
    driver.execute(1081521069, """
        |DELETE FROM UserLoginState
        |WHERE Timestamp IN (SELECT Timestamp FROM UserLoginState ORDER BY Timestamp DESC LIMIT ?)
        """.trimMargin(), 1) {
          bindLong(0, stateToDelete)
        }
    notifyQueries(1081521069) { emit ->
      emit("UserLoginState")
    }
  }

  public fun insertOrUpdate(
    phone: String?,
    email: String?,
    redactedValue: String?,
    hasSkippedEmailSetup: Boolean,
    step: LoginStepEnum,
  ): Unit {
    transaction {
      // Only matches when the newest row's step equals the given step, and sets its Timestamp to
      // the current epoch milliseconds: whole seconds times 1000 plus the millisecond part of %f,
      // e.g. "12.345" gives 12345 % 1000 = 345.
      driver.execute(-1381467663, """
          |WITH last_row AS (
          |    SELECT Timestamp, Step FROM UserLoginState ORDER BY Timestamp DESC LIMIT 1
          |)
          |UPDATE UserLoginState
          |SET Timestamp = strftime('%s', 'now') * 1000 + CAST(strftime('%f', 'now') * 1000 AS INTEGER) % 1000,
          |    Phone = ?,
          |    Email = ?,
          |    RedactedValue = ?,
          |    HasSkippedEmailSetup = ?
          |WHERE Timestamp = (
          |    SELECT Timestamp FROM last_row WHERE last_row.Step = ?
          |)
          """.trimMargin(), 5) {
            bindString(0, phone)
            bindString(1, email)
            bindString(2, redactedValue)
            bindBoolean(3, hasSkippedEmailSetup)
            bindString(4, UserLoginStateAdapter.stepAdapter.encode(step))
          }
      // Skipped when the newest row has this step, which after the update above is still that
      // refreshed row. The new Timestamp is the larger of now and the previous maximum plus one,
      // so with a maximum of 5000 and now at 4990 it becomes 5001; on an empty table the maximum
      // is 0.
      driver.execute(-1381467662, """
          |WITH last_row AS (
          |    SELECT Timestamp, Step FROM UserLoginState ORDER BY Timestamp DESC LIMIT 1
          |)
          |INSERT INTO UserLoginState (Timestamp, Step, Phone, Email, RedactedValue, HasSkippedEmailSetup)
          |SELECT MAX(strftime('%s', 'now') * 1000 + CAST(strftime('%f', 'now') * 1000 AS INTEGER) % 1000, COALESCE((SELECT MAX(Timestamp) FROM UserLoginState), 0) + 1), ?, ?, ?, ?, ?
          |WHERE (SELECT COUNT(*) FROM last_row WHERE Step = ?) = 0
          """.trimMargin(), 6) {
            // The encoded step is bound twice, as the inserted Step value and for the WHERE
            // comparison.
            val _step = UserLoginStateAdapter.stepAdapter.encode(step)
            bindString(0, _step)
            bindString(1, phone)
            bindString(2, email)
            bindString(3, redactedValue)
            bindBoolean(4, hasSkippedEmailSetup)
            bindString(5, _step)
          }
    }
    // Runs after the transaction block returns, so listeners are told once for both statements.
    notifyQueries(1299119680) { emit ->
      emit("UserLoginState")
    }
  }

  private inner class LoginUserDataQuery<out T : Any>(
    public val expiration_timestamp: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("UserLoginState", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("UserLoginState", listener = listener)
    }

    /**
     * Yields at most one row, the newest whose Timestamp is strictly greater than the cutoff; it
     * is empty when every row is at or below it.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1776008861, "SELECT UserLoginState.Timestamp, UserLoginState.Step, UserLoginState.Phone, UserLoginState.Email, UserLoginState.RedactedValue, UserLoginState.HasSkippedEmailSetup FROM UserLoginState WHERE Timestamp > ? ORDER BY Timestamp DESC LIMIT 1", mapper, 1) {
      bindLong(0, expiration_timestamp)
    }

    override fun toString(): String = "UserLoginState.sq:loginUserData"
  }
}
