/*
 * Builds a filterable report of the selected user's practice minutes, totalled per day, week,
 * month or year, with each total drawn as a horizontal bar. loadData reads the saved filter values
 * for this screen's itemId from the list filters table and builds the filter cells. It then walks
 * the practice sessions in date order, sums each session's goal_ fields and moves each date back
 * to the start of its group. Runs of sessions with the same group date merge into one row of a
 * temporary map. Those rows go to the temp table so the database can sort them, and each sorted
 * row becomes a cell. onFieldChanged writes the form back to the filters table and rebuilds the
 * table; completePicking must set itemId and the defaults before the first refresh.
 */
package app.screens

import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import app.table.ItemEditFragment
import app.table.SectionData
import app.util.DefaultValueMap
import app.util.FormatHelper
import app.util.LayoutUtils
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.superclasses.ListItem
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import kotlin.math.roundToInt

class PracticeLogTotalsScreen: ItemEditFragment() {

    /**
     * These three fields stay empty until completePicking fills them, so any blank filter value
     * falls back to them only after that call.
     */
    private var defaultSort = ""
    private var defaultSortDirection = ""
    private var sortFields = emptyList<String>()

    override fun loadData() {
        val db = App.instance.database
        val tblFilters = BandDataStore.TableName.listFilters
        val tblPracticeGoals = BandDataStore.TableName.practiceGoals
        val tblPracticeSessions = BandDataStore.TableName.practiceSessions
        val monthYear = SimpleDateFormat("MMMM yyyy", Locale.getDefault())
        // The parsed value is later raised to at least Calendar.SUNDAY (1), so a blank or zero
        // setting counts as Sunday.
        val weekStartDay = TextHelper.parseLeadingInt(App.instance.getSetting("weekStartDay"))

        var dateAfter = db.getRecordField(tblFilters, itemId, "dateAfter")
        var dateBefore = db.getRecordField(tblFilters, itemId, "dateBefore")
        val goalId = db.getRecordField(tblFilters, itemId, "goal")
        val current = TextHelper.isTruthy(db.getRecordField(tblFilters, itemId, "current"))
        var groupBy = db.getRecordField(tblFilters, itemId, "group")
        // A blank group value means day grouping, which matches the "1" branch of every grouping
        // switch below.
        if (groupBy == "") groupBy = "1"
        var sort = db.getRecordField(tblFilters, itemId, "sort")
        var sortDirection = db.getRecordField(tblFilters, itemId, "sortDirection")
        if (sort == "") sort = defaultSort
        if (sortDirection == "") sortDirection = defaultSortDirection

        //filtered goals
        val goals = mutableListOf<String>()
        // Keeps only the selected user's goals and, when the current switch is on, only goals with
        // status "1"; the kept ids, comma-joined, limit the goal picker's choices.
        for (recordId in db.listIds(tblPracticeGoals, "sortOrder", false, false)) {
            val user = db.getRecordField(tblPracticeGoals, recordId, "user")
            val status = db.getRecordField(tblPracticeGoals, recordId, "status")
            if (user == App.instance.selectedUser
                && (status == "1" || !current)) {
                goals.add(recordId)
            }
        }

        //filters
        addSection(SectionData("filters"))

        //date after
        var item = ListItem("dateAfter")
        item.type = ListItem.ItemType.datePicker
        item.setTitle(context.getString(R.string.START_DATE))
        item.value = dateAfter
        item.enabled = true
        item.onChange = ::onFieldChanged
        addCell(sectionCount, item)

        //date before
        item = ListItem("dateBefore")
        item.type = ListItem.ItemType.datePicker
        item.setTitle(context.getString(R.string.END_DATE))
        item.value = dateBefore
        item.enabled = true
        item.onChange = ::onFieldChanged
        addCell(sectionCount, item)

        //goal
        item = ListItem("goal")
        item.type = ListItem.ItemType.picker
        item.setTitle(context.getString(R.string.GOAL))
        // The picker receives the whole goals table as options, while optionValues restricts which
        // of those ids are offered.
        item.options = App.instance.database.getTableData(tblPracticeGoals)
        item.optionValues = TextHelper.join(goals, ",")
        item.emptyMessage = context.getString(R.string.ERROR_PRACTICE_GOAL_EMPTY_LIST)
        item.value = goalId
        item.enabled = true
        addCell(sectionCount, item)

        //current
        item = ListItem("current")
        item.type = ListItem.ItemType.switchInput
        item.setTitle(context.getString(R.string.PRACTICE_STATUS_CURRENT))
        item.value = if (current) "1" else "0"
        addCell(sectionCount, item)

        //group
        item = ListItem("group")
        item.type = ListItem.ItemType.segmentedButton
        item.setTitle(context.getString(R.string.FILTER_GROUP_BY))
        item.optionLabels = App.instance.timeIntervalLabels
        item.value = groupBy
        item.defaultValue = context.getString(R.string.DAY)
        addCell(sectionCount, item)

        val sortValues = HashMap<String, DefaultValueMap>()
        var option = DefaultValueMap()
        option["name"] = context.getString(R.string.DATE)
        // Each option's sortOrder is taken from the map size before it is inserted, so date gets 1
        // and duration gets 2.
        option["sortOrder"] = (sortValues.keys.size + 1).toString()
        sortValues["date"] = option
        option = DefaultValueMap()
        option["name"] = context.getString(R.string.DURATION)
        option["sortOrder"] = (sortValues.keys.size + 1).toString()
        sortValues["duration"] = option
        item = ListItem("sort")
        item.type = ListItem.ItemType.picker
        item.setTitle(context.getString(R.string.SORT_BY))
        item.options = sortValues
        item.value = sort
        item.enabled = true
        addCell(sectionCount, item)

        //sort direction
        item = ListItem("sortDirection")
        item.type = ListItem.ItemType.segmentedButton
        item.setTitle(context.getString(R.string.SORT_DIRECTION))
        item.optionLabels = App.instance.sortDirectionLabels
        item.value = sortDirection
        item.defaultValue = "1"
        addCell(sectionCount, item)

        //data
        addSection(SectionData("results"))

        // A single Calendar is reused both to find week starts and to step back when generating
        // blank rows.
        val now = Calendar.getInstance()
        //length of the selected grouping interval in seconds (a month is about 30.4 days)
        val interval = when (groupBy) {
            "1" -> 24 * 60 * 60
            "2" -> 7 * 24 * 60 * 60
            "3" -> 2.6265599999999995E6.roundToInt()
            "4" -> 3.15576E7.roundToInt()
            else -> 0
        }
        // Keys are "1", "2", "3" and so on, in insertion order and never removed, so dbTemp.size
        // is always the key of the most recent row.
        val dbTemp = HashMap<String, DefaultValueMap>()
        // Sessions come back ordered by date with the last flag set, the same flag later used for
        // a descending sort, so equal group dates arrive next to each other and each later session
        // is no newer than the row before it.
        for (recordId in db.listIds(tblPracticeSessions, "date", false, true)) {
            val record = db.getRecord(tblPracticeSessions, recordId) ?: continue

            //skip records that aren't the selected user
            if (record["user"] != App.instance.selectedUser) continue

            //skip records that don't match filters
            var date = record["date"]
            // Bounds are compared as strings, so they only work while both sides use the same
            // zero-padded SQL layout; undated or "0000-00-00" sessions pass only when that bound
            // is blank.
            if (!(dateAfter == "" || (date != ""
                        && !date.startsWith("0000-00-00")
                        && dateAfter <= date)
                        )) continue
            if (!(dateBefore == "" || (date != ""
                        && !date.startsWith("0000-00-00")
                        && date <= dateBefore)
                        )) continue

            //add up the minutes for each goal field
            var minutes = 0
            // The unfiltered sum counts every goal field regardless of the goal and current
            // filters; it only feeds maxDuration, so bars are scaled against total practice.
            var minutesUnfiltered = 0
            for (key in record.keys) {
                if (!key.startsWith("goal_")) continue
                val recordMinutes = TextHelper.parseLeadingInt(record[key])
                minutesUnfiltered += recordMinutes
                val goalIdFromKey = key.replace("goal_", "")
                val goalStatus = db.getRecordField(tblPracticeGoals, goalIdFromKey, "status")
                // A goal field counts when it matches the chosen goal or no goal is chosen, and
                // when its goal has status "1" or the current switch is off.
                if ((goalId == goalIdFromKey || goalId == "") && (goalStatus == "1" || !current)) {
                    minutes += recordMinutes
                }
            }

            //get the last temp record if one exists
            val dbTempKey = if (dbTemp.size > 0) dbTemp.size.toString() else null
            var dbTempRow = if (dbTempKey != null) dbTemp[dbTempKey] else null
            val dbTempDate = dbTempRow?.get("date")
            when (groupBy) {
                "1" -> {}
                "2" -> {
                    now.time = FormatHelper.parseSqlDate(date, true)
                    // Moves the date back to the configured first day of the week so every session
                    // in the same week shares one key. The offset wraps around the week, so the
                    // date never moves forward.
                    now.add(Calendar.DAY_OF_MONTH, -((now[Calendar.DAY_OF_WEEK] - maxOf(weekStartDay, Calendar.SUNDAY) + 7) % 7))
                    date = FormatHelper.formatSqlTimestamp(now.time, true, false)
                }
                "3" -> {
                    // Months collapse to the first of the month and years to January 1. A
                    // shorter date is kept whole before the suffix is added.
                    date = date.take(7)
                    date += "-01"
                }
                "4" -> {
                    date = date.take(4)
                    date += "-01-01"
                }
            }

            //record minutes to the temp database, filling in any blank dates for the selected grouping if we're sorting by date
            if (dbTempRow != null && dbTempDate != null && date == dbTempDate) {
                dbTempRow["duration"] = (TextHelper.parseLeadingInt(dbTempRow["duration"]) + minutes).toString()
                dbTempRow["durationUnfiltered"] = (TextHelper.parseLeadingInt(dbTempRow["durationUnfiltered"]) + minutesUnfiltered).toString()
            } else {
                // Gap rows are only produced when sorting by date, since zero rows between periods
                // only make sense in a date-ordered chart.
                if (getSortField() == "date" && dbTempDate != null) {
                    val rowDate = FormatHelper.parseSqlDate(dbTempDate, true)
                    val recordDate = FormatHelper.parseSqlDate(date, true)
                    // Date.time is in milliseconds, so dividing by 1000 and by the interval gives
                    // the number of periods between the two dates. Example: day grouping with rows
                    // five days apart gives 5, and after subtracting 1 that leaves four blank
                    // rows.
                    val rangeSec = rowDate.time - recordDate.time
                    val daysInBetween = (rangeSec / 1000F / interval).roundToInt() - 1
                    if (daysInBetween > 0) {
                        for (i in 1..daysInBetween) {
                            now.time = rowDate
                            // Each blank row steps back i times a whole number of days: 1 for a
                            // day, 7 for a week, 30 for a month (30.4 truncated) and 365 for a
                            // year.
                            now.add(Calendar.DAY_OF_MONTH, -(i * interval / 60 / 60 / 24))
                            val blankDate = FormatHelper.formatSqlTimestamp(now.time, true, false)
                            val blankKey = (dbTemp.size + 1).toString()
                            val blankRow = DefaultValueMap()
                            blankRow["date"] = blankDate
                            blankRow["duration"] = "0"
                            blankRow["durationUnfiltered"] = "0"
                            dbTemp[blankKey] = blankRow
                        }
                    }
                }
                // The new row takes the next sequential key after any blank rows just inserted, so
                // the keys stay in descending date order.
                val newKey = (dbTemp.size + 1).toString()
                val newRow = DefaultValueMap()
                newRow["date"] = date
                newRow["duration"] = minutes.toString()
                newRow["durationUnfiltered"] = minutesUnfiltered.toString()
                dbTemp[newKey] = newRow
            }
        }

        //get the max value
        var maxDuration = 0
        // The scale is the largest unfiltered total, so a row's filtered duration can never give a
        // bar longer than the full width.
        for (rowKey in dbTemp.keys) {
            val row = dbTemp[rowKey] ?: continue
            val duration = TextHelper.parseLeadingInt(row["durationUnfiltered"])
            if (duration > maxDuration) maxDuration = duration
        }

        // The rows are copied into the temp table so listIds can sort them by the chosen field;
        // the ids it returns are the same keys as in dbTemp.
        App.instance.database.putTempTable(dbTemp)
        val sortDescending = getSortDirection() == "2"
        // Direction "2" means descending; any other value sorts ascending.
        val sortedIds = App.instance.database.listIds(BandDataStore.TableName.temp, getSortField(), false, sortDescending)
        for (rowKey in sortedIds) {
            val row = dbTemp[rowKey] ?: continue
            // Day labels include more detail than week labels, months are shown as month name and
            // year, and years are the first four characters of the stored date.
            var label = when (groupBy) {
                "1" -> FormatHelper.formatParsedDate(row["date"], true, true, false)
                "2" -> FormatHelper.formatParsedDate(row["date"], true, false, false)
                "3" ->  monthYear.format(FormatHelper.parseSqlDate(row["date"], true))
                "4" -> row["date"].substring(0, 4)
                else -> ""
            }

            //add the row with a bar chart
            val duration = TextHelper.parseLeadingInt(row["duration"])
            // Example: 30 minutes against a maximum of 120 gives 0.25; with no practice at all the
            // maximum is 0 and the bar width stays 0.
            val durationPercent = if (maxDuration > 0) duration.toFloat() / maxDuration else 0.toFloat()
            // Durations are kept in minutes, so they are multiplied by 60 to give seconds before
            // formatting.
            val durationText = FormatHelper.formatHoursMinutes(duration * 60)

            val maxBarWidth = LayoutUtils.dpToPx(context, 150)
            // The custom view leaves 150dp plus padding of the table width free for the row's
            // title.
            val containerWidth = tableWidth - padding - maxBarWidth
            val containerRect = LayoutUtils.makeRect(0, 0, containerWidth, cellHeight)
            val barLabelWidth = LayoutUtils.dpToPx(context, 50)
            val barLabelRect = LayoutUtils.makeRect(0, 0, barLabelWidth, cellHeight)
            val barLabelMargin = LayoutUtils.dpToPx(context, 10)
            val barHeight = LayoutUtils.dpToPx(context, 10)
            // The bar starts after the 50dp duration label and 10dp gap and is centred vertically.
            // Its width is the remaining space times the percentage, e.g. 400px of container gives
            // 340px, and at 0.25 that is 85px.
            val barRect = LayoutUtils.makeRect(barLabelWidth + barLabelMargin, ((cellHeight - barHeight) / 2F).roundToInt(), ((containerWidth - barLabelWidth - barLabelMargin) * durationPercent).roundToInt(), barHeight)

            //container
            val containerView = RelativeLayout(context)
            LayoutUtils.applyLinearLayout(containerView, containerRect)

            //duration label
            val textView = TextView(context)
            LayoutUtils.setRelativeLayout(textView, barLabelRect)
            textView.text = durationText
            textView.setTextColor(App.instance.textColor)
            textView.gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
            textView.typeface = Typeface.DEFAULT
            textView.textSize = 15.toFloat()
            //bar
            val bar = View(context)
            LayoutUtils.setRelativeLayout(bar, barRect)
            bar.setBackgroundColor(App.instance.highlightColor)
            containerView.addView(textView)
            containerView.addView(bar)

            //list item
            item = ListItem(rowKey)
            item.type = ListItem.ItemType.plain
            item.setTitle(label)
            item.customView = containerView
            item.rowOrientation = ListItem.RowOrientation.horizontal
            addCell(sectionCount, item)
        }
    }

