/*
 * Declares the SQLDelight database entry point. A single interface exposes one generated query
 * object per table or query group, and transactions come from Transacter. The companion does not
 * build anything itself. It forwards to the schema and newInstance extensions on Database::class,
 * passing the driver and the column adapters for four tables: PatientGlance, PrescriptionRequest,
 * Token and UserLoginState.
 */
package it.alriro

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import it.alriro.db.AppointmentSlotQueries
import it.alriro.db.AttachmentQueries
import it.alriro.db.CertificateQueries
import it.alriro.db.ClinicConfigsQueries
import it.alriro.db.ContentQueries
import it.alriro.db.DrugQueries
import it.alriro.db.FaqEntryQueries
import it.alriro.db.PatientConfigurationQueries
import it.alriro.db.PatientContentQueries
import it.alriro.db.PatientGlance
import it.alriro.db.PatientGlanceQueries
import it.alriro.db.PractitionerConfigsQueries
import it.alriro.db.PrescriptionContentQueries
import it.alriro.db.PrescriptionRequest
import it.alriro.db.PrescriptionRequestQueries
import it.alriro.db.SpecialMessageQueries
import it.alriro.db.SummaryInfoCellQueries
import it.alriro.db.SummaryInfoQueries
import it.alriro.db.Token
import it.alriro.db.TokenQueries
import it.alriro.db.UserLoginState
import it.alriro.db.UserLoginStateQueries
import it.alriro.db.UserQueries
import it.alriro.db.VisitQueries
import it.alriro.shared.schema
import it.alriro.shared.newInstance

/**
 * Through Transacter, callers can wrap calls across several of these query objects in one
 * transaction block.
 */
interface Database: Transacter {
    /**
     * Each property exposes the generated query functions for one table or query group.
     */
    public val appointmentSlotQueries: AppointmentSlotQueries
    public val attachmentQueries: AttachmentQueries
    public val certificateQueries: CertificateQueries
    public val clinicConfigsQueries: ClinicConfigsQueries
    public val contentQueries: ContentQueries
    public val drugQueries: DrugQueries
    public val faqEntryQueries: FaqEntryQueries
    public val patientConfigurationQueries: PatientConfigurationQueries
    public val patientContentQueries: PatientContentQueries
    public val patientGlanceQueries: PatientGlanceQueries
    public val practitionerConfigsQueries: PractitionerConfigsQueries
    public val prescriptionContentQueries: PrescriptionContentQueries
    public val prescriptionRequestQueries: PrescriptionRequestQueries
    public val specialMessageQueries: SpecialMessageQueries
    public val summaryInfoCellQueries: SummaryInfoCellQueries
    public val summaryInfoQueries: SummaryInfoQueries
    public val tokenQueries: TokenQueries
    public val userLoginStateQueries: UserLoginStateQueries
    public val userQueries: UserQueries
    public val visitQueries: VisitQueries
    public companion object {
        /**
         * The getter re-reads the generated schema on every access. SqlSchema is what a driver
         * uses to create or migrate the tables.
         */
        public val schema: SqlSchema<QueryResult.Value<Unit>>
            get() = Database::class.schema

        /**
         * operator invoke lets callers write Database(driver, ...) as if the interface had a
         * constructor.
         */
        public operator
        /**
         * Each adapter converts custom column types for its table. All four must be supplied
         * because none has a default.
         */
        fun invoke(
            driver: SqlDriver,
            patientGlanceAdapter: PatientGlance.Adapter,
            prescriptionRequestAdapter: PrescriptionRequest.Adapter,
            tokenAdapter: Token.Adapter,
            userLoginStateAdapter: UserLoginState.Adapter,
        ): Database = Database::class.newInstance(driver, patientGlanceAdapter, prescriptionRequestAdapter,
        tokenAdapter, userLoginStateAdapter)
    }
}
