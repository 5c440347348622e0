/*
 * Builds an Intent for the given action and copies Int and String extras into it. Any other extra
 * type is logged and left out, not added. The Intent is then passed to the BroadcastHelper that
 * Koin resolves.
 */
package it.alriro.utils

import android.content.Intent
import org.koin.core.component.KoinComponent
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinScopeComponent

@OptIn(KoinInternalApi::class)
fun KoinComponent.sendBroadcastMessage(
    action: String,
    extras: Map<String, Any?>? = null
) {
    val intent = Intent(action)
    extras?.forEach { entry  ->
        val extraValue = entry.value
        // Null values also reach the else branch, so they are logged and dropped.
        when (extraValue) {
            is Int -> intent.putExtra(entry.key, extraValue)
            is String -> intent.putExtra(entry.key, extraValue)
            else -> injectLogger(tag = "Broadcaster").value.e("Tried to send a broadcast with an extra of an unsupported type ($extraValue)")
        }
    }

    // BroadcastHelper is resolved from the component's own scope, falling back to the root scope.
    ((this as? KoinScopeComponent)?.scope ?: this.getKoin().scopeRegistry.rootScope).get<BroadcastHelper>().sendBroadcast(intent)
}
