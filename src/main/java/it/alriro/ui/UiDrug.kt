/*
 * Holds one drug line for display, keyed by patient and prescription code, with its application
 * date rendered as text by the application-date serializer.
 */
package it.alriro.ui

import it.alriro.utils.Serializers
import it.alriro.utils.instantValue
import kotlinx.datetime.Instant

data class UiDrug(

    private val patientGuid: String,

    internal val prescriptionCode: String,

    private val applicationDate: Long?,

    val drugDescription: String,

    val packs: Int

) {
    /**
     * Joins patient and code with '#', so patient "p1" and code "RX9" give "p1#RX9".
     */
    val id = "$patientGuid#$prescriptionCode"

    val date = applicationDate.instantValue?.let {
        Serializers.ForApplicationDate.serialize(it)
    }

    companion object {
        fun unique(patientGuid: String, prescriptionCode: String, packs: Int) = UiDrug(
            patientGuid = patientGuid,
            prescriptionCode = prescriptionCode,
            applicationDate = null,
            drugDescription = "",
            packs = packs
        )
    }
}