    override fun completePicking() {
        super.completePicking()
        // The item id must be set before refreshTable, because loadData reads and onFieldChanged
        // writes the filter record under it.
        setItemId("practiceLogTotals")
        defaultSort = "date"
        defaultSortDirection = "2"
        sortFields = listOf("date", "duration")
        hideToolbars()
        // The defaults assigned just above have to be in place before this refresh, since loadData
        // falls back to them for blank sort values.
        refreshTable(true)
        setPickerTitle(context.getString(R.string.TOTALS))
    }

    override fun onFieldChanged(sender: Any) {
        val db = App.instance.database
        val tblFilters = BandDataStore.TableName.listFilters

        //save property values to the filters table
        db.writeField(tblFilters, itemId, "dateAfter", getDateString("dateAfter"))
        db.writeField(tblFilters, itemId, "dateBefore", getDateString("dateBefore"))
        db.writeField(tblFilters, itemId, "goal", findKeyForName("goal"))
        db.writeField(tblFilters, itemId, "current", getSwitchString("current"))
        db.writeField(tblFilters, itemId, "group", getRadioValue("group"))

        //reset the sort direction to the field's default when the sort field changes
        if (sender == "sort") {
            val sortField = getSortField()
            setRadioValue("sortDirection",
                if (sortField != "")
                    (if(sortFields.contains(sortField)) "2" else "1")
                else "")
        }

        //if the value = the default value, don't save
        db.writeField(tblFilters, itemId, "sort",
            if (getSortField() != defaultSort) getSortField() else "")
        // The direction is stored only when it departs from the field's default. Example: date
        // with "2" stores blank, date with "1" stores "1", and duration always stores its
        // direction.
        db.writeField(tblFilters, itemId, "sortDirection",
            if (getSortField() != defaultSort || getSortDirection() != (if (!sortFields.contains(getSortField())
                    ) "1" else "2")
            )
                getSortDirection() else "")
        //save and sync filters, refresh table
        App.instance.saveAndSync(true, false)
        refreshTable(true)
    }

    //get form values
    fun getSortField(): String {
        // The picker gives the selected option key, and a blank selection falls back to
        // defaultSort.
        val field = findKeyForName("sort")
        return if (field != "") field else defaultSort
    }

    fun getSortDirection(): String {
        // A blank segmented value falls back to defaultSortDirection, which is "2" (descending)
        // once completePicking has run.
        val direction = getRadioValue("sortDirection")
        return if (direction != "") direction else defaultSortDirection
    }
}
