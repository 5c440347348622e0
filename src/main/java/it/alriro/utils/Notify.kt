/*
 * String keys for patient, practitioner and content IDs used with notifications.
 */
package it.alriro.utils

object Notify {
    const val PATIENT_ID = "patient_id"
    const val PRACTITIONER_ID = "practitioner_id"
    const val CONTENT_ID = "content_id"
}
