/*
 * Reads the stored valid access token and, on invalidation, wipes all app data, broadcasting an
 * unauthorized action only if a user was logged in.
 */
package it.alriro.networking

import it.alriro.Database
import it.alriro.utils.AppDataManager
import it.alriro.utils.sendBroadcastMessage
import org.koin.core.component.KoinComponent

class TokenProvider(
    private val database: Database,
    private val appDataManager: AppDataManager
) : KoinComponent {

    fun getAccessToken(): String? =
        database.tokenQueries
            .getValidAccessToken()
            .executeAsOneOrNull()?.token

    suspend fun invalidateAccessToken() {

        // Checked before clearing data so the broadcast reflects the state prior to the wipe.
        val isLogIn = (database.userQueries.loggedUser().
            executeAsOneOrNull() != null)

        appDataManager.clearAllAppData()
        if (isLogIn)
            sendBroadcastMessage(ACTION_UNAUTHORIZED)
    }

    companion object {
        const val ACTION_UNAUTHORIZED = "action.UNAUTHORIZED"
    }
}
