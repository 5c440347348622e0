package it.alriro

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import it.alriro.calendar.CalendarActivity
import it.alriro.calendar.RequestAppointmentActivity
import it.alriro.components.BottomSheetContentDialog
import it.alriro.components.ThemeConstraintLayout
import it.alriro.database.Identifier
import it.alriro.database.TokenTypeEnum
import it.alriro.db.Token
import it.alriro.networking.HttpResult
import it.alriro.networking.dto.LoginRequestDto
import it.alriro.networking.dto.RequestValidationCodeRequestDto
import it.alriro.networking.service.AuthHttpService
import it.alriro.networking.service.UserProfileHttpService
import it.alriro.home.HomeActivity
import it.alriro.repository.AuthRepository
import it.alriro.stubserver.ClinicServer
import it.alriro.transformations.UserTransformations
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class AppointmentTest : AppTest() {

    @org.junit.Before
    fun workManager() { // until the shared test support sets it up
        val config = androidx.work.Configuration.Builder().build()
        androidx.work.impl.WorkManagerImpl.setDelegate(androidx.work.impl.WorkManagerImpl(RuntimeEnvironment.getApplication(), config, androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor(config.taskExecutor)))
    }

    /** Logs usr-1 in through the app's own services and repository (until the shared signIn() lands). */
    private fun logIn() {
        var done = false
        thread {
            runBlocking {
                val auth = koin<AuthHttpService>()
                auth.requestValidationCode(RequestValidationCodeRequestDto.Phone("3331234567", true), "test-installation")
                val token = (auth.login(LoginRequestDto.Phone("3331234567", ClinicServer.lastCode("3331234567")!!)) as HttpResult.Success).data
                val info = (auth.getUserInfo(token.token) as HttpResult.Success).data
                val profile = (koin<UserProfileHttpService>().getUserProfileInfo(token.token) as HttpResult.Success).data
                val user = UserTransformations.dtoToDbo(info, profile)!!
                koin<AuthRepository>().persistLoggedUser(user, Token(user.id, TokenTypeEnum.Access, token.token, token.expirationDate.toEpochMilliseconds()))
            }
            done = true
        }
        waitFor("login") { done }
    }

    /** Opens the home card showing [label] from the launcher, as a parent does. */
    private fun fromHome(label: String): FragmentActivity {
        val home = launch(HomeActivity::class.java)
        var card: View? = null
        waitFor("home card $label") { home.window.decorView.find(label).also { card = it } != null }
        tap(card!!.row())
        return next(label) as FragmentActivity
    }

    private fun openMessage(screen: Activity, title: String) {
        var item: View? = null
        waitFor("message $title") { screen.window.decorView.find(title).also { item = it } != null }
        tap(item!!.row())
    }

    private fun View.find(text: String): View? {
        if (this is TextView && this.text.toString().contains(text)) return this
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(text)?.let { return it }
        return null
    }

    /** Taps past the app's 800 ms click throttle (Robolectric's clock stands still otherwise). */
    private fun tap(view: View) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertTrue(view.performClick())
        idle()
    }

    /** The list row holding this view. */
    private fun View.row(): View = if (parent is RecyclerView) this else (parent as View).row()

    private fun sheet(activity: FragmentActivity): BottomSheetContentDialog {
        var sheet: BottomSheetContentDialog? = null
        waitFor("content sheet") {
            sheet = activity.supportFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments }
                .filterIsInstance<BottomSheetContentDialog>().firstOrNull()
            sheet?.view != null
        }
        return sheet!!
    }

    /** Hands [child]'s result back to [parent], as the system does when the child finishes. */
    private fun returnResult(child: Activity, parent: Activity) {
        val shadow = shadowOf(child)
        assertTrue(child.isFinishing)
        shadowOf(parent).receiveResult(child.intent, shadow.resultCode, shadow.resultIntent)
    }

    private fun pickFirstFreeSlot(calendar: Activity) {
        var button: View? = null
        waitFor("a free slot") {
            button = calendar.window.decorView.findViewById<RecyclerView?>(R.id.recycler_view)
                ?.let { rv -> (0 until rv.childCount).flatMap { r -> listOf(R.id.button_1, R.id.button_2, R.id.button_3).map { rv.getChildAt(r).findViewById<View>(it) } } }
                ?.firstOrNull { it.isEnabled && it.visibility == View.VISIBLE }
            button != null
        }
        tap(button!!)
    }

    @Test
    fun bookHealthBalanceFromChildMessage() {
        logIn()
        val patient = fromHome("Luca")
        openMessage(patient, "Bilancio di salute")
        val sheet = sheet(patient)
        waitFor("reservation button") { sheet.requireView().findViewById<View>(R.id.reservation_button).visibility == View.VISIBLE }
        tap(sheet.requireView().findViewById(R.id.reservation_button))
        val request = next("request screen") as RequestAppointmentActivity
        val calendar = next("calendar") as CalendarActivity
        pickFirstFreeSlot(calendar)
        returnResult(calendar, request)
        tap(request.findViewById(R.id.confirm_button))
        waitFor("request sent") { request.isFinishing }
    }
}
