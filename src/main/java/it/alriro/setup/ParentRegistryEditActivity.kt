/*
 * Lets a signed-in user edit the parent's name, surname and fiscal code. onCreate wires the
 * confirm action and starts collecting the view model's user and error flows, then calls
 * fetchUser. The loaded profile fills the fields through onUserProfileChanged. Confirming reads
 * the three fields and hands them to SetupViewModel.saveUserInfo. Its completion callback shows a
 * success dialog, and dismissing that dialog closes the activity.
 */
package it.alriro.setup

import android.os.Bundle
import android.text.InputFilter
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import it.alriro.R
import it.alriro.collectWhenStarted
import it.alriro.components.BaseAuthenticatedActivity
import it.alriro.components.ThemeConstraintLayout
import it.alriro.components.UiMode
import it.alriro.showErrorMessage
import it.alriro.ui.UiUser
import it.alriro.viewmodel.SetupViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class ParentRegistryEditActivity : BaseAuthenticatedActivity(UiMode.Light) {
    override val layoutResId: Int = R.layout.activity_parent_registry_edit

    private val setupViewModel: SetupViewModel by viewModel()

    private lateinit var contentRoot: ThemeConstraintLayout
    private lateinit var parentNameField: EditText
    private lateinit var parentSurnameField: EditText
    private lateinit var fiscalCodeField: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupUiBehavior()
        bindCollectors()
        // Returns nothing; the fetched profile reaches the screen only through the user flow
        // collected above.
        setupViewModel.fetchUser()
    }

    override fun bindViews() {
        contentRoot = findViewById(R.id.content_root)
        parentNameField = findViewById(R.id.parent_name_field)
        parentSurnameField = findViewById(R.id.parent_surname_field)
        fiscalCodeField = findViewById(R.id.fiscal_code_field)
    }

    private fun setupUiBehavior() {
        fiscalCodeField.filters = arrayOf(InputFilter.AllCaps())
        contentRoot.setOnConfirmClicked { saveUserInfo() }
    }

    private fun bindCollectors() {
        setupViewModel.user.collectWhenStarted(this, ::onUserProfileChanged)
        setupViewModel.genericError.collectWhenStarted(this) { showErrorMessage(it) }
    }

    /**
     * A null user, or any null property, clears the matching field, since setText with null shows
     * empty text.
     */
    private fun onUserProfileChanged(user: UiUser?) {
        parentNameField.setText(user?.name)
        parentSurnameField.setText(user?.surname)
        fiscalCodeField.setText(user?.fiscalCode)
    }


    private fun saveUserInfo() {
        // Null editable text becomes an empty string, so the view model always receives three
        // non-null strings. No trimming or validation happens here.
        val parentName = parentNameField.text?.toString() ?: ""
        val parentSurname = parentSurnameField.text?.toString() ?: ""
        val fiscalCode = fiscalCodeField.text?.toString() ?: ""

        // The trailing lambda is handed to the view model, which decides whether and when to run
        // it. Here it only opens the success dialog.
        setupViewModel.saveUserInfo(parentName, parentSurname, fiscalCode) {
            onUserInfoSaved()
        }
    }

    private fun onUserInfoSaved() {
        AlertDialog.Builder(this)
            .setTitle(R.string.success)
            .setMessage(R.string.user_info_saved_message)
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                dialog.dismiss()
            }
            .setOnDismissListener {
                // OK, back and tapping outside all dismiss the dialog, so the activity finishes
                // whichever way the dialog is closed.
                finish()
            }
            .show()
    }
}
