package it.alriro.db

/**
 * Row of the SpecialMessage table; every column but Id may be null.
 */
data class SpecialMessage (
    val Id: String,
    val Title: String?,
    val Description: String?,
    val PublishingDate: Long?,
    val CreationDate: Long?,
    val UpdateDate: Long?,
    val Readed: Long?,
    val UserId: String?,
    val LastUpdate: Long?,
)
