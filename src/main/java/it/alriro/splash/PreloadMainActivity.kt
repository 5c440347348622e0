/*
 * Drives the preload from onCreate. The splash is installed first, and it runs the superclass
 * onCreate. A collector then watches the view model's state while the activity is at least
 * started, and only after that does load begin. onPreloadStateChange stops the collector at the
 * first terminal state and sends it to the error or ready path.
 */
package it.alriro.splash

import android.os.Bundle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import it.alriro.components.BaseAuthenticatedActivity
import it.alriro.components.UiMode
import it.alriro.showErrorMessage
import it.alriro.splash.Splash.Companion.splashscreen
import it.alriro.viewmodel.PreloadViewModel

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.koin.android.ext.android.inject

/**
 * Keeps the splash screen on while [PreloadViewModel] loads.
 *
 * Once the preload state is terminal, [onResourceReady] is invoked on success, while on error a
 * message is shown and the activity is finished.
 */
abstract class PreloadMainActivity(
    mainLayoutResId: Int,
    uiMode: UiMode
) : BaseAuthenticatedActivity(uiMode) {

    /**
     * The content view comes from mainLayoutResId, which Splash sets, not from this property.
     */
    override val layoutResId: Int = 0
    private var preloadJob: Job? = null

    private val splash: Splash by splashscreen(mainLayoutResId)
    internal val preloadViewModel: PreloadViewModel by inject()


    /**
     * Final so that subclasses react only through onResourceReady and cannot change this setup
     * order.
     */
    final override fun onCreate(savedInstanceState: Bundle?) {
        splash.install(
            onCreate = {
                super.onCreate(savedInstanceState)
            },
            keepOnScreenCondition = {
                !preloadViewModel.preloadState.value.isTerminal
            }
        )
        preloadJob =
            lifecycleScope.launch {
                repeatOnLifecycle(Lifecycle.State.STARTED) {
                    preloadViewModel.preloadState.collect {
                        onPreloadStateChange(it, savedInstanceState)
                    }
                }
            }
        preloadViewModel.load()
    }

    internal fun onPreloadStateChange(
        state: PreloadViewModel.State,
        savedInstanceState: Bundle?
    ) {
        // Without this cancel, a later return to STARTED could deliver the terminal state again
        // and run its handler twice.
        if (state.isTerminal)
            preloadJob?.cancel()

        // Non-terminal states need no action here, because keepOnScreenCondition keeps the splash
        // visible until a terminal state arrives.
        when (state) {
            is PreloadViewModel.State.Error -> this.onErrorStartingApp(state.message)
            is PreloadViewModel.State.Ready -> this.onResourceReady(savedInstanceState, state)
            else -> { }
        }
    }

    private fun onErrorStartingApp(message: String) {
        // finish is passed as the callback, so the activity closes through showErrorMessage rather
        // than right away.
        showErrorMessage(message) { finish() }
    }

    abstract fun onResourceReady(
        savedInstanceState: Bundle?,
        state: PreloadViewModel.State.Ready
    )
}
