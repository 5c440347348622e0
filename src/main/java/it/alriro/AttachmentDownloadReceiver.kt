/*
 * Listens on the in-process LocalBroadcastManager for attachment download broadcasts and passes
 * each attachment id and percentage to the constructor callback. Broadcasts arrive only between
 * register and unregister.
 */
package it.alriro

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager

class AttachmentDownloadReceiver(
    private val downloadStatus: (fileId: String, downloadStatus: Int) -> Unit
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.e("Attachment", "Received")
        context ?: return
        intent ?: return

        // A broadcast without an id is dropped. A missing percentage is reported as 0.
        val id = intent.getStringExtra("extra.attachment.id") ?: return
        val progress = intent.getIntExtra("extra.attachment.downloadPercentage", 0)

        downloadStatus(id, progress)
    }

    /**
     * The filter matches only this action string. The extra keys read in onReceive are literals,
     * not Extras constants.
     */
    fun register(context: Context) {
        val intentFilter = IntentFilter().apply {
            addAction("action.ATTACHMENT_DOWNLOAD")
        }

        LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter)
    }

    fun unregister(context: Context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
    }
}
