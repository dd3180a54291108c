/*
 * Shows a month grid of event cells and, outside the tablet layout, lists the selected day's
 * events in a table beside the grid. loadCalendarGrid reads event ids sorted by start date and
 * pads the month out to whole weeks. For each grid day it builds a tagged cell, recording the day
 * in dayDates and its time-ordered ids in eventsPerDay at the same index. selectDate and loadData
 * look a day up through that shared index. Fast horizontal swipes start a slide animation; this
 * fragment, as the animator listener, shows pendingMonth when the outgoing slide ends and slides
 * the new grid in from the opposite side.
 */
package app.screens

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.support.v4.widget.NestedScrollView
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import app.table.ItemEditFragment
import app.table.SectionData
import app.table.TableFragment
import app.util.FormatHelper
import app.util.TextHelper
import app.util.utils
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.EditAccess
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore.TableName
import com.lanritor.bandhelper.subclasses.TouchRelativeLayout
import com.lanritor.bandhelper.superclasses.ListItem
import com.lanritor.bandhelper.superclasses.ListItem.ItemType
import java.util.Calendar
import java.util.Date
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import com.lanritor.bandhelper.subclasses.ALActivity

class EventCalendarFragment : TableFragment(), TouchRelativeLayout.TouchLayoutListener, Animator.AnimatorListener, ItemEditFragment.ValueListener {

	/**
	 * Gesture state shared by successive onTouchSwipe calls: ACTION_DOWN sets the start point and
	 * time, and later moves are measured against them.
	 */
	private var touchStartPoint: Point = Point()
	private var touchDownTime: Long = 0
	/**
	 * Counts the events since the last down; it is set to -1000 after a swipe fires, so the rest
	 * of that gesture cannot reach 3 again.
	 */
	private var touchCount: Int = 0

	lateinit var view: RelativeLayout
	lateinit var calendarScrollView: ScrollView
	lateinit var calendarView: TouchRelativeLayout
	lateinit var table: RelativeLayout
	/**
	 * Read by onAnimationEnd to pick the side the new month enters from.
	 */
	private var slideDirection: Int = 0    // 1=next, -1=prev
	/**
	 * Month key built by the slide methods and shown only once the outgoing animation ends; null
	 * means showMonth does nothing.
	 */
	private var pendingMonth: String? = null
	lateinit var calendar: Calendar
	/**
	 * Selected day. It is formatted by the same FormatHelper call as the dayDates entries, so
	 * dayDates.indexOf can find it; its first seven characters are compared with month keys.
	 */
	lateinit var date: String
	/**
	 * Key of the shown month, in the same seven-character form as pendingMonth, e.g. year "%04d"
	 * and month "%02d" joined by a dash.
	 */
	var currentMonth = ""
	/**
	 * Event ids ordered by dateStart; the per-day scan in loadCalendarGrid resumes from a saved
	 * index and depends on this order.
	 */
	private var eventsSorted: ArrayList<String> = ArrayList<String>()
	/**
	 * Ids matched to their own grid day while the grid is built; its size is the event count shown
	 * in the tablet title.
	 */
	private var dayEventIds: ArrayList<String> = ArrayList<String>()
	/**
	 * Parallel to dayDates: entry i holds the ids shown on grid day i, in start-time order.
	 */
	private var eventsPerDay: ArrayList<ArrayList<String>> = ArrayList<ArrayList<String>>()
	/**
	 * Date of every grid cell in display order; a cell's index here equals the Int tag set on its
	 * view.
	 */
	private var dayDates: ArrayList<String> = ArrayList<String>()
	/**
	 * Parallel to monthTitles; a popup menu position indexes both lists.
	 */
	private var monthKeys: ArrayList<String> = ArrayList<String>()
	private var monthTitles: ArrayList<String> = ArrayList<String>()

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.event_calendar, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		this.view = view.findViewById<View>(R.id.view) as RelativeLayout
		calendarScrollView = view.findViewById<View>(R.id.calendarScrollView) as ScrollView
		calendarView = view.findViewById<View>(R.id.calendarView) as TouchRelativeLayout
		// The table view comes from R.id.table when the layout is neither tablet nor compact,
		// otherwise from R.id.second_table_wrapper; the same test chooses how editors open.
		if (!utils.isTabletLayout(context) && !App.instance.mainView.isCompact()) table = view.findViewById<View>(R.id.table) as RelativeLayout else table = view.findViewById<View>(R.id.second_table_wrapper) as RelativeLayout
		calendarView.setListener(this)
		view.setBackgroundColor(App.instance.maxZoom)

