/*
 * Runs the caller's lambda against the shared English instance and returns the string it picks.
 */
package it.alriro.i18n

class DefaultProvider : DefaultTranslations {
  override fun default(block: English.() -> String): String = defaultInstance.block()
}
