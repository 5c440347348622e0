/*
 * Turns a flow of nullable login states into a non-null flow by passing each upstream value
 * through UserLoginStateCollector, together with this view model.
 */
package it.alriro.viewmodel.implementation

import it.alriro.db.UserLoginState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserLoginStateFlow(
    private val upstream: Flow<UserLoginState?>,
    private val viewModel: AuthViewModelImpl
) : Flow<UserLoginState> {
    override suspend fun collect(collector: FlowCollector<UserLoginState>) {
        upstream.collect(UserLoginStateCollector(collector, viewModel))
    }
}
