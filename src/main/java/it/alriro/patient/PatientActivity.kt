/*
 * Shows one patient's detail screen: a header with name, a gender-based background and an optional
 * next-appointment banner, plus a tabbed ViewPager2 of patient fragments. onCreate binds the
 * header from intent extras, wires the pager and tabs, starts collecting flows from the patient
 * and home-page view models, asks the patient view model to fetch, then routes any deep-link
 * extras to the matching tab's fragment once enough fragments have attached. The visibleFragments
 * list is shared state: it drives the adapter's pages, item ids and tab titles. unreadTabs
 * remembers unread flags so the tab dots can be reapplied whenever that list is rebuilt. Attach
 * listeners registered for deep links live until onPause removes them.
 */
package it.alriro.patient

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentOnAttachListener
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import it.alriro.R
import it.alriro.collectWhenStarted
import it.alriro.components.BaseAuthenticatedActivity
import it.alriro.components.BottomSheetContentDialog
import it.alriro.components.UiMode
import it.alriro.components.setOnClickListener
import it.alriro.database.Identifier
import it.alriro.home.HomeActivity
import it.alriro.patientId
import it.alriro.request.PerformRequestDialog
import it.alriro.ui.UiAppointmentInfo
import it.alriro.ui.UiGender
import it.alriro.ui.UiPatientCard
import it.alriro.ui.UiPediatrician
import it.alriro.viewmodel.HomePageViewModel
import it.alriro.viewmodel.PatientViewModel
import it.alriro.whenFragmentAvailable

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class PatientActivity : BaseAuthenticatedActivity(UiMode.HalfLight) {
    /**
     * Read from the intent only on first use; the same identifier is passed to the patient view
     * model through parametersOf and to every fragment the adapter creates.
     */
    private val partialPatientId by lazy { Identifier.patientId(intent) }
    /**
     * Filled only from the intent extra in setupUiBehavior and never from onPatientChanged, so
     * fragments and the appointment dialog always get the intent's name, or null when the extra
     * was absent.
     */
    private var patientName: String? = null
    //Patient detail view models
    private val patientViewModel: PatientViewModel by viewModel { parametersOf(partialPatientId) }
    private val homePageViewModel: HomePageViewModel by viewModel()
    override val layoutResId = R.layout.activity_patient_detail
    private lateinit var patientBackground: ImageView
    private lateinit var patientIcon: ImageView
    private lateinit var backIcon: View
    private lateinit var nextAppointmentLayout: View
    private lateinit var nextAppointmentLabel: TextView
    private lateinit var patientNameLabel: TextView
    private lateinit var patientDetailViewpager: ViewPager2
    private lateinit var patientDetailTabs: TabLayout
    private lateinit var performRequestButtonContainer: View
    private lateinit var performRequestButton: View

    /**
     * Empty until currentPractitioner first emits, so until then the adapter reports zero pages
     * and the mediator builds no tabs.
     */
    private val visibleFragments: MutableList<Fragments> = mutableListOf()
    /**
     * Keeps the last flag for every tab, including tabs currently hidden, so the dot can be
     * restored when the tab becomes visible again.
     */
    private val unreadTabs = mutableMapOf<Fragments, Boolean>()
    private val patientDetailAdapter by lazy { PatientDetailAdapter(this) }
    private val fragmentAttachListeners = mutableListOf<FragmentOnAttachListener>()

    /**
     * position gives the fixed order of the tabs and doubles as the adapter's stable item id;
     * creator builds the page fragment from the patient identifier and name.
     */
    private enum class Fragments(
        val position: Int,
        val titleResId: Int,
        private val visibleWithoutPediatrician: Boolean,
        val creator: (Identifier, String?) -> Fragment
    ) {
        CONTENTS(
            position = 0,
            titleResId = R.string.messages,
            visibleWithoutPediatrician = false,
            creator = { identifier: Identifier, name: String? ->
                PatientContentsFragment.newInstance(identifier, name)
            }
        ),
        SUMMARY(
            position = 1,
            titleResId = R.string.summary,
            visibleWithoutPediatrician = true,
            creator = { identifier: Identifier, name: String? ->
                PatientSummaryFragment.newInstance(identifier)
            }
        ),
        REQUESTS(
            position = 2,
            titleResId = R.string.requests,
            visibleWithoutPediatrician = false,
            creator = { identifier: Identifier, name: String? ->
                PatientRequestsFragment.newInstance(identifier, name)
            }
        );

        companion object {
            /**
             * A tab is dropped only when the pediatrician is non-null, retired, and the tab is not
             * flagged visibleWithoutPediatrician. Example: with a retired pediatrician the result
             * is [SUMMARY]; with null or an active one it is [CONTENTS, SUMMARY, REQUESTS].
             */
            fun entries(pediatrician: UiPediatrician?): List<Fragments> {
                return Fragments.entries
                    .filterNot { pediatrician?.isRetired == true && !it.visibleWithoutPediatrician }
                    .sortedBy { it.position }
            }
        }
    }

    /*
    * When this activity is the task root, navigate back to the home screen,
    * otherwise just close this activity
    * */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // Opened as the first activity of its task, plain finishing would leave no screen
            // behind, so HomeActivity is started first.
            if (isTaskRoot) {
                startActivity(Intent(this@PatientActivity, HomeActivity::class.java))
                finish()
            } else {
                finishAfterTransition()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // setupUiBehavior uses the lateinit views right after this call, so they must be bound by
        // the time super.onCreate returns.
        super.onCreate(savedInstanceState)
        setupUiBehavior()
        bindCollectors()
        // Called after bindCollectors so the collectors are already registered when the fetched
        // data arrives.
        patientViewModel.fetch()
        intent?.let { handleIntent(it) }
    }

    private fun handleIntent(intent: Intent) {
        // Both the section and the content id must be present and non-null; otherwise the deep
        // link is ignored and the screen opens on its default tab.
        if (!intent.hasExtra("extra.section")) return
        val section = intent.getStringExtra("extra.section") ?: return
        if (!intent.hasExtra("extra.content.id")) return
        val contentId = intent.getStringExtra("extra.content.id") ?: return
        //retrieve position
        val position = when (section) {
            "PATIENTCONTENT" -> Fragments.CONTENTS.position
            "PATIENTREQUEST" -> Fragments.REQUESTS.position
            else -> Fragments.CONTENTS.position
        }
        // The wait covers every page up to and including the target. Example: PATIENTREQUEST gives
        // position 2, so fragmentCount is 3.
        val fragmentCount = position + 1
        //find fragments, and when they're ready, pass the content id to them
        val fragmentAttachListener = supportFragmentManager.whenFragmentAvailable(fragmentCount) {
            // Only the fragment type matching the section receives the content id; an unknown
            // section delivers it to no fragment but still selects position 0.
            for (fragment in it) {
                when (section) {
                    "PATIENTCONTENT" -> {
                        if (fragment is PatientContentsFragment) {
                            fragment.handleIntent(contentId)
                        }
                    }

                    "PATIENTREQUEST" -> {
                        if (fragment is PatientRequestsFragment) {
                            fragment.handleIntent(contentId)
                        }
                    }
                }
            }
            patientDetailViewpager.setCurrentItem(position)
        }
        // A non-null listener is kept so onPause can unregister it if the fragments never became
        // available.
        fragmentAttachListener?.let { fragmentAttachListeners.add(it) }
    }

    override fun bindViews() {
        patientBackground = findViewById(R.id.background_image)
        patientIcon = findViewById(R.id.patient_icon)
        backIcon = findViewById(R.id.left_menu_button)
        patientNameLabel = findViewById(R.id.patient_name)
        patientDetailViewpager = findViewById(R.id.patient_detail_viewpager)
        patientDetailTabs = findViewById(R.id.patient_detail_tabs)
        performRequestButtonContainer = findViewById(R.id.perform_request_button_container)
        performRequestButton = performRequestButtonContainer.findViewById(R.id.perform_request_button)
        nextAppointmentLayout = findViewById(R.id.next_appointment_layout)
        nextAppointmentLabel = nextAppointmentLayout.findViewById(R.id.next_appointment_label)
    }

    private fun setupUiBehavior() {
        consumeInsets()
        patientName = intent.getStringExtra("extra.patient.name")
        val genderCode = intent.getCharExtra("extra.patient.gender", UiGender.MALE.enum.code)
        updatePatientUi(patientName ?: "", UiGender.fromChar(genderCode))
        // Swiping is disabled, so pages change only through the tabs or setCurrentItem. A limit of
        // 2 lets the pager keep up to two pages on each side of the current one alive, so from
        // page 0 all three pages can be created.
        patientDetailViewpager.isUserInputEnabled = false
        patientDetailViewpager.offscreenPageLimit = 2 //cached pages count
        patientDetailViewpager.adapter = patientDetailAdapter
        // Titles are looked up in visibleFragments by adapter position, so that list must already
        // hold the new entries whenever the mediator rebuilds the tabs.
        TabLayoutMediator(patientDetailTabs, patientDetailViewpager) { tab, position ->
            tab.setText(visibleFragments[position].titleResId)
        }.attach()
        backIcon.setOnClickListener(1000) {
            // Routing through the dispatcher makes the icon behave exactly like the system back
            // action handled by onBackPressedCallback.
            onBackPressedDispatcher.onBackPressed()
        }
        performRequestButton.setOnClickListener(1000) {
            openPerformRequestPage()
        }
        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
    }

    private fun bindCollectors() {
        patientViewModel.patient.collectWhenStarted(this, ::onPatientChanged)
        patientViewModel.hasUnreadContents.collectWhenStarted(this, ::onUnreadContentsStatusChanged)
        patientViewModel.hasUnreadPrescriptions.collectWhenStarted(this, ::onUnreadPrescriptionsStatusChanged)
        patientViewModel.canPerformRequests.collectWhenStarted(this, ::onCanPerformRequestChanged)
        homePageViewModel.currentPractitioner.collectWhenStarted(this, ::updateVisibleFragments)
    }

    private fun consumeInsets() {
        // Zeroes the root's top and bottom padding and consumes the insets, so child views are not
        // given any insets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.patient_content_root)) { view, windowInsets ->
            view.updatePadding(top = 0, bottom = 0)
            WindowInsetsCompat.CONSUMED
        }
    }


    /**
     *
     * Collector methods
     *
     */
    internal fun onPatientChanged(patient: UiPatientCard?) {
        // A null patient leaves the header as set from the intent extras.
        if (patient == null) return
        updateNextAppointmentLayout(patient.nextAppointment)
        updatePatientUi(patient.name, patient.gender)
    }

    internal fun onUnreadContentsStatusChanged(data: Boolean) {
        setUnreadForTab(Fragments.CONTENTS, data)
    }

    internal fun onUnreadPrescriptionsStatusChanged(data: Boolean) {
        setUnreadForTab(Fragments.REQUESTS, data)
    }

    private fun setUnreadForTab(tab: Fragments, data: Boolean) {
        // The flag is stored before the visibility check, so a hidden tab's state is not lost.
        // Example: REQUESTS hidden gives index -1 and only the map is updated.
        unreadTabs[tab] = data
        val index = visibleFragments.indexOf(tab)
        if (index < 0) return
        patientDetailTabs.getTabAt(index)?.apply {
            if (data)
                setIcon(R.drawable.ic_dot_3)
            else
                icon = null
        }
    }

    internal fun onCanPerformRequestChanged(data: Boolean) {
        performRequestButtonContainer.visibility = if (data) View.VISIBLE else View.GONE
    }

    internal fun updateVisibleFragments(pediatrician: UiPediatrician?) {
        // The list is replaced in place because the adapter and the mediator both read this same
        // instance.
        visibleFragments.clear()
        visibleFragments.addAll(Fragments.entries(pediatrician))
        // notifyDataSetChanged also makes the mediator rebuild the tabs, so tab titles are set
        // again from the new list and the unread dots are reapplied afterwards.
        patientDetailAdapter.update()
        // toList copies the map before iterating; setUnreadForTab writes back into unreadTabs on
        // every call.
        unreadTabs.toList().forEach { (tab, data) -> setUnreadForTab(tab, data) }
    }

    private fun updatePatientUi(name: String, gender: UiGender) {
        patientNameLabel.text = name
        when (gender) {
            UiGender.MALE -> patientBackground.setImageResource(R.drawable.patient_male_top_image)
            UiGender.FEMALE -> patientBackground.setImageResource(R.drawable.patient_female_top_image)
        }
    }

    private fun updateNextAppointmentLayout(nextAppointment: UiAppointmentInfo.Accepted?) {
        // The click listener is swapped together with the visibility, so a hidden banner keeps no
        // listener pointing at an old appointment.
        if (nextAppointment != null) {
            nextAppointmentLayout.visibility = View.VISIBLE
            nextAppointmentLabel.text =
                getString(R.string.next_appointment_date, nextAppointment.appointmentDateTimeShort)
            nextAppointmentLayout.setOnClickListener(800) { onNextAppointmentClicked(nextAppointment) }
        } else {
            nextAppointmentLayout.visibility = View.GONE
            nextAppointmentLayout.setOnClickListener(null)
        }
    }

    private fun onNextAppointmentClicked(nextAppointment: UiAppointmentInfo.Accepted) {
        // Uses the view model's patientId rather than partialPatientId, together with the name
        // taken from the intent.
        BottomSheetContentDialog
            .nextAppointmentDialog(nextAppointment.id, patientViewModel.patientId, patientName)
            .show { supportFragmentManager }
    }

    private fun openPerformRequestPage() {
        PerformRequestDialog
            .newInstance(patientViewModel.patientId)
            .show { supportFragmentManager }
    }

    /*
    * Static intent builder function
    * */
    companion object {
        /**
         * Name and gender extras are written only when non-null, and gender also needs a non-null
         * enum; a missing gender is read back as the MALE code by setupUiBehavior.
         */
        fun getIntent(
            context: Context,
            patientId: Identifier,
            patientName: String?,
            patientGender: UiGender?
        ): Intent {
            val intent = Intent(context, PatientActivity::class.java)
            intent.putExtra("extra.patient.id", patientId.serialize())
            patientName?.apply {
                intent.putExtra("extra.patient.name", this)
            }
            patientGender?.let { uiGender ->
                uiGender.enum?.let { gender ->
                    intent.putExtra("extra.patient.gender", gender.code)
                }
            }
            return intent
        }
    }

    /**
     * Item ids come from Fragments.position rather than the list index, so after
     * notifyDataSetChanged a page keeps its fragment when the list changes, and pages whose id is
     * no longer listed are removed through containsItem.
     */
    private inner class PatientDetailAdapter(fragmentActivity: AppCompatActivity) :
        FragmentStateAdapter(fragmentActivity) {

        override fun getItemCount(): Int = visibleFragments.size

        override fun getItemId(position: Int): Long = visibleFragments[position].position.toLong()

        override fun containsItem(itemId: Long): Boolean =
            visibleFragments.any { it.position.toLong() == itemId }

        override fun createFragment(position: Int): Fragment {
            // Builds the page from the entry now at this index of visibleFragments, using the
            // identifier and name read from the intent.
            return visibleFragments[position].creator(partialPatientId, patientName)
        }

        fun update() {
            notifyDataSetChanged()
        }
    }

    override fun onPause() {
        super.onPause()
        // Deep-link waits that have not completed by the time the activity pauses are dropped; a
        // new intent is needed to route that content id again.
        for (listener in fragmentAttachListeners) {
            supportFragmentManager.removeFragmentOnAttachListener(listener)
        }
        fragmentAttachListeners.clear()
    }
}
