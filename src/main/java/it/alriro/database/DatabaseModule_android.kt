/*
 * Builds the Koin module that supplies one shared SqlDriver on Android. The driver opens the
 * database file named by the qualified String binding, using the generated schema. It is wrapped
 * in a query-logging driver only when BuildConfiguration reports a debug build.
 */
package it.alriro.database

import android.content.Context
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import app.cash.sqldelight.logs.LogSqliteDriver
import co.touchlab.kermit.BaseLogger
import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import it.alriro.Database
import it.alriro.config.BuildConfiguration
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

fun androidDatabaseModule() = module {
    single<SqlDriver> {
        val configuration = get<BuildConfiguration>()
        val driver: SqlDriver = AndroidSqliteDriver(
            Database.Companion.schema,
            get<Context>(),
            get<String>(DATABASE_NAME_QUALIFIER)
        )
        // In debug builds every SQL statement is logged
        if (configuration.isDebug) {
            // A Logger is resolved again for each logged statement, with "[QUERY]" passed as its
            // parameter.
            LogSqliteDriver(driver) { log ->
                get<Logger> { parametersOf("[QUERY]") }.d(log)
            }
        } else {
            driver
        }
    }
}
