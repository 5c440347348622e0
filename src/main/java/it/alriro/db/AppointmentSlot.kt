/*
 * Holds one appointment slot row, with start and end stored as longs.
 */
package it.alriro.db

public data class AppointmentSlot(
  public val id: String,
  public val parentSlotId: String,
  public val deadlineTypeId: String,
  public val startAt: Long,
  public val endAt: Long,
)
