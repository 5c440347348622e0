package it.alriro.utils

private const val PHONE_PREFIX = "+39"

private val EMAIL_REGEX = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")

private val PHONE_REGEX = Regex("\\+?[0-9]{6,15}")

/**
 * Italian fiscal code: 16 characters, letters and digits in their fixed places (digits may be
 * replaced by letters in homonymy cases).
 */
private val FISCAL_CODE_REGEX =
    Regex("[A-Z]{6}[0-9LMNPQRSTUV]{2}[A-EHLMPRST][0-9LMNPQRSTUV]{2}[A-Z][0-9LMNPQRSTUV]{3}[A-Z]", RegexOption.IGNORE_CASE)

fun CharSequence?.isValidEmail(): Boolean = this != null && EMAIL_REGEX.matches(this.trim())

/**
 * Digits only, optionally after a "+", spaces ignored.
 */
fun String?.isValidPhone(): Boolean = this != null && PHONE_REGEX.matches(this.filterNot { it.isWhitespace() })

/**
 * Case is ignored, but spaces are not: the input must be trimmed first.
 */
fun String.isValidFiscalCode(): Boolean = FISCAL_CODE_REGEX.matches(this)

/**
 * Letters, spaces, apostrophes, hyphens and dots, with at least one letter.
 */
fun String.isValidNameSurname(): Boolean = any { it.isLetter() } && all { it.isLetter() || it in " '-." }

/**
 * The number without spaces and without the Italian prefix (+39 or 0039).
 */
fun String.phoneClearPrefix(): String = filterNot { it.isWhitespace() }.let {
    // Removes one prefix only. phoneWithPrefix depends on this: a number still starting with "+"
    // afterwards has a foreign prefix and is rejected there.
    when {
        it.startsWith(PHONE_PREFIX) -> it.removePrefix(PHONE_PREFIX)
        it.startsWith("0039") -> it.removePrefix("0039")
        else -> it
    }
}

/**
 * The number with the Italian prefix, or null when it is not a valid phone number.
 */
fun phoneWithPrefix(phone: String): String? =
    phone.phoneClearPrefix().takeIf { it.isValidPhone() && !it.startsWith("+") }?.let { PHONE_PREFIX + it }
