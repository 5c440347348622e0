/*
 * Lets the user request an appointment. On a first start it opens CalendarActivity to pick a date
 * and time, then shows that choice with the appointment type and a notes field, and sends the
 * request through a view model on confirm. The view model comes from Koin by a qualifier and is
 * built with the patient and content ids, so those fields must be set before the lazy viewModel is
 * first read. On a fresh start these values come from the intent, and after recreation from the
 * saved bundle, which onSaveInstanceState writes back.
 */
package it.alriro.calendar

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import it.alriro.R
import it.alriro.collectWhenStarted
import it.alriro.components.BaseAuthenticatedActivity
import it.alriro.components.ThemeConstraintLayout
import it.alriro.database.Identifier
import it.alriro.patientIdOrNull
import it.alriro.request.certificates.components.FormDataTextAreaComponent
import it.alriro.request.certificates.components.FormDataTextComponent
import it.alriro.showErrorMessage
import it.alriro.viewmodel.GenericAppointmentCalendarViewModel
import it.alriro.viewmodel.support.AppointmentRequestTemplate
import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.viewmodel.resolveViewModel
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

class RequestAppointmentActivity : BaseAuthenticatedActivity() {

    private lateinit var contentRoot: ThemeConstraintLayout
    private lateinit var appointmentTypeField: FormDataTextComponent
    private lateinit var dateTimeField: FormDataTextComponent
    private lateinit var notesField: FormDataTextAreaComponent

    private var viewModelQualifier: String = ""
    private var patientId: Identifier? = null
    private var contentId: String? = null
    private var selectedDateTime: String? = null
    /**
     * Saved in the bundle so the calendar opens automatically only once, not again after a
     * rotation or other recreation.
     */
    private var isFirstLaunch = true

    @OptIn(KoinInternalApi::class)
    private val viewModel: GenericAppointmentCalendarViewModel by lazy {
        // Resolution happens on first access, and the parameters lambda reads patientId and
        // contentId at that moment, so values assigned later never reach the view model.
        resolveViewModel(
            GenericAppointmentCalendarViewModel::class,
            viewModelStore,
            extras = defaultViewModelCreationExtras,
            qualifier = named(viewModelQualifier),
            scope = getKoinScope(),
            parameters = { parametersOf(patientId, contentId) },
        )
    }

    override val layoutResId = R.layout.activity_request_appointment

    private val startCalendarActivity = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { result ->
        when(result.resultCode) {
            RESULT_OK -> {
                // A successful pick with no readable date-time leaves the current selection and
                // field as they are.
                val dateTime = CalendarActivity.getResult(result.data)
                if (dateTime != null) {
                    setSelectedDateTime(dateTime)
                }
            }
            // Cancelling after an earlier pick, for example when the calendar was reopened by
            // touching the field, keeps the previous choice and stays on this screen.
            RESULT_CANCELED -> {
                // Nothing has been picked yet, so there is nothing to request
                if(selectedDateTime == null) {
                    finish()
                }
            }
            else -> {}
        }
    }

