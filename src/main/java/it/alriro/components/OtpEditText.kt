/*
 * Combines six single-character EditText fields from an inflated layout into one code entry
 * control. Focus, key and text listeners on each field move focus forward as characters arrive and
 * back on delete, and send any focus to the first empty field. The soft keyboard is shown or
 * hidden through InputMethodManager. After each text change, the one listener set by
 * setOnTextChangedListener gets whether all fields are filled and the joined text. The field list
 * must exist before styled attributes are read, since setting inputType writes to every field.
 */
package it.alriro.components

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.getSystemService
import androidx.core.widget.addTextChangedListener
import it.alriro.R

class OtpEditText : ConstraintLayout {

    private val otpInputFields: List<EditText>
    private var onTextChanged: ((filled: Boolean, text: String) -> Unit)? = null

    /**
     * Fields are joined in order and a null Editable counts as empty, so "1", "2" and four empty
     * fields give "12".
     */
    val text: String get() = otpInputFields.map { it.text?.toString() ?: "" }.joinToString("")
    val isFilled: Boolean get() = otpInputFields.all { it.length() == 1 }
    /**
     * The getter reads only the first field; the setter writes all fields, which keeps them alike.
     */
    var inputType: Int
        get() = otpInputFields.first().inputType
        set(value) {
            otpInputFields.forEach { it.inputType = value }
        }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        // The layout must be inflated into this view first, because the lookups below search its
        // children.
        inflate(context, R.layout.layout_otp_edit_text, this)

        otpInputFields = listOf(
            R.id.otp_input_field_1,
            R.id.otp_input_field_2,
            R.id.otp_input_field_3,
            R.id.otp_input_field_4,
            R.id.otp_input_field_5,
            R.id.otp_input_field_6,
        ).map { findViewById<EditText>(it) }

        // Read only after otpInputFields is assigned, because initInputType goes through the
        // inputType setter that iterates the list; recycle in finally runs even if that throws.
        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.OtpEditText,
            0,
            0
        ).apply {
            try {
                initInputType(this)
            } finally {
                recycle()
            }
        }

        otpInputFields.forEachIndexed { index, editText ->
            editText.setOnFocusChangeListener { _, focused ->
                val nextIndex =
                    otpInputFields.indexOfFirst { it.text.isEmpty() }.let { if (it == -1) otpInputFields.size - 1 else it }
                if (focused && nextIndex != -1) {
                    nextIndex.let { otpInputFields[it].also { it.requestFocus() }.let(::forceShowKeyboard) }
                }
            }
            editText.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    // Enter only hides the keyboard; focus stays where it is.
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        forceHideKeyboard(editText)
                        return@setOnKeyListener true
                    } else if (keyCode == KeyEvent.KEYCODE_DEL && index > 0) {
                        if (editText.text.isEmpty()) otpInputFields[index - 1].text.clear()
                        else editText.text.clear()
                        otpInputFields[index - 1].requestFocus()
                        return@setOnKeyListener true
                    }
                }
                false
            }
            editText.addTextChangedListener(
                onTextChanged = { text, start, before, count ->
                    // A full code pasted into the first field is spread over all fields
                    if (text != null && editText == otpInputFields[0] && count == otpInputFields.size) {
                        // Each setText here fires that field's own watchers, so focus and listener
                        // calls also happen per character while the code is spread.
                        for (i in text.indices) {
                            otpInputFields[i].setText("${text[i]}")
                        }
                        // Places the caret after the single character of the last field.
                        otpInputFields.last().setSelection(1)
                        this.onTextChanged?.invoke(isFilled, this.text)
                    }
                },
                afterTextChanged = {
                    if (it?.length == 1) {
                        // A field reaching one character passes focus to the next; the last field
                        // hides the keyboard instead.
                        if (index < otpInputFields.size - 1) otpInputFields[index + 1].requestFocus()
                        else if (index == otpInputFields.size - 1) editText.also(::forceHideKeyboard)
                    }
                    onTextChanged?.invoke(isFilled, text)
                }
            )
        }
    }

    private fun initInputType(attrs: TypedArray) {
        // The -1 default marks the attribute as absent, so only an explicit android:inputType
        // overrides the fields' layout values.
        attrs.getInt(R.styleable.OtpEditText_android_inputType, -1).takeIf { it >= 0 }?.let {
            inputType = it
        }
    }

    private fun forceShowKeyboard(editText: EditText) {
        // Focus is requested before showing the keyboard so it opens for this field; with no
        // InputMethodManager nothing is shown.
        editText.requestFocus()
        editText.context.getSystemService<InputMethodManager>()
            ?.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun forceHideKeyboard(editText: EditText) {
        // Hiding goes through the field's window token with no flags.
        editText.context.getSystemService<InputMethodManager>()
            ?.hideSoftInputFromWindow(editText.windowToken, 0)
    }

    fun setOnTextChangedListener(listener: (filled: Boolean, text: String) -> Unit) {
        onTextChanged = listener
    }

    /**
     * With repeat 1, one attempt is queued on the UI thread. Otherwise repeat attempts are
     * scheduled 250 ms apart from zero; repeat 2 runs at 0 and 250 ms.
     */
    fun focus(repeat: Int = 1) {
        if (repeat == 1) post {
            otpInputFields.first().requestFocus()
            forceShowKeyboard(otpInputFields.first())
        } else repeat(repeat) {
            postDelayed({
                otpInputFields.first().requestFocus()
                forceShowKeyboard(otpInputFields.first())
            }, it * 250L)
        }
    }

    /**
     * Each cleared field fires its text watcher, so the listener receives filled=false.
     */
    fun clear() = otpInputFields.forEach { it.setText(null) }
}
