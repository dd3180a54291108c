package app.table

import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.subclasses.ALActivity
import com.lanritor.bandhelper.superclasses.ListItem
import kotlin.reflect.KMutableProperty1

/**
 * Base of the list screens: a table of items with the ids it lists and shows, its sort and filter
 * form, its title, and the editors it opens for an item.
 */
open class Screen : TableFragment() {

    /** Every id the list matches, and the ids it shows after filtering. */
    val matchingIds = ArrayList<String>()
    val filteredIds = ArrayList<String>()
    var sortFilter: SortFilterFragment? = null
        set(value) {
            field = value
            value?.resultsFragment = this
        }
    var filterFragment: SortFilterFragment?
        @JvmName("filterFragment") get() = sortFilter
        @JvmName("filterFragment") set(value) { sortFilter = value }
    val tableFragment get() = sortFilter

    fun setFilterFragment(filter: SortFilterFragment?) {
        sortFilter = filter
    }

    fun getItemIds() = matchingIds
    fun setItemIds(ids: List<String>) {
        matchingIds.clear()
        matchingIds.addAll(ids)
    }
    fun setFilteredIds(ids: List<String>) {
        filteredIds.clear()
        filteredIds.addAll(ids)
    }
    val matchingItems get() = matchingIds
    val filteredItems get() = matchingIds
    val shownItems get() = filteredIds
    val visibleItems get() = filteredIds
    val allIds get() = matchingIds
    val matchedIds get() = matchingIds
    val visibleIds get() = filteredIds
    val activeItems get() = filteredIds
    fun allIds() = matchingIds
    fun visibleIds() = filteredIds

    open fun updateTitle() {}

    /** Each time the screen is shown, its title is brought up to date. */
    override fun completePicking() {
        super.completePicking()
        updateTitle()
    }

    open fun setTitle() {
        updateTitle()
    }

    open fun setTitle(title: String) {
        setPickerTitle(title)
    }

    fun setListTitle(title: String) {
        setPickerTitle(title)
    }

    fun setPageTitle(title: String) {
        setPickerTitle(title)
    }

    fun setPromptTitle(title: String) {
        setPickerTitle(title)
    }

    open fun setTitleWithCount(baseName: String) {
        setPickerTitle("$baseName (${filteredIds.size})")
    }

    fun isShown() = isVisible

    /** Opens the item with this id; an empty id adds a new item. */
    open fun edit(id: String) {}

    open fun onAddPressed() {
        edit("")
    }

    /** Offers the ways to import items; screens with an import button override it. */
    open fun importItems() {}

    fun addItem(sectionIndex: Int, item: ListItem) {
        addCell(sectionIndex, item)
    }

    fun <T> setItemProperty(id: String, property: KMutableProperty1<ListItem, T>, value: T) {
        updateCell(id, property, value)
    }

    /** Shows a new editor for the item; an empty id makes it a new item. */
    fun openEditor(id: String, editor: ItemEditFragment) {
        editor.itemId = id
        editor.newItem = id == ""
        editor.listFragment = this as? ItemListFragment
        App.instance.showFragment(requireActivity() as ALActivity, editor)
    }

    /** Loads another item into an editor already shown. */
    fun reuseEditor(id: String, editor: ItemEditFragment) {
        editor.itemId = id
        editor.newItem = id == ""
        editor.listFragment = this as? ItemListFragment
        editor.reload(true)
        editor.updateButtons()
    }

    fun showInDetail(id: String, editor: ItemEditFragment) {
        reuseEditor(id, editor)
    }
}
