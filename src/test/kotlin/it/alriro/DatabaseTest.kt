package it.alriro

import it.alriro.database.TokenTypeEnum
import it.alriro.db.Token
import it.alriro.db.User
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
        assertNull(database.userQueries.loggedUser().executeAsOneOrNull())

        database.tokenQueries.insert(Token("u1", TokenTypeEnum.Access, "tok", System.currentTimeMillis() + 60_000))
        assertEquals("tok", database.tokenQueries.getValidAccessToken().executeAsOne().token)
        assertEquals("anna@example.org", database.userQueries.loggedUser().executeAsOne().email)

        database.tokenQueries.deleteAccessToken()
        assertNull(database.userQueries.loggedUser().executeAsOneOrNull())
    }
}
