/*
 * Collects the string keys for extras passed between screens, so sender and receiver use the same
 * key. Entries are grouped loosely by feature. The values mix two prefixes, "extra." and
 * "extras.", so a key must be taken from its constant and not rebuilt from the constant name.
 */
package it.alriro

object Extras {
    const val BARCODE = "extra.barcode"
    const val CALENDAR_DATE_TIME = "extra.calendar.dateTime"
    const val CERTIFICATE_ID = "extra.certificate.id"
    const val CONTENT_TYPE = "extra.content.type"
    const val CONTENT_ID = "extra.content.id"
    const val DRUG_ID = "extra.drug.id"
    const val EXTRA_DATA = "extra.extraData"
    const val FAQ_ANSWER = "extra.faq.answer"
    const val FAQ_QUESTION = "extra.faq.question"
    const val ICON = "extra.icon"
    /**
     * The key string drops the "is" in the constant name ("extra.firstLaunch").
     */
    const val IS_FIRST_LAUNCH = "extra.firstLaunch"
    const val IS_FROM_SIGNUP = "extra.isFromSignup"
    const val MESSAGE = "extra.message"
    const val INDEX = "extra.index"
    const val HELP_ORIGIN = "extra.help.origin"
    /**
     * The key path says prescription even though the constant is just QUANTITY.
     */
    const val QUANTITY = "extra.prescription.quantity"
    const val QUALIFIER = "extra.qualifierKey"
    const val RESTART_REASON = "extra.restartReason"
    const val SECTION = "extra.section"
    const val TIMEOUT = "extra.timeout"
    const val TITLE = "extra.title"
    const val VISIT_ID = "extra.visit.id"

    // Patient data
    const val PATIENT_NAME = "extra.patient.name"
    const val PATIENT_GENDER = "extra.patient.gender"
    const val PATIENT_ID = "extra.patient.id"

    /**
     * From here on the keys use the "extras." prefix, unlike the entries above.
     */
    const val PRIVACY_POLICY_READ_ONLY = "extras.privacyPolicy.readOnly"

    const val AUTH_IS_FROM_SMS = "extras.auth.isFromSms"
    const val AUTH_PIN_CODE = "extras.auth.pinCode"
    const val AUTH_INPUT_FOR_LOGIN = "extras.auth.inputForLogin"
    const val AUTH_BIOMETRIC_ENABLED = "extras.auth.biometricEnabled"
    const val AUTH_IS_DEEPLINK = "extras.auth.isDeeplink"
    const val AUTH_REDACTED_VALUE = "extras.auth.redactedValue"
    const val EMAIL = "extras.email"
    const val INITIAL_DATE = "extras.initialDate"

    // Attachment specific
    const val LOCAL_ATTACHMENT_MIME_TYPE = "extras.localAttachment.mimeType"
    const val LOCAL_ATTACHMENT_URI = "extras.localAttachment.uri"

    /**
     * Back to the "extra." prefix even though it sits after the "extras." block.
     */
    const val PHONE_NUMBER = "extra.phoneNumber"
}
