/*
 * Holds one FAQ row whose title, question and answer are all non-null.
 */
package it.alriro.db

public data class FaqEntry(
  public val title: String,
  public val question: String,
  public val answer: String,
)
