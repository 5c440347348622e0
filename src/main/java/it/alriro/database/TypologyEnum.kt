/*
 * Card typologies, each paired with a category and a stored code. fromCode turns a code into an
 * entry, and the derived properties read the entry or its category: isBookable comes from
 * DEADLINE, and slotType picks the SlotTypeEnum used for booking.
 */
package it.alriro.database

/**
 * Typologies of cards
 *
 * @property code is the string value for the typology type
 */
enum class TypologyEnum(val category: TypologyCategoryEnum, val code: String) {
    NOT_DEFINED(category = TypologyCategoryEnum.GENERIC, code = ""),
    NOT_SET(category = TypologyCategoryEnum.GENERIC, code = "not_set"),
    GENERIC(category = TypologyCategoryEnum.GENERIC, code = "generic"),
    GENERIC_PATIENT(category = TypologyCategoryEnum.GENERIC, code = "generic_patient"),
    APPOINTMENT(category = TypologyCategoryEnum.APPOINTMENT, code = "appointment"),
    HEALTH_CARD_EXPIRY(category = TypologyCategoryEnum.GENERIC, code = "health_card_expiry"),
    GENERIC_DEADLINE(category = TypologyCategoryEnum.DEADLINE, code = "generic_deadline"),
    PRESCRIPTION(category = TypologyCategoryEnum.PRESCRIPTION, code = "prescription"),
    CERTIFICATE(category = TypologyCategoryEnum.GENERIC, code = "certificate"),
    PRESCRIPTION_REJECTED(category = TypologyCategoryEnum.PRESCRIPTION, code = "prescription_rejected"),
    CERTIFICATE_REJECTED(category = TypologyCategoryEnum.PRESCRIPTION, code = "certificate_rejected"),
    HEALTH_BALANCE_DEADLINE(category = TypologyCategoryEnum.DEADLINE, code = "health_balance_deadline"),
    VACCINATION_DEADLINE(category = TypologyCategoryEnum.DEADLINE, code = "vaccination_deadline"),
    APPOINTMENT_CANCELED(category = TypologyCategoryEnum.APPOINTMENT, code = "appointment_canceled"),
    VACCINATION_CAMPAIGN_DEADLINE(category = TypologyCategoryEnum.DEADLINE, code = "vaccination_campaign_deadline"),
    ;

    /**
     * Only APPOINTMENT itself is true; APPOINTMENT_CANCELED shares the category but yields false.
     */
    val isAppointment: Boolean
        get() = this == APPOINTMENT
    /**
     * True for the four DEADLINE entries, such as VACCINATION_DEADLINE and GENERIC_DEADLINE;
     * PRESCRIPTION and APPOINTMENT are not bookable.
     */
    val isBookable: Boolean
        get() = category == TypologyCategoryEnum.DEADLINE
    /**
     * Only two deadlines map to a specific slot type; every other entry, including the bookable
     * GENERIC_DEADLINE, gets GENERIC.
     */
    val slotType: SlotTypeEnum
        get() = when (this) {
            HEALTH_BALANCE_DEADLINE -> SlotTypeEnum.HEALTH_BALANCE
            VACCINATION_DEADLINE -> SlotTypeEnum.VACCINATION
            else -> SlotTypeEnum.GENERIC
        }

    companion object {
        /**
         * A null or unknown code returns NOT_DEFINED. Lookup is case-sensitive, so "prescription"
         * gives PRESCRIPTION but "PRESCRIPTION" does not.
         */
        fun fromCode(code: String?): TypologyEnum {
            return entries.firstOrNull { it.code == code } ?: NOT_DEFINED
        }
    }
}
