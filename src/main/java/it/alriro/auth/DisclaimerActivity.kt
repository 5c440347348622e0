/*
 * Shows the disclaimer screen in dark UI mode. When its confirm button is tapped, it opens
 * LoginActivity and finishes itself, so the disclaimer is not left on the back stack.
 */
package it.alriro.auth

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View

import it.alriro.R
import it.alriro.components.BaseActivity
import it.alriro.components.UiMode

class DisclaimerActivity : BaseActivity(uiMode = UiMode.Dark) {

    private lateinit var confirmButton: View

    override val layoutResId: Int = R.layout.activity_disclaimer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // confirmButton must already be bound here, otherwise the lateinit access throws.
        setupUiBehavior()
    }

    override fun bindViews() {
        super.bindViews()
        confirmButton = findViewById(R.id.confirm_button)
    }

    private fun setupUiBehavior() {
        confirmButton.setOnClickListener {
            goToLoginPage()
        }
    }

    // Switch screens without transition animations
    private fun goToLoginPage() {
        startActivity(Intent(this, LoginActivity::class.java))
        // From API 34 the per-activity transition override is used, and older versions fall back
        // to overridePendingTransition; zero resources disable the animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(
                Activity.OVERRIDE_TRANSITION_OPEN,
                0,
                0
            )
        } else {
            overridePendingTransition(0, 0)
        }
        finish()
        // The close override after finish() removes the exit animation as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(
                Activity.OVERRIDE_TRANSITION_CLOSE,
                0,
                0
            )
        } else {
            overridePendingTransition(0, 0)
        }
    }
}
