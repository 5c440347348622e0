/*
 * Runs AuthHttpService against real HTTP endpoints: one success path through code request, login
 * and user info, then the mapping of 400, 401 and 503 responses to HttpResult variants. The first
 * test reads the issued code back from ClinicServer.lastCode, so the code request must finish
 * before login. The 401 test first stores a logged user with a token the server does not know. It
 * then checks two cases: a 401 on the login call leaves that session alone, while a 401 on the
 * Bearer getUserInfo call clears token and user and broadcasts TokenProvider.ACTION_UNAUTHORIZED.
 * The 503 test points the alriro.baseUrl system property at a throwaway JDK HttpServer.
 */
package it.alriro

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.sun.net.httpserver.HttpServer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import it.alriro.database.TokenTypeEnum
import it.alriro.db.Token
import it.alriro.db.User
import it.alriro.networking.HttpResult
import it.alriro.networking.TokenProvider
import it.alriro.networking.dto.LoginRequestDto
import it.alriro.networking.dto.RequestValidationCodeRequestDto
import it.alriro.networking.service.AuthHttpService
import it.alriro.repository.AuthRepository
import it.alriro.stubserver.ClinicServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress

class AuthHttpServiceTest : AppTest() {
    /**
     * The same string is used to request the code and to look it up on the stub server, so the two
     * must match exactly.
     */
    private val phone = "3331234567"

    @Test
    fun requestsCodeLogsInAndReadsUserInfo() = runBlocking {
        val auth = koin<AuthHttpService>()
        val sent = auth.requestValidationCode(RequestValidationCodeRequestDto.Phone(phone), "install-1")
        // The result itself is the failure message, so an unexpected Error variant shows its
        // contents.
        assertTrue("$sent", sent is HttpResult.Success)

        // The !! fails the test if the stub server holds no code for this phone.
        val login = auth.login(LoginRequestDto.Phone(phone, ClinicServer.lastCode(phone)!!))
        // A cast rather than an assertion: any result other than Success fails here with a
        // ClassCastException.
        val token = (login as HttpResult.Success).data.token

        // The token from login is passed explicitly; the next test uses the no-argument form
        // instead.
        val info = auth.getUserInfo(token) as HttpResult.Success
        assertEquals("usr-1", info.data.id)
        assertEquals("anna.rossi@example.com", info.data.email)
    }

    @Test
    fun errorStatusesMapToHttpResults() {
        // Records every action the receiver gets; the final wait expects exactly one.
        val unauthorized = mutableListOf<String?>()
        // Registered before any call, so a broadcast sent while the 401 is handled cannot be
        // missed.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { unauthorized += intent.action }
        }, IntentFilter(TokenProvider.ACTION_UNAUTHORIZED))
        // A logged user whose token the server doesn't know (as once it expires there).
        koin<AuthRepository>().persistLoggedUser(
            User("usr-1", null, null, null, phone, null, null, null, null, null, null, null),
            Token("usr-1", TokenTypeEnum.Access, "stale", System.currentTimeMillis() + 3_600_000),
        )
        val auth = koin<AuthHttpService>()

        // 4xx: a code request for a malformed phone number.
        val badRequest = runBlocking { auth.requestValidationCode(RequestValidationCodeRequestDto.Phone("12"), "install-1") }
        // The two-digit number gets a 400, which must arrive as ClientError carrying that status;
        // the cast fails on any other variant.
        assertEquals(400, (badRequest as HttpResult.Error.ClientError).statusCode)
        // A 401 on a call without Bearer keeps the session.
        val wrongCode = runBlocking { auth.login(LoginRequestDto.Phone(phone, "000000")) }
        assertEquals(401, (wrongCode as HttpResult.Error.ClientError).statusCode)
        // The stored token still expires an hour from now, so only the server rejects it; this 401
        // must leave it in place.
        assertEquals("stale", koin<TokenProvider>().getAccessToken())

        // A 401 on a Bearer call drops the token and the user, and tells the screens.
        val expired = runBlocking { auth.getUserInfo() }
        assertEquals(401, (expired as HttpResult.Error.ClientError).statusCode)
        assertNull(koin<TokenProvider>().getAccessToken())
        assertNull(koin<AuthRepository>().getLoggedUserFromDbSync())
        // LocalBroadcastManager delivers through the main looper, so the list is polled; it must
        // hold exactly one action, not repeats.
        waitFor("unauthorized broadcast") { unauthorized == listOf(TokenProvider.ACTION_UNAUTHORIZED) }
    }

    @Test
    fun serverErrorMapsToServerError() = runBlocking {
        // A server that fails every request, in place of the clinic's.
        val failing = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every path answers 503 with no body (length -1) and then closes the exchange.
        failing.createContext("/") { it.sendResponseHeaders(503, -1); it.close() }
        failing.start()
        // Port 0 lets the system choose a free port, so the real port is read back from the bound
        // address.
        System.setProperty("alriro.baseUrl", "http://127.0.0.1:${failing.address.port}")
        try {
            val result = koin<AuthHttpService>().requestValidationCode(RequestValidationCodeRequestDto.Phone(phone), "install-1")
            // The message must end with the status in parentheses, here "(503)".
            assertTrue("$result", result is HttpResult.Error.ServerError && result.errorMessage.endsWith("(503)"))
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            failing.stop(0)
        }
    }
}
