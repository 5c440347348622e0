/*
 * Declares a Koin module that tells the container how to build settings wrappers, data helpers and
 * the view models of this layer. Each entry is a factory, so each resolve constructs a new
 * instance, and its get() calls pull dependencies by type from whatever modules are loaded.
 * Interface-typed view models go through provide, which picks between a real implementation and a
 * mock. Patient-scoped entries take an Identifier at resolve time and forward it to nested helpers
 * through parametersOf. The calendar view models share one bound type and are told apart by
 * qualifiers.
 */
package it.alriro.viewmodel

import it.alriro.database.Identifier
import it.alriro.utils.AppDataManager
import it.alriro.utils.provide
import it.alriro.viewmodel.implementation.AuthViewModelImpl
import it.alriro.viewmodel.implementation.HomePageViewModelImpl
import it.alriro.viewmodel.implementation.PreloadViewModelImpl
import it.alriro.viewmodel.implementation.SetupViewModelImpl
import it.alriro.viewmodel.mock.AuthViewModelMock
import it.alriro.viewmodel.mock.HomePageViewModelMock
import it.alriro.viewmodel.mock.PreloadViewModelMock
import it.alriro.viewmodel.mock.SetupViewModelMock
import it.alriro.viewmodel.support.AppSettings
import it.alriro.viewmodel.support.ContentDataHelper
import it.alriro.viewmodel.support.ContentType
import it.alriro.viewmodel.support.FirebaseHelper
import it.alriro.viewmodel.support.NotificationBadgeDelegate
import it.alriro.viewmodel.support.PatientContentDataHelper
import it.alriro.viewmodel.support.SecuritySettings
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

/**
 * Definitions are only recorded here, and no constructor below runs until something resolves its
 * type from the container.
 */
