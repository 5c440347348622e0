/*
 * Tracks loading progress as a count of loaded steps out of a total, kept in a MutableStateFlow.
 * The extensions update it with compareAndSet retry loops, so concurrent changes are not lost.
 */
package it.alriro.ui

import kotlinx.coroutines.flow.MutableStateFlow

data class UiLoading(
    val total: Int,
    val loaded: Int = 0,
    val idle: Boolean = true
) {
    /**
     * Stays false until start or restart clears idle. For example, with total 2 it becomes false
     * again once loaded reaches 2.
     */
    val isLoading = !idle && loaded < total
}

fun loadingFlow(total: Int = 1) = MutableStateFlow(UiLoading(total))

/**
 * The loop rereads value and retries whenever another writer changed it between the read and the
 * compareAndSet.
 */
fun MutableStateFlow<UiLoading>.start() {
    do {
        val oldValue = value
    } while (!compareAndSet(oldValue, oldValue.copy(idle = false)))
}

fun MutableStateFlow<UiLoading>.increase() {
    do {
        val oldValue = value
    } while (!compareAndSet(
            oldValue,
            oldValue.copy(
                loaded = oldValue.loaded + 1
            )
        )
    )
}

/**
 * Resets loaded to zero and leaves idle off, so isLoading becomes true again whenever total is
 * positive.
 */
fun MutableStateFlow<UiLoading>.restart() {
    do {
        val oldValue = value
    } while (!compareAndSet(
            oldValue,
            oldValue.copy(
                loaded = 0,
                idle = false
            )
        )
    )
}
