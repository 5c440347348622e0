/*
 * Holds one shared English instance used as the fallback string table.
 */
package it.alriro.i18n

internal val defaultInstance = English()
