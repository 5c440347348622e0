/*
 * Builds attachment icons with a count badge drawn at their right edge, keyed by icon tint, number
 * tint and count. getIcon drops non-positive counts, caps the rest at 10 and asks the injected
 * DrawableCache for a drawable under a string key made from those three values. The generator
 * lambda receives a Context and calls generateDrawable, which draws the tinted icon and the badge
 * into bitmaps and returns them in a LayerDrawable.
 */
package it.alriro.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable

import androidx.core.content.ContextCompat

import it.alriro.R

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier.named

class AttachmentIcon : KoinComponent {

    companion object {
        /**
         * Passed as an injection parameter to the DrawableCache definition.
         */
        val ID: StringQualifier = named("ATTACHMENT_ICON")
    }

    data class Key(
        val iconTint: Int,
        val numberTint: Int,
        val number: Int
    )

    private val cache: DrawableCache by inject { parametersOf(ID) }

    private fun getOrGenerateAttachmentIcon(
        key: Key
    ): Drawable? = cache.getOrGenerate("attachmentIcon_${key.iconTint}_${key.numberTint}_${key.number}") {
        generateDrawable(it, R.drawable.ic_attachment_24, key.iconTint, key.numberTint, key.number)
    }

    /**
     * Zero or negative counts return null without touching the cache; counts 10, 11 and 50 all map
     * to key number 10.
     */
    fun getIcon(iconTint: Int, numberTint: Int, number: Int): Drawable? {
        // Counts above 10 share one cached icon, since they all render as "9+"
        return (if (number > 0) number else null)
            ?.let { getOrGenerateAttachmentIcon(Key(iconTint, numberTint, it.coerceAtMost(10))) }
    }

    private fun generateDrawable(
        context: Context,
        drawableResourceId: Int,
        iconTint: Int,
        numberTint: Int,
        number: Int
    ): Drawable? {
        if (number <= 0) return null

        val formattedNumber = when {
            number > 9 -> "9+"
            number < 1 -> "1"
            else -> number.toString()
        }

        val backgroundDrawable = ContextCompat.getDrawable(context, drawableResourceId)
            ?: return null

        backgroundDrawable.setTint(iconTint)

        // The badge height is 45% of the icon's intrinsic height, truncated. For example, a 72 px
        // icon gives a 32 px badge with 24 px text, and the badge width is the text width plus 8
        // px padding on each side.
        val badgeHeight = (backgroundDrawable.intrinsicHeight * 0.45).toInt()

        val paint = Paint().apply {
            color = numberTint
            textSize = badgeHeight - 8f
            textAlign = Paint.Align.CENTER
        }

        val badgeWidth = paint.measureText(formattedNumber).toInt() + 16
        val badgeBitmap = Bitmap.createBitmap(badgeWidth, badgeHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(badgeBitmap)

        val rect = RectF(0f, 0f, badgeBitmap.width.toFloat(), badgeBitmap.height.toFloat())
        val backgroundPaint = Paint().apply { color = iconTint }
        canvas.drawRoundRect(rect, 6f, 6f, backgroundPaint)

        // Subtracting half of descent plus ascent, where ascent is negative, moves the baseline so
        // the glyphs sit centred vertically in the badge.
        canvas.drawText(
            formattedNumber,
            badgeBitmap.width / 2f,
            badgeBitmap.height / 2f - (paint.descent() + paint.ascent()) / 2f,
            paint
        )

        val badgeDrawable = BitmapDrawable(context.resources, badgeBitmap)

        val baseBitmap = Bitmap.createBitmap(
            backgroundDrawable.intrinsicWidth,
            backgroundDrawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        val baseCanvas = Canvas(baseBitmap)
        backgroundDrawable.setBounds(0, 0, baseBitmap.width, baseBitmap.height)
        backgroundDrawable.draw(baseCanvas)

        // The badge is flush with the right edge and centred vertically: with a 72 px icon and a
        // 32 px badge, its top is 36 - 16 = 20.
        val badgeLeft = baseBitmap.width - badgeWidth
        val badgeTop = baseBitmap.height / 2 - badgeHeight / 2
        badgeDrawable.setBounds(
            badgeLeft, badgeTop, badgeLeft + badgeWidth, badgeTop + badgeHeight
        )
        badgeDrawable.draw(baseCanvas)

        return LayerDrawable(arrayOf(backgroundDrawable, BitmapDrawable(context.resources, baseBitmap)))
    }
}
