/*
 * Builds the filter and sort panel for the checklist list and saves its settings in the
 * listFilters record keyed by query. loadData fills one section with a category picker, a text
 * box, four switches, a sort picker and a sort-direction control, each seeded from that record.
 * clearUpdating writes the current values back, storing sort fields only when they differ from
 * their defaults, then saves and syncs. ChecklistsFragment2 reads the panel through
 * isColorFilterActive and the getters at the bottom to decide which checklists to show.
 */
package app.screens

import android.os.Bundle
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.superclasses.ListItem
import app.table.SectionData
import app.table.SortFilterFragment
import app.util.DefaultValueMap
import app.util.TextHelper

class ChecklistFilterFragment : SortFilterFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // query keys every listFilters read and write here, and it is assigned before
        // super.onCreate so it is already set when the superclass runs.
        query = "checklists"

        super.onCreate(savedInstanceState)

        // The default sort is date in direction "2". descendingKeys lists the keys whose own
        // default direction is "2"; every other key defaults to "1".
        sortKey = "date"
        sortValue = this.context.getString(R.string.DATE)
        sortDirection = "2"
        descendingKeys = arrayListOf("date", "dated", "incomplete", "overdue")
        liveSearch = true
    }

    override fun loadData() {
        addSection(SectionData(""))

        // Takes category ids in sortOrder order and keeps only those whose comma-separated
        // projects field contains the selected project. For example, projects "3,7" passes when
        // project 7 is selected.
        val categoryIds = App.instance.database.listIds(BandDataStore.TableName.checklistCategories, "sortOrder", false, false)
            .filter {
                TextHelper.split(App.instance.database.getRecordField(BandDataStore.TableName.checklistCategories, it, "projects"), ",")
                    .contains(App.instance.selectedProject)
            }

        var cli = ListItem("category")
        cli.setType(ListItem.ItemType.picker)
        cli.setLabel(this.context.getString(R.string.CATEGORY))
        // Every category is given as an option, but setVisibleOptions limits the choices to the
        // ids filtered above, joined with commas.
        cli.setOptions(App.instance.database.getTableData(BandDataStore.TableName.checklistCategories))
        cli.setVisibleOptions(TextHelper.join2(categoryIds, ","))
        cli.setEmptyMessage(this.context.getString(R.string.ERROR_CHECKLIST_CATEGORY_EMPTY_LIST))
        cli.value = App.instance.database.getRecordField(BandDataStore.TableName.listFilters, query, "category")
        cli.setShowArrow(true)
        addCell(sectionCount, cli)

        cli = ListItem("text")
        cli.setType(ListItem.ItemType.textInput)
        cli.setLabel(this.context.getString(R.string.TEXT))
        cli.value = App.instance.database.getRecordField(BandDataStore.TableName.listFilters, query, "text")
        addCell(sectionCount, cli)

        cli = ListItem("dated")
        cli.setType(ListItem.ItemType.switchInput)
        cli.setLabel(this.context.getString(R.string.DATED))
        cli.value = App.instance.database.getRecordField(BandDataStore.TableName.listFilters, query, "dated")
        addCell(sectionCount, cli)

        cli = ListItem("future")
        cli.setType(ListItem.ItemType.switchInput)
        cli.setLabel(this.context.getString(R.string.FUTURE))
        cli.value = App.instance.database.getRecordField(BandDataStore.TableName.listFilters, query, "future")
        addCell(sectionCount, cli)

        cli = ListItem("incomplete")
        cli.setType(ListItem.ItemType.switchInput)
        cli.setLabel(this.context.getString(R.string.INCOMPLETE))
        cli.value = App.instance.database.getRecordField(BandDataStore.TableName.listFilters, query, "incomplete")
        addCell(sectionCount, cli)

        cli = ListItem("overdue")
        cli.setType(ListItem.ItemType.switchInput)
        cli.setLabel(this.context.getString(R.string.OVERDUE))
        cli.value = App.instance.database.getRecordField(BandDataStore.TableName.listFilters, query, "overdue")
        addCell(sectionCount, cli)

        //Sort cell
        val sortListValues: MutableMap<String, Map<String, String>> = HashMap()

        // Each entry's sortOrder is one more than the number of entries already in the map, so
        // name gets "1" and date gets "2".
        val sortListItem1 = DefaultValueMap()
        sortListItem1["name"] = this.context.getString(R.string.NAME)
        sortListItem1["sortOrder"] = String.format("%d", sortListValues.keys.size + 1)
        sortListValues["name"] = sortListItem1

        val sortListItem2 = DefaultValueMap()
        sortListItem2["name"] = this.context.getString(R.string.DATE)
        sortListItem2["sortOrder"] = String.format("%d", sortListValues.keys.size + 1)
        sortListValues["date"] = sortListItem2

        cli = ListItem("sort")
        cli.setType(ListItem.ItemType.picker)
        cli.setLabel(this.context.getString(R.string.SORT_BY))
        cli.setOptions(sortListValues)
        cli.value = App.instance.database.getRecordField(BandDataStore.TableName.listFilters, query, "sort")
        // An empty stored sort means the default was in use, because clearUpdating stores "" in
        // that case, so the default sortKey is restored here.
        if (cli.value == "") cli.value = sortKey
        cli.setShowArrow(true)
        addCell(sectionCount, cli)

        //Sort direction
        cli = ListItem("sortDirection")
        cli.setType(ListItem.ItemType.segmentedButton)
        cli.setLabel(this.context.getString(R.string.SORT_DIRECTION))
        cli.setSegmentLabels(App.instance.sortDirectionLabels)
        cli.value = App.instance.database.getRecordField(BandDataStore.TableName.listFilters, query, "sortDirection")
        // An empty stored direction falls back to the default direction for the same reason.
        if (cli.value == "") cli.value = sortDirection
        cli.setDefaultValue("1")
        addCell(sectionCount, cli)
    }

    override fun applySortAndRefresh() {
        // ignoreChanges is set before every filter control is cleared. The sort picker and
        // direction keep their values, and the superclass then applies the sort.
        ignoreChanges = true
        setPickerValue("category", "")
        setTextValue("text", "")
        setSwitchValue("dated", false)
        setSwitchValue("future", false)
        setSwitchValue("incomplete", false)
        setSwitchValue("overdue", false)

        super.applySortAndRefresh()
    }

    override fun clearUpdating(): Boolean {
        // When no update is pending, nothing is written and the call still returns true.
        if (!isUpdating) return true

        with (App.instance.database) {
            writeField(BandDataStore.TableName.listFilters, query, "category", category)
            writeField(BandDataStore.TableName.listFilters, query, "text", text)
            writeField(BandDataStore.TableName.listFilters, query, "dated", if (isDated) "1" else "0")
            writeField(BandDataStore.TableName.listFilters, query, "future", if (isFuture) "1" else "0")
            writeField(BandDataStore.TableName.listFilters, query, "incomplete", if (isIncomplete) "1" else "0")
            writeField(BandDataStore.TableName.listFilters, query, "overdue", if (isOverdue) "1" else "0")
            // Only a non-default sort key is stored; the default is written as "" so that loadData
            // falls back to sortKey.
            writeField(BandDataStore.TableName.listFilters, query, "sort", if  (currentSortKey != sortKey) currentSortKey else "")
            // The direction is stored when the key is not the default or the direction differs
            // from that key's default. With "date" and "2" this stores "", with "date" and "1" it
            // stores "1", and with "name" and "1" it stores "1" because the key changed.
            writeField(BandDataStore.TableName.listFilters, query, "sortDirection",
                if  (currentSortKey != sortKey || currentSortDirection != (if (descendingKeys.contains(currentSortKey)) "2" else "1")) currentSortDirection else ""
            )
        }

        // The record is saved and synced before the superclass finishes its own clearing.
        App.instance.saveAndSync(true, false)

        super.clearUpdating()

        return true
    }

    override val isColorFilterActive: Boolean get() {
        // True when any filter is set or the sort differs from the default. For the direction, "2"
        // is expected for keys in descendingKeys and "1" for the rest, so "name" with "1" alone
        // does not count.
        return category != "" ||
                text != "" ||
                isDated ||
                isFuture ||
                isIncomplete ||
                isOverdue ||
                currentSortKey != sortKey ||
                currentSortDirection != (if (descendingKeys.contains(currentSortKey)) "2" else "1")
    }

    val category: String get() = getPickerValue("category")
    val isDated: Boolean get() = isSwitchChecked("dated")
    val isFuture: Boolean get() = isSwitchChecked("future")
    val isIncomplete: Boolean get() = isSwitchChecked("incomplete")
    val isOverdue: Boolean get() = isSwitchChecked("overdue")
    val text: String get() = getTextValue("text")
    /**
     * Lowercases the text, trims leading and trailing characters at or below a space, and splits
     * on spaces. For example, "  Stage Gear " gives stage and gear.
     */
    val textWords: ArrayList<String> get() {
        return TextHelper.split(text.lowercase().trim { it <= ' ' }, " ")
    }
}
