/*
 * Robolectric tests that drive the signed-in home screen's sidebar and every screen it leads to:
 * menu entries, notification and security settings, enabling, changing and removing the access
 * code, the lock after inactivity with its reset through the security answer, the FAQ and help
 * center (also from the login, signed out), and the other options up to account deletion and the
 * debug logout. The helpers carry the flows: home() signs in and waits for the cards, tap()
 * advances the main looper's clock before each click, and typeCode() fills the six code fields.
 * menu() and nextController() read the activities the app asks to start. The SecuritySettings
 * resolved from Koin is the state each security flow checks at its end.
 */
package it.alriro.home

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.mikepenz.aboutlibraries.ui.LibsActivity
import it.alriro.AppTest
import it.alriro.R
import it.alriro.components.BaseAuthenticatedActivity
import it.alriro.components.FakeSwitch
import it.alriro.components.OtpEditText
import it.alriro.components.PinRequestView
import it.alriro.config.BuildConfiguration
import it.alriro.home.sidebar.DeleteAccountActivity
import it.alriro.home.sidebar.FaqListActivity
import it.alriro.home.sidebar.HelpCenterActivity
import it.alriro.home.sidebar.OtherOptionsActivity
import it.alriro.home.sidebar.ParentProfileOptionsActivity
import it.alriro.home.sidebar.SettingsMainActivity
import it.alriro.home.sidebar.TermOfServiceActivity
import it.alriro.home.sidebar.security.RequestSecurityCodeActivity
import it.alriro.home.sidebar.security.SettingsSecurityActivity
import it.alriro.home.sidebar.security.SettingsSecurityCodeChangeActivity
import it.alriro.home.sidebar.security.SettingsSecurityCodeEnableActivity
import it.alriro.home.sidebar.security.SettingsSecurityCodeRemoveActivity
import it.alriro.home.sidebar.security.SettingsSecurityCodeResetActivity
import it.alriro.repository.AuthRepository
import it.alriro.viewmodel.support.SecuritySettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The sidebar, settings, access code, unlock, help, other options and account jobs, from home. */
class SidebarSettingsTest : AppTest() {

    private fun home(): HomeActivity {
        signIn()
        val home = launch(HomeActivity::class.java)
        // A missing adapter counts as zero items, so the wait goes on until the list has at least
        // one card.
        waitFor("home") { home.findViewById<RecyclerView>(R.id.cards_list)?.adapter?.itemCount ?: 0 > 0 }
        return home
    }

    /** A user's tap: counts as interaction (the lock's clock) and leaves the confirm buttons' throttle behind. */
    private fun tap(activity: Activity, view: View) {
        // A second of looper time passes before every tap, so a throttle left by the previous tap
        // has run out by the time this one lands.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        activity.onUserInteraction()
        // A disabled view fails the test here, rather than swallowing the click with no visible
        // effect.
        assertTrue("$view enabled", view.isEnabled)
        // A FakeSwitch gets a raw ACTION_DOWN at (0, 0) through touch dispatch rather than
        // performClick, so its touch handling is what the test exercises.
        if (view is FakeSwitch) view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        else view.performClick()
        idle()
    }

    /**
     * A dialog or sheet passes its own root, because findViewById on the decor view would return
     * the screen's confirm_button first.
     */
    private fun confirm(a: Activity, root: View = a.window.decorView) = tap(a, root.findViewById(R.id.confirm_button))

    private fun typeCode(root: View, otpId: Int, code: String) {
        // Clearing first lets the same field be typed again, as the repeat code is after a
        // mismatch.
        val otp = root.findViewById<OtpEditText>(otpId).apply { clear() }
        listOf(R.id.otp_input_field_1, R.id.otp_input_field_2, R.id.otp_input_field_3, R.id.otp_input_field_4,
            R.id.otp_input_field_5, R.id.otp_input_field_6).forEachIndexed { i, id -> otp.findViewById<EditText>(id).setText(code.substring(i, i + 1)) }
        // Idling lets the screen react to the last digit; the code request finishes on typing
        // alone, with no confirm.
        idle()
    }

