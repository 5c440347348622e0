/*
 * Maps clinic configuration and FAQ records between network, database and UI shapes. Clinic
 * timetables are stored as a JSON string, which unpackBlobbedTimeTables decodes. The public
 * dboToUi for ClinicConfigs turns each decoded timetable into a UiClinicTimeTable through the
 * private overload and drops those that yield null.
 */
package it.alriro.transformations

import it.alriro.database.ClinicTimeTable
import it.alriro.database.SlotTypeEnum
import it.alriro.db.ClinicConfigs
import it.alriro.db.FaqEntry
import it.alriro.networking.dto.FaqEntryDto
import it.alriro.ui.UiClinicInfo
import it.alriro.ui.UiClinicTimeSlot
import it.alriro.ui.UiClinicTimeTable
import it.alriro.ui.UiFaqEntry
import it.alriro.utils.ResourceResolver
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Transformations for a varied number of entities.
 */
class AuxiliaryTransformations(
    val jsonHandler: Json,
    val resourceResolver: ResourceResolver,
) {
    /**
     * Returns null only for a null record; missing contact fields become empty strings.
     */
    fun dboToUi(dbo: ClinicConfigs?): UiClinicInfo? {
        return dbo?.let {
            UiClinicInfo(
                address = it.clinicAddress ?: "",
                town = it.clinicTown ?: "",
                province = it.clinicProvince ?: "",
                phone = it.clinicPhone ?: "",
                email = it.clinicEmail ?: "",
                timeTables = unpackBlobbedTimeTables(it.clinicTimeTablesBlobbed).mapNotNull {
                    dboToUi(it)
                }
            )
        }
    }

    private fun dboToUi(dbo: ClinicTimeTable): UiClinicTimeTable? {
        // A table is dropped when its day is null, when the resolver gives no name for the day, or
        // when it has no slots of type CLINIC; the remaining slots are sorted by start.
        return if (dbo.day == null) null
        else {
            val day = resourceResolver.localizedDayOfWeek(dbo.day ?: return null) ?: return null
            dbo.slots?.asSequence()
                ?.filter { it.type == SlotTypeEnum.CLINIC }?.sortedBy { it.start }?.toList()
                ?.takeIf { it.isNotEmpty() }?.map {
                    UiClinicTimeSlot(it.start, it.end, it.type, it.description)
                }?.let {
                    UiClinicTimeTable(day, it)
                }
        }
    }

    fun dboToUi(dboList: List<FaqEntry>): List<UiFaqEntry> {
        return dboList.mapNotNull { dboToUi(it) }
    }

    fun dboToUi(dbo: FaqEntry?): UiFaqEntry? {
        return dbo?.let {
            UiFaqEntry(
                title = it.title,
                question = it.question,
                answer = it.answer
            )
        }
    }

    fun dtoToDbo(dto: FaqEntryDto?): FaqEntry? {
        return dto?.let {
            FaqEntry(
                title = it.title ?: it.question,
                question = it.question,
                answer = it.answer,
            )
        }
    }

    fun unpackBlobbedTimeTables(clinicTimeTablesBlobbed: String?): List<ClinicTimeTable> {
        return if (clinicTimeTablesBlobbed == null) emptyList()
        else (runCatching {
            jsonHandler.decodeFromString(
                ListSerializer(ClinicTimeTable.serializer()),
                clinicTimeTablesBlobbed
            )
        }.getOrNull() ?: emptyList()).filter {
            !it.slots.isNullOrEmpty()
        }
    }
}
