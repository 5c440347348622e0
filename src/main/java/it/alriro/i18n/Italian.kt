/*
 * Supplies the Italian text for the StringRes and DefaultTranslations contracts. Most members are
 * constant literals, set once when the object is built. Three members build text at call time:
 * calendar_event_title, version and default. default passes a block that runs against English to
 * the private provider and returns that provider's answer. The only mutable value is a local
 * variable inside calendar_event_title, so instances keep no changing state, and members can be
 * read in any order. The companion exposes the "it" identifier without needing an instance.
 */
package it.alriro.i18n

/**
 * Italian set of the app's strings. Strings not given here can still be looked up through
 * default, which hands the lookup to DefaultProvider.
 */
class Italian : StringRes, DefaultTranslations {
    /**
     * Each Italian instance creates its own provider, used only by default.
     */
    private val defaultProvider = DefaultProvider()

    /**
     * Builds the title from the appointment title plus an optional patient suffix. For example,
     * "Vaccinazione" with patient "Anna" gives "Vaccinazione per Anna", while a null patient
     * returns "Vaccinazione" unchanged. An empty, non-null name still passes the null check and
     * yields "Vaccinazione per " with a trailing space.
     */
    override fun calendar_event_title(
        appointmentTitle: String,
        patientName: String?
    ): String {
        // Parameters are read-only in Kotlin, so the title is copied into a local var before
        // anything is appended to it.
        var title = appointmentTitle
        if (patientName != null) {
            // String += builds a new String from the template and reassigns the local, and
            // appointmentTitle itself stays untouched.
            title += " per $patientName"
        }
        return title
    }

    /**
     * Unlike its capitalised neighbours, this value starts lowercase and is returned exactly as
     * written, with no case change made here.
     */
    override val certificate: String = "certificato"
    override val detail: String = "Dettaglio"
    override val error_security_code_empty: String = "Il nuovo PIN non può essere vuoto"

    override val drug_name: String = "Nome farmaco"
    override val invalid_phone_or_email: String = "Inserisci un numero di telefono o una mail valida"
    /**
     * This is a single literal, so the whole explanation reaches the caller as one string with no
     * line breaks.
     */
    override val error_connection_forbidden: String = "Impossibile contattare il sistema. Questo problema potrebbe essere causato da una VPN o una connessione con delle impostazioni particolari (ad esempio reti aziendali). Prova a collegarti ad una rete diversa."
    /**
     * The \n escape splits this message into two lines wherever the text is shown.
     */
    override val phone_number_not_linked_to_patient: String = "Il tuo account non è collegato a questo paziente.\nChiedi al tuo pediatra di aggiungere il tuo numero di telefono."

    override val reason: String = "Motivo"
    override val packages_number: String = "Numero confezioni"
    override val error_remove_security_response_wrong: String = "La risposta inserita non corrisponde"
    override val wrong_otp_inserted: String = "Il codice OTP inserito non è corretto"
    override val error_remove_security_empty_fields: String = "Inserire almeno un valore"
    override val error_remove_security_code_wrong: String = "Il PIN inserito non corrisponde"
    override val email_already_used: String = "Email già verificata o già in uso"
    override val fiscal_code: String = "Codice Fiscale"
    override val number: String = "Numero"

    override val missing_internet_connection: String = "Connessione internet assente o instabile."

    // Errors
    override val generic_error_title: String = "Errore"
    override val generic_error_message: String = "Si è verificato un errore"
    /**
     * The block has English as its receiver, so it can name any English member. Each call goes to
     * the same provider created with this instance, and its String result is returned without
     * change.
     */
    override fun default(block: English.() -> String): String =
        defaultProvider.default(block)

    override val generic_warning_title: String = "Attenzione"
    /**
     * Single quotes need no escaping inside a Kotlin double-quoted literal, so the apostrophe in
     * "l'accesso" is written directly.
     */
    override val session_expired: String = "La sessione è scaduta. Per favore, effettua nuovamente l'accesso."

