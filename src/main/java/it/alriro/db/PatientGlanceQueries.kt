/*
 * Reads and writes PatientGlance rows through SQLDelight, scoped to the user held in LoggedUser.
 * Each read builds a Query whose cursor lambda takes the 13 columns by position and passes them to
 * a caller mapper. Convenience overloads build PatientGlance directly. Gender and attach status go
 * through the adapter's decoders on read and its encoders on write. Reads listen on the
 * PatientGlance, User and Token tables, while insert notifies only PatientGlance after its write.
 * Lookups by id or guid go through two inner Query subclasses that keep their bound arguments for
 * re-runs.
 */
package it.alriro.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

import it.alriro.database.AttachStatusEnum
import it.alriro.database.GenderEnum

/**
 * Generated queries for the PatientGlance table. Every read is limited to rows whose UserId is
 * the Id held in LoggedUser. If LoggedUser is empty, the subquery yields NULL and nothing matches.
 */
public class PatientGlanceQueries(
  driver: SqlDriver,
  private val PatientGlanceAdapter: PatientGlance.Adapter,
) : TransacterImpl(driver) {
  /**
   * Returns the logged-in user's rows that are not detached, sorted by Name then Surname. Cursor
   * positions 0 to 12 follow the SELECT column order, so reordering columns in the SQL means
   * changing every index here. Columns 0 to 2 are asserted non-null, and gender and attach status
   * are decoded only when present. In SQL, NULL != 'detached' is unknown, so rows with a NULL
   * AttachStatus are dropped too. In SQLite ascending order, rows with a NULL Name come first.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    userId: String,
    patientGuid: String,
    updatedAt: Long?,
    fiscalCode: String?,
    practitionerId: String?,
    surname: String?,
    name: String?,
    gender: GenderEnum?,
    notifications: Long?,
    nextAppointmentId: String?,
    nextAppointment: Long?,
    attachStatus: AttachStatusEnum?,
  ) -> T): Query<T> = Query(262987960, arrayOf("PatientGlance", "User", "Token"), driver,
      "PatientGlance.sq", "selectAll", """
  |SELECT PatientGlance.Id, PatientGlance.UserId, PatientGlance.PatientGuid, PatientGlance.UpdatedAt, PatientGlance.FiscalCode, PatientGlance.PractitionerId, PatientGlance.Surname, PatientGlance.Name, PatientGlance.Gender, PatientGlance.Notifications, PatientGlance.NextAppointmentId, PatientGlance.NextAppointment, PatientGlance.AttachStatus FROM PatientGlance
  |WHERE UserId = (SELECT Id FROM LoggedUser) AND AttachStatus != 'detached'
  |ORDER BY Name, Surname
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8)?.let { PatientGlanceAdapter.genderAdapter.decode(it) },
      cursor.getLong(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getString(12)?.let { PatientGlanceAdapter.attachStatusAdapter.decode(it) }
    )
  }

  /**
   * Runs the same query as the generic overload, with a mapper that builds a PatientGlance from
   * the 13 values in order.
   */
  public fun selectAll(): Query<PatientGlance> = selectAll { id, userId, patientGuid, updatedAt,
      fiscalCode, practitionerId, surname, name, gender, notifications, nextAppointmentId,
      nextAppointment, attachStatus ->
    PatientGlance(
      id,
      userId,
      patientGuid,
      updatedAt,
      fiscalCode,
      practitionerId,
      surname,
      name,
      gender,
      notifications,
      nextAppointmentId,
      nextAppointment,
      attachStatus
    )
  }

  /**
   * Counts every row for the logged-in user, including detached rows and rows with a NULL
   * AttachStatus, so the result can exceed the number of rows selectAll returns. COUNT always
   * yields exactly one row, which is why the non-null assertion holds; the count is zero when
   * LoggedUser is empty.
   */
  public fun countAll(): Query<Long> = Query(-585311745, arrayOf("PatientGlance", "User", "Token"),
      driver, "PatientGlance.sq", "countAll", """
  |SELECT COUNT(1) FROM PatientGlance
  |WHERE UserId = (SELECT Id FROM LoggedUser)
  """.trimMargin()) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Matches rows whose Id equals id or whose PatientGuid equals guid, limited to the logged-in
   * user. It can return two rows if id names one patient and guid another. Column mapping is the
   * same as in selectAll.
   */
  public fun <T : Any> selectById(
    id: String,
    guid: String,
    mapper: (
      id: String,
      userId: String,
      patientGuid: String,
      updatedAt: Long?,
      fiscalCode: String?,
      practitionerId: String?,
      surname: String?,
      name: String?,
      gender: GenderEnum?,
      notifications: Long?,
      nextAppointmentId: String?,
      nextAppointment: Long?,
      attachStatus: AttachStatusEnum?,
    ) -> T,
  ): Query<T> = SelectByIdQuery(id, guid) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8)?.let { PatientGlanceAdapter.genderAdapter.decode(it) },
      cursor.getLong(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getString(12)?.let { PatientGlanceAdapter.attachStatusAdapter.decode(it) }
    )
  }

  /**
   * Builds PatientGlance from the generic selectById; the lambda names its first value id_ so it
   * does not shadow the id parameter.
   */
  public fun selectById(id: String, guid: String): Query<PatientGlance> = selectById(id, guid) {
      id_, userId, patientGuid, updatedAt, fiscalCode, practitionerId, surname, name, gender,
      notifications, nextAppointmentId, nextAppointment, attachStatus ->
    PatientGlance(
      id_,
      userId,
      patientGuid,
      updatedAt,
      fiscalCode,
      practitionerId,
      surname,
      name,
      gender,
      notifications,
      nextAppointmentId,
      nextAppointment,
      attachStatus
    )
  }

  /**
   * Works like selectById, but each argument is tried against both Id and PatientGuid, so a caller
   * can pass a key without knowing which kind it is. For example, findByIdOrGuid("a", "b") matches
   * rows with Id "a" or "b" and rows with PatientGuid "a" or "b".
   */
  public fun <T : Any> findByIdOrGuid(
    id: String,
    guid: String,
    mapper: (
      id: String,
      userId: String,
      patientGuid: String,
      updatedAt: Long?,
      fiscalCode: String?,
      practitionerId: String?,
      surname: String?,
      name: String?,
      gender: GenderEnum?,
      notifications: Long?,
      nextAppointmentId: String?,
      nextAppointment: Long?,
      attachStatus: AttachStatusEnum?,
    ) -> T,
  ): Query<T> = FindByIdOrGuidQuery(id, guid) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8)?.let { PatientGlanceAdapter.genderAdapter.decode(it) },
      cursor.getLong(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getString(12)?.let { PatientGlanceAdapter.attachStatusAdapter.decode(it) }
    )
  }

  /**
   * Builds PatientGlance from the generic findByIdOrGuid, with the same id_ naming as selectById.
   */
  public fun findByIdOrGuid(id: String, guid: String): Query<PatientGlance> = findByIdOrGuid(id,
      guid) { id_, userId, patientGuid, updatedAt, fiscalCode, practitionerId, surname, name, gender,
      notifications, nextAppointmentId, nextAppointment, attachStatus ->
    PatientGlance(
      id_,
      userId,
      patientGuid,
      updatedAt,
      fiscalCode,
      practitionerId,
      surname,
      name,
      gender,
      notifications,
      nextAppointmentId,
      nextAppointment,
      attachStatus
    )
  }

  /**
   * Writes one row with INSERT OR REPLACE, so a row that clashes on a unique or primary key is
   * deleted and replaced instead of raising a conflict error. UserId comes from the caller and is
   * not compared with LoggedUser here, so a row written for another user is not returned by the
   * reads in this class.
   */
  public fun insert(glance: PatientGlance) {
    driver.execute(1019335142, """
        |INSERT OR REPLACE INTO PatientGlance (Id, UserId, PatientGuid, UpdatedAt, FiscalCode, PractitionerId, Surname, Name, Gender, Notifications, NextAppointmentId, NextAppointment, AttachStatus) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 13) {
          bindString(0, glance.id)
          bindString(1, glance.userId)
          bindString(2, glance.patientGuid)
          bindLong(3, glance.updatedAt)
          bindString(4, glance.fiscalCode)
          bindString(5, glance.practitionerId)
          bindString(6, glance.surname)
          bindString(7, glance.name)
          // Gender is encoded only when it is non-null; a null gender binds as SQL NULL, which the
          // readers turn back into null.
          bindString(8, glance.gender?.let { PatientGlanceAdapter.genderAdapter.encode(it) })
          bindLong(9, glance.notifications)
          bindString(10, glance.nextAppointmentId)
          bindLong(11, glance.nextAppointment)
          bindString(12, glance.attachStatus?.let { PatientGlanceAdapter.attachStatusAdapter.encode(it) })
        }
    // Runs only after execute returns, so if the write throws, no listener is told. Every read
    // Query in this class listens on PatientGlance, so all of them re-run.
    notifyQueries(1019335142) { emit ->
      emit("PatientGlance")
    }
  }

  /**
   * Keeps id and guid so that execute can bind them again each time the query re-runs after a
   * notification.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    public val guid: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registering on all three tables means a notification for User or Token also refreshes this
     * query, not only changes to PatientGlance.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("PatientGlance", "User", "Token", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("PatientGlance", "User", "Token", listener = listener)
    }

    /**
     * Uses two placeholders: index 0 compares id with Id and index 1 compares guid with
     * PatientGuid.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-437266533, """
    |SELECT PatientGlance.Id, PatientGlance.UserId, PatientGlance.PatientGuid, PatientGlance.UpdatedAt, PatientGlance.FiscalCode, PatientGlance.PractitionerId, PatientGlance.Surname, PatientGlance.Name, PatientGlance.Gender, PatientGlance.Notifications, PatientGlance.NextAppointmentId, PatientGlance.NextAppointment, PatientGlance.AttachStatus FROM PatientGlance
    |WHERE (Id = ? OR PatientGuid = ?)
    |AND UserId = (SELECT Id FROM LoggedUser)
    """.trimMargin(), mapper, 2) {
      bindString(0, id)
      bindString(1, guid)
    }

    /**
     * This label names the .sq file and the query, and it is what printing the Query shows.
     */
    override fun toString(): String = "PatientGlance.sq:selectById"
  }

  /**
   * Has the same structure as SelectByIdQuery, but its SQL has four placeholders instead of two.
   */
  private inner class FindByIdOrGuidQuery<out T : Any>(
    public val id: String,
    public val guid: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("PatientGlance", "User", "Token", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("PatientGlance", "User", "Token", listener = listener)
    }

    /**
     * The four placeholders let each argument be compared with both columns; the bind order below
     * decides which comparison each one fills.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-465280444, """
    |SELECT PatientGlance.Id, PatientGlance.UserId, PatientGlance.PatientGuid, PatientGlance.UpdatedAt, PatientGlance.FiscalCode, PatientGlance.PractitionerId, PatientGlance.Surname, PatientGlance.Name, PatientGlance.Gender, PatientGlance.Notifications, PatientGlance.NextAppointmentId, PatientGlance.NextAppointment, PatientGlance.AttachStatus FROM PatientGlance
    |WHERE (
    |    Id = ? OR PatientGuid = ? OR
    |    Id = ? OR PatientGuid = ?
    |)
    |AND UserId = (SELECT Id FROM LoggedUser)
    """.trimMargin(), mapper, 4) {
      // Indexes 0 and 1 give Id = id and PatientGuid = guid; indexes 2 and 3 swap them to Id =
      // guid and PatientGuid = id.
      bindString(0, id)
      bindString(1, guid)
      bindString(2, guid)
      bindString(3, id)
    }

    override fun toString(): String = "PatientGlance.sq:findByIdOrGuid"
  }
}
