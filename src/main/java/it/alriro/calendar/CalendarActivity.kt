/*
 * Shows grouped day slots in a horizontal pager, using a Koin view model chosen at runtime by the
 * qualifier string in the launch intent. The view model's page index is the source of truth: arrow
 * taps and swipes write to it. Its page-changed callback scrolls the pager and refreshes the
 * arrows. Loaded data either replaces the pager's dataset or, when empty, switches to an
 * empty-state message. Views are bound first, then listeners and callbacks, and fetching starts
 * last.
 */
package it.alriro.calendar

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import it.alriro.R
import it.alriro.collectWhenStarted
import it.alriro.patientIdOrNull
import it.alriro.showErrorMessage
import it.alriro.components.BaseAuthenticatedActivity
import it.alriro.database.Identifier
import it.alriro.ui.calendar.UiGroupedDaySlot
import it.alriro.viewmodel.GenericAppointmentCalendarViewModel
import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.viewmodel.resolveViewModel
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

class CalendarActivity : BaseAuthenticatedActivity() {

    companion object {

        /**
         * Both extras are read back lazily below. A null content id becomes an empty string there.
         */
        fun getIntent(context: Context, viewModelQualifier: String, contentId: String?): Intent = Intent(context, CalendarActivity::class.java)
            .putExtra("extra.qualifierKey", viewModelQualifier)
            .putExtra("extra.content.id", contentId)

        /**
         * Returns null when the result intent or its date-time extra is missing.
         */
        fun getResult(data: Intent?): String? = data?.getStringExtra("extra.calendar.dateTime")
    }

    private val patientId: Identifier? by lazy { Identifier.patientIdOrNull(intent) }
    private val contentId: String by lazy { intent.getStringExtra("extra.content.id").orEmpty() }
    private val viewModelQualifier: String by lazy { intent.getStringExtra("extra.qualifierKey").orEmpty() }

    @OptIn(KoinInternalApi::class)
    private val viewModel: GenericAppointmentCalendarViewModel by lazy {
        // The qualifier picks which GenericAppointmentCalendarViewModel binding Koin resolves, and
        // patientId and contentId are passed in as parameters. A missing qualifier extra yields an
        // empty name, which is still used for the lookup.
        resolveViewModel(GenericAppointmentCalendarViewModel::class, viewModelStore,
            extras = defaultViewModelCreationExtras,
            qualifier = named(viewModelQualifier),
            scope = getKoinScope(), parameters = { parametersOf(patientId, contentId) })
    }

    private lateinit var viewPager: ViewPager2
    private lateinit var emptyDataLayout: ViewGroup
    private lateinit var emptyDataMessage: TextView
    private lateinit var closeCalendarButton: Button
    private lateinit var appointmentLeftArrow: ImageView
    private lateinit var appointmentRightArrow: ImageView
    private lateinit var progressBar: ContentLoadingProgressBar

    override val layoutResId: Int
        get() = R.layout.activity_calendar

    /**
     * The direction is -1 or +1; for example, a right tap on page 2 sets the view model page to 3.
     * The pager is not moved here; it follows through onViewModelPageChanged.
     */
    private var onAppointmentArrowTapped: (Int) -> Unit = {
            direction ->  viewModel.currentPage += direction
    }

    private val viewPagerAdapter: CalendarViewPagerAdapter by lazy {
        CalendarViewPagerAdapter(this, viewModelQualifier)
    }

    private val onViewPagerPageChanged = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(viewPagerCurrentPage: Int) {
            super.onPageSelected(viewPagerCurrentPage)
            // Skips the write when the view model already holds this page, as it does when the
            // pager moved because of onViewModelPageChanged. This stops the two sides from setting
            // each other again and again.
            if (viewPagerCurrentPage == viewModel.currentPage) { return }
            viewModel.currentPage = viewPagerCurrentPage
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindData()
        bindListeners()
        bindObservables()

        // Called after the callbacks are assigned, so the first load reaches onDatasetChanged.
        viewModel.fetchData()
    }

