package it.alriro

import android.os.Looper
import it.alriro.stubserver.ClinicServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Base of the app's tests: a fresh stub clinic server per test, the app pointed at it through the
 * "alriro.baseUrl" setting, and Koin (started by MainApplication) stopped after each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun startServer() {
        System.setProperty("alriro.baseUrl", "http://127.0.0.1:${ClinicServer.start(0)}")
    }

    @After
    fun stopAll() {
        stopKoin()
        ClinicServer.stop()
    }

    inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until [condition] holds, while IO runs on other threads. */
    fun waitFor(what: String = "condition", timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }
}
