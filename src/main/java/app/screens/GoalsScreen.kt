package app.screens

import android.os.Bundle
import app.table.ButtonTableFragment
import app.table.SectionData
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore.TableName
import com.lanritor.bandhelper.superclasses.ListItem

/**
 * Shows a filterable list of practice goals for the selected user.
 * Tapping a goal opens it in GoalEditor.
 */
class GoalsScreen : ButtonTableFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Connect the filter controller so the navigation sidebar can apply filters.
        this.filterFragment = ListFilterScreen()
    }

    override fun loadData() {
        addSection(SectionData(""))

        val app = App.instance

        // Read filter settings from the filter controller
        val filter = this.filterFragment as ListFilterScreen?
        var sort = filter?.currentSortKey ?: "sortOrder"
        // Goals are sorted descending only when the filter reports "2"; with no filter attached,
        // or any other value, ascending.
        var showCompleted = filter?.currentSortDirection == "2"

        var db = app.database

        // The query already sorts by the filter's order, or by "sortOrder" when there is no
        // filter, so both loops keep that order without sorting again.
        var ids = db.listIds(TableName.practiceGoals,field = sort, caseSensitive = false, desc =  showCompleted)

        // Loop through all the records returned by the query; only the records
        // matching the filters will be displayed.
        allIds.clear()
        // Both lists are rebuilt on every load. allIds holds every goal of the selected user, and
        // visibleIds holds the subset that passes the text and status filters.
        visibleIds.clear()

        for (id in ids) {
            var data = db.getRecord(TableName.practiceGoals,id)
            if (data == null) {
                continue
            }

            // Goals belonging to other users are dropped before they reach allIds, so they are
            // never counted or searched.
            if ((data["user"] != app.selectedUser)) {
                continue
            }

            allIds.add(id)

            if (filter != null) {
                // If the string filter has valid search terms, take the field values
                // and add them to a long string that can be searched
                if (filter.textTokens.size > 0) {
                    // All field values are joined with "|" and lowercased so each search term can
                    // be matched anywhere in the record. Because of the separator, a term
                    // containing "|" can match across two fields.
                    var values = TextHelper.join2(data.values,"|").lowercase()

                    // If the record's values don't contain all the search terms, don't show it.
                    var showThis = true
                    // Every term must appear in the record for it to show; the loop stops at the
                    // first term that is missing.
                    for (term in filter.textTokens) {
                        if (!(values.contains(term))) {
                            showThis = false
                            break
                        }
                    }

                    if (showThis == false) {
                        continue
                    }
                }

                // If the record doesn't have the correct status and there's a valid
                // status filter, don't show it.
                if (filter.statusFilter != "") {
                    // An empty statusFilter means no status filter is applied. Any other value
                    // must equal the record's status exactly.
                    if (data["status"] != filter.statusFilter) {
                        continue
                    }
                }
            }

            visibleIds.add(id)
        }

        // On phone layouts the cells are navigation cells; on tablets they're plain.
        var cellType = ListItem.ItemType.plain
        if (app.mainView.isLargeScreen() == false) {
            cellType = ListItem.ItemType.navigation
        }

        for (id in visibleIds) {
            // The record is read again rather than kept from the first loop, and it is skipped if
            // it has since gone missing.
            var data = db.getRecord(TableName.practiceGoals,id)
            if (data == null) {
                continue
            }

            // It will add a status name lookup and label if the status field has a valid value.
            var labels = mutableListOf<String>()

            // This relies on every goal record having "status", "name" and "notes" keys; a missing
            // key throws here or below.
            if (data["status"]!!.count() > 0) {
                var label = db.getRecordField(TableName.practiceStatuses,data["status"]!!,"name")
                labels.add(label)
            }


            // Create the goal record cells
            var cell = ListItem(id)
            cell.type = cellType
            cell.title = data["name"]!!
            cell.subtitle = TextHelper.join2(labels," - ")
            cell.onClick = ::edit
            cell.clickable = true
            // A cell shows as checked only when its status id is "1", regardless of the status
            // filter.
            cell.checked = data["status"] == "1"
            cell.notes = data["notes"]!!
            addCell(lastSectionIndex(), cell)
        }

        // Update the title once the activity gets to it, if the view still exists.
        app.runOnActivityThread(activity) {
            // The title is updated only if the fragment's view still exists when this runs, so a
            // screen torn down during the load is not touched.
            if (view != null) {
                updateTitle()
            }
        }
    }

    /**
     * Open the view screen for the selected goal.
     */
    override fun edit(id: String) {
        var app = App.instance

        // On tablets an open GoalEditor in the detail pane is reused; otherwise a new one is
        // pushed.
        if (app.mainView.isLargeScreen() && app.detailViewController is GoalEditor) {
            // If this is a tablet, and there's already a GoalEditor in the detail view,
            // then update that instead of creating a new one.
            var editor = app.detailViewController as GoalEditor
            reuseEditor(id,editor)
        } else {
            var viewScreen = GoalEditor()
            openEditor(id,viewScreen)
        }
    }

    override fun updateTitle() {
        var title = this.context.getString(TextHelper.localizeHeading(this.context,R.string.GOALS))
        setScreenTitle(title)
    }

    override fun completePicking() {
        // Do nothing until the filter controller has its sections.
        if (this.filterFragment?.getSections() == null) {
            return
        }

        super.completePicking()
        reload(true, true)
    }
}
