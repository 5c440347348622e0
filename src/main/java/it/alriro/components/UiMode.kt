/*
 * Four plain UI mode constants with no values or behavior attached.
 */
package it.alriro.components

enum class UiMode {
    Light, Dark, HalfLight, HalfDark
}
