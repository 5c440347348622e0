/*
 * Shows a titled single-choice selector for one form entry and reports every selection change
 * straight to onValueChanged, without any delay. value is the selector's selected key. bind must
 * run before validateWhenRequired, because that check reads formDataEntry and the default value it
 * holds.
 */
package it.alriro.request.certificates.components

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import it.alriro.R
import it.alriro.components.SingleChoiceSelectView
import it.alriro.ui.UiFormDataEntry

class FormDataSelectComponent @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : LinearLayout(context, attrs), FormDataBaseComponent {

    private val titleView: TextView
    private val inputView: SingleChoiceSelectView

    override lateinit var formDataEntry: UiFormDataEntry

    override var onValueChanged: () -> Unit = {}

    init {
        inflate(context, R.layout.component_form_data_select, this)
        titleView = findViewById(R.id.title)
        inputView = findViewById(R.id.input)
        // Forwards through the property at call time, so a handler assigned after construction is
        // still the one invoked.
        inputView.setOnValueChangedListener {
            onValueChanged()
        }
    }

    override val value: String?
        get() = inputView.selectedKey

    override fun bind(formDataEntry: UiFormDataEntry): FormDataSelectComponent {
        this.formDataEntry = formDataEntry
        titleView.text = formDataEntry.name
        // Each key/label pair becomes an Option, and a null options list yields an empty list, so
        // the selector always receives a list.
        val options = formDataEntry.options
                ?.map { (key, label) -> SingleChoiceSelectView.Option(key, label) }
                ?.toMutableList()
            ?: mutableListOf()
        // A placeholder entry is shown only when there is no default value
        val placeholder = if(formDataEntry.defaultValue == null) "- ${context.getString(R.string.select)} -" else null
        inputView.setOptions(options, placeholder)
        return this
    }

    override fun validateWhenRequired(): Boolean {
        // With no default value, position 0 counts as no choice and fails at once; otherwise the
        // check inherited from FormDataBaseComponent decides.
        if(formDataEntry.defaultValue == null && inputView.selectedItemPosition == 0) {
            return false
        }
        return super.validateWhenRequired()
    }

}
