/*
 * Row holding a grouped key and value, with id, userId and lastUpdate.
 */
package it.alriro.db

data class Config(
    val group: String?,
    val key: String?,
    val value: String?,
    val id: Long,
    val userId: String?,
    val lastUpdate: Long?
)
