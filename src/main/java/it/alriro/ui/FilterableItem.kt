package it.alriro.ui

/**
 * hasSameContent defaults to equals, so a data class compares every property unless it overrides
 * this.
 */
interface FilterableItem {
    /**
     * A unique identifier for this item.
     */
    val id: String

    /**
     * The key the search input is matched against.
     *
     * A filterable item is always represented by its search key.
     */
    val searchKey: String

    /**
     * The label that is displayed in the filterable item UI.
     */
    val visibleLabel: String

    /**
     * Checks whether two items have the same content.
     *
     * By default this is plain equality.
     */
    fun hasSameContent(other: FilterableItem): Boolean = this == other
}
