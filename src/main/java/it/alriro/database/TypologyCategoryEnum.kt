/*
 * Broad groups that TypologyEnum entries belong to through their category.
 */
package it.alriro.database

enum class TypologyCategoryEnum(val code: String) {
    GENERIC(code = "GENERIC"),
    APPOINTMENT(code = "APPOINTMENT"),
    DEADLINE(code = "DEADLINE"),
    PRESCRIPTION(code = "PRESCRIPTION"),
    ;
}
