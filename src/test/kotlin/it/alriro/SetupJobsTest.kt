package it.alriro

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import it.alriro.database.LoginStepEnum
import it.alriro.database.TokenTypeEnum
import it.alriro.db.Token
import it.alriro.db.UserLoginState
import it.alriro.home.HomeActivity
import it.alriro.networking.HttpResult
import it.alriro.networking.dto.LoginRequestDto
import it.alriro.networking.dto.PatchUserInfoDto
import it.alriro.networking.dto.RequestValidationCodeRequestDto
import it.alriro.networking.dto.UserInfoDto
import it.alriro.networking.service.AuthHttpService
import it.alriro.networking.service.UserProfileHttpService
import it.alriro.repository.AuthRepository
import it.alriro.setup.AddChildActivity
import it.alriro.setup.SelectPediatricianActivity
import it.alriro.stubserver.ClinicServer
import it.alriro.transformations.UserTransformations
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

class SetupJobsTest : AppTest() {

    @Before
    fun workManager() { // private until AppTestSupport sets it up
        val config = Configuration.Builder().build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(RuntimeEnvironment.getApplication(), config, WorkManagerTaskExecutor(config.taskExecutor)))
    }

    /** Logs [phone] in through the app's services and stores the session as the login does; a new phone is a new parent. */
    private fun logIn(phone: String) = runBlocking(Dispatchers.IO) {
        val auth = koin<AuthHttpService>()
        val repo = koin<AuthRepository>()
        auth.requestValidationCode(RequestValidationCodeRequestDto.Phone(phone), "test")
        val login = (auth.login(LoginRequestDto.Phone(phone, ClinicServer.lastCode(phone)!!)) as HttpResult.Success).data
        val profile = (koin<UserProfileHttpService>().getUserProfileInfo(login.token) as HttpResult.Success).data
        val user = UserTransformations.dtoToDbo((auth.getUserInfo(login.token) as HttpResult.Success).data, profile)!!
        repo.persistLoggedUser(user, Token(user.id, TokenTypeEnum.Access, login.token, login.expirationDate.toEpochMilliseconds()))
        repo.insertUserLoginState(UserLoginState(System.currentTimeMillis(), LoginStepEnum.Home, phone, null, null, true))
        if (user.privacyConsent != true) {
            auth.patchUserInfo(PatchUserInfoDto(privacyConsent = true))
            repo.persistUser(UserTransformations.dtoToDbo(serverUser(), profile)!!)
        }
    }

    private fun serverUser(): UserInfoDto = runBlocking(Dispatchers.IO) { (koin<AuthHttpService>().getUserInfo() as HttpResult.Success).data }

    private fun touchUp(view: View) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        idle()
    }

    /** Taps [view] past the app's double-tap throttle. */
    private fun tap(view: View) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        view.performClick()
        idle()
    }

    private fun dialogMessage(): String? =
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private fun dismissDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** Types [label] in the search field of the dialog fragment tagged [tag] and picks its row in the list [listId]. */
    private fun pick(activity: FragmentActivity, tag: String, listId: Int, label: String) {
        var row: View? = null
        waitFor("$tag") { (activity.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog?.isShowing == true }
        val dialog = (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireDialog()
        dialog.findViewById<EditText>(R.id.input_field).setText(label)
        waitFor("$label in $tag") {
            val list = dialog.findViewById<RecyclerView>(listId)
            list?.measure(0, 0); list?.layout(0, 0, 1080, 5000)
            row = (0 until (list?.childCount ?: 0)).map { list!!.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.item_label).text.contains(label) }
            row != null
        }
        tap(row!!)
    }

    private fun <T : Activity> confirm(activity: T) = tap(activity.findViewById(R.id.confirm_button))

    @Test
    fun newParentChoosesPaediatricianThenAddsChild() {
        logIn("3470000001")
        launch(HomeActivity::class.java)
        val activity = next("select pediatrician") as SelectPediatricianActivity
        val pediatricianField = activity.findViewById<EditText>(R.id.pediatrician_surname_field)

        touchUp(pediatricianField)
        assertEquals(activity.getString(R.string.fill_province_first), dialogMessage())
        dismissDialog()

        touchUp(activity.findViewById(R.id.province_field))
        pick(activity, "tag.selectProvince", R.id.province_list, "Torino")
        touchUp(pediatricianField)
        pick(activity, "tag.selectPediatrician", R.id.pediatrician_list, "Ferrero")
        waitFor("paediatrician shown") { pediatricianField.text.contains("Ferrero") }
        waitFor("dialogs closed") { activity.supportFragmentManager.fragments.none { it is DialogFragment } }

        confirm(activity)
        assertEquals(AddChildActivity::class.java, next("add child")::class.java)
        assertEquals("ped-1", serverUser().practitionerId)
    }
}
