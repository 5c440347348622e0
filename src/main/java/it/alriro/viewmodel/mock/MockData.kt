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
   * Reused as the fiscal code of the mock user and of both mock patients.
   */
  const val FISCAL_CODE = "MCKMCK99M11A111A"
  const val EMAIL = "mock@email.com"
  /**
   * Assigned as practitionerId when the mock flow reaches the practitioner step.
   */
  const val PEDIATRICIAN_ID = "0000"

  val uiUser = UiUser(
    name = "MockName",
    surname = "MockSurname",
    taxCode = FISCAL_CODE,
    email = UiEmail.Missing,
    hasPrivacyConsent = false,
    isAgencyUser = true
  )
  val pediatrician = UiPediatrician(
    pediatricianId = "mock",
    name = "Mockname",
    surname = "Mocksurname",
    title = "Dr.",
    photoUrl = "https://mock.url/",
    acceptingNewPatients = false
  )

  val clinicInfo = UiClinicInfo(
    timeTables = listOf(
      UiClinicTimeTable(
        weekDay = "Lunedì",
        weekDayTimeSlots = listOf(
          UiClinicTimeSlot(
            text = "08.30",
            text2 = "12:30",
            type = SlotTypeEnum.GENERIC,
            typeDescription = "Generico"
          ),
          UiClinicTimeSlot(
            text = "14.30",
            text2 = "18:30",
            type = SlotTypeEnum.GENERIC,
            typeDescription = "Generico"
          ),
          UiClinicTimeSlot(
            text = "10.30",
            text2 = "13:30",
            type = SlotTypeEnum.CLINIC,
            typeDescription = "Ambulatorio"
          )
        )
      ),
      UiClinicTimeTable(
        weekDay = "Martedì",
        weekDayTimeSlots = listOf(
          UiClinicTimeSlot(
            text = "08.30",
            text2 = "12:30",
            type = SlotTypeEnum.GENERIC,
            typeDescription = "Generico"
          ),
          UiClinicTimeSlot(
            text = "14.30",
            text2 = "18:30",
            type = SlotTypeEnum.GENERIC,
            typeDescription = "Generico"
          ),
          UiClinicTimeSlot(
            text = "10.30",
            text2 = "13:30",
            type = SlotTypeEnum.CLINIC,
            typeDescription = "Ambulatorio"
          )
        )
      ),
      UiClinicTimeTable(
        weekDay = "Venerdì",
        weekDayTimeSlots = listOf(
          UiClinicTimeSlot(
            text = "08.30",
            text2 = "12:30",
            type = SlotTypeEnum.GENERIC,
            typeDescription = "Generico"
          ),
          UiClinicTimeSlot(
            text = "14.30",
            text2 = "18:30",
            type = SlotTypeEnum.CLINIC,
            typeDescription = "Ambulatorio"
          ),
          UiClinicTimeSlot(
            text = "10.30",
            text2 = "13:30",
            type = SlotTypeEnum.HOME_VISIT,
            typeDescription = "Visite a domicilio"
          )
        )
      )
    ),
    clinicAddress = "Via Mock",
    clinicName = "Mock",
    clinicProvince = "MK",
    clinicTel = "0000000000",
    publicClinicEmail = EMAIL
  )

  /**
   * Shared by the mock view model, so every PreloadViewModelMock instance sees and advances the
   * same state.
   */
  val preloadState: MutableStateFlow<PreloadViewModel.State> =
    MutableStateFlow(PreloadViewModel.State.Idle)

  /**
   * Both patients share FISCAL_CODE, so code keyed on fiscal code alone cannot tell them apart.
   */
  val patientsList: MutableStateFlow<List<UiPatientCard>> = MutableStateFlow(
    listOf(
      UiPatientCard(
        identifier = Identifier(id = "mock1", key = "mock1"),
        name = "Mockname1",
        surname = "Mocksurname1",
        gender = UiGender.MALE,
        fiscalCode = FISCAL_CODE,
        ageInDays = 0,
        lastPractitionerId = null
      ),
      UiPatientCard(
        identifier = Identifier(id = "mock2", key = "mock2"),
        name = "Mockname2",
        surname = "Mocksurname2",
        gender = UiGender.FEMALE,
        fiscalCode = FISCAL_CODE,
        ageInDays = 1,
        lastPractitionerId = null
      )
    )
  )

  /**
   * Patient cards reuse the identifiers of patientsList, so both lists describe the same two
   * patients.
   */
  val homeCards: MutableStateFlow<List<UiHomeCard>> = MutableStateFlow(
    listOf(
      UiHomeCard.UiPractitionerCard(
        practitionerId = "mock-practitioner",
        name = "Mockname2 Mocksurname2",
        count = 0,
        photoUrl = null,
      ),
      UiHomeCard.UiApplicationCard(
        applicationsCount = 0,
      ),
      UiHomeCard.UiPatientCard(
        identifier = Identifier(id = "mock1", key = "mock1"),
        name = "Mockname1 Mocksurname1",
        ageDays = 0,
        gender = UiGender.MALE,
        lastPractitionerId = 0
      ),
      UiHomeCard.UiPatientCard(
        identifier = Identifier(id = "mock2", key = "mock2"),
        name = "Mockname2 Mocksurname2",
        ageDays = 1,
        gender = UiGender.FEMALE,
        lastPractitionerId = 0,
      ),
    )
  )

  // Logged-user snapshots for each step of the mock login flow.
  abstract class User private constructor(val user: LoggedUser?) {
    // A null user makes the mock flow start from a Ready state with no logged user, as after a
    // fresh login screen.
    private data object MockForLogin : User(user = null)

    // Reading baseInstance from these nested objects relies on the companion being initialized
    // first; a data object touched before the companion could see it unset.
    private data object MockForPrivacyConsent : User(baseInstance)
    // Each step object differs from baseInstance only in the flags the next screen checks:
    // privacyConsent, then practitionerId, then attachedPatients.
    private data object MockForSelectPractitioner : User(baseInstance.copy(privacyConsent = true))
    private data object MockForHomepage :
      User(baseInstance.copy(practitionerId = "1234", attachedPatients = true, privacyConsent = true))

    // Same as MockForHomepage but with attachedPatients left false, so the flow stops before
    // patients are linked.
    private data object MockForAddPatient :
      User(baseInstance.copy(practitionerId = "1234", privacyConsent = true))

    companion object {
      private val baseInstance = LoggedUser(
        pediatricianId = "mock",
        name = "MockName",
        surname = "MockSurname",
        fiscalCode = FISCAL_CODE,
        tel = "3333333333",
        gender = GenderEnum.MALE.code.toString(),
        practitionerId = null,
        attachedPatients = false,
        privacyConsent = false,
        companyName = null,
        practitionerName = null,
        practitionerCount = 0,
        email = "mock"
      )
      /**
       * Only MockForHomepage is read here, so mock loading starts from a user with consent, a
       * practitioner and attached patients; pointing this at another step starts the flow earlier.
       */
      val instance: LoggedUser? = MockForHomepage.user
    }
  }
}
