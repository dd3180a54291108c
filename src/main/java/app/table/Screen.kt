/*
 * Keeps two id lists, every match and the ids left after filtering, and many aliases read one or
 * the other. An optional SortFilterFragment decides the layout: when it is set before the view is
 * built, the screen inflates a panel layout and embeds the form in it. completePicking refreshes
 * the title and, outside popups, shows toolbar buttons chosen by reflection on which methods a
 * subclass overrides. openEditor and reuseEditor hand an item id to an ItemEditFragment, either
 * showing a new editor or reloading one already on screen.
 */
package app.table

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.subclasses.ALActivity
import com.lanritor.bandhelper.subclasses.ALPopup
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
    /**
     * The setter links the form back to this screen; it must run before onCreateView, because the
     * layout is chosen from whether this is null.
     */
    var sortFilter: SortFilterFragment? = null
        set(value) {
            field = value
            value?.resultsFragment = this
        }
    /**
     * Without the JvmName the property would generate setFilterFragment, which clashes with the
     * function of that name below; Java sees filterFragment() and filterFragment(value) instead.
     */
    var filterFragment: SortFilterFragment?
        @JvmName("filterFragment") get() = sortFilter
        @JvmName("filterFragment") set(value) { sortFilter = value }
    /**
     * Also returns the sort and filter form.
     */
    val tableFragment get() = sortFilter

    fun setFilterFragment(filter: SortFilterFragment?) {
        sortFilter = filter
    }

    fun getItemIds() = matchingIds
    /**
     * The contents are copied into the same list object, so callers holding getItemIds see the
     * update and later changes to ids don't reach it.
     */
    fun setItemIds(ids: List<String>) {
        matchingIds.clear()
        matchingIds.addAll(ids)
    }
    fun setFilteredIds(ids: List<String>) {
        filteredIds.clear()
        filteredIds.addAll(ids)
    }
    /**
     * matchingItems, filteredItems, allIds and matchedIds read matchingIds, while shownItems,
     * visibleItems, visibleIds and activeItems read filteredIds.
     */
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

    private var showsTitle = false
    private var showsSearch = false

    fun setShowsTitle(flag: Boolean) {
        showsTitle = flag
    }

    fun setShowsSearch(flag: Boolean) {
        showsSearch = flag
    }

    open fun updateTitle() {}

    /** A screen with a sort and filter form has a panel above its table; SortFilterFragment sizes it. */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a form the plain table view of TableFragment is used.
        if (sortFilter == null) return super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.filter_table, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // filter_table must contain filter_view; the commit runs asynchronously, so the form
        // attaches shortly after this returns.
        sortFilter?.let { childFragmentManager.beginTransaction().replace(R.id.filter_view, it).commit() }
    }

    /** Each time the screen is shown, its title is brought up to date and the toolbar shows the buttons it answers. */
    override fun completePicking() {
        super.completePicking()
        updateTitle()
        // A screen shown in a popup leaves the shared utility toolbar untouched.
        if (activity !is ALPopup) showToolbarButtons()
    }

    /** Add for a screen that opens editors, import for one that imports, search for one with a sort filter. */
    fun showToolbarButtons() {
        val toolbar = App.instance.utilityToolbar
        // For example, a subclass that declares edit(String) makes getMethod report that subclass
        // as the declaring class, so Add is shown.
        if (overrides("onAddPressed") || overrides("edit", String::class.java)) toolbar.showAddFragment(this)
        if (overrides("importItems")) toolbar.showImportFragment(this)
        if (sortFilter != null) toolbar.showSearchFragment(this)
    }

    /**
     * getMethod finds public inherited methods, and an override anywhere below Screen counts;
     * renaming these methods, or changing edit's parameter type, makes getMethod throw.
     */
    private fun overrides(name: String, vararg types: Class<*>) = javaClass.getMethod(name, *types).declaringClass != Screen::class.java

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
        // Counts only the filtered ids; for example "Songs" with 12 shown gives "Songs (12)".
        setPickerTitle("$baseName (${filteredIds.size})")
    }

    fun isShown() = isVisible

    /** Opens the item with this id; an empty id adds a new item. */
    open fun edit(id: String) {}

    open fun onAddPressed() {
        edit("")
    }

    /** Opens the New Account form; the Accounts page's add button opens it. */
    open fun openGeneralSettings() {}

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
        // A new item is marked by an empty id, and listFragment stays null when this screen is not
        // an ItemListFragment.
        editor.itemId = id
        editor.newItem = id == ""
        editor.listFragment = this as? ItemListFragment
        // requireActivity throws if the screen is detached, and the activity must be an ALActivity
        // for the cast to succeed.
        App.instance.showFragment(requireActivity() as ALActivity, editor)
    }

    /** Loads another item into an editor already shown. */
    fun reuseEditor(id: String, editor: ItemEditFragment) {
        editor.itemId = id
        editor.newItem = id == ""
        editor.listFragment = this as? ItemListFragment
        // The editor is not shown again; its form reloads in place and its buttons follow the new
        // newItem.
        editor.reload(true)
        editor.updateButtons()
    }

    fun showInDetail(id: String, editor: ItemEditFragment) {
        reuseEditor(id, editor)
    }
}
