/*
 * Builds summary database rows from DTOs using a key derived from patient id and category. It
 * stores summary cells as a JSON string and decodes that string back into UI summaries. A summary
 * is dropped when its JSON cannot be decoded or when no cell has a non-blank item.
 */
package it.alriro.transformations

import it.alriro.database.Identifier
import it.alriro.db.SummaryInfo
import it.alriro.db.SummaryWithCells
import it.alriro.networking.dto.SummaryInfoCellDto
import it.alriro.networking.dto.SummaryInfoDto
import it.alriro.ui.UiPatientSummary
import it.alriro.ui.UiPatientSummaryCell
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class SummaryTransformations(private val jsonHandler: Json) {

	private fun generateSummaryInfoKey(patientId: Identifier, category: String): String {
		// Lowercases the category and replaces only spaces: patient id 42 with "Growth Chart"
		// gives "42_growth_chart".
		return "${patientId.id}_${category.lowercase().replace(" ", "_")}"
	}

	/**
	 * Summary transformations
	 */

	fun dtoToDbo(
		patientId: Identifier,
		summaryDto: SummaryInfoDto?
	): SummaryInfo? = summaryDto?.let {
		SummaryInfo(
			id = generateSummaryInfoKey(patientId, summaryDto.category),
			patientId = patientId.id,
			category = summaryDto.category,
			enabled = summaryDto.enabled,
		)
	}

	/**
	 * Summary cells transformations
	 */

	fun dtoToJsonString(
		summaryInfoCells: List<SummaryInfoCellDto>,
	): String = jsonHandler.encodeToString(summaryInfoCells)


	fun summaryCellsDboToUi(
		dboList: List<SummaryWithCells>
	): List<UiPatientSummary> = dboList.mapNotNull(this::summaryCellsDboToUi)

	fun summaryCellsDboToUi(
		dbo: SummaryWithCells?
	): UiPatientSummary? {
		dbo ?: return null
		// runCatching turns any decode failure into a null summary instead of an exception.
		val cells: List<SummaryInfoCellDto> = runCatching {
			jsonHandler.decodeFromString<List<SummaryInfoCellDto>>(dbo.jsonContent)
		}.getOrNull() ?: return null
		// Reduce useless cells
		val usefulCells = cells.filter { it.item.isNotBlank() }
		// ifEmpty returns null from the whole function, so summaries with no useful cells are
		// hidden.
		dboToUi(usefulCells).ifEmpty { return null }.let { uiCells ->
			return UiPatientSummary(
				title = dbo.category,
				cells = uiCells
			)
		}
	}

	fun dboToUi(
		dboList: List<SummaryInfoCellDto>
	): List<UiPatientSummaryCell.Base> = dboList.mapNotNull(this::dboToUi)

	fun dboToUi(
		dbo: SummaryInfoCellDto?
	): UiPatientSummaryCell.Base? = dbo?.let {
		UiPatientSummaryCell.Base(
			cellTitle = it.cellTitle,
			cellValue = it.item,
		)
	}

}
