/*
 * Builds the filter and sort panel for the file list, in one of two modes depending on whether the
 * results fragment is a PickerFragment. onCreate picks the listFilters record key ("filePicker" or
 * "files") and the default sort: name, ascending. loadData adds a text field, a user picker (list
 * mode only), a sort picker and a direction control, each prefilled from that record.
 * clearUpdating writes the current values back, storing "" for a sort or direction that equals its
 * default. isColorFilterActive uses the same default test.
 */
package app.screens

import android.os.Bundle
import app.table.PickerFragment
import app.table.SectionData
import app.table.SortFilterFragment
import app.util.DefaultValueMap
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.superclasses.ListItem
import java.util.HashMap

class FileListFragment: SortFilterFragment() {
	override fun onCreate(savedInstanceState: Bundle?) {
		// query is the listFilters record key used by every read and write in this class.
		this.query = if (this.resultsFragment is PickerFragment) "filePicker" else "files"
		super.onCreate(savedInstanceState)
		this.sortKey = "name"
		this.sortValue = this.requireContext().getString(R.string.NAME)
		this.sortDirection = "1"
		// These sort keys default to direction "2"; every other key defaults to "1".
		this.descendingKeys = listOf("filesize", "date", "dateUpdated")
		this.liveSearch = true
	}
	
	override fun loadData() {
		this.addSection(SectionData(""))
		val matchingUsers = App.instance.database.getTableData(BandDataStore.TableName.users)
		val eligibleUsers = HashMap<String, DefaultValueMap>()
		// Only users whose comma-separated projects include the current project become picker
		// options. A user with an empty name takes the username as name, and one with neither is
		// left out.
		matchingUsers.keys.forEach { userId ->
			App.instance.database.getRecord(BandDataStore.TableName.users, userId)?.let { userData ->
				val projects = TextHelper.split(userData["projects"], ",")
				if (projects.contains(App.instance.getProjectId())) {
					//band matches
					if (userData["name"]!!.isEmpty()) {
						if (userData["username"]!!.isEmpty()) {
							 // no name or username
							return@forEach
						}
						userData["name"] = userData["username"]!!
					}
					eligibleUsers[userId] = userData
				}
			}
		}
		val textField = ListItem("text")
		textField.setType(ListItem.ItemType.textInput)
		textField.setTitle(this.requireContext().getString(R.string.TEXT))
		// The text field is prefilled with the saved search text for this query.
		textField.setValue(App.instance.database.getRecordField(BandDataStore.TableName.listFilters, this.query, "text"))
		this.addCell(this.sectionCount, textField)
		if (this.resultsFragment !is PickerFragment) {
			val userField = ListItem("user")
			userField.setType(ListItem.ItemType.picker)
			userField.setTitle(this.requireContext().getString(R.string.USER))
			userField.setOptions(eligibleUsers)
			userField.setValue(App.instance.database.getRecordField(BandDataStore.TableName.listFilters, this.query, "user"))
			userField.setEditable(true)
			this.addCell(this.sectionCount, userField)
		}
		val sortOptions = HashMap<String, DefaultValueMap>()
		val nameOption = DefaultValueMap()
		nameOption["name"] = this.requireContext().getString(R.string.NAME)
		// sortOrder is the 1-based position, taken from the options already added: name 1,
		// filesize 2, format 3, and 4 for dateUpdated or date.
		nameOption["sortOrder"] = (sortOptions.keys.size + 1).toString()
		sortOptions["name"] = nameOption
		val sizeOption = DefaultValueMap()
		sizeOption["name"] = this.requireContext().getString(R.string.SIZE)
		sizeOption["sortOrder"] = (sortOptions.keys.size + 1).toString()
		sortOptions["filesize"] = sizeOption
		val formatOption = DefaultValueMap()
		formatOption["name"] = this.requireContext().getString(R.string.FORMAT)
		formatOption["sortOrder"] = (sortOptions.keys.size + 1).toString()
		sortOptions["format"] = formatOption
		// List mode offers the upload date (dateUpdated); picker mode offers date instead.
		if (this.resultsFragment !is PickerFragment) {
			val uploadOption = DefaultValueMap()
			uploadOption["name"] = this.requireContext().getString(R.string.UPLOADED)
			uploadOption["sortOrder"] = (sortOptions.keys.size + 1).toString()
			sortOptions["dateUpdated"] = uploadOption
		} else {
			val dateOption = DefaultValueMap()
			dateOption["name"] = this.requireContext().getString(R.string.DATE)
			dateOption["sortOrder"] = (sortOptions.keys.size + 1).toString()
			sortOptions["date"] = dateOption
		}
		
		val sortField = ListItem("sort")
		sortField.setType(ListItem.ItemType.picker)
		sortField.setTitle(this.requireContext().getString(R.string.SORT_BY))
		sortField.setOptions(sortOptions)
		sortField.setValue(App.instance.database.getRecordField(BandDataStore.TableName.listFilters, this.query, "sort"))
		// An empty saved sort falls back to the default key, "name", which matches the "" that
		// clearUpdating stores for the default.
		if (sortField.getValue() == "") {
			sortField.setValue(this.sortKey)
		}
		sortField.setEditable(true)
		this.addCell(this.sectionCount, sortField)
		
		val directionField = ListItem("sortDirection")
		directionField.setType(ListItem.ItemType.segmentedButton)
		directionField.setTitle(this.requireContext().getString(R.string.SORT_DIRECTION))
		directionField.setSegmentTitles(App.instance.sortDirectionLabels)
		directionField.setValue(App.instance.database.getRecordField(BandDataStore.TableName.listFilters, this.query, "sortDirection"))
		// An empty saved direction falls back to the default, "1".
		if (directionField.getValue() == "") {
			directionField.setValue(this.sortDirection)
		}
		directionField.setStartValue("1")
		this.addCell(this.sectionCount, directionField)
	}
	
