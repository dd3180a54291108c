/*
 * Builds the sort-and-filter panel for the recordings list and saves its choices. Every value is
 * saved under query in the listFilters table. The non-picker list and the picker list use
 * different query keys, so each keeps its own settings. loadData fills a text field, a user picker
 * (non-picker only), a sort-key picker and a direction switch from the saved values. clearUpdating
 * writes them back, storing the sort key and direction only when they differ from the defaults.
 * textFilter, searchWords and userFilter expose the current entries to the results list.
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
import java.util.Locale

class RecordingFilterFragment : SortFilterFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // query is set before super.onCreate, so the value is already in place when the base setup
        // runs.
        query = if (resultsFragment is PickerFragment) "recordingPicker" else "recordings"
        super.onCreate(savedInstanceState)

        sortKey = "name"
        sortValue = context.getString(R.string.NAME)
        // Direction "1" is ascending and "2" is descending. Each key in descendingKeys defaults to
        // "2"; every other key defaults to "1".
        sortDirection = "1"
        descendingKeys = listOf("filesize", "date", "dateUpdated")
        liveSearch = true
    }

    override fun loadData() {
        addSection(SectionData(""))

        // get list of users
        val registeredUsers =
            App.instance.database.getTableData(BandDataStore.TableName.users)
        val filteredUsers = java.util.HashMap<String, DefaultValueMap>()
        for (userId in registeredUsers.keys) {
            // Only users who belong to the selected project are offered. A user with neither a
            // name nor a username is left out, and a missing name is filled from the username.
            val user =
                App.instance.database.getRecord(BandDataStore.TableName.users, userId) ?: continue

            // skip users who are not members of the selected project
            if (!TextHelper.split(user["projects"] ?: "", ",")
                    .contains(App.instance.selectedProject)
            ) {
                continue
            }

            // use username if name not present
            if ((user["name"] ?: "").isEmpty()) {
                if ((user["username"] ?: "").isEmpty()) continue
                user["name"] = user["username"] ?: ""
            }
            filteredUsers[userId] = user
        }

        // text filter
        val searchCell = ListItem("text")

        searchCell.itemType = ListItem.ItemType.textInput
        searchCell.title = context.getString(R.string.TEXT)
        // The saved text filter is shown again each time the panel loads.
        searchCell.selectedValue = App.instance.database.getRecordField(
            BandDataStore.TableName.listFilters, query, "text"
        )
        addCell(sectionCount, searchCell)

        // user
        if (resultsFragment !is PickerFragment) {
            val userCell = ListItem("user")
            userCell.itemType = ListItem.ItemType.picker
            userCell.title = context.getString(R.string.USER)
            userCell.options = filteredUsers
            userCell.selectedValue = App.instance.database.getRecordField(
                BandDataStore.TableName.listFilters, query, "user"
            )
            userCell.isEditAllowed = true
            addCell(sectionCount, userCell)
        }

        // sort by
        val selectedSortKeys = HashMap<String, DefaultValueMap>()

        val nameCell = DefaultValueMap()
        nameCell["name"] = context.getString(R.string.NAME)
        // sortOrder counts the options already added, so the order is name 1, size 2, format 3,
        // and upload date or date 4.
        nameCell["sortOrder"] = (selectedSortKeys.keys.size + 1).toString()
        selectedSortKeys["name"] = nameCell

        val sizeCell = DefaultValueMap()
        sizeCell["name"] = context.getString(R.string.SIZE)
        sizeCell["sortOrder"] = (selectedSortKeys.keys.size + 1).toString()
        selectedSortKeys["filesize"] = sizeCell

        val formatCell = DefaultValueMap()
        formatCell["name"] = context.getString(R.string.FORMAT)
        formatCell["sortOrder"] = (selectedSortKeys.keys.size + 1).toString()
        selectedSortKeys["format"] = formatCell

        // The normal list sorts by upload date (dateUpdated). The picker sorts by the recording's
        // date field instead.
        if (resultsFragment !is PickerFragment) {
            val uploadedCell = DefaultValueMap()
            uploadedCell["name"] = context.getString(R.string.UPLOADED)
            uploadedCell["sortOrder"] =
                (selectedSortKeys.keys.size + 1).toString()
            selectedSortKeys["dateUpdated"] = uploadedCell
        } else {
            val dateCell = DefaultValueMap()
            dateCell["name"] = context.getString(R.string.DATE)
            dateCell["sortOrder"] = (selectedSortKeys.keys.size + 1).toString()
            selectedSortKeys["date"] = dateCell
        }

        val sortingCell = ListItem("sort")
        sortingCell.itemType = ListItem.ItemType.picker
        sortingCell.title = context.getString(R.string.SORT_BY)
        sortingCell.options = selectedSortKeys
        sortingCell.selectedValue = App.instance.database.getRecordField(
            BandDataStore.TableName.listFilters, query, "sort"
        )
        // An empty saved key means the default key, name, was in use.
        if (sortingCell.selectedValue == "") {
            sortingCell.selectedValue = sortKey
        }
        sortingCell.isEditAllowed = true
        addCell(sectionCount, sortingCell)

        val sortDescendingCell = ListItem("sortDirection")
        sortDescendingCell.itemType = ListItem.ItemType.segmentedButton
        sortDescendingCell.title = context.getString(R.string.SORT_DIRECTION)
        sortDescendingCell.segmentOptions = App.instance.sortDirectionLabels
        sortDescendingCell.selectedValue = App.instance.database.getRecordField(
            BandDataStore.TableName.listFilters, query, "sortDirection"
        )
        // An empty saved direction falls back to sortDirection. defaultValue "1" is the ascending
        // segment.
        if (sortDescendingCell.selectedValue == "") {
            sortDescendingCell.selectedValue = sortDirection
        }
        sortDescendingCell.defaultValue = "1"
        addCell(sectionCount, sortDescendingCell)
    }

    override fun applySortAndRefresh() {
        // Changes are ignored while the text and user fields are cleared, before the base class
        // applies the sort.
        ignoreChanges = true
        setTextAndNotify("text", "")
        if (resultsFragment !is PickerFragment) {
            setFieldValue("user", "")
        }
        super.applySortAndRefresh()
    }

    override fun clearUpdating(): Boolean {
        // If no update is in progress, nothing is saved; the method still returns true.
        if (!isUpdating) {
            return true
        }

        App.instance.database
            .writeField(BandDataStore.TableName.listFilters, query, "text", textFilter)
        if (resultsFragment !is PickerFragment) {
            App.instance.database.writeField(
                BandDataStore.TableName.listFilters, query, "user", userFilter
            )
        }
        // Only a key that differs from the default is stored, for example "filesize"; "name" is
        // stored as "".
        App.instance.database.writeField(
            BandDataStore.TableName.listFilters,
            query,
            "sort",
            if (currentSortKey != sortKey) currentSortKey else ""
        )
        // The direction is stored when the key is not the default or the direction is not that
        // key's natural one. Sorting by "filesize" stores the direction. Sorting by "name"
        // ascending stores "". Sorting by "name" with "2" stores "2".
        App.instance.database
            .writeField(
                BandDataStore.TableName.listFilters,
                query,
                "sortDirection",
                if (currentSortKey != sortKey || currentSortDirection != if (descendingKeys.contains(
                        currentSortKey
                    )
                    ) "2" else "1"
                ) currentSortDirection else ""
            )
        // The saved filters are saved and synced before the base class ends the update.
        App.instance.saveAndSync(true, false)

        super.clearUpdating()
        return true
    }

    /**
     * True as soon as a text or user filter is set or the sort differs from its defaults. The same
     * direction rule as clearUpdating is used.
     */
    override val isColorFilterActive: Boolean get() {
        return userFilter != "" || textFilter != "" || (
                currentSortKey != sortKey || currentSortDirection != if (descendingKeys.contains(
                        currentSortKey
                    )
                ) "2" else "1"
                )
    }

    val textFilter: String
        get() = getEditTextValue("text")

    /**
     * The text is lowercased, trimmed of control characters and spaces, and split on single
     * spaces. For example, " Live Take " becomes ["live", "take"].
     */
    val searchWords: ArrayList<String>
        get() = TextHelper.split(textFilter.lowercase(Locale.ROOT).trim { it <= ' ' }, " ")

    val userFilter: String
        get() {
            // The picker list has no user picker, so its user filter is always empty.
            return if (resultsFragment !is PickerFragment) findKeyForName(
                "user"
            ) else ""
        }
}
