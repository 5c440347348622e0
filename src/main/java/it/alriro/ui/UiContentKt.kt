/*
 * Extension checks choosing archive and read option visibility by the content's concrete type.
 */
@file:JvmName("UiContentKt")

package it.alriro.ui

@Suppress("RedundantIf")
fun UiContent.isArchiveOptionVisible(
): Boolean {

    // Read generic or appointment content is archivable; a prescription response needs its request
    // read.
    return when (this) {
        is UiGenericContent -> isRead
        is UiAppointmentInfo -> isRead
        is UiPrescriptionResponse -> {
            if (requestInfo?.isRead == true) {
                true
            } else {
                false
            }
        }

        else -> false
    }
}

fun UiContent.isReadOptionVisible(
): Boolean {

    // Prescription responses show the read option only once their request has a response.
    return when (this) {
        is UiPrescriptionResponse -> requestInfo?.hasResponse == true
        else -> true
    }
}
