package it.alriro

import it.alriro.database.Identifier
import it.alriro.database.LoginStepEnum
import it.alriro.stubserver.ClinicServer
import it.alriro.ui.UiSearchResultPatient
import it.alriro.viewmodel.AuthViewModel
import it.alriro.viewmodel.ContentViewModel
import it.alriro.viewmodel.PreloadViewModel
import it.alriro.viewmodel.SetupViewModel
import it.alriro.viewmodel.ViewModel
import it.alriro.viewmodel.support.ContentType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.parametersOf

class ViewModelGraphTest : AppTest() {
    private val phone = "3331234567"

    @OptIn(KoinInternalApi::class)
    @Test
    fun resolvesEveryViewModel() {
        val koin = GlobalContext.get()
        val definitions = koin.instanceRegistry.instances.values.map { it.beanDefinition }.distinct()
            .filter { ViewModel::class.java.isAssignableFrom(it.primaryType.java) }
        assertEquals(15, definitions.size)
        val id = Identifier("pat-1", "guid-1")
        definitions.forEach { d ->
            val params = when {
                d.qualifier != null -> parametersOf(id, "content-1")
                d.primaryType == ContentViewModel::class -> parametersOf(id, ContentType.GENERIC, "content-1")
                else -> parametersOf(id)
            }
            assertTrue(d.toString(), d.primaryType.isInstance(koin.get<Any>(d.primaryType, d.qualifier) { params }))
        }
    }

    @Test
    fun logsInThenPreloadsThenAttachesAChild() {
        val auth = koin<AuthViewModel>()
        val steps = mutableListOf<LoginStepEnum>()
        val collecting = CoroutineScope(Dispatchers.Main).launch { auth.userLoginState.collect { steps += it.step } }
        auth.requestValidationCode(phone, { _, _ -> }, {})
        waitFor("code step") { steps.lastOrNull() == LoginStepEnum.OtpForSmsLogin }
        auth.verifyOtpCode(phone, ClinicServer.lastCode(phone)!!)
        waitFor("home step") { steps.lastOrNull() == LoginStepEnum.Home }
        collecting.cancel()

        // Next start: the preload finds the logged user.
        val preload = koin<PreloadViewModel>()
        preload.load()
        waitFor("preload ready") { preload.preloadState.value.isTerminal }
        assertEquals("usr-1", (preload.preloadState.value as PreloadViewModel.State.Ready).userLogged?.id)

        val setup = koin<SetupViewModel>()
        var found: UiSearchResultPatient? = null
        var attached: Long? = null
        var unknown = false
        setup.findPatientByFiscalCode("rssmra20e55l219t", { found = it }, { unknown = true })
        waitFor("child found") { found != null }
        setup.attachPatientToUser(found!!) { attached = it }
        waitFor("child attached") { attached != null }
        assertEquals(2L, attached)
        assertEquals(listOf("Luca", "Maria"), koin<Database>().patientGlanceQueries.selectAll().executeAsList().mapNotNull { it.name }.sorted())
        setup.findPatientByFiscalCode("ZZZZZZ00A00Z000Z", { found = null }, { unknown = true })
        waitFor("unknown child refused") { unknown }
    }
}
