/*
 * Builds the list of actions for the selected project, each row shown with its contact. loadData
 * reads action ids in the sort order chosen in FilterFragment3 and keeps only actions whose
 * contact belongs to the selected project. It then applies that fragment's date, user, text and
 * to-do criteria. For each remaining id it builds one ListItem holding edit rights, a subtitle, an
 * overdue colour and call, message, email and map targets. edit reuses or opens an
 * ActionEditScreen, and completePicking takes a document button from a split-view DocumentFragment
 * and puts it into the matching cell after reloading.
 */
package app.screens

import android.os.Bundle
import app.table.ButtonTableFragment
import app.util.DefaultValueMap
import app.util.FormatHelper
import app.util.TextHelper
import com.lanritor.bandhelper.EditAccess
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.buttons.DocumentButton
import com.lanritor.bandhelper.helpers.BandDataStore.TableName
import com.lanritor.bandhelper.superclasses.ListItem
import java.util.Date

class ActionsFragment : ButtonTableFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Installs the filter panel; loadData reads its criteria on every load through
        // tableFragment, and a null cast there means no filtering and the default sort.
        setFilterFragment(FilterFragment3())
    }

    override fun loadData() {
        addSection(app.table.SectionData(""))
        val filterFragment = tableFragment as FilterFragment3?
        val database = com.lanritor.bandhelper.App.instance.database
        // The sort key falls back to "date"; only a direction of "2" sorts descending, so a
        // missing filter fragment gives ascending order.
        val ids = database.listIds(TableName.actions,
                                   filterFragment?.currentSortKey ?: "date",
                                   false,
                                   desc = filterFragment?.currentSortDirection == "2")
        allIds.clear()
        visibleIds.clear()
        // allIds counts every action in the project before filtering, while visibleIds holds only
        // those that pass the filter and get cells.
        for (id in ids) {
            // Actions whose record or contact cannot be found are skipped before either list is
            // filled, so they are counted in neither allIds nor visibleIds.
            val row = database.getRecord(TableName.actions, id) ?: continue
            val contact = database.getRecord(TableName.contacts, row["contact"]) ?: continue
            // Project membership comes from the contact's comma-separated "projects" field, not
            // from the action: a contact with "3,7" appears when the selected project is "7".
            if (!TextHelper.split(contact["projects"],",")
                    .contains(com.lanritor.bandhelper.App.instance.selectedProject))
                continue
            allIds.add(id)
            // apply filter
            if (filterFragment != null) {
                // Date bounds compare the strings directly, so they work only while dates share
                // one sortable format; an empty date or one containing "0000-00-00" fails any
                // active bound.
                if (filterFragment.dateAfter != "" && !(row["date"]?.isNotEmpty() == true && !row["date"]!!.contains("0000-00-00") &&
                                         filterFragment.dateAfter <= row["date"]!!))
                    continue
                if (filterFragment.dateBefore != "" && !(row["date"]?.isNotEmpty() == true && !row["date"]!!.contains("0000-00-00") &&
                                         row["date"]!! <= filterFragment.dateBefore))
                    continue
                if (filterFragment.user != "" && row["user"] != filterFragment.user)
                    continue
                // Every search word must occur in the lowercased, pipe-joined values of the action
                // and its contact; contact values are put last, so for a shared key the contact's
                // value replaces the action's.
                if (filterFragment.textWords.count() > 0) {
                    val textValues = DefaultValueMap()
                    textValues.putAll(row)
                    textValues.putAll(contact)
                    val textValuesJoined = TextHelper.join2(textValues.values, "|").lowercase()
                    if (filterFragment.textWords.any { !textValuesJoined.contains(it) }) continue
                }
                if (filterFragment.isToDo && TextHelper.isTruthy(row["done"])) continue
            }
            visibleIds.add(id)
        }
        // Computed once, so every cell is judged against the same moment.
        val now = FormatHelper.formatSqlDateTime(Date(), true)
        for (id in visibleIds) {
            val row = database.getRecord(TableName.actions, id) ?: continue
            val contact = database.getRecord(TableName.contacts, row["contact"]) ?: continue
            // Editing is allowed when the setting equals EditAccess.all, or equals addedOnly and
            // the selected user added this action; any other setting makes the cell read-only.
            val canEdit = TextHelper.parseLeadingInt(com.lanritor.bandhelper.App.instance.getSetting("editAccess")) ==
                           EditAccess.all.ordinal ||
                          (TextHelper.parseLeadingInt(com.lanritor.bandhelper.App.instance.getSetting("editAccess")) ==
                           EditAccess.addedOnly.ordinal && row["addedUser"] == com.lanritor.bandhelper.App.instance.selectedUser)
            val itemType = if (canEdit && !com.lanritor.bandhelper.App.instance.mainView.isSplitView)
                ListItem.ItemType.navigation
            else
                ListItem.ItemType.plain

            val subtitleValues : MutableList<String?> = mutableListOf()
            if (row["date"]!!.isNotEmpty()) subtitleValues.add(FormatHelper.formatDateFromString(row["date"], true, false))
            if (row["description"]!!.isNotEmpty()) subtitleValues.add(row["description"])
            val done = TextHelper.isTruthy(row["done"])
            var statusColor = 0
            // An undone, dated action turns overdue only after its whole day has passed, because
            // the comparison uses the day's last second; it is a string comparison against now.
            if (!TextHelper.isTruthy(row["done"]) && row["date"]!!.isNotEmpty() && !row["date"]!!.contains("0000-00-00")) {
                val date = row["date"]!!.substring(0, 10)
                if ("$date 23:59:59" < now) statusColor = R.color.statusOverdue
            }
            addCell(sectionCount, ListItem(id).apply {
                this.itemType = itemType
                title = contact["name"]
                subtitle = TextHelper.join2(subtitleValues," - ")
                editCallback = this@ActionsFragment::edit
                editable = canEdit
                // Each target is the contact id only when the needed field is non-empty, otherwise
                // an empty string; the phone field gates both calling and messaging.
                callTarget = if (contact["phone"]!!.isNotEmpty()) row["contact"] else ""
                messageTarget = if (contact["phone"]!!.isNotEmpty()) row["contact"] else ""
                emailTarget = if (contact["email"]!!.isNotEmpty()) row["contact"] else ""
                mapTarget = if (contact["address"]!!.isNotEmpty()) row["contact"] else ""
                this.done = done
                this.statusColor = statusColor
                sortIndex = com.lanritor.bandhelper.App.instance.fontSizeIndex
            }
            )
        }
        // The title update runs on the activity thread and is skipped once the fragment's view is
        // gone.
        com.lanritor.bandhelper.App.instance.runOnActivityThread(requireActivity()) { if (view != null) updateTitle() }
    }
    
    /**
     * In split view an ActionEditScreen already in the detail pane is reused; otherwise a new
     * editor is opened.
     */
    override fun edit(id: String) {
        if (com.lanritor.bandhelper.App.instance.mainView.isSplitView &&
            com.lanritor.bandhelper.App.instance.detailViewController is ActionEditScreen)
            reuseEditor(id, com.lanritor.bandhelper.App.instance.detailViewController as ActionEditScreen)
        else
            openEditor(id, ActionEditScreen())
    }

    override fun updateTitle() {
        val headingResId = R.string.ACTIONS
        setScreenTitle(requireContext().getString(TextHelper.localizeHeading(requireContext(), headingResId)))
    }

    override fun completePicking() {
        // Nothing is done until the table has sections.
        if (tableFragment?.getSections() == null) return
        val detailVC = com.lanritor.bandhelper.App.instance.detailViewController
        var newButton: DocumentButton? = null
        var newIdentifier: String? = null
        // The button and its cell id are read before super.completePicking and the reload, so they
        // can be put back into the cell afterwards.
        if (com.lanritor.bandhelper.App.instance.mainView.isSplitView && detailVC is DocumentFragment)
        {
            newButton = detailVC.documentViewer.documentButton
            newIdentifier = newButton?.cellId
        }
        super.completePicking()
        // The reload is async only when there is no button to place; with one, it runs
        // synchronously so that updateCell runs after the reload, and a second, unforced reload
        // then shows the button.
        reload(forceReload = true,
               async = newButton == null || newIdentifier == null)
        if (newButton != null && newIdentifier != null)
        {
            updateCell(newIdentifier, ListItem::documentButton, newButton)
            reload(forceReload = false,
                   async = false)
        }
    }
}
