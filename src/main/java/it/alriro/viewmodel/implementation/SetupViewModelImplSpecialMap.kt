/*
 * Wraps a flow of practitioner configs as a flow of UiPediatrician. Each collection collects the
 * source through SetupViewModelImplSpecialMapCollector, which converts every item and drops those
 * that don't convert.
 */
package it.alriro.viewmodel.implementation

import it.alriro.db.PractitionerConfigs
import it.alriro.ui.UiPediatrician
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SetupViewModelImplSpecialMap(
    private val source: Flow<PractitionerConfigs>
):  Flow<UiPediatrician> {

    override suspend fun collect(collector: FlowCollector<UiPediatrician>) {
        source.collect(
            SetupViewModelImplSpecialMapCollector(collector)
        )
    }
}
