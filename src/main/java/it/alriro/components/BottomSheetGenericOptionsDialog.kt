/*
 * The base for bottom sheet dialogs with a title, two option rows and a close button. On each
 * call, show inflates a fresh layout, binds the shared views, lets subclasses bind extra views,
 * and then runs setupUiBehavior. Subclasses extend setupUiBehavior to set texts and visibility.
 * Each option click runs its callback, if there is one, and then dismisses the sheet.
 */
package it.alriro.components

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialog

import it.alriro.R

abstract class BottomSheetGenericOptionsDialog(
    protected val context: Context
) {

    private val bottomSheetDialog: BottomSheetDialog = BottomSheetDialog(context)

    private lateinit var titleView: TextView
    protected lateinit var optionOne: TextView
    protected lateinit var optionTwo: TextView
    private lateinit var closeButton: View

    private val layoutInflater = LayoutInflater.from(context)
    private var view: View? = null

    /**
     * These start as no-op lambdas; a null value means the click only dismisses the sheet.
     */
    protected var onOptionOneClicked: (() -> Unit)? = {}
    protected var onOptionTwoClicked: (() -> Unit)? = {}


    fun show() {
        onCreate()
        bottomSheetDialog.show()
    }

    /**
     * The order matters: setupUiBehavior reads the lateinit views, so binding must come first.
     */
    private fun onCreate() {
        setContentView(R.layout.bottom_sheet_content_options_dialog)
        view?.let {
            internalBindViews(it)
        }
        view?.let {
            it.bindViews()
        }

        setupUiBehavior()
    }

    private fun internalBindViews(rootView: View) {
        titleView = rootView.findViewById(R.id.title)
        closeButton = rootView.findViewById(R.id.close)
        optionOne = rootView.findViewById(R.id.option_one)
        optionTwo = rootView.findViewById(R.id.option_two)
    }

    open fun View.bindViews() {
    }

    open fun setupUiBehavior() {
        titleView.text = getTitle()
        // Clicks are debounced by 800 ms
        optionOne.setOnClickListener(800L) {
            onOptionOneClicked?.invoke()
            dismiss()
        }
        optionTwo.setOnClickListener(800L) {
            onOptionTwoClicked?.invoke()
            dismiss()
        }
        closeButton.setOnClickListener(800L) {
            dismiss()
        }
    }

    abstract fun getTitle(): CharSequence

    private fun setContentView(layoutResID: Int) {
        // Inflated without a parent, so the root view's layout attributes are not applied against
        // a container.
        view = layoutInflater.inflate(layoutResID, null)
        bottomSheetDialog.setContentView(view!!)

    }

    fun dismiss() {
        bottomSheetDialog.dismiss()
    }
}
