/*
 * Supplies the member list's filter sheet, with a text field, a user picker limited to the
 * selected project, an active-only switch and sort controls. All values are saved in the
 * `listFilters` record named by `query`. `onCreate` fixes the query and the default sort of name
 * ascending with no descending keys. `loadData` builds the user options and restores the saved
 * values. `clearUpdating` persists the values and syncs, while `applySortAndRefresh` resets the
 * text, user and switch before the base refresh. The getters at the end expose the current choices
 * for use in filtering.
 */
package app.screens

import android.os.Bundle
import app.table.SectionData
import app.table.SortFilterFragment
import app.util.DefaultValueMap
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.superclasses.ListItem
import java.util.Locale

class MemberFilterFragment : SortFilterFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {

        // `query` is assigned before `super.onCreate`, overriding any earlier value.
        query = "layouts"
        super.onCreate(savedInstanceState)

        sortKey = "name"
        sortValue = this.context.getString(R.string.NAME)
        sortDirection = "1"
        // With no descending keys, the default direction is "1" for every sort key.
        descendingKeys = emptyList()

        liveSearch = true
    }

    override fun loadData() {
        this.addSection(SectionData(""))

        val users = App.instance.database.getTableData(BandDataStore.TableName.users)
        val userOptions = HashMap<String, DefaultValueMap>()
        for (id in users.keys) {
            val user = App.instance.database.getRecord(BandDataStore.TableName.users, id) ?: continue
            // Users are offered only when the selected project appears in their comma-separated
            // "projects" field.
            if (!TextHelper.helpers.split(user.get("projects"), ",").contains(App.instance.selectedProject)) continue
            // A missing name falls back to the username, and users with neither are skipped.
            if (user.get("name").isEmpty()) {
                if (user.get("username").isEmpty()) continue
                user.put("name", user.get("username"))
            }
            userOptions[id] = user
        }

        var item = ListItem("text")
        item.type = ListItem.ItemType.textInput
        item.title = this.context.getString(R.string.TEXT)
        item.value = App.instance.database.getRecordField(BandDataStore.TableName.listFilters, query, "text")
        addCell(sectionCount, item)

        item = ListItem("user")
        item.type = ListItem.ItemType.picker
        item.title = this.context.getString(R.string.USER)
        item.options = userOptions
        item.value = App.instance.database.getRecordField(BandDataStore.TableName.listFilters, query, "user")
        item.enabled = true
        addCell(sectionCount, item)

        item = ListItem("active")
        item.type = ListItem.ItemType.switchInput
        item.title = this.context.getString(R.string.ACTIVE)
        item.value = App.instance.database.getRecordField(BandDataStore.TableName.listFilters, query, "active")
        // The switch's stored value is the "1" or "0" written by `clearUpdating`.
        addCell(sectionCount, item)

        val sortByOptions: MutableMap<String, MutableMap<String, String>> = HashMap()
        var sortOption: DefaultValueMap
        sortOption = DefaultValueMap()
        sortOption["name"] = this.context.getString(R.string.NAME)
        // The sort options are numbered in insertion order: name 1, size 2, sortOrder 3.
        sortOption["sortOrder"] = String.format("%d", sortByOptions.keys.size + 1)
        sortByOptions["name"] = sortOption;

        sortOption = DefaultValueMap()
        sortOption["name"] = this.context.getString(R.string.SIZE)
        sortOption["sortOrder"] = String.format("%d", sortByOptions.keys.size + 1)
        sortByOptions["size"] = sortOption;

        sortOption = DefaultValueMap()
        sortOption["name"] = this.context.getString(R.string.SORT_ORDER)
        sortOption["sortOrder"] = String.format("%d", sortByOptions.keys.size + 1)
        sortByOptions["sortOrder"] = sortOption;

        item = ListItem("sort")
        item.type = ListItem.ItemType.picker
        item.title = this.context.getString(R.string.SORT_BY)
        item.options = sortByOptions
        item.value = App.instance.database.getRecordField(BandDataStore.TableName.listFilters, query, "sort")
        // A blank stored sort or direction falls back to name ascending.
        if (item.value == "") item.value = sortKey
        item.enabled = true
        addCell(sectionCount, item)

        item = ListItem("sortDirection")
        item.type = ListItem.ItemType.segmentedButton
        item.title = this.context.getString(R.string.SORT_DIRECTION)
        item.setLabels(App.instance.sortDirectionLabels)
        item.value = App.instance.database.getRecordField(BandDataStore.TableName.listFilters, query, "sortDirection")
        if (item.value == "") item.value = sortDirection
        item.defaultValue = "1"
        addCell(sectionCount, item)
    }

    override fun applySortAndRefresh() {
        ignoreChanges = true

        setTextValue("text", "")

        // Resetting also clears the user choice and turns off the active switch, so the refresh
        // starts unfiltered.
        setPickerValue("user", "")

        setSwitchState("active", false)

        super.applySortAndRefresh()
    }

    override fun clearUpdating(): Boolean {
        // Outside an update, nothing is written and the method still returns true.
        if (!isUpdating) return true

        App.instance.database.writeField(BandDataStore.TableName.listFilters, query, "text", textFilter)
        // The user is stored as the key `findKeyForName` yields for the picker.
        App.instance.database.writeField(BandDataStore.TableName.listFilters, query, "user", user)
        App.instance.database.writeField(BandDataStore.TableName.listFilters, query, "active", if (isActive) "1" else "0")
        App.instance.database.writeField(BandDataStore.TableName.listFilters, query, "sort",
            (if (this.currentSortKey != this.sortKey) this.currentSortKey else ""))
        App.instance.database.writeField(BandDataStore.TableName.listFilters, query, "sortDirection",
            (if (this.currentSortKey != this.sortKey || this.currentSortDirection != if (descendingKeys.contains(this.currentSortKey)) "2" else "1") this.currentSortDirection else ""))
        App.instance.saveAndSync(true, false)

        super.clearUpdating()

        return true
    }

    override val isColorFilterActive: Boolean get() {
        // A chosen user, any text, the active switch or a non-default sort marks the filter
        // active.
        return (user != "" || textFilter != "" || isActive || this.currentSortKey != this.sortKey || this.currentSortDirection != (if (descendingKeys.contains(this.currentSortKey)) "2" else "1"))
    }

    val user: String
        get() = findKeyForName("user")

    val isActive: Boolean
        get() = isSwitchChecked("active")

    val textFilter: String
        get() = getEditTextValue("text")

    val words: ArrayList<String>
        get() {
            // The text is lowercased, trimmed and split on spaces, so "  Jo Drums " yields "jo"
            // and "drums".
            val filter = textFilter.lowercase(Locale.ROOT).trim { it <= ' ' }
            return TextHelper.helpers.split(filter, " ");
        }
}
