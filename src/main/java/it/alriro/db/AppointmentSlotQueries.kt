/*
 * Runs the SQL for the AppointmentSlot table through a SqlDriver: a read filtered by deadline
 * type, an insert, and a delete of every row. The read returns a live Query whose mapper turns
 * each cursor row, by column index, into a caller-built value or an AppointmentSlot. Both writes
 * notify under the table name AppointmentSlot, which is the name the read query listens on, so
 * listeners re-run after any write.
 */
package it.alriro.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class AppointmentSlotQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Column indexes 0 to 4 follow the SELECT order in SelectAllByTypeQuery. Every column is forced
   * non-null with !!, so a NULL in any of them throws while mapping.
   */
  public fun <T : Any> selectAllByType(deadlineTypeId: String, mapper: (
    id: String,
    parent_slot_id: String,
    deadline_type_id: String,
    start_at: Long,
    end_at: Long,
  ) -> T): Query<T> = SelectAllByTypeQuery(deadlineTypeId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  public fun selectAllByType(deadlineTypeId: String): Query<AppointmentSlot> = selectAllByType(deadlineTypeId) {
      Id, ParentSlotId, DeadlineTypeId, StartAt, EndAt ->
    AppointmentSlot(
      Id,
      ParentSlotId,
      DeadlineTypeId,
      StartAt,
      EndAt
    )
  }

  public fun insert(AppointmentSlot: AppointmentSlot) {
    driver.execute(1184318090,
        """INSERT INTO AppointmentSlot (Id, ParentSlotId, DeadlineTypeId, StartAt, EndAt) VALUES (?, ?, ?, ?, ?)""", 5) {
          bindString(0, AppointmentSlot.id)
          bindString(1, AppointmentSlot.parentSlotId)
          bindString(2, AppointmentSlot.deadlineTypeId)
          bindLong(3, AppointmentSlot.startAt)
          bindLong(4, AppointmentSlot.endAt)
        }
    // The same identifier passed to execute is passed here. Emitting the table name wakes every
    // listener registered under AppointmentSlot, such as a live selectAllByType query.
    notifyQueries(1184318090) { emit ->
      emit("AppointmentSlot")
    }
  }

  public fun dropAll() {
    // There are zero parameters, so there is no binder, and rows of every deadline type are
    // removed.
    driver.execute(-1972292991, """DELETE FROM AppointmentSlot""", 0)
    notifyQueries(-1972292991) { emit ->
      emit("AppointmentSlot")
    }
  }

  /**
   * This query gets its own class because it takes a parameter. deadlineTypeId is bound at index 0
   * each time execute runs, so a re-run after a notification filters on the same type.
   */
  private inner class SelectAllByTypeQuery<out T : Any>(
    public val deadlineTypeId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AppointmentSlot", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AppointmentSlot", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1707439845,
        """SELECT AppointmentSlot.Id, AppointmentSlot.ParentSlotId, AppointmentSlot.DeadlineTypeId, AppointmentSlot.StartAt, AppointmentSlot.EndAt FROM AppointmentSlot WHERE DeadlineTypeId = ?""",
        mapper, 1) {
      bindString(0, deadlineTypeId)
    }

    override fun toString(): String = "AppointmentSlot.sq:selectAllByType"
  }
}
