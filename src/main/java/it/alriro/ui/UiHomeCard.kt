/*
 * Models the cards on the home screen and sorts them. Sorter first runs two helpers that each
 * return null when they cannot decide, then compares patient cards and finally falls back to
 * labels. The cards share an Identifier, a label and an unread count, and each card type adds its
 * own fields.
 */
package it.alriro.ui

import it.alriro.database.Identifier
import it.alriro.i18n.Strings

sealed class UiHomeCard(
    val id: Identifier,
    val label: String,
    val unreadNotificationsCount: Long
) {

    /**
     * In the chain, a helper returns -1 or 1 only when exactly one of the two cards matches its
     * group. Two cards from the same group pass on to the next step, so two practitioner cards end
     * up ordered by label.
     */
    object Sorter : Comparator<UiHomeCard> {

        /**
         * The card order is:
         * 1. UiPractitionerCard ordering by the name
         * 2. UiApplicationCard in case the unreadNotificationsCount is greater than zero
         * 3. UiPatientCard ordering based on the unreadNotificationsCount and a second level ordering based on the birthday
         * 4. UiApplicationCard in case the unreadNotificationsCount is zero
         */
        override fun compare(a: UiHomeCard, b: UiHomeCard) = processPediatricianCard(a, b)
            ?: processApplicationCard(a, b)
            ?: when {
                // More unread notifications come first: counts 3 and 1 give 1.compareTo(3) = -1,
                // so a comes first. With equal counts, the larger birthdayTimestamp comes first.
                a is UiPatientCard && b is UiPatientCard -> when {
                    a.unreadNotificationsCount != b.unreadNotificationsCount -> b.unreadNotificationsCount.compareTo(a.unreadNotificationsCount)
                    else -> b.birthdayTimestamp.compareTo(a.birthdayTimestamp)
                }
                else -> {
                    // This branch runs for mixed pairs, which are never practitioners. Here an
                    // application card with no unread notifications goes after a patient card, and
                    // every other pair is compared by label.
                    val aIsEmptyApplicationCard = a is UiApplicationCard && a.unreadNotificationsCount == 0L
                    val bIsEmptyApplicationCard = b is UiApplicationCard && b.unreadNotificationsCount == 0L
                    val aIsPatientCard = a is UiPatientCard
                    val bIsPatientCard = b is UiPatientCard
                    when {
                        aIsPatientCard && bIsEmptyApplicationCard -> -1
                        bIsPatientCard && aIsEmptyApplicationCard -> +1
                        else -> a.label.compareTo(b.label)
                    }
                }
            }
    }

    /**
     * The practitioner id fills both parts of the Identifier.
     */
    class UiPractitionerCard(
        practitionerId: String,
        label: String,
        unreadNotificationsCount: Long,
        val avatarUrl: String?
    ) : UiHomeCard(Identifier(practitionerId, practitionerId), label, unreadNotificationsCount)

    /**
     * Every application card gets the same fixed Identifier and an empty label, so two of them
     * compare equal by label.
     */
    class UiApplicationCard(unreadNotificationsCount: Long) :
        UiHomeCard(Identifier(APPLICATION, APPLICATION), "", unreadNotificationsCount)

    /**
     * Has a fixed Identifier, a label for unavailable text and zero unread notifications.
     */
    class UiPractitionerRetiredCard :
        UiHomeCard(Identifier(RETIRED_PEDIATRICIAN_ID, RETIRED_PEDIATRICIAN_ID), Strings.not_available, 0)

    class UiPatientCard(
        id: Identifier,
        label: String,
        unreadNotificationsCount: Long,
        val gender: UiGender,
        val birthdayTimestamp: Long
    ) : UiHomeCard(id, label, unreadNotificationsCount)

    companion object {

        private const val APPLICATION = "miop-application"
        private const val RETIRED_PEDIATRICIAN_ID = "retired-pediatrician"
    }
}

/**
 * Pre-process a practitioner
 */
private fun processPediatricianCard(a: UiHomeCard, b: UiHomeCard): Int? {
    // A retired-practitioner card counts as a practitioner, so it sorts in the first group as
    // well.
    val aIsPracticionar = a is UiHomeCard.UiPractitionerCard || a is UiHomeCard.UiPractitionerRetiredCard
    val bIsPracticionar = b is UiHomeCard.UiPractitionerCard || b is UiHomeCard.UiPractitionerRetiredCard
    return when {
        aIsPracticionar && !bIsPracticionar -> -1
        !aIsPracticionar && bIsPracticionar -> 1
        else -> null
    }
}

/**
 * Pre-process an application card with notifications
 */
private fun processApplicationCard(a: UiHomeCard, b: UiHomeCard): Int? {
    // Only application cards with at least one unread notification are pulled forward. Empty ones
    // are handled later in Sorter.
    val aIsNotificationApplication = a is UiHomeCard.UiApplicationCard && a.unreadNotificationsCount > 0
    val bIsNotificationApplication = b is UiHomeCard.UiApplicationCard && b.unreadNotificationsCount > 0
    return when {
        aIsNotificationApplication && !bIsNotificationApplication -> -1
        !aIsNotificationApplication && bIsNotificationApplication -> 1
        else -> null
    }
}
