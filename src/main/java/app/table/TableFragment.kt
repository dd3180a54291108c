/*
 * Hosts a list screen whose rows are kept as a list of SectionData sections, each holding ListItem
 * cells, and passes that list to a child TableListFragment, FormTable or ButtonTableList that
 * draws it. Subclasses fill the table by overriding loadData and calling addSection and addCell.
 * reload clears the sections, then runs loadData either on the main thread or in a LoadTableTask,
 * and renderTable then gives the data to the adapter, rebuilds the grouped shortcut bar and
 * restores the scroll offset. Rows are found by cell id or by TableIndex, and indexToPosition and
 * positionToIndex convert between that index and the flat list position, where section headers
 * take a slot. setSecondTable and the table type must be set before the view is created, since
 * onViewCreated reads them to pick view ids and the adapter class.
 */
package app.table

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import app.base.ImportPickerFragment
import app.screens.MainMenuFragment
import app.screens.SetListEditFragment
import app.screens.SetListFragment
import app.util.TableNavigator
import app.util.TextHelper
import app.util.utils
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.superclasses.ListItem
import java.io.Serializable
import kotlin.math.roundToInt
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1
import app.screens.ThirdTableFragment

/**
 * Implements View.OnClickListener so row buttons can use this fragment as their listener; onClick
 * maps the clicked button back to its cell.
 */
@Suppress("DEPRECATION", "CAST_NEVER_SUCCEEDS")
open class TableFragment : ImportPickerFragment(), View.OnClickListener, Serializable {

    /**
     * Id of the container the list fragment is placed into; onViewCreated switches it for second
     * and third tables.
     */
    internal var tableWrapperId = 0
    private var shortcutsId = 0
    private var shortcutsDividerId = 0
    /**
     * Child fragment that draws tableData; it stays null until onViewCreated picks it, so every
     * use goes through ?.
     */
    internal var tableAdapter: TableListFragment? = null
    /**
     * Width in pixels, used for progress rows. It is read from the view, which reports 0 before
     * its first layout, and is updated again by applyTheme, refreshTable and setTableWidth.
     */
    internal var tableWidth = 0
    private var cellPadding = 0
    internal var cellHeight = 0
    internal var sectionHeight = 0
    internal var headerHeight = 0
    /**
     * setEditMode sets this together with editable.
     */
    internal var loading = false
    internal var editable = false
    internal var grouped = false
    private var caseSensitive = false
    internal var useBackgroundImage = false
    private var showShortcuts = false
    /**
     * Sections in display order. renderTable and updateCellAt pass this same list to the adapter,
     * so it is changed in place rather than replaced.
     */
    internal var tableData = ArrayList<SectionData>()
    /**
     * Keys of the grouped sections in the order they were added. addCell compares a new key with
     * the last one, and renderTable makes one shortcut button for each entry.
     */
    private var sectionTitles = ArrayList<String>()
    internal var filter: String? = null
    /**
     * Id of the cell whose options were last opened through showCellOptions.
     */
    private var selectedCellId: String? = null
    /**
     * The current async load, if any; addCell and addSection check its cancel flag, and reload
     * waits for it to finish.
     */
    private var loadTask: LoadTableTask? = null
    /**
     * Must be set before onViewCreated, which reads it to choose the second table's view ids.
     */
    private var secondTable = false
    internal var tableView: View? = null
    private var shortcutsView: LinearLayout? = null
    private var shortcutsDivider: LinearLayout? = null
    /**
     * "Form" and "ButtonTable" choose other adapter classes in onViewCreated; any other value
     * gives a plain TableListFragment.
     */
    internal var tableType = "Table"
    private var tableNavigator: TableNavigator? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.table, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tableView = view.findViewById(R.id.table)
        shortcutsView = view.findViewById<LinearLayout>(R.id.table_shortcuts)
        shortcutsDivider = view.findViewById<LinearLayout>(R.id.table_shortcuts_divider)
        // Without the table container there is nothing to host the list, so the adapter stays null
        // and the later ?. calls on it do nothing.
        if (tableView == null) {
            return
        }

        tableWrapperId = R.id.table
        shortcutsId = R.id.table_shortcuts
        shortcutsDividerId = R.id.table_shortcuts_divider
        // A second or third table in the same layout gets its own ids, so the fragment transaction
        // and lookups by id reach this table and not the first one.
        if (secondTable) {
            tableWrapperId = R.id.second_table_wrapper
            shortcutsId = R.id.second_shortcuts_view
            shortcutsDividerId = R.id.second_shortcuts_divider
            tableView?.id = R.id.second_table_wrapper
            shortcutsView?.id = shortcutsId
            shortcutsDivider?.id = shortcutsDividerId
        } else if (this is ThirdTableFragment) {
            tableWrapperId = R.id.third_table_wrapper
            tableView?.id = R.id.third_table_wrapper
        }

