/*
 * Specializes GenericDeadlineCalendarViewModel for vaccination campaigns. It builds a forced
 * appointment template from a content item. It then fetches slots and sends bookings through the
 * vaccination-specific calls of AppointmentHttpService. Both network calls are keyed on contentId
 * and ignore the template. A null contentId therefore makes requireNotNull throw an
 * IllegalArgumentException at either call.
 */
package it.alriro.viewmodel

import it.alriro.database.Identifier
import it.alriro.db.LoggedUserContent
import it.alriro.networking.dto.DeadlineExtraInfo
import it.alriro.networking.dto.RequestAppointmentDto
import it.alriro.networking.service.AppointmentHttpService
import it.alriro.networking.service.ContentHttpService
import it.alriro.networking.service.PatientHttpService
import it.alriro.repository.AppointmentRepository
import it.alriro.repository.ContentRepository
import it.alriro.repository.PatientRepository
import it.alriro.transformations.ContentTransformations
import it.alriro.utils.localDate
import it.alriro.viewmodel.support.AppointmentRequestTemplate
import it.alriro.viewmodel.support.AppointmentType
import it.alriro.viewmodel.support.ForcedGenericDeadlineRequestTemplate
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime
import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier.named

class VaccinationCampaignCalendarViewModel(
    patientId: Identifier?,
    contentId: String?,
    appointmentHttpService: AppointmentHttpService,
    appointmentRepository: AppointmentRepository,
    contentHttpService: ContentHttpService,
    contentRepository : ContentRepository,
    patientHttpService: PatientHttpService,
    patientRepository: PatientRepository,
    contentTransformations : ContentTransformations,
) : GenericDeadlineCalendarViewModel(
    patientId = patientId,
    contentId = contentId,
    appointmentHttpService = appointmentHttpService,
    appointmentRepository = appointmentRepository,
    contentHttpService = contentHttpService,
    contentRepository = contentRepository,
    patientHttpService = patientHttpService,
    patientRepository = patientRepository,
    contentTransformations = contentTransformations,
) {

    companion object {
        /**
         * Fallback duration used when content.durationString is null or not numeric.
         */
        private const val DEFAULT_APPOINTMENT_DURATION = 20L
        private const val QUALIFIER_ID = "VaccinationCampaign"
        /**
         * Public Koin named qualifier built from QUALIFIER_ID, so dependency lookups can select
         * this variant.
         */
        val QUALIFIER: StringQualifier = named(QUALIFIER_ID)
        private const val INTERNAL_DEADLINE_VACCINATION_SLOT_ID = "internal-vaccination-slot-id"
    }

    /**
     * Ignores the content: every vaccination content gets the same deadlineType.
     */
    override fun getDeadlineInfoFromContent(content : LoggedUserContent) = DeadlineExtraInfo(
        deadlineType = INTERNAL_DEADLINE_VACCINATION_SLOT_ID
    )

    /**
     * lastAvailableDate comes from the content date in the inherited timeZone. If localDate
     * returns null, it falls back to today plus 30 days. Duration parses as a double and
     * truncates, so "20.7" becomes 20.0 and then 20. Both "abc" and null fall back to
     * DEFAULT_APPOINTMENT_DURATION. patientId is null when no patient is given.
     */
    override suspend fun loadTemplateFromContent(
        content: LoggedUserContent,
        patientId: Identifier?,
    ) = ForcedGenericDeadlineRequestTemplate(
        appointmentType = AppointmentType.VaccinationCampaign,
        lastAvailableDate = content
            .date
            .localDate(timeZone = timeZone)
            ?: Clock.System.now().toLocalDateTime(timeZone).date.plus(30, DateTimeUnit.DAY),
        duration = content.durationString?.toDoubleOrNull()?.toLong() ?: DEFAULT_APPOINTMENT_DURATION,
        messageId = content.id,
        patientId = patientId?.id,
        deadlineInfo = getDeadlineInfoFromContent(content),
    )

    /**
     * The template is unused; slots depend only on contentId.
     */
    override suspend fun fetchAppointmentSlots(
        template: AppointmentRequestTemplate
    ) = appointmentHttpService
        .getVaccinationSlots(contentId = requireNotNull(contentId))

    /**
     * The request is sent together with contentId, which must be non-null here too.
     */
    override suspend fun sendRequestForAppointmentSlot(
        request: RequestAppointmentDto
    ) = appointmentHttpService
        .requestVaccinationCampaignAppointment(
            contentId = requireNotNull(contentId),
            request = request,
        )
}
