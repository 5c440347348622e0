/*
 * Exposes the texts as one global object that forwards every StringRes member to a delegate built
 * from Engine().strings. The delegate is fixed when the object initializes. Each getter asks the
 * delegate again on every access instead of storing the value, so whatever the delegate returns at
 * that moment is what callers see. No call order is needed beyond the object's own initialization,
 * which Kotlin runs on first access.
 */
package it.alriro.i18n

/**
 * As a data object it has a single instance with equals and hashCode generated by Kotlin, and it
 * can be passed anywhere a StringRes is expected.
 */
data object Strings : StringRes {
    /**
     * This runs once, when Strings is first accessed, and the val cannot be reassigned, so every
     * member below reads from the same StringRes for the life of the process. If Engine() or its
     * strings property throws here, initializing Strings fails, and on the JVM later accesses also
     * fail rather than retrying.
     */
    private val delegate: StringRes = Engine().strings

    /**
     * This is a custom getter with no backing field, so each read calls the delegate and nothing
     * is cached in this object.
     */
    override val generic_warning_title: String get() = delegate.generic_warning_title

    override val generic_error_title: String get() = delegate.generic_error_title

    override val generic_error_message: String get() = delegate.generic_error_message

    /**
     * The version argument passes through unchanged, and the delegate alone decides how the result
     * is formatted.
     */
    override fun version(version: String): String = delegate.version(version)

    override val certificate: String get() = delegate.certificate

    override val detail: String get() = delegate.detail

    override val number: String get() = delegate.number

    override val not_available: String get() = delegate.not_available

    override val reason: String get() = delegate.reason

    override val session_expired: String get() = delegate.session_expired

    /**
     * patientName is forwarded even when null, so the delegate, not this object, chooses between a
     * title with a patient name and one without.
     */
    override fun calendar_event_title(
        appointmentTitle: String,
        patientName: String?,
    ): String =
        delegate.calendar_event_title(appointmentTitle, patientName)

    override val error_remove_security_empty_fields: String get() = delegate.error_remove_security_empty_fields

    override val error_remove_security_code_wrong: String get() = delegate.error_remove_security_code_wrong

    override val error_remove_security_response_wrong: String get() = delegate.error_remove_security_response_wrong

    override val error_security_code_empty: String get() = delegate.error_security_code_empty

    override val wrong_otp_inserted: String get() = delegate.wrong_otp_inserted

    override val account_deletion_wrong_phone_number: String get() = delegate.account_deletion_wrong_phone_number

    override val email_phone_already_matching: String get() = delegate.email_phone_already_matching

    /**
     * Each of the seven security question texts forwards to the delegate member of the same name,
     * and that matching name is what lets each override compile against StringRes.
     */
    override val pin_secret_question_1: String get() = delegate.pin_secret_question_1

    override val pin_secret_question_2: String get() = delegate.pin_secret_question_2

    override val pin_secret_question_3: String get() = delegate.pin_secret_question_3

    override val pin_secret_question_4: String get() = delegate.pin_secret_question_4

    override val pin_secret_question_5: String get() = delegate.pin_secret_question_5

    override val pin_secret_question_6: String get() = delegate.pin_secret_question_6

    override val pin_secret_question_custom: String get() = delegate.pin_secret_question_custom

    override val invalid_phone_or_email: String get() = delegate.invalid_phone_or_email

    override val invalid_phone_remove_prefix: String get() = delegate.invalid_phone_remove_prefix

    override val invalid_phone: String get() = delegate.invalid_phone

    override val fiscal_code_invalid: String get() = delegate.fiscal_code_invalid

    override val pediatrician_association_not_available: String get() = delegate.pediatrician_association_not_available

    override val pediatrician_association_not_found: String get() = delegate.pediatrician_association_not_found

    override val pediatrician_association_generic_error: String get() = delegate.pediatrician_association_generic_error

    override val non_existent_phone_number: String get() = delegate.non_existent_phone_number

    override val fiscal_code: String get() = delegate.fiscal_code

    override val email_already_used: String get() = delegate.email_already_used

    override val email_already_verified: String get() = delegate.email_already_verified

    override val phone_number_not_linked_to_patient: String get() = delegate.phone_number_not_linked_to_patient

    override val pediatrician_association_children_not_associated: String get() = delegate.pediatrician_association_children_not_associated

    override val drug_name: String get() = delegate.drug_name

    override val packages_number: String get() = delegate.packages_number

    override val email_already_linked_on_another_user: String get() = delegate.email_already_linked_on_another_user

    override val login_unregistered_email: String get() = delegate.login_unregistered_email

    override val login_unregistered_email_message: String get() = delegate.login_unregistered_email_message

    override val login_too_many_requests: String get() = delegate.login_too_many_requests

    override val login_too_many_requests_message: String get() = delegate.login_too_many_requests_message

    override val update_available_mandatory: String get() = delegate.update_available_mandatory

    override val update_available_optional: String get() = delegate.update_available_optional

    override val appointment_type_health_balance: String get() = delegate.appointment_type_health_balance

