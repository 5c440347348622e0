/*
 * The subtype key name plus three subtype values defined for it.
 */
package it.alriro.utils

object NotifySubType {
    const val KEY = "miop_notification_subtype"
    const val PATIENT_REQUEST = "PATIENTREQUEST"
    const val PATIENT_CONTENT = "PATIENTCONTENT"
    const val SPECIAL_MESSAGE = "SPECIALMESSAGE"
}
