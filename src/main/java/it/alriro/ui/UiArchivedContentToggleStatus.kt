/*
 * Three states for a toggle over archived content: hidden, open or closed.
 */
package it.alriro.ui

enum class UiArchivedContentToggleStatus {
  HIDDEN, OPEN, CLOSED
}
