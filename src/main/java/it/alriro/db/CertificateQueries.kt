/*
 * Reads and writes Certificate rows through a SQLDelight driver. selectAll returns a
 * SelectAllQuery that runs its SELECT only when executed and listens on the Certificate table.
 * insert writes a row and then notifies that table, so listening queries re-run.
 */
package it.alriro.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class CertificateQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads the seven columns in SELECT order. The !! on column 0 holds because the WHERE clause
   * only matches rows equal to a non-null PatientGuid.
   */
  public fun <T : Any> selectAll(PatientGuid: String, mapper: (
    PatientGuid: String,
    CertificateType: String?,
    Category: String?,
    IsCustom: Boolean?,
    Description: String?,
    Explanation: String?,
    FormDataBlobbed: String?,
  ) -> T): Query<T> = SelectAllQuery(PatientGuid) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getBoolean(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)
    )
  }

  /**
   * Maps each row straight into a Certificate.
   */
  public fun selectAll(PatientGuid: String): Query<Certificate> = selectAll(PatientGuid) { PatientGuid_, CertificateType, Category, IsCustom, Description, Explanation, FormDataBlobbed ->
    Certificate(
      PatientGuid_,
      CertificateType,
      Category,
      IsCustom,
      Description,
      Explanation,
      FormDataBlobbed
    )
  }

  public fun insert(Certificate: Certificate) {
    // INSERT OR REPLACE replaces a row that collides on a unique key rather than failing.
    driver.execute(-1_183_216_540, """
        |INSERT OR REPLACE INTO Certificate (PatientGuid, CertificateType, Category, IsCustom, Description, Explanation, FormDataBlobbed) VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          bindString(0, Certificate.patientGuid)
          bindString(1, Certificate.certificateType)
          bindString(2, Certificate.category)
          bindBoolean(3, Certificate.isCustom)
          bindString(4, Certificate.description)
          bindString(5, Certificate.explanation)
          bindString(6, Certificate.formDataBlobbed)
        }
    // Uses the same identifier as the execute call; skipping it would leave listening queries
    // stale.
    notifyQueries(-1_183_216_540) { emit ->
      emit("Certificate")
    }
  }

  /**
   * Listeners attach by table name, not by guid, so any insert re-notifies every instance whatever
   * its PatientGuid.
   */
  private inner class SelectAllQuery<out T : Any>(
    public val PatientGuid: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Certificate", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Certificate", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_738_789_510, """
    |SELECT Certificate.PatientGuid, Certificate.CertificateType, Certificate.Category, Certificate.IsCustom, Certificate.Description, Certificate.Explanation, Certificate.FormDataBlobbed FROM Certificate WHERE PatientGuid = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, PatientGuid)
    }

    override fun toString(): String = "Certificate.sq:selectAll"
  }
}
