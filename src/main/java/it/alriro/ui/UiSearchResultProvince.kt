/*
 * Town search result usable as a FilterableItem, identified and searched by town, province and
 * region.
 */
package it.alriro.ui

data class UiSearchResultProvince(
    internal val town: String,
    internal val province: String,
    internal val region: String
): FilterableItem {
    /**
     * For example, town Anzio, province RM and region Lazio give "Lazio-RM-Anzio".
     */
    override val id: String = "$region-$province-$town"
    override val visibleLabel: String = "$town ($province)"
    /**
     * Also holds the region, which the label leaves out.
     */
    override val searchKey: String = "$town $province $region".lowercase()
}
