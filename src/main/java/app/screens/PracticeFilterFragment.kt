/*
 * Provides the filter form for the practice sessions list: a date range, a goal and a text field,
 * whose values live in the listFilters record named by query. loadData builds the cells from the
 * stored values, and the getters read the current cell values back. clearUpdating writes those
 * values to the database and syncs. applySortAndRefresh blanks all four fields before the base
 * refresh, and normalizedText turns the text into lowercase search words.
 */
package app.screens

import android.os.Bundle
import app.table.SectionData
import app.table.SortFilterFragment
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.superclasses.ListItem

class PracticeFilterFragment : SortFilterFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // query is assigned before super.onCreate, so it is already set when the base setup runs;
        // it names the listFilters record used throughout.
        query = "practiceSessions"
        super.onCreate(savedInstanceState)
        sortKey = "date"
        sortValue = context.getString(R.string.DATE)
        sortDirection = "2"
        descendingKeys = listOf("date")
        liveSearch = true
    }

    override fun loadData() {
        addSection(SectionData(""))
        val app = App.instance

        // get goals
        val goalIds = app.database.listIds(BandDataStore.TableName.practiceGoals, "sortOrder", false, false)
        val goals = mutableListOf<String>()
        for (goalId in goalIds) {
            if (app.database.getRecordField(BandDataStore.TableName.practiceGoals, goalId, "user") == app.selectedUser) {
                goals.add(goalId)
            }
        }

        var item: ListItem?

        item = ListItem("dateAfter")
        item.cellType = ListItem.ItemType.datePicker
        item.title = context.getString(R.string.FILTER_DATED)
        item.value = app.database.getRecordField(BandDataStore.TableName.listFilters, query, "dateAfter")
        item.isEditable = true
        item.onAction = { onFieldChanged(it) }
        addCell(sectionCount, item)

        item = ListItem("dateBefore")
        item.cellType = ListItem.ItemType.datePicker
        item.title = context.getString(R.string.AND)
        item.value = app.database.getRecordField(BandDataStore.TableName.listFilters, query, "dateBefore")
        item.isEditable = true
        item.onAction = { onFieldChanged(it) }
        addCell(sectionCount, item)

        // "Goal"
        item = ListItem("goal")
        item.cellType = ListItem.ItemType.picker
        item.title = context.getString(R.string.GOAL)
        item.pickerData = app.database.getTableData(BandDataStore.TableName.practiceGoals)
        // The permitted goal ids are passed as one comma-separated string.
        item.pickerIds = TextHelper.helpers.join2(goals, ",")
        item.emptyMessage = context.getString(R.string.ERROR_PRACTICE_GOAL_EMPTY_LIST)
        item.value = app.database.getRecordField(BandDataStore.TableName.listFilters, query, "goal")
        item.isEditable = true
        item.onAction = { onFieldChanged(it) }
        addCell(sectionCount, item)

        // "Text"
        item = ListItem("text")
        item.cellType = ListItem.ItemType.textInput
        item.title = context.getString(R.string.TEXT)
        item.value = app.database.getRecordField(BandDataStore.TableName.listFilters, query, "text")
        addCell(sectionCount, item)
    }

    override fun applySortAndRefresh() {
        // ignoreChanges is raised before the four cells are reset, and it is not cleared in this
        // method.
        ignoreChanges = true

        // reset filter values
        setCellValue("dateAfter", "")
        setCellValue("dateBefore", "")
        setCellValue("goal", "")
        setTextValue("text", "")

        super.applySortAndRefresh()
    }

    override fun clearUpdating(): Boolean {
        // When no update is pending, nothing is written. Otherwise the four current values are
        // saved under query and synced before the base cleanup, and true is returned either way.
        if (!isUpdating) {
            return true
        }
        val app = App.instance
        app.database.writeField(BandDataStore.TableName.listFilters, query, "dateAfter", dateAfter)
        app.database.writeField(BandDataStore.TableName.listFilters, query, "dateBefore", dateBefore)
        app.database.writeField(BandDataStore.TableName.listFilters, query, "goal", goal)
        app.database.writeField(BandDataStore.TableName.listFilters, query, "text", filterText)
        app.saveAndSync()
        super.clearUpdating()
        return true
    }

    override val isColorFilterActive: Boolean get() {
        // Any non-empty field counts as an active filter.
        return dateAfter != "" || dateBefore != "" || goal != "" || filterText != ""
    }

    val dateAfter: String
        get() = getDateValue("dateAfter")
    val dateBefore: String
        get() = getDateValue("dateBefore")
    val goal: String
        get() = getPickerValue("goal")
    val filterText: String
        get() = getTextValue("text")
    val normalizedText: ArrayList<String>
        get() {
            var text = filterText
            text = text.lowercase()

            // trim
            var start = 0
            var end = text.length - 1
            var isSearching = true
            while (end >= start) {
                if (isSearching) {
                    if (text[start].code <= 32) {
                        start++
                    } else {
                        isSearching = false
                    }
                } else {
                    if (text[end].code <= 32) {
                        end--
                    } else {
                        break
                    }
                }
            }
            text = text.substring(start, end + 1)

            return TextHelper.helpers.split(text, " ")
        }
}
