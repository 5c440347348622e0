/*
 * Supplies the English text for the strings declared by StringRes, as fixed literal properties
 * plus two functions that build text from their arguments. Engine hands out an instance when the
 * shared locale matches ID and for any language it does not recognise. Default.kt keeps one
 * instance that DefaultProvider runs fallback lambdas against. Every property is set once at
 * construction and never reassigned, so an instance holds no state that changes.
 */
package it.alriro.i18n

class English : StringRes {
  /**
   * The message covers all fields at once and does not name the field that is empty.
   */
  override val find_patient_fill_all_fields: String = "It is mandatory to fill all fields to proceed"
  override val invalid_phone: String = "Insert a valid phone number"
  override val login_unregistered_email: String = "Unregistered mail!"
  /**
   * The literal is split with + across two lines, and the space that opens the second part keeps
   * "with" and "your" apart in the joined text.
   */
  override val login_unregistered_email_message: String = "The entered email is not registered, you need to enter the phone number and associate the email with" +
      " your account"
  override val login_too_many_requests: String = "Attempts exhausted"
  override val login_too_many_requests_message: String = "You have made too many attempts, please try again later"
  override val wrong_otp_inserted: String = "The OTP code is incorrect"
  override val missing_name_surname_to_proceed: String = "Insert your name and surname in order to proceed"
  override val fiscal_code: String = "Fiscal code"
  override val fiscal_code_invalid: String = "Invalid fiscal code"
  override val invalid_phone_or_email: String = "Insert a valid phone number or email"
  override val non_existent_phone_number: String =
    "The phone number you entered is not registered in our system. The number used must be registered by your pediatrician in order to access the service"
  /**
   * The embedded \n breaks the message into two lines wherever line breaks are shown, putting the
   * request about the pediatrician on its own line.
   */
  override val phone_number_not_linked_to_patient: String = "Your account is not linked to this patient.\nAsk your pediatrician to add your phone number."
  override val account_deletion_wrong_phone_number: String = "The phone number you entered is incorrect"
  override val session_expired: String = "Session expired. Please, login again."
  override val error_remove_security_empty_fields: String = "Insert at least one value"
  override val error_remove_security_code_wrong: String = "Inserted wrong PIN"
  override val error_remove_security_response_wrong: String = "Inserted wrong response"
  /**
   * Six preset security questions numbered 1 to 6, with a custom entry after them. The number is
   * part of each property name, so adding a question means adding a property to StringRes and to
   * every class that implements it, such as Italian.
   */
  override val pin_secret_question_1: String = "What is the name of your first pet?"
  override val pin_secret_question_2: String = "What is the name of your hometown?"
  override val pin_secret_question_3: String = "What was your childhood nickname?"
  override val pin_secret_question_4: String = "What is the name of the city where your parents met?"
  override val pin_secret_question_5: String = "What is the name of your oldest cousin?"
  override val pin_secret_question_6: String = "What is the name of the first school you attended?"
  override val pin_secret_question_custom: String = "Customize..."
  override val error_security_code_empty: String = "New PIN code cannot be blank"
  /**
   * The two literals are joined with +, and the first ends with a space so that its last sentence
   * and "Try connecting..." do not run together.
   */
  override val error_connection_forbidden: String =
    "Unable to contact the system. This issue could be caused by a VPN or a connection with specific settings (e.g., corporate networks). " +
        "Try connecting to a different network."
  override val pediatrician_association_generic_error: String = "Cannot associate the new pediatrician"
  override val pediatrician_association_not_available: String = "Selected pediatrician is not available on AlriRo"
  override val pediatrician_association_children_not_associated: String =
    "Unable to associate the new pediatrician: the children are not associated with the selected pediatrician"
  override val pediatrician_association_not_found: String = "Pediatrician not found"
  override val email_already_used: String = "Email already verified or already used"
  override val email_already_linked_on_another_user: String =
    "Unable to proceed. The email entered is linked to a different phone number. If the entered data is correct, contact the support."
  override val email_already_verified: String = "This email is already verified."
  override val generic_error_message: String = "An error occurred"
  override val generic_warning_title: String = "Warning"
  override val generic_error_title: String = "Error"
  override val missing_internet_connection: String = "Internet connection is missing or unstable."
  override val error_appointment_already_booked: String = "Cannot complete this booking: the appointment has been already booked"
  override val error_slot_not_available_anymore: String = "Selected time slot is not available anymore. Please, " +
      "select another time slot within those available."
  override val error_appointment_type_not_defined: String = "Cannot load appointments calendar."
  override val detail: String = "Detail"
  override val drug_name: String = "Drug name"
  override val packages_number: String = "Packages number"
  override val today: String = "Today"
  override val tomorrow: String = "Tomorrow"
  override val other: String = "Other"
  override val reason: String = "Reason"
  override val visit_or_exam: String = "Visit or exam"
  override val number: String = "Number"
  /**
   * Unlike the labels around it, this one starts with a lower-case letter, which matters wherever
   * it is shown at the start of a line.
   */
  override val certificate: String = "certificate"
  override val not_available: String = "Not available"
  override val appointment_type_health_balance: String = "Health balance"
  override val appointment_type_vaccination: String = "Vaccination"
  /**
   * The campaign type is worded as flu vaccination specifically, while
   * appointment_type_vaccination above stays generic.
   */
  override val appointment_type_vaccination_campaign: String = "Flu vaccination"
  override val appointment_type_generic: String = "Generic appointment"
  /**
   * The first literal ends with ". " so the second sentence starts after a space once the two
   * parts are joined.
   */
  override val email_phone_already_matching: String = "This email is already associated with the phone number you entered. " +
      "If you don't have access to this email or you don't receive the confirmation code, try using a different one or contact the support."
  override val prescription_reason_acute_illness: String = "Acute illness"
  override val prescription_reason_symptomatic: String = "To reduce symptoms"
  override val prescription_reason_ongoing_therapy: String = "To complete ongoing therapy"
  override val prescription_reason_continuous_therapy: String = "Continuous Therapy"
  override val prescription_reason_not_selected: String = "Select the reason"
  override val prescription_reason_detail_hint_acute_illness: String = "Acute illness description"
  override val prescription_reason_detail_hint_symptomatic: String = "Describe symptoms"
  override val prescription_reason_detail_hint_other: String = "Describe the reasons for the request"
  /**
   * Full weekday names, Monday first. They are separate properties rather than a list, so any
   * ordering comes only from how callers choose among them.
   */
  override val datetime_day_monday: String = "Monday"
  override val datetime_day_tuesday: String = "Tuesday"
  override val datetime_day_wednesday: String = "Wednesday"
  override val datetime_day_thursday: String = "Thursday"
  override val datetime_day_friday: String = "Friday"
  override val datetime_day_saturday: String = "Saturday"
  override val datetime_day_sunday: String = "Sunday"
  override val datetime_month_january: String = "January"
  override val datetime_month_february: String = "February"
  override val datetime_month_march: String = "March"
  override val datetime_month_april: String = "April"
  override val datetime_month_may: String = "May"
  override val datetime_month_june: String = "June"
  override val datetime_month_july: String = "July"
  override val datetime_month_august: String = "August"
  override val datetime_month_september: String = "September"
  override val datetime_month_october: String = "October"
  override val datetime_month_november: String = "November"
  override val datetime_month_december: String = "December"
  /**
   * Three-letter month abbreviations. May is the same as its full name because the full name
   * already has three letters.
   */
  override val datetime_month_short_january: String = "Jan"
  override val datetime_month_short_february: String = "Feb"
  override val datetime_month_short_march: String = "Mar"
  override val datetime_month_short_april: String = "Apr"
  override val datetime_month_short_may: String = "May"
  override val datetime_month_short_june: String = "Jun"
  override val datetime_month_short_july: String = "Jul"
  override val datetime_month_short_august: String = "Aug"
  override val datetime_month_short_september: String = "Sep"
  override val datetime_month_short_october: String = "Oct"
  override val datetime_month_short_november: String = "Nov"
  override val datetime_month_short_december: String = "Dec"
  override val invalid_phone_remove_prefix: String = "Please insert your phone number without the prefix"
  /**
   * Appends " for " and the name only when patientName is not null. For example, ("Vaccination",
   * "Alex") gives "Vaccination for Alex". With ("Vaccination", null), run returns null, orEmpty
   * turns that into "", and the title is just "Vaccination". An empty but non-null name still adds
   * the suffix, giving "Vaccination for ".
   */
  override fun calendar_event_title(appointmentTitle: String, patientName: String?): String = "$appointmentTitle${patientName?.run { " for $this" }.orEmpty()}"
  /**
   * Puts "Version " in front of the argument exactly as it is passed, so a string v becomes
   * "Version v" with no formatting or checks.
   */
  override fun version(version: String): String = "Version $version"

  /**
   * The optional prompt is phrased as a yes/no question. The mandatory one below asks for an
   * update in order to keep using the app.
   */
  override val update_available_optional: String =
      "An update for the application is available. Would you like to update it now?"
  override val update_available_mandatory: String =
      "A mandatory update for the application is available. Please update the application to continue using it."

  /**
   * Engine compares ID with SharedLocale.language. "en" selects this class, and Engine also falls
   * back to this class for any code that matches neither this ID nor Italian.ID.
   */
  companion object {
    const val ID = "en"
  }
}