	override fun applySortAndRefresh() {
		// Search text and user are cleared before the superclass runs its own sort-and-refresh
		// step.
		ignoreChanges = true
		this.setTextAndNotify("text", "")
		if (this.resultsFragment !is PickerFragment) {
			this.setFieldValue("user", "")
		}
		super.applySortAndRefresh()
	}
	
	override fun clearUpdating(): Boolean {
		// Nothing is saved unless an update is in progress; true is returned either way.
		if (!isUpdating()) return true
		App.instance.database.writeField(BandDataStore.TableName.listFilters, this.query, "text", this.getSearchText())
		if (this.resultsFragment !is PickerFragment) {
			App.instance.database.writeField(BandDataStore.TableName.listFilters, this.query, "user", this.userFilter)
		}
		// For example, sorting by filesize descending saves "filesize" and "2"; sorting by name
		// ascending saves "" for both. The direction is also saved when only it differs from the
		// key's default.
		App.instance.database.writeField(BandDataStore.TableName.listFilters, this.query, "sort", if (this.currentSortKey != this.sortKey) this.currentSortKey else "")
		App.instance.database.writeField(BandDataStore.TableName.listFilters, this.query, "sortDirection", if (this.currentSortKey != this.sortKey || this.currentSortDirection != if (this.descendingKeys.contains(this.currentSortKey)) "2" else "1") this.currentSortDirection else "")
		// Data is saved before the superclass finishes clearing the update.
		App.instance.saveData(true, false)
		super.clearUpdating()
		return true
	}
	
	override val isColorFilterActive: Boolean get() {
		// This is true for a user or text filter, or for a sort key or direction off its default.
		// For example, key "date" with direction "2" counts, because the key differs from "name".
		return this.userFilter != "" || this.getSearchText() != "" || this.currentSortKey != this.sortKey || this.currentSortDirection != if (this.descendingKeys.contains(this.currentSortKey)) "2" else "1"
	}
	
	fun getSearchText(): String {
		return this.getEditTextValue("text")
	}
	
	val searchWords: ArrayList<String> get() {
		// Search text is lowercased and trimmed, then split on spaces.
		return TextHelper.split(this.getSearchText().lowercase().trim(), " ")
	}
	
	val userFilter: String get() {
		// Picker mode has no user field, so the user filter there is always "".
		return if (this.resultsFragment !is PickerFragment) this.getPickerValue("user") else ""
	}
}