    private fun setSelectedDateTime(value: String?) {
        selectedDateTime = value
        // Calling viewModel here is what first resolves the view model, when nothing has read it
        // earlier.
        dateTimeField.populateViews(
            title = getString(R.string.date_and_time),
            value = viewModel.formatDateTime(value)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if(savedInstanceState != null) {
            // Uses the same keys as the intent extras, so the restored state matches what
            // getIntent supplied.
            viewModelQualifier = savedInstanceState.getString("extra.qualifierKey") ?: ""
            patientId = savedInstanceState.getString("extra.patient.id")
                ?.let { Identifier.deserialize(it) }
            contentId = savedInstanceState.getString("extra.content.id")
            // Must run after the qualifier and ids above are restored, because formatting the
            // value through viewModel can be the first access that builds it.
            setSelectedDateTime(savedInstanceState.getString(KEY_SELECTED_DATE_TIME))
            isFirstLaunch = savedInstanceState.getBoolean(KEY_IS_FIRST_LAUNCH)
        } else {
            viewModelQualifier = intent.getStringExtra("extra.qualifierKey") ?: ""
            patientId = Identifier.patientIdOrNull(intent)
            contentId = intent.getStringExtra("extra.content.id")
        }

        // After recreation the flag is restored as false, so the calendar is not relaunched. A
        // pending result still arrives through the launcher registered at construction.
        if(isFirstLaunch) {
            isFirstLaunch = false
            launchCalendarActivity()
        }

        setupUiBehavior()
        bindCollectors()
    }
    
    override fun bindViews() {
        contentRoot = findViewById(R.id.content_root)
        appointmentTypeField = findViewById(R.id.appointment_type_field)
        dateTimeField = findViewById(R.id.date_time_edit_text)
        notesField = findViewById(R.id.notes_edit_text)
    }

    private fun setupUiBehavior() {
        // Fills the date field from the restored value, or from null on a fresh start before any
        // pick.
        setSelectedDateTime(selectedDateTime)
        notesField.populateViews(
            title = getString(R.string.notes),
            value = null,
        )

        dateTimeField.onEditTextTouchUpListener {
            launchCalendarActivity()
        }

        contentRoot.setOnConfirmClicked {
            val notes = notesField.value
            // Only when the view model invokes this lambda is RESULT_OK returned to the caller and
            // the screen closed.
            viewModel.sendAppointmentRequest(selectedDateTime, notes) {
                setResult(RESULT_OK)
                finish()
            }
        }
    }

    private fun bindCollectors() {
        viewModel.currentTemplate.collectWhenStarted(this, ::onAppointmentTypeChanged)
        viewModel.genericError.collectWhenStarted(this) { message ->
            showErrorMessage(message)
        }
    }

    private fun onAppointmentTypeChanged(template: AppointmentRequestTemplate?) {
        appointmentTypeField.populateViews(
            title = getString(R.string.appointment_type),
            value = template?.typeLabel,
        )

        // With no appointment type, the field's touch listener is cleared. Otherwise an empty
        // listener is set, so touching it does nothing here.
        if (template?.appointmentType == null) {
            appointmentTypeField.onEditTextTouchUpListener(null)
        } else {
            appointmentTypeField.onEditTextTouchUpListener {}
        }
    }

    /**
     * Forwards only the qualifier and content id. The patient id is not passed to the calendar.
     */
    private fun launchCalendarActivity() {
        val intent = CalendarActivity.getIntent(
            context = this,
            viewModelQualifier = viewModelQualifier,
            contentId = contentId,
        )
        startCalendarActivity.launch(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("extra.qualifierKey", viewModelQualifier)
        outState.putString("extra.patient.id", patientId?.serialize() ?: "")
        outState.putString("extra.content.id", contentId)
        // A null selection is saved as null, and restoring it leaves the date field without a
        // value.
        outState.putString(KEY_SELECTED_DATE_TIME, selectedDateTime)
        outState.putBoolean(KEY_IS_FIRST_LAUNCH, isFirstLaunch)
    }

    companion object {
        private const val KEY_SELECTED_DATE_TIME = "extra.calendar.dateTime"
        private const val KEY_IS_FIRST_LAUNCH = "extra.firstLaunch"
        /**
         * Builds the intent whose extras onCreate reads on a fresh start. The patient id is stored
         * in serialized form, and a null id is stored as a null extra.
         */
        fun getIntent(
            context: Context,
            viewModelQualifier: String,
            patientId: Identifier?,
            contentId: String,
        ) = Intent(context, RequestAppointmentActivity::class.java)
            .putExtra("extra.qualifierKey", viewModelQualifier)
            .putExtra("extra.content.id", contentId)
            .putExtra("extra.patient.id", patientId?.serialize())
    }
}
