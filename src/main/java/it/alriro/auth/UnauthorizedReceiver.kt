/*
 * Listens for the in-process unauthorized broadcast and restarts the whole app process into
 * HomeActivity. The launch intent is tagged with the restart reason, so isUnauthorized can
 * recognise that launch afterwards. Broadcasts are only received between register and unregister
 * through LocalBroadcastManager.
 */
package it.alriro.auth

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.jakewharton.processphoenix.ProcessPhoenix
import it.alriro.home.HomeActivity
import it.alriro.networking.TokenProvider

class UnauthorizedReceiver : BroadcastReceiver() {

    companion object {

        /**
         * True only when the intent carries the reason extra that restartApplication sets; a null
         * intent gives false.
         */
        fun isUnauthorized(intent: Intent?): Boolean = intent?.getStringExtra("extra.restartReason") == TokenProvider.ACTION_UNAUTHORIZED

    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if(context == null) { return }
        if(intent == null) { return }
        // A null context or intent, or any other action, is ignored.
        when(intent.action) {
            TokenProvider.ACTION_UNAUTHORIZED -> restartApplication(context)
            else -> { }
        }
    }

    private fun restartApplication(context: Context) {
        val restartIntent = Intent(context, HomeActivity::class.java)
            .putExtra("extra.restartReason", TokenProvider.ACTION_UNAUTHORIZED)
        ProcessPhoenix.triggerRebirth(context, restartIntent)
    }

    fun register(context: Context) {
        val filter = IntentFilter()
        filter.addAction(TokenProvider.ACTION_UNAUTHORIZED)
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter)
    }

    fun unregister(context: Context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
    }

}
