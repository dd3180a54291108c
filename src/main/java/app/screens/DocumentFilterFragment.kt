/*
 * Provides the sort-and-filter sheet for the document list: a free-text field, a sort-key picker
 * and a sort-direction button. All three are read from and written to the `listFilters` record
 * whose id is `query`. `loadData` restores the saved values, and `clearUpdating` writes them back,
 * then saves and syncs. A stored sort key or direction is blank when it matches the default, so
 * only deviations persist. `isColorFilterActive` reports whether any setting differs from those
 * defaults, and `words` turns the text into search terms.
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

class DocumentFilterFragment : SortFilterFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // `query` falls back to "documents" only when nothing assigned it before creation.
        if (query == null) query = "documents"
        super.onCreate(savedInstanceState)

        sortKey = "name"

        // The list follows the text field while typing.
        liveSearch = true
    }

    override fun loadData() {
        this.addSection(SectionData(""))

        var item = ListItem("text")
        item.type = ListItem.ItemType.textInput
        item.title = this.context.getString(R.string.TEXT)
        item.value = App.instance.database.getRecordField(BandDataStore.TableName.listFilters, query, "text")
        addCell(sectionCount, item)

        val sortByOptions: MutableMap<String, MutableMap<String, String>> = HashMap()
        var sortOption: DefaultValueMap
        sortOption = DefaultValueMap()
        sortOption["name"] = this.context.getString(R.string.NAME)
        // Each option's `sortOrder` is the map size plus one at insertion, giving name 1, filesize
        // 2, format 3 and date 4.
        sortOption["sortOrder"] = (sortByOptions.keys.size + 1).toString()
        sortByOptions["name"] = sortOption;

        sortOption = DefaultValueMap()
        sortOption["name"] = this.context.getString(R.string.SIZE)
        sortOption["sortOrder"] = (sortByOptions.keys.size + 1).toString()
        sortByOptions["filesize"] = sortOption;

        sortOption = DefaultValueMap()
        sortOption["name"] = this.context.getString(R.string.FORMAT)
        sortOption["sortOrder"] = (sortByOptions.keys.size + 1).toString()
        sortByOptions["format"] = sortOption;

        sortOption = DefaultValueMap()
        sortOption["name"] = this.context.getString(R.string.DATE)
        sortOption["sortOrder"] = (sortByOptions.keys.size + 1).toString()
        sortByOptions["date"] = sortOption;

        item = ListItem("sort")
        item.type = ListItem.ItemType.picker
        item.title = this.context.getString(R.string.SORT_BY)
        item.options = sortByOptions
        item.value = App.instance.database.getRecordField(BandDataStore.TableName.listFilters, query, "sort")
        // A blank stored sort falls back to the default `sortKey`, "name".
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
        // `ignoreChanges` is raised before the text field is cleared and the base reset runs.
        ignoreChanges = true

        setTextValue("text", "")

        super.applySortAndRefresh()
    }

    override fun clearUpdating(): Boolean {
        // Nothing is written unless an update is in progress.
        if (!isUpdating) return true

        App.instance.database.writeField(BandDataStore.TableName.listFilters, query, "text", textFilter)
        App.instance.database.writeField(BandDataStore.TableName.listFilters, query, "sort",
            (if (this.currentSortKey != this.sortKey) this.currentSortKey else ""))
        App.instance.database.writeField(BandDataStore.TableName.listFilters, query, "sortDirection",
            (if (this.currentSortKey != this.sortKey || this.currentSortDirection != if (descendingKeys.contains(this.currentSortKey)) "2" else "1") this.currentSortDirection else ""))
        App.instance.saveAndSync(true, false)

        super.clearUpdating()

        return true
    }

    override val isColorFilterActive: Boolean get() {
        // Any text, a non-default key or a non-default direction for the current key marks the
        // filter active.
        return (textFilter != "" || this.currentSortKey != this.sortKey || this.currentSortDirection != (if (descendingKeys.contains(this.currentSortKey)) "2" else "1"))
    }

    val textFilter: String
        get() = getEditTextValue("text")

    val words: ArrayList<String>
        get() {
            // Lowercasing and trimming spaces and control characters before splitting on spaces
            // turns "  Set List " into "set" and "list".
            val filter = textFilter.lowercase(Locale.ROOT).trim { it <= ' ' }
            return TextHelper.split(filter, " ");
        }
}
