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
 * Every definition here is a factory, so each get() builds a fresh instance and no state is shared
 * between consumers. For example, two view models resolving ContentDataHelper receive two separate
 * objects, each with its own NotificationBadgeDelegate.
 */
fun viewModelModule() = module {
    factory {
        AppSettings(settingsFactory = get())
    }

    factory {
        SecuritySettings(settingsFactory = get())
    }

    factory {
        FirebaseHelper(
            platform = get(),
            authService = get(),
            authRepository = get(),
            appSettings = get()
        )
    }

    factory {
        NotificationBadgeDelegate(contentRepository = get())
    }

    factory {
        AppDataManager(
            db = get(),
            appSettings = get(),
            securitySettings = get()
        )
    }

    // Unlike PatientContentDataHelper, this helper takes no identifier. It therefore resolves with
    // a plain get() from AppContentViewModel and PediatricianContentViewModel.
    factory {
        ContentDataHelper(
            contentRepository = get(),
            contentService = get(),
            patientRepository = get(),
            patientService = get(),
            auxiliaryRepository = get(),
            jsonDeserializer = get(),
            notificationBadgeDelegate = get(),
            contentTransformations = get(),
            auxiliaryTransformations = get()
        )
    }

    // This helper is per-patient, so it is a factory taking the Identifier as a parameter. It is
    // never shared: each resolve builds a new instance for the given patient.
    factory { (identifier: Identifier) ->
        PatientContentDataHelper(
            contentRepository = get(),
            contentService = get(),
            patientRepository = get(),
            patientService = get(),
            auxiliaryRepository = get(),
            jsonDeserializer = get(),
            notificationBadgeDelegate = get(),
            clock = get(),
            resourceResolver = get(),
            identifier = identifier,
            auxiliaryTransformations = get(),
            contentTransformations = get(),
        )
    }

    // provide receives both the real implementation and a mock, along with this scope as
    // lifecycleOwner, and returns the instance exposed under the AuthViewModel interface. Both
    // constructors run on every resolve, because their arguments are evaluated before provide is
    // called.
    factory<AuthViewModel> {
        provide(
            lifecycleOwner = this,
            viewModel = AuthViewModelImpl(
                authRepository = get(),
                databaseService = get(),
                profileService = get(),
                appSettings = get(),
                firebaseHelper = get(),
                appDataManager = get(),
            ),
            preview = AuthViewModelMock(),
        )
    }

    // Same provide pattern as AuthViewModel: the real implementation and the preview mock are both
    // built, and provide chooses which one is returned.
    factory<PreloadViewModel> {
        provide(
            lifecycleOwner = this,
            viewModel = PreloadViewModelImpl(
                authRepository = get(),
                databaseService = get(),
                profileService = get(),
                firebaseHelper = get()
            ),
            preview = PreloadViewModelMock(),
        )
    }

    // Same provide pattern. Both the implementation and the mock are constructed on every resolve.
    factory<SetupViewModel> {
        provide(
            lifecycleOwner = this,
            viewModel = SetupViewModelImpl(
                authRepository = get(),
                databaseService = get(),
                profileService = get(),

                patientRepository = get(),
                patientService = get(),

                auxiliaryRepository = get(),
                auxiliaryService = get()
            ),
            preview = SetupViewModelMock()
        )
    }

    // Same provide pattern. Both the implementation and the mock are constructed on every resolve.
    factory<HomePageViewModel> {
        provide(
            lifecycleOwner = this,
            viewModel = HomePageViewModelImpl(
                authRepository = get(),

                auxiliaryRepository = get(),
                auxiliaryService = get(),

                patientRepository = get(),
                patientService = get(),

                contentRepository = get(),
                contentService = get(),

                auxiliaryTransformations = get(),
                contentTransformations = get(),
            ),
            preview = HomePageViewModelMock()
        )
    }

    factory {
        AppContentViewModel(
            contentRepository = get(),
            contentService = get(),
            auxiliaryRepository = get(),
            auxiliaryService = get(),
            contentDataHelper = get(),
            auxiliaryTransformations = get(),
            contentTransformations = get(),
        )
    }

    factory {
        PediatricianContentViewModel(
            auxiliaryRepository = get(),
            auxiliaryService = get(),
            contentRepository = get(),
            contentService = get(),
            contentDataHelper = get(),
            auxiliaryTransformations = get(),
            contentTransformations = get(),
        )
    }

    factory {
        AuxiliaryViewModel(
            auxiliaryRepository = get(),
            auxiliaryService = get(),
            transformations = get()
        )
    }

    factory { (identifier: Identifier) ->
        PatientViewModel(
            patientId = identifier,
            patientRepository = get(),
            patientService = get(),
            contentRepository = get(),
            prescriptionRepository = get(),
            auxiliaryRepository = get(),
            summaryTransformations = get()
        )
    }

    factory { (identifier: Identifier) ->
        PatientContentViewModel(
            patientId = identifier,
            patientRepository = get(),
            patientService = get(),
            contentRepository = get(),
            contentService = get(),
            auxiliaryRepository = get(),
            patientContentDataHelper = get {
                // Forwarding the same identifier makes the helper work on the same patient as this
                // view model. A plain get() would fail to resolve, because the
                // PatientContentDataHelper factory destructures an Identifier parameter.
                parametersOf(identifier)
            },
            auxiliaryTransformations = get(),
            contentTransformations = get(),
        )
    }

    factory { (identifier: Identifier) ->
        PatientPrescriptionViewModel(
            patientId = identifier,
            patientRepository = get(),
            patientService = get(),
            contentRepository = get(),
            contentService = get(),
            prescriptionRepository = get(),
            prescriptionService = get(),
            auxiliaryRepository = get(),
            patientContentDataHelper = get {
                // The identifier is forwarded here for the same reason as in
                // PatientContentViewModel: the helper's factory needs it as a parameter, and both
                // objects must target one patient.
                parametersOf(identifier)
            },
            auxiliaryTransformations = get(),
            requestTransformations = get(),
            contentTransformations = get(),
        )
    }

    factory { (identifier: Identifier) ->
        RequestsViewModel(
            patientId = identifier,
            prescriptionRepository = get(),
            prescriptionService = get(),
            authRepository = get(),
            transformations = get(),
        )
    }

    // Parameters are destructured by position, so callers must supply identifier, ContentType and
    // category in exactly this order. Passing fewer or mistyped values fails when the definition
    // is resolved.
    factory { (identifier: Identifier, type: ContentType, category: String) ->
        ContentViewModel(
            patientId = identifier,
            type = type,
            category = category,
            contentRepository = get(),
            contentService = get(),

            patientRepository = get(),
            prescriptionRepository = get(),
            prescriptionService = get(),

            appointmentService = get(),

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
    // the order patientId, category.
    factory<GenericAppointmentCalendarViewModel>(AppointmentCalendarViewModel.QUALIFIER) { (patientId: Identifier, category: String) ->
        AppointmentCalendarViewModel(
            patientId = patientId,
            category = category,

            appointmentService = get(),

            auxiliaryRepository = get(),
            auxiliaryTransformations = get(),

            contentRepository = get(),
            patientRepository = get(),
        )
    }

    factory<GenericAppointmentCalendarViewModel>(VaccinationCampaignCalendarViewModel.QUALIFIER) { (patientId: Identifier, category: String) ->
        VaccinationCampaignCalendarViewModel(
            patientId = patientId,
            category = category,

            appointmentService = get(),
            appointmentRepository = get(),

            contentService = get(),
            contentRepository = get(),

            patientService = get(),
            patientRepository = get(),

            contentTransformations = get(),
        )
    }

    factory<GenericAppointmentCalendarViewModel>(GenericDeadlineCalendarViewModel.QUALIFIER) { (patientId: Identifier, category: String) ->
        GenericDeadlineCalendarViewModel(
            patientId = patientId,
            category = category,

            appointmentService = get(),
            appointmentRepository = get(),

            contentService = get(),
            contentRepository = get(),

            patientService = get(),
            patientRepository = get(),

            contentTransformations = get(),
        )
    }
}
