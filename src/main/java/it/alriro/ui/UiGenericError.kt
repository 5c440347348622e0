/*
 * Holds an error title and message, with a constructor that takes a throwable's message or a
 * default.
 */
package it.alriro.ui

import it.alriro.i18n.Strings

data class UiGenericError(
    val title: String = Strings.generic_error_title,
    val message: String
) {

    constructor(throwable: Throwable): this(
        message = throwable.message ?: Strings.generic_error_message
    )
}
