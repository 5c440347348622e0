/*
 * Holds fixed sample data for previewing and driving the UI without a backend: a user, a
 * pediatrician, a clinic timetable, a patient list and home cards. `preloadState` and
 * `patientsList` are `MutableStateFlow` values on a singleton, so any writer, such as
 * `PreloadViewModelMock`, changes what every collector sees for the life of the process. The
 * nested `User` class builds `LoggedUser` snapshots from one base record, each set one step
 * further along the login flow. Only `User.instance` is visible outside.
 */
package it.alriro.viewmodel.mock

import it.alriro.database.GenderEnum
import it.alriro.database.Identifier
import it.alriro.database.SlotTypeEnum
import it.alriro.db.LoggedUser
import it.alriro.ui.UiClinicInfo
import it.alriro.ui.UiClinicTimeSlot
import it.alriro.ui.UiClinicTimeTable
import it.alriro.ui.UiEmail
import it.alriro.ui.UiGender
import it.alriro.ui.UiHomeCard
import it.alriro.ui.UiPatientCard
import it.alriro.ui.UiPediatrician
import it.alriro.ui.UiUser
import it.alriro.viewmodel.PreloadViewModel

import kotlinx.coroutines.flow.MutableStateFlow

object MockData {
  /**
   * Shared by `uiUser`, the base `LoggedUser` and both patient cards, so every mock person carries
   * the same fiscal code.
   */
  const val FISCAL_CODE = "MCKMCK99M11A111A"
  const val EMAIL = "mock@email.com"
  /**
   * The practitioner id that the preload mock writes into the user at its practitioner step; the
   * `User` snapshots use "1234" instead.
   */
  const val PEDIATRICIAN_ID = "0000"

  val uiUser = UiUser(
    name = "MockName",
    surname = "MockSurname",
    fiscalCode = FISCAL_CODE,
    email = UiEmail.Missing,
    codeEnabled = false,
    hasAttachedPatients = true
  )
  val pediatrician = UiPediatrician(
    id = "mock",
    name = "Mockname",
    surname = "Mocksurname",
    title = "Dr.",
    avatarUrl = "https://mock.url/",
    isRetired = false
  )

  /**
   * Three days with three slots each. Monday and Tuesday are identical, while Friday swaps in a
   * `CLINIC` afternoon and a `HOME_VISIT` slot, so `GENERIC`, `CLINIC` and `HOME_VISIT` all appear
   * in the rendered timetable.
   */
  val clinicInfo = UiClinicInfo(
    timeTables = listOf(
      UiClinicTimeTable(
        dayOfWeek = "Lunedì",
        slots = listOf(
          UiClinicTimeSlot(
            start = "08.30",
            end = "12:30",
            type = SlotTypeEnum.GENERIC,
            slotDescription = "Generico"
          ),
          UiClinicTimeSlot(
            start = "14.30",
            end = "18:30",
            type = SlotTypeEnum.GENERIC,
            slotDescription = "Generico"
          ),
          UiClinicTimeSlot(
            start = "10.30",
            end = "13:30",
            type = SlotTypeEnum.CLINIC,
            slotDescription = "Ambulatorio"
          )
        )
      ),
      UiClinicTimeTable(
        dayOfWeek = "Martedì",
        slots = listOf(
          UiClinicTimeSlot(
            start = "08.30",
            end = "12:30",
            type = SlotTypeEnum.GENERIC,
            slotDescription = "Generico"
          ),
          UiClinicTimeSlot(
            start = "14.30",
            end = "18:30",
            type = SlotTypeEnum.GENERIC,
            slotDescription = "Generico"
          ),
          UiClinicTimeSlot(
            start = "10.30",
            end = "13:30",
            type = SlotTypeEnum.CLINIC,
            slotDescription = "Ambulatorio"
          )
        )
      ),
      UiClinicTimeTable(
        dayOfWeek = "Venerdì",
        slots = listOf(
          UiClinicTimeSlot(
            start = "08.30",
            end = "12:30",
            type = SlotTypeEnum.GENERIC,
            slotDescription = "Generico"
          ),
          UiClinicTimeSlot(
            start = "14.30",
            end = "18:30",
            type = SlotTypeEnum.CLINIC,
            slotDescription = "Ambulatorio"
          ),
          UiClinicTimeSlot(
            start = "10.30",
            end = "13:30",
            type = SlotTypeEnum.HOME_VISIT,
            slotDescription = "Visite a domicilio"
          )
        )
      )
    ),
    address = "Via Mock",
    town = "Mock",
    province = "MK",
    phone = "0000000000",
    email = EMAIL
  )

