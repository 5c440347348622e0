/*
 * Tests the home dashboard, the app and paediatrician message pages, clinic timetables, the update
 * prompt and push-notification routing, under Robolectric against ClinicServer. Most tests start
 * from home(), which logs in and waits until the child card for Luca is listed. Message state is
 * checked both in the lists and on the server, through serverContents or io, which runs HTTP and
 * repository calls on a separate thread. The shadow clock is moved forward before every test and
 * between repeated taps of one view. Tests that stop ClinicServer check what the app shows, or
 * keeps, when its calls fail.
 */
package it.alriro.home

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.pellalix.kmpnotifier.extensions.EXTRA_NOTIFICATION_CLICKED
import com.pellalix.kmpnotifier.extensions.EXTRA_PUSH_PAYLOAD
import com.pellalix.kmpnotifier.extensions.onCreateOrOnNewIntent
import com.pellalix.kmpnotifier.notification.NotifierManager
import it.alriro.AppTest
import it.alriro.R
import it.alriro.auth.LoginActivity
import it.alriro.components.BaseAuthenticatedActivity
import it.alriro.components.BottomSheetContentDialog
import it.alriro.components.ContentListAdapter
import it.alriro.database.GenderEnum
import it.alriro.db.PatientGlance
import it.alriro.i18n.Strings
import it.alriro.networking.HttpResult
import it.alriro.networking.dto.PatchContentStatusDto
import it.alriro.networking.service.ContentHttpService
import it.alriro.patient.PatientActivity
import it.alriro.repository.ContentRepository
import it.alriro.stubserver.ClinicServer
import it.alriro.transformations.HomeTransformations
import it.alriro.ui.UiHomeCard
import it.alriro.viewmodel.support.SecuritySettings
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

class HomeTest : AppTest() {

    /**
     * Every test starts with the shadow clock moved six seconds forward, before any activity is
     * created.
     */
    @Before
    fun clock() = ShadowSystemClock.advanceBy(Duration.ofSeconds(6))

    /** Runs [block] off the main looper (the app's IO), waiting for it. */
    private fun <T> io(block: suspend () -> T): T {
        var result: Result<T>? = null
        // A plain Thread keeps the blocking call off the test's main thread; runCatching carries
        // any exception back, and join makes the call synchronous.
        Thread { result = runCatching { runBlocking { block() } } }.apply { start(); join() }
        // getOrThrow rethrows the block's exception here, so a failing request fails the test.
        return result!!.getOrThrow()
    }

    /** Logs usr-1 in through the app's services and repository (private until signIn() is in main). */
    private fun RecyclerView.row(text: String): View? =
        (0 until childCount).map { getChildAt(it) }.firstOrNull { it.textView(text) != null }

    /**
     * Waiting for the Luca card means the dashboard has loaded its data before the test goes on.
     */
    private fun home(): HomeActivity {
        logIn()
        val home = launch(HomeActivity::class.java)
        waitFor("cards") { home.findViewById<RecyclerView>(R.id.cards_list).row("Luca") != null }
        return home
    }

    /**
     * Keyed by id, so tests can look up cnt-app-2 directly; a failed call throws through the cast.
     */
    private fun serverContents() = io { (koin<ContentHttpService>().getContents() as HttpResult.Success).data.associateBy { it.id } }

