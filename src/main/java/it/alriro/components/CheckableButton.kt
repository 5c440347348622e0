/*
 * Acts as a toggle button whose background is a bitmap painted by hand: a rounded rectangle, plus
 * a filled circle with a tick at the left when checked, or a transparent hole at that spot when
 * not. The init block inflates the layout, binds the label, reads the label attribute and calls
 * updateUi. Setting isChecked clears the cached bitmap and calls updateUi, which sets the text
 * color and then drawUi. drawUi reuses or builds the bitmap once the view has a size, and
 * otherwise defers drawing to the next layout change.
 */
package it.alriro.components

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import it.alriro.R

class CheckableButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ConstraintLayout(context, attrs) {
    private lateinit var labelView: TextView
    /**
     * requireNotNull makes construction throw if the vector drawable cannot be created.
     */
    private val checkIcon: VectorDrawableCompat = requireNotNull(VectorDrawableCompat.create(resources, R.drawable.ic_tick_24, context.theme))
    /**
     * Cached background for the current state and size; null means it must be redrawn, and only
     * the isChecked setter clears it.
     */
    private var bitmap: Bitmap? = null

    /**
     * Holds the colors for one state; both instances below override the white defaults.
     */
    private data class Tint(
            @ColorInt val buttonBgColor: Int = Color.WHITE,
            @ColorInt val outlineColor: Int = Color.WHITE,
            @ColorInt val textColor: Int = Color.WHITE,
            @ColorInt val iconBgColor: Int = Color.WHITE,
            @ColorInt val iconColor: Int = Color.WHITE
    )

    var isChecked: Boolean = false
        set(value) {
            field = value
            // Without clearing the cache, drawUi would reuse the previous state's bitmap.
            bitmap = null
            updateUi()
        }

    private val uncheckedTint = Tint(
            buttonBgColor = Color.WHITE,
            outlineColor = Color.TRANSPARENT,
            textColor = ContextCompat.getColor(context, R.color.blue),
            iconBgColor = Color.TRANSPARENT,
            iconColor = Color.TRANSPARENT
    )

    /**
     * The fill is transparent when checked, so only the outline and the blue circle show over
     * whatever is behind the view.
     */
    private val checkedTint = Tint(
            buttonBgColor = Color.TRANSPARENT,
            outlineColor = ContextCompat.getColor(context, R.color.light_blue),
            textColor = Color.WHITE,
            iconBgColor = ContextCompat.getColor(context, R.color.blue),
            iconColor = Color.WHITE
    )

    init {
        // Inflating must come before bindViews so that R.id.label exists; labelView is lateinit,
        // and label access before this would throw.
        inflate(context, R.layout.checkable_button_view, this)
        bindViews()
        val themedAttrs = context.theme.obtainStyledAttributes(attrs, R.styleable.CheckableButton, 0, 0)
        try {
            initLabel(themedAttrs)
        } finally {
            themedAttrs.recycle()
        }
        // This first call usually runs before layout, so drawUi takes the deferred branch.
        updateUi()
    }

    var label: CharSequence?
        get() = labelView.text
        set(value) {
            labelView.text = value
        }

    private fun bindViews() {
        labelView = findViewById(R.id.label)
    }

    private fun initLabel(attrs: TypedArray) {
        // getText returns null when the attribute is absent, which leaves the label empty.
        label = attrs.getText(R.styleable.CheckableButton_label)
    }

    private fun updateUi() {
        val activeTint = if (isChecked) checkedTint else uncheckedTint
        labelView.setTextColor(activeTint.textColor)
        drawUi()
    }

    private fun drawUi() {
        // Until layout finishes, the measured size may be zero or stale, and Bitmap.createBitmap
        // rejects a zero width or height.
        if (isLaidOut && !isLayoutRequested) {
            if (bitmap == null) {
                bitmap = createBitmap(this)
            }
            background = BitmapDrawable(resources, bitmap)
        } else {
            addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    // The listener removes itself first, so it paints once per deferral.
                    view.removeOnLayoutChangeListener(this)
                    if (bitmap == null) {
                        bitmap = createBitmap(view)
                    }
                    background = BitmapDrawable(resources, bitmap)
                }
            })
        }
    }

    /**
     * Paints the fill, then the outline, then the circle, so that later shapes sit on top of
     * earlier ones.
     */
    private fun createBitmap(view: View): Bitmap {
        val activeTint = if (isChecked) checkedTint else uncheckedTint

        val buttonBgPaint = Paint().apply {
            color = activeTint.buttonBgColor
            style = Paint.Style.FILL
            isAntiAlias = true
        }

        val outlinePaint = Paint().apply {
            color = activeTint.outlineColor
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeWidth = getDp(1)
            isAntiAlias = true
        }

        val bgRect = RectF(0f, 0f, measuredWidth.toFloat(), measuredHeight.toFloat())
        // The 1px inset keeps the stroke from being clipped at the bitmap edges.
        val strokeRect = RectF(bgRect.left + 1f, bgRect.top + 1f, bgRect.right - 1f, bgRect.bottom - 1f)
        // At a density of 2, these are 32px, 32px and 28px.
        val cornerRadius = getDp(16)
        val horizontalPadding = getDp(16)
        val circleRadius = getDp(14)

        val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.TRANSPARENT)

        val canvas = Canvas(bitmap)

        canvas.drawRoundRect(bgRect, cornerRadius, cornerRadius, buttonBgPaint)
        canvas.drawRoundRect(strokeRect, cornerRadius, cornerRadius, outlinePaint)

        if (isChecked) {
            val iconBgPaint = Paint().apply {
                color = activeTint.iconBgColor
                style = Paint.Style.FILL
                isAntiAlias = true
            }

            // The circle's center x is padding/2 + 2r; at density 2 that is 16 + 56 = 72px,
            // vertically centered.
            canvas.drawCircle(horizontalPadding / 2f + circleRadius * 2f, view.measuredHeight / 2f, circleRadius, iconBgPaint)
            // The same stroke paint draws a ring around the filled circle.
            canvas.drawCircle(horizontalPadding / 2f + circleRadius * 2f, view.measuredHeight / 2f, circleRadius, outlinePaint)

            val iconSize = (circleRadius * 2f).toInt()
            checkIcon.setBounds(0, 0, iconSize, iconSize)

            // Saving and restoring keeps the translation from leaking into any later drawing on
            // this canvas.
            val wrap = canvas.save()
            try {
                // This moves the icon's 0..2r bounds onto the circle: the left edge is padding/2 +
                // r, which is 44px at density 2, so the icon spans 44..100 and is centered at 72.
                canvas.translate(horizontalPadding / 2f + circleRadius, view.measuredHeight / 2f - circleRadius)
                checkIcon.draw(canvas)
            } finally {
                canvas.restoreToCount(wrap)
            }
        } else {
            // Punches a transparent circle where the check icon would be
            val cutoutPaint = Paint().apply {
                color = Color.WHITE
                style = Paint.Style.FILL
                isAntiAlias = true
                // CLEAR zeroes the pixels under the shape whatever the paint color, which cuts
                // through the white fill.
                xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            }

            canvas.drawCircle(horizontalPadding / 2f + circleRadius * 2f, view.measuredHeight / 2f, circleRadius, cutoutPaint)
        }

        return bitmap
    }

    /**
     * Converts dp to pixels as a float, without rounding.
     */
    private fun getDp(value: Int) = value * resources.displayMetrics.density

}
