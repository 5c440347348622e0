/*
 * Shows error alert dialogs from activities and fragments. Every overload ends in the
 * title-and-message Activity version, which logs the error and shows a dialog with a single OK
 * button. The message-only overloads use the localized R.string.error title, and the fragment
 * overloads forward to their host activity.
 */
package it.alriro

import android.app.Activity
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import it.alriro.ui.UiGenericError

// ERROR
fun Activity.showErrorMessage(message: String, onDismiss: () -> Unit = {}) {
    val title = getString(R.string.error)
    showErrorMessage(title, message, onDismiss)
}

fun Activity.showErrorMessage(title: String, message: String, onDismiss: () -> Unit = {}) {
    Log.e("ErrorMessage", "title: $title | message: $message")
    // The dismiss listener fires for any dismissal, whether by the OK button, back press or an
    // outside tap, so onDismiss runs once the dialog closes.
    AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok) { di, _ -> di.dismiss() }
        .setOnDismissListener { onDismiss() }
        .show()
}

fun Activity.showErrorMessage(error: UiGenericError?, onDismiss: () -> Unit = {}) {
    // A null error shows no dialog, and onDismiss is never called.
    error?.let {
        showErrorMessage(it.title, it.message, onDismiss)
    }
}

fun Activity.showErrorMessage(messageResId: Int, onDismiss: () -> Unit = {}) {
    val message = getString(messageResId)
    showErrorMessage(message, onDismiss)
}

fun Fragment.showErrorMessage(message: String, onDismiss: () -> Unit = {}) {
    // requireActivity throws IllegalStateException if the fragment is not attached to an activity.
    requireActivity().showErrorMessage(message, onDismiss)
}

/**
 * Takes no onDismiss, so the default no-op is used.
 */
fun Fragment.showErrorMessage(error: UiGenericError?) {
    requireActivity().showErrorMessage(error)
}

fun Fragment.showErrorMessage(messageResId: Int, onDismiss: () -> Unit = {}) {
    requireActivity().showErrorMessage(messageResId, onDismiss)
}
