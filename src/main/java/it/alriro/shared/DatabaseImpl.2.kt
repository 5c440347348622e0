package it.alriro.shared

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import it.alriro.Database
import it.alriro.db.PatientGlance
import it.alriro.db.PrescriptionRequest
import it.alriro.db.Token
import it.alriro.db.UserLoginState

import kotlin.reflect.KClass

/**
 * Gives callers the generated schema through Database::class.
 */
internal val KClass<Database>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = DatabaseImpl.Schema

/**
 * Builds the database with one adapter per table type, passed through in this order.
 */
internal fun KClass<Database>.newInstance(
  driver: SqlDriver,
  PatientGlanceAdapter: PatientGlance.Adapter,
  PrescriptionRequestAdapter: PrescriptionRequest.Adapter,
  TokenAdapter: Token.Adapter,
  UserLoginStateAdapter: UserLoginState.Adapter,
): Database = DatabaseImpl(driver, PatientGlanceAdapter, PrescriptionRequestAdapter, TokenAdapter,
    UserLoginStateAdapter)
