/*
 * Returns the generic error message text held by Strings.
 */
package it.alriro.utils

import it.alriro.i18n.Strings

fun genericErrorMessage(): String {
    return Strings.generic_error_message
}
