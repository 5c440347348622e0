/*
 * Forwards each practitioner config it receives downstream as a UiPediatrician, after converting
 * it with PractitionerTransformations.
 */
package it.alriro.viewmodel.implementation

import it.alriro.db.PractitionerConfigs
import it.alriro.transformations.PractitionerTransformations
import it.alriro.ui.UiPediatrician
import kotlinx.coroutines.flow.FlowCollector

internal class SetupViewModelImplSpecialMapCollector<T>(
    private val collector: FlowCollector<UiPediatrician>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // The cast is checked at run time, so any value that is not a PractitionerConfigs throws
        // ClassCastException.
        val dbo = value as PractitionerConfigs

        // A null conversion emits nothing, so that item is silently skipped.
        PractitionerTransformations.dboToUi(dbo)?.let {
            collector.emit(it)
        }
    }
}
