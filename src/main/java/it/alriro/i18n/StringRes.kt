/*
 * Declares every user-facing text the program reads, as read-only String properties plus two
 * functions that build text from arguments. An implementation must supply every value. Strings in
 * this package is one such implementation: it forwards each member to a StringRes taken from
 * Engine, so callers can hold either type. Adding a member here means every implementation,
 * Strings included, must add a matching override before the code compiles.
 */
package it.alriro.i18n

/**
 * Strings overrides each member under exactly the same snake_case name, so renaming one here means
 * renaming its override too.
 */
interface StringRes {
    val generic_warning_title: String

    val generic_error_title: String

    val generic_error_message: String

    /**
     * Unlike most members this is a function, because the text depends on the version argument; no
     * format for that argument is enforced here.
     */
    fun version(version: String): String

    val certificate: String

    val detail: String

    val number: String

    val not_available: String

    val reason: String

    val session_expired: String

    /**
     * patientName is nullable, so every implementation must produce a title both with and without
     * a patient name; appointmentTitle is never null.
     */
    fun calendar_event_title(
        appointmentTitle: String,
        patientName: String?,
    ): String

    val error_remove_security_empty_fields: String

    val error_remove_security_code_wrong: String

    val error_remove_security_response_wrong: String

    val error_security_code_empty: String

    val wrong_otp_inserted: String

    val account_deletion_wrong_phone_number: String

    val email_phone_already_matching: String

    /**
     * There are six numbered questions plus a custom entry, so a caller offering the choices has
     * seven texts to show.
     */
    val pin_secret_question_1: String

    val pin_secret_question_2: String

    val pin_secret_question_3: String

    val pin_secret_question_4: String

    val pin_secret_question_5: String

    val pin_secret_question_6: String

    val pin_secret_question_custom: String

    val invalid_phone_or_email: String

    val invalid_phone_remove_prefix: String

    val invalid_phone: String

    val fiscal_code_invalid: String

    val pediatrician_association_not_available: String

    val pediatrician_association_not_found: String

    val pediatrician_association_generic_error: String

    val non_existent_phone_number: String

    val fiscal_code: String

    val email_already_used: String

    val email_already_verified: String

    val phone_number_not_linked_to_patient: String

    val pediatrician_association_children_not_associated: String

    val drug_name: String

    val packages_number: String

    val email_already_linked_on_another_user: String

    val login_unregistered_email: String

    val login_unregistered_email_message: String

    val login_too_many_requests: String

    val login_too_many_requests_message: String

    val update_available_mandatory: String

    val update_available_optional: String

    val appointment_type_health_balance: String

    val appointment_type_generic: String

    val appointment_type_vaccination: String

    val appointment_type_vaccination_campaign: String

    val error_appointment_type_not_defined: String

    val find_patient_fill_all_fields: String

    val missing_name_surname_to_proceed: String

    val missing_internet_connection: String

    val error_appointment_already_booked: String

    val error_slot_not_available_anymore: String

    val error_connection_forbidden: String

    val other: String

    val visit_or_exam: String

    /**
     * Five prescription reason texts follow, including one for when no reason is selected, but
     * detail hints are declared only for other, symptomatic and acute illness.
     */
    val prescription_reason_symptomatic: String

    val prescription_reason_continuous_therapy: String

    val prescription_reason_acute_illness: String

    val prescription_reason_ongoing_therapy: String

    val prescription_reason_not_selected: String

    val prescription_reason_detail_hint_other: String

    val prescription_reason_detail_hint_symptomatic: String

    val prescription_reason_detail_hint_acute_illness: String

    val today: String

    val tomorrow: String

    /**
     * Each of the seven day names, Monday first, is a separate property rather than an indexed
     * list, so mapping a day number to its text happens outside this interface.
     */
    val datetime_day_monday: String

    val datetime_day_tuesday: String

    val datetime_day_wednesday: String

    val datetime_day_thursday: String

    val datetime_day_friday: String

    val datetime_day_saturday: String

    val datetime_day_sunday: String

    /**
     * Month names are declared in alphabetical order, not calendar order, and nothing here ties a
     * property to a month number.
     */
    val datetime_month_april: String

    val datetime_month_august: String

    val datetime_month_december: String

    val datetime_month_february: String

    val datetime_month_january: String

    val datetime_month_july: String

    val datetime_month_june: String

    val datetime_month_march: String

    val datetime_month_may: String

    val datetime_month_november: String

    val datetime_month_october: String

    val datetime_month_september: String

    /**
     * The short month forms match the full ones above one for one, in the same alphabetical order,
     * twelve in each set.
     */
    val datetime_month_short_april: String

    val datetime_month_short_august: String

    val datetime_month_short_december: String

    val datetime_month_short_february: String

    val datetime_month_short_january: String

    val datetime_month_short_july: String

    val datetime_month_short_june: String

    val datetime_month_short_march: String

    val datetime_month_short_may: String

    val datetime_month_short_november: String

    val datetime_month_short_october: String

    val datetime_month_short_september: String
}
