/*
 * Builds the filter-and-sort form for songs, fills each field from the listFilters record named by
 * query, and writes the edited values back to that record. onCreate sets the query name and sort
 * defaults, and loadData then builds the cells. The getters read the live widget values;
 * clearUpdating persists them and starts a save and sync, and isColorFilterActive compares them
 * with the defaults. applySortAndRefresh empties the filter fields before handing over to the base
 * class. When results go to a PickerFragment, the date, unrated and active fields are not created,
 * read or stored.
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
import com.lanritor.bandhelper.superclasses.ListItem.ItemType.datePicker
import com.lanritor.bandhelper.superclasses.ListItem.ItemType.picker
import com.lanritor.bandhelper.superclasses.ListItem.ItemType.segmentedButton
import com.lanritor.bandhelper.superclasses.ListItem.ItemType.switchInput
import com.lanritor.bandhelper.superclasses.ListItem.ItemType.textInput
import java.util.Locale

class SongFilterFragment : SortFilterFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The query name is set before super.onCreate, which reads it, so picker and list screens
        // keep separate saved filters in listFilters.
        query = if (resultsFragment is PickerFragment) "songPicker" else "songs"
        super.onCreate(savedInstanceState)
        sortKey = "name"
        sortValue = requireContext().getString(R.string.TITLE)
        sortDirection = "1"
        // Keys in this list default to direction "2" instead of "1" in clearUpdating and
        // isColorFilterActive, so sorting by "rating" with direction "2" counts as that key's
        // default direction.
        descendingKeys = arrayListOf("active", "rating", "added", "dateUpdated", "eventsCount", "lastEventDate")
        liveSearch = true
    }

    /**
     * Lowercases with Locale.ROOT so the result does not depend on the device language, trims
     * space and control characters (all chars up to ' ') from both ends, then splits on single
     * spaces; for example "  Blue Moon " becomes ["blue", "moon"].
     */
    val textWords: ArrayList<String>
        get() = TextHelper.split(text.lowercase(Locale.ROOT).trim { it <= ' ' }, " ")
    val text: String
        get() = getEditTextValue("text")
    /**
     * The stored and compared value is whatever findKeyForName returns for the color cell; an
     * empty result means no color filter in isColorFilterActive.
     */
    val color: String
        get() = findKeyForName("color")
    /**
     * On picker screens this reports false without touching any widget, matching loadData, which
     * never creates the "active" cell there; isUnrated below follows the same rule.
     */
    val isActive: Boolean
        get() = if (resultsFragment !is PickerFragment) isSwitchChecked("active") else false
    val isUnrated: Boolean
        get() = if (resultsFragment !is PickerFragment) isSwitchChecked("unrated") else false
    val isParent: Boolean
        get() = isSwitchChecked("parent")
    /**
     * An empty string means the bound is unset; on picker screens all four date getters return ""
     * because their cells do not exist.
     */
    val dateAfter: String
        get() = if (resultsFragment !is PickerFragment) getDateString("dateAfter") else ""
    val dateBefore: String
        get() = if (resultsFragment !is PickerFragment) getDateString("dateBefore") else ""
    val updatedAfter: String
        get() = if (resultsFragment !is PickerFragment) getDateString("updatedAfter") else ""
    val updatedBefore: String
        get() = if (resultsFragment !is PickerFragment) getDateString("updatedBefore") else ""

    /**
     * Every cell is added at sectionCount, so all fields land in the one section created at the
     * top; each saved value is looked up in listFilters with query as the record and the cell name
     * as the field.
     */
    override fun loadData() {
        // Text
        addSection(SectionData(""))
        val textItem = ListItem("text")
        textItem.itemType = textInput
        textItem.label = requireContext().getString(R.string.TEXT)
        val dataStore = App.instance.database
        val table = TableName.listFilters
        // The database is forced non-null here, so loadData throws if it is missing; later calls
        // reuse dataStore without another check.
        val textValue = dataStore!!.getRecordField(table, query, "text")
        textItem.setValue(textValue)
        addCell(sectionCount, textItem)

        // Color
        val colorItem = ListItem("color")
        colorItem.itemType = picker
        colorItem.label = requireContext().getString(R.string.COLOR)
        colorItem.setData(dataStore.getTableData(TableName.textColors))
        colorItem.displayFieldNames = "1,2,7,3,4,8,5,12,6,9,13"
        val keyValue = dataStore.getRecordField(table, query, "color")
        colorItem.setValue(keyValue)
        colorItem.setMultiple(true)
        addCell(sectionCount, colorItem)

        // Date Filtering
        if (resultsFragment !is PickerFragment) {
            val dateItem = ListItem("dateAfter")
            dateItem.itemType = datePicker
            dateItem.label = requireContext().getString(R.string.FILTER_ADDED)
            dataStore.getRecordField(table, query, "dateAfter").also { dateItem.setValue(it) }
            dateItem.setMultiple(true)
            dateItem.setOnChanged { item: Any -> onFieldChanged(item) }
            addCell(sectionCount, dateItem)
            val dateItem2 = ListItem("dateBefore")
            dateItem2.itemType = datePicker
            dateItem2.label = requireContext().getString(R.string.AND)
            dataStore.getRecordField(table, query, "dateBefore").also { dateItem2.setValue(it) }
            dateItem2.setMultiple(true)
            dateItem2.setOnChanged { item: Any -> onFieldChanged(item) }
            addCell(sectionCount, dateItem2)
            val dateItem3 = ListItem("updatedAfter")
            dateItem3.itemType = datePicker
            dateItem3.label = requireContext().getString(R.string.FILTER_UPDATED)
            dataStore.getRecordField(table, query, "updatedAfter").also { dateItem3.setValue(it) }
            dateItem3.setMultiple(true)
            dateItem3.setOnChanged { item: Any -> onFieldChanged(item) }
            addCell(sectionCount, dateItem3)
            val dateItem4 = ListItem("updatedBefore")
            dateItem4.itemType = datePicker
            dateItem4.label = requireContext().getString(R.string.AND)
            dataStore.getRecordField(table, query, "updatedBefore").also { dateItem4.setValue(it) }
            dateItem4.setMultiple(true)
            dateItem4.setOnChanged { item: Any -> onFieldChanged(item) }
            addCell(sectionCount, dateItem4)
        }
        val switchItem = ListItem("parent")
        switchItem.itemType = switchInput
        switchItem.label = requireContext().getString(R.string.FILTER_HIDE_SMART_COPIES)
        val parentValue = dataStore.getRecordField(table, query, "parent")
        switchItem.setValue(parentValue)
        addCell(sectionCount, switchItem)
        if (resultsFragment !is PickerFragment) {
            val unratedItem = ListItem("unrated")
            unratedItem.itemType = switchInput
            unratedItem.label = requireContext().getString(R.string.UNRATED)
            val unratedValue = dataStore.getRecordField(table, query, "unrated")
            unratedItem.setValue(unratedValue)
            addCell(sectionCount, unratedItem)
            val switchItem2 = ListItem("active")
            switchItem2.itemType = switchInput
            switchItem2.label = requireContext().getString(R.string.ACTIVE)
            val activeValue = dataStore.getRecordField(table, query, "active")
            switchItem2.setValue(activeValue)
            addCell(sectionCount, switchItem2)
        }

        // Sorting
        val sortBy: HashMap<String, Map<String, String>> = HashMap()
        val nameData: MutableMap<String, String> = DefaultValueMap()
        nameData["name"] = requireContext().getString(R.string.TITLE)
        nameData["sortOrder"] = (sortBy.keys.size + 1).toString()
        sortBy["name"] = nameData
        val artistData: MutableMap<String, String> = DefaultValueMap()
        artistData["name"] = requireContext().getString(R.string.ARTIST)
        artistData["sortOrder"] = (sortBy.keys.size + 1).toString()
        sortBy["artist"] = artistData
        val tagsData: MutableMap<String, String> = DefaultValueMap()
        tagsData["name"] = requireContext().getString(R.string.TAGS)
        tagsData["sortOrder"] = (sortBy.keys.size + 1).toString()
        sortBy["tags"] = tagsData
        val colorData: MutableMap<String, String> = DefaultValueMap()
        colorData["name"] = requireContext().getString(R.string.COLOR)
        colorData["sortOrder"] = (sortBy.keys.size + 1).toString()
        sortBy["color"] = colorData
        val ratingData: MutableMap<String, String> = DefaultValueMap()
        ratingData["name"] = requireContext().getString(R.string.RATING)
        ratingData["sortOrder"] = (sortBy.keys.size + 1).toString()
        sortBy["rating"] = ratingData
        val keyData: MutableMap<String, String> = DefaultValueMap()
        keyData["name"] = requireContext().getString(R.string.KEY)
        keyData["sortOrder"] = (sortBy.keys.size + 1).toString()
        sortBy["key"] = keyData
        val tempoData: MutableMap<String, String> = DefaultValueMap()
        tempoData["name"] = requireContext().getString(R.string.TEMPO)
        tempoData["sortOrder"] = (sortBy.keys.size + 1).toString()
        sortBy["tempo"] = tempoData
        val durationData: MutableMap<String, String> = DefaultValueMap()
        durationData["name"] = requireContext().getString(R.string.DURATION)
        durationData["sortOrder"] = (sortBy.keys.size + 1).toString()
        sortBy["duration"] = durationData

        // Custom
        for (id in App.instance.getCustomFieldsForTable(TableName.songs, App.instance.selectedProject)) {
            val tmpData: MutableMap<String, String> = DefaultValueMap()
            // The label is the custom field's name read from the customFields table by its id.
            tmpData["name"] = dataStore.getRecordField(TableName.customFields, id, "name")
            tmpData["sortOrder"] = (sortBy.keys.size + 1).toString()
            sortBy[String.format("custom_%s", id)] = tmpData
        }
        val dateAddedData: MutableMap<String, String> = DefaultValueMap()
        dateAddedData["name"] = requireContext().getString(R.string.DATE_ADDED)
        dateAddedData["sortOrder"] = (sortBy.keys.size + 1).toString()
        sortBy["added"] = dateAddedData
        val dateUpdatedData: MutableMap<String, String> = DefaultValueMap()
        dateUpdatedData["name"] = requireContext().getString(R.string.DATE_UPDATED)
        dateUpdatedData["sortOrder"] = (sortBy.keys.size + 1).toString()
        sortBy["dateUpdated"] = dateUpdatedData
        val lastPerformedData: MutableMap<String, String> = DefaultValueMap()
        lastPerformedData["name"] = requireContext().getString(R.string.LAST_PERFORMED)
        lastPerformedData["sortOrder"] = (sortBy.keys.size + 1).toString()
        sortBy["lastEventDate"] = lastPerformedData
        val freqData: MutableMap<String, String> = DefaultValueMap()
        freqData["name"] = requireContext().getString(R.string.FREQUENCY_PERFORMED)
        freqData["sortOrder"] = (sortBy.keys.size + 1).toString()
        sortBy["eventsCount"] = freqData
        // The sort picker offers every entry in sortBy, keyed by field name with the display name
        // and order as values.
        val gameSortItem = ListItem("sort")
        gameSortItem.itemType = picker
        gameSortItem.label = requireContext().getString(R.string.SORT_BY)
        gameSortItem.setData(sortBy)
        dataStore.getRecordField(table, query, "sort").also { gameSortItem.setValue(it) }
        // clearUpdating stores "" when the key equals the default, so an empty stored value is
        // turned back into sortKey here, which is "name".
        if (gameSortItem.value == "") {
            gameSortItem.setValue(sortKey)
        }
        gameSortItem.setMultiple(true)
        addCell(sectionCount, gameSortItem)
        val sortDirectionItem = ListItem("sortDirection")
        sortDirectionItem.itemType = segmentedButton
        sortDirectionItem.label = requireContext().getString(R.string.SORT_DIRECTION)
        sortDirectionItem.setDataStrings(App.instance.sortDirectionLabels)
        dataStore.getRecordField(table, query, "sortDirection").also { sortDirectionItem.setValue(it) }
        // As with the sort key, an empty stored direction falls back to the default set in
        // onCreate.
        if (sortDirectionItem.value == "") {
            sortDirectionItem.setValue(sortDirection)
        }
        sortDirectionItem.setValueKey("1")
        addCell(sectionCount, sortDirectionItem)
    }

    /**
     * ignoreChanges is raised before the fields are reset, so each reset below runs while that
     * flag is set, and it is not lowered in this method; the sort and direction cells are left as
     * they are.
     */
    override fun applySortAndRefresh() {
        ignoreChanges = true
        setTextAndNotify("text", "")
        setFieldValue("color", "")
        // The date and the unrated and active cells exist only on non-picker screens, so they are
        // reset only there.
        if (resultsFragment !is PickerFragment) {
            setFieldValue("dateAfter", "")
            setFieldValue("dateBefore", "")
            setFieldValue("updatedAfter", "")
            setFieldValue("updatedBefore", "")
        }
        setSwitchState("parent", false)
        if (resultsFragment !is PickerFragment) {
            setSwitchState("unrated", false)
            setSwitchState("active", false)
        }
        super.applySortAndRefresh()
    }

    /**
     * Returns true straight away when not updating, without writing anything; otherwise it writes
     * every field and returns true as well.
     */
    override fun clearUpdating(): Boolean {
        if (!isUpdating) {
            return true
        }
        val dataStore = App.instance.database
        val table = TableName.listFilters
        // Writes use query as the record, so picker and list screens keep separate filter records.
        dataStore!!.writeField(table, query, "text", text)
        dataStore.writeField(table, query, "color", color)
        if (resultsFragment !is PickerFragment) {
            dataStore.writeField(table, query, "dateAfter", dateAfter)
            dataStore.writeField(table, query, "dateBefore", dateBefore)
            dataStore.writeField(table, query, "updatedAfter", updatedAfter)
            dataStore.writeField(table, query, "updatedBefore", updatedBefore)
        }
        // Switch states are stored as "1" or "0".
        dataStore.writeField(table, query, "parent", if (isParent) "1" else "0")
        if (resultsFragment !is PickerFragment) {
            dataStore.writeField(table, query, "unrated", if (isUnrated) "1" else "0")
            dataStore.writeField(table, query, "active", if (isActive) "1" else "0")
        }
        // The sort key is written only when it differs from "name", and the direction is written
        // whenever the key differs or the direction is not that key's default: "name" with "1"
        // stores "" and "", "name" with "2" stores "" and "2", and "rating" with "2" stores
        // "rating" and "2".
        dataStore.writeField(table, query, "sort", if (currentSortKey != sortKey) currentSortKey else "")
        // The direction is only stored when it differs from the default for the chosen sort key
        dataStore.writeField(table, query, "sortDirection", if (currentSortKey != sortKey || currentSortDirection != if (descendingKeys.contains(currentSortKey)) "2" else "1") currentSortDirection else "")
        // Runs after all fields are written, so the save covers them, and before
        // super.clearUpdating.
        App.instance.saveAndSync(true, false)
        super.clearUpdating()
        return true
    }

    /**
     * True when any filter value is set or the sort differs from "name" with its default
     * direction; for example, empty filters with "name" and "1" give false, while "name" with "2"
     * gives true. On picker screens the date, unrated and active getters return empty or false, so
     * only text, color, parent and the sort can make this true.
     */
    override val isColorFilterActive: Boolean
        get() = dateAfter != "" || dateBefore != "" || updatedAfter != "" || updatedBefore != "" || text != "" || color != "" || isParent || isUnrated || isActive || currentSortKey != sortKey || currentSortDirection != if (descendingKeys.contains(currentSortKey)) "2" else "1"
}
