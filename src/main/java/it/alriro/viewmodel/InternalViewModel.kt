/*
 * Gives view models a common base that is also a Koin component and re-exposes the AndroidX
 * lifecycle-bound coroutine scope as viewModelScope.
 */
package it.alriro.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope as lifecycleViewModelScope

import kotlinx.coroutines.CoroutineScope

import org.koin.core.component.KoinComponent

abstract class InternalViewModel : ViewModel(), KoinComponent {
    val viewModelScope: CoroutineScope = lifecycleViewModelScope
    override fun onCleared() {
        super.onCleared()
    }
}
