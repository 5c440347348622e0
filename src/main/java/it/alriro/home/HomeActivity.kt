/*
 * Decides where a launched user should go and, for a fully set-up user, shows the home screen of
 * cards and reacts to push notifications. onResourceReady is the entry point: it registers a push
 * listener, then sends the user to the disclaimer, login, privacy policy or pediatrician selection
 * screen, or binds the views and loads the home page. Loading the home page wires the UI,
 * subscribes to HomePageViewModel flows and then starts fetches on all three view models.
 * Notification payloads are either treated as received in the foreground, which silently refreshes
 * data, or as clicked, which opens a content screen. The uiHandler and the latestClickHandling
 * timestamp are shared between these paths.
 */
package it.alriro.home

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pellalix.kmpnotifier.extensions.onCreateOrOnNewIntent
import com.pellalix.kmpnotifier.notification.NotifierManager
import com.pellalix.kmpnotifier.permission.AndroidPermissionUtil
import com.pellalix.kmpnotifier.permission.permissionUtil
import it.alriro.R
import it.alriro.auth.DisclaimerActivity
import it.alriro.auth.LoginActivity
import it.alriro.auth.PrivacyPolicyActivity
import it.alriro.auth.UnauthorizedReceiver
import it.alriro.collectWhenStarted
import it.alriro.components.UiMode
import it.alriro.components.VerticalItemDivider
import it.alriro.database.Identifier
import it.alriro.db.LoggedUser
import it.alriro.db.UserLoginState
import it.alriro.home.sidebar.FaqListActivity
import it.alriro.i18n.Strings
import it.alriro.patient.PatientActivity
import it.alriro.setup.ProgressProfilingDialogFragment
import it.alriro.setup.SelectPediatricianActivity
import it.alriro.splash.PreloadMainActivity
import it.alriro.string
import it.alriro.ui.UiClinicInfo
import it.alriro.ui.UiHomeCard
import it.alriro.ui.UiPediatrician
import it.alriro.ui.UiSpecialMessage
import it.alriro.ui.UiUser
import it.alriro.viewmodel.AppContentViewModel
import it.alriro.viewmodel.ContentViewModel
import it.alriro.viewmodel.HomePageViewModel
import it.alriro.viewmodel.PediatricianContentViewModel
import it.alriro.viewmodel.PreloadViewModel
import it.alriro.viewmodel.support.ContentType
import org.koin.android.ext.android.get
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

/**
 * Home screen activity whose setup starts in onResourceReady, called by PreloadMainActivity with
 * the preloaded user state.
 */
class HomeActivity: PreloadMainActivity(R.layout.activity_home, UiMode.HalfLight) {

    /**
     * homePageViewModel feeds the cards, user, practitioner, clinic and special-message flows; the
     * other two are only asked to refetch.
     */
    private val homePageViewModel: HomePageViewModel by viewModel()
    private val appContentViewModel: AppContentViewModel by viewModel()
    private val pediatricianContentViewModel: PediatricianContentViewModel by viewModel()

    /**
     * Runs the delayed payload decisions on the main thread; handleNotificationClickedData clears
     * every pending callback on it.
     */
    internal val uiHandler = Handler(Looper.getMainLooper())

    /**
     * These views are assigned only in performViewBinding, which runs only on the fully set-up
     * branch, so code that touches them must run after it.
     */
    private lateinit var homeContentRoot: View
    private lateinit var leftMenuButton: View
    private lateinit var leftMenuOverlay: View
    private lateinit var helpButton: View
    private lateinit var privacyPolicyButton: View
    private lateinit var sidebar: Sidebar
    private lateinit var cardsListRefreshLayout: SwipeRefreshLayout
    private lateinit var cardsList: RecyclerView

    private val permissionUtil: AndroidPermissionUtil by permissionUtil()

    /**
     * Set from the launch intent and cleared the first time handleProgressProfiling runs, so the
     * profiling dialog opens at most once per activity instance.
     */
    private var isFromSignup: Boolean = false

    // The push listener this screen added, removed again when the screen is destroyed.
    private var pushListener: NotifierManager.Listener? = null

    /**
     * The push listener is registered before any routing, so it is added even when the screen goes
     * on to show the session-expired dialog or redirect.
     */
    override fun onResourceReady(savedInstanceState: Bundle?, state: PreloadViewModel.State.Ready) {
        attachFirebaseListeners()

        if (UnauthorizedReceiver.isUnauthorized(intent)) {
            showUnauthorizedMessage()
            return
        }

        val loggedUser = state.userLogged
        val loginState = state.userLoginState

        if (loggedUser != null) {
            onUserLogged(loginState, loggedUser)
        } else {
            goToDisclaimerPage()
        }
    }

