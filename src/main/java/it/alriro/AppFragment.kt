package it.alriro

/**
 * Empty marker interface, with no members to implement.
 */
interface AppFragment {
}
