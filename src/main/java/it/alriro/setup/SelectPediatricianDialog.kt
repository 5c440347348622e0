/*
 * Binds an input field and a list, wires typing to the adapter's filter and item taps to the
 * shared SetupViewModel, and feeds the adapter from the view model's pediatrician list.
 * setupUiBehavior needs bindViews to have run first, because both views are lateinit and would
 * throw if read unset.
 */
package it.alriro.setup

import android.view.View
import android.widget.EditText
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import it.alriro.R
import it.alriro.collectWhenStarted
import it.alriro.components.FullScreenBottomSheetDialog
import it.alriro.ui.UiSearchResultPediatrician
import it.alriro.viewmodel.SetupViewModel
import org.koin.androidx.viewmodel.ext.android.activityViewModel

/**
 * Lists the paediatricians of the selected province, filtered by the typed text; choosing one
 * selects it in the shared SetupViewModel and closes the dialog once the selection is stored.
 */
internal class SelectPediatricianDialog : FullScreenBottomSheetDialog() {

    /**
     * activityViewModel scopes the view model to the hosting activity, so the selection is shared
     * with other screens there.
     */
    private val setupViewModel by activityViewModel<SetupViewModel>()
    private val pediatricianAdapter = FilterableItemsAdapter<UiSearchResultPediatrician>()

    private lateinit var inputField: EditText
    private lateinit var pediatricianList: RecyclerView

    override val layoutResId: Int = R.layout.fragment_select_pediatrician

    companion object {
        private const val DIALOG_TAG = "tag.selectPediatrician"

        fun newInstance(): SelectPediatricianDialog = SelectPediatricianDialog()
    }

    override fun View.bindViews() {
        inputField = findViewById(R.id.input_field)
        pediatricianList = findViewById(R.id.pediatrician_list)
    }

    override fun setupUiBehavior() {
        pediatricianList.adapter = pediatricianAdapter
        // A null Editable is passed on as an empty filter string.
        inputField.doAfterTextChanged { pediatricianAdapter.updateFilter(it?.toString() ?: "") }
        // dismiss is passed as a callback, so the dialog stays open until setSelectedPediatrician
        // invokes it.
        pediatricianAdapter.setOnItemSelectedListener { pediatrician ->
            setupViewModel.setSelectedPediatrician(pediatrician) { dismiss() }
        }
    }

    override fun bindCollectors() {
        // Nothing here asks for loading, so the list shows whatever
        // setupViewModel.pediatricianList provides.
        setupViewModel.pediatricianList.collectWhenStarted(this, pediatricianAdapter::submitBaseList)
    }

    fun show(fragmentManagerProvider: () -> FragmentManager) {
        // If the provider throws, runCatching absorbs the exception and the dialog is simply not
        // shown.
        runCatching { fragmentManagerProvider() }.getOrNull()?.let { show(it, DIALOG_TAG) }
    }
}
