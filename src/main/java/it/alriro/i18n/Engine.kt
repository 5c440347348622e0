/*
 * Picks the string table for the injected shared locale's language on first access and keeps it,
 * using English for any unknown code.
 */
package it.alriro.i18n

import it.alriro.config.SharedLocale
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class Engine : KoinComponent {

  private val locale: SharedLocale by inject()

  val strings: StringRes by lazy {
    when (locale.language) {
      English.ID -> English()
      Italian.ID -> Italian()
      else -> English()
    }
  }
}
