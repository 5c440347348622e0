/*
 * Shows a titled text input for one form entry and reports edits to onValueChanged only after a
 * quiet period. Construction inflates layoutResId, then setupViews finds the views and
 * addListeners attaches a debouncing watcher, and subclasses hook in by overriding these steps.
 * bind fills in the title, the default text and a length cap from the entry. It must run before
 * validateWhenRequired, which reads formDataEntry.
 */
package it.alriro.request.certificates.components

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.TextView
import it.alriro.R
import it.alriro.components.AutoCenterEditText
import it.alriro.components.overrideTouchUpListener
import it.alriro.ui.UiFormDataEntry

open class FormDataTextComponent @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : LinearLayout(context, attrs), FormDataBaseComponent {

    protected lateinit var inputView: AutoCenterEditText
    private lateinit var titleView: TextView

    override lateinit var formDataEntry: UiFormDataEntry

    override var onValueChanged: () -> Unit = {}
    /**
     * Milliseconds without edits before onValueChanged fires; 0 makes it fire synchronously on
     * each edit.
     */
    var valueChangeDelay: Long = 750

    init {
        initView()
    }

    open val layoutResId: Int
        get() = R.layout.component_form_data_text

    override val value: String?
        get() = inputView.text?.toString()

    private fun initView() {
        inflate(context, layoutResId, this)
        setupViews()
        addListeners()
    }

    protected open fun setupViews() {
        titleView = findViewById(R.id.title)
        inputView = findViewById(R.id.input)
    }

    /**
     * Posts go to the main looper, and one shared runnable instance lets removeCallbacks cancel
     * the pending call.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val runnable = Runnable {
        onValueChanged()
    }

    protected open fun addListeners() {
        inputView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Debounces value change notifications by valueChangeDelay milliseconds
            override fun afterTextChanged(s: Editable?) {
                // Example with 750: edits at 0 ms and 300 ms cancel the first post, so a single
                // callback runs at 1050 ms.
                handler.removeCallbacks(runnable)
                if(valueChangeDelay == 0L) {
                    runnable.run()
                } else {
                    handler.postDelayed(runnable, valueChangeDelay)
                }
            }
        })
    }

    override fun bind(formDataEntry: UiFormDataEntry): FormDataTextComponent {
        this.formDataEntry = formDataEntry
        populateViews(formDataEntry.name, formDataEntry.defaultValue, formDataEntry.max)
        return this
    }

    fun populateViews(title: String?, value: String? = null, maxChar: Int? = null) {
        titleView.text = title
        // Setting the text passes through the watcher, so binding also schedules an onValueChanged
        // call.
        inputView.setText(value)
        // A null maxChar becomes Int.MAX_VALUE, which leaves the length effectively uncapped, and
        // assigning the array replaces any filters already on the view.
        val filter = InputFilter.LengthFilter(maxChar ?: Int.MAX_VALUE)
        inputView.filters = arrayOf(filter)
    }

    override fun validateWhenRequired(): Boolean {
        val minLength = formDataEntry.min ?: 0
        val maxLength = formDataEntry.max ?: Int.MAX_VALUE
        val length = value?.length ?: 0
        // Example: min 3, max 10 and 2 characters gives false. Null text counts as length 0, and
        // missing bounds default to 0 and Int.MAX_VALUE.
        if(length !in minLength..maxLength) {
            return false
        }
        return super.validateWhenRequired()
    }

    fun onEditTextTouchUpListener(listener: ((MotionEvent) -> Unit)?) {
        // A null listener is passed through unchanged to the extension.
        inputView.overrideTouchUpListener(listener)
    }

}