    private fun onUserLogged(loginState: UserLoginState?, loggedUser: LoggedUser) {
        // Checks run in order. For example, a null loginState with a blank email gives "null !=
        // true" as true, so the user goes to login even if the later checks would also fail.
        if (loginState?.hasSkippedEmailSetup != true && loggedUser.email.isNullOrBlank())
            goToLoginPage()
        else if (loggedUser.privacyConsent != true) {
            goToPrivacyPolicyPage()
            finish()
        }
        else if (loggedUser.practitionerId == null || loggedUser.attachedPatients == false) {
            goToSelectPediatricianPage()
            finish()
        } else {
            // Read before the collectors start, because the first user emission checks it.
            isFromSignup = intent.getBooleanExtra("extra.isFromSignup", false)
            performViewBinding()
            // A failure while asking for notification permission is only printed, and the home
            // page still loads.
            try {
                permissionUtil.askNotificationPermission()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            // Passes the launch intent to the notifier so that a notification tap which opened
            // this screen is delivered to the listener.
            NotifierManager.onCreateOrOnNewIntent(intent)
            loadHomePage()
        }
    }

    /**
     * Intents delivered to an already running instance are forwarded the same way.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        NotifierManager.onCreateOrOnNewIntent(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        pushListener?.let(NotifierManager::removeListener)
    }

    private fun attachFirebaseListeners() {
        NotifierManager.addListener(object : NotifierManager.Listener {
            // Per-listener timestamps in milliseconds; zero means nothing has been seen yet.
            private var latestPushReceived: Long = 0L
            private var latestReceivedHandling: Long = 0L

            override fun onPushNotification(title: String?, body: String?) {
                super.onPushNotification(title, body)

                latestPushReceived = System.currentTimeMillis()
            }

            override fun onPayloadData(data: Map<String, *>) {
                // Waits 500 ms, then treats the payload as received if a visible push arrived
                // within the last second, otherwise as a click. For example, a push at t=0 and a
                // payload at t=100 give a check at t=600, and 600 < 1000 means received. Data with
                // no earlier push leaves latestPushReceived at 0, so it is handled as a click.
                uiHandler.postDelayed({
                    if (System.currentTimeMillis() - latestPushReceived < 1000L)
                        handleNotificationReceived(data)
                    else
                        handleNotificationClicked(data)
                }, 500L)
            }

            override fun onNotificationClicked(data: Map<String, *>) {
                handleNotificationClicked(data)
            }

            fun handleNotificationClicked(data: Map<String, *>) {
                // While isLocked() is true, the payload goes to blockPayload instead of being
                // opened.
                if (isLocked()) {
                    blockPayload(data)
                    return
                } else
                    handleNotificationClickedData(data)
            }

            fun handleNotificationReceived(data: Map<String, *>) {
                // To prevent double push notification management
                if (System.currentTimeMillis() - latestReceivedHandling < 1000L) return
                else
                    latestReceivedHandling = System.currentTimeMillis()

                val type = data.string("miop_notification_type")
                // On receipt, PROGRESSPROFILING is handled as a no-op, and unknown or missing
                // types fall through silently.
                when (type) {
                    "HOMEPAGE" -> fetchUserContents(data)
                    "PROGRESSPROFILING" -> {}
                    "PATIENTHOMEPAGE" -> onPatientNotificationReceived(data)
                }
            }
        }.also { pushListener = it })
    }

    /**
     * Sends a redelivered payload straight to the click handler without the lock check, but it is
     * still subject to the 5-second debounce.
     */
    override fun onBlockedPayloadRedelivered(payloadData: Map<String, *>) {
        handleNotificationClickedData(payloadData)
    }

    /**
     * Shared by every click source: listener clicks, delayed payloads and redeliveries.
     */
    private var latestClickHandling: Long = 0L

    internal fun handleNotificationClickedData(data: Map<String, *>) {
        // Debounces clicks for 5 seconds. A click at t=0 is handled, one at t=3000 is dropped, and
        // one at t=6000 is handled. Passing null to removeCallbacksAndMessages drops every pending
        // delayed payload check, so a queued payload cannot act after this click.
        if (System.currentTimeMillis() - latestClickHandling < 5000L) return
        uiHandler.removeCallbacksAndMessages(null)
        latestClickHandling = System.currentTimeMillis()

        val type = data.string("miop_notification_type")
        when (type) {
            "HOMEPAGE" -> loadContentPage(data)
            "PROGRESSPROFILING" -> loadContentPage(data)
            "PATIENTHOMEPAGE" -> loadPatientContentPage(data)
        }
    }

    /**
     * A non-blank practitioner_id refreshes the pediatrician contents. A null or blank one
     * refreshes the app contents.
     */
    internal fun fetchUserContents(data: Map<String, *>) {
        val practitionerId = data.string("practitioner_id")
        if (practitionerId?.isNotBlank() == true)
            pediatricianContentViewModel.fetch()
        else
            appContentViewModel.fetch()
    }

    internal fun onPatientNotificationReceived(data: Map<String, *>) {
        // Both ids are required; if either is missing, nothing happens.
        val contentId = data.string("content_id") ?: return
        val patientId = data.string("patient_id") ?: return

        val identifier = Identifier(patientId, "")
        // Gets a ContentViewModel from Koin built for this patient and content, then tells it a
        // notification arrived.
        val viewModel = get<ContentViewModel> {
            parametersOf(identifier, ContentType.PATIENT_GENERIC, contentId)
        }
        viewModel.onNotificationReceived()
    }

    private fun loadContentPage(data: Map<String, *>) {
        val subtype = data.string("miop_notification_subtype")
        // A special-message notification only refetches the messages; the unreadSpecialMessages
        // collector decides whether to show the carousel.
        if (subtype == "SPECIALMESSAGE") {
            homePageViewModel.fetchSpecialMessages()
            return
        }

        val contentId = data.string("content_id") ?: return
        val practitionerId = data.string("practitioner_id")

        // A null or blank practitioner_id opens the app contents, and any other value opens the
        // pediatrician contents. Both receive the content id as an extra.
        val intent = if (practitionerId.isNullOrBlank())
            AppContentsActivity.getIntent(this)
        else
            PediatricianContentsActivity.getIntent(this)

        intent.putExtra("extra.content.id", contentId)
        startActivity(intent)
    }

    private fun loadPatientContentPage(data: Map<String, *>) {
        val contentId = data.string("content_id") ?: return

        // Only content_id is required. The patient id defaults to an empty string, and the section
        // defaults to "PATIENTCONTENT".
        var patientId = data.string("patient_id")
        if (patientId == null) patientId = ""

        var section = data.string("miop_notification_subtype")
        if (section == null) section = "PATIENTCONTENT"

        val identifier = Identifier(patientId, "")
        // The label and gender are passed as null, unlike card taps, which supply them.
        val intent = PatientActivity.getIntent(this, identifier, null, null)
        intent.putExtra("extra.section", section)
        intent.putExtra("extra.content.id", contentId)
        startActivity(intent)
    }

    /**
     * Order matters: the adapter and listeners are set before the collectors start, and fetches
     * run last so their results have subscribers.
     */
    private fun loadHomePage() {
        setupUiBehavior()
        bindCollectors()
        fetchData()
    }

    private fun fetchData() {
        // The spinner is switched off only in onCardListChanged, so it stays on until the cards
        // flow emits.
        cardsListRefreshLayout.isRefreshing = true
        homePageViewModel.fetch()
        appContentViewModel.fetch()
        pediatricianContentViewModel.fetch()
    }

    private fun performViewBinding() {
        homeContentRoot = findViewById(R.id.home_content_root)
        leftMenuButton = findViewById(R.id.left_menu_button)
        leftMenuOverlay = findViewById(R.id.left_menu_overlay)
        helpButton = findViewById(R.id.help_button)
        privacyPolicyButton = findViewById(R.id.privacy_policy_button)
        sidebar = Sidebar(this, findViewById<DrawerLayout>(R.id.drawer_layout))
        cardsListRefreshLayout = findViewById(R.id.cards_list_refresh_layout)
        cardsList = findViewById(R.id.cards_list)
    }

    private fun setupUiBehavior() {
        // Zeroes the top and bottom padding and consumes the insets, so children of the root do
        // not receive them.
        ViewCompat.setOnApplyWindowInsetsListener(homeContentRoot) { v, _ ->
            v.setPadding(v.paddingLeft, 0, v.paddingRight, 0)
            WindowInsetsCompat.CONSUMED
        }

        leftMenuButton.setOnClickListener { sidebar.open() }
        leftMenuOverlay.setOnClickListener { sidebar.open() }

        helpButton.setOnClickListener { startActivity(FaqListActivity.getIntent(this, "HomePage")) }
        // Passes true here, whereas the onboarding route passes false.
        privacyPolicyButton.setOnClickListener { startActivity(PrivacyPolicyActivity.getIntent(this, true)) }

        // Pull-to-refresh reruns all three fetches and turns the spinner back on.
        cardsListRefreshLayout.setOnRefreshListener { fetchData() }
        cardsList.adapter = cardListAdapter
        cardsList.addItemDecoration(VerticalItemDivider(resources, 16))
        (cardsList.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
        cardListAdapter.setOnCardClickListener { goToDetailPage(it) }

        updateVersionLabel()
    }

    private fun bindCollectors() {
        // Each collector is active only while the activity is at least started.
        homePageViewModel.currentPractitioner.collectWhenStarted(this, ::onPractitionerChanged)
        homePageViewModel.currentClinicConfig.collectWhenStarted(this, ::onClinicDataChanged)
        homePageViewModel.cards.collectWhenStarted(this, ::onCardListChanged)
        homePageViewModel.user.collectWhenStarted(this, ::onUserChanged)
        homePageViewModel.unreadSpecialMessages.collectWhenStarted(this, ::onUnreadSpecialMessagesAvailable)
    }

    internal fun onPractitionerChanged(data: UiPediatrician?) {
        // A null practitioner keeps the sidebar's previous data, whereas onClinicDataChanged
        // passes null through.
        if (data == null) return
        sidebar.updatePediatricianData(data)
    }

    internal fun onUserChanged(user: UiUser?) {
        if (user == null) return

        // The flag is inverted: an incomplete profile enables the profiling UI.
        handleProgressProfiling(!user.isProfileCompleted)
    }

    internal fun onUnreadSpecialMessagesAvailable(data: List<UiSpecialMessage>) {
        if (data.isEmpty()) return
        // Skips showing the carousel when a fragment with this tag is already in the fragment
        // manager.
        if (supportFragmentManager.findFragmentByTag("tag.specialMessagesCarousel") != null) return

        SpecialMessagesCarousel.newInstance().show { supportFragmentManager }
    }

    internal fun onClinicDataChanged(data: UiClinicInfo?) {
        sidebar.updateClinicData(data)
    }

    private fun updateVersionLabel() {
        sidebar.updateVersion()
    }

    /**
     * Created on first use in setupUiBehavior.
     */
    private val cardListAdapter by lazy { HomeCardListAdapter() }

    internal fun onCardListChanged(data: List<UiHomeCard>) {
        // Any emission, including an empty list, ends the refresh spinner.
        cardsListRefreshLayout.isRefreshing = false
        cardListAdapter.submitList(data)
    }

    /**
     * Starts the next screen and finishes this one with no animation, using
     * overrideActivityTransition on API 34 and later and overridePendingTransition on older
     * versions.
     */
    private fun goToDisclaimerPage() {
        startActivity(Intent(this, DisclaimerActivity::class.java))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, 0, 0)
        } else {
            overridePendingTransition(0, 0)
        }
        finish()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0)
        } else {
            overridePendingTransition(0, 0)
        }
    }

    private fun showUnauthorizedMessage() {
        // Dismissing the dialog in any way, whether with OK or back, leads to the login screen.
        AlertDialog.Builder(this)
            .setTitle(R.string.warning)
            .setMessage(Strings.session_expired)
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener { goToLoginPage() }
            .show()
    }

    private fun goToLoginPage() {
        startActivity(Intent(this, LoginActivity::class.java))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, 0, 0)
        } else {
            overridePendingTransition(0, 0)
        }
        finish()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0)
        } else {
            overridePendingTransition(0, 0)
        }
    }

    private fun goToDetailPage(card: UiHomeCard) {
        // Covers the four card kinds. A retired practitioner's card sends the user to pediatrician
        // selection without finishing this screen.
        when (card) {
            is UiHomeCard.UiApplicationCard -> goToAppContentsPage()
            is UiHomeCard.UiPatientCard -> goToPatientPage(card)
            is UiHomeCard.UiPractitionerCard -> goToPractitionerContentsPage()
            is UiHomeCard.UiPractitionerRetiredCard -> goToSelectPediatricianPage()
        }
    }

    private fun goToAppContentsPage() {
        startActivity(AppContentsActivity.getIntent(this))
    }

    private fun goToPractitionerContentsPage() {
        startActivity(PediatricianContentsActivity.getIntent(this))
    }

    private fun goToPatientPage(card: UiHomeCard.UiPatientCard) {
        startActivity(PatientActivity.getIntent(this, card.id, card.label, card.gender))
    }

    /**
     * Does not finish this screen; the onboarding caller calls finish itself.
     */
    private fun goToPrivacyPolicyPage() {
        startActivity(PrivacyPolicyActivity.getIntent(this, false))
    }

    private fun goToSelectPediatricianPage() {
        startActivity(SelectPediatricianActivity.getIntent(this))
    }

    private fun handleProgressProfiling(isUserIncomplete: Boolean) {
        // The overlay, which also opens the sidebar when tapped, is shown only while the profile
        // is incomplete.
        leftMenuOverlay.visibility = if (isUserIncomplete) View.VISIBLE else View.GONE
        sidebar.setProgressProfilingButtonEnabled(isUserIncomplete)
        // Clearing the flag first means later user emissions never reopen the dialog.
        if (isFromSignup) {
            isFromSignup = false
            ProgressProfilingDialogFragment.newInstance().show { supportFragmentManager }
        }
    }
}
