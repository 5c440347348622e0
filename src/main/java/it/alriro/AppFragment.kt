package it.alriro

/**
 * Marker for the app's fragments; handleIntent receives a content id coming from outside the
 * fragment (e.g. a notification), and does nothing unless the fragment overrides it.
 */
interface AppFragment {
    fun handleIntent(contentId: String) {}
}
