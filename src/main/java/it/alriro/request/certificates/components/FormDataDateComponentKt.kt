/*
 * Converts a Calendar to and from day/month/year text joined by slashes, for display and for
 * passing dates through a Bundle.
 */
@file:JvmName("FormDataDateComponentKt")

package it.alriro.request.certificates.components

import it.alriro.utils.pad
import it.alriro.utils.takeIfNotBlank
import java.util.Calendar

internal fun Calendar.format(): String {
    val day = pad(get(Calendar.DAY_OF_MONTH), 2)
    // Calendar.MONTH is zero-based, so 0 is written as 1 and parse subtracts 1 again.
    val month = pad((get(Calendar.MONTH) + 1), 2)
    val year = pad(get(Calendar.YEAR), 4)
    return "$day/$month/$year"
}

internal fun parse(input: String?): Calendar {
    // A null input, fewer than three parts or a non-numeric part throws inside runCatching, and
    // the result falls back to the current date.
    return runCatching {
        Calendar.getInstance().apply {
            val dateSplit = input?.takeIfNotBlank()!!.split("/")
            val day = dateSplit[0].toInt()
            val month = dateSplit[1].toInt() - 1
            val year = dateSplit[2].toInt()
            set(Calendar.DAY_OF_MONTH, day)
            set(Calendar.MONTH, month)
            set(Calendar.YEAR, year)
        }
    }.getOrNull() ?: Calendar.getInstance()
}
