package it.alriro.updatechecker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import it.alriro.R

/**
 * Tells the user that a new version is available. The optional update can be dismissed; the
 * mandatory one can't, and it closes the app once the user goes to the update.
 */
object AppUpdateDialog {

    /**
     * Back and outside taps can't close this dialog, so the user can leave it only through the
     * store button.
     */
    fun showMandatoryUpdate(activity: Activity, message: String) {
        // A finishing activity can't show the dialog any more; the prompt is then skipped.
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle(R.string.app_update_available_title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                openStore(activity)
                // Runs after openStore, so the store is started first; then every activity of this
                // task closes and the old version can't go on.
                activity.finishAffinity()
            }
            .show()
    }

    fun showOptionalUpdate(activity: Activity, message: String) {
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle(R.string.app_update_available_title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> openStore(activity) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Opens the app's page in the store; nothing happens when no app can show it.
     */
    private fun openStore(activity: Activity) {
        runCatching {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${activity.packageName}"))
            )
        }
    }
}
