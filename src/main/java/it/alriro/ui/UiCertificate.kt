/*
 * Holds one certificate as shown in the UI, with an id built from patient, type and description,
 * and a factory for copies that carry only those identifying values.
 */
package it.alriro.ui

data class UiCertificate(
    private val patientGuid: String,
    internal val certificateType: String?,
    internal val category: String?,
    val isCustom: Boolean,
    val certificateDescription: String?,
    val explanation: String?,
    val formData: List<UiFormDataEntry>

) {
    /**
     * Computed once at construction; a null type or description becomes the text "null", as in
     * "p1#null#x".
     */
    val id: String = "$patientGuid#$certificateType#$certificateDescription"

    companion object {
        /**
         * Builds a certificate keeping only the identifying attributes, the other ones are left empty
         */
        fun unique(patientGuid: String,
                   certificateType: String?,
                   isCustom: Boolean,
                   description: String?): UiCertificate {
            // Data-class equality covers every constructor field, so this copy equals a full
            // instance only when those fields match too, while its id matches regardless.
            return UiCertificate(
                patientGuid = patientGuid,
                certificateType = certificateType,
                category = "",
                isCustom = isCustom,
                certificateDescription = description,
                explanation = "",
                formData = emptyList()
            )
        }
    }
}
