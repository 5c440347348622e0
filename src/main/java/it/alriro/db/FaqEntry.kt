package it.alriro.db

/**
 * All three fields are non-null, matching the assertions in FaqEntryQueries.selectAll.
 */
public data class FaqEntry(
  public val Title: String,
  public val Question: String,
  public val Answer: String,
)
