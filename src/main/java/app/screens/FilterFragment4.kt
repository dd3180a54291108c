/*
 * Provides the filter and sort panel for a list whose saved filter record is keyed "stagePlots".
 * loadData builds one section of inputs and seeds each from the listFilters table: text, a date
 * range, a user picker limited to the selected project, an active switch, a sort key and a sort
 * direction. The getters read the current cell values. When updating ends, clearUpdating writes
 * every value back to that same record and saves and syncs. Sort settings equal to their defaults
 * are stored as "", so loadData restores the defaults on the next load.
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
import java.util.HashMap
import java.util.Locale

class FilterFragment4 : SortFilterFragment() {
    /**
     * The user picker's options are keyed by user record id (see loadData), and clearUpdating
     * stores this value as the saved user filter.
     */
    val userFilter: String
        get() = findKeyForName("user")

    /**
     * query must be set before super.onCreate so it is already in place while the base class
     * initialises. sortKey "name" with direction "1" is the default sort; a key listed in
     * descendingKeys defaults to direction "2" instead (see clearUpdating and
     * isColorFilterActive).
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        query = "stagePlots"
        super.onCreate(savedInstanceState)
        sortKey = "name"
        sortValue = context.getString(R.string.NAME)
        sortDirection = "1"
        descendingKeys = listOf("added")
        liveSearch = true
    }

    override fun loadData() {
        addSection(SectionData(""))

        // Builds the picker options, keyed by user record id, keeping only users whose
        // comma-separated "projects" list contains the selected project.
        val allUsers = App.instance!!.database.getTableData(TableName.users)
        val validUsers = HashMap<String, DefaultValueMap>()
        for (key in allUsers.keys) {
            val user = App.instance!!.database.getRecord(TableName.users, key)
            if (user == null || !TextHelper.split(user["projects"], ",").contains(App.instance!!.selectedProject)) {
                continue
            }
            // A user with an empty name borrows the username as display name; one with both empty
            // is dropped next, so every option has a non-empty name.
            if (user["name"]!!.length == 0 && user["username"]!!.length != 0) {
                user["name"] = user["username"]!!
            }
            if (user["name"]!!.length == 0 && user["username"]!!.length == 0) {
                continue
            }
            validUsers[key] = user
        }

        var item: ListItem
        item = ListItem("text")
        item.type = ListItem.ItemType.textInput
        item.title = context.getString(R.string.TEXT)
        // Each input starts from the matching field of the listFilters record named by query;
        // clearUpdating writes the same field names back, so the filter survives between visits.
        item.value = App.instance!!.database.getRecordField(TableName.listFilters, query, "text")
        addCell(sectionCount, item)
        item = ListItem("dateAfter")
        item.type = ListItem.ItemType.datePicker
        item.title = context.getString(R.string.FILTER_DATED)
        item.value = App.instance!!.database.getRecordField(TableName.listFilters, query, "dateAfter")
        item.isRequired = true
        // Both date pickers report changes through onFieldChanged; the text, user and active
        // inputs set no onChange here.
        item.onChange = { v: Any -> onFieldChanged(v) }
        addCell(sectionCount, item)
        item = ListItem("dateBefore")
        item.type = ListItem.ItemType.datePicker
        item.title = context.getString(R.string.AND)
        item.value = App.instance!!.database.getRecordField(TableName.listFilters, query, "dateBefore")
        item.isRequired = true
        item.onChange = { v: Any -> onFieldChanged(v) }
        addCell(sectionCount, item)
        item = ListItem("user")
        item.type = ListItem.ItemType.picker
        item.title = context.getString(R.string.USER)
        item.setOptions(validUsers)
        item.value = App.instance!!.database.getRecordField(TableName.listFilters, query, "user")
        item.isRequired = true
        addCell(sectionCount, item)
        item = ListItem("active")
        item.type = ListItem.ItemType.switchInput
        item.title = context.getString(R.string.ACTIVE)
        item.value = App.instance!!.database.getRecordField(TableName.listFilters, query, "active")
        addCell(sectionCount, item)

        val sortOptions = HashMap<String, Map<String, String>>()
        val name = DefaultValueMap()
        name["name"] = context.getString(R.string.NAME)
        // sortOrder is the option's position at insertion: the map is empty when "name" is added,
        // giving "1", and holds one entry when "added" is added, giving "2".
        name["sortOrder"] = (sortOptions.keys.size + 1).toString()
        sortOptions["name"] = name
        val added = DefaultValueMap()
        added["name"] = context.getString(R.string.DATE_ADDED)
        added["sortOrder"] = (sortOptions.keys.size + 1).toString()
        sortOptions["added"] = added

        item = ListItem("sort")
        item.type = ListItem.ItemType.picker
        item.title = context.getString(R.string.SORT_BY)
        item.setOptions(sortOptions)
        item.value = App.instance!!.database.getRecordField(TableName.listFilters, query, "sort")
        // An empty stored sort means the default. clearUpdating writes "" whenever the chosen key
        // equals sortKey, so a saved "" comes back here as "name"; the direction below works the
        // same way with "1".
        if (item.value == "") {
            item.value = sortKey
        }
        item.isRequired = true
        addCell(sectionCount, item)
        item = ListItem("sortDirection")
        item.type = ListItem.ItemType.segmentedButton
        item.title = context.getString(R.string.SORT_DIRECTION)
        item.segments = App.instance!!.sortDirectionLabels
        item.value = App.instance!!.database.getRecordField(TableName.listFilters, query, "sortDirection")
        if (item.value == "") {
            item.value = sortDirection
        }
        item.default = "1"
        addCell(sectionCount, item)
    }

    /**
     * ignoreChanges is raised before the text, both dates, the user and the active switch are
     * blanked, then the base class applies sorting and refreshes; the flag is not lowered in this
     * method.
     */
    override fun applySortAndRefresh() {
        ignoreChanges = true
        setTextValue("text", "")
        setFieldValue("dateAfter", "")
        setFieldValue("dateBefore", "")
        setFieldValue("user", "")
        setSwitchState("active", false)
        super.applySortAndRefresh()
    }

    /**
     * Returns true at once when no update is in progress. Otherwise every input is persisted
     * first, then saveAndSync(true, false) runs, and only then does the base class finish; true is
     * returned whatever the base call returns.
     */
    override fun clearUpdating(): Boolean {
        if (!isUpdating) {
            return true
        }
        App.instance!!.database.writeField(TableName.listFilters, query, "text", text)
        App.instance!!.database.writeField(TableName.listFilters, query, "dateAfter", dateAfter)
        App.instance!!.database.writeField(TableName.listFilters, query, "dateBefore", dateBefore)
        App.instance!!.database.writeField(TableName.listFilters, query, "user", userFilter)
        App.instance!!.database.writeField(TableName.listFilters, query, "active", if (isActiveFilter) "1" else "0")
        // Sort key and direction are stored only when they differ from their defaults. Key "added"
        // with direction "2" differs from sortKey "name", so both are written. Key "name" with
        // direction "1" matches both defaults, so "" and "" are written.
        App.instance!!.database.writeField(TableName.listFilters, query, "sort",
            if (currentSortKey != sortKey) currentSortKey else "")
        App.instance!!.database.writeField(TableName.listFilters, query, "sortDirection",
            if (currentSortKey != sortKey || currentSortDirection != if (descendingKeys.contains(currentSortKey)) "2" else "1") currentSortDirection else "")
        App.instance!!.saveAndSync(true, false)
        super.clearUpdating()
        return true
    }

    /**
     * True when any filter input is set or the sort differs from its default. The default
     * direction depends on the key: "added" is in descendingKeys, so "added"/"2" is still the
     * default while "name"/"2" counts as active.
     */
    override val isColorFilterActive: Boolean get() {
        return dateAfter != "" || dateBefore != "" || userFilter != "" || text != "" || isActiveFilter ||
                currentSortKey != sortKey || currentSortDirection != if (descendingKeys.contains(currentSortKey)) "2" else "1"
    }

    val isActiveFilter: Boolean get() = isSwitchChecked("active")
    val dateAfter: String get() = getDateString("dateAfter")
    val dateBefore: String get() = getDateString("dateBefore")
    val text: String get() = getEditTextValue("text")

    /**
     * Lower-cases with the root locale, trims characters at or below a space, then splits on
     * spaces; "  Main Stage " gives "main" and "stage".
     */
    val searchWords: ArrayList<String>
        get() = TextHelper.split(text.lowercase(Locale.ROOT).trim { it <= ' ' }, " ")
}
