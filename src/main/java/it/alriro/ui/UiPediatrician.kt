/*
 * Display data for one pediatrician.
 */
package it.alriro.ui

data class UiPediatrician(
    val id: String,
    val title: String,
    val name: String,
    val surname: String,
    val avatarUrl: String,
    val isRetired: Boolean
) {
    /**
     * Built once per instance by joining the three parts with single spaces, so title "Dr", name
     * "A" and surname "B" give "Dr A B".
     */
    val fullQualifiedName = "$title $name $surname"
}