    /**
     * The value is placed on the next line only for length and is still a plain constant.
     */
    override val find_patient_fill_all_fields: String =
        "È necessario compilare tutti i campi per poter proseguire"

    override val pediatrician_association_not_found: String = "Pediatra non trovato"

    override val today: String = "Oggi"

    override val tomorrow: String = "Domani"

    override val not_available: String = "Non disponibile"

    // Date and time
    override val datetime_day_monday: String = "Lunedì"

    override val datetime_day_tuesday: String = "Martedì"

    override val datetime_day_wednesday: String = "Mercoledì"

    override val datetime_day_thursday: String = "Giovedì"

    override val datetime_day_friday: String = "Venerdì"

    override val datetime_day_saturday: String = "Sabato"

    override val datetime_day_sunday: String = "Domenica"

    /**
     * The full month names are capitalised here, and any change of case is left to the caller.
     */
    override val datetime_month_january: String = "Gennaio"

    override val datetime_month_february: String = "Febbraio"

    override val datetime_month_march: String = "Marzo"

    override val datetime_month_april: String = "Aprile"

    override val datetime_month_may: String = "Maggio"

    override val datetime_month_june: String = "Giugno"

    override val datetime_month_july: String = "Luglio"

    override val datetime_month_august: String = "Agosto"

    override val datetime_month_september: String = "Settembre"

    override val datetime_month_october: String = "Ottobre"

    override val datetime_month_november: String = "Novembre"

    override val datetime_month_december: String = "Dicembre"

    /**
     * Each short month name is its Italian abbreviation, mostly three letters. "Mar" is both the
     * short and the leading part of the full March name.
     */
    override val datetime_month_short_january: String = "Gen"

    override val datetime_month_short_february: String = "Feb"

    override val datetime_month_short_march: String = "Mar"

    override val datetime_month_short_april: String = "Apr"

    override val datetime_month_short_may: String = "Mag"

    override val datetime_month_short_june: String = "Giu"

    override val datetime_month_short_july: String = "Lug"

    override val datetime_month_short_august: String = "Ago"

    override val datetime_month_short_september: String = "Set"

    override val datetime_month_short_october: String = "Ott"

    override val datetime_month_short_november: String = "Nov"

    override val datetime_month_short_december: String = "Dic"

    /**
     * The version text is inserted as given, so "2.1.0" becomes "Versione 2.1.0", and an empty
     * argument leaves a trailing space.
     */
    override fun version(version: String): String = "Versione $version"

    // Login view
    override val login_unregistered_email: String = "Email non registrata!"

    override val login_unregistered_email_message: String =
        "La mail inserita non risulta registrata, è necessario inserire il numero di telefono e associare la mail al tuo account."

    override val non_existent_phone_number: String =
        "Il numero di telefono inserito non risulta registrato nel nostro sistema. Il numero utilizzato deve essere registrato dal proprio pediatra per poter accedere al servizio"

    /**
     * This message asks for the number without a prefix, and the text alone does no check of the
     * number.
     */
    override val invalid_phone_remove_prefix: String =
        "Per favore inserisci il tuo numero di telefono senza prefisso"

    override val missing_name_surname_to_proceed: String =
        "Inserire il proprio nome e il proprio cognome per poter procedere"

    override val fiscal_code_invalid: String =
        "Codice fiscale non valido"

    override val invalid_phone: String = "Inserisci un numero di telefono valido"

    override val login_too_many_requests: String = "Tentativi esauriti"

    override val login_too_many_requests_message: String = "Hai eseguito troppi tentativi, riprova più tardi."

    // Appointment types
    override val appointment_type_health_balance: String =
        "Bilancio di salute"

    override val appointment_type_vaccination: String =
        "Vaccinazione"

    override val appointment_type_vaccination_campaign: String =
        "Vaccinazione antinfluenzale"

