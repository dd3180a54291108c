/*
 * Builds the filter and sort form for the actions list, restores each field from the listFilters
 * record under screenKey(), and writes the form back there when an update finishes. The read-only
 * properties pull live values from the form cells. clearUpdating and isColorFilterActive both
 * measure the sort against the same default: the date key, with direction "2" for any key in
 * descendingKeys and "1" otherwise. applySortAndRefresh blanks the filter fields before handing
 * over to the base class.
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
import com.lanritor.bandhelper.superclasses.ListItem.ItemType
import java.util.Locale

/**
 * Filter drawer for the actions list — date range, user, text, to-do toggle and sort.
 */
class FilterFragment3 : SortFilterFragment() {

    val user: String get() = findKeyForName("user")
    val dateAfter: String get() = getDateString("dateAfter")
    val dateBefore: String get() = getDateString("dateBefore")

    val text: String get() = getEditTextValue("text")

    val textWords: ArrayList<String>
        get() {
            // Lowercased with Locale.ROOT so the result does not depend on the device language,
            // then trimmed and split on spaces.
            val words = TextHelper.split(text.lowercase(Locale.ROOT).trim(), " ")
            return words
        }

    val isToDo: Boolean get() = isSwitchChecked("toDo")

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the base setup already sees the "actions" query.
        query = "actions"
        super.onCreate(savedInstanceState)
        // These defaults are what clearUpdating and isColorFilterActive treat as no change to the
        // sort.
        sortKey = "date"
        sortValue = context!!.getString(R.string.DATE)
        sortDirection = "2"
        descendingKeys = listOf("date")
        liveSearch = true
    }

    override fun loadData() {
        var section: SectionData
        var cell: ListItem

        section = SectionData("")
        addSection(section)

        val peopleData = App.instance.database.getTableData(BandDataStore.TableName.users)
        val people = HashMap<String, DefaultValueMap>()
        // Picker options are the users in the selected project, with the username standing in for
        // a blank name; users with neither are left out.
        for (userId in peopleData.keys) {
            val record = App.instance.database.getRecord(BandDataStore.TableName.users, userId) ?: continue
            val recordProjects = TextHelper.split(record["projects"] as String, ",")

            // skip if user not in current project
            if (!recordProjects.contains(App.instance.selectedProject)) {
                continue
            }

            // if no name, use username
            if ((record["name"] as String) == "") {
                if ((record["username"] as String) == "") {
                    continue
                } else {
                    record["name"] = record["username"] as String
                }
            }

            people[userId] = record
        }

        cell = ListItem("dateAfter")
        cell.setItemType(ItemType.datePicker)
        cell.setLabel(context!!.getString(R.string.FILTER_DATED))
        // Every field's starting value comes from this screen's saved listFilters record.
        cell.setValue(App.instance.database.getRecordField(BandDataStore.TableName.listFilters, screenKey(), "dateAfter") as String)
        cell.setEnabled(true)
        // Only the two date cells register onFieldChanged.
        cell.setOnChange(::onFieldChanged)
        addCell(sectionCount, cell)

        cell = ListItem("dateBefore")
        cell.setItemType(ItemType.datePicker)
        cell.setLabel(context!!.getString(R.string.AND))
        cell.setValue(App.instance.database.getRecordField(BandDataStore.TableName.listFilters, screenKey(), "dateBefore") as String)
        cell.setEnabled(true)
        cell.setOnChange(::onFieldChanged)
        addCell(sectionCount, cell)

        cell = ListItem("user")
        cell.setItemType(ItemType.picker)
        cell.setLabel(context!!.getString(R.string.USER))
        cell.setOptions(people)
        cell.setValue(App.instance.database.getRecordField(BandDataStore.TableName.listFilters, screenKey(), "user") as String)
        cell.setEnabled(true)
        addCell(sectionCount, cell)

        cell = ListItem("text")
        cell.setItemType(ItemType.textInput)
        cell.setLabel(context!!.getString(R.string.TEXT))
        cell.setValue(App.instance.database.getRecordField(BandDataStore.TableName.listFilters, screenKey(), "text") as String)
        addCell(sectionCount, cell)

        cell = ListItem("toDo")
        cell.setItemType(ItemType.switchInput)
        cell.setLabel(context!!.getString(R.string.TO_DO))
        cell.setValue(App.instance.database.getRecordField(BandDataStore.TableName.listFilters, screenKey(), "toDo") as String)
        addCell(sectionCount, cell)

        val orderedList = HashMap<String, DefaultValueMap>()

        val sort1Map = DefaultValueMap()
        sort1Map.set("name", context!!.getString(R.string.DATE))
        // sortOrder is the map size before insertion plus one, so date, contact and description
        // get 1, 2 and 3.
        sort1Map.set("sortOrder", (orderedList.keys.size + 1).toString())
        orderedList["date"] = sort1Map

        val sort2Map = DefaultValueMap()
        sort2Map.set("name", context!!.getString(R.string.CONTACT))
        sort2Map.set("sortOrder", (orderedList.keys.size + 1).toString())
        orderedList["contact"] = sort2Map

        val sort3Map = DefaultValueMap()
        sort3Map.set("name", context!!.getString(R.string.DESCRIPTION))
        sort3Map.set("sortOrder", (orderedList.keys.size + 1).toString())
        orderedList["description"] = sort3Map

        cell = ListItem("sort")
        cell.setItemType(ItemType.picker)
        cell.setLabel(context!!.getString(R.string.SORT_BY))
        cell.setOptions(orderedList)
        cell.setValue(App.instance.database.getRecordField(BandDataStore.TableName.listFilters, screenKey(), "sort") as String)
        // An empty stored sort means the default key, matching the way clearUpdating saves it.
        if (cell.value == "") cell.setValue(sortKey)
        cell.setEnabled(true)
        addCell(sectionCount, cell)

        cell = ListItem("sortDirection")
        cell.setItemType(ItemType.segmentedButton)
        cell.setLabel(context!!.getString(R.string.SORT_DIRECTION))
        cell.setOptionList(App.instance.sortDirectionLabels)
        cell.setValue(App.instance.database.getRecordField(BandDataStore.TableName.listFilters, screenKey(), "sortDirection") as String)
        if (cell.value == "") cell.setValue(sortDirection)
        cell.setDefaultValue("1")
        addCell(sectionCount, cell)
    }

    override fun applySortAndRefresh() {
        // ignoreChanges is raised before the five filter fields are blanked, and the base class
        // runs only after they are cleared.
        ignoreChanges = true

        setFieldValue("dateAfter", "")
        setFieldValue("dateBefore", "")
        setFieldValue("user", "")
        setTextAndNotify("text", "")
        setSwitchState("toDo", false)

        super.applySortAndRefresh()
    }

    override fun clearUpdating(): Boolean {
        // Nothing is written unless an update is in progress; the method returns true either way.
        if (!isUpdating) return true

        App.instance.database.writeField(
            BandDataStore.TableName.listFilters,
            screenKey(),
            "dateAfter",
            dateAfter
        )
        App.instance.database.writeField(
            BandDataStore.TableName.listFilters,
            screenKey(),
            "dateBefore",
            dateBefore
        )
        App.instance.database.writeField(BandDataStore.TableName.listFilters, screenKey(), "user", user)
        App.instance.database.writeField(BandDataStore.TableName.listFilters, screenKey(), "text", text)
        // The switch is saved as "1" or "0".
        App.instance.database.writeField(BandDataStore.TableName.listFilters, screenKey(), "toDo", if (isToDo) "1" else "0")

        // Sort and direction are stored as empty when they equal the default. Example: key contact
        // with direction 1 saves contact and 1; key date with direction 2 saves two empty strings;
        // key date with direction 1 saves an empty sort and 1.
        App.instance.database.writeField(
            BandDataStore.TableName.listFilters,
            screenKey(),
            "sort",
            if (currentSortKey != sortKey) currentSortKey else ""
        )
        App.instance.database.writeField(
            BandDataStore.TableName.listFilters,
            screenKey(),
            "sortDirection",
            if (currentSortKey == sortKey && currentSortDirection == (if (descendingKeys.contains(currentSortKey)) "2" else "1")) "" else currentSortDirection
        )

        App.instance.saveAndSync(true, false)
        super.clearUpdating()
        return true
    }

    override val isColorFilterActive: Boolean
        get() {
            // True when any filter field is set or the sort differs from its default, using the
            // same direction rule as clearUpdating.
            return dateAfter != "" ||
                dateBefore != "" ||
                user != "" ||
                text != "" ||
                isToDo ||
                currentSortKey != sortKey ||
                currentSortDirection != (if (descendingKeys.contains(currentSortKey)) "2" else "1")
        }

}