    private fun contentDialog(activity: Activity): BottomSheetContentDialog {
        // first() throws if the page hosts no HomeContentsFragment.
        val fragment = (activity as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<HomeContentsFragment>().first()
        lateinit var dialog: BottomSheetContentDialog
        waitFor("content dialog") {
            // A dialog counts only once its title label has text, so assertions run on a bound
            // content.
            fragment.childFragmentManager.fragments.filterIsInstance<BottomSheetContentDialog>().firstOrNull()
                ?.takeIf { it.view?.findViewById<TextView>(R.id.title_label)?.text?.isNotEmpty() == true }?.also { dialog = it } != null
        }
        return dialog
    }

    private fun alert(message: String): AlertDialog {
        var found: AlertDialog? = null
        waitFor("alert: $message") {
            // Searches every shown dialog, not only the latest, and needs an exact message match,
            // so another dialog shown later does not hide the wanted one.
            found = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
                .firstOrNull { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text?.toString() == message }
            found != null
        }
        return found!!
    }

    @Test
    fun dashboardShowsCardsThatOpenTheirPages() {
        val home = home()
        val cards = home.findViewById<RecyclerView>(R.id.cards_list)
        // The practitioner card shows the unread count 2 in its own row.
        waitFor("practitioner card with unread count") { cards.row("Dott.ssa Giulia Ferrero")?.textView("2") != null }
        tap(cards.row("Dott.ssa Giulia Ferrero")!!)
        assertEquals(PediatricianContentsActivity::class.java, next().javaClass)
        // The clock moves between taps of the dashboard, as in the other multi-tap tests.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        tap(cards.row("Luca")!!)
        assertEquals(PatientActivity::class.java, next().javaClass)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        // The app card is the first row whose card_image is shown.
        tap((0 until cards.childCount).map { cards.getChildAt(it) }.first { it.findViewById<View>(R.id.card_image).isShown })
        assertEquals(AppContentsActivity::class.java, next().javaClass)
    }

    @Test
    fun youngerChildComesFirstOnTheDashboard() {
        fun child(name: String, fiscalCode: String) =
            PatientGlance(name, "usr-1", "guid-$name", null, fiscalCode, "ped-1", "Rossi", name, GenderEnum.FEMALE, 0, null, null, null)
        // born in 2020 and in 2021, with no unread messages: the younger comes first
        val cards = HomeTransformations.dboToUi(listOf(child("Maria", "RSSMRA20E55L219T"), child("Elisa", "CNTLSA21D50F839W")), null, 0, 0)
        // filterIsInstance drops the other card types, so only the order of the two patient cards
        // is compared.
        assertEquals(listOf("Elisa", "Maria"), cards.filterIsInstance<UiHomeCard.UiPatientCard>().map { it.label })
    }

    @Test
    fun expiredSessionGoesToLogin() {
        logIn()
        // extra.restartReason with action.UNAUTHORIZED makes home show session_expired, and
        // dismissing it opens LoginActivity.
        launch(HomeActivity::class.java, Intent(RuntimeEnvironment.getApplication(), HomeActivity::class.java).putExtra("extra.restartReason", "action.UNAUTHORIZED"))
        alert(Strings.session_expired).dismiss()
        assertEquals(LoginActivity::class.java, next().javaClass)
    }

    @Test
    fun specialMessagesCarouselMarksThemRead() {
        val home = home()
        lateinit var carousel: SpecialMessagesCarousel
        // The carousel shows either special message first, so either title is accepted.
        waitFor("carousel") { (home.supportFragmentManager.findFragmentByTag("tag.specialMessagesCarousel") as? SpecialMessagesCarousel)?.also { carousel = it }?.view?.let { it.textView("Nuova funzione") ?: it.textView("Manutenzione") } != null }
        carousel.dismiss()
        // Dismissing the carousel must mark every special message read on the server.
        waitFor("marked on the server") { io { (koin<ContentHttpService>().getSpecialMessages() as HttpResult.Success).data.all { it.read } } }
    }

    @Test
    fun specialMessagesStayUnreadWhenTheServerFails() {
        val home = home()
        waitFor("carousel") { home.supportFragmentManager.findFragmentByTag("tag.specialMessagesCarousel")?.view != null }
        // The server stops before the dismiss, so the call that marks the messages read fails.
        ClinicServer.stop()
        (home.supportFragmentManager.findFragmentByTag("tag.specialMessagesCarousel") as SpecialMessagesCarousel).dismiss()
        // Thread.sleep gives the failing IO call wall-clock time, with idle before and after for
        // main-looper work.
        idle(); Thread.sleep(1000); idle()
        // Both special messages stay unread in the local store after the failure.
        assertEquals(2, io { koin<ContentRepository>().getUnreadSpecialMessages().first() }.size)
    }

    private fun content(row: View) =
        (((row.parent as RecyclerView).getChildViewHolder(row) as ContentListAdapter.ItemHolder<*>).item as ContentListAdapter.Item.Content).content

    /** The swipe's action button hands the row's content to the options sheet; taps [option] there. */
    private fun options(page: FragmentActivity, row: View, option: Int) {
        val fragment = page.supportFragmentManager.fragments.filterIsInstance<HomeContentsFragment>().first()
        // Calls the fragment's handler with the row's content instead of swiping, then taps the
        // option in the sheet it shows.
        fragment.onOptionButtonClickedForContent(content(row))
        tap(ShadowDialog.getLatestDialog().findViewById(option))
    }

    @Test
    fun browseMessagesFilterAndOptions() {
        home()
        val page = launch(AppContentsActivity::class.java)
        val list = page.findViewById<RecyclerView>(R.id.contents_list)
        waitFor("app messages") { list.row("Chiusura estiva") != null && list.row("Benvenuti") != null }
        // the logo, the header's last view, spans half of the header
        val header = page.findViewById<ViewGroup>(R.id.background_image)
        // The header's last child must be exactly half the header's width.
        assertEquals(header.width / 2, header.getChildAt(header.childCount - 1).width)
        // Paediatrician messages are not listed on the app page.
        assertEquals(null, list.row("Nuovi orari"))
        tap(page.findViewById(R.id.filter_toggle_fab))
        // The toggle shows the unread count while the filter is on and reverts to Filtra: non
        // letti when off.
        waitFor("unread filter") { page.findViewById<TextView>(R.id.filter_toggle_fab).text.toString() == "Non letti: 2" }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        tap(page.findViewById(R.id.filter_toggle_fab))
        waitFor("filter off") { page.findViewById<TextView>(R.id.filter_toggle_fab).text.toString() == "Filtra: non letti" }
        // option_two marks the message read, which the server must then record.
        options(page, list.row("Chiusura estiva")!!, R.id.option_two)
        waitFor("read on the server") { serverContents()["cnt-app-2"]!!.read }
        // back from the task root goes home
        page.onBackPressedDispatcher.onBackPressed()
        assertEquals(HomeActivity::class.java, next().javaClass)
        val pediatrician = launch(PediatricianContentsActivity::class.java)
        val pList = pediatrician.findViewById<RecyclerView>(R.id.contents_list)
        waitFor("pediatrician messages") { pList.row("Nuovi orari") != null }
        // The paediatrician page lists only its own messages.
        assertEquals(null, pList.row("Benvenuti"))
    }

    @Test
    fun archivingAMessageMovesItToTheArchivedToggle() {
        // No home() here: the archived state is set on the server before the page loads.
        logIn()
        // the other message is archived already: archiving this one empties the list
        io { koin<ContentHttpService>().patchContentStatus(PatchContentStatusDto("cnt-app-1", archived = true)) }
        val page = launch(AppContentsActivity::class.java)
        val list = page.findViewById<RecyclerView>(R.id.contents_list)
        waitFor("app messages") { list.row("Chiusura estiva") != null }
        // only a read message can be archived: the sheet built before the list shows it read hides the option
        options(page, list.row("Chiusura estiva")!!, R.id.option_two)
        waitFor("read in the list") { list.row("Chiusura estiva")?.let { content(it).isRead } == true }
        val filter = page.findViewById<TextView>(R.id.filter_toggle_fab)
        tap(filter)
        // With the only unread message read, the filter shows 0 and hides the row, yet stays
        // visible.
        waitFor("nothing unread") { filter.text.toString() == "Non letti: 0" && list.row("Chiusura estiva") == null }
        assertTrue(filter.isShown)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        tap(filter)
        waitFor("filter off") { list.row("Chiusura estiva") != null }
        // Once the message is read, option_one archives it.
        options(page, list.row("Chiusura estiva")!!, R.id.option_one)
        waitFor("archived on the server") { serverContents()["cnt-app-2"]!!.archived }
        val toggle = page.findViewById<View>(R.id.archived_contents_toggle_container)
        // The archived message leaves the list, and the archived toggle appears with its label.
        waitFor("archived toggle") { list.row("Chiusura estiva") == null && toggle.textView(page.getString(R.string.archived_messages)) != null }
        tap(toggle)
        waitFor("archived message shown") { list.row("Chiusura estiva") != null }
    }

    @Test
    fun readingAMessageShowsItAndMarksItRead() {
        home()
        val page = launch(AppContentsActivity::class.java)
        val list = page.findViewById<RecyclerView>(R.id.contents_list)
        waitFor("app messages") { list.row("Chiusura estiva") != null }
        tap(list.row("Chiusura estiva")!!)
        val dialog = contentDialog(page).requireView()
        assertEquals("Chiusura estiva", dialog.findViewById<TextView>(R.id.title_label).text.toString())
        assertTrue(dialog.findViewById<View>(R.id.message_webview).isShown)
        // Opening the message marks it read on the server.
        waitFor("read on the server") { serverContents()["cnt-app-2"]!!.read }
    }

    @Test
    fun readOnAnotherDeviceShowsAfterARefresh() {
        home()
        val page = launch(AppContentsActivity::class.java)
        val list = page.findViewById<RecyclerView>(R.id.contents_list)
        waitFor("unread message") { list.row("Chiusura estiva")?.let { content(it).isRead } == false }
        // Marks the message read on the server only, as another device would.
        io { koin<ContentHttpService>().patchContentStatus(PatchContentStatusDto("cnt-app-2", read = true)) }
        // the page opened again downloads the messages
        val again = launch(AppContentsActivity::class.java).findViewById<RecyclerView>(R.id.contents_list)
        // The new page downloads the messages, so the row is read there.
        waitFor("read after the refresh") { again.row("Chiusura estiva")?.let { content(it).isRead } == true }
    }

    @Test
    fun attachmentDownloadsAndOpens() {
        home()
        val page = launch(AppContentsActivity::class.java)
        val list = page.findViewById<RecyclerView>(R.id.contents_list)
        waitFor("app messages") { list.row("Benvenuti") != null }
        tap(list.row("Benvenuti")!!)
        val dialog = contentDialog(page).requireView()
        assertTrue(dialog.findViewById<View>(R.id.message_label).isShown)
        tap(dialog.findViewById(R.id.open_attachments_button))
        var opened: Intent? = null
        // Other started intents are dropped until one with ACTION_VIEW appears.
        waitFor("the file viewer") { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.also { opened = it } != null }
        opened!!
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("application/pdf", opened.type)
        // The download lands under filesDir/attachments, and its text starts with the %PDF header.
        assertTrue(File(page.filesDir, "attachments").walk().any { it.isFile && it.readText().startsWith("%PDF") })
    }

    @Test
    fun clinicTimetablesFromTheSidebar() {
        val home = home()
        tap(home.findViewById(R.id.show_clinic_timetables))
        val clinic = next()
        waitFor("clinic phone") { clinic.findViewById<TextView>(R.id.clinic_phone_label).text.contains("+39 011 555 0101") }
        // The clinic's timetable list holds five entries.
        assertEquals(5, clinic.findViewById<RecyclerView>(R.id.clinic_timetables_list).adapter!!.itemCount)
    }

    @Test
    fun clinicTimetablesNotAvailableWithoutData() {
        logIn()
        // The server is down before home starts, so no clinic data can arrive.
        ClinicServer.stop()
        val home = launch(HomeActivity::class.java)
        tap(home.findViewById(R.id.show_clinic_timetables))
        val clinic = next()
        waitFor("not available") { clinic.findViewById<View>(R.id.clinic_timetables_not_available).isShown }
        assertTrue(clinic.findViewById<TextView>(R.id.clinic_phone_label).text.contains(clinic.getString(R.string.not_available)))
    }

    @Test
    fun updatePromptWhenTheServerHasANewerBuild() {
        // WorkManager waits for a connected, validated network before it runs the update check.
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // A connected Wi-Fi NetworkInfo and a network with INTERNET and VALIDATED capabilities.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        logIn()
        val home = launch(HomeActivity::class.java)
        // client-version 1 is below the server's min_build: the mandatory prompt, which can't be dismissed
        val dialog = alert("Una nuova versione dell'app è disponibile.")
        // The hidden negative button is what makes the prompt mandatory.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown)
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
        // The positive button leaves the app: home finishes.
        assertTrue(home.isFinishing)
    }

    /**
     * Both notifier flags are set to true, and each pair becomes a string extra.
     */
    private fun pushIntent(vararg data: Pair<String, String>) =
        Intent(RuntimeEnvironment.getApplication(), HomeActivity::class.java)
            .putExtra(EXTRA_PUSH_PAYLOAD, true).putExtra(EXTRA_NOTIFICATION_CLICKED, true)
            .apply { data.forEach { putExtra(it.first, it.second) } }

    @Test
    fun pushPayloadOpensItsScreen() {
        home() // an earlier home, still alive: the push opens one page all the same
        launch(HomeActivity::class.java, pushIntent("miop_notification_type" to "HOMEPAGE", "content_id" to "cnt-app-1"))
        val page = next("app contents")
        assertEquals(AppContentsActivity::class.java, page.javaClass)
        // Drains every remaining started intent: none may carry a component, so the push started
        // one page only.
        assertTrue(generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.none { it.component != null })
        // The page opens the content named by content_id in its dialog.
        assertEquals("Benvenuti nell'app dell'ambulatorio", contentDialog(page).requireView().findViewById<TextView>(R.id.title_label).text.toString())
    }

    @Test
    fun closedHomeOpensNoPageForALaterPush() {
        logIn()
        val screen = Robolectric.buildActivity(HomeActivity::class.java).setup()
        waitFor("cards") { screen.get().findViewById<RecyclerView>(R.id.cards_list).row("Luca") != null }
        // Destroyed before the push, so no home is alive to handle it.
        screen.pause().stop().destroy()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Clears earlier launches, so only what the push starts is counted.
        app.clearNextStartedActivities()
        NotifierManager.onCreateOrOnNewIntent(pushIntent("miop_notification_type" to "HOMEPAGE", "content_id" to "cnt-app-1"))
        idle()
        assertTrue(generateSequence { app.nextStartedActivity }.none { it.component != null })
    }

    @Test
    fun pushPayloadForAChild() {
        logIn()
        launch(HomeActivity::class.java, pushIntent("miop_notification_type" to "PATIENTHOMEPAGE", "content_id" to "cnt-pat-2", "patient_id" to "pat-1"))
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(PatientActivity::class.java.name, intent.component!!.className)
        // The child push opens PatientActivity at the PATIENTCONTENT section, with the content id
        // passed on.
        assertEquals("PATIENTCONTENT", intent.getStringExtra("extra.section"))
        assertEquals("cnt-pat-2", intent.getStringExtra("extra.content.id"))
    }

    @Test
    fun pushPayloadWaitsForTheUnlock() {
        logIn()
        koin<SecuritySettings>().accessCode = "135790"
        // Sets the private static lastUserInteraction to 0 by reflection; with an access code
        // stored, the launch then shows the code request, as the next wait expects.
        BaseAuthenticatedActivity::class.java.getDeclaredField("lastUserInteraction").apply { isAccessible = true }.set(null, 0L)
        val home = launch(HomeActivity::class.java, pushIntent("miop_notification_type" to "HOMEPAGE", "content_id" to "cnt-app-1"))
        waitFor("code request") { home.findViewById<View>(R.id.pin_request_otp) != null }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Before the code is typed, AppContentsActivity has not been started.
        assertTrue(generateSequence { app.nextStartedActivity }.none { it.component?.className == AppContentsActivity::class.java.name })
        typeCode(home, "135790")
        // Typing the stored code lets the held push open its page.
        assertEquals(AppContentsActivity::class.java, next("app contents after the unlock").javaClass)
    }
}
