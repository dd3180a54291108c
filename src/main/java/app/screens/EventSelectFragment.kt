/*
 * Builds a pickable list of event records for the selected project, optionally limited to the
 * selected user, and lets the user toggle events. loadData fetches sorted ids from the database
 * and drops records that fail the filter fragment's category and text-term tests. It then turns
 * each remaining id into a checkable, colored cell whose subtitle combines dates, times and
 * category name. The filter fragment is attached in onCreate, and onStart skips the base start
 * until that filter reports sections.
 */
package app.screens

import android.graphics.Color
import android.os.Bundle
import app.base.InputDialogFragment
import app.table.PickerFragment
import app.table.SectionData
import app.util.FormatHelper
import app.util.TextHelper
import app.util.utils
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.superclasses.ListItem

class EventSelectFragment : PickerFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setFilterFragment(EventFilterFragment())
    }

    override fun loadData() {
        addSection(SectionData(""))

        // sortFilter may be absent; then no category or text filtering applies, the sort key falls
        // back to dateStart, and the last listSortedIds argument is true only when the sort
        // direction is "2".
        val filterFragment = sortFilter as EventFilterFragment?

        var textHelper = TextHelper.Helpers
        textHelper.split(title, ",")
        val allowProjects = arrayListOf(App.instance.selectedProject)
        var allowUsers: ArrayList<String>? = null
        // allowUsers stays null unless the schedulePersonalOnly setting is truthy, in which case
        // only the selected user is passed.
        if (textHelper.isTruthy(App.instance.getSetting("schedulePersonalOnly"))) {
            allowUsers = arrayListOf(App.instance.selectedUser)
        }
        val db = App.instance.database

        val eventIds = db.listSortedIds(
            BandDataStore.TableName.events, filterFragment?.getCurrentSortKey() ?: "dateStart", allowProjects, allowUsers, false, filterFragment?.getCurrentSortDirection() == "2"
        )

        // Both lists are cleared so a repeated load does not keep ids from the previous pass.
        matchingIds.clear()
        visibleItems.clear()

        for (itemId in eventIds) {
            // Ids whose record cannot be read are skipped without notice.
            val itemData = db.getRecord(BandDataStore.TableName.events, itemId) ?: continue

            if (filterFragment != null) {
                // An empty category means no category filter; otherwise the record's category must
                // match exactly.
                if (filterFragment.getCategory() != "") {
                    if (itemData["category"] != filterFragment.getCategory()) {
                        continue
                    }
                }
                if (filterFragment.getTextTerms().size > 0) {
                    // every search term has to appear somewhere in the event's values
                    val testValue = textHelper.join2(itemData.values, "|").lowercase()
                    var show = true
                    for (term in filterFragment.getTextTerms()) {
                        if (!testValue.contains(term)) {
                            show = false
                            break
                        }
                    }
                    if (!show) continue
                }
            }

            visibleItems.add(itemId)
        }

        // The dialog checks the unfiltered id list, so filters that hide every event leave an
        // empty list without the dialog.
        if (eventIds.size == 0) this.showEmptyListDialog()

        for (itemId in visibleItems) {
            val itemData = db.getRecord(BandDataStore.TableName.events, itemId) ?: continue

            // Ids in allItems are shown checked, and ids in pickedItems are shown highlighted.
            val isActive = allItems.contains(itemId)
            val isPicked = pickedItems.contains(itemId)

            val detailLines = ArrayList<String>()

            // Dates and times go into one line only when the start date formats to text, e.g.
            // "<start> <delimiter> <end>, <timeStart> <delimiter> <timeEnd>"; each empty part is
            // left out.
            var line = FormatHelper.formatDateFromString(itemData["dateStart"], true, withTime = false)
            if (line.count() > 0) {
                val endDate = FormatHelper.formatDateFromString(itemData["dateEnd"], true, withTime = false)
                if (endDate.count() > 0) line += " " + context.getString(R.string.TIME_DELIMITER) + " " + endDate

                val timeStart = FormatHelper.normalizeTime(itemData["timeStart"])
                if (timeStart.count() > 0) line += ", $timeStart"
                val timeEnd = FormatHelper.normalizeTime(itemData["timeEnd"])
                if (timeEnd.count() > 0) line += " " + context.getString(R.string.TIME_DELIMITER) + " $timeEnd"
                detailLines.add(line)
            }

            val categoryId = itemData["category"]
            // An empty category or category "0" adds no name line.
            if (categoryId.count() > 0 && categoryId != "0") {
                detailLines.add(db.getRecordField(BandDataStore.TableName.eventCategories, categoryId, "name"))
            }
            // The color defaults to selectedIndex and is replaced only when the category's color
            // id leads to a hex value Color.parseColor accepts; a parse failure keeps the default.
            var itemColor = App.instance.selectedIndex
            val textColorId = db.getRecordField(BandDataStore.TableName.eventCategories, categoryId, "color")
            if (textColorId.count() > 0) {
                try {
                    itemColor = Color.parseColor("#" + db.getRecordField(BandDataStore.TableName.textColors, textColorId, "hex"))
                } catch (ignore: Exception) {
                }
            }

            val item = ListItem(itemId)
            item.itemType = ListItem.ItemType.selection
            item.label = itemData["name"]
            // Detail lines are joined with " - ", so date line and category name read "<dates> -
            // <category>".
            item.subtitle = textHelper.join2(detailLines, " - ")
            // Tapping the cell calls togglePick with this item.
            item.action = this::togglePick

            item.isChecked = isActive
            item.setCheckable(true)
            item.setColor(itemColor)
            item.isHighlighted = isPicked
            addCell(sectionCount, item)
        }
    }

    override fun onAddPressed() {
        // Opens a new-event editor in a small popup, with this picker set as its editDialog.
        val ior = EventEditor()
        ior.editDialog = this
        ior.newItem = true
        App.instance.openPopup(this, ior, R.id.popupSizeSmall, utils.toUnsignedShort(R.id.eventEdit))
    }

    override fun updateTitle(){
        val titleVal = this.context.getString(R.string.CHOOSE_EVENTS)
        this.setTitle(titleVal)
    }

    override fun onStart() {
        // The base onStart does not run until the filter fragment reports sections.
        if (sortFilter?.getSections() == null) {
            return
        }
        super.onStart()
    }

    override fun showEmptyListDialog() {
        // Shows a message-only dialog with an OK button, targeted at this fragment and tagged
        // "emptyList".
        val builder: InputDialogFragment = InputDialogFragment()

        val extras = Bundle()
        extras.putString("title", "")
        extras.putString("message", this.context.getString(R.string.ERROR_EVENT_EMPTY_LIST))
        extras.putString("button1Text", this.context.getString(R.string.BUTTON_OK))
        builder.setArguments(extras)

        builder.setTargetFragment(this, 0)
        builder.show(requireFragmentManager(), "emptyList")
    }
}
