/*
 * Stands in for the real preload logic with a step machine over `MockData.preloadState`. Each
 * `load()` call moves the shared state one login step forward, so repeated calls walk a user
 * through consent, practitioner choice and patient attachment.
 */
package it.alriro.viewmodel.mock

import it.alriro.db.LoggedUser
import it.alriro.viewmodel.PreloadViewModel

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class PreloadViewModelMock : PreloadViewModel() {
  override val preloadState: StateFlow<State> = MockData.preloadState

  override fun load() {
    mockLoginFlow(MockData.User.instance)
  }

  /**
   * From `Idle` with a non-null user, this jumps straight to `Ready` with that user; otherwise
   * `handleExistingState` advances one step. The update is launched in a fresh `MainScope`, so it
   * runs after `load()` returns.
   */
  private fun mockLoginFlow(initialUser: LoggedUser? = null) {
    MainScope().launch {
      MockData.preloadState.update { oldState ->
        when {
          oldState == State.Idle && initialUser != null -> State.Ready(
            userLoginState = null,
            userLogged = initialUser,
          )

          else -> handleExistingState(oldState)
        }
      }
    }
  }

  // Moves the mocked user one step further along the login flow.
  private fun handleExistingState(old: State): State = when (old) {
    is State.Idle, is State.Loading -> State.Ready(null, null)
    is State.Ready -> {
      val user = old.userLogged
      // Runs before the step is chosen, so a null user or one without patients also empties the
      // shared patient list.
      if (user?.attachedPatients != true) {
        MockData.patientsList.update { emptyList() }
      }

      when {
        // Steps are checked in order: login, consent, practitioner, patients. For example, the
        // base record needs three calls to reach a user with all flags set; after that the state
        // stays the same.
        user == null -> State.Ready(null, MockData.User.instance)
        user.privacyConsent != true -> State.Ready(
          null,
          user.copy(privacyConsent = true)
        )

        user.practitionerId == null -> State.Ready(
          null,
          user.copy(practitionerId = MockData.PEDIATRICIAN_ID)
        )

        user.attachedPatients == false -> State.Ready(
          null,
          user.copy(attachedPatients = true)
        )

        else -> old
      }
    }

    else -> old
  }
}
