package it.alriro.auth

import it.alriro.AppTest
import it.alriro.Database
import it.alriro.home.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class LoginTest : AppTest() {
    @Test
    fun logsInWithPhoneAndCode() {
        signIn()
        val db = koin<Database>()
        assertEquals("usr-1", db.userQueries.loggedUser().executeAsOne().id)
        assertEquals("usr-1", db.tokenQueries.getValidAccessToken().executeAsOne().userId)
        val home = launch(HomeActivity::class.java)
        idle()
        assertFalse(home.isFinishing)
    }
}
