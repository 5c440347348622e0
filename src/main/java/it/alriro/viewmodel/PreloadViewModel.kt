/*
 * Defines the preload contract: subclasses start work through load() and report progress through
 * preloadState.
 */
package it.alriro.viewmodel

import it.alriro.db.LoggedUser
import it.alriro.db.UserLoginState
import kotlinx.coroutines.flow.StateFlow

abstract class PreloadViewModel : ViewModel() {
    /**
     * isTerminal is true only for Error and Ready; Idle and Loading are non-terminal.
     */
    sealed class State(val isTerminal: Boolean) {
        data object Idle : State(false)
        data object Loading : State(false)
        data class Error(val exception: Throwable, val message: String) : State(true)
        /**
         * Both fields are nullable, so Ready may carry no login state or user.
         */
        data class Ready(val userLoginState: UserLoginState?, val userLogged: LoggedUser?) :
            State(true)
    }

    abstract val preloadState: StateFlow<State>

    abstract fun load()
}