  /**
   * Starts as `Idle` and lives in the singleton, so it outlives any one view model; each new
   * `load()` call continues from whatever state was last written.
   */
  val preloadState: MutableStateFlow<PreloadViewModel.State> =
    MutableStateFlow(PreloadViewModel.State.Idle)

  /**
   * The preload mock replaces this with an empty list when the logged user has no attached
   * patients, so screens collecting it then see no patients.
   */
  val patientsList: MutableStateFlow<List<UiPatientCard>> = MutableStateFlow(
    listOf(
      UiPatientCard(
        id = Identifier(id = "mock1", guid = "mock1"),
        name = "Mockname1",
        surname = "Mocksurname1",
        gender = UiGender.MALE,
        fiscalCode = FISCAL_CODE,
        unreadNotificationsCount = 0,
        nextAppointment = null
      ),
      UiPatientCard(
        id = Identifier(id = "mock2", guid = "mock2"),
        name = "Mockname2",
        surname = "Mocksurname2",
        gender = UiGender.FEMALE,
        fiscalCode = FISCAL_CODE,
        unreadNotificationsCount = 0,
        nextAppointment = null
      )
    )
  )

  /**
   * One practitioner card, one application card and two patient cards whose ids match
   * `patientsList`, with `birthdayTimestamp` set to 0 and 1.
   */
  val homeCards: MutableStateFlow<List<UiHomeCard>> = MutableStateFlow(
    listOf(
      UiHomeCard.UiPractitionerCard(
        practitionerId = "mock-practitioner",
        label = "Mockname2 Mocksurname2",
        unreadNotificationsCount = 0,
        avatarUrl = null,
      ),
      UiHomeCard.UiApplicationCard(
        unreadNotificationsCount = 0,
      ),
      UiHomeCard.UiPatientCard(
        id = Identifier(id = "mock1", guid = "mock1"),
        label = "Mockname1 Mocksurname1",
        unreadNotificationsCount = 0,
        gender = UiGender.MALE,
        birthdayTimestamp = 0
      ),
      UiHomeCard.UiPatientCard(
        id = Identifier(id = "mock2", guid = "mock2"),
        label = "Mockname2 Mocksurname2",
        unreadNotificationsCount = 0,
        gender = UiGender.FEMALE,
        birthdayTimestamp = 1,
      ),
    )
  )

  // Logged-user snapshots for each step of the mock login flow.
  abstract class User private constructor(val user: LoggedUser?) {
    // A null user stands for the step before anyone is logged in.
    private data object MockForLogin : User(user = null)

    // The base record as is: no consent, no practitioner, no attached patients.
    private data object MockForPrivacyConsent : User(baseInstance)
    private data object MockForSelectPractitioner : User(baseInstance.copy(privacyConsent = true))
    // Every flag the preload mock checks is already set, so its step function returns this state
    // unchanged.
    private data object MockForHomepage :
      User(baseInstance.copy(practitionerId = "1234", attachedPatients = true, privacyConsent = true))

    // Consent and practitioner are set but `attachedPatients` is still false, which leads the
    // preload mock to clear `patientsList` and then set the flag.
    private data object MockForAddPatient :
      User(baseInstance.copy(practitionerId = "1234", privacyConsent = true))

    companion object {
      /**
       * `gender` holds the string form of `GenderEnum.MALE.code`, not the enum name.
       */
      private val baseInstance = LoggedUser(
        id = "mock",
        name = "MockName",
        surname = "MockSurname",
        fiscalCode = FISCAL_CODE,
        phone = "3333333333",
        gender = GenderEnum.MALE.code.toString(),
        practitionerId = null,
        attachedPatients = false,
        privacyConsent = false,
        unverifiedEmail = null,
        emailVerifiedAt = null,
        token = null,
        email = "mock"
      )
      /**
       * Selects the snapshot the preload mock starts from. The snapshots are private, so pointing
       * this at another one is the only way to begin at a different login step.
       */
      val instance: LoggedUser? = MockForHomepage.user
    }
  }
}
