/*
 * Configures a HomeContentViewModel for app content by passing every repository, HTTP service,
 * helper and transformation unchanged to the parent under the name AppContentVM. The only
 * behaviour it adds is a fixed practitioner database filter.
 */
package it.alriro.viewmodel

import it.alriro.networking.service.AuxiliaryHttpService
import it.alriro.networking.service.ContentHttpService
import it.alriro.repository.AuxiliaryRepository
import it.alriro.repository.ContentRepository
import it.alriro.transformations.AuxiliaryTransformations
import it.alriro.transformations.ContentTransformations
import it.alriro.viewmodel.support.ContentDataHelper

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

class AppContentViewModel(
    contentRepository: ContentRepository,
    contentHttpService: ContentHttpService,
    auxiliaryRepository: AuxiliaryRepository,
    auxiliaryHttpService: AuxiliaryHttpService,
    contentDataHelper: ContentDataHelper,
    auxiliaryTransformations: AuxiliaryTransformations,
    contentTransformations: ContentTransformations
) : HomeContentViewModel(
    "AppContentVM",
    contentRepository,
    contentHttpService,
    auxiliaryRepository,
    auxiliaryHttpService,
    contentDataHelper,
    auxiliaryTransformations,
    contentTransformations
) {

    /**
     * flowOf emits the single NoPractitioner value once and then completes, so collectors receive
     * that one filter and no later updates.
     */
    override val practitionerDbFilter: Flow<ContentRepository.PractitionerQueryFilter> = flowOf(ContentRepository.PractitionerQueryFilter.NoPractitioner)

}
