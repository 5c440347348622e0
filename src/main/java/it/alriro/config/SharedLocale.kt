/*
 * Pairs an optional language and country for a locale; either may be null.
 */
package it.alriro.config

data class SharedLocale(val language: String?, val country: String?)
