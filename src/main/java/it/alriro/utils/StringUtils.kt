package it.alriro.utils

/**
 * Null for a null, empty or blank string, the string itself otherwise.
 */
fun String?.takeIfNotBlank(): String? = this?.takeIf { it.isNotBlank() }

/**
 * Runs block only on a string that is neither null nor blank.
 */
inline fun <R> String?.ifNotBlank(block: (String) -> R): R? =
    if (isNullOrBlank()) null else block(this)

/**
 * Left-pads the number with zeros to length digits, e.g. pad(7, 2) gives "07".
 */
fun pad(value: Int, length: Int): String = value.toString().padStart(length, '0')

/**
 * Capitalises the first character and leaves the rest as it is.
 */
fun String.firstCharUppercase(): String = replaceFirstChar { it.uppercase() }

/**
 * Drops empty and whitespace-only lines and joins the rest with "\n", so "\r\n" breaks become "\n"
 * and a trailing break is lost.
 */
fun removeBlankLines(text: String): String = text.lines().filter { it.isNotBlank() }.joinToString("\n")
