/*
 * Shows the settings hub, with a security row and a notifications row, each made clickable on both
 * the row and its subtitle. Security opens the in-app SettingsSecurityActivity. Notifications
 * leaves the app for the system settings page about this package, and the page it opens depends on
 * the Android version.
 */
package it.alriro.home.sidebar

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.TextView

import it.alriro.R
import it.alriro.components.BaseAuthenticatedActivity
import it.alriro.components.UiMode
import it.alriro.home.sidebar.security.SettingsSecurityActivity

class SettingsMainActivity : BaseAuthenticatedActivity(UiMode.Light) {

    // views
    private lateinit var securityOption: View
    private lateinit var securityOptionSubtitle: TextView
    private lateinit var notificationsOption: View
    private lateinit var notificationsOptionSubtitle: TextView

    // override
    override val layoutResId: Int = R.layout.activity_settings_main

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupUiBehavior()
    }

    override fun bindViews() {
        securityOption = findViewById(R.id.option_security)
        securityOptionSubtitle = findViewById(R.id.option_security_subtitle)
        notificationsOption = findViewById(R.id.option_notifications)
        notificationsOptionSubtitle = findViewById(R.id.option_notifications_subtitle)
    }

    /**
     * Each row and its subtitle get the same handler, so a tap anywhere on the option behaves the
     * same way.
     */
    private fun setupUiBehavior() {
        securityOption.setOnClickListener { onSecurityOptionClick() }
        securityOptionSubtitle.setOnClickListener { onSecurityOptionClick() }
        notificationsOption.setOnClickListener { onNotificationsOptionClick() }
        notificationsOptionSubtitle.setOnClickListener { onNotificationsOptionClick() }
    }

    private fun onSecurityOptionClick() {
        startActivity(Intent(this, SettingsSecurityActivity::class.java))
    }

    /**
     * On API 26 and above, the intent names the package through an extra. On older versions it
     * passes a "package:<name>" URI, because the per-app notification action is not available
     * there.
     */
    private fun onNotificationsOptionClick() {
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Open the **notifications** settings for this app.
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        } else {
            // Older devices: fall back to the generic app details page.
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:$packageName"))
        }
        // The flag is added to whichever intent was chosen, so the system settings screen is
        // launched in its own task.
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
