/*
 * Enumerates content kinds, each tied to a string id used for lookup.
 */
package it.alriro.viewmodel.support

enum class ContentType(val id: String) {

    GENERIC(id = "generic"),
    PATIENT_GENERIC(id = "patient_generic"),
    REQUEST(id = "request"),
    LINKED_REQUEST(id = "linked_request"),
    LINKED_APPOINTMENT(id = "linked_appointment"),
    NEXT_APPOINTMENT(id = "next_appointment");

    companion object {
        /**
         * Matching is exact, so an unknown id or "REQUEST" resolves to GENERIC.
         */
        fun fromId(id: String) = entries.firstOrNull { it.id == id } ?: GENERIC
    }

}
