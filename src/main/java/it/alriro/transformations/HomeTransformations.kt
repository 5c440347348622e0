/*
 * Builds the home screen cards from patient summaries, practitioner settings and unread message
 * counts. The list-taking dboToUi collects one card per patient, an optional practitioner card and
 * always one application card. It then orders them with UiHomeCard.Sorter, so the order they are
 * added in has no effect on the result. Patient cards carry a birthday derived from the fiscal
 * code by extractBirthdayTimestamp.
 */
package it.alriro.transformations

import it.alriro.database.GenderEnum
import it.alriro.db.PatientGlance
import it.alriro.db.PractitionerConfigs
import it.alriro.repository.identifier
import it.alriro.ui.UiGender
import it.alriro.ui.UiHomeCard
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.toLocalDateTime

/**
 * Transformations for an [PatientGlance] entity.
 */
object HomeTransformations {

    fun dboToUi(
        dboList: List<PatientGlance>,
        practitioner: PractitionerConfigs?,
        unreadPractitionerMessages: Long,
        unreadAppMessages: Long
    ): List<UiHomeCard> {

        val patientCards = mutableListOf<UiHomeCard>().also { mutableList ->
            mutableList.addAll(dboList.mapNotNull { dboToUi(it) })

            // Add practitioner card
            dboToUi(practitioner, unreadPractitionerMessages).run {
                if (this != null)
                    mutableList.add(this)
            }

            // Add application info card
            mutableList.add(mainAppCard(unreadAppMessages))

        }

        return patientCards.sortedWith(UiHomeCard.Sorter)
    }

    fun dboToUi(dbo: PractitionerConfigs?, unreadCount: Long): UiHomeCard? {
        return dbo?.run {

            val caption =
                "${this.practitionerTitle} ${this.practitionerName} ${this.practitionerSurname}"
            // A retiring practitioner yields a retired card carrying no id, label or count; a null
            // retiring flag counts as not retiring.
            if (retiring == true)
                return UiHomeCard.UiPractitionerRetiredCard()

            UiHomeCard.UiPractitionerCard(
                practitionerId = practitionerId,
                label = caption,
                unreadNotificationsCount = unreadCount,
                avatarUrl = avatarUrl
            )
        }
    }

    fun dboToUi(dbo: PatientGlance?): UiHomeCard? {
        return dbo?.let {
            UiHomeCard.UiPatientCard(
                id = it.identifier,
                label = it.name ?: "",
                unreadNotificationsCount = it.notifications ?: 0,
                birthdayTimestamp = it.fiscalCode?.let {
                    extractBirthdayTimestamp(it)
                } ?: 0L,
                gender = if (it.gender == GenderEnum.MALE) UiGender.MALE else UiGender.FEMALE,
            )
        }
    }

    private fun extractBirthdayTimestamp(fiscalCode: String?): Long? {
        if (fiscalCode == null) return null
        // At least 11 characters are needed because the day is read from positions 9 and 10; the
        // year comes from positions 6 and 7 and the month letter from position 8.
        if (fiscalCode.length < 11) return null

        // Extract year
        val yearPart = fiscalCode.substring(6, 8)
        // Non-numeric digits return null; two-digit years after the current one map to the
        // 1900s, so in 2026 27 becomes 1927 and 21 becomes 2021.
        var year = yearPart.toIntOrNull() ?: return null
        year += if (year > Clock.System.now().toLocalDateTime(TimeZone.UTC).year % 100) {
            1900
        } else {
            2000
        }

        // Extract month
        val monthChar = fiscalCode[8]
        val month = mapOf(
            'A' to 1, 'B' to 2, 'C' to 3, 'D' to 4, 'E' to 5, 'H' to 6,
            'L' to 7, 'M' to 8, 'P' to 9, 'R' to 10, 'S' to 11, 'T' to 12
        )[monthChar] ?: return null

        // Extract day
        val dayPart = fiscalCode.substring(9, 11)
        var day = dayPart.toIntOrNull() ?: return null
        // Values above 40 are reduced by 40, so 45 gives day 5; e.g. year 85, letter M and day 45
        // give 5 August 1985 when the current two-digit year is below 85.
        day = if (day > 40) {
            day - 40
        } else {
            day
        }

        // An impossible date such as day 31 with letter B makes LocalDate throw, which becomes
        // null; otherwise the result is midnight UTC in epoch millis.
        return try {
            LocalDate(year, month, day).atStartOfDayIn(TimeZone.UTC).toEpochMilliseconds()
        } catch (e: Exception) {
            null
        }
    }

    private fun mainAppCard(unreadCount: Long): UiHomeCard {
        return UiHomeCard.UiApplicationCard(unreadCount)

    }
}
