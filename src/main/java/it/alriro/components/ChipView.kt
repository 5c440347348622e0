/*
 * Draws a pill-shaped colored background behind bold text. The init block reads the text size,
 * chip color and padding flag, then sets fixed padding and the bold typeface. onSizeChanged keeps
 * the rectangle and corner radius in step with the view size, and onDraw paints that shape before
 * the text.
 */
package it.alriro.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue

import androidx.appcompat.widget.AppCompatTextView

import it.alriro.R

class ChipView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private var cornerRadius = 0f

    /**
     * Equal values are skipped, so no redraw happens for them.
     */
    var chipColor: Int = Color.LTGRAY
        set(value) {
            if (field != value) {
                field = value
                backgroundPaint.color = value
                invalidate()
            }
        }

    /**
     * This only affects setPadding calls made after it changes; padding that has already been set
     * is not reapplied.
     */
    var adjustPaddingTop: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    init {
        val themedAttrs = context.theme.obtainStyledAttributes(attrs, R.styleable.ChipView, 0, 0)
        try {
            // getDimension returns pixels; a missing or non-positive size becomes null, which
            // falls back to 12sp.
            val attrTextSize = themedAttrs.getDimension(R.styleable.ChipView_android_textSize, 0f).takeIf { it > 0f }
            if (attrTextSize == null) {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            } else {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, attrTextSize)
            }
            chipColor = themedAttrs.getColor(R.styleable.ChipView_chipColor, Color.LTGRAY)
            adjustPaddingTop = themedAttrs.getBoolean(R.styleable.ChipView_adjustPaddingTop, false)
        } finally {
            themedAttrs.recycle()
        }

        // The horizontal padding is 6dp; the top padding gets 1px more through the override when
        // the flag is set.
        setPadding(dpToPx(6), dpToPx(0), dpToPx(6), 0)
        setTypeface(typeface, Typeface.BOLD)

        // This is needed because the chipColor setter skips a value equal to its LTGRAY initial
        // value, which would leave the paint at its default black.
        backgroundPaint.color = chipColor
        backgroundPaint.style = Paint.Style.FILL
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        super.setPadding(left, if (adjustPaddingTop) top + 1 else top, right, bottom)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        rect.set(0f, 0f, w.toFloat(), h.toFloat())
        // Half the height gives fully round ends; for example, h = 24 gives a radius of 12.
        cornerRadius = h / 2f
    }

    override fun onDraw(canvas: Canvas) {
        // The background is drawn before super, so the text lands on top of it.
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, backgroundPaint)
        super.onDraw(canvas)
    }

    /**
     * The result is truncated toward zero; for example, 6dp at a density of 1.5 gives 9px.
     */
    private fun dpToPx(dp: Number) = (dp.toFloat() * context.resources.displayMetrics.density).toInt()
}
