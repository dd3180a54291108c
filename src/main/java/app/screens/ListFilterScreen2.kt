/*
 * A sort-and-filter form for smart lists. It builds a text field, an active switch, a sort-field
 * picker and a sort-direction control from the stored listFilters record. When an update is in
 * progress, clearUpdating writes the current values back and syncs. SmartListsScreen uses this
 * form's searchWords, isActiveFilter, currentSortKey and currentSortDirection to choose and order
 * its rows. isColorFilterActive reports whether any value differs from the defaults set in
 * onCreate.
 */
package app.screens

import android.os.Bundle
import app.table.SectionData
import app.table.SortFilterFragment
import app.util.DefaultValueMap
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore.TableName
import com.lanritor.bandhelper.superclasses.ListItem
import com.lanritor.bandhelper.superclasses.ListItem.ItemType

class ListFilterScreen2 : SortFilterFragment() {
	override fun onCreate(savedInstanceState: Bundle?) {
		query = "smartLists"
		super.onCreate(savedInstanceState)
		sortKey = "sortOrder"
		sortValue = requireContext().getString(R.string.SORT_ORDER)
		sortDirection = "1"
		// Keys listed here default to descending ("2"), and all other keys default to "1".
		// clearUpdating and isColorFilterActive both use this rule to decide what counts as the
		// default direction.
		descendingKeys = listOf("active")
		liveSearch = true
	}

	override fun loadData() {
		addSection(SectionData(""))

		val text = ListItem("text")
		text.setType(ItemType.textInput)
		text.setLabel(requireContext().getString(R.string.TEXT))
		text.setValue(App.instance.database.getRecordField(TableName.listFilters, getFilterId(), "text"))
		addCell(sectionCount, text)

		val active = ListItem("active")
		active.setType(ItemType.switchInput)
		active.setLabel(requireContext().getString(R.string.ACTIVE))
		active.setValue(App.instance.database.getRecordField(TableName.listFilters, getFilterId(), "active"))
		addCell(sectionCount, active)

		val sortFields = hashMapOf<String, Map<String, String>>()
		var f = DefaultValueMap()
		f["name"] = requireContext().getString(R.string.NAME)
		// Each option's sortOrder is its position at insertion. The map holds 0 keys when name is
		// added and 1 key when sortOrder is added, so name gets "1" and sortOrder gets "2".
		f["sortOrder"] = (sortFields.keys.size + 1).toString()
		sortFields["name"] = f
		f = DefaultValueMap()
		f["name"] = requireContext().getString(R.string.SORT_ORDER)
		f["sortOrder"] = (sortFields.keys.size + 1).toString()
		sortFields["sortOrder"] = f

		val sort = ListItem("sort")
		sort.setType(ItemType.picker)
		sort.setLabel(requireContext().getString(R.string.SORT_BY))
		sort.setOptions(sortFields)
		sort.setValue(App.instance.database.getRecordField(TableName.listFilters, getFilterId(), "sort"))
		// An empty stored sort means the default was kept, so the picker shows sortKey instead.
		if (sort.getValue() == "") {
			sort.setValue(sortKey)
		}
		sort.setDisclosure(true)
		addCell(sectionCount, sort)

		val sortDirection = ListItem("sortDirection")
		sortDirection.setType(ItemType.segmentedButton)
		sortDirection.setLabel(requireContext().getString(R.string.SORT_DIRECTION))
		sortDirection.setSegments(App.instance.sortDirectionLabels)
		sortDirection.setValue(App.instance.database.getRecordField(TableName.listFilters, getFilterId(), "sortDirection"))
		if (sortDirection.getValue() == "") {
			// this.sortDirection is the fragment's default "1", not the local cell of the same
			// name.
			sortDirection.setValue(this.sortDirection)
		}
		sortDirection.setDefaultValue("1")
		addCell(sectionCount, sortDirection)
	}

	override fun applySortAndRefresh() {
		// Clears the text and active filters before the superclass applies the sort, with
		// ignoreChanges raised before the resets.
		ignoreChanges = true
		setTextValue("text", "")
		setSwitchValue("active", false)
		super.applySortAndRefresh()
	}

	override fun clearUpdating(): Boolean {
		// Nothing is written unless an update is in progress, and the method returns true either
		// way.
		if (!isUpdating()) {
			return true
		}
		App.instance.database.writeField(TableName.listFilters, getFilterId(), "text", textFilter)
		App.instance.database.writeField(TableName.listFilters, getFilterId(), "active", if (isActiveFilter) "1" else "0")
		// Values equal to the defaults are stored as "" so that loadData falls back to them. For
		// example, sortOrder with "1" stores "" for both fields, sortOrder with "2" stores sort ""
		// and direction "2", and name with "1" stores "name" and "1".
		App.instance.database.writeField(TableName.listFilters, getFilterId(), "sort", if (currentSortKey == sortKey) "" else currentSortKey)
		App.instance.database.writeField(
			TableName.listFilters, getFilterId(), "sortDirection",
			if (currentSortKey != sortKey || currentSortDirection != (if (currentSortKey in descendingKeys) "2" else "1")) {
				currentSortDirection
			} else {
				""
			}
		)
		// Runs after all four writes and before the superclass clears its updating state.
		App.instance.saveAndSync(true, false)
		super.clearUpdating()
		return true
	}

	override val isColorFilterActive: Boolean
		get() {
			// True when text is entered, the active switch is on, or the sort differs from the
			// default, such as sortOrder with direction "2".
			return textFilter != "" || isActiveFilter || currentSortKey != sortKey || currentSortDirection != (if (currentSortKey in descendingKeys) "2" else "1")
		}

	val isActiveFilter: Boolean
		get() {
			return isSwitchChecked("active")
		}

	val textFilter: String
		get() {
			return getTextValue("text")
		}

	val searchWords: ArrayList<String>
		get() {
			// Lowercases the text and trims leading and trailing spaces and control characters,
			// then splits it on spaces. SmartListsScreen keeps a row only if every resulting word
			// appears in it.
			return TextHelper.split(textFilter.lowercase().trim { it <= ' ' }, " ")
		}
}