    override val appointment_type_generic: String =
        "Appuntamento generico"

    /**
     * Shares the error_ prefix used by the other failure messages in this block.
     */
    override val error_appointment_type_not_defined: String =
        "Impossibile caricare il calendario per la prenotazione."

    override val error_appointment_already_booked: String =
        "Impossibile completare la prenotazione: questo appuntamento risulta già prenotato."

    override val error_slot_not_available_anymore: String =
        "L'orario selezionato non è più disponibile. Per favore, seleziona un orario differente tra quelli disponibili."

    override val visit_or_exam: String =
        "Visita o esame"

    // Update
    override val update_available_mandatory: String =
        "Un aggiornamento obbligatorio per l'applicazione è disponibile. Si prega di aggiornare l'applicazione per continuare ad utilizzarla."

    override val update_available_optional: String =
        "Un aggiornamento per l'applicazione è disponibile. Vuoi aggiornare ora?"

    // Pin recovery
    override val pin_secret_question_1: String =
        "Qual è il nome del tuo primo animale domestico?"

    override val pin_secret_question_2: String =
        "Qual è il nome della tua città natale?"

    override val pin_secret_question_3: String =
        "Qual era il tuo soprannome da bambino/a?"

    override val pin_secret_question_4: String =
        "Qual è il nome della città in cui i tuoi genitori si sono conosciuti?"

    override val pin_secret_question_5: String =
        "Qual è il nome del tuo/a cugino/a più grande?"

    override val pin_secret_question_6: String =
        "Qual è il nome della prima scuola che hai frequentato?"

    /**
     * The text ends with the single ellipsis character rather than three separate dots.
     */
    override val pin_secret_question_custom: String =
        "Personalizza…"

    // Pediatrician association
    override val pediatrician_association_not_available: String =
        "Il pediatra selezionato non è disponibile su AlriRo"

    override val pediatrician_association_generic_error: String =
        "Impossibile associare il nuovo pediatra"

    override val pediatrician_association_children_not_associated: String =
        "Impossibile associare il nuovo pediatra: i figli non risultano associati al pediatra selezionato"

    override val email_already_linked_on_another_user: String =
        "Impossibile procedere. L'email inserita risulta collegata ad un numero di telefono differente. Se i dati inseriti risultano corretti, contattare l'assistenza."

    override val email_already_verified: String =
        "Questa email è già stata verificata."

    /**
     * This message both states the match and suggests next steps, so it is longer than the other
     * email errors.
     */
    override val email_phone_already_matching: String =
        "Questa email è già associata al numero di telefono inserito. Se non hai accesso a questa email o non ricevi il codice di conferma, prova ad utilizzarne una differente o contatta il supporto."

    override val other: String =
        "Altro"

    // Prescription
    override val prescription_reason_acute_illness: String =
        "Malattia acuta"

    override val prescription_reason_continuous_therapy: String =
        "Terapia continuativa"

    override val prescription_reason_ongoing_therapy: String =
        "Per completare terapia in corso"

    override val prescription_reason_symptomatic: String =
        "Per ridurre la sintomatologia"

    /**
     * This is placeholder text shown before any reason is chosen, not a reason value itself.
     */
    override val prescription_reason_not_selected: String =
        "Seleziona il motivo"

    override val prescription_reason_detail_hint_acute_illness: String =
        "Descrizione della malattia acuta"

    override val prescription_reason_detail_hint_symptomatic: String =
        "Descrivere i sintomi"

    override val prescription_reason_detail_hint_other: String =
        "Descrivere i motivi della richiesta"

    // Account Deletion
    override val account_deletion_wrong_phone_number: String =
        "Il numero di telefono inserito non è corretto"

    companion object {
        /**
         * Because ID is a compile-time constant in the companion, it reads as Italian.ID without
         * creating an instance or a provider.
         */
        const val ID: String = "it"
    }
}
