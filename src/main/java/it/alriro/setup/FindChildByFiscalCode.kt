/*
 * Shows a single text field for a fiscal code and passes its uppercased text to onConfirmClicked
 * when the keyboard's search action fires. onViewCreated binds the field before attaching its
 * listener. Reading fiscalCode before the view exists would touch an uninitialized lateinit field
 * and throw.
 */
package it.alriro.setup

import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import it.alriro.AppFragment
import it.alriro.R

class FindChildByFiscalCode : Fragment(), AppFragment {
    private lateinit var fiscalCodeInput: EditText
    /**
     * Defaults to a no-op, so confirming before a host assigns it has no effect.
     */
    var onConfirmClicked: (fiscalCode: String) -> Unit = {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_find_child_by_fiscal_code, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        setupUiBehavior()
    }

    private fun setupUiBehavior() {
        // Assigning a new array replaces any filters set in the layout rather than adding to them.
        fiscalCodeInput.filters = arrayOf(InputFilter.AllCaps())

        fiscalCodeInput.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                // Only the search action is consumed by returning true; every other action returns
                // false and keeps its default handling.
                android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH -> {
                    onConfirmClicked(fiscalCode)
                    true
                }
                else -> false
            }
        }
    }

    private fun bindViews(root: View) {
        fiscalCodeInput = root.findViewById(R.id.fiscal_code_input)
    }

    val fiscalCode: String
        get() = fiscalCodeInput.text?.toString().orEmpty().uppercase()

    companion object {
        fun newInstance(): Fragment = FindChildByFiscalCode()
    }
}
