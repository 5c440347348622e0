/*
 * Reuses the text component with its own layout and sets the input type once the base view lookup
 * is done.
 */
package it.alriro.request.certificates.components

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import it.alriro.R

class FormDataTextAreaComponent @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : FormDataTextComponent(context, attrs) {

    /**
     * The base init reads this during construction, so it must not depend on fields of this
     * subclass.
     */
    override val layoutResId: Int
        get() = R.layout.component_form_data_text_area

    override fun setupViews() {
        // super must run first because it assigns inputView.
        super.setupViews()
        inputView.setRawInputType(InputType.TYPE_CLASS_TEXT)
    }

}