    private fun menu(home: HomeActivity, id: Int): Intent {
        // Drains and prints the intents already queued, so the one returned below was started by
        // this menu action and not by an earlier one.
        while (shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { println("DRAIN $it") } != null) Unit
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
        idle()
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    }

    /** The activity that the app started last, with its controller (to pause and resume it). */
    private fun nextController(): ActivityController<out Activity> {
        // Popping the intent removes it from the queue. A fresh instance of its component class is
        // then built and taken through setup(), and the test keeps the controller so it can later
        // pause and resume that instance.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
    }

    /**
     * Returns null when there is no dialog, when the latest one is no longer showing, or when it
     * has no TextView with that id. The id defaults to the platform message view.
     */
    private fun dialogText(id: Int = android.R.id.message) = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(id)?.text?.toString()

    /**
     * Fails with a null-pointer error when no dialog is showing, so the test fails at the check
     * itself.
     */
    private fun lastError() = dialogText()!!

    /**
     * Resolved from Koin on every read, so each assertion sees the stored values at that moment.
     */
    private val security get() = koin<SecuritySettings>()

    @Test
    fun sidebarShowsClinicAndOpensEachOption() {
        val home = home()
        tap(home, home.findViewById(R.id.left_menu_button))
        val drawer = home.findViewById<View>(R.id.drawer_layout)
        // The paediatrician's and the clinic's configurations arrive after the cards.
        waitFor("sidebar data") { drawer.texts().let { t -> t.any { "Giulia" in it } && t.any { "Via Roma 12" in it } } }
        // A snapshot taken once the drawer's data has arrived. The checks cover the clinic's
        // contact details, the timetable label and the app's full version.
        val texts = drawer.texts()
        for (t in listOf("Giulia", "Ferrero", "Via Roma 12", "+39 011 555 0101", home.getString(R.string.show_clinic_timetables),
                koin<BuildConfiguration>().appFullVersion)) assertTrue("$t in $texts", texts.any { t in it })

        val dial = Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:+39 011 555 0101"))
        // Registers an activity for the dial intent, so that it resolves when the number is
        // tapped.
        shadowOf(home.packageManager).addResolveInfoForIntent(dial, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "dialer"; name = "Dialer"; applicationInfo = ApplicationInfo() } })
        tap(home, drawer.findViewById(R.id.clinic_phone_number))
        assertEquals(Intent.ACTION_DIAL, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.action)
        tap(home, drawer.findViewById(R.id.show_clinic_timetables))
        assertEquals(ClinicTimetablesActivity::class.java.name, next().javaClass.name)

        // Each option is opened through the menu, its target class is checked, and it is launched
        // with that intent so its start-up runs.
        for ((id, cls) in listOf(R.id.option_parent_profile to ParentProfileOptionsActivity::class.java,
                R.id.option_settings to SettingsMainActivity::class.java, R.id.option_help_faq to FaqListActivity::class.java,
                R.id.option_other to OtherOptionsActivity::class.java)) {
            val intent = menu(home, id)
            assertEquals(cls.name, intent.component!!.className)
            launch(cls, intent)
        }
        // The children list is checked by class name only and is not launched.
        assertTrue(menu(home, R.id.option_children).component!!.className.endsWith("ChildrenListActivity"))
    }

    @Test
    fun settingsOpenNotificationsAndAccessCodeIsEnabledChangedAndRemoved() {
        val home = home()
        val settings = launch(SettingsMainActivity::class.java, menu(home, R.id.option_settings))
        tap(settings, settings.findViewById(R.id.option_notifications))
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.action)
        // a device with a fingerprint enrolled: the security screen offers biometric unlock
        Shadow.extract<ShadowBiometricManager>(settings.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        tap(settings, settings.findViewById(R.id.option_security))
        // Opened through a controller, so that it can be paused and resumed at 175 after the code
        // changes.
        val securityController = nextController()
        val securityScreen = securityController.get() as SettingsSecurityActivity

        // on: two equal codes, then the question and the answer with the acknowledgement
        tap(securityScreen, securityScreen.findViewById(R.id.option_code))
        val enable = next() as SettingsSecurityCodeEnableActivity
        typeCode(enable.window.decorView, R.id.new_code_otp, "123456")
        // The repeat differs only in its last digit, which must bring up the
        // wrong_security_code_repeated dialog.
        typeCode(enable.window.decorView, R.id.repeat_code_otp, "123457")
        confirm(enable)
        assertEquals(enable.getString(R.string.wrong_security_code_repeated), lastError())
        typeCode(enable.window.decorView, R.id.repeat_code_otp, "123456")
        confirm(enable)
        // A matching repeat opens the question sheet, found by its fragment tag.
        val dialog = enable.supportFragmentManager.findFragmentByTag("tag.settingsSecurityQuestion") as DialogFragment
        val sheet = dialog.requireView()
        // Picks the entry at position 1 of the spinner inside the question view.
        sheet.findViewById<View>(R.id.security_question).findViewById<Spinner>(R.id.internal_spinner).setSelection(1)
        sheet.findViewById<EditText>(R.id.security_response_field).setText("Fido")
        tap(enable, sheet.findViewById<CheckBox>(R.id.security_response_acknowledge_checkbox))
        // The sheet has its own confirm_button, so it is passed as the root.
        confirm(enable, sheet)
        waitFor("the code stored") { enable.isFinishing }
        assertEquals("123456", security.accessCode)
        // The answer was typed as "Fido" and is stored lowercased.
        assertEquals("fido", security.securityResponse)
        assertNotNull(security.securityQuestion)

        // change: the current code first (a wrong one is refused), then the new one; question and answer stay
        securityScreen.onUserInteraction()
        securityController.pause().resume()
        // biometric unlock: a tap on its switch turns it on
        tap(securityScreen, securityScreen.findViewById(R.id.option_biometric))
        waitFor("biometric unlock on") { security.isBiometricEnabled }
        tap(securityScreen, securityScreen.findViewById(R.id.change_code_button))
        val request = next() as RequestSecurityCodeActivity
        typeCode(request.window.decorView, R.id.pin_request_otp, "000000")
        // The confirm button belongs to the PinRequestView, so that view is the root.
        confirm(request, findPin(request)!!)
        // Code request failures come as a toast, not a dialog.
        assertEquals(request.getString(R.string.wrong_security_code), ShadowToast.getTextOfLatestToast())
        typeCode(request.window.decorView, R.id.pin_request_otp, "123456")
        assertTrue(request.isFinishing)
        // Robolectric does not deliver activity results by itself. RESULT_OK is handed to the
        // security screen for the request it started, and the screen then opens the change screen.
        shadowOf(securityScreen).receiveResult(shadowOf(securityScreen).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        val change = next() as SettingsSecurityCodeChangeActivity
        typeCode(change.window.decorView, R.id.new_code_otp, "654321")
        typeCode(change.window.decorView, R.id.repeat_code_otp, "654321")
        confirm(change)
        waitFor("the code changed") { change.isFinishing }
        assertEquals("654321", security.accessCode)
        // A change keeps the stored question and answer.
        assertEquals("fido", security.securityResponse)

        // remove: a wrong code is refused; the answer removes it
        tap(securityScreen, securityScreen.findViewById(R.id.option_code))
        val remove = next() as SettingsSecurityCodeRemoveActivity
        typeCode(remove.window.decorView, R.id.current_code_otp, "111111")
        confirm(remove)
        assertTrue(lastError().isNotBlank())
        // Dismissing the error dialog keeps it from being read again as a later result.
        ShadowDialog.getLatestDialog().dismiss()
        idle()
        // The answer is accepted with a capital letter and a trailing space.
        remove.findViewById<EditText>(R.id.security_response_field).setText("Fido ")
        confirm(remove)
        waitFor("the code removed") { remove.isFinishing }
        assertNull(security.accessCode)
    }

    @Test
    fun afterFiveMinutesTheCodeIsAskedAndCanBeResetWithTheAnswer() {
        val home = home()
        // Built through a controller so the screen can be paused and resumed once the clock has
        // been moved back.
        val settingsController = Robolectric.buildActivity(SettingsMainActivity::class.java, menu(home, R.id.option_settings)).setup()
        val settings = settingsController.get()
        // The code, question and answer are set through the view model rather than the screens;
        // the callback does nothing.
        koin<it.alriro.viewmodel.AuxiliaryViewModel>().enableAccessCode("123456", false, "Nome del cane?", "Fido") {}
        waitFor("the code stored") { security.accessCode != null }

        // five minutes and more without interaction (the app reads the wall clock)
        BaseAuthenticatedActivity::class.java.getDeclaredField("lastUserInteraction").apply { isAccessible = true }
            .setLong(null, System.currentTimeMillis() - Duration.ofMinutes(6).toMillis())
        // Resuming with the last interaction six minutes back must cover the screen with the code
        // request.
        settingsController.pause().resume()
        idle()
        // The request view sits somewhere in the decor view's tree, so it is searched for rather
        // than looked up by id.
        val pin = findPin(settings)
        assertNotNull("PinRequestView shown", pin)
        typeCode(pin!!, R.id.pin_request_otp, "000000")
        confirm(settings, pin)
        assertEquals(settings.getString(R.string.wrong_security_code), ShadowToast.getTextOfLatestToast())

        // The reset link on the code request opens the reset screen.
        tap(settings, pin.findViewById(R.id.reset_security_code))
        val reset = next() as SettingsSecurityCodeResetActivity
        reset.findViewById<EditText>(R.id.security_response_field).setText("Gatto")
        confirm(reset)
        // A wrong answer is refused with a dialog.
        assertTrue(lastError().isNotBlank())
        reset.findViewById<EditText>(R.id.security_response_field).setText("fido")
        confirm(reset)
        waitFor("the reset") { reset.isFinishing }
        assertNull(security.accessCode)
        // Delivering RESULT_OK for the reset removes the code request from the settings screen,
        // which 239 checks.
        shadowOf(settings).receiveResult(shadowOf(settings).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        idle()
        assertNull(findPin(settings))
    }

    private fun findPin(a: Activity): PinRequestView? {
        // A depth-first walk that returns the first PinRequestView found, or null when the tree
        // has none.
        fun find(v: View): PinRequestView? = v as? PinRequestView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(a.window.decorView)
    }

    @Test
    fun faqOpensTheDetailAndTheHelpCenterSendsTheSupportRequest() {
        val home = home()
        tap(home, home.findViewById(R.id.help_button))
        val faq = next() as FaqListActivity
        val list = faq.findViewById<RecyclerView>(R.id.faq_recycler_view)
        // The FAQ list is expected to hold exactly three entries.
        waitFor("the faq") { (list.adapter?.itemCount ?: 0) == 3 }
        // Robolectric lays nothing out by itself. Measuring and laying the list out at 1080×1920
        // makes it create its rows, without which getChildAt(0) would be null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        tap(faq, list.getChildAt(0))
        // Tapping a row opens the detail as a dialog fragment, found by its tag.
        val detail = faq.supportFragmentManager.findFragmentByTag("tag.faqDetailDialog") as DialogFragment
        assertTrue(detail.requireView().texts().any { "ricetta" in it })
        tap(faq, detail.requireView().findViewById(R.id.go_to_help_center))
        val help = next() as HelpCenterActivity

        val button = help.findViewById<View>(R.id.confirm_button)
        // The send button starts disabled while the form is empty; tap() later asserts that it has
        // become enabled.
        assertFalse(button.isEnabled)
        sendSupportRequest(help, "Non vedo i referti")
    }

    /** Fills the help center's form with [problem] and sends it, then checks the confirmation. */
    private fun sendSupportRequest(help: HelpCenterActivity, problem: String) {
        for ((id, value) in listOf(R.id.parent_name_surname_field to "Anna Rossi", R.id.parent_email_field to "anna.rossi@example.com",
                R.id.problem_description_field to problem)) {
            // Each form field wraps an EditText with the id input. Idling after each one lets the
            // form update the button before the next field is filled.
            help.findViewById<View>(id).findViewById<EditText>(R.id.input).setText(value)
            idle()
        }
        confirm(help)
        // Sending is asynchronous, so the test waits until a showing dialog has a message.
        waitFor("the request sent") { dialogText() != null }
        assertEquals(help.getString(R.string.support_request_sent_message), lastError())
    }

    @Test
    fun loginHelpSendsThePublicSupportRequest() {
        // Not logged in: the login's access problems → the help center → /support_requests_public (no token)
        val login = openLogin()
        tap(login, login.findViewById(R.id.access_problems))
        // option_two in the access problems dialog leads to the help center.
        tap(login, ShadowDialog.getLatestDialog().findViewById(R.id.option_two))
        val help = next() as HelpCenterActivity
        sendSupportRequest(help, "Non ricevo il codice")
    }

    @Test
    fun otherOptionsOpenTermsLibrariesAndDeleteTheAccount() {
        val home = home()
        val other = launch(OtherOptionsActivity::class.java, menu(home, R.id.option_other))
        // Outside a debuggable package, the debug logout button is hidden.
        assertEquals(View.GONE, other.findViewById<View>(R.id.dev_logout_button).visibility)
        tap(other, other.findViewById(R.id.option_tos))
        val tos = next() as TermOfServiceActivity
        val web = tos.findViewById<android.webkit.WebView>(R.id.webview)
        // The terms page is loaded from the base URL given as a system property.
        assertEquals(System.getProperty("alriro.baseUrl") + "/serviceTerm.html", shadowOf(web).lastLoadedUrl)
        (shadowOf(web).getJavascriptInterface("Android") as it.alriro.components.WebViewJavaScriptInterface).closeWebView()
        idle()
        assertTrue(tos.isFinishing)

        tap(other, other.findViewById(R.id.option_third_party_libs))
        assertEquals(LibsActivity::class.java.name, next().javaClass.name)

        // delete: a wrong number is refused; the stored one unsubscribes and clears the data, then the dialog
        tap(other, other.findViewById(R.id.option_delete_account))
        val delete = next() as DeleteAccountActivity
        // The acknowledgement must be checked first, or tap() fails on a disabled confirm button.
        tap(delete, delete.findViewById<CheckBox>(R.id.account_delete_acknowledgement_checkbox))
        delete.findViewById<EditText>(R.id.phone_edit_text).setText("3339999999")
        confirm(delete)
        waitFor("the refusal") { dialogText() != null }
        // The refusal text comes from the i18n Strings, not from Android resources.
        assertEquals(it.alriro.i18n.Strings.account_deletion_wrong_phone_number, lastError())
        ShadowDialog.getLatestDialog().dismiss()
        idle()
        delete.findViewById<EditText>(R.id.phone_edit_text).setText("3331234567")
        confirm(delete)
        // Success is recognised by the alert title, so the AppCompat title id is passed instead of
        // the message id.
        waitFor("the account deleted") { dialogText(androidx.appcompat.R.id.alertTitle) == delete.getString(R.string.account_deleted_title) }
        assertNull(koin<AuthRepository>().getLoggedUserFromDbSync())
        // Dismissing the dialog ends the process (exitProcess): the test stops here.
    }

    @Test
    fun debugBuildLogsOutFromOtherOptions() {
        // A debuggable package, as BuildConfiguration reads it (resolved once, after this)
        val app = RuntimeEnvironment.getApplication()
        // The flag is set before home(), because BuildConfiguration reads it only once.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.apply {
            flags = flags or ApplicationInfo.FLAG_DEBUGGABLE }
        val home = home()
        assertTrue(koin<BuildConfiguration>().isDebug)
        val other = launch(OtherOptionsActivity::class.java, menu(home, R.id.option_other))
        val button = other.findViewById<View>(R.id.dev_logout_button)
        assertEquals(View.VISIBLE, button.visibility)
        // The data cleared, the task finished, then exitProcess(0): refused here, or it would end the test JVM.
        val exits = java.util.concurrent.CopyOnWriteArrayList<Int>()
        val previous = System.getSecurityManager()
        // The manager allows every permission and refuses only exit. It records the status and
        // throws, so the JVM keeps running.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission) {}
            override fun checkPermission(perm: java.security.Permission, context: Any?) {}
            override fun checkExit(status: Int) { exits += status; throw SecurityException("exit($status) refused in test") }
        })
        try {
            tap(other, button)
            waitFor("the exit") { exits.isNotEmpty() }
        } finally {
            System.setSecurityManager(previous)
        }
        // There must be exactly one exit, with status 0.
        assertEquals(listOf(0), exits)
        assertNull(koin<AuthRepository>().getLoggedUserFromDbSync())
        assertTrue(other.isFinishing)
    }
}