        val adapter: TableListFragment = if (getTableType() == "Form") {
            FormTable(this)
        } else if (getTableType() == "ButtonTable") {
            ButtonTableList(this)
        } else {
            TableListFragment(this)
        }
        setTableAdapter(adapter)

        // From API 21 the list is added through childFragmentManager, so it lives inside this
        // fragment; below that the activity's manager is used.
        var fragmentManager = requireActivity().supportFragmentManager
        if (Build.VERSION.SDK_INT >= 21) {
            fragmentManager = childFragmentManager
        }
        val transaction = fragmentManager.beginTransaction()
        // The tag is the class's simple name plus "TableView", so each screen class gets its own
        // tag.
        transaction.replace(tableWrapperId, adapter, javaClass.simpleName + "TableView")
        transaction.commit()

        tableWidth = tableView?.width ?: view.width
        // Sizes are converted from dp to pixels once here; other code reads them through the
        // getters.
        cellPadding = utils.dpToPx(context, 20)
        cellHeight = utils.dpToPx(context, 54)
        sectionHeight = utils.dpToPx(context, 28)
        headerHeight = utils.dpToPx(context, 30)
    }

    /**
     * Returns the flat list position of a TableIndex, counting one header slot before each
     * section. Example with sections of 3 and 2 rows and index (1, 1): section 0 adds 1 + 3 = 4,
     * then section 1 adds 1 + 1, giving 6. Row 0 of section 0 is at 1 and the header of section 1
     * is at 4. A section missing from tableData counts as empty.
     */
    fun indexToPosition(indexPath: TableIndex): Int {
        var count = 0
        var pos = 0
        while (count <= indexPath.section) {
            pos += 1
            if (count < indexPath.section) {
                pos += tableData.getOrNull(count)?.items?.size ?: 0
            } else {
                pos += indexPath.row
            }
            count += 1
        }
        return pos
    }

    /**
     * Inverse of indexToPosition: walks headers and rows, counting list slots until the count
     * reaches position. A header slot returns row 0 of its section, the same as its first row.
     * With sections of 3 and 2 rows, position 4 gives (1, 0), position 6 gives (1, 1), and a
     * position past the end gives null.
     */
    fun positionToIndex(position: Int): TableIndex? {
        // Set lists with a picker only count a header row for the first section
        val hasFixHeader = this is SetListFragment && this.setListView.pickerCellId
        val sectionCount = getSectionCount()
        if (sectionCount > 0) {
            var tablePos = 0
            var listPos = 0
            do {
                val sec = tablePos++
                if (listPos == position) {
                    return TableIndex(sec, 0)
                }
                // With hasFixHeader, later sections take no slot of their own: for sections of 3
                // and 2 rows, position 5 is already (1, 1).
                if (!hasFixHeader || sec == 0) {
                    listPos += 1
                }

                val section = tableData.getOrNull(sec)
                if (section != null) {
                    val rowCount = section.items.size
                    if (rowCount > 0) {
                        var row = 0
                        do {
                            val rowIndex = row++
                            if (listPos == position) {
                                return TableIndex(sec, rowIndex)
                            }
                            listPos += 1
                        } while (row < rowCount)
                    }
                }
            } while (tablePos < sectionCount)
        }
        return null
    }

    /**
     * Takes flat list positions, turns them into indices and passes the move to the onCellMoved
     * hook; tableData itself is not changed here. If either position is past the end, nothing
     * happens.
     */
    fun moveRow(fromRow: Int, toRow: Int) {
        val from = positionToIndex(fromRow) ?: return
        val to = positionToIndex(toRow) ?: return
        onCellMoved(cellIdAt(from), from.section, from.row, to.section, to.row)
    }

    /**
     * Moves a row within the section whose id is id; fromRow and toRow are row indexes, not list
     * positions. toRow counts in the list after removal, so moving 0 to 2 in [a, b, c] gives [b,
     * c, a]. An unknown section id does nothing, and a row out of range throws
     * IndexOutOfBoundsException.
     */
    fun moveCell(id: String, fromRow: Int, toRow: Int) {
        val positions = findSection(id) ?: return
        val items = positions.items
        val cell = items[fromRow]
        items.removeAt(fromRow)
        items.add(toRow, cell)
    }

    /**
     * Returns the id of the cell at targetIndex, or "" when the index names no row; every row up
     * to it is scanned.
     */
    fun cellIdAt(targetIndex: TableIndex): String {
        val sectionCount = getSectionCount()
        if (sectionCount <= 0) {
            return ""
        }

        var section = 0
        do {
            val currentSection = section++
            val tableDataSection = tableData.getOrNull(currentSection)
            if (tableDataSection != null) {
                val rowCount = tableDataSection.items.size
                if (rowCount > 0) {
                    var row = 0
                    do {
                        val currentRow = row++
                        if (currentSection == targetIndex.section && currentRow == targetIndex.row) {
                            val cell = tableDataSection.items[currentRow]
                            return cell.cellId
                        }
                    } while (row < rowCount)
                }
            }
        } while (section < sectionCount)
        return ""
    }

    /**
     * Returns the index of the first cell with this id, scanning sections and then rows in order;
     * null when none matches.
     */
    fun indexOfCell(id: String): TableIndex? {
        val sectionCount = getSectionCount()
        if (sectionCount <= 0) {
            return null
        }

        var section = 0
        do {
            val currentSection = section++
            val tableDataSection = tableData.getOrNull(currentSection)
            if (tableDataSection != null) {
                val rowCount = tableDataSection.items.size
                if (rowCount > 0) {
                    var row = 0
                    do {
                        val currentRow = row++
                        val cell = tableDataSection.items[currentRow]
                        if (id == cell.cellId) {
                            return TableIndex(currentSection, currentRow)
                        }
                    } while (row < rowCount)
                }
            }
        } while (section < sectionCount)
        return null
    }

    /**
     * Returns the position of the first section whose id equals id, or -1 when none does.
     */
    fun indexOfSection(id: String): Int {
        val sectionCount = getSectionCount()
        if (sectionCount <= 0) {
            return -1
        }

        var currentSection = 0
        do {
            val section = currentSection++
            if (id == tableData.getOrNull(section)?.id) {
                return section
            }
        } while (currentSection < sectionCount)
        return -1
    }

    fun getCell(cellId: String): ListItem? {
        val positions = indexOfCell(cellId) ?: return null
        return getCellAt(positions)
    }

    /**
     * Reads a ListItem property by cell id, for example getCellValue(id, ListItem::title). The
     * result is null when the id is not found, and also when the property itself holds null.
     */
    fun <T> getCellValue(cellId: String, key: KProperty1<ListItem, out T>): T? {
        return getCellValueAt(indexOfCell(cellId) ?: return null, key)
    }

    fun getCellAt(index: TableIndex): ListItem? {
        val section = tableData.getOrNull(index.section) ?: return null
        return section.items.getOrNull(index.row)
    }

    fun <T> getCellValueAt(index: TableIndex, key: KProperty1<ListItem, out T>): T? {
        val cell = getCellAt(index) ?: return null
        return key.get(cell)
    }

    fun <T> updateCell(cellId: String, key: KMutableProperty1<ListItem, T>, value: T) {
        val positions = indexOfCell(cellId) ?: return
        updateCellAt(positions, key, value)
    }

    /**
     * Sets the property on the cell, then hands the whole tableData to the adapter so the list
     * redraws. An index outside the data does nothing.
     */
    fun <T> updateCellAt(index: TableIndex, key: KMutableProperty1<ListItem, T>, value: T) {
        val section = tableData.getOrNull(index.section) ?: return
        val cell = section.items.getOrNull(index.row) ?: return
        key.set(cell, value)
        getTableAdapter()?.setTableData(tableData)
    }

    /** Java callers name the ListItem getter (ListItem::getLabel) instead of the property. */
    fun <T> getCellValue(cellId: String, key: java.util.function.Function<ListItem, out T>): T? {
        return getCellValueAt(indexOfCell(cellId) ?: return null, key)
    }

    fun <T> getCellValueAt(index: TableIndex, key: java.util.function.Function<ListItem, out T>): T? {
        return key.apply(getCellAt(index) ?: return null)
    }

    /** Java callers name the ListItem setter (ListItem::setHidden) instead of the property. */
    fun <T> updateCell(cellId: String, key: java.util.function.BiConsumer<ListItem, T>, value: T) {
        updateCellAt(indexOfCell(cellId) ?: return, key, value)
    }

    /**
     * Works like the property form: the setter runs, then the adapter gets tableData again. When
     * there is no cell at index, nothing is updated.
     */
    fun <T> updateCellAt(index: TableIndex, key: java.util.function.BiConsumer<ListItem, T>, value: T) {
        key.accept(getCellAt(index) ?: return, value)
        getTableAdapter()?.setTableData(tableData)
    }

    /**
     * Goes through the row views returned for the adapter's list view and marks as selected the
     * one whose tag equals the id; every other view is unselected.
     */
    fun selectRow(id: String) {
        val views = utils.getChildViews(getTableAdapter()?.listView)
        for (view in views) {
            view.isSelected = view.tag == id
        }
    }

    /**
     * Runs the cell's action with its id. For a ListItem that has no action, onChange is used, but
     * only for selection, plain and navigation items; other types, or cells with neither callback,
     * do nothing.
     */
    open fun clearCellValue(cellData: Any) {
        var id: String? = null
        var action: ((String) -> Unit)? = null

        if (cellData is SectionData) {
            action = cellData.action
            id = cellData.id
        } else if (cellData is ListItem) {
            action = cellData.action ?: cellData.onChange.takeIf { cellData.itemType in listOf(ListItem.ItemType.selection, ListItem.ItemType.plain, ListItem.ItemType.navigation) }
            id = cellData.cellId
        }

        if (action != null && id != null) {
            action(id)
        }
    }

    /**
     * Removes the row from tableData only; callers re-render afterwards, as onClick does with
     * reload(false). A missing section does nothing, while a row out of range throws.
     */
    open fun removeRow(indexPath: TableIndex) {
        tableData.getOrNull(indexPath.section)?.items?.removeAt(indexPath.row)
    }

    /**
     * sectionIndex is one-based here, as returned by lastSectionIndex, so it must lie between 1
     * and the section count. Rows are scanned from the end, so with duplicate ids only the last
     * one is removed.
     */
    open fun removeCellById(id: String, sectionIndex: Int) {
        val section = sectionIndex - 1
        val sectionData = tableData[section]
        val rowCount = sectionData.items.size
        if (rowCount <= 0) {
            return
        }

        var row = rowCount - 1
        do {
            val rowIndex = row--
            val cell = sectionData.items[rowIndex]
            if (id == cell.cellId) {
                removeRow(TableIndex(section, rowIndex))
                return
            }
        } while (row >= 0)
    }

    /**
     * The row id sits in the tag of the sender's grandparent view. A sender that is not a View
     * throws ClassCastException.
     */
    fun getRowIdFromSender(sender: Any): String? {
        val ancestor = (sender as View).parent.parent as View
        return ancestor.tag as String?
    }

    /**
     * Selects cellId on the main view's top fragment when that fragment's class simple name equals
     * listClass or when it is a MainMenuFragment. A null id or an empty fragment stack does
     * nothing.
     */
    fun selectRowInTable(cellId: String?, listClass: String) {
        if (cellId == null || !App.instance.mainView.hasFragments()) {
            return
        }

        val fragment = App.instance.mainView.topFragment
        if (fragment?.javaClass?.simpleName == listClass || App.instance.mainView.topFragment is MainMenuFragment) {
            (App.instance.mainView.topFragment as app.table.TableFragment).selectRow(cellId)
        }
    }

    /**
     * Returns the first section with this id, or null.
     */
    fun findSection(id: String): SectionData? {
        val sectionCount = getSectionCount()
        if (sectionCount <= 0) {
            return null
        }

        var currentSection = 0
        do {
            val section = currentSection++
            val sectionData = tableData.getOrNull(section)
            if (sectionData != null) {
                if (id == sectionData.id) {
                    return sectionData
                }
            }
        } while (currentSection < sectionCount)
        return null
    }

    fun clearSection(id: String) {
        findSection(id)?.items?.clear()
    }

    /**
     * Collects cell ids in order from every section with this id, not only the first; the list is
     * empty when none match.
     */
    fun getCellIds(id: String): ArrayList<String> {
        val cellIds = ArrayList<String>()
        val sectionCount = getSectionCount()
        if (sectionCount > 0) {
            var section = 0
            do {
                val item = section++
                val sectionData = tableData.getOrNull(item)
                if (sectionData != null) {
                    if (id == sectionData.id) {
                        for (cell in sectionData.items) {
                            cellIds.add(cell.cellId)
                        }
                    }
                }
            } while (section < sectionCount)
        }
        return cellIds
    }

    /**
     * Appends a cell to the one-based section sectionIndex, which callers take from
     * lastSectionIndex(). In a grouped table the section is chosen by key instead, so rows need to
     * arrive sorted by key: a key that differs from the last title opens a new section, even if
     * that key was used earlier.
     */
    open fun addCell(sectionIndex: Int, cellData: ListItem) {
        var sectionIndex = sectionIndex
        if (grouped) {
            // The first cell of a grouped table drops any sections added before it and counts from
            // 0, so the section made below becomes index 1.
            if (sectionTitles.size == 0){
                tableData.clear()
                sectionIndex = 0;
            }
            // Group by the first letter of the title; digits and symbols go under "#"
            val sectionKey = if (cellData.sectionKey.isNotEmpty()) {
                cellData.sectionKey
            } else {
                val firstChar =
                    if (cellData.title.isNotEmpty()) cellData.title.substring(0, 1) else ""
                // Digits and underscore become "-" and the remaining word characters are removed,
                // so anything left sends the cell to "#". "apple" gives "A" (or "a" when
                // caseSensitive), "9 Lives" leaves "-" and so gives "#", and an empty title gives
                // "".
                val valueToCheck =
                    firstChar.replace("[_\\d]".toRegex(), "-").replace("\\w".toRegex(), "")
                val keyValue = when {
                    valueToCheck != "" -> "#"
                    caseSensitive -> firstChar
                    else -> firstChar.uppercase()
                }
                // The key is stored on the cell so later calls reuse it.
                cellData.sectionKey = keyValue
                keyValue
            }

            if (sectionTitles.size == 0 || sectionKey != sectionTitles.lastOrNull()) {
                val newSection = SectionData(sectionKey)
                newSection.key = sectionKey
                addSection(newSection)
                sectionTitles.add(sectionKey)
                // A new section was appended, so the index moves to it: on the first cell it goes
                // from 0 to 1, which is tableData[0].
                sectionIndex += 1
            }
        }

        // A cancelled async load stops adding rows, so its leftover work does not mix into the
        // next load.
        if (loadTask?.isCancelled == true) {
            return
        }

        // Progress rows get their view built here and stored on the item, with a tag that
        // identifies it as custom content.
        val customView = if (cellData.type == ListItem.ItemType.progress) {
            createProgressCell(cellData.progressValue, cellData.progressLabel)
        } else null

        customView?.let {
            it.tag = R.id.cellCustomContentTag
            cellData.customView = it
        }

        if (cellData.iconRes > 0) {
            val iconView = ImageView(context)
            iconView.setImageResource(cellData.iconRes)
            iconView.setBackgroundColor(Color.TRANSPARENT)
            // An iconColor of 0 counts as unset, and App.instance.pitchTextColumn is used in its
            // place.
            iconView.setColorFilter(if (cellData.iconColor != 0) cellData.iconColor else App.instance.pitchTextColumn)
            iconView.tag = R.id.cellIconTag
            cellData.iconView = iconView
        }

        val sectionData = tableData[sectionIndex - 1]
        val items = sectionData.items
        // Keep trailing "add_" cells at the end of the section
        var index = items.size
        // Each cell whose id starts with "add_" moves the insert point back by one, so with [song,
        // add_song] the new cell goes to index 1, before add_song. Fixed cells, and all cells in
        // SetListEditFragment, are appended at the end.
        if (!cellData.isFixed && this !is SetListEditFragment) {
            for (cell in items) {
                if (cell.cellId.startsWith("add_")) {
                    index--
                }
            }
        }
        items.add(index, cellData)
        tableData[sectionIndex - 1].setItems(items)
    }

    /**
     * Ignored while the async load is cancelled, in the same way as addCell.
     */
    open fun addSection(sectionData: SectionData) {
        if (loadTask?.isCancelled == true) {
            return
        }
        tableData.add(sectionData)
    }

    /**
     * Opens options only for a row whose view is found on the list and has a drag_row_button; that
     * button is passed to the onOptionsClicked hook. selectedCellId is set first, so the hook can
     * read it.
     */
    fun showCellOptions(indexPath: TableIndex) {
        val cell = tableData.getOrNull(indexPath.section)?.items?.getOrNull(indexPath.row) ?: return
        val cellId = cell.cellId
        val view = findCellView(cellId) ?: return
        val optionsButton: ImageButton = view.findViewById<ImageButton>(R.id.drag_row_button) ?: return
        selectedCellId = cellId
        onOptionsClicked(cellId, optionsButton)
    }

    /**
     * Returns the first child view of the list whose tag equals cellId, or null when none matches.
     */
    fun findCellView(cellId: String?): View? {
        val listView = getTableAdapter()?.listView
        val views = utils.getChildViews(listView)
        for (view in views) {
            if (view.tag == cellId) {
                return view
            }
        }
        return null
    }

    /**
     * Leaving the screen cancels a running load. cancel(false) does not interrupt loadData; it
     * sets the flag that addCell and addSection check, and AsyncTask then calls onCancelled
     * instead of onPostExecute, so this load is not rendered.
     */
    override fun onFragmentChanged(fragment: Fragment?) {
        super.onFragmentChanged(fragment)
        if (loadTask != null && loadTask?.status == AsyncTask.Status.RUNNING) {
            loadTask?.cancel(false)
        }
    }

    /**
     * Refreshes tableWidth from the laid-out view. The background image is used only for the
     * detail view controller, the root screen or an empty stack, from API 16; newDrawable gives
     * this view its own drawable from the shared constant state. Otherwise the table background
     * color is used.
     */
    override fun applyTheme() {
        val rootView = view
        if (rootView != null) {
            tableWidth = tableView?.width ?: rootView.width
            var hasBackgroundImage = false
            if (isUseBackgroundImage()) {
                if ((this == App.instance.detailViewController || App.instance.mainView.isShowingRoot() || !App.instance.mainView.hasFragments()) && Build.VERSION.SDK_INT >= 16) {
                    val background = App.instance.backgroundImage?.constantState?.newDrawable()
                    if (background != null) {
                        rootView.background = background
                        hasBackgroundImage = true
                    }
                }
            }
            if (!hasBackgroundImage) {
                rootView.setBackgroundColor(App.instance.tableBackgroundColor)
            }
            shortcutsView?.setBackgroundColor(App.instance.shortcutsBackgroundColor)
            shortcutsDivider?.setBackgroundColor(App.instance.dividerColor)
        }
        super.applyTheme()
    }

    /**
     * Async form of reload. onPreExecute applies text sizes on the main thread, doInBackground
     * runs loadData and the addCell calls it makes on a pool thread, and onPostExecute renders
     * with grouping and resets the app's progress.
     */
    private inner class LoadTableTask(parent: TableFragment) : AsyncTask<String, Void, Boolean>() {
        private var table: TableFragment = parent

        override fun doInBackground(vararg params: String): Boolean {
            table.loadData()
            // The result is a fixed true that is only passed on to onLoaded.
            return true
        }

        override fun onPreExecute() {
            App.instance.applyTextSizes(table.getTableView() as ViewGroup?)
            super.onPreExecute()
        }

        override fun onPostExecute(result: Boolean?) {
            onLoaded(result!!)
        }

        protected fun onLoaded(result: Boolean) {
            super.onPostExecute(result)
            table.renderTable(true)
            App.instance.resetProgress()
        }
    }

    fun isEditable(): Boolean {
        return editable
    }

    fun setEditable(flag: Boolean) {
        editable = flag
    }

    /**
     * Edit mode sets loading and editable to the same flag.
     */
    fun setEditMode(flag: Boolean) {
        setLoading(flag)
        setEditable(flag)
    }

    fun setReorderEnabled(flag: Boolean) {
        setEditable(flag)
    }

    fun isLoading(): Boolean {
        return loading
    }

    fun isGrouped(): Boolean {
        return grouped
    }

    fun setGrouped(flag: Boolean) {
        grouped = flag
    }

    open fun getTableAdapter(): TableListFragment? {
        return tableAdapter
    }

    open fun setTableAdapter(adapter: TableListFragment) {
        tableAdapter = adapter
    }

    open fun getTableType(): String {
        return tableType
    }

    fun setFilter(filter: String?) {
        this.filter = filter
    }

    open fun isUseBackgroundImage(): Boolean {
        return useBackgroundImage
    }

    open fun setUseBackgroundImage(flag: Boolean) {
        useBackgroundImage = flag
    }

    fun setTableWidth(value: Int) {
        tableWidth = value
    }

    fun setLoading(flag: Boolean) {
        loading = flag
    }

    fun getTableNavigator(): TableNavigator? {
        return tableNavigator
    }

    fun setTableNavigator(navigator: TableNavigator?) {
        tableNavigator = navigator
    }

    fun setShowShortcuts(show: Boolean) {
        showShortcuts = show
    }

    fun setSecondTable(flag: Boolean) {
        secondTable = flag
    }

    fun getPickerTableWidth(): Int {
        return tableWidth
    }

    fun getCellHeight(): Int {
        return cellHeight
    }

    fun getSectionHeight(): Int {
        return sectionHeight
    }

    fun getHeaderHeight(): Int {
        return headerHeight
    }

    fun getTableView(): View? {
        return tableView
    }

    fun getTableWrapperId(): Int {
        return tableWrapperId
    }

    fun isShowShortcuts(): Boolean {
        return showShortcuts
    }

    fun getSections(): ArrayList<SectionData> {
        return tableData
    }

    fun getSectionTitles(): ArrayList<String> {
        return sectionTitles
    }

    fun getSectionCount(): Int {
        return tableData.size
    }

    /**
     * Read-only Kotlin views of the same fields, for code in this module.
     */
    internal val sectionCount get() = tableData.size
    internal val padding get() = cellPadding
    internal val isGrouped get() = grouped
    internal val isEditable get() = editable
    internal val isLoading get() = loading
    internal val isShowShortcuts get() = showShortcuts
    internal val isUseBackgroundImage get() = isUseBackgroundImage()

    /** The one-based index of the last section, where addCell puts a new row. */
    fun lastSectionIndex() = tableData.size
    /**
     * These are further names for the same value: the section count, which equals the one-based
     * index of the last section.
     */
    fun getLastSectionIndex() = tableData.size
    fun getLastSection() = tableData.size
    fun lastSection() = tableData.size
    fun currentSection() = tableData.size

    /**
     * Both names set the picker title through setPickerTitle.
     */
    fun setHeaderTitle(title: String) {
        setPickerTitle(title)
    }

    fun setScreenTitle(title: String) {
        setPickerTitle(title)
    }
    /**
     * Counts sections, not rows.
     */
    fun getCellCount() = tableData.size

    /**
     * Both append through addCell; insertCell does not take a row position.
     */
    fun insertCell(sectionIndex: Int, cellData: ListItem) {
        addCell(sectionIndex, cellData)
    }

    fun bindCell(sectionIndex: Int, cellData: ListItem) {
        addCell(sectionIndex, cellData)
    }

    /** Empties the table; the next reload fills it again. */
    fun clearTable() {
        tableData.clear()
        sectionTitles.clear()
    }

    /**
     * reloadTable, reloadData and refresh all go through reload; reloadData() and refresh() with
     * no arguments force a synchronous reload.
     */
    @JvmOverloads
    fun reloadTable(forceReload: Boolean, async: Boolean = false) {
        reload(forceReload, async)
    }

    open fun reloadData() {
        reload(true)
    }

    open fun refresh() {
        reload(true)
    }

    @JvmOverloads
    fun reloadData(forceReload: Boolean, async: Boolean = false) {
        reload(forceReload, async)
    }

    /** Reloads the rows when forceReload is set, else only lays the table out again. */
    @JvmOverloads
    fun refreshTable(forceReload: Boolean, async: Boolean = false) {
        if (forceReload) reload(true, async) else refreshTable()
    }

    /** Reloads the rows (as reloadTable) when a page is shown, binds the utility toolbar to it and refreshes its buttons. */
    @JvmOverloads
    fun setupToolbar(bind: Boolean = true, refreshOnly: Boolean = false) {
        // bind is passed as forceReload and refreshOnly as async. setupToolbar() reloads
        // synchronously and binds the toolbar, setupToolbar(true, true) starts an async load and
        // skips binding, and setupToolbar(false) only re-renders.
        reloadTable(bind, refreshOnly)
        if (bind && !refreshOnly) App.instance.utilityToolbar.bindFragment(this)
        App.instance.utilityToolbar.refreshButtons(null)
    }

    fun updateToolbar(bind: Boolean, refreshOnly: Boolean) {
        setupToolbar(bind, refreshOnly)
    }

    fun setMenuFlags(bind: Boolean, refreshOnly: Boolean) {
        setupToolbar(bind, refreshOnly)
    }

    fun getPadding(): Int {
        return cellPadding
    }

    fun getFilter(): String? {
        return filter
    }

    fun getSelectedCellId(): String? {
        return selectedCellId
    }

    /**
     * The clicked button's parent carries the cell id in its tag; a button whose id matches no
     * cell does nothing.
     */
    override fun onClick(view: View) {
        Log.d("onClick", "clicked button with id " + view.id)
        val parentView = view.parent as? View
        val cellId = parentView?.tag as String? ?: ""
        val tag = indexOfCell(cellId) ?: return

        if (view.id == R.id.add_row_button) {
            // The hook gets the zero-based section and an empty label; reload(false) then
            // re-renders the current data without loading it again.
            onCellAdded(cellId, tag.section, "")
            reload(false)
        } else if (view.id == R.id.remove_row_button) {
            removeRow(tag)
            reload(false)
        } else if (view.id == R.id.options_button) {
            showCellOptions(tag)
        }
    }

    /**
     * Scrolls so that the header of the section whose id is title sits at the top: indexToPosition
     * gives its first row, and one less is the header. With sections of 3 and 2 rows, section 1
     * gives 5 − 1 = 4.
     */
    fun scrollToSection(title: String) {
        val n3 = indexOfSection(title)
        val i = indexToPosition(TableIndex(n3, 0)) - 1
        getTableAdapter()?.listView?.setSelectionFromTop(i, 0)
    }

    /**
     * Takes the width from the detail view controller's root view, or else from the navigation
     * controller's, and re-renders only when there are sections.
     */
    open fun refreshTable() {
        if (this == App.instance.detailViewController) {
            val rootView = App.instance.detailViewController.view
            if (rootView != null) {
                tableWidth = rootView.width
            }
        } else {
            val rootView = App.instance.navigationController.view
            if (rootView != null) {
                tableWidth = rootView.width
            }
        }

        if (tableData.isNotEmpty()) {
            reload(false)
        }
    }

    /**
     * If an async load is still running, it is cancelled and the same call is retried after 100 ms
     * until that task has finished, so the new load does not start while the old one may still be
     * adding rows. With forceReload the sections and titles are cleared before loadData fills them
     * again; without it the current data is only re-rendered.
     */
    open fun reload(forceReload: Boolean, async: Boolean = false) {
        if (loadTask != null && loadTask!!.status === AsyncTask.Status.RUNNING) {
            loadTask!!.cancel(false)
            val handler = App.instance.timerHandler
            val task: Runnable = object : Runnable {
                override fun run() {
                    reload(forceReload, async)
                }
            }
            handler.postDelayed(task, 100)
            return
        }

        if (forceReload) {
            tableData.clear()
            sectionTitles.clear()
            if (async) {
                val task = LoadTableTask(this)
                loadTask = task
                // The pool executor keeps this load from waiting behind other AsyncTasks on the
                // default serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            } else {
                // A load cancelled before this one has ended; its flag must not drop these rows.
                loadTask = null
                loadData()
                renderTable(forceReload)
            }
        } else {
            renderTable(forceReload)
        }
    }

    /**
     * Hook for subclasses to fill tableData through addSection and addCell; it runs on a pool
     * thread when the reload is async.
     */
    open fun loadData() {}

    /**
     * Keeps the first visible position and the top offset of the first child view, gives the data
     * to the adapter, and restores both at the end so a reload does not jump the scroll.
     * updateGrouping rebuilds the shortcut bar; it is true after a loading reload and false for a
     * plain re-render.
     */
    open fun renderTable(updateGrouping: Boolean) {
        var topIndex = 0
        var topPadding = 0
        val listView = getTableAdapter()?.listView
        if (listView != null) {
            topIndex = listView.firstVisiblePosition
            topPadding = if (listView.getChildAt(0) != null) listView.getChildAt(0).top else 0
        }
        getTableAdapter()?.setTableData(tableData)

        if (updateGrouping && shortcutsView != null) {
            if (grouped) {
                shortcutsView?.visibility = View.VISIBLE
                shortcutsView?.removeAllViews()

                val layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                // Equal weight spreads the shortcut buttons evenly along the bar.
                layoutParams.weight = 1f

                for (s in sectionTitles) {
                    val button = Button(context)
                    button.setPadding(0, 0, 0, 0)
                    button.minimumWidth = utils.dpToPx(context, 22)
                    button.minWidth = utils.dpToPx(context, 22)
                    button.minimumHeight = utils.dpToPx(context, 16)
                    button.minHeight = utils.dpToPx(context, 16)
                    button.setBackgroundResource(0)
                    button.typeface = App.instance.regularFont
                    button.setTextColor(App.instance.selectedIndex)
                    button.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        utils.dpToPx(context, 12).toFloat()
                    )
                    button.text = s
                    // Each button scrolls to the section named by its own title.
                    button.setOnClickListener { scrollToSection(s) }
                    button.layoutParams = layoutParams
                    shortcutsView?.addView(button)
                }
            } else {
                // Ungrouped tables hide both the bar and its divider.
                shortcutsView?.visibility = View.GONE
                shortcutsDivider?.visibility = View.GONE
            }
        }

        getTableAdapter()?.listView?.setSelectionFromTop(topIndex, topPadding)
    }

    /**
     * Hooks for subclasses; by default they do nothing.
     */
    open fun onOptionsClicked(cellId: String, button: ImageButton) {}

    open fun onCellAdded(cellId: String, sectionIndex: Int, label: String) {}

    open fun onCellMoved(cellId: String, fromSection: Int, fromRow: Int, toSection: Int, toRow: Int) {}

    /**
     * Builds a row tableWidth wide and 24 dp high: a horizontal progress bar takes the free width,
     * followed by a label 115 dp wide with an 8 dp gap before it.
     */
    fun createProgressCell(value: String, label: String): LinearLayout {
        val rowView = LinearLayout(context)
        val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
        val progressText = TextView(context)

        progressBar.tag = R.id.cellProgressViewTag
        progressText.tag = R.id.cellProgressViewLabelTag

        val height = utils.dpToPx(context, 24)
        rowView.layoutParams = LinearLayout.LayoutParams(tableWidth, height)
        rowView.orientation = LinearLayout.HORIZONTAL

        val barParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height)
        barParams.weight = 1f
        progressBar.layoutParams = barParams

        val textParams = LinearLayout.LayoutParams(utils.dpToPx(context, 115), height)
        textParams.weight = 0f
        textParams.leftMargin = utils.dpToPx(context, 8)
        progressText.layoutParams = textParams

        rowView.addView(progressBar)
        rowView.addView(progressText)

        progressBar.progressDrawable.current.setColorFilter(App.instance.previewWidth, PorterDuff.Mode.SRC_IN)
        progressText.setTextColor(App.instance.selectedIndex)
        progressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, utils.doubleDpToPx(context, 14.0).toFloat())
        progressText.setBackgroundColor(Color.TRANSPARENT)
        progressBar.max = 100
        // value is read as a fraction of the maximum of 100, so a leading 0.5 gives 50.
        progressBar.progress = (TextHelper.parseLeadingDouble(value) * 100.0).roundToInt()
        progressText.text = label

        return rowView
    }
}
