package it.alriro.i18n

/**
 * Lets callers fetch an English string when the localized one is missing or unsuitable.
 */
interface DefaultTranslations {
  /**
   * Default language instance to use as fallback.
   */
  fun default(block: English.() -> String): String
}
