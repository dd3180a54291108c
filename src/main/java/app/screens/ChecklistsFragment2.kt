/*
 * Lists checklists as navigation cells, one per checklist and event pair returned by
 * buildChecklistItems, filtered by the ChecklistFilterFragment settings. loadData makes two
 * passes. The first applies the personal-schedule and filter checks and fills visibleIds and
 * eventIds side by side. The second walks the same records and builds a cell only for the pair at
 * the next visible position, adding a spacer after undated items and a divider between future and
 * past ones. Each cell's id is its position in those lists, which is how select and onToggled find
 * the checklist and event again.
 */
package app.screens

import android.graphics.Color
import android.os.Bundle
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.EditAccess
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.buttons.ToggleButton
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.superclasses.ListItem
import java.util.Date
import java.util.Locale
import app.table.ButtonTableFragment
import app.table.SectionData
import app.util.DefaultValueMap
import app.util.FormatHelper
import app.util.TextHelper

class ChecklistsFragment2 : ButtonTableFragment() {
    /**
     * eventIds runs parallel to visibleIds: entry i is the event of visible checklist i. Both are
     * cleared and refilled together in loadData.
     */
    private var eventIds: ArrayList<String> = ArrayList()

    override fun onToggled(toggleButton: ToggleButton) {
        // The leading integer of cellId is the cell's index into visibleIds. The toggle's name is
        // the checklists field that receives "1" or "0".
        val itemId = visibleIds[TextHelper.parseLeadingInt(toggleButton.cellId)]

        App.instance.database.writeField(BandDataStore.TableName.checklists, itemId, toggleButton.name, if (toggleButton.isToggled()) "1" else "0")

        App.instance.saveAndSync(true, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        useBackgroundImage = true

        super.onCreate(savedInstanceState)

        // The filter panel is created after super.onCreate, and loadData and onResume read it
        // through filterFragment.
        filterFragment = ChecklistFilterFragment()
    }

    override fun loadData() {
        addSection(SectionData(""))

        // When there is no panel, filtering is skipped and items are sorted by date with
        // descending false, because null never equals "2".
        val filterFragment = this.filterFragment as ChecklistFilterFragment?

        val dateNow = FormatHelper.formatSqlDateTime(Date(), true)

        val itemRecords = App.instance.buildChecklistItems(
            filterFragment?.currentSortKey ?: "date", filterFragment?.currentSortDirection == "2",
            arrayListOf(App.instance.selectedProject),
            null,
            null
        )

        // allIds takes every checklist that passes the personal-schedule check, while visibleIds
        // takes only those that pass every filter as well.
        allIds.clear()
        visibleIds.clear()
        eventIds.clear()

        for (itemRecord in itemRecords) {
            val checklistId = itemRecord.checklistId
            // A missing checklist drops the item. A missing event becomes an empty
            // DefaultValueMap, so the event fields read later fall back to that map's defaults.
            val checklistRecord = App.instance.database.getRecord(BandDataStore.TableName.checklists, checklistId) ?: continue
            val eventRecord = App.instance.database.getRecord(BandDataStore.TableName.events, itemRecord.eventId) ?: DefaultValueMap()

            // With schedulePersonalOnly on, an item tied to an event (eventId not "0") is kept
            // only when the selected user is in that event's comma-separated users.
            if (TextHelper.isTruthy(App.instance.getSetting("schedulePersonalOnly")) &&
                itemRecord.eventId != "0"
            ) {
                val users = TextHelper.split(App.instance.database.getRecordField(BandDataStore.TableName.events, itemRecord.eventId, "users"), ",")
                if (!users.contains(App.instance.selectedUser)) continue
            }

            allIds.add(checklistId)

            if (filterFragment != null) {
                val category = filterFragment.category
                if (category != "" && checklistRecord["category"] != category) continue

                if (filterFragment.textWords.size > 0) {
                    // All checklist field values are joined with "|" and lowercased, and every
                    // filter word must appear somewhere in that string as a substring.
                    val dataString = TextHelper.join2(checklistRecord.values, "|").lowercase(Locale.getDefault())

                    if (filterFragment.textWords.any { !dataString.contains(it) }) continue
                }

                // The condition is true both when the events field is missing and when it is
                // empty, so either case drops the checklist.
                if (filterFragment.isDated && checklistRecord["events"]?.isEmpty() != false) continue

                if (filterFragment.isFuture) {
                    // Dates are compared as strings using the first ten characters of the current
                    // date-time. An empty dateEnd sorts before any date, so in that case the start
                    // date alone decides.
                    val dateNowDate = dateNow.substring(0, 10)
                    val dateStart = eventRecord["dateStart"]
                    val dateEnd = eventRecord["dateEnd"]

                    // Don't show if today is past the end date and past a valid start date
                    if (dateNowDate > dateEnd && dateStart.isNotEmpty() && !dateStart.contains("0000-00-00") && dateNowDate > dateStart) continue
                }

                if (filterFragment.isIncomplete || filterFragment.isOverdue) {
                    val orderStatus = App.instance.getChecklistCounts(checklistId)

                    // A count of exactly 0 drops the checklist, while a missing count keeps it.
                    if (filterFragment.isIncomplete && orderStatus["incompleteCount"] != null && orderStatus["incompleteCount"] == 0) continue
                    if (filterFragment.isOverdue && orderStatus["overdueCount"] != null && orderStatus["overdueCount"] == 0) continue
                }
            }

            // Both lists are appended together so that their indexes stay aligned.
            visibleIds.add(checklistId)
            eventIds.add(itemRecord.eventId)
        }

        var haveUndated = false
        var haveFuture = false
        var havePast = false
        var itemCount = 0
        for (itemRecord in itemRecords) {
            val itemId = itemRecord.checklistId
            val eventId = itemRecord.eventId

            // itemCount points at the next visible entry, so a record whose checklist and event
            // pair does not match it is one the first pass filtered out. This works because the
            // first pass kept the same order.
            if (itemCount >= visibleIds.size || visibleIds[itemCount] != itemId || eventIds[itemCount] != eventId) continue

            val itemRecord2 = App.instance.database.getRecord(BandDataStore.TableName.checklists, itemId) ?: continue
            val eventRecord = App.instance.database.getRecord(BandDataStore.TableName.events, eventId) ?: DefaultValueMap()

            // The editAccess setting is parsed to an int. It grants access when it equals
            // EditAccess.all, or when it equals addedOnly and the selected user added the
            // checklist. Access only controls the favorite marker.
            val haveEditAccess =
                TextHelper.parseLeadingInt(App.instance.getSetting("editAccess")) == EditAccess.all.ordinal ||
                (
                    TextHelper.parseLeadingInt(App.instance.getSetting("editAccess")) == EditAccess.addedOnly.ordinal &&
                    itemRecord2["addedUser"] == App.instance.selectedUser
                )

            val detailLines = ArrayList<String>()
            var isUndatedCategory = false
            var isFutureDate = false
            var isPastDate = false
            val dateStart = eventRecord["dateStart"]
            val timeStart = eventRecord["timeStart"]
            // A start date counts only when it is non-empty and has no zero-date placeholder;
            // without one the item is undated. Appending " 23:59:59" before comparing keeps an
            // event that starts today in the future group until the day ends.
            if (dateStart.isNotEmpty() && !dateStart.contains("0000-00-00")) {
                var dateTimeString = FormatHelper.formatParsedDate(dateStart, true, false, false)
                if (dateTimeString.isNotEmpty()) {
                    if (dateStart.substring(0, 10) + " 23:59:59" < dateNow) {
                        isPastDate = true
                    } else {
                        isFutureDate = true
                    }

                    val timeString = FormatHelper.normalizeTime(timeStart)
                    if (timeString.isNotEmpty()) dateTimeString += ", $timeString"

                    detailLines.add(dateTimeString)
                }
            } else {
                isUndatedCategory = true
            }

            // Separate undated items from the first dated one, and upcoming items from past ones
            if (haveUndated && !isUndatedCategory && !haveFuture && !havePast) {
                // The spacer section is added once, before the first dated item that follows
                // undated ones. The divider is added once, before the first past item that follows
                // future ones, and only when sorting by date.
                addSection(SectionData("undatedSpacer"))
            } else if (haveFuture && !havePast && isPastDate && filterFragment?.currentSortKey == "date") {
                val divider = ListItem("futureDivider")
                divider.setType(ListItem.ItemType.divider)
                addCell(sectionCount, divider)
            }

            if (isUndatedCategory) {
                haveUndated = true
            } else if (isFutureDate) {
                haveFuture = true
            } else if (isPastDate) {
                havePast = true
            }

            // Count text is built only when the checklist has items, and zero counts are left out.
            // The counts are cast straight to Int.
            if (itemRecord2["items"].isNotEmpty()) {
                val buttonText = ArrayList<String>()
                val orderStatus = App.instance.getChecklistCounts(itemId)
                val incomplete = orderStatus["incompleteCount"] as Int
                val overdue = orderStatus["overdueCount"] as Int
                if (incomplete > 0) buttonText.add("$incomplete ${TextHelper.toLowerCaseLocale(this.context.getString(R.string.INCOMPLETE))}")
                if (overdue > 0) buttonText.add("$overdue ${TextHelper.toLowerCaseLocale(this.context.getString(R.string.OVERDUE))}")

                detailLines.add(TextHelper.join2(buttonText, ", "))
            }

            // A dated item shows its event name after the checklist name, unless the event has no
            // name or has the same name.
            var titleText = itemRecord2["name"]
            if (!isUndatedCategory) {
                val eventName = eventRecord["name"]
                if (eventName != "" && titleText != eventName) titleText += " - $eventName"
            }

            // The label color starts as selectedIndex. It is replaced by the hex value of the
            // category's color taken from textColors, and if parsing fails the default is kept.
            var labelColor = App.instance.selectedIndex
            val colorName = App.instance.database.getRecordField(BandDataStore.TableName.checklistCategories, itemRecord2["category"], "color")
            if (colorName.isNotEmpty()) {
                try {
                    labelColor = Color.parseColor("#" + App.instance.database.getRecordField(BandDataStore.TableName.textColors, colorName, "hex"))
                } catch (e: Exception) {}
            }

            // The cell id is the item's index into visibleIds and eventIds, which select and
            // onToggled parse back.
            val itemCell = ListItem(itemCount.toString())
            itemCell.setType(ListItem.ItemType.navigation)
            itemCell.setLabel(titleText)
            itemCell.setDetail(TextHelper.join2(detailLines, " - "))
            itemCell.setOnSelect(this::select)
            itemCell.setShowArrow(true)
            itemCell.setCallContacts(eventRecord["contacts"])
            itemCell.setTextContacts(eventRecord["contacts"])
            itemCell.setEmailContacts(eventRecord["contacts"])
            itemCell.setShareContacts(eventRecord["contacts"])
            itemCell.setLabelColor(labelColor)
            if (haveEditAccess) itemCell.setFavorite(TextHelper.parseLeadingInt(itemRecord2["favorite"]))
            addCell(sectionCount, itemCell)

            itemCount += 1
        }

        // updateTitle runs on the activity thread. requireActivity throws if the fragment is not
        // attached at that point.
        App.instance.runOnActivityThread(requireActivity()) {
            this.updateTitle()
        }
    }

    override fun onAddPressed() {
        // An empty cellId makes select pass null checklist and event ids to the editor.
        select("")
    }

    fun select(cellId: String) {
        // Both ids come from the same index, so they stay aligned with the order built in
        // loadData.
        val checklistId = if (cellId.isNotEmpty()) visibleIds[TextHelper.parseLeadingInt(cellId)] else null
        val eventId = if (cellId.isNotEmpty()) eventIds[TextHelper.parseLeadingInt(cellId)] else null
        App.instance.showFragment(activity, ChecklistEditor().apply {
            setChecklistId(checklistId)
            setEventId(eventId)
        })
    }

    override fun updateTitle() {
        setScreenTitle(this.context.getString(TextHelper.localizeHeading(this.context, R.string.CHECKLISTS)))
    }

    override fun onResume() {
        super.onResume()
        // When the filter panel has no sections yet, the title update and reload are skipped.
        if (filterFragment?.getSections() == null) return

        updateTitle()
        reload(true, true)
    }
}
