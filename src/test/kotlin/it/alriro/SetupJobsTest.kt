/*
 * Runs the parent setup and profile flows end to end under Robolectric against ClinicServer,
 * checking both the screens and what the server then holds. Each test logs in a phone number,
 * reaches an activity, and chains the private helpers. touchUp and pick open and fill the search
 * dialogs, confirm and submit press the confirm button, dialogMessage and press read and answer
 * the latest AlertDialog, and started or next take the activity the app launched. serverUser and
 * serverProfile read the results back by calling the HTTP services directly. Most helpers call
 * idle after acting, so the next check reads the UI after the main looper has run what the action
 * posted.
 */
package it.alriro

import android.app.Activity
import android.content.Intent
import androidx.core.view.isVisible
import it.alriro.networking.dto.AttachPatientDto
import it.alriro.networking.service.PatientHttpService
import android.view.ViewGroup
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.navigation.NavigationView
import it.alriro.components.CheckableButton
import it.alriro.home.sidebar.DarkChildrenListActivity
import it.alriro.home.sidebar.FaqListActivity
import it.alriro.home.sidebar.LightChildrenListActivity
import it.alriro.home.sidebar.ParentProfileOptionsActivity
import it.alriro.home.sidebar.security.SettingsSecurityCodeEnableActivity
import it.alriro.i18n.Strings
import it.alriro.setup.ConfirmEmailActivity
import it.alriro.setup.ParentRegistryEditActivity
import it.alriro.viewmodel.support.SecuritySettings
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import it.alriro.home.HomeActivity
import it.alriro.networking.HttpResult
import it.alriro.networking.dto.PatchUserInfoDto
import it.alriro.networking.dto.UserInfoDto
import it.alriro.networking.dto.UserProfileDto
import it.alriro.networking.service.AuthHttpService
import it.alriro.networking.service.UserProfileHttpService
import it.alriro.repository.AuthRepository
import it.alriro.setup.AddChildActivity
import it.alriro.setup.SelectPediatricianActivity
import it.alriro.transformations.UserTransformations
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import it.alriro.stubserver.ClinicServer
import java.net.URL
import java.time.Duration

/**
 * Builds on AppTest, whose logIn, launch, next, waitFor, tap, idle and koin every test here uses.
 */
class SetupJobsTest : AppTest() {

    /**
     * Logs [phone] in through the app's services and stores the session as the login does; a phone unknown to the
     * server is a new parent, with the privacy policy accepted and the email skipped (signIn() stops at its email
     * step, and timed out here for usr-1).
     */
    private fun serverUser(): UserInfoDto = runBlocking(Dispatchers.IO) { (koin<AuthHttpService>().getUserInfo() as HttpResult.Success).data }

    /**
     * Like serverUser, this casts to HttpResult.Success, so a failed call fails the test with a
     * ClassCastException instead of returning data. runBlocking on Dispatchers.IO runs the request
     * on an IO thread while the test thread blocks.
     */
    private fun serverProfile(): UserProfileDto = runBlocking(Dispatchers.IO) { (koin<UserProfileHttpService>().getUserProfileInfo() as HttpResult.Success).data }

