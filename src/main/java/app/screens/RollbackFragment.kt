/*
 * Lists downloaded history entries (inserts, updates and deletes of records) as checkable rows in
 * a picker, loads more pages as the user scrolls to the end, and hands the picked entries back to
 * the hosting popup activity. completePicking requests the first page and attaches the scroll
 * listener, and onScroll requests each later page. Every page arrives in onItemsReceived, which
 * appends it to items, advances pageCount and reloads, so loadData rebuilds all rows from items.
 * The shared loading flag keeps only one download pending, and select keeps picked in step with
 * the row checkmarks before confirm returns picked.
 */
package app.screens

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.ViewGroup
import android.widget.AbsListView
import app.base.InputDialogFragment
import app.base.ItemIdComparator
import app.table.FormFragment
import app.table.PickerFragment
import app.table.SectionData
import app.util.FormatHelper
import app.util.HistoryItem
import app.util.SyncManager
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.subclasses.ALPopup
import com.lanritor.bandhelper.superclasses.ListItem
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

class RollbackFragment : PickerFragment(), SyncManager.SyncListener, AbsListView.OnScrollListener {
    /**
     * Counts non-empty pages received and is passed as the page index, so the first request asks
     * for page 0 and the next for page 1.
     */
    private var pageCount = 0
    /**
     * Every received page is appended here in arrival order, and loadData builds the rows only
     * from this list.
     */
    private val items = ArrayList<HistoryItem>()
    /**
     * Holds the chosen entries, and loadData drops any that are no longer in items.
     */
    private val picked = ArrayList<HistoryItem>()

    /**
     * An empty page leaves pageCount unchanged and shows the empty dialog only when no section
     * holds any row. A later empty page after rows exist shows nothing.
     */
    override fun onItemsReceived(items: ArrayList<HistoryItem>) {
        loading = false
        if (items.isEmpty()) {
            val sectionCount = getSections().sumOf { it.items.size }
            if (sectionCount == 0) {
                showEmptyListDialog()
            }
        } else {
            this.items.addAll(items)
            pageCount++
            reload(true, true)
        }
    }

    /**
     * Clearing the flag here means a sync that ends without delivering a page does not block
     * further page requests.
     */
    override fun onSyncFinished() {
        loading = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The filter screen supplies the userFilter and searchWords that loadData applies to each
        // row.
        setFilterFragment(UserFilterScreen())
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        getSaveItem()?.setTitle(R.string.BUTTON_CONTINUE)
    }

    fun getPageCount(): Int {
        return pageCount
    }

    fun bindListView(fragment: FormFragment) {
    }

    override fun loadData() {
        // Pruning before the rows are rebuilt keeps picked from holding entries that have no row
        // to show them.
        picked.retainAll(items)
        addSection(SectionData(""))

        // When there is no filter screen, rows are filtered only by project, not by user or search
        // words.
        val v = filterFragment as UserFilterScreen?
        val app = App.instance
        val db = app.database

        for (item in items) {
            val tableName = db.singularize(item.getTable())
            val fieldLabel = db.toDisplayLabel(item.getField())
            val itemName = db.getItemName(item)
            val value = db.formatItemValue(item)
            val username = db.getRecordField(BandDataStore.TableName.users, item.getUser(), "username")

            val title = when (item.getAction()) {
                "insert" ->
                    context!!.getString(R.string.ADD) + " " + tableName + " " + itemName
                "update" -> if (
                    !item.field.contains("_formatting") && item.getField() != "annotations" &&
                    item.field != "lyrics"
                ) {
                    context!!.getString(R.string.UPDATE) + " " + tableName + " " + itemName + " " + fieldLabel + " to " + value
                } else {
                    context!!.getString(R.string.UPDATE) + " " + tableName + " " + itemName + " " + fieldLabel
                }
                "delete" ->
                    context!!.getString(R.string.DELETE) + " " + tableName + " " + itemName
                else -> ""
            }

            // For a personal entry this gives "By name (personal) on date", and for any other
            // entry "By name on date".
            val subtitle = "By " + username +
                    (if (TextHelper.isTruthy(item.personal)) String.format(" (%s)", TextHelper.toLowerCaseLocale(context!!.getString(R.string.PERSONAL))) else "") +
                    " on " + FormatHelper.formatDate(FormatHelper.parseSqlDate(item.getTimestamp(), false), true)

            // A row shows a checkmark only in multiple-select mode and only when its entry is
            // already picked.
            val selected = isMultipleSelect() && picked.contains(item)

            // deleted records are always listed; others only when they belong to the selected project
            if (item.getAction() == "delete" || TextHelper.split(db.getRecordField(db.tableFromName(item.getTable()), item.getRecord(), "projects"), ",").contains(app.selectedProject)) {
                if (v != null) {
                    // An empty userFilter lets entries by any user through. Otherwise, the entry's
                    // user must equal the filter.
                    if (!(v.userFilter == "" || item.getUser() == v.userFilter)) {
                        continue
                    }
                    // The title is lowercased with Locale.ROOT, and every search word must occur
                    // in it. For example, the words "add" and "song" both match "add song intro".
                    if (v.searchWords.size > 0) {
                        val cellTitle = title.lowercase(Locale.ROOT)
                        if (!v.searchWords.all { cellTitle.contains(it) }) {
                            continue
                        }
                    }
                }
                // The row id is the entry's item id, which select uses to find the entry again.
                addCell(sectionCount, ListItem(item.getItemId()).apply {
                    type = ListItem.ItemType.selection
                    this.title = title
                    this.subtitle = subtitle
                    onSelect = ::select
                    checkable = true
                    this.selected = selected })
            }
        }
    }

