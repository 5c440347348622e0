/*
 * Base for full-screen request dialogs; subclasses give it a fragment tag and a layout. It reads
 * the patient id from the fragment arguments, gets a RequestsViewModel built with that id and
 * starts loading request history when it is created. Once the view exists it binds content_root
 * and keeps it padded above the soft keyboard. Subclasses call onRequestCompleted after sending,
 * which closes open dialogs and shows a success page.
 */
package it.alriro.request

import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.FragmentManager
import it.alriro.R
import it.alriro.components.FullScreenBottomSheetDialog
import it.alriro.components.SuccessPage
import it.alriro.components.ThemeConstraintLayout
import it.alriro.database.Identifier
import it.alriro.patientId
import it.alriro.viewmodel.RequestsViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

abstract class BaseRequestDialog(
    private val tag: String,
    @LayoutRes override val layoutResId: Int
) : FullScreenBottomSheetDialog() {

    /**
     * Resolved on first access; requireArguments throws if the fragment has no arguments, so they
     * must be set before onCreate.
     */
    protected val patientId: Identifier by lazy {
        Identifier.patientId(requireArguments())
    }

    protected val requestViewModel: RequestsViewModel by viewModel {
        parametersOf(patientId)
    }

    protected lateinit var contentRoot: ThemeConstraintLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reaching the view model here forces both lazy properties, so the history fetch starts
        // before the view is built.
        requestViewModel.fetchRequestsHistory()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        contentRoot = view.findViewById(R.id.content_root)
        setupImeInsetResizing(contentRoot)
        super.onViewCreated(view, savedInstanceState)
    }

    fun show(supportFragmentManager: FragmentManager) {
        show(supportFragmentManager, tag)
    }

    fun onRequestCompleted() {
        closeAllDialogFragments()
        SuccessPage.newInstance(
            title = getString(R.string.request_sent),
            message = getString(R.string.request_sent_message)
        ).show(parentFragmentManager)
    }

    // Keeps the view padded above the keyboard while it is visible.
    private fun setupImeInsetResizing(view: View) {
        // Captured once, so hiding the keyboard restores the layout's own padding. The keyboard
        // inset replaces this value rather than adding to it: a base of 16 with a 900 keyboard
        // gives 900, then 16 again.
        val baseBottomPadding = view.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, windowInsets ->
            if (windowInsets.isVisible(WindowInsetsCompat.Type.ime())) {
                val imeBottom = windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom
                v.updatePadding(bottom = imeBottom)
                (v as? ThemeConstraintLayout)?.onKeyboardVisible(true)
                // Consumed so that descendants receive no further insets while the keyboard shows;
                // otherwise the insets pass through unchanged.
                WindowInsetsCompat.CONSUMED
            } else {
                v.updatePadding(bottom = baseBottomPadding)
                (v as? ThemeConstraintLayout)?.onKeyboardVisible(false)
                windowInsets
            }
        }
    }

}
