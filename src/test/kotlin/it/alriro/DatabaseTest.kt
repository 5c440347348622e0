/*
 * Checks stored user and token rows and login steps through the generated Database and
 * AuthRepository. loggedUser returns a user only once a valid access token exists for it, and
 * deleting that token hides the user again. The second test stores two login steps back to back
 * and expects the later one to be read back.
 */
package it.alriro

import it.alriro.database.LoginStepEnum
import it.alriro.database.TokenTypeEnum
import it.alriro.db.Token
import it.alriro.db.User
import it.alriro.db.UserLoginState
import it.alriro.repository.AuthRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DatabaseTest : AppTest() {
    @Test
    fun userAndTokenAreWrittenAndReadBack() {
        val database = koin<Database>()
        database.userQueries.insert(
            User("u1", "Anna", "Rossi", null, "+393331234567", null, null, true, true, null, "anna@example.org", null)
        )
        // A user row alone is not enough: without a token, loggedUser finds nothing.
        assertNull(database.userQueries.loggedUser().executeAsOneOrNull())

        // The expiry is one minute ahead, so getValidAccessToken counts the token as current.
        database.tokenQueries.insert(Token("u1", TokenTypeEnum.Access, "tok", System.currentTimeMillis() + 60_000))
        assertEquals("tok", database.tokenQueries.getValidAccessToken().executeAsOne().token)
        assertEquals("anna@example.org", database.userQueries.loggedUser().executeAsOne().email)

        database.tokenQueries.deleteAccessToken()
        // Only the token was deleted, yet the user no longer counts as logged in.
        assertNull(database.userQueries.loggedUser().executeAsOneOrNull())
    }

    @Test
    fun loginStepsTakenWithinOneSecondAreBothStored() {
        val repository = koin<AuthRepository>()
        // Both rows pass id 0 and are written within the same second; the read below must return
        // the second step, not the first.
        repository.insertUserLoginState(UserLoginState(0, LoginStepEnum.Login, "3331234567", null, null, false))
        repository.insertUserLoginState(UserLoginState(0, LoginStepEnum.OtpForSmsLogin, "3331234567", null, null, false))
        assertEquals(LoginStepEnum.OtpForSmsLogin, repository.getUserLoginStateFromDbSync()!!.step)
    }
}
