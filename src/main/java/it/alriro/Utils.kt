/*
 * Extension helpers for Android screens: coroutines and flow collection tied to the STARTED
 * lifecycle state, a Koin logger injected with a per-caller tag, waiting for AppFragment instances
 * in a FragmentManager, and reading a serialized patient Identifier from an Intent or Bundle under
 * one shared key. The fragment helper either calls back at once or registers an attach listener
 * that removes itself once the count is reached.
 */
package it.alriro

import android.content.ComponentCallbacks
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentOnAttachListener
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import co.touchlab.kermit.Logger
import it.alriro.database.Identifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

fun LifecycleOwner.launchWhenStarted(block: suspend CoroutineScope.() -> Unit) {
    // repeatOnLifecycle starts block each time the owner reaches STARTED and cancels it when it
    // drops below, so block can run many times.
    lifecycleScope.launch { lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED, block) }
}

fun <T> Flow<T>.collectWhenStarted(lifecycleOwner: LifecycleOwner, whenCollected: (T) -> Unit) {
    lifecycleOwner.launchWhenStarted { collect { whenCollected(it) } }
}

fun ComponentCallbacks.injectLogger(tag: String) = inject<Logger> {
    parametersOf(tag)
}

/**
 * Keeps only AppFragment instances, then narrows them back to Fragment for callers.
 */
private fun FragmentManager.getAppFragments(): List<Fragment> =
    fragments.filterIsInstance<AppFragment>().filterIsInstance<Fragment>()

fun FragmentManager.whenFragmentAvailable(
    minimum: Int = 1,
    callback: (List<Fragment>) -> Unit
): FragmentOnAttachListener? =
    if (getAppFragments().size >= minimum) {
        // The threshold is already met, so the callback runs synchronously and there is no
        // listener to return.
        callback(getAppFragments())
        null
    } else {
        val listener = object : FragmentOnAttachListener {
            override fun onAttachFragment(fragmentManager: FragmentManager, fragment: Fragment) {
                if (fragmentManager.getAppFragments().size >= minimum) {
                    // Removing the listener before calling back makes the callback fire once; e.g.
                    // with minimum 2 and one fragment present, it fires on the second AppFragment
                    // attach.
                    fragmentManager.removeFragmentOnAttachListener(this)
                    callback(fragmentManager.getAppFragments())
                }
            }
        }
        addFragmentOnAttachListener(listener)
        listener
    }

/**
 * The Intent and Bundle readers use this same key.
 */
private const val EXTRA_IDENTIFIER = "extra.patient.id"

fun Identifier.Companion.patientIdOrNull(intent: Intent?) =
    intent?.getStringExtra(EXTRA_IDENTIFIER)?.let { Identifier.deserialize(it) }

/**
 * Throws IllegalArgumentException when intent is null, the extra is missing, or the deserialized
 * result is null.
 */
fun Identifier.Companion.patientId(intent: Intent?) = requireNotNull(patientIdOrNull(intent))

fun Identifier.Companion.patientIdOrNull(args: Bundle?) =
    args?.getString(EXTRA_IDENTIFIER)?.let { Identifier.deserialize(it) }

fun Identifier.Companion.patientId(args: Bundle?) = requireNotNull(patientIdOrNull(args))

/**
 * A missing key or a non-String value gives null instead of throwing.
 */
public fun Map<String, Any?>.string(key: String): String? = get(key) as? String
public fun Map<String, Any?>.requireString(key: String): String = requireNotNull(string(key))
