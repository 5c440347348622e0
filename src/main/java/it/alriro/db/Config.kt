package it.alriro.db

/**
 * A key/value setting; Id is the only non-null column.
 */
data class Config(
    val Group: String?,
    val Key: String?,
    val Value: String?,
    val Id: Long,
    val UserId: String?,
    val LastUpdate: Long?
)
