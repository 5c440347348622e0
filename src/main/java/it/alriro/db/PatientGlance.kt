package it.alriro.db

import app.cash.sqldelight.ColumnAdapter
import it.alriro.database.AttachStatusEnum
import it.alriro.database.GenderEnum

/**
 * Nullable fields may be absent for a patient; only Id, UserId and PatientGuid are always present.
 */
data class PatientGlance (
	val Id: String,
	val UserId:  String,
	val PatientGuid: String,
	val UpdatedAt: Long?,
	val FiscalCode:  String?,
	val PractitionerId:  String?,
	val Surname:  String?,
	val Name:  String?,
	val Gender:  GenderEnum?,
	val Notifications:  Long?,
	val NextAppointmentId:  String?,
	val NextAppointment:  Long?,
	val AttachStatus: AttachStatusEnum?,
) {
	/**
	 * Gender and AttachStatus are stored as text columns, so SQLDelight needs these adapters to
	 * map them to their enums.
	 */
	class Adapter(
		val GenderAdapter: ColumnAdapter<GenderEnum, String>,
		val AttachStatusAdapter: ColumnAdapter<AttachStatusEnum, String>,
	)
}
