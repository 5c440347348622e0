/*
 * An access-problems sheet whose first option resets the email and whose second contacts the help
 * center.
 */
package it.alriro.components

import android.content.Context

import it.alriro.R

class BottomSheetHelpOptionsDialog(context: Context) : BottomSheetGenericOptionsDialog(context) {

    override fun getTitle(): CharSequence = context.getString(R.string.access_problems)

    /**
     * super runs first so the views are bound before their texts are set.
     */
    override fun setupUiBehavior() {
        super.setupUiBehavior()

        optionOne.setText(R.string.reset_email)
        optionTwo.setText(R.string.contact_help_center)
    }

    /**
     * Returns this so the setters can be chained before show.
     */
    fun setOnResetEmailClicked(listener: () -> Unit): BottomSheetHelpOptionsDialog {
        onOptionOneClicked = listener
        return this
    }
    fun setOnHelpCenterClicked(listener: () -> Unit): BottomSheetHelpOptionsDialog {
        onOptionTwoClicked = listener
        return this
    }
}
