/*
 * Shows the filter and sort form for the practice goals list and stores the choices in the
 * listFilters record keyed by query. loadData fills the status, text, sort key and sort direction
 * cells from that record, falling back to sortKey and sortDirection when a stored value is empty.
 * clearUpdating writes the values back, storing sort settings only when they differ from the
 * defaults. statusFilter, textFilter and textTokens read the live form values, and
 * isColorFilterActive reports whether any of them departs from the defaults.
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

class ListFilterScreen : SortFilterFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // query is set before super.onCreate, so it already holds the listFilters record key
        // during that call.
        query = "practiceGoals"

        super.onCreate(savedInstanceState)

        // The default sort is by sortOrder ascending ("1"); keys listed in descendingKeys default
        // to "2" instead.
        sortKey = "sortOrder"
        sortValue = requireContext().getString(R.string.SORT_ORDER)
        sortDirection = "1"
        descendingKeys = listOf("date")
        liveSearch = true
    }

    override fun loadData() {
        addSection(SectionData(""))
        var v7 = ListItem("status")
        v7.type = ListItem.ItemType.picker
        v7.title = requireContext().getString(R.string.STATUS)
        v7.options = App.instance.database.getTableData(BandDataStore.TableName.practiceStatuses)
        v7.value = App.instance.database.getRecordField(BandDataStore.TableName.listFilters, query, "status")
        v7.required = true
        addCell(sectionCount, v7)
        v7 = ListItem("text")
        v7.type = ListItem.ItemType.textInput
        v7.title = requireContext().getString(R.string.TEXT)
        v7.value = App.instance.database.getRecordField(BandDataStore.TableName.listFilters, query, "text")
        addCell(sectionCount, v7)
        val v1: MutableMap<String, MutableMap<String, String>> = HashMap()
        var v2: MutableMap<String, String> = DefaultValueMap()
        v2.put("name", requireContext().getString(R.string.NAME))
        // Each option's sortOrder is the map size plus one before it is added, numbering name,
        // status and sortOrder as 1, 2 and 3.
        v2.put("sortOrder", (v1.keys.size + 1).toString())
        v1.put("name", v2)
        v2 = DefaultValueMap()
        v2.put("name", requireContext().getString(R.string.STATUS))
        v2.put("sortOrder", (v1.keys.size + 1).toString())
        v1.put("status", v2)
        v2 = DefaultValueMap()
        v2.put("name", requireContext().getString(R.string.SORT_ORDER))
        v2.put("sortOrder", (v1.keys.size + 1).toString())
        v1.put("sortOrder", v2)
        v7 = ListItem("sort")
        v7.type = ListItem.ItemType.picker
        v7.title = requireContext().getString(R.string.SORT_BY)
        v7.options = v1
        v7.value = App.instance.database.getRecordField(BandDataStore.TableName.listFilters, query, "sort")
        // An empty stored sort means the default, so sortKey is shown.
        if (v7.value == "") {
            v7.value = sortKey
        }
        v7.required = true
        addCell(sectionCount, v7)
        v7 = ListItem("sortDirection")
        v7.type = ListItem.ItemType.segmentedButton
        v7.title = requireContext().getString(R.string.SORT_DIRECTION)
        v7.segmentOptions = App.instance.sortDirectionLabels
        v7.value = App.instance.database.getRecordField(BandDataStore.TableName.listFilters, query, "sortDirection")
        if (v7.value == "") {
            v7.value = sortDirection
        }
        v7.defaultValue = "1"
        addCell(sectionCount, v7)
    }

    override fun applySortAndRefresh() {
        // ignoreChanges is set before status and text are cleared, so both resets happen with it
        // on; the base call then applies the sort.
        ignoreChanges = true
        setFieldValue("status", "")
        setTextAndNotify("text", "")

        super.applySortAndRefresh()

        return
    }    

    override fun clearUpdating(): Boolean {
        // Nothing is written unless an update is in progress; that case still returns true.
        if (!updating) {
            return true
        }

        App.instance.database.writeField(BandDataStore.TableName.listFilters, query, "status", statusFilter)
        App.instance.database.writeField(BandDataStore.TableName.listFilters, query, "text", textFilter)
        // Default sort settings are stored as empty strings. Example: key sortOrder with direction
        // 1 stores "" for both; key date with direction 2 stores date and 2, because the key
        // differs from sortKey.
        App.instance.database.writeField(BandDataStore.TableName.listFilters, query, "sort", if (currentSortKey != sortKey) currentSortKey else "")
        App.instance.database.writeField(BandDataStore.TableName.listFilters, query, "sortDirection", if (currentSortKey != sortKey || currentSortDirection != if (descendingKeys.contains(
                currentSortKey)) "2" else "1") currentSortDirection else "")
        App.instance.saveAndSync(true, false)

        super.clearUpdating()

        return true
    }

    override val isColorFilterActive: Boolean get() {
        // Uses the same default rule as clearUpdating: true when a status or text filter is set,
        // the key is not sortKey, or the direction differs from that key's default.
        return statusFilter != "" || textFilter != "" || currentSortKey != sortKey || currentSortDirection != if (descendingKeys.contains(currentSortKey)) "2" else "1"
    }

    val statusFilter: String
        get() {
            return findKeyForName("status")
        }

    val textFilter: String
        get() {
            return getEditTextValue("text")
        }
    
    val textTokens: ArrayList<String>
        get() {
            // Tokens are the text lowercased with Locale.ROOT, trimmed and split on single spaces,
            // so matching ignores case.
            val textFilter = this.textFilter.lowercase(Locale.ROOT)

            return TextHelper.split(textFilter.trim(), " ")
        }
}