    /**
     * Sends a lone ACTION_UP at 0,0 with no ACTION_DOWN before it; the province and surname fields
     * react to this event, as choosePaediatrician and the first test show.
     */
    private fun touchUp(view: View) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        idle()
    }

    /**
     * Yields null when the latest dialog is not an AlertDialog, no longer showing, or has no
     * message view, so a waitFor comparing it to a string keeps polling instead of throwing.
     */
    private fun dialogMessage(): String? =
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /**
     * Uses the positive button, so it serves only alerts that have one; press throws if the latest
     * dialog is not an AlertDialog.
     */
    private fun dismissDialog() = press(AlertDialog.BUTTON_POSITIVE)

    /** The row of [list] that shows [label], once the list is laid out. */
    private fun row(list: () -> RecyclerView?, label: String): View {
        var row: View? = null
        waitFor("$label in the list") {
            // measure with 0 specs (UNSPECIFIED) plus a fixed 1080 by 5000 layout makes the
            // RecyclerView create its child views even if the screen has not laid it out. The
            // supplier is called again on every poll, since the list may be null or still empty at
            // first.
            val l = list()?.apply { measure(0, 0); layout(0, 0, 1080, 5000) }
            // All texts of a row are joined before searching, so a label also matches inside a
            // longer text, such as a surname inside a full name; the first matching child wins.
            row = (0 until (l?.childCount ?: 0)).map { l!!.getChildAt(it) }.firstOrNull { label in it.texts().joinToString(" ") }
            row != null
        }
        // The non-null assertion relies on waitFor returning only after the condition set row.
        return row!!
    }

    /** Types [label] in the search field of the dialog fragment tagged [tag] and picks its row in the list [listId]. */
    private fun pick(activity: FragmentActivity, tag: String, listId: Int, label: String) {
        // Right after the touch, the fragment may not be added yet or its dialog may not be
        // showing, so the lookup repeats until isShowing is true.
        waitFor(tag) { (activity.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog?.isShowing == true }
        val dialog = (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireDialog()
        // The label goes into the search field first; the rows are then looked up in the dialog's
        // own list, not in the activity's views.
        dialog.findViewById<EditText>(R.id.input_field).setText(label)
        tap(row({ dialog.findViewById(listId) }, label))
    }

    /**
     * Order matters: touching the surname field before a province is set gives the
     * fill_province_first alert instead of the paediatrician dialog, as the first test checks.
     */
    private fun choosePaediatrician(activity: SelectPediatricianActivity, province: String, surname: String) {
        touchUp(activity.findViewById(R.id.province_field))
        pick(activity, "tag.selectProvince", R.id.province_list, province)
        waitFor("province shown") { province in activity.findViewById<EditText>(R.id.province_field).text.toString() }
        touchUp(activity.findViewById(R.id.pediatrician_surname_field))
        pick(activity, "tag.selectPediatrician", R.id.pediatrician_list, surname)
        // Waits until no DialogFragment remains, so a later confirm reaches the activity rather
        // than a closing dialog.
        waitFor("dialogs closed") { activity.supportFragmentManager.fragments.none { it is DialogFragment } }
    }

    /**
     * The cast throws if the latest dialog is not an AlertDialog, and getButton gives null for a
     * button the alert lacks.
     */
    private fun press(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        idle()
    }

    /** The class of the activity the app started last, not launched. */
    private fun started(): String {
        var intent: Intent? = null
        // Each nextStartedActivity call removes the intent it returns from Robolectric's record.
        // Intents with no component are therefore dropped while polling, and each one is read only
        // once.
        waitFor("an activity") { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { intent = it }?.component != null }
        return intent!!.component!!.className
    }

    private fun sidebar(home: HomeActivity, option: Int) {
        // performIdentifierAction fires the menu item's handler directly, without opening the
        // drawer.
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(option, 0)
        idle()
    }

    private fun <T : Activity> confirm(activity: T) = tap(activity.findViewById(R.id.confirm_button))

    /**
     * Types [fields] and taps confirm in one step: the screens refill their fields whenever the
     * stored user is written again (the app refetches it), which may happen between the two.
     */
    private fun submit(activity: Activity, vararg fields: Pair<EditText, String>) {
        // Moves the shadow clock a second forward before each submit, as the tests also do between
        // repeated taps of one button.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        fields.forEach { (field, text) -> field.setText(text) }
        // performClick instead of tap: idle runs only after the click, so no refill can land
        // between setText and the click.
        activity.findViewById<View>(R.id.confirm_button).performClick()
        idle()
    }

    @Test
    fun newParentChoosesPaediatricianThenAddsChild() {
        // This number leads, on launching home, straight to SelectPediatricianActivity, so this
        // parent has no paediatrician yet.
        logIn("3470000001")
        launch(HomeActivity::class.java)
        val activity = next("select pediatrician") as SelectPediatricianActivity
        val pediatricianField = activity.findViewById<EditText>(R.id.pediatrician_surname_field)

        touchUp(pediatricianField)
        // Asserted without waiting: the province check happens before any server call.
        assertEquals(activity.getString(R.string.fill_province_first), dialogMessage())
        dismissDialog()

        choosePaediatrician(activity, "Torino", "Ferrero")
        assertEquals(true, pediatricianField.text.contains("Ferrero"))
        confirm(activity)
        assertEquals(AddChildActivity::class.java, next("add child")::class.java)
        // ped-1 is the id the server stores once Ferrero in Torino is confirmed.
        assertEquals("ped-1", serverUser().practitionerId)
    }

    @Test
    fun firstChildIsFoundAttachedListedThenHomeAsksToCompleteProfile() {
        logIn("3470000002")
        launch(HomeActivity::class.java)
        val select = next("select pediatrician") as SelectPediatricianActivity
        choosePaediatrician(select, "Torino", "Ferrero")
        confirm(select)
        val add = next("add child") as AddChildActivity
        // The fiscal code field lives in a ViewPager2 page, so it may not exist until the page is
        // created.
        waitFor("fiscal code tab") { add.findViewById<EditText>(R.id.fiscal_code_input) != null }
        val fiscalCode = add.findViewById<EditText>(R.id.fiscal_code_input)

        // Too short to pass the local check, so the alert is asserted at once, with no waitFor.
        fiscalCode.setText("RSSMRA20")
        confirm(add)
        assertEquals(Strings.fiscal_code_invalid, dialogMessage())
        dismissDialog()

        // A well-formed code that the server answers with phone_number_not_linked_to_patient,
        // hence the wait for the reply.
        fiscalCode.setText("CNTLSA21D50F839W")
        confirm(add)
        waitFor("not linked") { dialogMessage() == Strings.phone_number_not_linked_to_patient }
        dismissDialog()

        fiscalCode.setText("BNCLRA20A41L219X")
        confirm(add)
        // The not-found message is formatted with the code just typed; its neutral button moves
        // the pager to the name tab, page index 1.
        waitFor("not found") { dialogMessage() == add.getString(R.string.patient_not_found_by_fiscal_code, "BNCLRA20A41L219X") }
        press(AlertDialog.BUTTON_NEUTRAL)
        waitFor("name tab") { add.findViewById<ViewPager2>(R.id.view_pager).currentItem == 1 && add.findViewById<EditText>(R.id.surname_input) != null }
        val surname = add.findViewById<EditText>(R.id.surname_input)
        val name = add.findViewById<EditText>(R.id.name_input)

        // Confirming with both name fields empty fails locally, before any request.
        confirm(add)
        assertEquals(Strings.find_patient_fill_all_fields, dialogMessage())
        dismissDialog()

        surname.setText("Rossi"); name.setText("Nessuno")
        confirm(add)
        waitFor("help offered") { dialogMessage() == add.getString(R.string.patient_not_found_ask_for_help) }
        // The positive button of the help offer starts FaqListActivity; started reads its intent
        // rather than a created activity.
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(FaqListActivity::class.java.name, started())

        // With the right name the patient is found, and accepting attaches the child and opens
        // DarkChildrenListActivity listing Maria.
        name.setText("Maria")
        confirm(add)
        waitFor("found") { dialogMessage() == add.getString(R.string.patient_found_add_request) }
        press(AlertDialog.BUTTON_POSITIVE)
        val list = next("children list") as DarkChildrenListActivity
        row({ list.findViewById(R.id.children_list) }, "Maria")

        confirm(list)
        val home = next("home") as HomeActivity
        // Home reached from the children list carries extra.isFromSignup; after idle it must not
        // finish itself, and it shows the progress profiling fragment.
        assertEquals(true, home.intent.getBooleanExtra("extra.isFromSignup", false))
        idle()
        assertEquals(false, home.isFinishing)
        waitFor("complete your profile") { home.supportFragmentManager.findFragmentByTag("tag.progressProfiling") != null }
    }

    @Test
    fun childrenListFromSidebarLeadsToAddChild() {
        // This parent already has the child Luca and a paediatrician, so home stays open, and the
        // sidebar list is the light variant.
        logIn("3331234567")
        val home = launch(HomeActivity::class.java)
        sidebar(home, R.id.option_children)
        val list = next("children list") as LightChildrenListActivity
        row({ list.findViewById(R.id.children_list) }, "Luca")

        confirm(list)
        // Checked through started: the intent for AddChildActivity is recorded, not run.
        assertEquals(AddChildActivity::class.java.name, started())
    }

    @Test
    fun parentProfileRowsEditRegistryAndEmail() {
        logIn("3331234567")
        val home = launch(HomeActivity::class.java)
        sidebar(home, R.id.option_parent_profile)
        val options = next("profile options") as ParentProfileOptionsActivity
        waitFor("email shown") { options.findViewById<TextView>(R.id.option_email_subtitle).text == "anna.rossi@example.com" }

        tap(options.findViewById(R.id.option_registry))
        val registry = next("registry") as ParentRegistryEditActivity
        val nameField = registry.findViewById<EditText>(R.id.parent_name_field)
        val fiscalCodeField = registry.findViewById<EditText>(R.id.fiscal_code_field)
        waitFor("name shown") { nameField.text.toString() == "Anna" }
        // An empty name gives missing_name_surname_to_proceed at once; the next two submits check
        // the fiscal code format, then a save that reaches the server.
        submit(registry, nameField to "")
        assertEquals(Strings.missing_name_surname_to_proceed, dialogMessage())
        dismissDialog()
        submit(registry, nameField to "Anna Maria", fiscalCodeField to "RSSNNA85")
        assertEquals(Strings.fiscal_code_invalid, dialogMessage())
        dismissDialog()
        submit(registry, nameField to "Anna Maria", fiscalCodeField to "RSSNNA85M41L219X")
        waitFor("saved") { dialogMessage() == registry.getString(R.string.user_info_saved_message) }
        // The registry edit must reach the server profile, not only the local copy.
        assertEquals("Anna Maria", serverProfile().name)

        tap(options.findViewById(R.id.option_email))
        val email = next("email") as ConfirmEmailActivity
        val field = email.findViewById<EditText>(R.id.parent_verified_email_field)
        waitFor("verified email") { field.isShown && field.text.toString() == "anna.rossi@example.com" }
        // Confirming the unchanged, verified email gives email_already_verified without sending a
        // request for a new one.
        confirm(email)
        waitFor("already verified") { dialogMessage() == Strings.email_already_verified }
        dismissDialog()
        submit(email, field to "anna@example.org")
        waitFor("verification sent") { dialogMessage() == email.getString(R.string.email_verification_request_succeeded) }
        // The new address sits on the server as unverifiedEmail until its link is opened.
        assertEquals("anna@example.org", serverProfile().unverifiedEmail)
        // readText sends a GET to the link ClinicServer recorded for this address, which makes the
        // server treat it as verified.
        URL(ClinicServer.lastLink("anna@example.org")).readText() // the link the clinic mailed, opened
        sidebar(home, R.id.option_parent_profile)
        val reopened = next("profile options again") as ParentProfileOptionsActivity
        // A reopened options screen reads the profile again and shows the new address as the
        // email.
        waitFor("changed email verified") { reopened.findViewById<TextView>(R.id.option_email_subtitle).text == "anna@example.org" }
    }

    @Test
    fun progressProfilingFromSidebarEndsInSuccessPage() {
        logIn("3331234567")
        // buildActivity keeps the controller, so the test can pause and stop the activity later.
        val screen = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = screen.get()
        sidebar(home, R.id.option_progress_profiling)
        var dialog: DialogFragment? = null
        waitFor("progress profiling") { (home.supportFragmentManager.findFragmentByTag("tag.progressProfiling") as? DialogFragment)?.also { dialog = it }?.dialog != null }
        val security = dialog!!.requireDialog().findViewById<CheckableButton>(R.id.checkable_security_code)
        // Registry and email are already done for this parent; only the security code is left
        // unchecked.
        waitFor("registry and email done") {
            dialog!!.requireDialog().findViewById<CheckableButton>(R.id.checkable_email).isChecked &&
                dialog!!.requireDialog().findViewById<CheckableButton>(R.id.checkable_registry).isChecked && !security.isChecked
        }
        tap(security)
        assertEquals(SettingsSecurityCodeEnableActivity::class.java.name, started())

        koin<SecuritySettings>().accessCode = "13579" // what the security code screen stores
        // Once the code is stored, the success page fragment appears without the security screen
        // ever running.
        waitFor("success page") { home.supportFragmentManager.findFragmentByTag("tag.successPage") != null }
        // the app goes to the background: the page still closes itself when its time is up
        screen.pause().stop()
        // idleFor runs the main looper tasks due within 6 seconds while the activity is stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(null, home.supportFragmentManager.findFragmentByTag("tag.successPage"))
    }

    @Test
    fun parentOfRetiringPaediatricianChangesItFromSidebar() {
        logIn("3470000003")
        runBlocking(Dispatchers.IO) { // a parent who chose Dr Esposito, now retiring, and attached a child
            koin<AuthHttpService>().patchUserInfo(PatchUserInfoDto(pediatricianId = "ped-3"))
            koin<PatientHttpService>().attachPatient(AttachPatientDto("pat-3", "Giuseppe", "Verdi", "VRDGPP19A01F205Z", "M"))
            // Writes the changed server state into the app's store, so home sees the retiring
            // paediatrician on launch; the non-null assertion fails the test if the mapping yields
            // null.
            koin<AuthRepository>().persistUser(UserTransformations.dtoToDbo(serverUser(), serverProfile())!!)
        }
        val home = launch(HomeActivity::class.java)
        val header = home.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        // The header shows drawer_header_no_pediatrician for a paediatrician who is retiring.
        waitFor("retired paediatrician") { header.findViewById<View>(R.id.drawer_header_no_pediatrician).isVisible }
        tap(header.findViewById(R.id.connect_pediatrician))
        val select = next("select pediatrician") as SelectPediatricianActivity

        choosePaediatrician(select, "Milano", "Esposito")
        confirm(select)
        // The server refuses Esposito in Milano; the selection screen stays open, so the same
        // activity is used again.
        waitFor("not available") { dialogMessage() == Strings.pediatrician_association_not_available }
        dismissDialog()

        choosePaediatrician(select, "Torino", "Bianchi")
        confirm(select)
        waitFor("changed") { dialogMessage() == select.getString(R.string.pediatrician_changed_successfully) }
        // ped-2 is the id stored once Bianchi in Torino is confirmed.
        assertEquals("ped-2", serverUser().practitionerId)
    }
}
