/*
 * Base for bottom-sheet dialogs that fill the whole screen. It fixes the height percentage at 1.0
 * and applies the full-screen theme both in onCreate and through getTheme. It also clears the
 * window's background, dim and elevation, so only the subclass layout is visible. Subclasses
 * supply the layout and view binding through BaseBottomSheetDialog.
 */
package it.alriro.components

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import it.alriro.R

abstract class FullScreenBottomSheetDialog(
    uiMode: UiMode = UiMode.Dark
) : BaseBottomSheetDialog(uiMode) {

    /**
     * final, so subclasses cannot make the sheet shorter than the screen.
     */
    final override val heightPercentage = 1.0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle must run before the dialog is created; getTheme returns the same style, so both
        // paths end up with one theme.
        setStyle(STYLE_NORMAL, R.style.FullScreenBottomSheetDialogTheme)
    }

    override fun getTheme(): Int {
        return R.style.FullScreenBottomSheetDialogTheme
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog: Dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Assigned back to attributes so the window applies the change; a dim amount of 0
            // leaves whatever is behind the sheet undarkened.
            attributes = attributes.apply { dimAmount = 0.0f }
            // Window.setElevation exists only from API 22 onward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                setElevation(0.0f)
            }
        }
        return dialog
    }

    /**
     * Dismisses every DialogFragment in the parent manager, this one included, also when the
     * host's state is already saved (a success page that closes itself in the background).
     */
    protected fun closeAllDialogFragments() {
        val fragments = parentFragmentManager.fragments
        fragments
            .filterIsInstance(DialogFragment::class.java)
            .forEach {
                it.dismissAllowingStateLoss()
            }
    }

}
