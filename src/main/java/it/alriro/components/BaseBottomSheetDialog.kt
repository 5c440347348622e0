package it.alriro.components

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import it.alriro.AppFragment

/**
 * Dialog base per tutti i bottom sheet dell'app.
 *
 * Configura automaticamente:
 * - Altezza del dialog basata su `heightPercentage`
 * - Tema della finestra in base a `uiMode`
 */
abstract class BaseBottomSheetDialog(
    private val uiMode: UiMode
) : BottomSheetDialogFragment(), AppFragment {

    /** Altezza del bottom sheet come percentuale della finestra (es. 0.9f = 90%) */
    protected abstract val heightPercentage: Float

    /** Risorsa layout da inflare (es. R.layout.dialog_example) */
    protected abstract val layoutResId: Int

    /**
     * Final so subclasses provide only layoutResId; inflation is done without attaching to the
     * container.
     */
    final override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(layoutResId, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.bindViews()
        // Runs after bindViews and before setupUiBehavior, so subclass UI setup sees the sheet
        // behavior already configured.
        setupDialog() // Apply bottom sheet specific configurations
        setupUiBehavior() // Apply additional UI behavior configurations
        bindCollectors()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply { 
            window?.let {
                it.applyTheme(uiMode)
                ViewCompat.setOnApplyWindowInsetsListener(it.decorView) { v, insets ->
                    val rootView = view ?: return@setOnApplyWindowInsetsListener WindowInsetsCompat.CONSUMED
                    if (insets.isVisible(WindowInsetsCompat.Type.ime())) {
                        val imeBottomInset = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
                        rootView.setPadding(rootView.paddingLeft, rootView.paddingTop, rootView.paddingRight, imeBottomInset)
                        (rootView as? ThemeConstraintLayout)?.onKeyboardVisible(true)
                    } else {
                        rootView.setPadding(rootView.paddingLeft, rootView.paddingTop, rootView.paddingRight, 0)
                        (rootView as? ThemeConstraintLayout)?.onKeyboardVisible(false)
                    }
                    // Insets are consumed here so child views do not apply the IME inset a second
                    // time.
                    WindowInsetsCompat.CONSUMED
                }
            }
        }
    }

    /**
     * All'apertura del dialog imposta l'altezza del bottom sheet in base a `heightPercentage`
     * e configura il comportamento del bottom sheet
     */
    private fun setupDialog() {
        val dialog = dialog as? BottomSheetDialog ?: return
        dialog.setOnShowListener {
            fun setupLayout() {
                this@BaseBottomSheetDialog.dialog
                    ?.findViewById<ViewGroup>(R.id.design_bottom_sheet)
                    ?.let { sheet ->
                        setupFullHeight(sheet)
                    }
            }
            // Without a dialog the layout is retried once after 100 ms; if the view is also gone,
            // nothing is resized.
            if (this@BaseBottomSheetDialog.dialog != null) {
                setupLayout()
            } else {
                view?.postDelayed({
                    setupLayout()
                }, 100)
            }
        }
    }

    /**
     * Ottiene l'altezza della finestra dallo schermo
     */
    private val windowHeight: Int
        get() {
            // Falls back to the display height, then to 1000 px, when the decor view or context is
            // not available.
            return dialog?.window?.decorView?.measuredHeight 
                ?: context?.resources?.displayMetrics?.heightPixels 
                ?: 1000
        }

    /**
     * Imposta l'altezza del foglio come percentuale della finestra e configura il comportamento del sheet
     */
    private fun setupFullHeight(sheet: ViewGroup) {
        val behavior = BottomSheetBehavior.from<View>(sheet)
        // For example a 2000 px window with heightPercentage 0.9 gives a 1800 px sheet.
        val peekHeight = (windowHeight * heightPercentage).toInt()
        sheet.layoutParams = sheet.layoutParams.apply { height = peekHeight }
        setupBottomSheetBehavior()
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * Configura il comportamento del bottom sheet
     */
    private fun setupBottomSheetBehavior() {
        val dialog = dialog as? BottomSheetDialog ?: return
        dialog.behavior.apply {
            // With fitToContents off and dragging disabled, the sheet stays at the height set here
            // instead of following its content.
            this.isFitToContents = false
            this.isDraggable = false
            this.peekHeight = (windowHeight * heightPercentage).toInt()
            // Offset from the top is the remaining share: 2000 px at 0.9 gives 200 px, matching
            // the 1800 px sheet height.
            this.expandedOffset = (windowHeight * (1 - heightPercentage)).toInt()
        }
    }

    protected open fun View.bindViews() {}

    /**
     * Override per eseguire configurazioni aggiuntive del comportamento UI dopo il setup del bottom sheet.
     * Il metodo viene chiamato dopo `setupDialog()`.
     */
    protected open fun setupUiBehavior() {}

    protected open fun bindCollectors() {}

    final override fun onStart() {
        super.onStart()
        // Final so interaction tracking for this dialog is always installed when it starts.
        interceptUserInteraction()
    }

}
