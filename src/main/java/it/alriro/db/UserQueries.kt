/*
 * Reads and writes the User table and reads LoggedUser, all through the SqlDriver that
 * TransacterImpl holds. Reads return SQLDelight Query objects that map each cursor row by position
 * onto a caller's mapper, or onto User or LoggedUser. selectById re-runs on User changes and
 * loggedUser on User or Token changes. Each write runs its statement and then calls notifyQueries
 * with the tables it touched, so watching queries refresh. The updates target the first Id in
 * LoggedUser, and truncateAllTables empties nineteen tables in one transaction.
 */
package it.alriro.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class UserQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Wraps a SelectByIdQuery whose mapper reads the twelve columns by index, in the order
   * SelectByIdQuery.execute selects them. Id at index 0 is asserted non-null with !!, and the
   * others may be null, so the column order must be changed in both places together.
   */
  public fun <T : Any> selectById(userId: String, mapper: (
    Id: String,
    Name: String?,
    Surname: String?,
    FiscalCode: String?,
    Phone: String?,
    Gender: String?,
    PractitionerId: String?,
    AttachedPatients: Boolean?,
    PrivacyConsent: Boolean?,
    UnverifiedEmail: String?,
    Email: String?,
    EmailVerifiedAt: Long?,
  ) -> T): Query<T> = SelectByIdQuery(userId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getBoolean(7),
      cursor.getBoolean(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11)
    )
  }

  /**
   * Builds a User from the twelve values in the same order, so User's constructor order must match
   * this list.
   */
  public fun selectById(userId: String): Query<User> = selectById(userId) { Id, Name, Surname,
      FiscalCode, Phone, Gender, PractitionerId, AttachedPatients, PrivacyConsent, UnverifiedEmail,
      Email, EmailVerifiedAt ->
    User(
      Id,
      Name,
      Surname,
      FiscalCode,
      Phone,
      Gender,
      PractitionerId,
      AttachedPatients,
      PrivacyConsent,
      UnverifiedEmail,
      Email,
      EmailVerifiedAt
    )
  }

  /**
   * The array names the tables whose notifications re-run this query, User and Token. Columns 0 to
   * 11 map as in selectById, and Token is read at index 12.
   */
  public fun <T : Any> loggedUser(mapper: (
    Id: String,
    Name: String?,
    Surname: String?,
    FiscalCode: String?,
    Phone: String?,
    Gender: String?,
    PractitionerId: String?,
    AttachedPatients: Boolean?,
    PrivacyConsent: Boolean?,
    UnverifiedEmail: String?,
    Email: String?,
    EmailVerifiedAt: Long?,
    Token: String?,
  ) -> T): Query<T> = Query(-1169548480, arrayOf("User", "Token"), driver, "User.sq", "loggedUser",
      """
      |SELECT LoggedUser.Id, LoggedUser.Name, LoggedUser.Surname, LoggedUser.FiscalCode, LoggedUser.Phone, LoggedUser.Gender, LoggedUser.PractitionerId, LoggedUser.AttachedPatients, LoggedUser.PrivacyConsent, LoggedUser.UnverifiedEmail, LoggedUser.Email, LoggedUser.EmailVerifiedAt, LoggedUser.Token FROM LoggedUser
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getBoolean(7),
      cursor.getBoolean(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getString(12)
    )
  }

  public fun loggedUser(): Query<LoggedUser> = loggedUser { Id, Name, Surname, FiscalCode, Phone,
      Gender, PractitionerId, AttachedPatients, PrivacyConsent, UnverifiedEmail, Email,
      EmailVerifiedAt, Token ->
    LoggedUser(
      Id,
      Name,
      Surname,
      FiscalCode,
      Phone,
      Gender,
      PractitionerId,
      AttachedPatients,
      PrivacyConsent,
      UnverifiedEmail,
      Email,
      EmailVerifiedAt,
      Token
    )
  }

  /**
   * With INSERT OR REPLACE, a row that conflicts on a unique key is replaced, so every column is
   * overwritten, including those null in user. Bind indices are zero-based and follow the column
   * list, and 12 is the placeholder count.
   */
  public fun insert(user: User) {
    driver.execute(1449097996, """
        |INSERT OR REPLACE INTO User (Id, Name, Surname, FiscalCode, Phone, Gender, PractitionerId, AttachedPatients, PrivacyConsent, UnverifiedEmail, Email, EmailVerifiedAt) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 12) {
          bindString(0, user.id)
          bindString(1, user.name)
          bindString(2, user.surname)
          bindString(3, user.fiscalCode)
          bindString(4, user.phone)
          bindString(5, user.gender)
          bindString(6, user.practitionerId)
          bindBoolean(7, user.attachedPatients)
          bindBoolean(8, user.privacyConsent)
          bindString(9, user.unverifiedEmail)
          bindString(10, user.email)
          bindLong(11, user.emailVerifiedAt)
        }
    // Runs after the insert so that User listeners, including selectById and loggedUser, re-query
    // and see the new row.
    notifyQueries(1449097996) { emit ->
      emit("User")
    }
  }

  /**
   * If LoggedUser has no rows, the subquery yields NULL and Id = NULL matches nothing. The update
   * then changes no row, but User listeners are still notified.
   */
  public fun updateUnverifiedEmail(unverifiedEmail: String?) {
    driver.execute(836196095,
        """
        |UPDATE User SET
        |    UnverifiedEmail = ?
        |WHERE Id = (SELECT Id FROM LoggedUser LIMIT 1)
        """.trimMargin(), 1) {
          bindString(0, unverifiedEmail)
        }
    notifyQueries(836196095) { emit ->
      emit("User")
    }
  }

  /**
   * A null argument clears PractitionerId for the logged user's row.
   */
  public fun updateUserPractitioner(practitionerId: String?) {
    driver.execute(1298444225,
        """
        |UPDATE User SET
        |    PractitionerId = ?
        |WHERE Id = (SELECT Id FROM LoggedUser LIMIT 1)
        """.trimMargin(), 1) {
          bindString(0, practitionerId)
        }
    notifyQueries(1298444225) { emit ->
      emit("User")
    }
  }

  /**
   * Email takes LoggedUser's UnverifiedEmail and UnverifiedEmail is cleared. EmailVerifiedAt is
   * strftime's Unix seconds times 1000, so 1000 s becomes 1000000 ms. No values are bound, hence
   * the count 0.
   */
  public fun markEmailAsVerified() {
    driver.execute(604100054, """
        |UPDATE User SET
        |    Email = (SELECT UnverifiedEmail FROM LoggedUser LIMIT 1),
        |    EmailVerifiedAt = (strftime('%s', 'now') * 1000),
        |    UnverifiedEmail = NULL
        |WHERE Id = (SELECT Id FROM LoggedUser LIMIT 1)
        """.trimMargin(), 0)
    notifyQueries(604100054) { emit ->
      emit("User")
    }
  }

  /**
   * All four columns are written together, so a null argument stores NULL and does not keep the
   * old value.
   */
  public fun updateUserProfile(
    name: String?,
    surname: String?,
    fiscalCode: String?,
    gender: String?,
  ) {
    driver.execute(1734908066,
        """
        |UPDATE User SET
        |    Name = ?,
        |    Surname = ?,
        |    FiscalCode = ?,
        |    Gender = ?
        |WHERE Id = (SELECT Id FROM LoggedUser LIMIT 1)
        """.trimMargin(), 4) {
          bindString(0, name)
          bindString(1, surname)
          bindString(2, fiscalCode)
          bindString(3, gender)
        }
    notifyQueries(1734908066) { emit ->
      emit("User")
    }
  }

  public fun truncateAllTables() {
    // If a DELETE throws, the transaction rolls back the deletes already run, and notifyQueries
    // below is not reached.
    transaction {
      driver.execute(668972766, """DELETE FROM AppointmentRequest""", 0)
      driver.execute(668972767, """DELETE FROM Attachment""", 0)
      driver.execute(668972768, """DELETE FROM Certificate""", 0)
      driver.execute(668972769, """DELETE FROM ClinicConfigs""", 0)
      driver.execute(668972770, """DELETE FROM Config""", 0)
      driver.execute(668972771, """DELETE FROM Content""", 0)
      driver.execute(668972772, """DELETE FROM Drug""", 0)
      driver.execute(668972773, """DELETE FROM FaqEntry""", 0)
      driver.execute(668972774, """DELETE FROM PatientConfiguration""", 0)
      driver.execute(668972775, """DELETE FROM PatientGlance""", 0)
      driver.execute(-736680655, """DELETE FROM PractitionerConfigs""", 0)
      driver.execute(-736680654, """DELETE FROM PrescriptionRequest""", 0)
      driver.execute(-736680653, """DELETE FROM SpecialMessage""", 0)
      driver.execute(-736680652, """DELETE FROM SummaryInfo""", 0)
      driver.execute(-736680651, """DELETE FROM SummaryInfoCell""", 0)
      driver.execute(-736680650, """DELETE FROM Token""", 0)
      driver.execute(-736680649, """DELETE FROM User""", 0)
      driver.execute(-736680648, """DELETE FROM UserLoginState""", 0)
      driver.execute(-736680647, """DELETE FROM Visit""", 0)
    }
    // Emits every cleared table so that any query watching one of them refreshes. This list has to
    // stay in step with the DELETE statements above.
    notifyQueries(1278906989) { emit ->
      emit("AppointmentRequest")
      emit("Attachment")
      emit("Certificate")
      emit("ClinicConfigs")
      emit("Config")
      emit("Content")
      emit("Drug")
      emit("FaqEntry")
      emit("PatientConfiguration")
      emit("PatientGlance")
      emit("PractitionerConfigs")
      emit("PrescriptionRequest")
      emit("SpecialMessage")
      emit("SummaryInfo")
      emit("SummaryInfoCell")
      emit("Token")
      emit("User")
      emit("UserLoginState")
      emit("Visit")
    }
  }

  /**
   * Holds userId and binds it again on every execution, so re-runs triggered by a User
   * notification look up the same id.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val userId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("User", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("User", listener = listener)
    }

    /**
     * The single placeholder receives userId, and the column order here is the one the mapper in
     * selectById relies on.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(950566337,
        """SELECT User.Id, User.Name, User.Surname, User.FiscalCode, User.Phone, User.Gender, User.PractitionerId, User.AttachedPatients, User.PrivacyConsent, User.UnverifiedEmail, User.Email, User.EmailVerifiedAt FROM User WHERE Id = ?""",
        mapper, 1) {
      bindString(0, userId)
    }

    override fun toString(): String = "User.sq:selectById"
  }
}
