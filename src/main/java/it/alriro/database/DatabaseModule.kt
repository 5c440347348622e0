/*
 * Defines a Koin module that supplies the database file names under named qualifiers and one
 * shared Database instance. The adapters are declared as factories, and each binds its table's
 * enum-typed columns to the matching enum adapter. The Database single resolves these adapters by
 * type when it is first requested. Resolving it also needs a SqlDriver binding, which this module
 * does not declare.
 */
package it.alriro.database

import app.cash.sqldelight.db.SqlDriver
import it.alriro.Database
import it.alriro.db.PatientGlance
import it.alriro.db.PrescriptionRequest
import it.alriro.db.Token
import it.alriro.db.UserLoginState
import org.koin.core.qualifier.named
import org.koin.dsl.module

val LEGACY_DATABASE_NAME_QUALIFIER = named("LEGACY_DATABASE_NAME")

val DATABASE_NAME_QUALIFIER = named("DATABASE_NAME")

private const val LEGACY_DB_NAME = "LocalDatabase.db3"
private const val DB_NAME = "AlriRo.db3"

fun databaseModule() = module {
    // Both names need qualifiers because two unqualified String singles would collide.
    single(qualifier = LEGACY_DATABASE_NAME_QUALIFIER) {
        LEGACY_DB_NAME
    }

    single(qualifier = DATABASE_NAME_QUALIFIER) {
        DB_NAME
    }

    // Built once on first request, so every consumer shares one Database and driver.
    single {
        Database(
            driver = get<SqlDriver>(),
            patientGlanceAdapter = get<PatientGlance.Adapter>(),
            prescriptionRequestAdapter = get<PrescriptionRequest.Adapter>(),
            tokenAdapter = get<Token.Adapter>(),
            userLoginStateAdapter = get<UserLoginState.Adapter>(),
        )
    }

    factory {
        PatientGlance.Adapter(
            genderAdapter = GenderEnum.Adapter,
            attachStatusAdapter = AttachStatusEnum.Adapter
        )
    }

    factory {
        PrescriptionRequest.Adapter(
            statusAdapter = RequestedPrescriptionStatusEnum.Adapter,
            reasonAdapter = PrescriptionReasonEnum.Adapter,
            prescriptionTypeAdapter = PrescriptionTypeEnum.Adapter
        )
    }

    factory { Token.Adapter(typeAdapter = TokenTypeEnum.Adapter) }

    factory {
        UserLoginState.Adapter(
            stepAdapter = LoginStepEnum.Adapter,
        )
    }
}
