/*
 * Lists appointment kinds, each with a string id, the slot type it maps to, and a localized label.
 */
package it.alriro.viewmodel.support

import it.alriro.database.SlotTypeEnum
import it.alriro.i18n.Strings

enum class AppointmentType(
    val id: String,
    val slotType: SlotTypeEnum?
) {
    NotDefined(id = "", slotType = null),
    Generic(id = "generic", slotType = SlotTypeEnum.GENERIC),
    HealthBalance(id = "health_balance", slotType = SlotTypeEnum.HEALTH_BALANCE),
    Vaccination(id = "vaccination", slotType = SlotTypeEnum.VACCINATION),
    /**
     * Vaccination and VaccinationCampaign share SlotTypeEnum.VACCINATION.
     */
    VaccinationCampaign(id = "vaccination_campaign", slotType = SlotTypeEnum.VACCINATION);

    val localized: String
        get() = when (this) {
            Generic -> Strings.appointment_type_generic
            HealthBalance -> Strings.appointment_type_health_balance
            Vaccination -> Strings.appointment_type_vaccination
            VaccinationCampaign -> Strings.appointment_type_vaccination_campaign
            else -> ""
        }

    companion object {
        /**
         * find returns the first match in declaration order, so VACCINATION always yields
         * Vaccination and never VaccinationCampaign. A slot type that no entry uses gives null.
         */
        fun getBySlotType(value: SlotTypeEnum): AppointmentType? = entries.find { it.slotType == value }
    }

}
