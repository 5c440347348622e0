/*
 * Holds a clinic's contact details and timetables, and derives a two-line address from the
 * address, town and province strings.
 */
package it.alriro.ui

import it.alriro.i18n.Strings
import it.alriro.utils.firstCharUppercase
import it.alriro.utils.takeIfNotBlank

data class UiClinicInfo(
    val address: String,
    val town: String,
    val province: String,
    val phone: String,
    val email: String,
    val timeTables: List<UiClinicTimeTable>
) {
    val fullAddress: String get() {
        val spaceInBetween = " "
        val townTrimmed = if (town.isBlank()) "" else town.firstCharUppercase()
        val provinceTrimmed = if (province.isBlank()) "" else
            " (${province.uppercase()})"
        // Trimming drops the joining space when town or province is blank; for example, a blank
        // town with province "mi" gives "(MI)".
        val fullBottomLine = (townTrimmed + spaceInBetween + provinceTrimmed).trim()

        val addressTrimmed = if (address.isBlank()) "" else address
            .firstCharUppercase()

        // Trim removes the newline when either line is empty, and when every part is blank the
        // result falls back to Strings.not_available.
        val fullAddress = (addressTrimmed + "\n" + fullBottomLine).trim()

        return fullAddress.takeIfNotBlank() ?: Strings.not_available
    }
}
