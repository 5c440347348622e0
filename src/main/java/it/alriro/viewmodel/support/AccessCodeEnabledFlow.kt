/*
 * Flow of booleans that, on each collect, subscribes to the upstream code flow and maps every
 * value to true or false through AccessCodeEnabledCollector.
 */
package it.alriro.viewmodel.support

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AccessCodeEnabledFlow(
    private val upstream: Flow<String?>,
    private val settings: SecuritySettings
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(
            AccessCodeEnabledCollector(
                collector,
                settings
            )
        )
    }
}
