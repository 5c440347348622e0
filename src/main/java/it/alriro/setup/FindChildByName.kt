/*
 * Collects a surname and a name in two fields and passes both to onConfirmClicked when the search
 * action is pressed on the name field. The surname is passed first. onViewCreated binds both views
 * before attaching the listener. Reading surname or name earlier would hit uninitialized lateinit
 * fields.
 */
package it.alriro.setup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import it.alriro.AppFragment
import it.alriro.R

class FindChildByName : Fragment(), AppFragment {
    private lateinit var nameInput: EditText
    private lateinit var surnameInput: EditText
    /**
     * Arguments arrive as surname then name, the reverse of the field order in bindViews; the
     * default does nothing.
     */
    var onConfirmClicked: (surname: String, name: String) -> Unit = { _, _ -> }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_find_child_by_name, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        setupUiBehavior()
    }

    private fun bindViews(root: View) {
        surnameInput = root.findViewById(R.id.surname_input)
        nameInput = root.findViewById(R.id.name_input)
    }

    private fun setupUiBehavior() {
        // Only the name field has a listener, so pressing search while typing in the surname field
        // does not confirm.
        nameInput.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH -> {
                    onConfirmClicked(surname, name)
                    true
                }

                else -> false
            }
        }
    }

    val surname: String
        get() = surnameInput.text?.toString().orEmpty()

    val name: String
        get() = nameInput.text?.toString().orEmpty()

    companion object {
        fun newInstance(): Fragment = FindChildByName()
    }
}
