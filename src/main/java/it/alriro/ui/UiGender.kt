/*
 * Maps database gender codes to the two display genders.
 */
package it.alriro.ui

import it.alriro.database.GenderEnum

enum class UiGender(val enum: GenderEnum) {
    MALE(GenderEnum.MALE),
    FEMALE(GenderEnum.FEMALE);

    companion object {
        fun fromDbEnum(ge: GenderEnum?): UiGender {
            // A null or unmatched value falls back to MALE.
            return entries.firstOrNull { it.enum == ge } ?: MALE
        }

        fun fromChar(gender: Char): UiGender {
            return fromDbEnum(GenderEnum.fromCode(gender))
        }
    }
}
