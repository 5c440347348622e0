package it.alriro

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.startup.AppInitializer
import androidx.work.WorkManagerInitializer
import it.alriro.stubserver.ClinicServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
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
        // Robolectric installs the manifest's providers before the application context is set, so androidx.startup's
        // InitializationProvider defers: run its WorkManager initializer as the provider does on a device.
        AppInitializer.getInstance(RuntimeEnvironment.getApplication()).initializeComponent(WorkManagerInitializer::class.java)
    }

    @After
    fun stopAll() {
        stopKoin()
        ClinicServer.stop()
    }

    /** Starts [cls] (with [intent]) as the system would: created, started and resumed. */
    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent ?: Intent(RuntimeEnvironment.getApplication(), cls)).setup().get()

    /** Launches the activity that the app asked to start last (waiting for it), and returns it. */
    fun next(what: String = "an activity"): Activity {
        var intent: Intent? = null
        waitFor(what) { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { intent = it } != null }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent!!.component!!.className) as Class<Activity>
        return launch(cls, intent)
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
