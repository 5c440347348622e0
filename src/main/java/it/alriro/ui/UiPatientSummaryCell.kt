/*
 * Each summary cell is a fixed title and value; Base takes both freely, while FiscalCode fixes the
 * title.
 */
package it.alriro.ui

import it.alriro.i18n.Strings

sealed class UiPatientSummaryCell(
    val title: String,
    val value: String
) {
    data class Base(private val cellTitle: String, private val cellValue: String) :
        UiPatientSummaryCell(cellTitle, cellValue)

    /**
     * The title always comes from the shared Strings.number text, so only the code varies.
     */
    data class FiscalCode(private val fiscalCode: String) : UiPatientSummaryCell(
        title = Strings.number,
        value = fiscalCode
    )
}
