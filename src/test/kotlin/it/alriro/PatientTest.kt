package it.alriro

import android.app.Activity
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import it.alriro.components.SuccessPage
import it.alriro.database.PrescriptionReasonEnum
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import com.google.android.material.tabs.TabLayout
import it.alriro.database.TokenTypeEnum
import it.alriro.db.Token
import it.alriro.home.HomeActivity
import it.alriro.networking.HttpResult
import it.alriro.networking.dto.LoginRequestDto
import it.alriro.networking.dto.RequestValidationCodeRequestDto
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

    /** Private stand-in for signIn(): logs usr-1 in through the app's own service and repository. */
    private fun signInParent() = runBlocking(Dispatchers.IO) {
        val auth = koin<AuthHttpService>()
        auth.requestValidationCode(RequestValidationCodeRequestDto.Phone("3331234567"), "test")
        val login = (auth.login(LoginRequestDto.Phone("3331234567", ClinicServer.lastCode("3331234567")!!)) as HttpResult.Success).data
        val info = (auth.getUserInfo(login.token) as HttpResult.Success).data
        val profile = (koin<UserProfileHttpService>().getUserProfileInfo(login.token) as HttpResult.Success).data
        val user = UserTransformations.dtoToDbo(info, profile)!!
        koin<AuthRepository>().persistLoggedUser(user, Token(user.id!!, TokenTypeEnum.Access, login.token, login.expirationDate.toEpochMilliseconds()))
    }

    private fun View.find(pred: (View) -> Boolean): View? {
        if (pred(this)) return this
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(pred)?.let { return it }
        return null
    }

    private fun View.textView(text: String): TextView? =
        find { it is TextView && it.isShown && it.text.toString().contains(text) } as TextView?

    /** Clicks after a second of device time: the app's click throttle drops clicks in its first second since boot. */
    private fun tap(v: View) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        v.performClick()
        idle()
    }

    /** Taps the nearest clickable view around the text. */
    private fun View.tapText(text: String) {
        waitFor("'$text'") { textView(text) != null }
        var v: View = textView(text)!!
        while (!v.isClickable) v = v.parent as View
        tap(v)
    }

    private fun Activity.tapText(text: String) = window.decorView.tapText(text)

    private fun PatientActivity.requests(): View {
        findViewById<TabLayout>(R.id.patient_detail_tabs).getTabAt(2)!!.select()
        return supportFragmentManager.fragments.first { it is PatientRequestsFragment }.requireView()
    }

    /** The view of the dialog fragment shown under [tag], once it is shown. */
    private fun PatientActivity.dialog(tag: String): View {
        waitFor(tag) { supportFragmentManager.findFragmentByTag(tag)?.view?.isShown == true }
        return supportFragmentManager.findFragmentByTag(tag)!!.requireView()
    }

    private fun openPatient(): PatientActivity {
        // Until main holds the start's fix: the manifest's startup provider doesn't run under Robolectric.
        runCatching { androidx.work.WorkManager.initialize(org.robolectric.RuntimeEnvironment.getApplication(), androidx.work.Configuration.Builder().build()) }
        signInParent()
        val home = launch(HomeActivity::class.java)
        waitFor("the child's card") { home.window.decorView.textView("Luca") != null }
        // Home asks for the notification permission first (an intent without a component).
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        home.tapText("Luca")
        return next("the patient page") as PatientActivity
    }

    @Test
    fun childRecordOpensFromHomeCard() {
        val patient = openPatient()
        val tabs = patient.findViewById<TabLayout>(R.id.patient_detail_tabs)
        waitFor("three tabs") { tabs.tabCount == 3 }
        assertEquals("Luca", patient.findViewById<TextView>(R.id.patient_name).text.toString().substringBefore(' '))
        waitFor("the request button") { patient.findViewById<View>(R.id.perform_request_button_container).isShown }
    }

    @Test
    fun repeatDrugIsRequestedAndListed() {
        val patient = openPatient()
        waitFor("the request button") { patient.findViewById<View>(R.id.perform_request_button).isShown }
        tap(patient.findViewById(R.id.perform_request_button))
        tap(patient.dialog("tag.performRequest").findViewById(R.id.request_drugs_button))
        patient.dialog("tag.requestDrug").tapText("Paracetamolo")
        val form = patient.dialog("tag.requestSelectedDrug")
        val confirm = form.findViewById<View>(R.id.confirm_button)
        val quantity = form.findViewById<TextView>(R.id.drug_quantity_counter)
        assertEquals("1", quantity.text.toString())
        repeat(11) { form.findViewById<View>(R.id.increase_button).performClick() }
        assertEquals("10", quantity.text.toString())
        assertFalse(confirm.isEnabled)
        form.findViewById<Spinner>(R.id.request_reason_spinner).setSelection(PrescriptionReasonEnum.ACUTE_ILLNESS.ordinal)
        idle()
        assertFalse("details required", confirm.isEnabled)
        form.findViewById<View>(R.id.details_edit_text).find { it is EditText }!!.let { (it as EditText).setText("Febbre alta") }
        idle()
        assertTrue(confirm.isEnabled)
        tap(confirm)
        waitFor("the success page") { patient.supportFragmentManager.fragments.any { it is SuccessPage } }
        patient.requests().tapText("Paracetamolo")
    }
}
