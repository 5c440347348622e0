package it.alriro.viewmodel.implementation

import it.alriro.db.UserLoginState
import it.alriro.viewmodel.support.UserLoginStateFactory
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that maps each upstream UserLoginState, together with the logged user stored in the DB,
 * to the UserLoginState to emit, built through the factory methods.
 */
class UserLoginStateCollector(
    private val collector: FlowCollector<UserLoginState>,
    private val viewModel: AuthViewModelImpl
) : FlowCollector<UserLoginState?> {
    /**
     * Always emits a non-null state, so downstream collectors never see null.
     */
    override suspend fun emit(value: UserLoginState?) {
        var userLoginState: UserLoginState? = value
        // Read on every emission, so a login or logout shows up at the next upstream value.
        val user = viewModel.authRepository.getLoggedUserFromDbSync()

        when {
            // 1. No stored state & no logged user => Clean Login Start
            userLoginState == null && user == null -> {
                userLoginState = UserLoginStateFactory.forLogin(null)
            }

            // 2. Logged user with an email, or one who skipped the email setup => Full Home
            user != null && (!user.email.isNullOrBlank() || userLoginState?.hasSkippedEmailSetup == true) -> {
                // Skipping email setup counts only with a logged user; without one the stored
                // state passes through unchanged.
                userLoginState = UserLoginStateFactory.forHome(userLoginState)
            }

            // 3. Fallback: Stay in or go to Login
            else -> {
                // A stored state with no qualifying user is re-emitted as is, keeping the user on
                // the current login step.
                if (userLoginState == null) {
                    userLoginState = UserLoginStateFactory.forLogin(null)
                }
            }
        }

        collector.emit(userLoginState)
    }
}
