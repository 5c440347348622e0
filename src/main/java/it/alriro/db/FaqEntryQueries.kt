/*
 * Gives access to the FaqEntry table. selectAll builds a Query that watches the "FaqEntry" key.
 * insertOrReplace and deleteByTitle each run one statement and then notify that same key, so the
 * listeners of that Query hear of the change.
 */
package it.alriro.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class FaqEntryQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * All three columns are forced non-null with !!, so a NULL cell throws during mapping.
   */
  public fun <T : Any> selectAll(mapper: (
    Title: String,
    Question: String,
    Answer: String,
  ) -> T): Query<T> = Query(682914625, arrayOf("FaqEntry"), driver, "FaqEntry.sq", "selectAll",
      "SELECT FaqEntry.Title, FaqEntry.Question, FaqEntry.Answer FROM FaqEntry") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!
    )
  }

  public fun selectAll(): Query<FaqEntry> = selectAll { Title, Question, Answer ->
    FaqEntry(
      Title,
      Question,
      Answer
    )
  }

  public fun insertOrReplace(FaqEntry: FaqEntry) {
    driver.execute(945176532,
        """INSERT OR REPLACE INTO FaqEntry (Title, Question, Answer) VALUES (?, ?, ?)""", 3) {
          bindString(0, FaqEntry.title)
          bindString(1, FaqEntry.question)
          bindString(2, FaqEntry.answer)
        }
    notifyQueries(945176532) { emit ->
      emit("FaqEntry")
    }
  }

  /**
   * A title that matches no row deletes nothing and raises no error, yet listeners are still
   * notified.
   */
  public fun deleteByTitle(Title: String) {
    driver.execute(427280978, """DELETE FROM FaqEntry WHERE Title = ?""", 1) {
          bindString(0, Title)
        }
    notifyQueries(427280978) { emit ->
      emit("FaqEntry")
    }
  }
}
