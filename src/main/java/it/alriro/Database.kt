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
 * Every query group and the transaction API come from one database built on one driver.
 */
interface Database: Transacter {
    public fun getAppointmentSlotQueries(): AppointmentSlotQueries
    public fun getAttachmentQueries(): AttachmentQueries
    public fun getCertificateQueries(): CertificateQueries
    public fun getClinicConfigsQueries(): ClinicConfigsQueries
    public fun getContentQueries(): ContentQueries
    public fun getDrugQueries(): DrugQueries
    public fun getFaqEntryQueries(): FaqEntryQueries
    public fun getPatientConfigurationQueries(): PatientConfigurationQueries
    public fun getPatientContentQueries(): PatientContentQueries
    public fun getPatientGlanceQueries(): PatientGlanceQueries
    public fun getPractitionerConfigsQueries(): PractitionerConfigsQueries
    public fun getPrescriptionContentQueries(): PrescriptionContentQueries
    public fun getPrescriptionRequestQueries(): PrescriptionRequestQueries
    public fun getSpecialMessageQueries(): SpecialMessageQueries
    public fun getSummaryInfoCellQueries(): SummaryInfoCellQueries
    public fun getSummaryInfoQueries(): SummaryInfoQueries
    public fun getTokenQueries(): TokenQueries
    public fun getUserLoginStateQueries(): UserLoginStateQueries
    public fun getUserQueries(): UserQueries
    public fun getVisitQueries(): VisitQueries
    public companion object {
        /**
         * The schema is looked up afresh on each access rather than cached in a field.
         */
        public val Schema: SqlSchema<QueryResult.Value<Unit>>
            get() = Database::class.schema

        public operator
        /**
         * The four adapters supply column conversions for their tables and must match the schema
         * those tables use.
         */
        fun invoke(
            driver: SqlDriver,
            PatientGlanceAdapter: PatientGlance.Adapter,
            PrescriptionRequestAdapter: PrescriptionRequest.Adapter,
            TokenAdapter: Token.Adapter,
            UserLoginStateAdapter: UserLoginState.Adapter,
        ): Database = Database::class.newInstance(driver, PatientGlanceAdapter, PrescriptionRequestAdapter,
        TokenAdapter, UserLoginStateAdapter)
    }
}
