/*
 * Sort and filter panel for set lists, with its state stored in the listFilters record keyed by
 * query. onCreate sets query before super.onCreate and sets the default sort to date, descending.
 * loadData builds the text, colour, two switch, sort-key and sort-direction cells, each seeded
 * from the stored record. clearUpdating writes the current values back and stores the sort only
 * when it differs from the defaults, so an empty stored value means "use the default".
 * isColorFilterActive and the typed getters read the live cell values through the superclass
 * accessors.
 */
package app.screens

import android.os.Bundle
import app.table.SortFilterFragment
import app.util.DefaultValueMap
import app.util.TextHelper
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore.TableName
import com.lanritor.bandhelper.superclasses.ListItem
import java.util.HashMap

class FilterFragment2 : SortFilterFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate; the same value is the record key for every listFilters
        // read and write below.
        query = "setLists"
        super.onCreate(savedInstanceState)
        sortKey = "date"
        sortValue = requireContext().getString(R.string.DATE)
        sortDirection = "2" // descending
        // These keys sort descending by default; clearUpdating and isColorFilterActive use this
        // list to decide what the expected direction is.
        descendingKeys = listOf("date","songsCount","dated")
        liveSearch = true
    }

    override fun loadData() {
        addSection(app.table.SectionData(""))
        val database = com.lanritor.bandhelper.App.instance.database

        val textFilterItem = ListItem("text")
        textFilterItem.itemType = ListItem.ItemType.textInput
        textFilterItem.title = requireContext().getString(R.string.TEXT)
        textFilterItem.savedValue = database.getRecordField(TableName.listFilters, query, field = "text")
        addCell(sectionCount, textFilterItem)

        val colorFilterItem = ListItem("color")
        colorFilterItem.itemType = ListItem.ItemType.picker
        colorFilterItem.title = requireContext().getString(R.string.COLOR)
        colorFilterItem.options = database.getTableData(TableName.textColors)
        colorFilterItem.optionIds = "1,2,7,3,4,8,5,12,6,9,13"
        colorFilterItem.savedValue = database.getRecordField(TableName.listFilters, query, "color")
        colorFilterItem.editable = true
        addCell(sectionCount, colorFilterItem)

        val datedSwitchItem = ListItem("dated")
        datedSwitchItem.itemType = ListItem.ItemType.switchInput
        datedSwitchItem.title = requireContext().getString(R.string.DATED)
        datedSwitchItem.savedValue = database.getRecordField(TableName.listFilters, query, "dated")
        addCell(sectionCount, datedSwitchItem)

        val futureSwitchItem = ListItem("future")
        futureSwitchItem.itemType = ListItem.ItemType.switchInput
        futureSwitchItem.title = requireContext().getString(R.string.FUTURE)
        futureSwitchItem.savedValue = database.getRecordField(TableName.listFilters, query, "future")
        addCell(sectionCount, futureSwitchItem)

        // sorting
        val sortFilterItem = ListItem("sort")
        val sortOptions = HashMap<String, DefaultValueMap>()
        val nameSortOption = DefaultValueMap()
        nameSortOption.put("name", requireContext().getString(R.string.NAME))
        // sortOrder counts the options already added, so name gets 1, date 2, color 3 and
        // songsCount 4; moving a block changes its number.
        nameSortOption.put("sortOrder", (sortOptions.keys.count()+1).toString())
        sortOptions["name"] = nameSortOption
        val dateSortOption = DefaultValueMap()
        dateSortOption.put("name", requireContext().getString(R.string.DATE))
        dateSortOption.put("sortOrder", (sortOptions.keys.count()+1).toString())
        sortOptions["date"] = dateSortOption
        val colorSortOption = DefaultValueMap()
        colorSortOption.put("name", requireContext().getString(R.string.COLOR))
        colorSortOption.put("sortOrder", (sortOptions.keys.count()+1).toString())
        sortOptions["color"] = colorSortOption
        val songsCountSortOption = DefaultValueMap()
        songsCountSortOption.put("name", requireContext().getString(R.string.SONGS))
        songsCountSortOption.put("sortOrder", (sortOptions.keys.count()+1).toString())
        sortOptions["songsCount"] = songsCountSortOption
        sortFilterItem.itemType = ListItem.ItemType.picker
        sortFilterItem.title = requireContext().getString(R.string.SORT_BY)
        sortFilterItem.options = sortOptions
        sortFilterItem.savedValue = database.getRecordField(TableName.listFilters, query, "sort")
        // An empty stored value means clearUpdating saw the default key, so the cell falls back to
        // sortKey ("date").
        if (sortFilterItem.savedValue == "") sortFilterItem.savedValue = sortKey
        sortFilterItem.editable = true
        addCell(sectionCount, sortFilterItem)
        val sortDirectionItem = ListItem("sortDirection")
        sortDirectionItem.itemType = ListItem.ItemType.segmentedButton
        sortDirectionItem.title = requireContext().getString(R.string.SORT_DIRECTION)
        sortDirectionItem.labels = com.lanritor.bandhelper.App.instance.sortDirectionLabels
        sortDirectionItem.savedValue = database.getRecordField(TableName.listFilters, query, "sortDirection")
        // An empty stored direction falls back to the default "2", which is descending.
        if (sortDirectionItem.savedValue == "") sortDirectionItem.savedValue = sortDirection
        sortDirectionItem.defaultValue = "1" // asc
        addCell(sectionCount, sortDirectionItem)
    }

    override fun applySortAndRefresh() {
        // ignoreChanges is raised before the text, colour and both switches are reset, and then
        // the superclass applies the sort.
        ignoreChanges = true
        setTextValue("text", "")
        setFieldValue("color", "")
        setSwitchValue("dated", false)
        setSwitchValue("future", false)
        super.applySortAndRefresh()
    }

    override fun clearUpdating() : Boolean
    {
        // When no update is pending, nothing is written and the result is still true.
        if (!isUpdating) return true
        val database = com.lanritor.bandhelper.App.instance.database
        database.writeField(TableName.listFilters, query, "text", text)
        database.writeField(TableName.listFilters, query, "color", color)
        database.writeField(TableName.listFilters, query, "dated", if (isDated) "1" else "0")
        database.writeField(TableName.listFilters, query, "future", if (isFuture) "1" else "0")
        // Storing "" for the default key lets loadData fall back to sortKey on the next load.
        val savedSortKey = if (currentSortKey != sortKey) currentSortKey else ""
        database.writeField(TableName.listFilters, query, "sort", savedSortKey)
        // The direction is stored when the key differs from the default or the direction differs
        // from the key's natural one: "date" with "2" stores "", "date" with "1" stores "1", and
        // "name" with "1" stores "1" because the key is not the default.
        val savedSortDirection = if (currentSortKey != sortKey ||
                                currentSortDirection != (if ((descendingKeys.contains(currentSortKey))) "2" else "1"))
            currentSortDirection
        else
            ""
        database.writeField(TableName.listFilters, query, "sortDirection", savedSortDirection)
        // Saving and syncing follows all writes, so the stored record holds the new filter values
        // first.
        com.lanritor.bandhelper.App.instance.saveAndSync(true,false)
        super.clearUpdating()
        return true
    }

    /**
     * True when any filter is set or the sort differs from the defaults; for example, "songsCount"
     * descending counts as active because its key is not "date".
     */
    override val isColorFilterActive: Boolean get() {
        return (text != "" || color != "" || isDated || isFuture ||
                currentSortKey != sortKey ||
                currentSortDirection != (if ((descendingKeys.contains(currentSortKey))) "2" else "1"))
    }

    val text: String
        get() {return getTextValue("text")}
    val textWords: ArrayList<String>
        get() {
            // Lowercases the text, trims spaces and control characters, then splits it on single
            // spaces.
            return TextHelper.split(text.lowercase().trim { it <= ' ' },
                                            delimiter = " ")
        }

    val color: String
        get() {return getStringValue("color")}

    val isDated: Boolean
        get() {return isSwitchOn("dated")}

    val isFuture: Boolean
        get() {return isSwitchOn("future")}
}
