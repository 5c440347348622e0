/*
 * Turns month and weekday numbers into names in one fixed locale, using java.time on API 26 and
 * later and SimpleDateFormat over a Calendar below that, and also gives the attachment folder
 * path.
 */
package it.alriro.utils

import android.app.Application
import android.os.Build
import java.time.DayOfWeek
import java.time.Month
import java.time.format.TextStyle
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class ResourceResolverAndroid(
    private val context: Application,
    private val locale: Locale,
) : ResourceResolver {

    override fun localizedMonth(month: Number, short: Boolean): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android API level 26+, Android 8+
            val style = if (short) TextStyle.SHORT else TextStyle.FULL
            Month.of(month.toInt()).getDisplayName(style, locale)
        } else {
            val pattern = if (short) "MMM" else "MMMM"
            // Day 1 is set before the month so that a current date such as the 31st does not spill
            // into the following month when a shorter month is set.
            val cal = Calendar.getInstance().apply {
                set(Calendar.DAY_OF_MONTH, 1)
                set(Calendar.MONTH, month.toInt() - 1)
            }
            SimpleDateFormat(pattern, locale).format(cal.time)
        }

    override fun localizedDayOfWeek(dayOfWeek: Number, short: Boolean): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android API level 26+, Android 8+
            val style = if (short) TextStyle.SHORT else TextStyle.FULL
            DayOfWeek.of(dayOfWeek.toInt()).getDisplayName(style, locale)
        } else {
            val pattern = if (short) "EEE" else "EEEE"
            // Input follows ISO numbering, Monday 1 to Sunday 7, while Calendar counts Sunday 1 to
            // Saturday 7, so 7 becomes 1 and 3 (Wednesday) becomes 4.
            val calDay = if (dayOfWeek.toInt() == 7) 1 else dayOfWeek.toInt() + 1
            val cal = Calendar.getInstance().apply {
                set(Calendar.DAY_OF_WEEK, calDay)
            }
            SimpleDateFormat(pattern, locale).format(cal.time)
        }

    override val attachmentFolder: String
        get() = File(context.filesDir, "attachments").apply { mkdirs() }.absolutePath
}
