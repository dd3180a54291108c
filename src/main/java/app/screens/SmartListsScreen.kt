/*
 * Shows the selected project's smart lists as navigation rows, sorted and filtered by an attached
 * ListFilterScreen2. loadData rebuilds allIds with every id that has a record and visibleIds with
 * those that pass the filters. It then creates one cell per visible id. Tapping a row or pressing
 * add opens a LayoutPickerFragment in smart-list mode. Toggle buttons write their field straight
 * to the record and sync.
 */
package app.screens

import android.os.Bundle
import app.table.ButtonTableFragment
import app.table.SectionData
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.EditAccess
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.buttons.ToggleButton
import com.lanritor.bandhelper.helpers.BandDataStore.TableName
import com.lanritor.bandhelper.superclasses.ListItem
import com.lanritor.bandhelper.superclasses.ListItem.ItemType

class SmartListsScreen : ButtonTableFragment() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setFilterFragment(ListFilterScreen2())
	}

	override fun loadData() {
		addSection(SectionData(""))
		// Null when no filter fragment is set. Sorting then falls back to sortOrder ascending, and
		// every record is shown.
		val textFilter = filterFragment as ListFilterScreen2?
		val isPlusAccount = TextHelper.isTruthy(App.instance.database.getRecordField(TableName.account, App.instance.accountId, "plus"))
		val listIds = App.instance.database.listSortedIds(
			TableName.smartLists,
			textFilter?.currentSortKey ?: "sortOrder",
            arrayListOf(App.instance.selectedProject),
			null,
			false,
			textFilter?.currentSortDirection == "2"
		)
        // Both id lists are cleared on each load so that ids from a previous project or filter do
        // not remain.
        allIds().clear()
        visibleIds().clear()
        for (listId in listIds) {
            val record = App.instance.database.getRecord(TableName.smartLists, listId) ?: continue
            allIds().add(listId)
            if (textFilter != null) {
                if (textFilter.searchWords.size > 0) {
                    // Joins all field values with "|" and lowercases them. The words "live" and
                    // "set" both match a record whose name is "Live Set".
                    val s = TextHelper.join(record.values, "|").lowercase()
                    var allFound = true
                    for (word in textFilter.searchWords) {
                        if (!s.contains(word)) {
                            allFound = false
                            break
                        }
                    }
                    if (!allFound) continue
                }
                // With the active switch on, rows whose active field is not truthy are dropped.
                if (textFilter.isActiveFilter && !TextHelper.isTruthy(record["active"])) continue
            }
            visibleIds().add(listId)
        }
		for (listId in visibleIds()) {
			val record = App.instance.database.getRecord(TableName.smartLists, listId) ?: continue
			// Users may edit every list, or only the lists they added themselves
			val canEdit = TextHelper.parseLeadingInt(App.instance.getSetting("editAccess")) == EditAccess.all.ordinal ||
				(TextHelper.parseLeadingInt(App.instance.getSetting("editAccess")) == EditAccess.addedOnly.ordinal &&
					record["addedUser"] == App.instance.selectedUser)
			val item = ListItem(listId)
			item.setType(ItemType.navigation)
			item.setLabel(record["name"])
			item.setOnSelect(::select)
			item.setDisclosure(true)
			// Favorite and title-shortcut values are set only for plus accounts whose user may
			// edit this list.
			if (isPlusAccount && canEdit) {
				item.setFavorite(TextHelper.parseLeadingInt(record["favorite"]))
				item.setTitleShortcut(TextHelper.parseLeadingInt(record["titleShortcut"]))
			}
			item.setActive(TextHelper.isTruthy(record["active"]))
			addCell(sectionCount, item)
		}

		App.instance.runOnActivityThread(requireActivity()) {
			updateTitle()
		}
	}

	override fun onAddPressed() {
		// An empty id opens the picker for a new smart list.
		select("")
	}

	fun select(cellId: String) {
		val f = LayoutPickerFragment()
		f.setListName(cellId)
		f.setSmartList(true)
		App.instance.showFragment(activity, f)
	}

    override fun onToggled(toggleButton: ToggleButton) {
        // The toggle's name is the field written, stored as "1" or "0".
        App.instance.database.writeField(TableName.smartLists, toggleButton.cellId, toggleButton.name, if (toggleButton.isToggled()) "1" else "0")
        App.instance.saveAndSync(true, false)
    }

    override fun updateTitle() {
		this@SmartListsScreen.setScreenTitle(requireContext().getString(TextHelper.localizeHeading(requireContext(), R.string.SMART_LISTS)))
	}

	override fun completePicking() {
		// Does nothing until the filter fragment has sections. Otherwise it reloads and refreshes
		// the title after the superclass completes picking.
		if (filterFragment?.getSections() == null) {
			return
		}
		super.completePicking()
		reload(true)
		updateTitle()
	}
}
