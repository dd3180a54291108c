/*
 * Passes an item id to the inherited selectRow.
 */
package app.table

/**
 * A list screen that opens item editors and selects an item's row again after its editor saved it.
 */
open class ItemListFragment : Screen() {

    fun selectItem(id: String) {
        selectRow(id)
    }
}
