/*
 * Pediatrician search result usable as a FilterableItem, labelled by title, name and surname.
 */
package it.alriro.ui

data class UiSearchResultPediatrician(
    override val id: String,
    val title: String,
    val name: String,
    val surname: String,
    val region: String,
): FilterableItem {
    override val visibleLabel: String = "$title $name $surname"
    /**
     * Same text as the visible label, but lowercased.
     */
    override val searchKey: String = "$title $name $surname".lowercase()
}
