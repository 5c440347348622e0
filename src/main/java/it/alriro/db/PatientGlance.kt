/*
 * Represents one patient summary row; its gender and attach status are enums stored as strings
 * through the nested Adapter.
 */
package it.alriro.db

import app.cash.sqldelight.ColumnAdapter
import it.alriro.database.AttachStatusEnum
import it.alriro.database.GenderEnum

data class PatientGlance (
	val id: String,
	val userId:  String,
	val patientGuid: String,
	val updatedAt: Long?,
	val fiscalCode:  String?,
	val practitionerId:  String?,
	val surname:  String?,
	val name:  String?,
	val gender:  GenderEnum?,
	val notifications:  Long?,
	val nextAppointmentId:  String?,
	val nextAppointment:  Long?,
	val attachStatus: AttachStatusEnum?,
) {
	/**
	 * Both adapters are required constructor arguments, each decoding a String column into its
	 * enum and encoding the enum back to a String.
	 */
	class Adapter(
		val genderAdapter: ColumnAdapter<GenderEnum, String>,
		val attachStatusAdapter: ColumnAdapter<AttachStatusEnum, String>,
	)
}
