/*
 * Books, cancels and exports appointments through the real screens against the stub clinic server,
 * after signIn. A home card opens a child's or the pediatrician's screen, and tapping a message
 * there opens its bottom sheet. The sheet's reservation button starts the request screen, which in
 * turn starts the calendar. Robolectric records activity results but doesn't deliver them, so
 * returnResult hands each finishing child's result to its parent. Times are taken on the server
 * with takeTime to shape the free slots. Service calls run on a worker thread while waitFor keeps
 * turning the main looper.
 */
package it.alriro

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import it.alriro.calendar.CalendarActivity
import it.alriro.calendar.RequestAppointmentActivity
import it.alriro.components.BottomSheetContentDialog
import it.alriro.home.HomeActivity
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import it.alriro.ui.calendar.UiDaySlot
import it.alriro.ui.calendar.UiGroupedDaySlot
import it.alriro.ui.calendar.UiTimeSlotStatus
import it.alriro.viewmodel.AppointmentCalendarViewModel
import it.alriro.viewmodel.GenericAppointmentCalendarViewModel
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.parametersOf
import android.content.Intent
import android.provider.CalendarContract
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import it.alriro.components.SuccessPage
import it.alriro.networking.dto.AttachPatientDto
import it.alriro.networking.dto.RequestPediatricianAppointmentDto
import it.alriro.networking.service.AppointmentHttpService
import it.alriro.networking.service.PatientHttpService
import kotlinx.datetime.Instant
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class AppointmentTest : AppTest() {

    /** Opens the home card showing [label] from the launcher, as a parent does. */
    private fun fromHome(label: String): FragmentActivity {
        // A new HomeActivity is launched on each call, so its cards show the data as loaded now,
        // e.g. an appointment booked just before.
        val home = launch(HomeActivity::class.java)
        var card: View? = null
        waitFor("home card $label") { home.window.decorView.find(label).also { card = it } != null }
        // The label itself need not be clickable, so the tap goes to the list row holding it; tap
        // returns false when nothing took the click.
        assertTrue(tap(card!!.row()))
        return next(label) as FragmentActivity
    }

    private fun openMessage(screen: Activity, title: String) {
        var item: View? = null
        waitFor("message $title") { screen.window.decorView.find(title).also { item = it } != null }
        assertTrue(tap(item!!.row()))
    }

    private fun View.find(text: String): View? {
        // Matches by substring, depth first and whether shown or not, so the first TextView in
        // view order that contains the text wins.
        if (this is TextView && this.text.toString().contains(text)) return this
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(text)?.let { return it }
        return null
    }

    /**
     * Searches the children when the view wraps its EditText. A child that is neither an EditText
     * nor a ViewGroup throws on the cast, and runCatching turns that into no result for that
     * branch.
     */
    private fun View.editText(): EditText = this as? EditText ?: (this as ViewGroup).let { g -> (0 until g.childCount).firstNotNullOf { runCatching { g.getChildAt(it).editText() }.getOrNull() } }

    /** The list row holding this view. */
    private fun View.row(): View = if (parent is RecyclerView) this else (parent as View).row()

    private fun sheet(activity: FragmentActivity): BottomSheetContentDialog {
        var sheet: BottomSheetContentDialog? = null
        waitFor("content sheet") {
            // The sheet may sit in the activity's manager or one level down in a fragment's child
            // manager. It counts only once its view exists, since callers use requireView.
            sheet = activity.supportFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments }
                .filterIsInstance<BottomSheetContentDialog>().firstOrNull()
            sheet?.view != null
        }
        return sheet!!
    }

    /** Hands [child]'s result back to [parent], as the system does when the child finishes. */
    private fun returnResult(child: Activity, parent: Activity) {
        // The shadow matches the child's starting intent against the parent's started-for-result
        // requests to find the request code, then calls the parent's onActivityResult.
        val shadow = shadowOf(child)
        // Fails early when the child hasn't finished, as its result may not be final yet.
        assertTrue(child.isFinishing)
        shadowOf(parent).receiveResult(child.intent, shadow.resultCode, shadow.resultIntent)
    }

    /** Taps the first free time on [calendar] and returns it ("HH:mm"). */
    private fun pickFirstFreeSlot(calendar: Activity): String {
        var button: View? = null
        waitFor("a free slot") {
            // Only the rows the RecyclerView has laid out are searched, each with up to three time
            // buttons; the first enabled, visible one in row order is taken.
            button = calendar.window.decorView.findViewById<RecyclerView?>(R.id.recycler_view)
                ?.let { rv -> (0 until rv.childCount).flatMap { r -> listOf(R.id.button_1, R.id.button_2, R.id.button_3).map { rv.getChildAt(r).findViewById<View>(it) } } }
                ?.firstOrNull { it.isEnabled && it.visibility == View.VISIBLE }
            button != null
        }
        assertTrue(tap(button!!))
        // The button's text is the time, e.g. "14:00", which callers compare with the booked
        // appointment.
        return (button as TextView).text.toString()
    }

    /** Runs [block] off the main thread (the app's services do IO) and waits for it. */
    private fun <T> background(block: suspend () -> T): T {
        // The outcome is kept as a Result, so an exception thrown on the worker thread is rethrown
        // on the test thread by getOrThrow.
        var result: Result<T>? = null
        thread { result = runCatching { runBlocking { block() } } }
        // The main looper keeps turning while the worker runs, so anything the block posts to the
        // main thread still runs.
        waitFor("background work") { result != null }
        return result!!.getOrThrow()
    }

    private fun allFragments(activity: FragmentActivity): List<Fragment> {
        // Recurses through each child manager, so fragments at any depth are found.
        fun under(m: FragmentManager): List<Fragment> = m.fragments.flatMap { listOf(it) + under(it.childFragmentManager) }
        return under(activity.supportFragmentManager)
    }

    /** Opens the message [title] on [screen] and taps its reservation button: the request screen opens the calendar. */
    private fun openCalendar(screen: FragmentActivity, title: String): Pair<RequestAppointmentActivity, CalendarActivity> {
        openMessage(screen, title)
        val sheet = sheet(screen)
        // The sheet's view can exist before its reservation button is made visible, so the tap
        // waits for it.
        waitFor("reservation button") { sheet.requireView().findViewById<View>(R.id.reservation_button).visibility == View.VISIBLE }
        assertTrue(tap(sheet.requireView().findViewById(R.id.reservation_button)))
        // The request screen starts the calendar by itself, so two next calls return the two
        // activities in the order they were started.
        val request = next("request screen") as RequestAppointmentActivity
        return request to next("calendar") as CalendarActivity
    }

    /** Takes [minutes] from [at] (a local time of the app's zone) on the pediatrician's agenda, for no child, through the app's service. */
    private fun takeTime(at: java.time.LocalDateTime, minutes: Long) = background {
        // The local time is read in the JVM default zone, which some tests set to Europe/Rome. For
        // example, Wednesday 14:40 in Rome in summer becomes 12:40 UTC.
        val instant = Instant.fromEpochMilliseconds(at.atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli())
        // The three trailing nulls take the time for no child.
        koin<AppointmentHttpService>().requestPediatricianAppointment(RequestPediatricianAppointmentDto(instant, minutes, "generic", null, null, null))
    }

    /** The calendar's time buttons showing [time]. */
    private fun CalendarActivity.timeButtons(time: String): List<android.widget.Button> =
        window.decorView.findViewById<RecyclerView?>(R.id.recycler_view)?.let { rv ->
            (0 until rv.childCount).flatMap { r -> listOf(R.id.button_1, R.id.button_2, R.id.button_3).map { rv.getChildAt(r).findViewById<android.widget.Button>(it) } }
        }.orEmpty().filter { it.text.toString() == time }

    /** Books the first free time of the message [title] shown on [screen], with [notes], through the sheet, request and calendar screens. */
    private fun book(screen: FragmentActivity, title: String, notes: String, inCalendar: (CalendarActivity) -> Unit = {}): String {
        val (request, calendar) = openCalendar(screen, title)
        // inCalendar runs before the pick, so a test can check what the calendar shows first.
        inCalendar(calendar)
        val time = pickFirstFreeSlot(calendar)
        // The calendar finished with the chosen time as its result; passing it back lets the
        // request screen go on to the notes and confirmation.
        returnResult(calendar, request)
        request.findViewById<View>(R.id.notes_edit_text).editText().setText(notes)
        assertTrue(tap(request.findViewById(R.id.confirm_button)))
        // The request screen finishes once the request is sent, and its result then goes back to
        // the screen that shows the success page.
        waitFor("request sent") { request.isFinishing }
        returnResult(request, screen)
        waitFor("success page") { allFragments(screen).any { it is SuccessPage } }
        return time
    }

    @Test
    fun bookAppointmentFromChildMessage() {
        // The default zone is global to the JVM, so it is restored in finally to keep it from
        // leaking into later tests.
        val zone = java.util.TimeZone.getDefault()
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/Rome")) // a phone in the clinic's zone
        try {
            signIn()
            // Health checks are on Wednesdays, 14:00-16:00: next Wednesday 14:40 is taken by someone else.
            val wednesday = java.time.LocalDate.now().with(java.time.temporal.TemporalAdjusters.next(java.time.DayOfWeek.WEDNESDAY))
            // TemporalAdjusters.next gives the Wednesday strictly after today, so on a Wednesday
            // the taken time falls a week later.
            takeTime(wednesday.atTime(14, 40), 10)
            val time = book(fromHome("Luca"), "Bilancio di salute", "Porto il libretto") { calendar ->
                waitFor("taken time struck through") {
                    // A taken time must be both disabled and Spanned text carrying a
                    // StrikethroughSpan; plain text fails the check.
                    calendar.timeButtons("14:40").any { b -> !b.isEnabled && (b.text as? android.text.Spanned)?.getSpans(0, b.text.length, android.text.style.StrikethroughSpan::class.java)?.isNotEmpty() == true }
                }
            }
            // The child's screen is opened again from a new home launch so that it loads the
            // booked appointment.
            val patient = fromHome("Luca")
            waitFor("next appointment") { patient.findViewById<View>(R.id.next_appointment_layout).visibility == View.VISIBLE }
            // The booked time is the time tapped.
            assertEquals(time, patient.findViewById<TextView>(R.id.next_appointment_label).text.split(" ").last())
        } finally {
            java.util.TimeZone.setDefault(zone)
        }
    }

    @Test
    fun bookVaccinationCampaignFromPediatricianMessage() {
        signIn()
        val pediatrician = fromHome("Ferrero")
        book(pediatrician, "Campagna antinfluenzale", "Prima dose")
        // The booking chip's text leaving the screen shows that the message is no longer offered
        // for booking.
        waitFor("message booked") { pediatrician.getString(R.string.chip_book_appointment) !in pediatrician.window.decorView.texts() }
    }

    @Test
    fun bookGenericDeadlineFromChildMessage() {
        signIn()
        // Maria is attached before home is launched, so the first home load already has her card.
        background { koin<PatientHttpService>().attachPatient(AttachPatientDto("pat-2", "Maria", "Rossi", "RSSMRA20E55L219T", "F")) }
        val patient = fromHome("Maria")
        book(patient, "Richiamo vaccinale", "Dopo pranzo")
        waitFor("message booked") { patient.getString(R.string.chip_book_appointment) !in patient.window.decorView.texts() }
    }

    @Test
    fun calendarWithoutFreeTimeAndBackingOut() {
        signIn()
        // Every Wednesday afternoon (the health checks' hours) up to the message's deadline is taken.
        val now = java.time.LocalDateTime.now().plusMinutes(1)
        for (day in 0L..14) {
            val date = java.time.LocalDate.now().plusDays(day)
            if (date.dayOfWeek != java.time.DayOfWeek.WEDNESDAY) continue
            // For example, on a Wednesday at 15:10 the range runs from 15:11 and 49 minutes are
            // taken. After 16:00, from is past to and the day is skipped.
            val from = maxOf(date.atTime(14, 0), now)
            val to = date.atTime(16, 0)
            if (from < to) takeTime(from, java.time.Duration.between(from, to).toMinutes())
        }
        val (request, calendar) = openCalendar(fromHome("Luca"), "Bilancio di salute")
        waitFor("empty timetable") {
            calendar.findViewById<View>(R.id.empty_data_layout).visibility == View.VISIBLE &&
                calendar.findViewById<TextView>(R.id.empty_data_message).text.toString() == calendar.getString(R.string.empty_timetable)
        }
        // Backing out before a choice closes the request screen too.
        calendar.onBackPressedDispatcher.onBackPressed()
        // The back press finishes the calendar with no choice. Its result is handed back so the
        // request screen closes too.
        returnResult(calendar, request)
        waitFor("request screen closed") { request.isFinishing }
    }

    @Test
    fun slotsFromTimetablesAndTakenEvents() {
        val zone = java.util.TimeZone.getDefault()
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/Rome")) // a phone in the clinic's zone
        try {
            signIn()
            // Luca's health check message (slots of type B: Wednesdays 14:00-16:00, 20 minutes, up to its date in 14 days), stored by his screen.
            val patient = fromHome("Luca")
            waitFor("message") { patient.window.decorView.find("Bilancio di salute") != null }
            val today = java.time.LocalDate.now()
            val wednesday = today.with(java.time.temporal.TemporalAdjusters.next(java.time.DayOfWeek.WEDNESDAY))
                .let { if (it == today.plusDays(6)) it.plusDays(7) else it }
            takeTime(wednesday.atTime(14, 40), 10)
            // Built only after the patient screen shows the message, since the view model reads
            // what that screen stored.
            val vm = GlobalContext.get().get<GenericAppointmentCalendarViewModel>(AppointmentCalendarViewModel.QUALIFIER) { parametersOf(null, "cnt-pat-1") }
            var pages: List<UiGroupedDaySlot>? = null
            // onDataLoaded is set before fetchData so the first load isn't missed, and the pages
            // are copied with toList.
            vm.onDataLoaded = { pages = it.toList() }
            vm.fetchData()
            waitFor("slots") { pages != null }
            // listOfNotNull drops missing days, so the size check below proves that every page
            // holds three days.
            val days = pages!!.map { with(it.threeDaysSlot) { listOfNotNull(dateTime1, dateTime2, dateTime3).map { d -> d.date } } }
            assertTrue(days.isNotEmpty() && days.all { it.size == 3 })
            fun UiDaySlot.date() = java.time.LocalDate.of(year, month, dayOfMonth)
            val free = days.flatten().filter { d -> d.timeSlotList.any { it.status == UiTimeSlotStatus.Available } }
            // The days with those hours, but not one taken all day (in 6 days); closed days only pad the last page.
            val expected = (1L..14).map(today::plusDays).filter { it.dayOfWeek == java.time.DayOfWeek.WEDNESDAY && it != today.plusDays(6) }
            // Today is filtered out on both sides, so today's remaining hours don't affect the
            // check.
            assertEquals(expected, free.map { it.date() }.filter { it > today })
            // Days without free times may only follow the free ones, padding the last page.
            assertEquals(free, days.flatten().take(free.size))
            val slots = free.first { it.date() == wednesday }.timeSlotList
            // Twelve ten-minute starts, 14:00 to 15:50, inside the 14:00-16:00 hours.
            assertEquals((0L until 12).map { java.time.LocalTime.of(14, 0).plusMinutes(10 * it).toString() }, slots.map { it.hourString })
            // 14:40 is taken, so 20 minutes fit neither at 14:30 nor at 14:40; nor at 15:50, the end of the hours.
            assertEquals(listOf("14:30", "14:40", "15:50"), slots.filter { it.status == UiTimeSlotStatus.NotAvailable }.map { it.hourString })
        } finally {
            java.util.TimeZone.setDefault(zone)
        }
    }

    /** Luca's health check booked on the server through the app's service (next Monday, 11:00 clinic time), opened as his next appointment. */
    private fun openBookedAppointment(): Pair<FragmentActivity, BottomSheetContentDialog> {
        background {
            val rome = java.time.ZoneId.of("Europe/Rome")
            // Monday and 11:00 are both taken in Rome's zone, so the booking doesn't depend on the
            // JVM default zone.
            val monday = java.time.LocalDate.now(rome).with(java.time.temporal.TemporalAdjusters.next(java.time.DayOfWeek.MONDAY))
            val at = Instant.fromEpochMilliseconds(monday.atTime(11, 0).atZone(rome).toInstant().toEpochMilli())
            // 10 minutes for the child pat-1; addBookedAppointmentToCalendar checks this length as
            // the event's duration.
            koin<AppointmentHttpService>().requestPediatricianAppointment(RequestPediatricianAppointmentDto(at, 10, "health_balance", "Tosse", "cnt-pat-1", "pat-1"))
        }
        val patient = fromHome("Luca")
        val next = patient.findViewById<View>(R.id.next_appointment_layout)
        waitFor("next appointment") { next.visibility == View.VISIBLE }
        assertTrue(tap(next))
        return patient to sheet(patient)
    }

    @Test
    fun cancelBookedAppointment() {
        signIn()
        val (patient, sheet) = openBookedAppointment()
        val cancel = sheet.requireView().findViewById<View>(R.id.cancel_appointment_button)
        waitFor("cancel button") { cancel.visibility == View.VISIBLE }
        assertTrue(tap(cancel))
        // Cancelling first asks for confirmation in an AlertDialog, and its positive button
        // confirms.
        assertTrue(tap((ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)))
        val message = patient.getString(R.string.cancel_appointment_success)
        waitFor("cancel success") { ShadowDialog.getLatestDialog()?.window?.decorView?.find(message) != null }
        // The list refreshes: the health check shows its appointment cancelled.
        waitFor("list refreshed") { patient.window.decorView.find(patient.getString(R.string.canceled)) != null }
    }

    @Test
    fun addBookedAppointmentToCalendar() {
        signIn()
        val (_, sheet) = openBookedAppointment()
        val add = sheet.requireView().findViewById<View>(R.id.add_appointment_button)
        waitFor("add button") { add.visibility == View.VISIBLE }
        assertTrue(tap(add))
        var started: Intent? = null
        // nextStartedActivity removes each intent it returns, so intents other than ACTION_INSERT
        // are consumed and skipped.
        waitFor("calendar insert") { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.takeIf { it.action == Intent.ACTION_INSERT }.also { started = it } != null }
        val intent = started!!
        assertEquals(CalendarContract.Events.CONTENT_URI, intent.data)
        assertTrue(intent.getStringExtra(CalendarContract.Events.TITLE)!!.startsWith("Appuntamento per Luca"))
        // 10 * 60_000 ms is the 10 minutes booked in openBookedAppointment.
        assertEquals(10 * 60_000L, intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0) - intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        // With checkActivities(true), starting an intent that no installed activity handles fails,
        // so the second tap hits the app's no-calendar path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true) // no calendar app installed
        assertTrue(tap(add))
        waitFor("no calendar app") { ShadowToast.getTextOfLatestToast() == sheet.getString(R.string.no_calendar_app_installed) }
    }
}
