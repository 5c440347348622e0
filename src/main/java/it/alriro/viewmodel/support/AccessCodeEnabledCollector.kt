/*
 * Adapts a flow of stored access codes into booleans: each value counts as enabled when getClean
 * returns non-null, and a null value gives false.
 */
package it.alriro.viewmodel.support

import kotlinx.coroutines.flow.FlowCollector

internal class AccessCodeEnabledCollector(
    private val collector: FlowCollector<Boolean>,
    private val settings: SecuritySettings
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        collector.emit(value?.let { settings.getClean(it) } != null)
    }
}
