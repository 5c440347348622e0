/*
 * Holds one SpecialMessage row; every field except id may be null.
 */
package it.alriro.db

data class SpecialMessage (
    val id: String,
    val title: String?,
    val description: String?,
    val publishingDate: Long?,
    val creationDate: Long?,
    val updateDate: Long?,
    val readed: Long?,
    val userId: String?,
    val lastUpdate: Long?,
)
