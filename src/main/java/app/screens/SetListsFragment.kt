/*
 * Builds the set list rows of the current project. loadData sorts the ids, keeps the records that
 * exist in matchingIds, applies the FilterFragment2 settings to make filteredIds, and makes a
 * navigation row for each remaining id. A selected row, or the add button with an empty id, opens
 * a LayoutPickerFragment. Toggled favorites or shortcuts are written straight to the record and
 * synced.
 */
package app.screens

import android.os.Bundle
import app.table.ButtonTableFragment
import app.table.SectionData
import app.util.FormatHelper
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.EditAccess
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.buttons.ToggleButton
import com.lanritor.bandhelper.helpers.BandDataStore.TableName
import com.lanritor.bandhelper.superclasses.ListItem
import java.util.Date
import java.util.Locale

/**
 * Lists the set lists of the selected project, filtered and sorted by a FilterFragment2; a set list
 * opens its menu, where a layout is chosen to show its songs.
 */
class SetListsFragment : ButtonTableFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Made here so that loadData can read the sort and filter settings from the first load on.
        sortFilter = FilterFragment2()
    }

    override fun loadData() {
        addSection(SectionData(""))
        val filter = sortFilter as FilterFragment2?
        val database = App.instance.database
        // Only the first ten characters, the date part, are kept. Dates are compared as text with
        // event dates cut the same way.
        val today = FormatHelper.formatSqlDateTime(Date(), true).substring(0, 10)
        // With no filter, lists are sorted by date with the direction value "2".
        val listIds = database.listSortedIds(TableName.setLists, filter?.currentSortKey ?: "date", arrayListOf(App.instance.getProjectId()), null, false, (filter?.currentSortDirection ?: "2") == "2")
        // matchingIds counts every set list that has a record, while filteredIds keeps only those
        // that pass the filter.
        matchingIds.clear()
        filteredIds.clear()
        for (listId in listIds) {
            val record = database.getRecord(TableName.setLists, listId) ?: continue
            matchingIds.add(listId)
            if (filter != null) {
                // All values are joined and lowercased, so every non-empty search word must appear
                // somewhere in the record.
                val text = TextHelper.join2(record.values, "|").lowercase(Locale.getDefault())
                if (filter.textWords.any { it.isNotEmpty() && !text.contains(it) }) continue
                if (filter.color != "" && record.getOrEmpty("color") != filter.color) continue
                if (filter.isDated && record.getOrEmpty("events").isEmpty()) continue
                // A list with no events gives "", which sorts before today and is left out.
                if (filter.isFuture && firstEventDate(record.getOrEmpty("events")) < today) continue
            }
            filteredIds.add(listId)
        }
        // Favorite and shortcut values are set only for plus accounts and for users who may edit
        // the list, either all lists or only the ones they added.
        val isPlusAccount = TextHelper.isTruthy(database.getRecordField(TableName.account, App.instance.accountId, "plus"))
        val editAccess = TextHelper.parseLeadingInt(App.instance.getSetting("editAccess"))
        for (listId in filteredIds) {
            val record = database.getRecord(TableName.setLists, listId) ?: continue
            val canEdit = editAccess == EditAccess.all.ordinal ||
                (editAccess == EditAccess.addedOnly.ordinal && record.getOrEmpty("addedUser") == App.instance.selectedUser)
            val item = ListItem(listId)
            item.setType(ListItem.ItemType.navigation)
            item.setLabel(record.getOrEmpty("name"))
            val date = firstEventDate(record.getOrEmpty("events"))
            if (date.isNotEmpty()) item.setDetail(FormatHelper.formatParsedDate(date, true, false, false))
            item.notes = record.getOrEmpty("notes")
            item.setOnSelect(::select)
            item.setSelectable(true)
            if (isPlusAccount && canEdit) {
                item.favorite = TextHelper.parseLeadingInt(record.getOrEmpty("favorite"))
                item.titleShortcut = TextHelper.parseLeadingInt(record.getOrEmpty("titleShortcut"))
            }
            bindCell(getSectionCount(), item)
        }
        // The title, which shows the count, is updated on the activity thread.
        App.instance.runOnActivityThread(requireActivity()) { updateTitle() }
    }

    /** The start date of the set list's first linked event, or "" when it has none. */
    private fun firstEventDate(events: String): String {
        val eventId = TextHelper.split(events, ",").firstOrNull() ?: return ""
        // Only the first linked event counts, and only its date part.
        return (App.instance.database.getRecordField(TableName.events, eventId, "dateStart") ?: "").take(10)
    }

    override fun onAddPressed() {
        // An empty id opens the menu of a new set list
        select("")
    }

    fun select(cellId: String) {
        val f = LayoutPickerFragment()
        // The id goes in through setListName, and an empty one stands for a new list.
        f.setListName(cellId)
        f.setSmartList(false)
        App.instance.showFragment(activity, f)
    }

    override fun onToggled(toggleButton: ToggleButton) {
        // The button's name is the field to write, on the record of its cellId, as "1" or "0".
        App.instance.database.writeField(TableName.setLists, toggleButton.cellId, toggleButton.name, if (toggleButton.isToggled()) "1" else "0")
        App.instance.saveAndSync(true, false)
    }

    override fun completePicking() {
        super.completePicking()
        // The list is rebuilt so that the finished pick shows in the rows.
        reload(true)
    }

    override fun updateTitle() {
        setTitleWithCount(requireContext().getString(TextHelper.localizeHeading(requireContext(), R.string.SET_LISTS)))
    }
}
