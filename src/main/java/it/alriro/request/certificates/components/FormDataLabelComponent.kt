/*
 * Shows a read-only line of text in the form, taken from the entry's defaultValue rather than its
 * name.
 */
package it.alriro.request.certificates.components

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import it.alriro.R
import it.alriro.ui.UiFormDataEntry

class FormDataLabelComponent : LinearLayout, FormDataBaseComponent {

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs)

    private val titleView: TextView

    init {
        inflate(context, R.layout.component_form_data_label, this)
        titleView = findViewById(R.id.title)
    }

    /* Component */

    override lateinit var formDataEntry: UiFormDataEntry

    override var onValueChanged: () -> Unit = {}

    /**
     * With no value, response is always null, so the label adds nothing to the collected answers.
     */
    override val value: String? get() = null

    /* Model */

    override fun validateWhenRequired(): Boolean {
        // The default check would fail on the null value, so this override keeps a label marked
        // required from ever making the form invalid.
        return true
    }

    /* Bind */

    override fun bind(formDataEntry: UiFormDataEntry): FormDataLabelComponent {
        this.formDataEntry = formDataEntry
        this.titleView.text = formDataEntry.defaultValue
        return this
    }

}
