/*
 * Holds a visit for display, deriving a composite id and a formatted date from its constructor
 * values.
 */
package it.alriro.ui

import it.alriro.utils.Serializers
import it.alriro.utils.instantValue

data class UiVisit(
    private val patientGuid: String,
    internal val prescriptionCode: String,
    private val applicationDate: Long?,
    val visitDescription: String
) {
    /**
     * Joins both keys with '#', so guid "a" and code "7" give "a#7".
     */
    val id: String = "$patientGuid#$prescriptionCode"
    /**
     * Null when instantValue yields null; otherwise formatted by ForApplicationDate.
     */
    val date: String? =  applicationDate.instantValue?.let {
        Serializers.ForApplicationDate.serialize(it)
    }
    companion object {
        fun unique(patientGuid: String, prescriptionCode: String) = UiVisit(
            patientGuid,
            prescriptionCode,
            null,
            String()
        )
    }
}