fun viewModelModule() = module {
    // Because this is a factory, two resolves of AppSettings yield two separate wrapper objects,
    // each built from whatever settingsFactory the container supplies at that moment.
    factory {
        AppSettings(settingsFactory = get())
    }

    factory {
        SecuritySettings(settingsFactory = get())
    }

    // Every get() here is evaluated on each FirebaseHelper construction, so dependencies bound as
    // factories are created anew for every helper.
    factory {
        FirebaseHelper(
            platform = get(),
            authService = get(),
            authRepository = get(),
            appSettings = get()
        )
    }

    // NotificationBadgeDelegate has its own binding so that both content data helpers below can
    // obtain it with a plain get() for their notificationBadgeDelegate argument.
    factory {
        NotificationBadgeDelegate(contentRepository = get())
    }

    // AppDataManager combines the database with the two settings wrappers, and AuthViewModelImpl
    // below receives one through its appDataManager argument.
    factory {
        AppDataManager(
            database = get(),
            appSettings = get(),
            securitySettings = get()
        )
    }

    // Unlike PatientContentDataHelper, this helper needs no resolve-time parameter, so
    // AppContentViewModel and PediatricianContentViewModel can request it with a bare get().
    factory {
        ContentDataHelper(
            contentRepository = get(),
            contentHttpService = get(),
            patientRepository = get(),
            patientHttpService = get(),
            auxiliaryRepository = get(),
            jsonHandler = get(),
            notificationBadgeDelegate = get(),
            contentTransformations = get(),
            auxiliaryTransformations = get()
        )
    }

    // The lambda destructures the first resolve parameter as an Identifier, so resolving this
    // helper without a matching parametersOf fails at resolve time. The identifier becomes
    // patientId, while timeZone and resourceResolver come from the container.
    factory { (identifier: Identifier) ->
        PatientContentDataHelper(
            contentRepository = get(),
            contentHttpService = get(),
            patientRepository = get(),
            patientHttpService = get(),
            auxiliaryRepository = get(),
            jsonHandler = get(),
            notificationBadgeDelegate = get(),
            timeZone = get(),
            resourceResolver = get(),
            patientId = identifier,
            auxiliaryTransformations = get(),
            contentTransformations = get(),
        )
    }

    // provide receives both the real implementation and a mock, and returns the one for the
    // current environment under the AuthViewModel interface. Both
    // constructors run on every resolve, because their arguments are evaluated before provide is
    // called.
    factory<AuthViewModel> {
        // Because AuthViewModelImpl is built on every resolve, each of its get() calls must
        // succeed even in an environment where provide returns the mock.
        provide(
            main = AuthViewModelImpl(
                authRepository = get(),
                authHttpService = get(),
                userProfileHttpService = get(),
                appSettings = get(),
                firebaseHelper = get(),
                appDataManager = get(),
            ),
            mock = AuthViewModelMock(),
        )
    }

    // Same provide pattern as AuthViewModel: the real implementation and the mock are both
    // built, and provide chooses which one is returned.
    factory<PreloadViewModel> {
        // PreloadViewModelImpl takes authService and userProfileService, whereas AuthViewModelImpl
        // takes authHttpService and userProfileHttpService.
        provide(
            main = PreloadViewModelImpl(
                authRepository = get(),
                authService = get(),
                userProfileService = get(),
                firebaseHelper = get()
            ),
            mock = PreloadViewModelMock(),
        )
    }

    // SetupViewModel follows the same provide pattern, so SetupViewModelImpl and its repositories
    // and HTTP services are constructed even when the mock is chosen.
    factory<SetupViewModel> {
        provide(
            main = SetupViewModelImpl(
                authRepository = get(),
                authHttpService = get(),
                userProfileHttpService = get(),

                patientRepository = get(),
                patientHttpService = get(),

                auxiliaryRepository = get(),
                auxiliaryHttpService = get()
            ),
            mock = SetupViewModelMock()
        )
    }

    // HomePageViewModelImpl is the only provide-wrapped view model here that also receives
    // transformation objects, so those bindings must exist for any resolve, mock or not.
    factory<HomePageViewModel> {
        provide(
            main = HomePageViewModelImpl(
                authRepository = get(),

                auxiliaryRepository = get(),
                auxiliaryHttpService = get(),

                patientRepository = get(),
                patientHttpService = get(),

                contentRepository = get(),
                contentHttpService = get(),

                auxiliaryTransformations = get(),
                contentTransformations = get(),
            ),
            mock = HomePageViewModelMock()
        )
    }

    // AppContentViewModel is bound as a concrete class, not through provide, so no mock
    // alternative exists and the real class is built on each resolve.
    factory {
        AppContentViewModel(
            contentRepository = get(),
            contentHttpService = get(),
            auxiliaryRepository = get(),
            auxiliaryHttpService = get(),
            contentDataHelper = get(),
            auxiliaryTransformations = get(),
            contentTransformations = get(),
        )
    }

    // The dependency set matches AppContentViewModel's in a different order; the named arguments
    // make that order irrelevant to the constructor.
    factory {
        PediatricianContentViewModel(
            auxiliaryRepository = get(),
            auxiliaryHttpService = get(),
            contentRepository = get(),
            contentHttpService = get(),
            contentDataHelper = get(),
            auxiliaryTransformations = get(),
            contentTransformations = get(),
        )
    }

    // AuxiliaryViewModel draws only on auxiliary sources and has no content, patient or
    // resolve-time parameter.
    factory {
        AuxiliaryViewModel(
            auxiliaryRepository = get(),
            auxiliaryHttpService = get(),
            auxiliaryTransformations = get()
        )
    }

    // The identifier is passed as partialPatientId and goes no further, because this view model
    // has no patient-scoped helper to forward it to.
    factory { (identifier: Identifier) ->
        PatientViewModel(
            partialPatientId = identifier,
            patientRepository = get(),
            patientHttpService = get(),
            contentRepository = get(),
            prescriptionRepository = get(),
            auxiliaryRepository = get(),
            summaryTransformations = get()
        )
    }

    // Resolving this view model also resolves PatientContentDataHelper with the same identifier,
    // so the view model and its helper refer to the same patient.
    factory { (identifier: Identifier) ->
        PatientContentViewModel(
            partialPatientId = identifier,
            patientRepository = get(),
            patientHttpService = get(),
            contentRepository = get(),
            contentHttpService = get(),
            auxiliaryRepository = get(),
            patientContentDataHelper = get {
                // parametersOf wraps the identifier again for the nested get. Without this block
                // the helper's destructuring would find no first parameter and the whole resolve
                // would fail.
                parametersOf(identifier)
            },
            auxiliaryTransformations = get(),
            contentTransformations = get(),
        )
    }

    // This view model adds prescription and request sources to the patient-content set and
    // likewise forwards its identifier to a PatientContentDataHelper.
    factory { (identifier: Identifier) ->
        PatientPrescriptionViewModel(
            partialPatientId = identifier,
            patientRepository = get(),
            patientHttpService = get(),
            contentRepository = get(),
            contentHttpService = get(),
            prescriptionRepository = get(),
            prescriptionHttpService = get(),
            auxiliaryRepository = get(),
            patientContentDataHelper = get {
                // Because the helper is a factory, the instance built here shares no state with
                // the one held by a PatientContentViewModel for the same identifier.
                parametersOf(identifier)
            },
            auxiliaryTransformations = get(),
            requestTransformations = get(),
            contentTransformations = get(),
        )
    }

    // The same Identifier arrives here under the constructor name patientId, where the patient
    // view models above call it partialPatientId.
    factory { (identifier: Identifier) ->
        RequestsViewModel(
            patientId = identifier,
            prescriptionRepository = get(),
            prescriptionHttpService = get(),
            authRepository = get(),
            requestTransformations = get(),
        )
    }

    // Parameters are destructured by position, so callers must supply identifier, ContentType and
    // contentId in exactly this order. Passing fewer or mistyped values fails when the definition
    // is resolved.
    factory { (identifier: Identifier, type: ContentType, contentId: String) ->
        ContentViewModel(
            partialPatientId = identifier,
            contentType = type,
            contentId = contentId,
            contentRepository = get(),
            contentHttpService = get(),

            patientRepository = get(),
            prescriptionRepository = get(),
            prescriptionHttpService = get(),

            appointmentHttpService = get(),

            contentTransformations = get(),
            auxiliaryTransformations = get(),
            requestTransformations = get(),
            resourceResolver = get(),

            auxiliaryRepository = get(),
        )
    }

    // Three factories bind the same type GenericAppointmentCalendarViewModel, so each needs its
    // own qualifier. Without it, Koin would treat the later definitions as overrides of the first
    // instead of separate bindings. Callers must pass the matching QUALIFIER and the parameters in
    // the order patientId, contentId.
    factory<GenericAppointmentCalendarViewModel>(AppointmentCalendarViewModel.QUALIFIER) { (patientId: Identifier, contentId: String) ->
        AppointmentCalendarViewModel(
            patientId = patientId,
            contentId = contentId,

            appointmentHttpService = get(),

            auxiliaryRepository = get(),
            auxiliaryTransformations = get(),

            contentRepository = get(),
            patientRepository = get(),
        )
    }

    // This factory takes the same two parameters in the same order as the appointment calendar, so
    // only the qualifier decides the class. For example, a get with
    // VaccinationCampaignCalendarViewModel.QUALIFIER and parametersOf(id, contentId) yields this
    // class, typed as GenericAppointmentCalendarViewModel.
    factory<GenericAppointmentCalendarViewModel>(VaccinationCampaignCalendarViewModel.QUALIFIER) { (patientId: Identifier, contentId: String) ->
        VaccinationCampaignCalendarViewModel(
            patientId = patientId,
            contentId = contentId,

            appointmentHttpService = get(),
            appointmentRepository = get(),

            contentHttpService = get(),
            contentRepository = get(),

            patientHttpService = get(),
            patientRepository = get(),

            contentTransformations = get(),
        )
    }

    // GenericDeadlineCalendarViewModel is bound under GenericAppointmentCalendarViewModel and
    // keyed by its own QUALIFIER. It takes the same constructor dependencies as the vaccination
    // campaign calendar.
    factory<GenericAppointmentCalendarViewModel>(GenericDeadlineCalendarViewModel.QUALIFIER) { (patientId: Identifier, contentId: String) ->
        GenericDeadlineCalendarViewModel(
            patientId = patientId,
            contentId = contentId,

            appointmentHttpService = get(),
            appointmentRepository = get(),

            contentHttpService = get(),
            contentRepository = get(),

            patientHttpService = get(),
            patientRepository = get(),

            contentTransformations = get(),
        )
    }
}
