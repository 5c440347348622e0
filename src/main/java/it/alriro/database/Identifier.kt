/*
 * Joins an id and a guid into one pipe-separated string, and splits such a string back.
 */
package it.alriro.database

data class Identifier(
    val id: String,
    val guid: String
) {
    fun serialize(): String {
        return "$id|$guid"
    }

    companion object {
        /**
         * Null input returns null, as does any split that gives other than two parts, e.g.
         * "a|b|c".
         */
        fun deserialize(serialized: String?): Identifier? {
            return serialized?.split("|")?.takeIf { it.size == 2 }?.let {
                Identifier(it[0], it[1])
            }
        }
    }
}
