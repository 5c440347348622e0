/*
 * Drives the patient screens end to end under Robolectric. Each test signs in, can seed the stub
 * server through the app's HTTP services, opens a child's card from HomeActivity and works on
 * PatientActivity's tabs. Helpers search the view tree depth first, tap the nearest clickable
 * ancestor of a text, reach dialog fragments by tag inside nested fragment managers, and type into
 * forms while advancing the main looper by 1.1 s. The request tests share one path: open the
 * request chooser, pick a kind and an item, fill the form until confirm enables, then send. Each
 * then expects the request in the requests tab marked as sent, with its details in a bottom sheet.
 */
package it.alriro

import android.app.Activity
import android.content.ClipboardManager
import it.alriro.components.ContentListAdapter
import it.alriro.networking.dto.AttachPatientDto
import it.alriro.networking.dto.PatchUserInfoDto
import it.alriro.networking.dto.RequestAppointmentDto
import it.alriro.networking.service.AppointmentHttpService
import it.alriro.networking.service.ContentHttpService
import it.alriro.networking.service.PatientHttpService
import org.junit.Assert.assertNull
import org.robolectric.RuntimeEnvironment
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import it.alriro.patient.PatientContentsFragment
import it.alriro.patient.PatientSummaryFragment
import it.alriro.request.certificates.components.FormDataBaseComponent
import org.junit.Assert.assertNotNull
import org.robolectric.shadows.ShadowDialog
import it.alriro.components.SuccessPage
import it.alriro.database.PrescriptionReasonEnum
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import com.google.android.material.tabs.TabLayout
import it.alriro.home.HomeActivity
import it.alriro.networking.HttpResult
import it.alriro.networking.service.AuthHttpService
import it.alriro.networking.service.UserProfileHttpService
import it.alriro.patient.PatientActivity
import it.alriro.patient.PatientRequestsFragment
import it.alriro.repository.AuthRepository
import it.alriro.stubserver.ClinicServer
import it.alriro.transformations.UserTransformations
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class PatientTest : AppTest() {

    /**
     * Pre-order search: checks the view itself before its children and returns the first match, or
     * null.
     */
    private fun View.find(pred: (View) -> Boolean): View? {
        if (pred(this)) return this
        // The first child subtree that yields a match ends the search.
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(pred)?.let { return it }
        return null
    }

    /** Taps the nearest clickable view around the text. */
    private fun View.tapText(text: String) {
        // Waits first, because the text may not have loaded yet.
        waitFor("'$text'") { textView(text) != null }
        var v: View = textView(text)!!
        // Climbs parents until one is clickable; if none is, the cast throws once it reaches a
        // parent that is not a View.
        while (!v.isClickable) v = v.parent as View
        tap(v)
    }

    /**
     * Searches the activity's whole decor view, not only its content view.
     */
    private fun Activity.tapText(text: String) = window.decorView.tapText(text)

    private fun PatientActivity.requests(): View {
        // Tab 2 is the requests tab. It is selected again on every call, and first throws if no
        // PatientRequestsFragment is attached.
        findViewById<TabLayout>(R.id.patient_detail_tabs).getTabAt(2)!!.select()
        return supportFragmentManager.fragments.first { it is PatientRequestsFragment }.requireView()
    }

    /**
     * Flattens the fragment tree: each fragment, then everything under its child manager,
     * recursively.
     */
    private fun FragmentManager.all(): List<Fragment> = fragments.flatMap { listOf(it) + it.childFragmentManager.all() }

    /** The view of the dialog fragment shown under [tag] (in any fragment manager), once it is shown. */
    private fun PatientActivity.dialog(tag: String): View {
        // isShown requires the view and all its ancestors to be visible and attached, so a
        // dismissed dialog does not count.
        waitFor(tag) { supportFragmentManager.all().any { it.tag == tag && it.view?.isShown == true } }
        // last: if several fragments shown under the tag match, the latest one wins.
        return supportFragmentManager.all().last { it.tag == tag && it.view?.isShown == true }.requireView()
    }

    private fun type(v: View, text: String) {
        (v.find { it is EditText } as EditText).setText(text)
        // Advances the main looper clock by 1.1 s, so work the edit posts with a delay runs before
        // the caller checks the form.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
    }

    /**
     * button picks the kind in the performRequest dialog, listTag names the list dialog holding
     * item, and formTag names the form dialog that is returned.
     */
    private fun PatientActivity.requestForm(button: Int, listTag: String, item: String, formTag: String): View {
        waitFor("the request button") { findViewById<View>(R.id.perform_request_button).isShown }
        tap(findViewById(R.id.perform_request_button))
        tap(dialog("tag.performRequest").findViewById(button))
        dialog(listTag).tapText(item)
        return dialog(formTag)
    }

    /**
     * confirm sends the request; item is the list text that opens its detail sheet, which must
     * then show detail.
     */
    private fun PatientActivity.sentAndListed(confirm: View, item: String, detail: String) {
        tap(confirm)
        waitFor("the success page") { supportFragmentManager.fragments.any { it is SuccessPage } }
        // The requests view is fetched again on each poll, since requests() reselects the tab each
        // time.
        waitFor("chipped as sent") { requests().textView(getString(R.string.chip_request_performed)) != null }
        assertNull("pending, not accepted", requests().textView(getString(R.string.chip_request_accepted)))
        requests().tapText(item)
        waitFor(detail) { dialog("tag.bottomSheetContent").textView(detail) != null }
    }

    /**
     * Returns the dynamic form component with this key; first throws if there is none, and the
     * cast throws if a child is not a FormDataBaseComponent.
     */
    private fun View.component(key: String): View =
        findViewById<ViewGroup>(R.id.custom_components_container).children.first { (it as FormDataBaseComponent).key == key }

    /** Signs usr-1 in, runs [before] against the server through the app's services, opens [child]'s card from home. */
    private fun openPatient(child: String = "Luca", before: suspend () -> Unit = {}): PatientActivity {
        signIn()
        // before runs on the IO dispatcher and blocks until it is done, so server state is in
        // place before home loads.
        runBlocking(Dispatchers.IO) { before() }
        val home = launch(HomeActivity::class.java)
        waitFor("the child's card") { home.window.decorView.textView(child) != null }
        // Home asks for the notification permission first (an intent without a component).
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        home.tapText(child)
        return next("the patient page") as PatientActivity
    }

    @Test
    fun childRecordOpensFromHomeCard() {
        val patient = openPatient {
            // A booked health check (the deadline's first free slot), so the record has a next appointment.
            val appointments = koin<AppointmentHttpService>()
            // Takes the first slot returned for content cnt-pat-1.
            val slot = (appointments.getAppointmentSlots("cnt-pat-1") as HttpResult.Success).data.first()
            // The trailing cast makes setup fail at once if booking is refused.
            appointments.requestAppointmentForSlot("cnt-pat-1", RequestAppointmentDto(slot.parentSlotId, slot.startAt, null)) as HttpResult.Success
        }
        val tabs = patient.findViewById<TabLayout>(R.id.patient_detail_tabs)
        // Three tabs: by the indexes used here, 0 is messages, 1 summary, 2 requests.
        waitFor("three tabs") { tabs.tabCount == 3 }
        // The header may hold more than the first name, so only the text before the first space is
        // compared.
        assertEquals("Luca", patient.findViewById<TextView>(R.id.patient_name).text.toString().substringBefore(' '))
        waitFor("the request button") { patient.findViewById<View>(R.id.perform_request_button_container).isShown }
        // Unread state shows as a tab icon: one is expected on tab 0 and none on tab 2.
        waitFor("the unread dot on Messages") { tabs.getTabAt(0)!!.icon != null }
        assertNull("no unread requests", tabs.getTabAt(2)!!.icon)
        waitFor("the next-appointment chip") { patient.findViewById<View>(R.id.next_appointment_layout).isShown }
    }

    @Test
    fun retiredPaediatricianHidesMessagesAndRequests() {
        val patient = openPatient("Giuseppe") { // a parent whose paediatrician (Dr Esposito) is retiring
            // Moves the parent to paediatrician ped-3 and attaches Giuseppe on the server.
            koin<AuthHttpService>().patchUserInfo(PatchUserInfoDto(pediatricianId = "ped-3"))
            koin<PatientHttpService>().attachPatient(AttachPatientDto("pat-3", "Giuseppe", "Verdi", "VRDGPP19A01F205Z", "M"))
            val info = (koin<AuthHttpService>().getUserInfo() as HttpResult.Success).data
            val profile = (koin<UserProfileHttpService>().getUserProfileInfo() as HttpResult.Success).data
            // Stores the refreshed user, built from both user info and profile, so the app sees
            // the change without a new login; !! fails if the conversion gives null.
            koin<AuthRepository>().persistUser(UserTransformations.dtoToDbo(info, profile)!!)
        }
        val tabs = patient.findViewById<TabLayout>(R.id.patient_detail_tabs)
        // With this paediatrician a single tab is left, and it must be the summary.
        waitFor("only the summary tab") { tabs.tabCount == 1 }
        assertEquals(patient.getString(R.string.summary), tabs.getTabAt(0)!!.text)
        assertFalse("no requests to a retiring paediatrician", patient.findViewById<View>(R.id.perform_request_button_container).isShown)
    }

    @Test
    fun repeatDrugIsRequestedAndListed() {
        val patient = openPatient()
        waitFor("the request button") { patient.findViewById<View>(R.id.perform_request_button).isShown }
        val form = patient.requestForm(R.id.request_drugs_button, "tag.requestDrug", "Paracetamolo", "tag.requestSelectedDrug")
        val confirm = form.findViewById<View>(R.id.confirm_button)
        val quantity = form.findViewById<TextView>(R.id.drug_quantity_counter)
        // The counter starts at 1.
        assertEquals("1", quantity.text.toString())
        // Eleven presses from 1 would reach 12, but the counter stops at 10.
        repeat(11) { form.findViewById<View>(R.id.increase_button).performClick() }
        assertEquals("10", quantity.text.toString())
        // A quantity alone does not enable confirm.
        assertFalse(confirm.isEnabled)
        // The spinner position is the enum's ordinal, so the spinner entries must follow
        // PrescriptionReasonEnum order.
        form.findViewById<Spinner>(R.id.request_reason_spinner).setSelection(PrescriptionReasonEnum.ACUTE_ILLNESS.ordinal)
        // Lets the selection listener run before confirm is checked.
        idle()
        assertFalse("details required", confirm.isEnabled)
        type(form.findViewById(R.id.details_edit_text), "Febbre alta")
        assertTrue(confirm.isEnabled)
        patient.sentAndListed(confirm, "Paracetamolo", "Febbre alta")
    }

    @Test
    fun specialistVisitIsRequestedAndListed() {
        val patient = openPatient()
        val form = patient.requestForm(R.id.request_visit_button, "tag.requestVisit", "oculistica", "tag.requestSelectedBaseVisit")
        val confirm = form.findViewById<View>(R.id.confirm_button)
        // The visit form starts with confirm disabled until details are typed.
        assertFalse(confirm.isEnabled)
        type(form.findViewById(R.id.details_edit_text), "Controllo annuale")
        assertTrue(confirm.isEnabled)
        patient.sentAndListed(confirm, "oculistica", "Controllo annuale")
    }

    @Test
    fun customCertificateIsRequestedAndListed() {
        val patient = openPatient()
        val form = patient.requestForm(R.id.request_certificate_button, "tag.requestCertificate", "riammissione", "tag.requestSelectedCustomCertificate")
        val confirm = form.findViewById<View>(R.id.confirm_button)
        // The two names alone leave confirm disabled; a school choice is also needed.
        type(form.component("parent_name"), "Anna")
        type(form.component("parent_surname"), "Rossi")
        assertFalse(confirm.isEnabled)
        (form.component("school").find { it is Spinner } as Spinner).setSelection(1)
        idle()
        assertTrue(confirm.isEnabled)
        // The detail sheet is expected to show the parent name typed above.
        patient.sentAndListed(confirm, "riammissione", "Anna")
    }

    @Test
    fun baseCertificateIsRequestedAndListed() {
        val patient = openPatient()
        val form = patient.requestForm(R.id.request_certificate_button, "tag.requestCertificate", "sportiva", "tag.requestSelectedBaseCertificate")
        val confirm = form.findViewById<View>(R.id.confirm_button)
        assertFalse(confirm.isEnabled)
        type(form.findViewById(R.id.details_edit_text), "Corso di nuoto")
        assertTrue(confirm.isEnabled)
        patient.sentAndListed(confirm, "sportiva", "Corso di nuoto")
    }

    @Test
    fun certificateFormRules() {
        val patient = openPatient()
        val form = patient.requestForm(R.id.request_certificate_button, "tag.requestCertificate", "riammissione", "tag.requestSelectedCustomCertificate")
        val confirm = form.findViewById<View>(R.id.confirm_button)
        // Positions used below: 1 is nursery, 2 is primary.
        val school = form.component("school").find { it is Spinner } as Spinner
        // Visibility of the component with this key, used to check the show rules.
        fun shown(key: String) = form.component(key).isShown
        // required: empty required fields keep confirm disabled
        assertFalse(confirm.isEnabled)
        assertTrue("OR: school != primary", shown("notice"))
        assertFalse("AND: 3 <= days fails", shown("return_date"))
        type(form.component("parent_name"), "Anna")
        type(form.component("parent_surname"), "Rossi")
        school.setSelection(2) // primary
        idle()
        assertTrue("note not required with few days", confirm.isEnabled)
        assertTrue("OR: 1 >= days", shown("notice"))
        // Seven days with primary school: 5 < 7 makes the note required, 3 <= 7 < 30 shows
        // return_date, and 1 >= 7 fails, so notice hides.
        type(form.component("days"), "7")
        assertFalse("requiredIf AND: primary and 5 < days", confirm.isEnabled)
        assertFalse("OR: both rules fail", shown("notice"))
        assertTrue("AND: 3 <= days and 30 > days", shown("return_date"))
        // Nursery with days still 7: the note is no longer required.
        school.setSelection(1) // nursery
        idle()
        assertTrue("requiredIf AND: school = primary fails", confirm.isEnabled)
        school.setSelection(2)
        idle()
        // Back on primary with the note filled, so the requirement is met.
        type(form.component("note"), "Febbre")
        assertTrue(confirm.isEnabled)
        // 40 days: 30 > 40 fails, so return_date hides again.
        type(form.component("days"), "40")
        assertFalse("AND: 30 > days fails", shown("return_date"))
    }

    @Test
    fun requestFormAlertsWhenServerRefuses() {
        val patient = openPatient()
        val form = patient.requestForm(R.id.request_visit_button, "tag.requestVisit", "oculistica", "tag.requestSelectedBaseVisit")
        type(form.findViewById(R.id.details_edit_text), "Controllo")
        // The server stops only after the form is filled, so only the send fails.
        ClinicServer.stop()
        tap(form.findViewById(R.id.confirm_button))
        // The refusal must appear as an AppCompat AlertDialog that is showing.
        waitFor("an alert") { (ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.isShowing == true }
    }

    @Test
    fun childMessagesOpenReadFilterAndArchive() {
        val patient = openPatient()
        waitFor("the messages tab") { patient.supportFragmentManager.fragments.any { it is PatientContentsFragment } }
        val fragment = patient.supportFragmentManager.fragments.first { it is PatientContentsFragment } as PatientContentsFragment
        val contents = fragment.requireView()
        // Opening the message in the sheet is what makes it count as read for the filter below.
        contents.tapText("Bilancio di salute")
        val dialog = patient.dialog("tag.bottomSheetContent")
        waitFor("the message") { dialog.textView("Bilancio di salute") != null }
        // unread filter: the message just read leaves the list
        tap(contents.findViewById(R.id.filter_toggle_fab))
        waitFor("only unread messages") { contents.textView("Bilancio di salute") == null && contents.textView("Esito esami") != null }
        // Toggled again to list all messages before the option steps.
        tap(contents.findViewById(R.id.filter_toggle_fab))
        // swipe options: the handler the swipe's button calls, then "Archivia"
        val list = contents.findViewById<RecyclerView>(R.id.contents_list)
        // Looks the item up in the adapter's current list on each call, so it reflects the latest
        // list.
        fun item() = (list.adapter as ContentListAdapter).currentList.filterIsInstance<ContentListAdapter.Item.Content>().first { it.content.title == "Esito esami" }.content
        fun option(id: Int, text: Int) {
            // Calls the handler directly instead of swiping; idle lets the options dialog show.
            fragment.onOptionButtonClickedForContent(item())
            idle()
            // Checks the button's label before tapping it.
            tap(ShadowDialog.getLatestDialog().findViewById<TextView>(id).also { assertEquals(patient.getString(text), it.text) })
        }
        // Blocks on IO to read cnt-pat-2 from the server, showing the change reached it and not
        // only the list.
        fun onServer() = runBlocking(Dispatchers.IO) { (koin<ContentHttpService>().getContent("cnt-pat-2") as HttpResult.Success).data }
        option(R.id.option_two, R.string.mark_as_read) // an unread message can only be marked read
        // Both conditions must hold in the same poll.
        waitFor("read on the server and in the list") { onServer().read && item().isRead }
        option(R.id.option_one, R.string.add_to_archived)
        waitFor("archived on the server") { onServer().archived }
        waitFor("the message leaves the list") { contents.textView("Esito esami") == null && contents.textView("Bilancio di salute") != null }
        // archived toggle: the archived message shows
        tap(contents.find { it.id == R.id.archived_contents_toggle_container && it.hasOnClickListeners() }!!)
        waitFor("the archived message") { contents.textView("Esito esami") != null }
    }

    @Test
    fun summaryShowsFiscalCodeBarcode() {
        val patient = openPatient()
        val tabs = patient.findViewById<TabLayout>(R.id.patient_detail_tabs)
        waitFor("the tabs") { tabs.tabCount == 3 }
        // Tab 1 is the summary.
        tabs.getTabAt(1)!!.select()
        val summary = patient.supportFragmentManager.fragments.first { it is PatientSummaryFragment }.requireView()
        waitFor("the fiscal code") { summary.find { it.id == R.id.cell_barcode_icon && it.isShown } != null }
        tap(summary.find { it.id == R.id.cell_barcode_icon }!!)
        // Tapping the icon opens the barcode dialog; copying is on the row, reached below.
        val barcode = patient.dialog("tag.barcode")
        assertNotNull(barcode.textView("RSSLCU18C12L219K"))
        waitFor("the barcode drawn by ZXing") { barcode.findViewById<ImageView>(R.id.barcode_image).drawable != null }
        // tap the fiscal code: copied
        var cell = summary.find { it.id == R.id.cell_barcode_icon }!!
        // Climbs to the list row that holds the icon.
        while (cell.parent !is RecyclerView) cell = cell.parent as View
        tap(cell)
        val clipboard = patient.getSystemService(ClipboardManager::class.java)
        assertEquals("RSSLCU18C12L219K", clipboard.primaryClip!!.getItemAt(0).text.toString())
        // show more / less: the fourth vaccination shows only expanded
        val list = summary.findViewById<RecyclerView>(R.id.patient_summary_list)
        // Scrolls row by row from the top and idles after each so the row is bound, returning the
        // first matching text; the RecyclerView only binds rows it lays out.
        fun seek(text: String): TextView? = (0 until list.adapter!!.itemCount).firstNotNullOfOrNull { list.scrollToPosition(it); idle(); summary.textView(text) }
        waitFor("the summary from the server") { seek("MPRV") != null }
        // Collapsed, no row shows the fourth vaccination.
        assertNull(seek("Meningococco B"))
        tap(seek(patient.getString(R.string.show_more))!!)
        waitFor("the fourth cell") { seek("Meningococco B") != null }
        tap(seek(patient.getString(R.string.show_less))!!)
        waitFor("collapsed") { seek("Meningococco B") == null }
    }
}
