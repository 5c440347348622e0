package it.alriro

import android.text.InputFilter
import android.text.Spanned

/**
 * Lets only digits into a field: any other typed or pasted character is dropped.
 */
class NumberInputFilter : InputFilter {
    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        // Only the inserted range is checked and dest is never changed, so pasting "12a3" inserts
        // "123".
        val digits = source.subSequence(start, end).filter { it.isDigit() }
        // Null keeps the source as it is when nothing had to be dropped.
        return if (digits.length == end - start) null else digits
    }
}
