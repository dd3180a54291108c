/*
 * Builds the events list: loadData fetches sorted event ids for the selected project, and also for
 * the current user when the schedulePersonalOnly setting is truthy. It drops records that fail the
 * optional EventFilterFragment criteria and turns each remaining record into a ListItem with a
 * summary line, colour and badge. A first pass fills allIds and filteredIds, and a second pass
 * reads filteredIds back and loads each record again. Editing opens or reuses an EventEditor, and
 * completePicking keeps the detail view's document button across a reload.
 */
package app.screens

import android.graphics.Color
import android.os.Bundle
import app.table.ButtonTableFragment
import app.table.SectionData
import app.util.FormatHelper
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.buttons.DocumentButton
import com.lanritor.bandhelper.helpers.BandDataStore.TableName
import com.lanritor.bandhelper.superclasses.ListItem
import java.util.Calendar
import java.util.Date
import java.util.Locale

class EventsFragment : ButtonTableFragment() {

    override fun loadData() {

        // Empty section for extra spacing
        addSection(SectionData(""))

        // Get events filter
        val filter = tableFragment as EventFilterFragment?

        // Get filtered/sorted event ids
        val formatDate = FormatHelper
        // today is SQL date-time text; all date checks below compare it, or its first ten
        // characters, as plain strings against stored dates, so ordering depends on both sharing
        // the same zero-padded layout.
        val today = formatDate.formatSqlDateTime(Date(), true)
        val projectFilter = arrayListOf(App.instance.selectedProject)
        var userFilter: ArrayList<String>? = null
        if (TextHelper.isTruthy(App.instance.getSetting("schedulePersonalOnly"))) {
            userFilter = arrayListOf(App.instance.selectedUser)
        }
        // With no filter the sort key falls back to "dateStart", and the last argument is true
        // only when the filter's direction is the string "2".
        val sortedIds = App.instance.database.listSortedIds(
            TableName.events,
            filter?.currentSortKey ?: "dateStart", projectFilter, userFilter, false,
            filter?.currentSortDirection == "2"
        )

        // Generate cells
        allIds.clear()
        filteredIds.clear()
        // Records that cannot be loaded are skipped, so they land in neither allIds nor
        // filteredIds.
        sortedIds.forEach { it ->

            // Get event data
            val eventData = App.instance.database.getRecord(TableName.events, it) ?: return@forEach

            // If only events from the user's projects should be shown
            if (filter?.isAllProjectsEnabled() == true) {
                // The visible project list is fetched again for every event inside this loop.
                val userVisibleProjects = App.instance.getVisibleProjectIds(App.instance.selectedUser, true)
                // The projects field is comma-separated; an event sharing no project with the
                // user's visible ones is dropped before allIds, so it never counts as present.
                if (!App.instance.hasCommonElement(TextHelper.split((eventData["projects"] as String), ","), userVisibleProjects)) {
                    return@forEach
                }
            }

            // Add to event list
            allIds.add(it)

            // If filter is available
            if (filter != null) {

                // If event is filtered by date
                if (filter.getDateAfter() != "" || filter.isFutureEnabled()) {

                    // Seek the start of matching events
                    val d = if (filter.isFutureEnabled()) {
                        // The future option takes precedence, using today's date part as the
                        // cutoff even when a date-after value is also set.
                        today.substring(0, 10)
                    } else {
                        filter.getDateAfter()
                    }

                    // Check "until" date
                    val d1 = eventData["dateEnd"] as String
                    // An event is excluded only when both its end and its start are empty, zeroed
                    // or earlier than cutoff d; an end on the cutoff day itself is not greater
                    // than d, so it still matches.
                    if ((d1 == "" || d1.contains("0000-00-00") || d > d1)) {

                        // Check "from" date
                        val d2 = eventData["dateStart"] as String
                        if (d2 == "" || d2.contains("0000-00-00") || d > d2) {

                            // Exclude from list
                            return@forEach
                        }
                    }
                }

                // Apply remaining filter criteria
                if (filter.getDateBefore() != "") {
                    val dateStart = eventData["dateStart"] as String
                    // Once a before-date is set, events with no start date are dropped; a start
                    // equal to the before value passes because the check is a strict string
                    // comparison.
                    if (dateStart == "" || dateStart.contains("0000-00-00") || dateStart > filter.getDateBefore()) return@forEach
                }
                if (filter.getCategory() != "" && eventData["category"] != filter.getCategory()) return@forEach
                // Every field value is joined with "|" and lowercased, and each term must appear
                // somewhere in that text, so multiple terms combine as AND.
                if (filter.getTextTerms().size > 0 && TextHelper.join2(eventData.values, "|").lowercase(Locale.ROOT).let {
                        filter.getTextTerms().any { term -> !it.contains(term) }
                    }) return@forEach
                if (filter.getUser() != "" && !TextHelper.split(eventData["users"] as String, ",").contains(filter.getUser())) return@forEach
                if (filter.isConfirmedEnabled() && !TextHelper.isTruthy(eventData["confirmed"] as String)) return@forEach
                if (filter.isWaitingEnabled()) {
                    // This compares only counts: with 3 users, 1 accepted and 1 declined, 3
                    // differs from 2, so the event is kept as waiting; once the counts are equal
                    // it is removed.
                    if (!TextHelper.isTruthy(eventData["requireResponse"] as String)
                        || TextHelper.split(eventData["users"] as String, ",").size
                        == TextHelper.split(eventData["usersAccepted"] as String, ",").size +
                        TextHelper.split(eventData["usersDeclined"] as String, ",").size
                    ) {
                        return@forEach
                    }
                }
                if (filter.isPublicEnabled()) {
                    if (!TextHelper.isTruthy(eventData["public"] as String)) return@forEach
                }
            }

            // Add to filtered list
            filteredIds.add(it)
        }

        // Get item style
        val itemType = if (!App.instance.mainView.isTablet()) ListItem.ItemType.navigation else ListItem.ItemType.plain

        // Generate list items
        var hadDated = false
        var hadUndated = false
        // The second pass only reads filteredIds, which the first pass has just rebuilt.
        filteredIds.forEach loop@{

            // Get event data
            val eventData = App.instance.database.getRecord(TableName.events, it) ?: return@loop

            // Whether the event's day is already over
            var past = false

            // Build summary line
            val detailParts = ArrayList<String>()
            val dateFrom = eventData["dateStart"] as String
            val dateTo = eventData["dateEnd"] as String
            val timeStart = eventData["timeStart"] as String
            // Only the end time goes through toTimeWithSeconds, so it can be compared as text with
            // "04:00:00" below.
            val timeEnd = formatDate.toTimeWithSeconds(eventData["timeEnd"] as String)
            if (dateFrom.isNotEmpty()) {

                // If there is an end date
                var detailDate = formatDate.formatParsedDate(dateFrom, true, true, false)
                if (dateTo.isNotEmpty()) {

                    // If different from start date
                    val dStart = formatDate.parseSqlDate(dateFrom, true)
                    val dEnd = formatDate.parseSqlDate(dateTo, true)
                    val dCheck = Calendar.getInstance()
                    dCheck.time = dStart
                    dCheck.add(Calendar.DATE, 1)
                    // The end date is shown when it falls more than a day after the start, or
                    // exactly on the next day with an end time after 04:00:00; for example, ending
                    // the next day at "02:30:00" shows the start date only.
                    if (dEnd.after(dCheck.time) || dEnd == dCheck.time && timeEnd.isNotEmpty() && timeEnd > "04:00:00") {

                        // Add end date
                        val dStr = formatDate.formatParsedDate(dateTo, true, true, false)
                        if (dStr != "") detailDate += " " + context.getString(R.string.TIME_DELIMITER) + " " + dStr
                    }
                }

                // If there's a start time
                val parsedTime = formatDate.normalizeTime(timeStart)
                if (parsedTime != "") {
                    detailDate += ", $parsedTime"
                }

                // If there's an end time
                val etStr = formatDate.normalizeTime(timeEnd)
                if (etStr != "") detailDate += " " + context.getString(R.string.TIME_DELIMITER) + " " + etStr

                detailParts.add(detailDate)

                // An event counts as past once the last second of its start day is before now;
                // this reads the first ten characters of dateFrom, and events without a start date
                // are never past.
                past = (dateFrom.substring(
                    0,
                    10
                ) + " 23:59:59").compareTo(today) < 0

            }

            // If there is a category
            if ((eventData["category"] as String).isNotEmpty() && eventData["category"] != "0") {
                detailParts.add(
                    App.instance.database.getRecordField(
                        TableName.eventCategories,
                        eventData["category"] as String,
                        "name"
                    )
                )
            }

            // If upcoming events came before, and this is the first past event
            if (hadDated && !hadUndated && past && filter?.currentSortKey == "dateStart") {

                // Add a divider to split future events from past ones
                val divider = ListItem("futureDivider")
                divider.itemType = ListItem.ItemType.divider
                addCell(sectionCount, divider)
            }

            // Remember what we have seen
            if (past) {
                hadUndated = true
            } else {
                hadDated = true
            }

            // Add list item
            var color = App.instance.defaultTextColor
            val entry = eventData["category"] as String
            // The colour takes two lookups: the category's color field is a key into textColors,
            // and that row's hex value is parsed. An empty key or a parse failure keeps the
            // default text colour.
            val catColor = App.instance.database.getRecordField(
                TableName.eventCategories,
                entry,
                "color"
            )
            if (catColor != "") {
                try {
                    color =
                        Color.parseColor("#" + App.instance.database.getRecordField(
                            TableName.textColors,
                            catColor, "hex"))
                } catch (e: Exception) {
                    // ignored
                }
            }

            // If the event requires a response from the current user
            var badge = 0
            // A badge is set only when a response is required, the current user is invited, and
            // the user appears in neither the accepted nor the declined list.
            if (TextHelper.isTruthy(eventData["requireResponse"] as String)
                && TextHelper.split(eventData["users"] as String, ",").contains(App.instance.selectedUser)
            ) {

                // If the user has not responded
                val accepted = TextHelper.split(eventData["usersAccepted"] as String, ",")
                val rejected = TextHelper.split(eventData["usersDeclined"] as String, ",")
                if (!accepted.contains(App.instance.selectedUser) && !rejected.contains(App.instance.selectedUser)) {
                    // Response badge resource
                    badge = 2131099934
                }
            }

            // Set title
            var title = eventData["name"] as String
            if (!TextHelper.isTruthy(eventData["confirmed"] as String)) {
                // Unconfirmed events show their title in parentheses and are also flagged as
                // tentative below.
                title = "($title)"
            }

            // Create list item
            val item = ListItem(it)
            item.itemType = itemType
            item.title = title
            item.detail = TextHelper.join2(detailParts, " - ")
            // The list item calls back into edit, which picks the editor according to the layout.
            item.onEdit = this::edit
            item.clickable = true
            item.contacts = eventData["contacts"] as String
            item.color = color
            item.badgeRes = badge
            item.index = App.instance.fontSizeIndex
            item.isTentative = !TextHelper.isTruthy(eventData["confirmed"] as String)
            item.isActive = !TextHelper.isTruthy(eventData["cancelled"] as String)

            // Add cell
            addCell(sectionCount, item)
        }
        // The title refresh is posted to the activity thread and skipped when the fragment no
        // longer has a view.
        App.instance.runOnActivityThread(activity, Runnable {
            if (view != null) {
                updateTitle()
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFilterFragment(EventFilterFragment())
    }

    override fun updateTitle() {
        setTitle(context.getString(TextHelper.localizeHeading(context, R.string.EVENTS)))
    }

    override fun edit(itemId: String) {
        // On a tablet that already shows an EventEditor, that editor is reused for the new id
        // instead of opening another.
        if (App.instance.mainView.isTablet() && App.instance.mainView.currentFragment is EventEditor) {
            reuseEditor(itemId, App.instance.detailViewController as EventEditor)
        } else {
            openEditor(itemId, EventEditor())
        }
    }

    override fun completePicking() {

        // If view isn't initialized
        if (tableFragment?.getSections() == null) return

        // Get document viewer and its current button
        val dcf = App.instance.detailViewController
        val dv = if (dcf is DocumentFragment) dcf.documentViewer else null
        var cell: DocumentButton? = null
        var cellId: String? = null
        // The document button is captured only on tablets whose detail view is a DocumentFragment,
        // and it must be read before super.completePicking and reload run.
        if (App.instance.mainView.isTablet() && dv != null) {
            cell = dv.documentButton
            if (cell != null) cellId = cell.cellId
        }

        super.completePicking()
        // The second argument is true when no button with a cell id was captured.
        reload(true, (cell == null || cellId == null))

        // Attach the document button to its cell
        if (cell != null && cellId != null) {
            // The captured button is stored on its cell through the documentButton property, and a
            // second reload runs with both flags false.
            updateCell(cellId, ListItem::documentButton, cell)
            reload(false, false)
        }
    }
}
