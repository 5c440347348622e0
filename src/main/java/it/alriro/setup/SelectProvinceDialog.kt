/*
 * Full-screen bottom sheet for picking a province. Typing narrows the adapter through
 * updateFilter, and a tap stores the province in the activity-scoped SetupViewModel. The list
 * comes from setupViewModel.provinceList. bindViews must run before setupUiBehavior, since both
 * views are lateinit.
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
import it.alriro.ui.UiSearchResultProvince
import it.alriro.viewmodel.SetupViewModel
import org.koin.androidx.viewmodel.ext.android.activityViewModel

/**
 * Lists the provinces, filtered by the typed text; choosing one selects it in the shared
 * SetupViewModel and closes the dialog.
 */
internal class SelectProvinceDialog : FullScreenBottomSheetDialog() {

    /**
     * Koin's activityViewModel shares this view model with other screens of the hosting activity.
     */
    private val setupViewModel by activityViewModel<SetupViewModel>()
    private val provinceAdapter = FilterableItemsAdapter<UiSearchResultProvince>()

    private lateinit var inputField: EditText
    private lateinit var provinceList: RecyclerView

    override val layoutResId: Int = R.layout.fragment_select_province

    companion object {
        private const val DIALOG_TAG = "tag.selectProvince"

        fun newInstance(): SelectProvinceDialog = SelectProvinceDialog()
    }

    override fun View.bindViews() {
        inputField = findViewById(R.id.input_field)
        provinceList = findViewById(R.id.province_list)
    }

    override fun setupUiBehavior() {
        provinceList.adapter = provinceAdapter
        // A null Editable is passed on as an empty filter string.
        inputField.doAfterTextChanged { provinceAdapter.updateFilter(it?.toString() ?: "") }
        provinceAdapter.setOnItemSelectedListener { province ->
            setupViewModel.setSelectedProvince(province)
            // Unlike the paediatrician dialog, dismiss runs right after the call, without waiting
            // for a callback.
            dismiss()
        }
    }

    override fun bindCollectors() {
        // Collection is registered before loadProvinceList is requested.
        setupViewModel.provinceList.collectWhenStarted(this, provinceAdapter::submitBaseList)
        setupViewModel.loadProvinceList()
    }

    fun show(fragmentManagerProvider: () -> FragmentManager) {
        // A throwing provider is caught and nothing is shown; otherwise the dialog is shown under
        // DIALOG_TAG.
        runCatching { fragmentManagerProvider() }.getOrNull()?.let { show(it, DIALOG_TAG) }
    }
}
