/*
 * Shows one page of the calendar picker: three day headers above rows of time-slot buttons drawn
 * by CalendarPickerAdapter. The page takes a view-model qualifier and a page index from its
 * arguments, which newInstance must supply. onCreate reads them before onViewCreated first touches
 * the lazily resolved, activity-scoped view model. When the view model calls onDataLoaded, the
 * page fills its labels and rows from the day group at its index. Picking a slot returns the
 * serialized time as the activity's result and finishes the activity.
 */
package it.alriro.calendar

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import it.alriro.AppFragment
import it.alriro.R
import it.alriro.viewmodel.GenericAppointmentCalendarViewModel
import org.koin.androidx.viewmodel.ext.android.getActivityViewModel
import org.koin.core.qualifier.named

class CalendarPickerFragment : Fragment(R.layout.fragment_calendar_picker), AppFragment {

    companion object {
        /**
         * These argument keys must match the ones read in onCreate.
         */
        fun newInstance(viewModelQualifier: String, index: Int): CalendarPickerFragment = CalendarPickerFragment().apply {
            arguments = Bundle().apply {
                putString("extra.qualifierKey", viewModelQualifier)
                putInt("extra.index", index)
            }
        }
    }

    private lateinit var day1Label: TextView
    private lateinit var day2Label: TextView
    private lateinit var day3Label: TextView
    private lateinit var dateMonth1Label: TextView
    private lateinit var dateMonth2Label: TextView
    private lateinit var dateMonth3Label: TextView
    private lateinit var recyclerView: RecyclerView
    private var viewModelQualifier: String = ""
    private var pageIndex: Int = 0

    /**
     * Lazy, so the qualifier is read only on first use, after onCreate has set it. An earlier
     * access would resolve with the empty default.
     */
    private val viewModel by lazy { getActivityViewModel<GenericAppointmentCalendarViewModel>(named(viewModelQualifier)) }
    private val adapter = CalendarPickerAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If arguments are missing, the qualifier falls back to an empty string and the page index
        // to 0.
        viewModelQualifier = arguments?.getString("extra.qualifierKey") ?: ""
        pageIndex = arguments?.getInt("extra.index", 0) ?: 0
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        setupUiBehavior()
    }

    private fun bindViews(root: View) {
        day1Label = root.findViewById(R.id.day_1_label)
        day2Label = root.findViewById(R.id.day_2_label)
        day3Label = root.findViewById(R.id.day_3_label)
        dateMonth1Label = root.findViewById(R.id.date_month_1_label)
        dateMonth2Label = root.findViewById(R.id.date_month_2_label)
        dateMonth3Label = root.findViewById(R.id.date_month_3_label)
        recyclerView = root.findViewById(R.id.recycler_view)
    }

    private fun setupUiBehavior() {
        recyclerView.adapter = adapter
        // Only the time part is serialized. A null dateTime puts a null extra, and RESULT_OK is
        // still sent.
        adapter.setOnDateTimeSelected { dateTime ->
            val intent = Intent()
            intent.putExtra("extra.calendar.dateTime", dateTime?.time?.serialized())
            activity?.setResult(Activity.RESULT_OK, intent)
            activity?.finish()
        }
        // The labels and the list stay empty until the view model calls this callback.
        viewModel.onDataLoaded = {
            updateUi()
        }
    }

    private fun updateUi() {
        // If there is no day group for this page index, the UI is left as it is.
        val dayGroup = viewModel.getDayGroup(pageIndex) ?: return
        // A missing day shows an empty label.
        day1Label.text = dayGroup.threeDaysSlot.dateTime1?.date?.dayString ?: ""
        day2Label.text = dayGroup.threeDaysSlot.dateTime2?.date?.dayString ?: ""
        day3Label.text = dayGroup.threeDaysSlot.dateTime3?.date?.dayString ?: ""

        // For a day of month of 5, the label reads "5" followed by a space and the monthString. A
        // missing date sets the text to null.
        dateMonth1Label.text = dayGroup.threeDaysSlot.dateTime1?.date?.let { "${it.dayOfMonth} ${it.monthString}" }
        dateMonth2Label.text = dayGroup.threeDaysSlot.dateTime2?.date?.let { "${it.dayOfMonth} ${it.monthString}" }
        dateMonth3Label.text = dayGroup.threeDaysSlot.dateTime3?.date?.let { "${it.dayOfMonth} ${it.monthString}" }

        adapter.submitList(dayGroup.threeDateTimeSlotList)
    }

    override fun onResume() {
        super.onResume()
        // Every resume scrolls the list back to the first row.
        smoothScrollTo(recyclerView, 0)
    }

    private fun smoothScrollTo(recyclerView: RecyclerView, position: Int) {
        val smoothScroller: RecyclerView.SmoothScroller = object: LinearSmoothScroller(recyclerView.context) {
            // Milliseconds per pixel, so that one inch takes 75 milliseconds
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                // At a densityDpi of 420, this gives about 0.179 ms per pixel, so the 420 pixels
                // of one inch take 75 ms.
                return 75f / displayMetrics.densityDpi
            }
        }

        smoothScroller.targetPosition = position
        // Without a layout manager, no scroll happens.
        recyclerView.layoutManager?.startSmoothScroll(smoothScroller)
    }
}
