/*
 * Treats a throwable as a lost connection when its type or message shows DNS resolution failed.
 */
package it.alriro.networking.service

import java.net.UnknownHostException

fun Throwable.isMissingInternetConnectionError(): Boolean =
    this is UnknownHostException || this.message?.contains("Unable to resolve") == true
