/*
 * Wraps the local tables for the logged user, their tokens and an in-progress login state. Each
 * read comes in two forms. The Sync methods run the query once and return null when no row
 * matches. The Flow methods re-emit on the IO dispatcher whenever the queried tables change. Login
 * state is read only when it is newer than a five-minute cutoff. That cutoff is computed when the
 * query is built.
 */
package it.alriro.repository

import it.alriro.Database
import it.alriro.db.LoggedUser
import it.alriro.db.Token
import it.alriro.db.User
import it.alriro.db.UserLoginState
import it.alriro.networking.dto.PostUserProfileDto
import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToOneOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.Clock
import kotlin.time.Duration.Companion.minutes

class AuthRepository(
    private val database: Database
) {

    fun getLoggedUserFromDbSync(): LoggedUser? =
        database.userQueries.loggedUser().executeAsOneOrNull()

    fun getLoggedUserFromDb(): Flow<LoggedUser?> =
        database.userQueries.loggedUser().asFlow().mapToOneOrNull(Dispatchers.IO)

    fun insertUserLoginState(userLoginState: UserLoginState) = with(database.userLoginStateQueries) {
        insertOrUpdate(
            phone = userLoginState.phone,
            email = userLoginState.email,
            redactedValue = userLoginState.redactedValue,
            hasSkippedEmailSetup = userLoginState.hasSkippedEmailSetup,
            step = userLoginState.step,
        )
    }

    /**
     * The cutoff is fixed at call time. For example, a call at 12:00 passes the epoch milliseconds
     * of 11:55 as the query argument.
     */
    fun getUserLoginStateFromDbSync(): UserLoginState? =
        database.userLoginStateQueries.loginUserData(
            Clock.System.now().minus(USER_LOGIN_STATUS_EXPIRATION).toEpochMilliseconds()
        )
            .executeAsOneOrNull()

    /**
     * The cutoff is captured once, when this Flow is built. A long-lived collector therefore keeps
     * the same boundary instead of one that moves forward with the clock.
     */
    fun getUserLoginStateFromDb(): Flow<UserLoginState?> =
        database.userLoginStateQueries.loginUserData(
            Clock.System.now().minus(USER_LOGIN_STATUS_EXPIRATION).toEpochMilliseconds()
        )
            .asFlow()
            .mapToOneOrNull(Dispatchers.IO)


    /**
     * The row is chosen by the value passed in, not by reading the current state first.
     */
    fun deleteLatestUserLoginState(stateToDelete: Long) =
        database.userLoginStateQueries.deleteLatest(stateToDelete)

    fun getLoggedUserTokenFromDbSync(): Token? =
        database.tokenQueries.getValidAccessToken().executeAsOneOrNull()

    fun getTokenForEmailResetFromDbSync(): Token? =
        database.tokenQueries.getTokenForEmailReset().executeAsOneOrNull()

    /**
     * User and token are written in one transaction. A failure inserting either one leaves neither
     * stored.
     */
    fun persistLoggedUser(user: User, token: Token) = with(database) {
        transaction {
            userQueries.insert(user)
            tokenQueries.insert(token)
        }
    }

    fun persistUser(user: User) {
        database.userQueries.insert(user)
    }

    fun markEmailAsVerified() {
        database.userQueries.markEmailAsVerified()
    }

    fun updateUnverifiedEmail(unverifiedEmail: String) = with(database.userQueries) {
        updateUnverifiedEmail(unverifiedEmail)
    }

    fun updateUserPractitioner(practitionerId: String) = with(database.userQueries) {
        updateUserPractitioner(practitionerId)
    }

    fun updateUserProfile(postUserProfileDto: PostUserProfileDto) = with(database.userQueries) {
        updateUserProfile(
            name = postUserProfileDto.name,
            surname = postUserProfileDto.surname,
            fiscalCode = postUserProfileDto.fiscalCode,
            gender = postUserProfileDto.gender,
        )
    }

    /**
     * This passes only the user id, token value and expiry on to the query.
     */
    fun convertEmailResetToken(token: Token) = with(database.tokenQueries) {
        convertEmailResetToken(
            userId = token.userId,
            token = token.token,
            expireAt = token.expireAt
        )
    }

    companion object {
        /**
         * This is the maximum age of a login state that the readers above will return.
         */
        private val USER_LOGIN_STATUS_EXPIRATION = 5.minutes
    }

}
