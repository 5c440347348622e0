/*
 * Base screen that hosts one fragment under a shared header. onCreate sets up insets and back
 * handling, and adds the fragment from createFragment only on a fresh start. It then passes any
 * "extra.content.id" from the launch intent to HomeContentsFragment instances once fragments are
 * available. Subclasses provide the fragment and style the header in setupHeader, which bindViews
 * calls with the header views.
 */
package it.alriro.home

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.annotation.LayoutRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentOnAttachListener
import androidx.fragment.app.commit
import it.alriro.R
import it.alriro.whenFragmentAvailable
import it.alriro.components.BaseAuthenticatedActivity
import it.alriro.components.UiMode
import it.alriro.components.setOnClickListener

abstract class HomeContentsActivity : BaseAuthenticatedActivity(
    UiMode.HalfLight
) {

    @get:LayoutRes
    override val layoutResId: Int = R.layout.activity_home_contents

    private lateinit var topBackground: ConstraintLayout
    private lateinit var topIcon: ImageView
    private lateinit var backButton: View

    /**
     * Listeners returned by whenFragmentAvailable, kept so onPause can unregister them from
     * supportFragmentManager. A null return is not stored.
     */
    private val fragmentAttachListeners = mutableListOf<FragmentOnAttachListener>()

    /**
     * As the task root, back opens HomeActivity and finishes this one, so the user is not left
     * without an activity.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (isTaskRoot) {
                startActivity(Intent(this@HomeContentsActivity, HomeActivity::class.java))
                finish()
            } else {
                // Another activity is below this one in the task, so finishing with the exit
                // transition is enough.
                finishAfterTransition()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setupUiBehavior uses backButton, so bindViews must already have run during
        // super.onCreate.
        setupUiBehavior()

        // After recreation the fragment manager restores the fragment itself, and replacing it
        // would throw away that fragment's state.
        if (savedInstanceState == null) {
            supportFragmentManager.commit {
                replace(
                    R.id.fragment_container,
                    createFragment()
                )
            }
        }

        // Runs on every onCreate, including recreation, so the same content id can be delivered
        // again.
        intent?.let(::handleIntent)
    }

    private fun handleIntent(intent: Intent) {
        // Only a non-null "extra.content.id" string starts delivery. The callback then passes it
        // to each HomeContentsFragment it receives.
        intent.extras?.let { bundle ->
            bundle.getString("extra.content.id")?.let { contentId ->
                val attachListener = supportFragmentManager.whenFragmentAvailable { manager ->
                    manager.filterIsInstance<HomeContentsFragment>().forEach { fragment ->
                        fragment.onIntentReceived(contentId)
                    }
                }
                if (attachListener != null) {
                    fragmentAttachListeners += attachListener
                }
            }
        }
    }

    override fun bindViews() {
        topBackground = findViewById(R.id.background_image)
        topIcon = findViewById(R.id.patient_icon)
        backButton = findViewById(R.id.back_button)

        setupHeader(topBackground, backButton)
    }

    abstract fun createFragment(): Fragment
    abstract fun setupHeader(headerRoot: ConstraintLayout, backButton: View)

    protected open fun setupUiBehavior() {
        consumeInsets()
        // The header button goes through the dispatcher, so it takes the same path as system back,
        // including onBackPressedCallback.
        backButton.setOnClickListener(1000L) { onBackButtonPressed() }
        // Registered against this activity's lifecycle, so the callback is active only while the
        // activity is started and is removed when it is destroyed.
        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
    }

    // Clears top and bottom padding and stops insets from reaching the children.
    private fun consumeInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.content_root)) { view, _ ->
            view.updatePadding(top = 0, bottom = 0)
            WindowInsetsCompat.CONSUMED
        }
    }

    protected fun onBackButtonPressed() {
        onBackPressedDispatcher.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        // Registration lasts from onCreate to the first onPause. Only a new onCreate registers
        // again.
        fragmentAttachListeners.forEach { attachListener ->
            supportFragmentManager.removeFragmentOnAttachListener(attachListener)
        }
        fragmentAttachListeners.clear()
    }
}
