/*
 * Runs LoginActivity's steps under Robolectric against the stub clinic server. Helpers read the
 * current step from the fragment in R.id.fragment_container, tap and type by view id, wait for an
 * alert with a given message, and detect HomeActivity among started activities. Tests cover phone
 * and email login, input and code errors and the server's rate limit, email links delivered on
 * create and on new intent, and the unregistered-email path. They also cover email linking and
 * skipping, privacy consent, email reset, session expiry with a process restart, and push token
 * upload. Codes are read from ClinicServer.lastCode, so each code request must finish before its
 * code is typed.
 */
package it.alriro.auth

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.test.platform.app.InstrumentationRegistry
import com.jakewharton.processphoenix.ProcessPhoenix
import com.pellalix.kmpnotifier.notification.NotifierManager
import it.alriro.AppTest
import it.alriro.Database
import it.alriro.R
import it.alriro.home.HomeActivity
import it.alriro.i18n.Strings
import it.alriro.stubserver.ClinicServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class LoginTest : AppTest() {
    /**
     * Null when the container holds no fragment; the cast throws if the activity is not a
     * FragmentActivity.
     */
    private fun step(login: Activity) = (login as FragmentActivity).supportFragmentManager.findFragmentById(R.id.fragment_container)

    private fun tap(activity: Activity, id: Int) = tapStep(activity.findViewById<View>(id))

    private fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    /** Waits for an alert with [message], dismisses it and returns it. */
    private fun alert(message: String, dismiss: Boolean = true): Dialog {
        var dialog: Dialog? = null
        waitFor("alert '$message'") {
            // Only the latest dialog is checked, and only if it is showing with exactly this text
            // in the standard message view.
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text == message }
                ?.also { dialog = it } != null
        }
        return dialog!!.also { if (dismiss) it.dismiss() }
    }

    private fun homeStarted() = waitFor("home") {
        // nextStartedActivity removes the intent it returns, so each poll consumes one queued
        // start until home is found.
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className == HomeActivity::class.java.name
    }

    @Test
    fun logsInWithPhoneAndCode() {
        signIn()
        val db = koin<Database>()
        // The logged user and the valid token must both belong to usr-1.
        assertEquals("usr-1", db.userQueries.loggedUser().executeAsOne().id)
        assertEquals("usr-1", db.tokenQueries.getValidAccessToken().executeAsOne().userId)
        // For a logged user, home stays open.
        assertFalse(launch(HomeActivity::class.java).isFinishing)
    }

    @Test
    fun rejectsWrongInputAndWrongCode() {
        val login = openLogin()
        // "anna@" is neither a valid phone nor a valid email.
        type(login, R.id.input_field, "anna@")
        tap(login, R.id.confirm_button)
        alert(Strings.invalid_phone_or_email)
        // A number with the international prefix gets its own message.
        type(login, R.id.input_field, "+393331234567")
        tap(login, R.id.confirm_button)
        alert(Strings.invalid_phone_remove_prefix)
        type(login, R.id.input_field, "333123456789012") // too long a number: the server refuses it (400)
        tap(login, R.id.confirm_button)
        alert(Strings.invalid_phone_or_email)
        type(login, R.id.input_field, "3331234567")
        tap(login, R.id.confirm_button)
        waitFor("code step") { step(login) is LoginVerifyOtpFragment }
        // Picks a code other than the issued one, so the entry is always wrong.
        typeCode(login, if (ClinicServer.lastCode("3331234567") == "000000") "111111" else "000000")
        tap(login, R.id.confirm_button)
        alert(Strings.wrong_otp_inserted)
        // A wrong code keeps the user on the code step.
        assertTrue(step(login) is LoginVerifyOtpFragment)
        // Back to ask for new codes: the server sends three in ten minutes, the fourth request is refused (429).
        repeat(3) { i ->
            (login as FragmentActivity).onBackPressedDispatcher.onBackPressed()
            waitFor("login step") { step(login) is LoginMainFragment }
            type(login, R.id.input_field, "3331234567")
            tap(login, R.id.confirm_button)
            // The first request plus two more give three codes; the third pass is the fourth
            // request, which gets 429 and stays on the login step.
            if (i < 2) waitFor("code step") { step(login) is LoginVerifyOtpFragment }
        }
        alert(Strings.login_too_many_requests_message)
        assertTrue(step(login) is LoginMainFragment)
    }

    @Test
    fun logsInWithEmailThroughTheLinkOnCreate() {
        val login = openLogin()
        type(login, R.id.input_field, "anna.rossi@example.com")
        tap(login, R.id.confirm_button)
        waitFor("code step") { step(login) is LoginVerifyOtpFragment }
        // The link carries the emailed code as its code query parameter.
        val link = Uri.parse("https://app.example/login?code=" + ClinicServer.lastCode("anna.rossi@example.com"))
        Thread.sleep(1000) // a person opens the mail later: the next login step falls in a new second
        // A new LoginActivity receives the link as its launch intent.
        launch(LoginActivity::class.java, Intent(Intent.ACTION_VIEW, link, RuntimeEnvironment.getApplication(), LoginActivity::class.java))
        homeStarted()
        assertEquals("usr-1", koin<Database>().userQueries.loggedUser().executeAsOne().id)
    }

    @Test
    fun logsInThroughTheLinkOnNewIntent() {
        val login = openLogin()
        type(login, R.id.input_field, "anna.rossi@example.com")
        tap(login, R.id.confirm_button)
        waitFor("code step") { step(login) is LoginVerifyOtpFragment }
        val link = Uri.parse("https://app.example/login?code=" + ClinicServer.lastCode("anna.rossi@example.com"))
        Thread.sleep(1000)
        // Delivers the same link to the open activity through onNewIntent instead of a new launch.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(login, Intent(Intent.ACTION_VIEW, link))
        homeStarted()
    }

    @Test
    fun unregisteredEmailLeadsToPhoneOnlyLogin() {
        val login = openLogin()
        type(login, R.id.input_field, "nuovo@example.com")
        tap(login, R.id.confirm_button)
        // Left open so its positive button can be tapped.
        val dialog = alert(login.getString(R.string.email_not_registered), dismiss = false) as AlertDialog
        tapStep(dialog.getButton(DialogInterface.BUTTON_POSITIVE))
        waitFor("phone-only step") { step(login) is LoginPhoneOnlyFragment }
        type(login, R.id.phone_field, "3339876543")
        tap(login, R.id.confirm_button)
        waitFor("code step") { step(login) is LoginVerifyOtpFragment }
        // Kept to tell the second code from this one.
        val code = ClinicServer.lastCode("3339876543")!!
        // Code not received: the link asks the server for a new one for the same phone.
        assertTrue(login.findViewById<View>(R.id.request_new_otp).isShown)
        tap(login, R.id.request_new_otp)
        // Ends once the stub records a different code for that phone, which requires the new code
        // to differ.
        waitFor("second code") { ClinicServer.lastCode("3339876543") != code }
    }

    /**
     * Logs in with a new phone and returns once the email-linking step shows.
     */
    private fun logInNewPhone(): Activity {
        val login = openLogin()
        type(login, R.id.input_field, "3339876543")
        tap(login, R.id.confirm_button)
        waitFor("code step") { step(login) is LoginVerifyOtpFragment }
        typeCode(login, ClinicServer.lastCode("3339876543")!!)
        tap(login, R.id.confirm_button)
        waitFor("email linking") { step(login) is LoginLinkEmailFragment }
        return login
    }

    @Test
    fun linksAndVerifiesAnEmailAfterLogin() {
        val login = logInNewPhone()
        type(login, R.id.email_field, "anna.rossi@example.com")
        tap(login, R.id.confirm_button)
        // The email already belongs to usr-1, so it is refused for this user.
        alert(Strings.email_already_linked_on_another_user)
        type(login, R.id.email_field, "marco@example.com")
        tap(login, R.id.confirm_button)
        waitFor("code step") { step(login) is LoginVerifyOtpFragment }
        typeCode(login, ClinicServer.lastCode("marco@example.com")!!)
        tap(login, R.id.confirm_button)
        homeStarted()
        assertEquals("marco@example.com", koin<Database>().userQueries.loggedUser().executeAsOne().email)
    }

    @Test
    fun skipsEmailLinkingAndAcceptsThePrivacyPolicy() {
        val login = logInNewPhone()
        tap(login, R.id.skip_email_linking)
        homeStarted()
        // The new user has not accepted the privacy policy yet: home leads there, not to the login.
        launch(HomeActivity::class.java)
        val privacy = next("privacy policy")
        assertEquals(PrivacyPolicyActivity::class.java, privacy.javaClass)
        tap(privacy, R.id.confirm_button)
        homeStarted()
        // The consent is stored on the logged user.
        assertEquals(true, koin<Database>().userQueries.loggedUser().executeAsOne().privacyConsent)
    }

    @Test
    fun showsThePrivacyPolicyReadOnlyFromHome() {
        signIn()
        val home = launch(HomeActivity::class.java)
        tap(home, R.id.privacy_policy_button)
        val privacy = next("privacy policy")
        assertEquals(PrivacyPolicyActivity::class.java, privacy.javaClass)
        // Opened from home, the policy hides its confirm button.
        assertEquals(View.GONE, privacy.findViewById<View>(R.id.confirm_button).visibility)
    }

    @Test
    fun resetsTheAccountEmail() {
        val login = openLogin()
        tap(login, R.id.access_problems)
        // option_one of the access-problems dialog leads to the email reset.
        tapStep(ShadowDialog.getLatestDialog().findViewById(R.id.option_one))
        waitFor("reset step") { step(login) is ResetEmailFragment }
        type(login, R.id.new_email_field, "anna.nuova@example.com")
        // A phone the server doesn't know: the pair is refused (400) and no code is sent.
        type(login, R.id.phone_field, "3330000000")
        tap(login, R.id.confirm_button)
        alert(Strings.non_existent_phone_number)
        assertEquals(null, ClinicServer.lastCode("3330000000"))
        type(login, R.id.phone_field, "3331234567")
        tap(login, R.id.confirm_button)
        waitFor("sms code step") { step(login) is LoginVerifyOtpFragment }
        typeCode(login, ClinicServer.lastCode("3331234567")!!)
        tap(login, R.id.confirm_button)
        // After the SMS code is accepted, the server sends a code to the new email.
        waitFor("email code") { ClinicServer.lastCode("anna.nuova@example.com") != null }
        // Both code steps use the same fragment class; the tag suffix marks the email one.
        waitFor("email code step") { (step(login) as? LoginVerifyOtpFragment)?.tag?.endsWith("EmailResetValidateEmail") == true }
        typeCode(login, ClinicServer.lastCode("anna.nuova@example.com")!!)
        tap(login, R.id.confirm_button)
        homeStarted()
        // The email-reset token became the access token: the user is logged in.
        assertEquals("usr-1", koin<Database>().userQueries.loggedUser().executeAsOne().id)
    }

    @Test
    fun expiredSessionWipesDataAndLeadsToLogin() {
        signIn()
        // A restarted server knows no token: the next Bearer call gets 401.
        ClinicServer.start(Uri.parse(System.getProperty("alriro.baseUrl")).port)
        launch(HomeActivity::class.java)
        waitFor("data wiped") { koin<Database>().userQueries.loggedUser().executeAsOneOrNull() == null }
        var rebirth: Intent? = null
        waitFor("restart") {
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
                ?.takeIf { it.component?.className == ProcessPhoenix::class.java.name }?.also { rebirth = it } != null
        }
        // ProcessPhoenix would now end the process and start these: the test stops before the exit.
        val restart = rebirth!!.getParcelableArrayListExtra<Intent>("phoenix_restart_intents")!!.single()
        launch(HomeActivity::class.java, restart)
        alert(Strings.session_expired)
        assertEquals(LoginActivity::class.java, next("login").javaClass)
    }

    @Test
    fun sendsThePushTokenAfterLogin() {
        signIn()
        // Polled, because the upload happens some time after sign-in.
        waitFor("push token on the server") { ClinicServer.pushToken("usr-1") != null }
        // The server must hold the same token the notifier library reports.
        assertEquals(runBlocking { NotifierManager.getPushNotifier().getToken() }, ClinicServer.pushToken("usr-1"))
    }
}
