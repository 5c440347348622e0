/*
 * Converts a stored practitioner configuration into the UI pediatrician model, turning missing
 * text into empty strings and a missing retiring flag into false.
 */
package it.alriro.transformations

import it.alriro.db.PractitionerConfigs
import it.alriro.ui.UiPediatrician

object PractitionerTransformations {

	fun dboToUi(dbo: PractitionerConfigs?): UiPediatrician? {
		dbo ?: return null // Null Flow
		return UiPediatrician(
			id = dbo.practitionerId,
			title = dbo.practitionerTitle ?: "",
			name = dbo.practitionerName ?: "",
			surname = dbo.practitionerSurname ?: "",
			avatarUrl = dbo.avatarUrl ?: "",
			isRetired = dbo.retiring ?: false
		)
	}
}
