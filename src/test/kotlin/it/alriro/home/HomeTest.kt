package it.alriro.home

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import it.alriro.AppTest
import it.alriro.R
import it.alriro.database.TokenTypeEnum
import it.alriro.db.Token
import it.alriro.networking.HttpResult
import it.alriro.networking.dto.LoginRequestDto
import it.alriro.networking.dto.RequestValidationCodeRequestDto
import it.alriro.networking.service.AuthHttpService
import it.alriro.networking.service.UserProfileHttpService
import it.alriro.repository.AuthRepository
import it.alriro.stubserver.ClinicServer
import it.alriro.transformations.UserTransformations
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

class HomeTest : AppTest() {

    @Before
    fun workManager() { // private until AppTestSupport sets it up
        val config = Configuration.Builder().build()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        WorkManagerImpl.setDelegate(WorkManagerImpl(RuntimeEnvironment.getApplication(), config, WorkManagerTaskExecutor(config.taskExecutor)))
    }

    /** Logs usr-1 in through the app's services and repository (private until signIn() is in main). */
    private fun logIn() {
        val auth = koin<AuthHttpService>()
        val profiles = koin<UserProfileHttpService>()
        var error: Throwable? = null
        val t = Thread {
            try {
                runBlocking {
                    auth.requestValidationCode(RequestValidationCodeRequestDto.Phone("3331234567"), "test")
                    val code = ClinicServer.lastCode("3331234567")!!
                    val login = (auth.login(LoginRequestDto.Phone("3331234567", code)) as HttpResult.Success).data
                    val info = (auth.getUserInfo(login.token) as HttpResult.Success).data
                    val profile = (profiles.getUserProfileInfo(login.token) as HttpResult.Success).data
                    val user = UserTransformations.dtoToDbo(info, profile)!!
                    koin<AuthRepository>().persistLoggedUser(
                        user, Token(user.id, TokenTypeEnum.Access, login.token, login.expirationDate.toEpochMilliseconds())
                    )
                }
            } catch (e: Throwable) { error = e }
        }
        t.start(); t.join()
        error?.let { throw it }
    }

    @Test
    fun dashboardShowsCards() {
        logIn()
        val home = launch(HomeActivity::class.java)
        val list = home.findViewById<RecyclerView>(R.id.cards_list)
        waitFor("cards") { (list.adapter?.itemCount ?: 0) >= 3 }
    }
}
