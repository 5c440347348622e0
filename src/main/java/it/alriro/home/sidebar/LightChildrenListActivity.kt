/*
 * Gives the children list screen the light UI mode.
 */
package it.alriro.home.sidebar

import it.alriro.components.UiMode

class LightChildrenListActivity : ChildrenListActivity(UiMode.Light)