		// calendar and date are only initialised while active, and loadCalendarGrid reads
		// calendar, so the grid can only be built after this has run.
		if (active) {
			calendar = Calendar.getInstance()
			val currentDate = java.util.Date()
			date = FormatHelper.formatSqlTimestamp(currentDate, true, false)
			// A month already set, for example by a shortcut, is kept instead of being reset to
			// today's month.
			if (currentMonth == "") currentMonth = date.substring(0, 7)
		}
	}

	/**
	 * Builds the month jump menu with one entry per distinct month that has an event, in the
	 * start-date order of eventsSorted.
	 */
	fun showTitleMenu(titleView: TextView) {
		monthKeys.clear()
		monthTitles.clear()
		for (eventId in eventsSorted.toList()) {
			val event = App.instance.database.getRecord(TableName.events, eventId!!) ?: continue
			val dateStart = event["dateStart"] as String
			// Same project filter as loadCalendarGrid: when the allProjects filter is truthy,
			// events sharing no project with the user's visible projects are skipped.
			if (TextHelper.isTruthy(App.instance.database.getRecordField(TableName.listFilters, "events", "allProjects"))) {
				if (!App.instance.hasCommonElement(TextHelper.split(event["projects"] as String?, ","),
						App.instance.getVisibleProjectIds(App.instance.selectedUser, true))) continue
			}
			// Start dates shorter than seven characters or with an all-zero year and month have no
			// month to offer.
			if (dateStart.length < 7 || dateStart.startsWith("0000-00")) continue
			val monthKey = dateStart.substring(0, 7)
			if (monthKeys.contains(monthKey)) continue
			val year = dateStart.substring(0, 4)
			val monthNum = dateStart.substring(5, 7)
			// The month part "03" parses to 3, giving the string resource handle MONTH_NAME_3.
			val monthNameHandle = "MONTH_NAME_" + TextHelper.parseLeadingInt(monthNum)
			val monthName = context!!.getString(utils.getResourceId(context, monthNameHandle, "string"))
			monthKeys.add(monthKey)
			monthTitles.add("$monthName $year")
		}
		// -1 when the shown month has no events, so no entry matches it.
		val checked = monthKeys.indexOf(currentMonth)
		showSimplePopupMenu("titleShortcuts", "",
				monthTitles, checked,
				this::shortcutSelected, this, titleView)
	}

	/**
	 * The bounds check ignores positions beyond the month list; selectDate("") only reloads the
	 * table before the new month's grid is built.
	 */
	fun shortcutSelected(position: Int) {
		if (position < monthKeys.size) {
			selectDate("")
			showMonth(monthKeys.get(position))
		}
	}

	/**
	 * Once picking completes, tapping the toolbar title opens the month menu; then the grid is
	 * built and the table is reloaded.
	 */
	override fun completePicking() {
		super.completePicking()
		App.instance.utilityToolbar.title.setOnClickListener { v -> showTitleMenu(v as TextView) }
		loadCalendarGrid()
		selectDate("")
	}

	fun showMonth(month: String?) {
		if (month == null) return
		currentMonth = month
		loadCalendarGrid()
	}

	fun showEventPopup(id: String) {
		// Opens the event full-screen on phones, otherwise in a popup
		val editor = EventEditor()
		editor.itemId = id
		editor.isPopover = true
		editor.listener = this
		// Outside tablet and compact layouts the editor replaces the screen; otherwise it opens as
		// a small popup, and the schedule menu, if it is the navigation controller, is given
		// currentMonth.
		if (!utils.isTabletLayout(context) && !App.instance.mainView.isCompact()) App.instance.showFragment(activity as ALActivity, editor!!)
		else {
			App.instance.openPopup(this, editor, R.id.popupSizeSmall, utils.toUnsignedShort(R.id.eventView))
			val menu = App.instance.navigationController as? ScheduleMenuFragment
			if (menu != null) menu.setPendingSelection(currentMonth)
		}
	}

	fun edit(id: String) {
		openEventEditor(id, null)
	}

	/**
	 * An empty or null id opens the editor for a new event; a non-empty date becomes its pending
	 * start date. The same layout test as showEventPopup picks a full-screen fragment or the
	 * detail controller.
	 */
	fun openEventEditor(id: String?, date: String?) {
		val editor = EventEditor()
		if (!id.isNullOrEmpty()) editor.itemId = id
		editor.newItem = id.isNullOrEmpty()
		if (!date.isNullOrEmpty()) editor.setPendingStartDate(date)
		if (!utils.isTabletLayout(context) && !App.instance.mainView.isCompact()) App.instance.showFragment(activity, editor)
		else {
			App.instance.mainView.setDetailController(editor)
			val menu = App.instance.navigationController as? ScheduleMenuFragment
			if (menu != null) menu.setPendingSelection(currentMonth)
		}
	}

	/**
	 * Fills one section with the selected day's events, followed by an add row. Tablets return
	 * before adding anything, because their events are drawn inside the grid cells.
	 */
	override fun loadData() {
		if (utils.isTabletLayout(context)) return
		addSection(SectionData(""))
		var dayIndex = dayDates.indexOf(date)
		// When the selected day is not in the current grid, the section stays empty and has no add
		// row.
		if (dayIndex == -1) return

		val eventIds = ArrayList(eventsPerDay.get(dayIndex))
		for (id in eventIds) {
			val event = App.instance.database.getRecord(TableName.events, id) ?: continue

			val name = event["name"] as String
			val dateStart = event["dateStart"] as String
			val dateEnd = event["dateEnd"] as String
			var timeStart = FormatHelper.toTimeWithSeconds(event["timeStart"] as String)
			var timeEnd = event["timeEnd"] as String?
			val details = ArrayList<String>()
			var dateTimeStr = FormatHelper.formatDateFromString(dateStart, true, false)
			val dateEndStr = FormatHelper.formatDateFromString(dateEnd, true, false)
			// The subtitle is assembled from start date, delimiter and end date, then ", start
			// time", delimiter and end time; each piece is added only when its formatted value is
			// not empty.
			if (dateEndStr != "") dateTimeStr += " " + context!!.getString(R.string.TIME_DELIMITER) + " " + dateEndStr
			timeStart = FormatHelper.normalizeTime(timeStart)
			if (timeStart != "") dateTimeStr += ", " + timeStart
			timeEnd = FormatHelper.normalizeTime(timeEnd)
			if (timeEnd != "") dateTimeStr += " " + context!!.getString(R.string.TIME_DELIMITER) + " " + timeEnd
			details.add(dateTimeStr)
			// An empty category or "0" adds no category name.
			if (!(event["category"] as String?).isNullOrEmpty() && event["category"] != "0") details.add(App.instance.database.getRecordField(TableName.eventCategories, event["category"] as String?, "name"))
			// The default color App.instance.selectedIndex is replaced by the category's text
			// color hex; a parse failure keeps the default.
			var textColor = App.instance.selectedIndex
			val textColorId = App.instance.database.getRecordField(TableName.eventCategories, event["category"] as String?, "color")
			if (textColorId.isNotEmpty()) {
				try {
					textColor = android.graphics.Color.parseColor("#" + App.instance.database.getRecordField(TableName.textColors,
							textColorId, "hex"))
				} catch (e: Exception) {
				}
			}
			// Determine whether the user still has to respond to the event
			var badgeNum = 0
			// The error badge is set only when a response is required, the user is among the
			// event's users, and the user is in neither the accepted nor the declined list.
			if (TextHelper.isTruthy(event["requireResponse"] as String?) && TextHelper.split(event["users"] as String?, ",").contains(App.instance.selectedUser)) if (!TextHelper.split(event["usersAccepted"] as String?, ",").contains(App.instance.selectedUser) && !TextHelper.split(event["usersDeclined"] as String?, ",").contains(App.instance.selectedUser)) badgeNum = R.drawable.ic_error

			// Determine whether the event is tentative
			var title = name
			if (!TextHelper.isTruthy(event["confirmed"] as String?)) title = "($title)"
			addCell(sectionCount, ListItem(id).apply {
				setItemType(ItemType.navigation)
				isClickable = true
				setTitle(title)
				setSubtitle(TextHelper.join2(details, " - "))
				setOnEdit(this@EventCalendarFragment::edit)
				setColor(textColor)
				setPhone(event["phone"] as String?)
				setEmail(event["email"] as String?)
				setAddress(event["address"] as String?)
				setNotes(event["notes"] as String?)
				setTentative(!TextHelper.isTruthy(event["confirmed"] as String?))
				setBadgeResId(badgeNum)
				highlightColor = App.instance.fontSizeIndex
				// Cancelled events are marked inactive instead of being left out.
				isActive = !TextHelper.isTruthy(event["cancelled"] as String?)
			})
		}
		// The add row is appended after the day's events whenever the day is in the grid.
		addCell(sectionCount, ListItem("add_event").apply {
			setItemType(ItemType.plain)
			setTitle(context!!.getString(R.string.ADD_AN_EVENT))
			showPlus = true
		})
	}

	/**
	 * Title is the month name and year from currentMonth; tablets also get a count, e.g. 1 uses
	 * the singular term and 3 gives "(3 events)" in lower case. A down-pointing triangle is
	 * appended.
	 */
	fun updateTitle() {
		val year = TextHelper.parseLeadingInt(currentMonth.substring(0, 4))
		val monthNameHandle = "MONTH_NAME_" + TextHelper.parseLeadingInt(currentMonth.substring(5, 7))
		var newtitle = context!!.getString(utils.getResourceId(context, monthNameHandle, "string")) + " " + year
		if (utils.isTabletLayout(context)) {
			val eventCount = dayEventIds.size
			var eventTerm = if (eventCount == 1) context!!.getString(R.string.EVENT) else context!!.getString(R.string.EVENTS)
			eventTerm = TextHelper.toLowerCaseLocale(eventTerm)
			val countText = eventCount.toString() + " " + eventTerm
			newtitle += " ($countText)"
		}
		newtitle += " \u25be"
		setPickerTitle(newtitle)
	}

	/**
	 * The chosen value is treated as an event id and opened in the editor.
	 */
	override fun onValueChosen(value: String) {
		openEventEditor(value, null)
	}

	/**
	 * Returns true for down and move events so the layout keeps receiving the gesture; every other
	 * action returns false.
	 */
	override fun onTouchSwipe(v: ViewGroup, e: MotionEvent): Boolean {
		if (e.action == MotionEvent.ACTION_DOWN) {
			touchStartPoint = Point(e.x.roundToInt(), e.y.roundToInt())
			touchDownTime = Date().time
			touchCount = 1
			return true
		}
		if (e.action == MotionEvent.ACTION_MOVE) {
			touchCount++
			if (touchCount >= 3) {
				// From the third event on, a swipe needs slope dx/dy above 3, dx above 72dp and
				// under 0.15 s since down. For example, dx 200px and dy 40px give slope 5; at 2px
				// per dp the distance limit is 144px. A move with dy 0 divides a float by zero,
				// giving Infinity, which passes the slope test.
				val currPoint = Point(e.x.roundToInt(), e.y.roundToInt())
				val deltaX = abs(currPoint.x - touchStartPoint.x).toFloat()
				val slope = deltaX / abs(currPoint.y - touchStartPoint.y)
				val touchTime = (Date().time - touchDownTime).toFloat() / 1000
				if (slope > 3 && deltaX > utils.floatDpToPx(context, 72f) && touchTime < .15) {
					if (slope > 3) {
						// A finger moving right shows the previous month, and a finger moving left
						// shows the next one.
						if (currPoint.x > touchStartPoint.x) slideToPreviousMonth() else slideToNextMonth()
					}
					touchCount = -1000
				}
			}
			return true
		}
		return false
	}

	/**
	 * A non-empty date restores the old selected cell to its month color and paints the new cell
	 * with App.instance.sortIndex. Cells are found by their Int tag, which is their dayDates
	 * index. Every call then reloads the table, so selectDate("") serves as a plain reload.
	 */
	fun selectDate(date: String) {
		if (date.isNotEmpty()) {
			if (dayDates.contains(this@EventCalendarFragment.date)) {
				val dayIndex = dayDates.indexOf(this@EventCalendarFragment.date)
				val month = this@EventCalendarFragment.date.substring(0, 7)
				// The old cell gets columnCount if it lies in the shown month, and minZoom if it
				// belongs to the padding weeks.
				val newColor = if (month == currentMonth) App.instance.columnCount
						else App.instance.minZoom
				// From API 16 the cell's GradientDrawable is recolored in place, which keeps its
				// corner radius; older devices get a flat background color.
				if (Build.VERSION.SDK_INT >= 16) {
					val cellShape = calendarView.findViewWithTag<View>(dayIndex).background
					val cellDraw = if (cellShape is GradientDrawable) cellShape else null
					if (cellDraw != null) cellDraw.setColor(newColor)
					calendarView.findViewWithTag<View>(dayIndex).background = cellDraw
				} else calendarView.findViewWithTag<View>(dayIndex).setBackgroundColor(newColor)
			}
			val dayIndex = dayDates.indexOf(date)
			if (dayIndex > -1) {
				if (Build.VERSION.SDK_INT >= 16) {
					val cellShape = calendarView.findViewWithTag<View>(dayIndex).background
					val cellDraw = if (cellShape is GradientDrawable) cellShape else null
					if (cellDraw != null) cellDraw.setColor(App.instance.sortIndex)
					calendarView.findViewWithTag<View>(dayIndex).background = cellDraw
				} else calendarView.findViewWithTag<View>(dayIndex).setBackgroundColor(App.instance.sortIndex)
			}
			this.date = date
		}
		setLoading(true)
		reloadTable(true)
	}

	/**
	 * The listener is attached only to the outgoing animators in the slide methods, so the
	 * incoming slide started in onAnimationEnd does not call back here.
	 */
	override fun onAnimationStart(animation: Animator) {
		selectDate("")
	}

	/**
	 * After a previous-month slide the grid is parked one width to the left, and after a
	 * next-month slide one width to the right. It is then rebuilt for pendingMonth and animated
	 * back to x 0.
	 */
	override fun onAnimationEnd(animation: Animator) {
		if (slideDirection == -1) calendarView.x = (0 - calendarView.getWidth()).toFloat()
		else calendarView.x = calendarView.getWidth().toFloat()
		showMonth(pendingMonth)
		val animX = ObjectAnimator.ofFloat(calendarView, "x", 0f)
		animX.duration = App.instance.pageLimit.toLong()
		animX.start()
	}

	/**
	 * The add row opens a new-event editor preset to the selected date.
	 */
	override fun onCellAdded(cellId: String, index: Int, label: String) {
		openEventEditor(null, date)
	}

	override fun onAnimationCancel(animation: Animator) {}

	override fun onAnimationRepeat(animation: Animator) {}

	/**
	 * Steps the month key forward: month 12 rolls over to month 1 of the next year, formatted
	 * "%04d-%02d". The grid moves to -(width + 100), which takes it fully off the left edge before
	 * onAnimationEnd.
	 */
	fun slideToNextMonth() {
		var year = TextHelper.parseLeadingInt(currentMonth.substring(0, 4))
		val month = TextHelper.parseLeadingInt(currentMonth.substring(5, 7))
		var nextMonth: Int
		if (month < 12) nextMonth = month + 1
		else {
			year++
			nextMonth = 1
		}
		slideDirection = 1
		pendingMonth = String.format("%04d-%02d", year, nextMonth)
		val animX = ObjectAnimator.ofFloat(calendarView, "x", (0 - calendarView.getWidth() - 100).toFloat())
		animX.duration = App.instance.pageLimit.toLong()
		animX.addListener(this)
		animX.start()
	}

	/**
	 * Steps back: month 1 becomes 12 of the previous year. The grid leaves to the right at width +
	 * 100.
	 */
	fun slideToPreviousMonth() {
		var year = TextHelper.parseLeadingInt(currentMonth.substring(0, 4))
		val month = TextHelper.parseLeadingInt(currentMonth.substring(5, 7))
		var nextMonth: Int
		if (month > 1) nextMonth = month - 1
		else {
			nextMonth = 12
			year--
		}
		slideDirection = -1
		pendingMonth = String.format("%04d-%02d", year, nextMonth)
		val animX = ObjectAnimator.ofFloat(calendarView, "x", calendarView!!.width + 100.toFloat())
		animX.duration = App.instance.pageLimit.toLong()
		animX.addListener(this)
		animX.start()
	}

	fun loadCalendarGrid() {
		// Load the project's events sorted by start date
		eventsSorted = ArrayList(listOf(App.instance.selectedProject))
		// Replaces the project-id list with event ids sorted by dateStart; the selected user is
		// passed only when the schedulePersonalOnly setting is truthy.
		eventsSorted = App.instance.database.listSortedIds(TableName.events, "dateStart",
				eventsSorted, if (TextHelper.isTruthy(App.instance.getSetting("schedulePersonalOnly"))) arrayListOf(App.instance.selectedUser) else null, false, false)

		// Get grid of days starting with previous week ending with next week
		dayEventIds.clear()
		dayDates.clear()
		eventsPerDay.clear()
		// Days are stepped in 24-hour units from noon. Across a daylight-saving change this lands
		// on 11:00 or 13:00, which is still the same calendar date.
		var currDate = FormatHelper.parseSqlDate(currentMonth + "-01 12:00:00", false)
		val year = TextHelper.parseLeadingInt(currentMonth.substring(0, 4))
		val month = TextHelper.parseLeadingInt(currentMonth.substring(5, 7))
		// Calendar months are zero-based, hence month - 1.
		calendar.set(year, month - 1, 1, 12, 0)
		var weekday = calendar.get(Calendar.DAY_OF_WEEK)
		val daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
		val endDate = FormatHelper.parseSqlDate(String.format("%s-%d 12:00:00", currentMonth, daysInMonth), false)
		calendar.set(year, month - 1, daysInMonth, 12, 0)
		var endWeekday = calendar.get(Calendar.DAY_OF_WEEK)

		var firstWeekday = TextHelper.parseLeadingInt(App.instance.getSetting("weekStartDay"))// SUNDAY or MONDAY
		// A missing or zero weekStartDay setting means the week starts on Sunday.
		if (firstWeekday == 0) firstWeekday = Calendar.SUNDAY
		// Days to step back to the week start. For example, a month starting on Wednesday (4) with
		// a Monday start (2) goes back 2 days; starting on Sunday (1) gives -1 + 7 = 6.
		var days = weekday - firstWeekday
		if (days < 0) days += 7
		currDate = Date(currDate.time - days * 1000 * 60 * 60 * 24)
		// Any start day other than Sunday is treated as a Monday week, ending on Sunday.
		val lastWeekday = if (firstWeekday == Calendar.SUNDAY) Calendar.SATURDAY
			else Calendar.SUNDAY
		days = lastWeekday - endWeekday
		if (days < 0) days += 7
		val currEndDate = Date(endDate.time + days * 1000 * 60 * 60 * 24)
		// The span between the first and last grid day is one day short of whole weeks, so
		// rounding fixes it: 34 days / 7 = 4.86 gives 5 rows.
		val weeks = ((currEndDate.time - currDate.time) / (1000 * 60 * 60 * 24) / 7.toFloat()).roundToInt()

		// Remove old buttons and badges
		for (button in utils.getChildViews(calendarView)) utils.removeFromParent(button!!)
		val margin = if (utils.isTabletLayout(context)) utils.dpToPx(context, 10) else utils.dpToPx(context, 5)
		val borderWidth = utils.dpToPx(context, 3)
		val spacing = utils.dpToPx(context, 5)
		val cornerRadius = utils.floatDpToPxExact(context, 10f)
		val parentWidth = view.width - margin * 2
		val headingHeight = utils.dpToPx(context, 24)
		// Each column gets a seventh of the width; cellWidth subtracts spacing to leave a gap
		// between cells.
		val cellWidthOrigin = (parentWidth.toFloat() / 7).roundToInt()
		// Tablets fit every week into the view height, capped at the column width so cells are
		// never taller than wide; phones use square cells.
		val buttonHeight = if (utils.isTabletLayout(context)) min(((view.height - headingHeight).toFloat() / weeks).roundToInt(), cellWidthOrigin) else cellWidthOrigin
		val dayHeight = utils.dpToPx(context, 24)
		val pad = utils.dpToPx(context, 2)
		val cellWidth = cellWidthOrigin - spacing

		// Place day headings on grid
		for (i in 0..6) {
			val day = i + firstWeekday
			var day2 = day
			// The weekday wraps past 7: a Monday start (2) with i = 6 gives 8, which becomes 1
			// (Sunday).
			if (day2 > 7) day2 -= 7
			val dayNameHandle = if (utils.isTabletLayout(context)) "DAY_NAME_" + day2 else "DAY_NAME_" + day2 + "_ABBR"
			var title = context!!.getString(utils.getResourceId(context, dayNameHandle, "string"))
			val cellHeading = LinearLayout(context)
			utils.setRelativeBounds(cellHeading, cellWidthOrigin * i, 0, cellWidth, headingHeight - spacing)
			if (Build.VERSION.SDK_INT >= 16) {
				val cellShape = GradientDrawable()
				cellShape.cornerRadius = cornerRadius
				cellShape.setColor(App.instance.selectedIndex2)
				cellHeading.background = cellShape
			} else cellHeading.setBackgroundColor(App.instance.selectedIndex2)
			calendarView.addView(cellHeading)
			val dayLabel = TextView(context)
			dayLabel.setPadding(utils.dpToPx(context, 3) + pad, 0 - utils.dpToPx(context, 1), utils.dpToPx(context, 2) + pad, 0 - utils.dpToPx(context, 2))
			dayLabel.setBackgroundColor(android.graphics.Color.TRANSPARENT)
			dayLabel.setTextColor(App.instance.selectedIndex)
			dayLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, utils.floatDpToPxExact(context, 14f).toFloat())
			dayLabel.text = title
			cellHeading.addView(dayLabel)
		}

		// Place date buttons on grid
		var x = 0
		var y = 0
		var firstEventIndex = 0
		var buttonIndex = 0
		// The first grid day is the only day on which events that started earlier are picked up.
		val gridStartDate = currDate
		// Multi-day events still running; they are carried from day to day until their last day.
		var endingEntries = ArrayList<HashMap<String, String?>>()
		while (currDate.compareTo(currEndDate) <= 0) {
			val dateStr = FormatHelper.formatSqlTimestamp(currDate, true, false)
			val currMonth = dateStr.substring(0, 7)
			var color =
				if (currMonth == currentMonth) App.instance.columnCount
				else App.instance.minZoom
			// The selected day keeps the in-month color and has no border even when it lies in a
			// padding week.
			val isCurrentDay = date.startsWith(dateStr)
			if (isCurrentDay) color = App.instance.columnCount
			val day = dateStr.substring(8, 10)
			dayDates.add(dateStr)
			val cell = LinearLayout(context)
			var xPos = cellWidthOrigin * x
			var yPos = headingHeight + buttonHeight * y
			utils.setRelativeBounds(cell, xPos, yPos, cellWidth, buttonHeight - spacing)
			cell.orientation = LinearLayout.VERTICAL
			if (Build.VERSION.SDK_INT >= 16) {
				val cellShape = GradientDrawable()
				cellShape.cornerRadius = cornerRadius
				if (currMonth != currentMonth && !isCurrentDay) cellShape.setStroke(borderWidth, App.instance.columnCount)
				cellShape.setColor(color)
				cell.background = cellShape
			} else cell.setBackgroundColor(color)
			// The tag is this day's index in dayDates and eventsPerDay, used by selectDate to find
			// the cell.
			cell.tag = buttonIndex
			calendarView.addView(cell)

			// Add top bar of cell
			val cellBar = RelativeLayout(context)
			utils.setSizeKeepingPosition(cellBar, cellWidth, dayHeight)
			if (isCurrentDay) {
				if (Build.VERSION.SDK_INT >= 16) {
					val cellShape = GradientDrawable()
					cellShape.cornerRadii = floatArrayOf(cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0f, 0f, 0f, 0f)
					cellShape.setColor(App.instance.sortIndex)
					cellBar.background = cellShape
				} else cellBar.setBackgroundColor(App.instance.sortIndex)
			}
			cell.addView(cellBar)

			// Add day number button
			val dayView = TextView(context)
			utils.setRelativeBounds(dayView, utils.dpToPx(context, 1), 0, utils.dpToPx(context, 30), dayHeight)
			dayView.setTextColor(App.instance.selectedIndex)
			dayView.setTextSize(TypedValue.COMPLEX_UNIT_PX, utils.floatDpToPxExact(context, 17f).toFloat())
			dayView.setTypeface(null, Typeface.BOLD)
			dayView.gravity = Gravity.CENTER_HORIZONTAL
			dayView.text = day
			dayView.isEnabled = false
			cellBar.addView(dayView)

			// Add add button
			if (utils.isTabletLayout(context) && TextHelper.parseLeadingInt(App.instance.getSetting("editAccess")) >= EditAccess.addedOnly.ordinal) {
				val addButton = Button(context)
				utils.setRelativeBounds(addButton, cellWidthOrigin - dayHeight - utils.dpToPx(context, 4), 0, dayHeight, dayHeight)
				addButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, utils.floatDpToPxExact(context, 17f).toFloat())
				addButton.setTextColor(App.instance.selectedIndex)
				addButton.text = "+"
				addButton.setPadding(0, 0, 0, 0)
				addButton.setBackgroundResource(0)
				addButton.setOnClickListener { v -> openEventEditor(null, dateStr) }
				cellBar.addView(addButton)
			}
			// Keys start with the start time, so sorting the keys orders the day by time; events
			// without a time use 00:00:00 and sort first.
			val sortedEntries = HashMap<String, String>()

			// Collect sorted events for this day
			for (ii in firstEventIndex until eventsSorted.size) {
				val eventId = eventsSorted.get(ii)
				val event = App.instance.database.getRecord(TableName.events, eventId) ?: continue

				val name = event["name"] as String
				val dateStart = event["dateStart"] as String
				val dateEnd = event["dateEnd"] as String
				val timeStart = FormatHelper.toTimeWithSeconds(event["timeStart"] as String)
				val timeEnd = event["timeEnd"] as String?
				if (TextHelper.isTruthy(App.instance.database.getRecordField(TableName.listFilters, "events", "allProjects"))) {
					if (!App.instance.hasCommonElement(TextHelper.split(event["projects"] as String?, ","),
						App.instance.getVisibleProjectIds(App.instance.selectedUser, true))) continue
				}
				// On the grid's first day, also take events that started earlier and are still running
				if (!dateStart.startsWith(dateStr) && (currDate != gridStartDate || dateStart.compareTo(dateStr) >= 0 || dateEnd.compareTo(dateStr) < 0)) {
					// Events are sorted by start, so the next day resumes from here
					if (dateStart.length >= 10 && dateStart.substring(0, 10).compareTo(dateStr + " ") > 0) {
						firstEventIndex = ii
						break
					}
					continue
				}
				dayEventIds.add(eventId)
				var entryTitle: String
				if (timeStart.isNotEmpty()) entryTitle = String.format("%s %s %s", timeStart, name, eventId)
				else entryTitle = String.format("00:00:00 %s %s", name, eventId)
				// Dots are appended on a key collision so that both entries are kept.
				while (sortedEntries.containsKey(entryTitle)) entryTitle += "."
				sortedEntries.put(entryTitle, eventId)

				// Handle ongoing multi-day events
				if (dateEnd.isNotEmpty() && dateEnd.compareTo(dateStr) > 0) {
					val block = HashMap<String, String?>()
					block.put("id", eventId)
					block.put("sortKey", entryTitle)
					block.put("dateEnd", dateEnd)
					block.put("timeEnd", timeEnd)
					endingEntries.add(block)
				}
			}
			val finishedBlocks = ArrayList<HashMap<String, String?>>()
			for (entry in endingEntries) {
				var entryTitle = entry["sortKey"]
				if (entryTitle == null) entryTitle = ""
				var eventId = entry["id"]
				if (eventId == null) eventId = ""
				val dateEnd = entry["dateEnd"]
				// The last day is the one the end date starts with; a missing end date counts as
				// the last day.
				val isLastDay = if (dateEnd == null) true else dateEnd!!.startsWith(dateStr)
				val timeEnd = entry["timeEnd"] ?: ""
				// An event ending before 4 AM on its last day is not shown on that day
				val isSmallDay = isLastDay && timeEnd.isNotEmpty() && timeEnd.compareTo("04:00:00") < 0
				if (!isSmallDay) sortedEntries.put(entryTitle, eventId!!)
				if (isLastDay || isSmallDay) finishedBlocks.add(entry)
			}
			// Finished blocks are removed after the loop, because removing them while iterating
			// the list would throw.
			endingEntries.removeAll(finishedBlocks)
			val sortedKeys = ArrayList(sortedEntries.keys)
			// Plain string sort orders the keys by time, then name, then id.
			sortedKeys.sort()
			val sortedIds = ArrayList<String>()
			for (id in sortedKeys) if (sortedEntries[id] != null) sortedIds.add(sortedEntries[id]!!)
			// One entry is added per grid day, which keeps eventsPerDay aligned with dayDates.
			eventsPerDay.add(sortedIds)
			// Tablets list each event as a button inside the cell; phones show one button with a
			// bullet when the day has events, and tapping it selects the day.
			if (utils.isTabletLayout(context)) {
				if (sortedIds.size > 0) {
					val scrollView = NestedScrollView(context)
					xPos = 0
					yPos = if (Build.VERSION.SDK_INT >= 26) 0 else dayHeight
					val scrollHeight = buttonHeight - dayHeight - spacing
					utils.setRelativeBounds(scrollView, xPos, yPos, cellWidth, scrollHeight)
					val buttonLayout = LinearLayout(context)
					buttonLayout.orientation = LinearLayout.VERTICAL
					utils.setSizeKeepingPosition(buttonLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
					for (id in sortedIds) {
						val event = App.instance.database.getRecord(TableName.events, id) ?: continue

						val halfPad = (pad.toFloat() / 2).roundToInt()
						var inviteView: ImageView? = null

						// Add exclamation point if user hasn't yet accepted or declined the event
						if (TextHelper.isTruthy(event["requireResponse"] as String?) && TextHelper.split(event["users"] as String?, ",").contains(App.instance.selectedUser)) if (!TextHelper.split(event["usersAccepted"] as String?, ",").contains(App.instance.selectedUser) && !TextHelper.split(event["usersDeclined"] as String?, ",").contains(App.instance.selectedUser)) {
							inviteView = ImageView(context)
							inviteView!!.setImageResource(R.drawable.ic_error)
							inviteView!!.setBackgroundColor(android.graphics.Color.TRANSPARENT)
							inviteView!!.setColorFilter(App.instance.fontSizeIndex)
							utils.setLinearBounds(inviteView, pad, halfPad + 1, utils.dpToPx(context, 16), utils.dpToPx(context, 16))
							buttonLayout.addView(inviteView)
						}
						App.instance.selectedIndex
						var textColor = App.instance.selectedIndex
						val textColorId = App.instance.database.getRecordField(TableName.eventCategories, event["category"] as String?, "color")
						if (textColorId.isNotEmpty()) {
							try {
								textColor = android.graphics.Color.parseColor("#" + App.instance.database.getRecordField(TableName.textColors,
										textColorId, "hex"))
							} catch (e: Exception) {
							}
						}
						var title = event["name"] as String
						if (!TextHelper.isTruthy(event["confirmed"] as String?)) title = "($title)"
						val time = FormatHelper.normalizeTime(event["timeStart"] as String)
						var text: SpannableString
						if (time != "") {
							text = SpannableString("$time\n$title")
							text.setSpan(StyleSpan(Typeface.BOLD), 0, time.length, 0)
						} else text = SpannableString(title)
						// Six leading spaces make room for the invite icon, since the button is
						// later pulled up 19dp onto the icon's row.
						if (inviteView != null) {
							var builder = SpannableStringBuilder(text)
							builder = builder.insert(0, "      ")
							text = SpannableString.valueOf(builder)
						}
						val eventButton = Button(context)
						eventButton.setBackgroundResource(0)
						eventButton.setTextColor(textColor)
						eventButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, utils.floatDpToPxExact(context, 15f).toFloat())
						if (!TextHelper.isTruthy(event["confirmed"] as String?)) eventButton.setTypeface(eventButton.typeface, Typeface.ITALIC)
						eventButton.gravity = Gravity.LEFT
						// Clearing the transformation method stops any all-caps transformation
						// from the button style.
						eventButton.transformationMethod = null
						eventButton.text = text
						eventButton.setPadding(pad, halfPad, pad, halfPad)
						eventButton.minHeight = eventButton.textSize.roundToInt()
						eventButton.minimumHeight = eventButton.textSize.roundToInt()
						eventButton.setOnClickListener { v -> showEventPopup(id) }
						// Cancelled events and their invite icon are dimmed to 30% opacity.
						if (TextHelper.isTruthy(event["cancelled"] as String?)) {
							eventButton.setAlpha(.3f)
							inviteView?.alpha = .3f
						}
						buttonLayout.addView(eventButton)

						// Pull the button up beside the invite icon
						if (inviteView != null) {
							val params = eventButton.layoutParams as LinearLayout.LayoutParams
							params.topMargin = 0 - utils.dpToPx(context, 19)
							eventButton.layoutParams = params
						}
					}
					scrollView.addView(buttonLayout)
					cell.addView(scrollView)
				}
			} else {
				val button = Button(context)
				button.minHeight = buttonHeight - dayHeight
				button.minimumHeight = buttonHeight - dayHeight
				utils.setRelativeBounds(button, 0, 0, cellWidth, buttonHeight - dayHeight - spacing)
				// Text size is half the button height, so the bullet scales with the cell.
				button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (buttonHeight - dayHeight).toFloat() / 2)
				button.setTextColor(App.instance.selectedIndex)
				if (sortedIds.size > 0) button.text = "\u2022"
				button.setTypeface(null, Typeface.BOLD)
				button.setPadding(0, 0, 0, 0)
				button.setBackgroundResource(0)
				button.setOnClickListener {
					selectDate(dateStr)
				}
				cell.addView(button)
			}
			// Moves to the next column, wrapping to a new row after seven days.
			if (x < 6) x++
			else {
				y++
				x = 0
			}
			currDate = Date(currDate.time + 1000 * 60 * 60 * 24)
			buttonIndex++
		}

		// Position table below grid if this is a phone
		val calendarHeight = headingHeight + weeks * buttonHeight
		val tableHeight = view.height - calendarHeight - margin * 2
		if (!utils.isTabletLayout(context)) {
			if (utils.getOrientation(activity!!) == Configuration.ORIENTATION_LANDSCAPE) {
				utils.setRelativeBounds(calendarScrollView, margin, margin, view.width - margin * 2, view.height - margin * 2)
				table.setVisibility(View.GONE)
			} else {
				utils.setRelativeBounds(calendarScrollView, margin, margin, view.width - margin * 2, calendarHeight)
				utils.setRelativeBounds(table, 0, calendarHeight + margin * 2, view.width, tableHeight)
				table.setVisibility(View.VISIBLE)
			}
			utils.setFrameBounds(calendarView, 0, 0, view.width, calendarHeight)
		} else {
			utils.setRelativeBounds(calendarScrollView, margin, margin, view.width - margin * 2, view.height - margin * 2)
			utils.setFrameBounds(calendarView, 0, 0, view.width - margin * 2, calendarHeight)
		}
		// The title is updated last so the tablet event count uses the dayEventIds just rebuilt.
		updateTitle()
	}

	companion object {
	}
}
