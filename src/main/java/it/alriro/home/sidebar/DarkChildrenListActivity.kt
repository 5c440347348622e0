/*
 * Dark-mode variant of the children list, picked by getIntent for signup.
 */
package it.alriro.home.sidebar

import it.alriro.components.UiMode

class DarkChildrenListActivity : ChildrenListActivity(UiMode.Dark)
