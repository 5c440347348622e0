/*
 * Pairs a content id with the kind of content it refers to.
 */
package it.alriro.viewmodel.support

internal data class ContentIdentifier(
    val type: Type,
    val id: String
) {

    enum class Type {
        GENERIC, PRESCRIPTION_REQUEST, PRESCRIPTION_RESPONSE, PRESCRIPTION_REQUEST_RESPONSE, APPOINTMENT
    }

}