    override fun bindViews() {
        viewPager = findViewById(R.id.view_pager)
        emptyDataLayout = findViewById(R.id.empty_data_layout)
        emptyDataMessage = findViewById(R.id.empty_data_message)
        closeCalendarButton = findViewById(R.id.close_calendar_button)
        appointmentLeftArrow = findViewById(R.id.view_pager_left_arrow)
        appointmentRightArrow = findViewById(R.id.view_pager_right_arrow)
        progressBar = findViewById(R.id.progress_bar)
    }

    private fun bindData() {
        // Needs viewPager to be assigned already by bindViews when super.onCreate returns.
        viewPager.adapter = viewPagerAdapter
    }

    private fun bindListeners() {
        // Keeps two pages on each side of the current one alive, so nearby days are ready before a
        // swipe.
        viewPager.offscreenPageLimit = 2
        viewPager.registerOnPageChangeCallback(onViewPagerPageChanged)
        closeCalendarButton.setOnClickListener { finish() }
        appointmentLeftArrow.setOnClickListener { onAppointmentArrowTapped(-1) }
        appointmentRightArrow.setOnClickListener { onAppointmentArrowTapped(1) }
    }

    private fun bindObservables() {
        viewModel.genericError.collectWhenStarted(this) { showErrorMessage(it) }
        viewModel.onDataLoaded = { onDatasetChanged(it) }
        viewModel.onCurrentPageChangedListener = { onViewModelPageChanged(it) }
    }

    private fun onDatasetChanged(data: List<UiGroupedDaySlot>) {
        notifyDatasetChanged(data)
        checkAppointmentArrowStatus()
    }

    private fun notifyDatasetChanged(data: List<UiGroupedDaySlot>) {
        // An empty list hides the pager and shows the message, and the adapter is left unchanged
        // in that case. The spinner is hidden in both branches.
        if(data.isEmpty()) {
            emptyDataLayout.visibility = View.VISIBLE
            viewPager.visibility = View.GONE
            emptyDataMessage.text = getString(R.string.empty_timetable)
        } else {
            emptyDataLayout.visibility = View.GONE
            viewPager.visibility = View.VISIBLE
            viewPagerAdapter.submitData(data)
        }
        progressBar.hide()
    }

    private fun onViewModelPageChanged(viewModelCurrentPage: Int) {
        checkAppointmentArrowStatus()
        // The arrows are refreshed even when the pager is already on this page. A smooth scroll
        // happens only when the two indices differ.
        if (viewModelCurrentPage == viewPager.currentItem) { return }
        viewPager.setCurrentItem(viewModelCurrentPage, true)
    }

    private fun checkAppointmentArrowStatus() {
        changeVisibility(appointmentRightArrow, viewModel.hasNextPage)
        changeVisibility(appointmentLeftArrow, viewModel.hasPreviousPage)
    }

    private fun changeVisibility(view: View, isVisible: Boolean) {
        // INVISIBLE rather than GONE keeps the arrow's layout space, and the view is disabled at
        // the same time.
        view.visibility = if(!isVisible) { View.INVISIBLE} else { View.VISIBLE }
        view.isEnabled = isVisible
    }

    /**
     * Fragments are created from the qualifier and position only; the slot list just sets how many
     * pages exist.
     */
    private class CalendarViewPagerAdapter(activity: FragmentActivity, private val qualifier: String) : FragmentStateAdapter(activity) {

        private val dataset: MutableList<UiGroupedDaySlot> = mutableListOf()

        override fun getItemCount(): Int = dataset.size

        override fun createFragment(position: Int): Fragment {
            return CalendarPickerFragment.newInstance(qualifier, position)
        }

        /**
         * Replaces the whole list and refreshes every page rather than diffing.
         */
        fun submitData(uiGroupedDaySlots: List<UiGroupedDaySlot>) {
            dataset.clear()
            dataset.addAll(uiGroupedDaySlots)
            notifyDataSetChanged()
        }

    }

}
