/*
 * Posts the entered name, surname and fiscal code to the user profile service. getOrFlowError
 * receives networkErrorFlow, and only a non-null result is stored in authRepository before
 * onSuccess runs on the main dispatcher.
 */
package it.alriro.viewmodel.implementation

import it.alriro.networking.dto.PostUserProfileDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SetupViewModelImpl.saveUserInfo(
    name: String,
    surname: String,
    fiscalCode: String,
    onSuccess: () -> Unit,
) {
    PostUserProfileDto(
        name = name,
        surname = surname,
        fiscalCode = fiscalCode,
    ).let {
        userProfileHttpService.postUserProfileInfo(it)
    }.getOrFlowError(networkErrorFlow)?.let { provisionedUser ->
        authRepository.updateUserProfile(provisionedUser)

        withContext(Dispatchers.Main) {
            onSuccess.invoke()
        }
    }
}
