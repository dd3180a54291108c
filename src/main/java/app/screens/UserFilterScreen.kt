/*
 * A filter form with a user picker and a free-text field, both loaded from the listFilters record.
 * The picker offers only named users who belong to the selected project. Unlike ListFilterScreen2,
 * clearUpdating persists nothing. isColorFilterActive is true whenever either field is non-empty.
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

class UserFilterScreen : SortFilterFragment() {
	override fun onCreate(savedInstanceState: Bundle?) {
		query = "rollback"
		super.onCreate(savedInstanceState)
		sortKey = "id"
		sortValue = "ID"
		sortDirection = "1"
		descendingKeys = listOf("id")
		liveSearch = true
	}

	override fun loadData() {
		addSection(SectionData(""))

		val rawUsers = App.instance.database.getTableData(TableName.users)
		val users = hashMapOf<String, DefaultValueMap>()
		for (userId in rawUsers.keys) {
			val user = App.instance.database.getRecord(TableName.users, userId) ?: continue
			// A user is offered only if the selected project appears in that user's
			// comma-separated projects field.
			if (!TextHelper.split(user["projects"], ",").contains(App.instance.selectedProject)) {
				continue
			}
			// A blank name falls back to the username, and users with neither are left out of the
			// picker.
			if (user["name"].isEmpty()) {
				if (user["username"].isEmpty()) {
					continue
				}
				user["name"] = user["username"]
			}
			users[userId] = user
		}

		val user = ListItem("user")
		user.setType(ItemType.picker)
		user.setLabel(requireContext().getString(R.string.USER))
		user.setOptions(users)
		user.setValue(App.instance.database.getRecordField(TableName.listFilters, getFilterId(), "user"))
		user.setDisclosure(true)
		addCell(sectionCount, user)

		val text = ListItem("text")
		text.setType(ItemType.textInput)
		text.setLabel(requireContext().getString(R.string.TEXT))
		text.setValue(App.instance.database.getRecordField(TableName.listFilters, getFilterId(), "text"))
		addCell(sectionCount, text)
	}

	override fun applySortAndRefresh() {
		ignoreChanges = true
		// Both filters are cleared before the superclass applies the sort, with ignoreChanges
		// raised first.
		setPickerValue("user", "")
		setTextValue("text", "")
		super.applySortAndRefresh()
	}

	override fun clearUpdating(): Boolean {
		// Only queries isUpdating and discards the result. Nothing is saved, and the method always
		// returns true.
		isUpdating()
		return true
	}

	override val isColorFilterActive: Boolean
		get() {
			return userFilter != "" || textFilter != ""
		}

	val textFilter: String
		get() {
			return getTextValue("text")
		}

	val searchWords: ArrayList<String>
		get() {
			// Lowercases the text, trims its ends and splits it on spaces, as ListFilterScreen2
			// does.
			return TextHelper.split(textFilter.lowercase().trim { it <= ' ' }, " ")
		}

	val userFilter: String
		get() {
			return getPickerValue("user")
		}
}
