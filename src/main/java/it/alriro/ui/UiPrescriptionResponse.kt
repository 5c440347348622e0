/*
 * Base for prescription responses shown as content: it fixes the typology to PRESCRIPTION and
 * reports them as not bookable, not HTML and without appointment info. Subclasses supply a name
 * and a prescription id.
 */
package it.alriro.ui

import it.alriro.database.TypologyEnum

abstract class UiPrescriptionResponse : UiContent() {

    override val typology = TypologyEnum.PRESCRIPTION

    override val isBookable: Boolean
        get() = false
    override val isHtml: Boolean
        get() = false
    override val appointmentInfo: UiAppointmentInfo?
        get() = null

    abstract val name: String
    abstract val prescriptionId: String
}
