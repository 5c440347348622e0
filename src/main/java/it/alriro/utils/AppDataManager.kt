/*
 * Wipes the app's local state on the IO dispatcher: it resets the notification badge, deletes the
 * push token, truncates the database tables, then clears the security and app settings.
 */
package it.alriro.utils

import com.pellalix.kmpnotifier.notification.NotifierManager
import it.alriro.Database
import it.alriro.viewmodel.support.AppSettings
import it.alriro.viewmodel.support.SecuritySettings
import it.alriro.viewmodel.support.updateNotificationBadgeCount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent

/**
 * Gestisce le operazioni di pulizia dei dati dell'applicazione.
 */
class AppDataManager(
    private val database: Database,
    private val appSettings: AppSettings,
    private val securitySettings: SecuritySettings
) : KoinComponent {

    /**
     * Erase all data inside the application.
     */
    suspend fun clearAllAppData() = withContext(Dispatchers.IO) {

        updateNotificationBadgeCount { 0 }

        NotifierManager.getPushNotifier().deleteMyToken()

        // Database first, then the settings; a step runs only if the calls before it did not
        // throw.
        database.userQueries.truncateAllTables()
        securitySettings.clear()
        appSettings.clear()
    }
}
