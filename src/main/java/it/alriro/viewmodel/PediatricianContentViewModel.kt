/*
 * Supplies the home content screen with a practitioner filter built from the practitioner
 * configuration stored in the database. It passes every dependency to HomeContentViewModel under a
 * fixed tag. It then overrides only practitionerDbFilter, deriving it from the stored
 * configuration's flow.
 */
package it.alriro.viewmodel

import it.alriro.networking.service.AuxiliaryHttpService
import it.alriro.networking.service.ContentHttpService
import it.alriro.repository.AuxiliaryRepository
import it.alriro.repository.ContentRepository
import it.alriro.repository.ContentRepository.PractitionerQueryFilter
import it.alriro.transformations.AuxiliaryTransformations
import it.alriro.transformations.ContentTransformations
import it.alriro.transformations.PractitionerTransformations
import it.alriro.viewmodel.support.ContentDataHelper
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class PediatricianContentViewModel(
    auxiliaryRepository : AuxiliaryRepository,
    auxiliaryHttpService : AuxiliaryHttpService,
    contentRepository : ContentRepository,
    contentHttpService : ContentHttpService,
    contentDataHelper : ContentDataHelper,
    auxiliaryTransformations: AuxiliaryTransformations,
    contentTransformations : ContentTransformations,
) : HomeContentViewModel(
    tag = "PediatricianContentVM",
    contentRepository = contentRepository,
    contentHttpService = contentHttpService,
    auxiliaryRepository = auxiliaryRepository,
    auxiliaryHttpService = auxiliaryHttpService,
    contentDataHelper = contentDataHelper,
    auxiliaryTransformations = auxiliaryTransformations,
    contentTransformations = contentTransformations,
) {

    /**
     * Stored practitioner configuration converted by PractitionerTransformations.dboToUi. The
     * result can be null, and the filter below handles that case.
     */
    private val currentPractitionerFlow = auxiliaryRepository
        .getPractitionerConfigFromDb()
        .map { PractitionerTransformations.dboToUi(it) }

    /**
     * Emits a new filter whenever the database flow emits. A null practitioner yields
     * NoPractitioner; otherwise content is filtered by that practitioner's id.
     */
    override val practitionerDbFilter: Flow<PractitionerQueryFilter> = currentPractitionerFlow.map { pract ->
        if (pract == null) {
            PractitionerQueryFilter.NoPractitioner
        }
        else {
            PractitionerQueryFilter.PractitionerId(pract.id)
        }
    }

}
