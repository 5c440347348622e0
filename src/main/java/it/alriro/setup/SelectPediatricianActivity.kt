/*
 * Lets the user pick a province and then a pediatrician, and confirm the choice through
 * SetupViewModel. Touching a field opens a picker dialog, and each field shows whatever the view
 * model's selectedProvince or selectedPediatrician flow emits. Nothing in this screen reads a
 * result from the dialogs. On confirm, the view model reports whether a practitioner already
 * existed, which decides between moving on to adding a child and closing the screen.
 */
package it.alriro.setup

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText

import androidx.appcompat.app.AlertDialog

import it.alriro.R
import it.alriro.collectWhenStarted
import it.alriro.components.BaseAuthenticatedActivity
import it.alriro.components.ThemeConstraintLayout
import it.alriro.components.overrideTouchUpListener
import it.alriro.showErrorMessage
import it.alriro.viewmodel.SetupViewModel

import org.koin.androidx.viewmodel.ext.android.viewModel

class SelectPediatricianActivity : BaseAuthenticatedActivity() {

    override val layoutResId: Int = R.layout.activity_select_pediatrician

    private lateinit var contentRoot: ThemeConstraintLayout
    private lateinit var provinceField: EditText
    private lateinit var pediatricianSurnameField: EditText
    /**
     * Resolved lazily through Koin, so the first access happens in bindCollectors or the confirm
     * handler.
     */
    private val setupViewModel by viewModel<SetupViewModel>()

    companion object {
        fun getIntent(context: Context): Intent {
            return Intent(context, SelectPediatricianActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both calls use the lateinit view fields, so they must run after super.onCreate, and
        // bindViews must have assigned those fields by then or access throws
        // UninitializedPropertyAccessException.
        setupUiBehavior()
        bindCollectors()
    }

    override fun bindViews() {
        contentRoot = findViewById(R.id.content_root)
        provinceField = findViewById(R.id.province_field)
        pediatricianSurnameField = findViewById(R.id.pediatrician_surname_field)
    }

    private fun setupUiBehavior() {
        provinceField.overrideTouchUpListener {
            openProvincePicker()
        }

        pediatricianSurnameField.overrideTouchUpListener {
            // A blank or null province blocks the pediatrician picker and shows a warning instead.
            if (provinceField.text.isNullOrBlank()) {
                AlertDialog.Builder(this)
                    .setTitle(R.string.warning)
                    .setMessage(R.string.fill_province_first)
                    .setPositiveButton(android.R.string.ok) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .show()

                // Drops focus so the surname field is not left active while the warning is shown.
                pediatricianSurnameField.clearFocus()

            } else {
                openPediatricianPicker()
            }
        }

        contentRoot.setOnConfirmClicked {
            // A false result starts AddChildActivity without calling finish, so this screen stays
            // on the back stack; a true result finishes it only after the dialog.
            setupViewModel.requestPractitionerChange { hasPractitioner ->
                if (!hasPractitioner) {
                    // continue the setup by adding a child
                    startActivity(AddChildActivity.getIntent(this))

                } else {
                    // otherwise warn about the successful change and close this screen
                    AlertDialog.Builder(this)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.pediatrician_changed_successfully)
                        .setPositiveButton(android.R.string.ok) { dialog, _ ->
                            dialog.dismiss()
                            // The screen closes only when OK is tapped, not when the dialog is
                            // dismissed any other way.
                            finish()
                        }
                        .show()
                }
            }
        }
    }

    private fun bindCollectors() {
        // input texts
        setupViewModel.selectedProvince.collectWhenStarted(this) { item ->
            provinceField.setText(item?.visibleLabel)
        }
        // A null item yields a null label, which empties the field.
        setupViewModel.selectedPediatrician.collectWhenStarted(this) { item ->
            pediatricianSurnameField.setText(item?.visibleLabel)
        }

        // errors
        setupViewModel.genericError.collectWhenStarted(this) { message ->
            showErrorMessage(message)
        }

        // dismiss button style
        setupViewModel.user.collectWhenStarted(this) { user ->
            if (user?.hasAttachedPatients == true) {
                // Only a user with attached patients gets a close button; a null user falls to
                // NONE.
                contentRoot.dismissButtonStyle = ThemeConstraintLayout.DismissButtonStyleEnum.CLOSE
            } else {
                contentRoot.dismissButtonStyle = ThemeConstraintLayout.DismissButtonStyleEnum.NONE
            }
        }
    }

    private fun openProvincePicker() {
        // The fragment manager is passed as a lambda rather than directly.
        SelectProvinceDialog.newInstance()
            .show { supportFragmentManager }
    }

    private fun openPediatricianPicker() {
        SelectPediatricianDialog.newInstance()
            .show { supportFragmentManager }
    }
}