    override fun updateTitle() {
        val title = context!!.getString(R.string.HISTORY)
        setPickerTitle(title)
    }

    /**
     * Nothing is requested until the filter screen exists and has sections. The scroll listener is
     * attached here, so later pages come from onScroll.
     */
    override fun completePicking() {
        val screen = filterFragment ?: return
        screen.getSections() ?: return
        val app = App.instance
        app.applyTextSizes(tableView as ViewGroup)

        if (loading) return
        // The flag is set before the request, so a callback that clears it cannot be overwritten
        // afterwards.
        loading = true
        val accountId = app.accountId
        if (accountId != null) {
            app.sync.downloadHistory(accountId, getPageCount(), this)
        }

        tableAdapter?.listView?.setOnScrollListener(this)
    }

    /**
     * The dialog has one OK button and targets this fragment.
     */
    override fun showEmptyListDialog() {
        val dialog = InputDialogFragment()
        val bundle = Bundle()
        bundle.putString("title", "")
        bundle.putString("message", context!!.getString(R.string.ERROR_SYNC_ROLLBACK_EMPTY_LIST))
        bundle.putString("button1Text", context!!.getString(R.string.BUTTON_OK))
        dialog.arguments = bundle
        dialog.setTargetFragment(this, 0)
        dialog.show(App.instance.navigationController.getFragmentManager(), "emptyList")
    }

    override fun onScrollStateChanged(absListView: AbsListView, i: Int) {}

    /**
     * firstVisibleItem is the first visible row, visibleItemCount the visible count and totalItemCount the total; with 40 + 10 == 50 the
     * last row is on screen. The totalItemCount > 0 check keeps an empty list from matching 0 + 0 == 0.
     */
    override fun onScroll(absListView: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        // load the next page once the last row is visible
        if (totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount) {
            // The loading flag stops repeated scroll callbacks from requesting the same page again
            // while a download is pending; onItemsReceived clears it.
            if (!loading) {
                val app = App.instance
                app.applyTextSizes(tableView as ViewGroup)

                // The flag is set before downloadHistory for the same reason as in
                // completePicking.
                loading = true
                val accountId = app.accountId
                if (accountId != null) {
                    app.sync.downloadHistory(accountId, getPageCount(), this)
                }
            }
        }
    }

    /**
     * This toggles the tapped row from its current checkmark. In single-select mode, picking an
     * entry replaces any earlier pick and confirms at once. In multiple-select mode, it only flips
     * the checkmark and the picked membership.
     */
    fun select(cellId: String) {
        val selected = getCellValue(cellId, ListItem::selected) as Boolean? ?: false
        val historyItem = items.find { it.getItemId() == cellId } ?: return
        if (!selected) {
            if (!isMultipleSelect()) {
                picked.clear()
            }
            picked.add(historyItem)
            if (!isMultipleSelect()) {
                confirm()
                return
            } else {
                updateCell(cellId, ListItem::selected, true)
            }
        } else {
            picked.remove(historyItem)
            updateCell(cellId, ListItem::selected, false)
        }
        reload(false)
    }

    override fun confirm() {
        // Keying by item id collapses duplicate picks of the same id.
        val pickedItems = HashMap<String, HistoryItem>()
        for (item in picked) {
            pickedItems[item.getItemId()] = item
        }
        val keys = ArrayList(pickedItems.keys)
        keys.sortWith(ItemIdComparator())
        val results = ArrayList<HistoryItem>()
        for (k in keys) {
            results.add(pickedItems[k] ?: continue)
        }
        // If the hosting activity is not an ALPopup, no result is delivered.
        val activity: ALPopup? = activity as? ALPopup
        val intent = Intent()
        // The intent carries the picked list itself under "rollbacksPicked".
        intent.putExtra("rollbacksPicked", picked)
        activity?.finishWithResult(intent)
    }
}
