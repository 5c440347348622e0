/*
 * Models an HTTP call's outcome as data or one of three error kinds, and getOrFlowError unwraps
 * the data while forwarding any error to a shared flow.
 */
package it.alriro.networking

import it.alriro.i18n.Strings

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Result of an HTTP call: either a [Success] carrying the data or an [Error] describing what went wrong.
 */
sealed interface HttpResult<out T> {
    class Success<T>(val data: T) : HttpResult<T>

    sealed interface Error<out T> : HttpResult<T> {
        val errorMessage: String

        /**
         * With no message given, errorMessage falls back to the throwable's message, then to
         * Strings.generic_error_message.
         */
        class Failure<T>(
            val url: String,
            val error: Throwable? = null,
            errorMessage: String = error?.message ?: Strings.generic_error_message,
        ) : Error<T> {
            override val errorMessage: String = errorMessage
        }

        class ClientError<T>(
            val url: String,
            val statusCode: Int,
            override val errorMessage: String,
        ) : Error<T>

        class ServerError<T>(
            val url: String,
            override val errorMessage: String,
        ) : Error<T>
    }

    fun getOrFlowError(errorFlow: MutableSharedFlow<Error<*>>): T? =
        when (this) {
            is Success<T> -> data
            is Error<T> -> {
                // tryEmit does not suspend and its Boolean result is ignored, so the caller gets
                // null whether or not the flow accepted the error.
                errorFlow.tryEmit(this)
                null
            }
        }
}
