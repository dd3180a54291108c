/*
 * Builds the filter and sort panel for a contacts list in two modes: the full list, or a picker
 * when resultsFragment is a PickerFragment, where only the text and sort cells exist. loadData
 * reads saved values from the listFilters record keyed by query and fills one section of cells,
 * and the getters read the current cell values back, giving empty or false in picker mode.
 * applySortAndRefresh resets the filter cells before deferring to the superclass, and
 * clearUpdating writes the values back to the same record and then saves.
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

class FilterFragment : SortFilterFragment()
{
    override fun onCreate(savedInstanceState : Bundle?)
    {
        // The query name must be set before super.onCreate runs, because it keys the listFilters
        // record that loadData reads, so the picker and the full list keep separate saved filters.
        query = if (resultsFragment is PickerFragment) "contactPicker" else "contacts"

        super.onCreate(savedInstanceState)

        // These defaults are assigned after super.onCreate, so they override whatever the
        // superclass set there.
        sortKey = "name"
        sortValue = context.getString(R.string.NAME)
        sortDirection = "1"

        // Sorting by "added" counts as default only with direction "2"; isColorFilterActive and
        // clearUpdating both derive the expected direction from this list.
        descendingKeys = listOf("added")

        liveSearch=true
    }

    /* Performs a query of the database to fill the list with data.
     */
    override fun loadData()
    {
        // One untitled section is created, and every cell below is added under sectionCount after
        // it.
        addSection(SectionData(""))

        // Category ids come back in sortOrder order and are kept only when their comma-separated
        // projects field has an exact entry equal to the selected project, e.g. projects "a,b"
        // with project "b" is kept.
        val ids = App.instance.database.listIds(TableName.contactCategories, "sortOrder", false, false)
        val includedCategories = ArrayList<String>()
        for (id in ids)
        {
            if (TextHelper.split(App.instance.database.getRecordField(TableName.contactCategories, id, "projects"), ",").contains(App.instance.selectedProject))
            {
                includedCategories.add(id)
            }
        }

        if (resultsFragment !is PickerFragment)
        {
            val itemDateAfter = ListItem("dateAfter")
            itemDateAfter.type = ListItem.ItemType.datePicker
            itemDateAfter.title = context.getString(R.string.FILTER_ADDED)
            itemDateAfter.setValue(App.instance.database.getRecordField(TableName.listFilters, query, "dateAfter"))
            itemDateAfter.setEditable(true)
            // Only the two date cells get the onFieldChanged callback; the category, text and
            // active cells register none here.
            itemDateAfter.setOnChange(this::onFieldChanged)
            addCell(sectionCount, itemDateAfter)

            val itemDateBefore = ListItem("dateBefore")
            itemDateBefore.type = ListItem.ItemType.datePicker
            itemDateBefore.title = context.getString(R.string.AND)
            itemDateBefore.setValue(App.instance.database.getRecordField(TableName.listFilters, query, "dateBefore"))
            itemDateBefore.setEditable(true)
            itemDateBefore.setOnChange(this::onFieldChanged)
            addCell(sectionCount, itemDateBefore)

            val listCategories = ListItem("category")
            listCategories.type = ListItem.ItemType.picker
            listCategories.title = context.getString(R.string.CATEGORY)
            listCategories.options = App.instance.database.getTableData(TableName.contactCategories)
            // The project-matched ids go in as one comma-joined string, while options still
            // receive the whole contactCategories table.
            listCategories.selectedValues = TextHelper.join2(includedCategories, ",")
            listCategories.setErrorMessage(context.getString(R.string.ERROR_CONTACT_CATEGORY_EMPTY_LIST))
            listCategories.setValue(App.instance.database.getRecordField(TableName.listFilters, query, "category"))
            listCategories.setEditable(true)
            addCell(sectionCount, listCategories)
        }

        val listText = ListItem("text")
        listText.type = ListItem.ItemType.textInput
        listText.title = context.getString(R.string.TEXT)
        listText.setValue(App.instance.database.getRecordField(TableName.listFilters, query, "text"))
        addCell(sectionCount, listText)

        // The active switch is also skipped in picker mode, so getActive must not read it there.
        if (resultsFragment !is PickerFragment)
        {
            val itemActive = ListItem("active")
            itemActive.type = ListItem.ItemType.switchInput
            itemActive.title = context.getString(R.string.ACTIVE)
            itemActive.setValue(App.instance.database.getRecordField(TableName.listFilters, query, "active"))
            addCell(sectionCount, itemActive)
        }

        val sortOptions = HashMap<String, MutableMap<String, String>>()
        val itemNamedb = DefaultValueMap()
        itemNamedb["name"] = context.getString(R.string.NAME)
        // Each sortOrder comes from the map size before insertion, giving name 1, category 2 and
        // added 3; the keys match sortKey and descendingKeys.
        itemNamedb["sortOrder"] = (sortOptions.keys.size + 1).toString()
        sortOptions["name"] = itemNamedb
        val itemCategorydb = DefaultValueMap()
        itemCategorydb["name"] = context.getString(R.string.CATEGORY)
        itemCategorydb["sortOrder"] = (sortOptions.keys.size + 1).toString()
        sortOptions["category"] = itemCategorydb
        val itemDateAddeddb = DefaultValueMap()
        itemDateAddeddb["name"] = context.getString(R.string.DATE_ADDED)
        itemDateAddeddb["sortOrder"] = (sortOptions.keys.size + 1).toString()
        sortOptions["added"] = itemDateAddeddb

        val itemSortKey = ListItem("sort")
        itemSortKey.type = ListItem.ItemType.picker
        itemSortKey.title = context.getString(R.string.SORT_BY)
        itemSortKey.options = sortOptions
        itemSortKey.setValue(App.instance.database.getRecordField(TableName.listFilters, query, "sort"))
        // An empty saved sort means the default was in use, because clearUpdating writes "" for
        // the default key, so the cell falls back to sortKey.
        if (itemSortKey.getValue() == "") itemSortKey.setValue(sortKey)
        itemSortKey.setEditable(true)
        addCell(sectionCount, itemSortKey)

        val itemSortDirection = ListItem("sortDirection")
        itemSortDirection.type = ListItem.ItemType.segmentedButton
        itemSortDirection.title = context.getString(R.string.SORT_DIRECTION)
        itemSortDirection.optionLabels = App.instance.sortDirectionLabels
        itemSortDirection.setValue(App.instance.database.getRecordField(TableName.listFilters, query, "sortDirection"))
        // As with the sort key, an empty stored direction falls back to sortDirection, which
        // onCreate sets to "1".
        if (itemSortDirection.getValue() == "") itemSortDirection.setValue(sortDirection)
        itemSortDirection.setDefaultValue("1")
        addCell(sectionCount, itemSortDirection)
    }

    /* Returns the search terms for the text field
     */
    fun searchWords() : ArrayList<String>
    {
        // Lowercases with the root locale, trims leading and trailing characters up to the space
        // code, then splits on spaces, e.g. "  Bass Player " gives "bass" and "player".
        return TextHelper.split(getText().lowercase(Locale.ROOT).trim { it <= ' ' }, " ")
    }

    fun getText() : String
    {
        return getEditTextValue("text")
    }

    override val isColorFilterActive: Boolean get() {
        // True when any filter field is set, the switch is on, or the sort departs from its
        // default, e.g. name with direction "1" and empty fields gives false, while name with "2"
        // gives true.
        return (getDateAfter() != "" || getDateBefore() != "" || getCategory() != "" || getText() != "" || getActive() || currentSortKey != sortKey || currentSortDirection != (if (descendingKeys.contains(currentSortKey)) "2" else "1"))
    }

    /**
     * Java callers see this getter as isActiveFilter.
     */
    @JvmName("isActiveFilter")
    fun getActive() : Boolean
    {
        return if (resultsFragment is PickerFragment)
        {
            false
        }
        else isSwitchChecked("active")
    }

    fun getCategory() : String
    {
        return if (resultsFragment is PickerFragment)
        {
            ""
        }
        else findKeyForName("category")
    }

    fun getDateAfter() : String
    {
        return if (resultsFragment is PickerFragment)
        {
            ""
        }
        else getDateString("dateAfter")
    }

    fun getDateBefore() : String
    {
        return if (resultsFragment is PickerFragment)
        {
            ""
        }
        else getDateString("dateBefore")
    }

    override fun applySortAndRefresh()
    {
        // ignoreChanges is raised before the cells are reset and is not lowered here, so the
        // superclass call runs with it still set.
        ignoreChanges = true

        if (resultsFragment !is PickerFragment)
        {
            // These cells exist only outside picker mode, matching the cells loadData created.
            setFieldValue("dateAfter","")
            setFieldValue("dateBefore","")

            setFieldValue("category","")
        }

        setTextAndNotify("text", "")

        if (resultsFragment !is PickerFragment)
        {
            setSwitchState("active",false)
        }

        super.applySortAndRefresh()
    }

    override fun clearUpdating() : Boolean
    {
        // Nothing is written unless an update is pending, yet the result is still true.
        if (!isUpdating) return true

        if (resultsFragment !is PickerFragment)
        {
            App.instance.database.writeField(TableName.listFilters, query, "dateAfter", getDateAfter())
            App.instance.database.writeField(TableName.listFilters, query, "dateBefore", getDateBefore())
            App.instance.database.writeField(TableName.listFilters, query, "category", getCategory())
        }

        App.instance.database.writeField(TableName.listFilters, query, "text", getText())
        if (resultsFragment !is PickerFragment)
        {
            // The switch is stored as "1" or "0", the form loadData reads back into the cell.
            App.instance.database.writeField(TableName.listFilters, query, "active", if (getActive()) "1" else "0")
        }
        // The default key is stored as "", which loadData later turns back into sortKey.
        App.instance.database.writeField(TableName.listFilters, query, "sort", if (currentSortKey != sortKey) currentSortKey else "")
        // Direction is stored only when key or direction differs from default, e.g. key "category"
        // stores its direction, while name with "1" stores "".
        App.instance.database.writeField(TableName.listFilters, query, "sortDirection", if (currentSortKey != sortKey || currentSortDirection != (if (descendingKeys.contains(currentSortKey)) "2" else "1")) currentSortDirection else "")

        // All fields are written before saving, and the method returns true whatever
        // super.clearUpdating yields.
        App.instance.saveAndSync(true, false)

        super.clearUpdating()
        return true
    }
}
