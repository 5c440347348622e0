/*
 * Shows a form date field as a title plus a tappable text that opens a date picker dialog. The
 * chosen date lives in selectedDate, whose setter refreshes the text and fires onValueChanged, and
 * value is that date run through Calendar.format. The picker is a nested DialogFragment that gets
 * the current date as formatted text in its arguments, parses it back to seed the dialog, and
 * hands the picked date to a callback stored on the instance.
 */
package it.alriro.request.certificates.components

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import it.alriro.AppFragment
import it.alriro.R
import it.alriro.ui.UiFormDataEntry
import java.util.Calendar

class FormDataDateComponent : LinearLayout, FormDataBaseComponent {

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs)

    private val titleView: TextView
    private val inputView: TextView

    init {
        inflate(context, R.layout.component_form_data_date, this)
        titleView = findViewById(R.id.title)
        inputView = findViewById(R.id.input)

        inputView.setOnClickListener {
            showDatePicker()
        }
    }

    /* Component */

    override lateinit var formDataEntry: UiFormDataEntry

    override var onValueChanged: () -> Unit = {}

    /**
     * Always a formatted date and never blank, so the default required check passes for this
     * field.
     */
    override val value: String get() = selectedDate.format()

    /* Model */

    private var selectedDate: Calendar = Calendar.getInstance()
        set(value) {
            // The initial value from the declaration goes straight to the backing field and skips
            // this setter, so the input text is only filled once bind assigns a date.
            field = value
            inputView.text = selectedDate.format()
            onValueChanged()
        }

    /* Bind */

    fun bind(formDataEntry: UiFormDataEntry, fragmentManager: FragmentManager): FormDataDateComponent {
        return apply {
            this.fragmentManager = fragmentManager
            bind(formDataEntry)
        }
    }

    override fun bind(formDataEntry: UiFormDataEntry): FormDataDateComponent {
        this.formDataEntry = formDataEntry
        this.titleView.text = formDataEntry.name
        // Binding resets the field to the current date and, through the setter, calls
        // onValueChanged.
        this.selectedDate = Calendar.getInstance()
        return this
    }

    /* Date Picker */

    private lateinit var fragmentManager: FragmentManager

    /**
     * Needs fragmentManager, which only the two-argument bind sets; if the single-argument bind
     * was used alone, the lateinit access throws when the field is tapped.
     */
    private fun showDatePicker() {
        SelectDateFragment
            .newInstance(selectedDate)
            .setOnDataSelectedListener { date ->
                selectedDate = date
            }
            .show(fragmentManager)
    }

    internal class SelectDateFragment : DialogFragment(), AppFragment, DatePickerDialog.OnDateSetListener {

        companion object {

            private const val DIALOG_TAG = "tag.selectDate"

            fun newInstance(initialDate: Calendar): SelectDateFragment {
                return SelectDateFragment().apply {
                    arguments = Bundle().apply {
                        // Only the initial date travels in the arguments bundle; the selection
                        // callback is held only in a field of this instance.
                        putString("extras.initialDate", initialDate.format())
                    }
                }
            }

        }

        private var onDateSet: (Calendar) -> Unit = {}

        /* DialogFragment */

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val calendar = parse(arguments?.getString("extras.initialDate"))
            return DatePickerDialog(requireContext(), this, calendar[Calendar.YEAR], calendar[Calendar.MONTH], calendar[Calendar.DAY_OF_MONTH])
        }

        /* DatePickerDialog.OnDateSetListener */

        override fun onDateSet(v: DatePicker?, year: Int, month: Int, day: Int) {
            // Starts from the current instant, so the time of day is the present one; DatePicker
            // months are zero-based, the same as Calendar.MONTH.
            onDateSet(Calendar.getInstance().apply {
                set(Calendar.YEAR, year)
                set(Calendar.MONTH, month)
                set(Calendar.DAY_OF_MONTH, day)
            })
        }

        /* Public API */

        fun setOnDataSelectedListener(onDateSet: (Calendar) -> Unit): SelectDateFragment {
            this.onDateSet = onDateSet
            return this
        }

        fun show(fragmentManager: FragmentManager) {
            this.show(fragmentManager, DIALOG_TAG)
        }

    }

}
