/*
 * Defines the reasons a prescription can be requested. Each reason has a stored text code, a flag
 * for whether free-text details are needed and a flag for whether it counts as a valid choice. Its
 * label and its details hint come from Strings.
 */
package it.alriro.database

import app.cash.sqldelight.ColumnAdapter
import it.alriro.i18n.Strings

@Suppress("unused")
enum class PrescriptionReasonEnum(
    val code: String,
    val requiresDetails: Boolean,
    val isValid: Boolean
) {
    NOT_SELECTED("not_selected", requiresDetails = false, isValid = false),
    ONGOING_THERAPY("ongoing_therapy", requiresDetails = false, isValid = true),
    ACUTE_ILLNESS("acute_illness", requiresDetails = true, isValid = true),
    CONTINUOUS_THERAPY("continuous_therapy", requiresDetails = false, isValid = true),
    SYMPTOMATIC("symptomatic", requiresDetails = true, isValid = true),
    OTHER("other", requiresDetails = true, isValid = true);

    object Adapter : ColumnAdapter<PrescriptionReasonEnum, String> {
        override fun encode(value: PrescriptionReasonEnum): String = value.code
        override fun decode(databaseValue: String): PrescriptionReasonEnum {
            // A stored code that matches no entry reads back as NOT_SELECTED, the only entry with
            // isValid false, so it shows as an invalid choice.
            return fromCode(databaseValue)
        }
    }

    /**
     * Both getters use an exhaustive when without else, so a new entry must be added here and in
     * detailsHint. OTHER reuses the generic other label.
     */
    val visibleName: String
        get() = when (this) {
            NOT_SELECTED -> Strings.prescription_reason_not_selected
            ONGOING_THERAPY -> Strings.prescription_reason_ongoing_therapy
            ACUTE_ILLNESS -> Strings.prescription_reason_acute_illness
            CONTINUOUS_THERAPY -> Strings.prescription_reason_continuous_therapy
            SYMPTOMATIC -> Strings.prescription_reason_symptomatic
            OTHER -> Strings.other
        }

    /**
     * The hint is empty exactly for the entries whose requiresDetails is false.
     */
    val detailsHint: String
        get() = when (this) {
            NOT_SELECTED -> ""
            ONGOING_THERAPY -> ""
            ACUTE_ILLNESS -> Strings.prescription_reason_detail_hint_acute_illness
            CONTINUOUS_THERAPY -> ""
            SYMPTOMATIC -> Strings.prescription_reason_detail_hint_symptomatic
            OTHER -> Strings.prescription_reason_detail_hint_other
        }

    companion object {
        fun fromCode(code: String) = entries.find { it.code == code } ?: NOT_SELECTED
    }
}
