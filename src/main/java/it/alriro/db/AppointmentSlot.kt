package it.alriro.db

/**
 * One row of the AppointmentSlot table; StartAt and EndAt are stored as integers.
 */
public data class AppointmentSlot(
  public val Id: String,
  public val ParentSlotId: String,
  public val DeadlineTypeId: String,
  public val StartAt: Long,
  public val EndAt: Long,
)
