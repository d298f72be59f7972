/*
 * Holds an optional label, an empty-state label and a possibly null list with an expanded flag; a
 * null list counts as zero items.
 */
package nz.org.calmetix.myworldvision.adapter

class ExpandableItem<out T : Any>(val label: String?, val emptyLabel: String?, private val mItems: List<T>?, var isExpanded: Boolean = false) {
    fun getItem(position: Int): T? = mItems?.get(position)
    val itemCount: Int get() = if (mItems == null) {
        0
    } else {
        mItems.size
    }
}
