/*
 * Base view model that turns errors pushed into networkErrorFlow into UiGenericError values for
 * the UI, which reads them through the read-only genericError flow; a coroutine started at
 * construction does the forwarding.
 */
package it.alriro.viewmodel

import it.alriro.networking.HttpResult
import it.alriro.ui.UiGenericError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

abstract class ViewModel : InternalViewModel() {

    /**
     * With no replay and one buffered slot that drops the oldest, emit never suspends: an unread
     * error is replaced by a newer one, and errors emitted while nothing collects are lost.
     */
    val genericErrorFlow = MutableSharedFlow<UiGenericError?>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /**
     * Same buffering as genericErrorFlow, so errors emitted before the init collector subscribes
     * are dropped.
     */
    internal val networkErrorFlow = MutableSharedFlow<HttpResult.Error<*>>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    val genericError: Flow<UiGenericError?> = genericErrorFlow.asSharedFlow()

    init {
        // Forward network errors to the UI as generic errors
        viewModelScope.launch(Dispatchers.IO) {
            networkErrorFlow.collect {
                // Only errorMessage is carried over into the UI error.
                genericErrorFlow.emit(UiGenericError(message = it.errorMessage))
            }
        }
    }

}
