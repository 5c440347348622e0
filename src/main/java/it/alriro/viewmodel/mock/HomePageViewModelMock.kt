/*
 * Serves HomePageViewModel screens fixed MockData. fetch fills the pediatrician state flow and,
 * through fetchClinicInfo, the clinic info flow. Patients, cards and user come straight from
 * MockData. Unread special messages stay an empty list, because fetching and marking them as read
 * do nothing.
 */
package it.alriro.viewmodel.mock

import it.alriro.differ.ContentDiffer
import it.alriro.ui.UiClinicInfo
import it.alriro.ui.UiHomeCard
import it.alriro.ui.UiLoading
import it.alriro.ui.UiPatientCard
import it.alriro.ui.UiPediatrician
import it.alriro.ui.UiSpecialMessage
import it.alriro.ui.UiUser
import it.alriro.viewmodel.HomePageViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.update

/**
 * Mock implementation of HomePageViewModel.
 * Provides flows with mock data.
 */
class HomePageViewModelMock : HomePageViewModel() {

    /**
     * emptyFlow completes at once without emitting, so collectors never see a loading state.
     */
    override val isLoadingPediatricianInfo: Flow<UiLoading> = emptyFlow()
    override val isLoadingClinicInfo: Flow<UiLoading> = emptyFlow()

    override val isLoadingPatients: Flow<UiLoading> = emptyFlow()

    override val isLoadingSpecialMessages: Flow<UiLoading> = emptyFlow()

    /**
     * Starts at null, so collectors see no practitioner until fetch is called.
     */
    private val currentPractitionerFlow = MutableStateFlow<UiPediatrician?>(null)
    override val currentPractitioner: Flow<UiPediatrician?> = currentPractitionerFlow

    override fun fetch() {
        // Repeated fetch calls set an equal value, which StateFlow does not emit again.
        currentPractitionerFlow.update { MockData.pediatrician }
        fetchClinicInfo()
        fetchPatients()
        fetchSpecialMessages()
    }


    private val currentClinicConfigFlow = MutableStateFlow<UiClinicInfo?>(null)
    override val currentClinicConfig: Flow<UiClinicInfo?> = currentClinicConfigFlow

    override fun fetchClinicInfo() {
        currentClinicConfigFlow.update { MockData.clinicInfo }
    }

    private val unreadSpecialMessagesFlow: MutableStateFlow<List<UiSpecialMessage>> = MutableStateFlow(emptyList())
    /**
     * Successive lists that ContentDiffer considers equivalent are suppressed. The backing list
     * never changes here, so only the initial empty list is emitted.
     */
    override val unreadSpecialMessages: Flow<List<UiSpecialMessage>> = unreadSpecialMessagesFlow.distinctUntilChanged(areEquivalent = ContentDiffer::areEquivalent)
    private fun fetchPatients() {
        // Mock implementation - do nothing
    }

    override fun fetchSpecialMessages() {
        // Mock implementation - do nothing
    }

    override fun markSpecialMessagesAsRead() {
        // Mock implementation - do nothing
    }

    override val patients: Flow<List<UiPatientCard>> = MockData.patientsList
    override val cards: Flow<List<UiHomeCard>> = MockData.homeCards
    override val user: Flow<UiUser> = flowOf(MockData.uiUser)
}