    override val appointment_type_generic: String get() = delegate.appointment_type_generic

    override val appointment_type_vaccination: String get() = delegate.appointment_type_vaccination

    override val appointment_type_vaccination_campaign: String get() = delegate.appointment_type_vaccination_campaign

    override val error_appointment_type_not_defined: String get() = delegate.error_appointment_type_not_defined

    override val find_patient_fill_all_fields: String get() = delegate.find_patient_fill_all_fields

    override val missing_name_surname_to_proceed: String get() = delegate.missing_name_surname_to_proceed

    override val missing_internet_connection: String get() = delegate.missing_internet_connection

    override val error_appointment_already_booked: String get() = delegate.error_appointment_already_booked

    override val error_slot_not_available_anymore: String get() = delegate.error_slot_not_available_anymore

    override val error_connection_forbidden: String get() = delegate.error_connection_forbidden

    override val other: String get() = delegate.other

    override val visit_or_exam: String get() = delegate.visit_or_exam

    override val prescription_reason_symptomatic: String get() = delegate.prescription_reason_symptomatic

    override val prescription_reason_continuous_therapy: String get() = delegate.prescription_reason_continuous_therapy

    override val prescription_reason_acute_illness: String get() = delegate.prescription_reason_acute_illness

    override val prescription_reason_ongoing_therapy: String get() = delegate.prescription_reason_ongoing_therapy

    override val prescription_reason_not_selected: String get() = delegate.prescription_reason_not_selected

    override val prescription_reason_detail_hint_other: String get() = delegate.prescription_reason_detail_hint_other

    override val prescription_reason_detail_hint_symptomatic: String get() = delegate.prescription_reason_detail_hint_symptomatic

    override val prescription_reason_detail_hint_acute_illness: String get() = delegate.prescription_reason_detail_hint_acute_illness

    /**
     * today and tomorrow are plain texts; deciding which one applies to a given date happens
     * outside this object.
     */
    override val today: String get() = delegate.today

    override val tomorrow: String get() = delegate.tomorrow

    /**
     * The day names forward one by one like every other getter, so a new day-related member in
     * StringRes needs its own override here.
     */
    override val datetime_day_monday: String get() = delegate.datetime_day_monday

    override val datetime_day_tuesday: String get() = delegate.datetime_day_tuesday

    override val datetime_day_wednesday: String get() = delegate.datetime_day_wednesday

    override val datetime_day_thursday: String get() = delegate.datetime_day_thursday

    override val datetime_day_friday: String get() = delegate.datetime_day_friday

    override val datetime_day_saturday: String get() = delegate.datetime_day_saturday

    override val datetime_day_sunday: String get() = delegate.datetime_day_sunday

    /**
     * The full month names follow the alphabetical order of StringRes, and each reads the delegate
     * member of the same name, so pairing a getter with the wrong member would silently show
     * another month.
     */
    override val datetime_month_april: String get() = delegate.datetime_month_april

    override val datetime_month_august: String get() = delegate.datetime_month_august

    override val datetime_month_december: String get() = delegate.datetime_month_december

    override val datetime_month_february: String get() = delegate.datetime_month_february

    override val datetime_month_january: String get() = delegate.datetime_month_january

    override val datetime_month_july: String get() = delegate.datetime_month_july

    override val datetime_month_june: String get() = delegate.datetime_month_june

    override val datetime_month_march: String get() = delegate.datetime_month_march

    override val datetime_month_may: String get() = delegate.datetime_month_may

    override val datetime_month_november: String get() = delegate.datetime_month_november

    override val datetime_month_october: String get() = delegate.datetime_month_october

    override val datetime_month_september: String get() = delegate.datetime_month_september

    /**
     * The short month names repeat the pattern of the full ones: twelve getters, each reading the
     * delegate on every access.
     */
    override val datetime_month_short_april: String get() = delegate.datetime_month_short_april

    override val datetime_month_short_august: String get() = delegate.datetime_month_short_august

    override val datetime_month_short_december: String get() = delegate.datetime_month_short_december

    override val datetime_month_short_february: String get() = delegate.datetime_month_short_february

    override val datetime_month_short_january: String get() = delegate.datetime_month_short_january

    override val datetime_month_short_july: String get() = delegate.datetime_month_short_july

    override val datetime_month_short_june: String get() = delegate.datetime_month_short_june

    override val datetime_month_short_march: String get() = delegate.datetime_month_short_march

    override val datetime_month_short_may: String get() = delegate.datetime_month_short_may

    override val datetime_month_short_november: String get() = delegate.datetime_month_short_november

    override val datetime_month_short_october: String get() = delegate.datetime_month_short_october

    /**
     * This is the last forwarded member, and any member added to StringRes needs a matching getter
     * here or Strings stops compiling.
     */
    override val datetime_month_short_september: String get() = delegate.datetime_month_short_september

    /**
     * Returns the fixed name "Strings" regardless of the delegate, so printing or logging this
     * object never reads any text from it.
     */
    override fun toString(): String = "Strings"

}
