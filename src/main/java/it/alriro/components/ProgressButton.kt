/*
 * A button with a text label and a progress bar. Text gravity and colour come from XML attributes,
 * and one colour list tints both the label and the bar. Progress only moves forward until it is
 * reset to zero.
 */
package it.alriro.components

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import it.alriro.R

class ProgressButton : ConstraintLayout {

    private lateinit var textView: TextView
    private lateinit var progressBar: ProgressBar

    var text: CharSequence?
        get() = textView.text
        set(value) {
            textView.text = value
        }

    var progress: Int
        get() = progressBar.progress
        set(value) {
            // Lower values are ignored unless zero: at 40, setting 30 does nothing, 60 applies, 0
            // resets.
            if (value == 0 || value > progressBar.progress) {
                // The bar is visible only strictly between 0 and 100; 0 or 100 hides it.
                progressBar.visibility = if (value in 1..99) View.VISIBLE else View.GONE
                progressBar.progress = value
            }
        }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        inflate(context, R.layout.progress_button, this)
        // Views must be bound before attributes are read, since initAttributes writes to them.
        bindViews()
        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.ProgressButton,
            0,
            0
        ).apply {
            try {
                initAttributes(this)
            } finally {
                recycle()
            }
        }
    }

    private fun bindViews() {
        textView = findViewById(R.id.text_view)
        // A max of 100 makes progress a percentage, matching the 1..99 visibility check.
        progressBar = findViewById<ProgressBar>(R.id.progress_bar).apply { max = 100 }
    }

    private fun initAttributes(attrs: TypedArray) {
        // The -1 default means gravity is applied only when the attribute is set.
        attrs.getInt(R.styleable.ProgressButton_android_gravity, -1).takeIf { it >= 0 }
            ?.let { textView.gravity = it }
        attrs.getColorStateList(R.styleable.ProgressButton_android_textColor)?.let {
            textView.setTextColor(it)
            progressBar.progressTintList = it
        }
    }
}
