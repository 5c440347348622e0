package it.alriro

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import it.alriro.auth.LoginMainFragment
import it.alriro.home.HomeActivity
import it.alriro.database.LoginStepEnum
import it.alriro.database.TokenTypeEnum
import it.alriro.db.Token
import it.alriro.db.UserLoginState
import it.alriro.networking.HttpResult
import it.alriro.networking.dto.LoginRequestDto
import it.alriro.networking.dto.PatchUserInfoDto
import it.alriro.networking.dto.RequestValidationCodeRequestDto
import it.alriro.networking.service.AuthHttpService
import it.alriro.networking.service.UserProfileHttpService
import it.alriro.repository.AuthRepository
import it.alriro.transformations.UserTransformations
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * Base of the app's tests: a fresh stub clinic server per test, the app pointed at it through the
 * "alriro.baseUrl" setting, and Koin (started by MainApplication) stopped after each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun startServer() {
        // start(0) returns the port the server listens on; the app builds its base URL from this
        // property, so it must be set before the app starts.
        System.setProperty("alriro.baseUrl", "http://127.0.0.1:${ClinicServer.start(0)}")
        // Robolectric doesn't run the manifest's startup provider: WorkManager is set up here as it would.
        val config = Configuration.Builder().build()
        // The clock starts near 0: move it past the app's click throttles, so the first tap counts.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        // LocalBroadcastManager keeps the first test's application: each test gets its own.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        // So do WorkManager's constraint trackers (network state): each test's WorkManager reads its own.
        Trackers::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // Comes after both resets, so this WorkManager is built on this test's application and on
        // fresh trackers; the delegate is what WorkManager.getInstance then returns.
        WorkManagerImpl.setDelegate(WorkManagerImpl(RuntimeEnvironment.getApplication(), config, WorkManagerTaskExecutor(config.taskExecutor)))
    }

    @After
    fun stopAll() {
        // Koin is global: without stopKoin the next test's MainApplication would start it a second
        // time.
        stopKoin()
        ClinicServer.stop()
    }

    /** Starts [cls] (with [intent]) as the system would: created, started and resumed. */
    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent ?: Intent(RuntimeEnvironment.getApplication(), cls)).setup().get()

    /** Launches the activity that the app asked to start last (waiting for it), and returns it. */
    fun next(what: String = "an activity"): Activity {
        var intent: Intent? = null
        // Intents with no component (e.g. the notification permission request) are passed over.
        waitFor(what) { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { intent = it }?.component != null }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent!!.component!!.className) as Class<Activity>
        // The same intent is passed on, so the launched activity sees the extras the app put in
        // it.
        return launch(cls, intent)
    }

    /** Opens the login screen as a new install does (launcher, disclaimer), once its first step shows. */
    fun openLogin(): Activity {
        launch(HomeActivity::class.java)
        // Confirming makes the disclaimer start the login screen, which next then launches.
        next("disclaimer").findViewById<View>(R.id.confirm_button).performClick()
        return next("login").also { login ->
            waitFor("login step") { (login as FragmentActivity).supportFragmentManager.findFragmentById(R.id.fragment_container) is LoginMainFragment }
        }
    }

    /**
     * Logs in through the screens as a new install does (launcher, disclaimer, [phone], the code
     * the stub server sent) and takes the start of HomeActivity that follows: a later
     * launch(HomeActivity::class.java) finds the user logged in (usr-1 for the default phone).
     */
    fun signIn(phone: String = "3331234567") {
        val login = openLogin()
        login.findViewById<EditText>(R.id.input_field).setText(phone)
        // Only the clock moves here; what the click posts is run by the waitFor that follows.
        tapStep(login.findViewById(R.id.confirm_button))
        waitFor("code step") { login.findViewById<View>(R.id.otp_input_field_1) != null }
        // The stub server keeps the code it sent for the phone; !! fails the sign-in when no code
        // was requested.
        typeCode(login, ClinicServer.lastCode(phone)!!)
        tapStep(login.findViewById(R.id.confirm_button))
        waitFor("home after login") {
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className == HomeActivity::class.java.name
        }
    }

    /**
     * Logs [phone] in through the app's services, with no screens: the user, the token and a
     * finished login are stored, and a new parent gives the privacy consent.
     */
    fun logIn(phone: String = "3331234567") = runBlocking(Dispatchers.IO) {
        val auth = koin<AuthHttpService>()
        val repo = koin<AuthRepository>()
        auth.requestValidationCode(RequestValidationCodeRequestDto.Phone(phone), "test")
        // A result other than Success fails here with a ClassCastException.
        val login = (auth.login(LoginRequestDto.Phone(phone, ClinicServer.lastCode(phone)!!)) as HttpResult.Success).data
        val profile = (koin<UserProfileHttpService>().getUserProfileInfo(login.token) as HttpResult.Success).data
        val user = UserTransformations.dtoToDbo((auth.getUserInfo(login.token) as HttpResult.Success).data, profile)!!
        repo.persistLoggedUser(user, Token(user.id, TokenTypeEnum.Access, login.token, login.expirationDate.toEpochMilliseconds()))
        repo.insertUserLoginState(UserLoginState(System.currentTimeMillis(), LoginStepEnum.Home, phone, null, null, true))
        // Also true for a null consent.
        if (user.privacyConsent != true) {
            auth.patchUserInfo(PatchUserInfoDto(privacyConsent = true))
            // Fetched again after the patch, so the stored user has the consent.
            repo.persistUser(UserTransformations.dtoToDbo((auth.getUserInfo() as HttpResult.Success).data, profile)!!)
        }
    }

    /** Taps [view] past the app's click throttle (Robolectric's clock stands still otherwise); true when it took the click. */
    fun tap(view: View): Boolean {
        // Runs one second of looper time, so the throttle window has passed before the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Runs what the click posted before returning.
        return view.performClick().also { idle() }
    }

    /** Taps [view] as a person does: after the app's click throttle. */
    fun tapStep(view: View) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        view.performClick()
    }

    /** Types a one-time code into the six fields of the code step shown in [activity]. */
    fun typeCode(activity: Activity, code: String) {
        val fields = listOf(R.id.otp_input_field_1, R.id.otp_input_field_2, R.id.otp_input_field_3,
            R.id.otp_input_field_4, R.id.otp_input_field_5, R.id.otp_input_field_6)
        // One character per field; a code longer than six characters throws
        // IndexOutOfBoundsException.
        code.forEachIndexed { i, c -> activity.findViewById<EditText>(fields[i]).setText("$c") }
    }

    /** The texts of this view and of the views under it. */
    fun View.texts(): List<String> = if (this is TextView) listOf(text.toString()) else if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() } else emptyList()

    /** The first shown TextView, this view or one under it, whose text contains [text]. */
    fun View.textView(text: String): TextView? = when {
        // isShown also needs every ancestor visible, not just this view.
        this is TextView && isShown && this.text.toString().contains(text) -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).textView(text) }
        else -> null
    }

    /**
     * Works only between the app's start and stopKoin in stopAll.
     */
    inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs the main looper until [condition] holds, while IO runs on other threads; its clock moves
     * on with the wait, so delayed work (frames, posted callbacks) runs as it would on a device.
     */
    fun waitFor(what: String = "condition", timeoutMs: Long = 30_000, condition: () -> Boolean) {
        // The deadline is wall time: the looper's clock moves with each pass and can't measure the
        // wait.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // 20 ms of looper time per pass runs frames and posted callbacks that fall due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Gives the IO threads wall time to progress before the next check.
            Thread.sleep(20)
        }
    }
}
