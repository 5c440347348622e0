/*
 * Declares the home page view model contract: a few actions that trigger loading or mark special
 * messages as read, and flows the screen observes for cards, patients, clinic, practitioner, user
 * and per-area loading state.
 */
package it.alriro.viewmodel

import it.alriro.ui.UiClinicInfo
import it.alriro.ui.UiHomeCard
import it.alriro.ui.UiLoading
import it.alriro.ui.UiPatientCard
import it.alriro.ui.UiPediatrician
import it.alriro.ui.UiSpecialMessage
import it.alriro.ui.UiUser

import kotlinx.coroutines.flow.Flow

/**
 * Adds nothing to ViewModel itself, so a concrete subclass must supply every action and flow.
 */
abstract class HomePageViewModel : ViewModel() {

    abstract fun markSpecialMessagesAsRead()

    abstract fun fetch()

    abstract fun fetchClinicInfo()

    abstract fun fetchSpecialMessages()

    abstract val cards: Flow<List<UiHomeCard>>
    abstract val currentClinicConfig : Flow<UiClinicInfo?>
    abstract val currentPractitioner : Flow<UiPediatrician?>
    abstract val patients : Flow<List<UiPatientCard>>
    abstract val unreadSpecialMessages: Flow<List<UiSpecialMessage>>
    abstract val user : Flow<UiUser?>

    abstract val isLoadingClinicInfo : Flow<UiLoading>

    abstract val isLoadingPatients : Flow<UiLoading>

    abstract val isLoadingPediatricianInfo : Flow<UiLoading>

    abstract val isLoadingSpecialMessages: Flow<UiLoading>

}
