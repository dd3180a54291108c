/*
 * Sort-and-filter screen for the "midiPresets" list that builds its filter cells from the
 * listFilters record stored under that query and writes them back when editing ends. loadData
 * creates a text search field and a user picker, plus an active switch, a sort-key picker and a
 * sort-direction control unless results are shown in a PickerFragment. applySortAndRefresh clears
 * the filter inputs before delegating, and clearUpdating persists the current inputs and then
 * saves and syncs. Sort values are stored as empty strings whenever they match the defaults, so
 * loading falls back to sortKey and sortDirection.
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
import com.lanritor.bandhelper.helpers.BandDataStore.TableName
import com.lanritor.bandhelper.superclasses.ListItem
import java.util.Locale

class PresetListScreen : SortFilterFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        query = "midiPresets"
        super.onCreate(savedInstanceState)
        sortKey = "name"
        sortValue = requireContext().getString(R.string.NAME)
        sortDirection = "1"
        // Keys listed here default to direction "2" instead of "1" when clearUpdating and
        // isColorFilterActive decide whether the direction is non-default.
        descendingKeys = listOf("active", "midiProgramsCount", "midiRawSize").toMutableList()
        liveSearch = true
    }

    override fun loadData() {
        addSection(SectionData(""))

        var usersData = App.instance.database.getTableData(TableName.users)
        val users = HashMap<String,DefaultValueMap>()
        for (key in usersData.keys) {
            var v = App.instance.database.getRecord(TableName.users, key)
            if (v != null) {
                // Keeps only users whose comma-separated projects include the selected project,
                // e.g. projects "a,b" with selected project "b" is kept.
                if (TextHelper.helpers.split(v["projects"] as String,",").contains(App.instance.selectedProject)) {
                    if ((v["name"] as String).isEmpty()) {  // Use the username if a real name is not present to display in the picker.
                        // A user with neither a name nor a username is left out of the picker
                        // entirely.
                        if ((v["username"] as String).isEmpty()) continue
                        v["name"] = v["username"] as String
                    }
                    users[key] = v
                }
            }
        }

        var item = ListItem("text")
        item.itemType = ListItem.ItemType.textInput
        item.title = requireContext().getString(R.string.TEXT)
        item.value = App.instance.database.getRecordField(TableName.listFilters,this.query,"text")
        addCell(sectionCount,item)

        item = ListItem("user")
        item.itemType = ListItem.ItemType.picker
        item.title = requireContext().getString(R.string.USER)
        item.options = users
        item.value = App.instance.database.getRecordField(TableName.listFilters,this.query,"user")
        item.isFilterable = true
        addCell(sectionCount,item)

        // Inside a PickerFragment only the text and user filters exist; clearUpdating,
        // applySortAndRefresh, isActiveOnly and isColorFilterActive repeat this check so they
        // never touch the missing cells.
        if (resultsFragment !is PickerFragment) {
            item = ListItem("active")
            item.itemType = ListItem.ItemType.switchInput
            item.title = requireContext().getString(R.string.ACTIVE)
            item.value = App.instance.database.getRecordField(TableName.listFilters,this.query,"active")
            addCell(sectionCount,item)

            var sortOptions = HashMap<String, DefaultValueMap>()
            val szName = requireContext().getString(R.string.NAME)
            // The apply block runs before the entry is stored, so sortOrder counts earlier
            // entries: name gets "1", midiProgramsCount "2", midiRawSize "3".
            sortOptions["name"] = DefaultValueMap().apply { this["name"] = szName; this["sortOrder"] = "%d".format(sortOptions.keys.size + 1) }
            val szProgramChanges = requireContext().getString(R.string.PROGRAM_CHANGES)
            sortOptions["midiProgramsCount"] = DefaultValueMap().apply { this["name"] = szProgramChanges; this["sortOrder"] = "%d".format(sortOptions.keys.size + 1) }
            val szRawMidi = requireContext().getString(R.string.RAW_MIDI)
            sortOptions["midiRawSize"] = DefaultValueMap().apply { this["name"] = szRawMidi; this["sortOrder"] = "%d".format(sortOptions.keys.size + 1) }

            item = ListItem("sort")
            item.itemType = ListItem.ItemType.picker
            item.title = requireContext().getString(R.string.SORT_BY)
            item.options = sortOptions
            item.value = App.instance.database.getRecordField(TableName.listFilters,this.query,"sort")
            // An empty stored sort means the default was in use, matching clearUpdating, so this
            // falls back to sortKey ("name").
            if (item.value == "") {
                item.value = sortKey
            }
            item.isFilterable = true
            addCell(sectionCount,item)

            item = ListItem("sortDirection")
            item.itemType = ListItem.ItemType.segmentedButton
            item.title = requireContext().getString(R.string.SORT_DIRECTION)
            item.labels = App.instance.sortDirectionLabels
            item.value = App.instance.database.getRecordField(TableName.listFilters,this.query,"sortDirection")
            if (item.value == "") {
                item.value = sortDirection
            }
            item.defaultValue = "1"
            addCell(sectionCount,item)
        }
    }

    /**
     * Resets text, user and the active switch only; the sort key and direction keep their current
     * values.
     */
    override fun applySortAndRefresh() {
        ignoreChanges = true
        setTextAndNotify("text", "")
        setFieldValue("user","")
        if (resultsFragment !is PickerFragment) {
            setSwitchState("active", false)
        }
        super.applySortAndRefresh()
    }

    val userFilter: String
        get() = findKeyForName("user")

    override fun clearUpdating(): Boolean {
        // Nothing is written or saved when no update is in progress, yet true is still returned.
        if (!isUpdating) {
            return true
        }

        App.instance.database.writeField(TableName.listFilters, this.query, "text", searchText);
        App.instance.database.writeField(TableName.listFilters,this.query,"user",userFilter)
        if (resultsFragment !is PickerFragment) {
            App.instance.database.writeField(TableName.listFilters, this.query, "active", if (isActiveOnly) "1" else "0");
            // Stores the key only when it differs from the default, e.g. "midiRawSize" is stored
            // while "name" becomes "".
            App.instance.database.writeField(TableName.listFilters,this.query,"sort",if (currentSortKey != sortKey) currentSortKey else "")
            // For example, midiProgramsCount sorted with "2" stores "2" because the key differs
            // from "name", while name sorted with "1" stores "".
            App.instance.database.writeField(TableName.listFilters,this.query,"sortDirection",if (currentSortKey != sortKey || currentSortDirection != (if ((descendingKeys.contains(currentSortKey))) "2" else "1")) currentSortDirection else "")    // Store the direction only when the sort key or direction differs from the defaults; otherwise store an empty value.
        }

        // Saving happens after all listFilters fields are written and before the superclass
        // finishes clearing the update.
        App.instance.saveAndSync(true, false)

        super.clearUpdating()
        return true
    }

    /**
     * Because && binds tighter than ||, each PickerFragment check guards only its own term, so
     * inside a picker only userFilter and searchText can make this true.
     */
    override val isColorFilterActive get() = userFilter != "" || searchText != "" || isActiveOnly && resultsFragment !is PickerFragment || currentSortKey != sortKey && resultsFragment !is PickerFragment || currentSortDirection != (if ((descendingKeys.contains(currentSortKey))) "2" else "1") && resultsFragment !is PickerFragment

    val isActiveOnly: Boolean
        get() = if (resultsFragment !is PickerFragment) isSwitchChecked("active") else false

    val searchText: String
        get() = getEditTextValue("text")

    /**
     * Lowercases with Locale.ROOT, strips leading and trailing characters up to space, then splits
     * on spaces, e.g. "  Piano Pad " gives "piano" and "pad".
     */
    val searchTerms: ArrayList<String>
        get() = TextHelper.helpers.split(searchText.lowercase(Locale.ROOT).trim { it <= ' ' }," ")
}
