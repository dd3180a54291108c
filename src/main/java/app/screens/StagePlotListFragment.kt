/*
 * Lists the stage plot records of the selected project, builds one navigable row for each, and
 * imports stage plot JSON files as new records. loadData reads the sort and filter settings from
 * the filter fragment attached in onCreate, records every stored id in allIds and the ids that
 * pass the filter in visibleIds, then turns the visible records into ListItem rows. Selecting a
 * row, or pressing add, goes through select, which checks the edit-access setting to choose
 * between an editor and a locked viewer. onImportFileRead turns each parsed file into a new
 * record, linking its notes to notes records and its performer links to existing users.
 * onFilesPicked then shows a summary when several files were picked and schedules a reload.
 */
package app.screens

import android.os.Bundle
import android.util.Log
import app.base.InputDialogFragment
import app.table.ButtonTableFragment
import app.table.SectionData
import app.util.DefaultValueMap
import app.util.FormatHelper
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.EditAccess
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.buttons.ToggleButton
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.superclasses.ListItem
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import java.util.Date
import java.util.Locale

class StagePlotListFragment: ButtonTableFragment()
{
    override fun onToggled(toggleButton: ToggleButton)
    {
        // Stores the toggle state as "1" or "0" in the record field named after the button, then
        // saves and syncs.
        App.instance.database.writeField(BandDataStore.TableName.stagePlots, toggleButton.cellId, toggleButton.name, if (toggleButton.isToggled()) "1" else "0")
        App.instance.saveAndSync(true, false)
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        setFilterFragment(FilterFragment4())
    }

    // load the data for this table fragment
    override fun loadData()
    {
        var section = SectionData("")
        addSection(section)
        val filterFragment = tableFragment as? FilterFragment4
        val helpers = TextHelper.helpers
        val db = App.instance.database

        // The last argument is true only when currentSortDirection is "2"; any other value, or no filter
        // fragment, takes the other order.
        val ids = db.listSortedIds(BandDataStore.TableName.stagePlots, filterFragment?.currentSortKey ?: "name", arrayListOf(App.instance.selectedProject), null, false, (filterFragment?.currentSortDirection == "2"))
        // allIds receives every record that exists even if the filter hides it; visibleIds
        // receives only the ids that pass every active filter test.
        allIds.clear()
        visibleIds.clear()
        for (nextId in ids)
        {
            val nextRecord = db.getRecord(BandDataStore.TableName.stagePlots, nextId)
            if (nextRecord == null)
                continue
            allIds.add(nextId)

            if (filterFragment != null)
            {
                // Dates are compared as plain strings, so ordering is only meaningful when the
                // bound and the stored value share one zero-padded format; when either bound is
                // set, a record with no "added" value or an all-zero placeholder date is hidden.
                if (filterFragment.dateAfter != "")
                {
                    val rowDate = nextRecord["added"] as String?
                    if (rowDate.isNullOrEmpty() || rowDate.contains("0000-00-00"))
                        continue
                    // Both bounds are inclusive, since an equal string compares as 0; a stored
                    // value that extends the bound string compares greater, so it passes dateAfter
                    // but fails dateBefore.
                    if (filterFragment.dateAfter.compareTo(rowDate) > 0)
                        continue
                }
                if (filterFragment.dateBefore != "")
                {
                    val rowDate = nextRecord["added"] as String?
                    if (rowDate.isNullOrEmpty() || rowDate.contains("0000-00-00"))
                        continue
                    if (rowDate.compareTo(filterFragment.dateBefore) > 0)
                        continue
                }
                if (filterFragment.userFilter != "")
                {
                    // "users" is a comma-separated id list, and the filter needs an exact match
                    // with one entry.
                    val users = helpers.split(nextRecord["users"] as String?, ",")
                    if (!users.contains(filterFragment.userFilter))
                        continue
                }
                if (filterFragment.searchWords.count() > 0)
                {
                    // check for search words
                    val recordValues = helpers.join2(nextRecord.values, "|").lowercase(Locale.ROOT)

                    var failed = false
                    for (word in filterFragment.searchWords)
                        if (!recordValues.contains(word))
                        {
                            failed = true
                            break
                        }
                    if (failed)
                        continue
                }

                if (filterFragment.isActiveFilter)
                {
                    // The active filter hides records whose "active" value is not truthy.
                    if (!helpers.isTruthy(nextRecord["active"] as String?))
                        continue
                }
            }
            visibleIds.add(nextId)
        }

        // A second pass builds rows for only the visible ids, fetching each record again.
        for (nextId in visibleIds)
        {
            val nextRecord = db.getRecord(BandDataStore.TableName.stagePlots, nextId)
            if (nextRecord == null)
                continue

            // Editing is allowed when the setting equals EditAccess.all, or when it equals
            // EditAccess.addedOnly and the record was added by the selected user; any other
            // setting leaves the row read-only, and then its favorite value is not shown.
            val canEditRecord = (helpers.parseLeadingInt(App.instance.getSetting("editAccess")) == EditAccess.all.ordinal ||
                    (helpers.parseLeadingInt(App.instance.getSetting("editAccess")) == EditAccess.addedOnly.ordinal && nextRecord["addedUser"] == App.instance.selectedUser))

            val nextItem = ListItem(nextId)
            nextItem.itemType = ListItem.ItemType.navigation
            nextItem.title = nextRecord["name"] as String? ?: ""
            nextItem.onSelect = ::select
            nextItem.isSelectable = true
            if (canEditRecord)
            {
                val favorite = helpers.parseLeadingInt(nextRecord["favorite"] as String?)
                nextItem.favorite = favorite
            }
            nextItem.isActive = helpers.isTruthy(nextRecord["active"] as String?)
            addCell(sectionCount, nextItem)
        }

        App.instance.runOnActivityThread(activity, Runnable { updateTitle() })
    }

    override fun onFilesPicked(count: Int)
    {
        // Only imports of more than one file get this count summary; a single import shows its own
        // dialog in onImportFileRead. The dialog is shown after 500 ms and the reload runs after
        // 1000 ms.
        if (pendingCount > 1)
        {
            val confirmDialog = InputDialogFragment()
            val args = Bundle()
            args.putString("title", context.getString(R.string.CONFIRM_STAGE_PLOT_IMPORTED_TITLE))
            args.putString("message", java.lang.String.format(context.getString(R.string.CONFIRM_STAGE_PLOT_IMPORTED_MULTIPLE), count))
            args.putString("button1Text", context.getString(R.string.BUTTON_OK))
            confirmDialog.arguments = args
            confirmDialog.setTargetFragment(this, 0)
            App.instance.timerHandler.postDelayed( { confirmDialog.show(parentFragmentManager, "stagePlotImported") }, 500)
        }
        App.instance.timerHandler.postDelayed( { reload(true) }, 1000)
        App.instance.saveAndSync(true, false)
    }

    override fun onAddPressed()
    {
        // don't want to use the normal method of adding items so jump directly to the first open item function
        select("")
        return
    }

    // detect if this StagePlot can be edited or just viewed
    fun select(cellId: String)
    {
        // A missing record falls back to an empty DefaultValueMap so the access check can still
        // run on its "addedUser" value.
        val nextRecord = App.instance.database.getRecord(BandDataStore.TableName.stagePlots, cellId) ?: DefaultValueMap()
        val helpers = TextHelper.helpers
        val canEditRecord = (helpers.parseLeadingInt(App.instance.getSetting("editAccess")) == EditAccess.all.ordinal ||
                (helpers.parseLeadingInt(App.instance.getSetting("editAccess")) == EditAccess.addedOnly.ordinal && nextRecord["addedUser"] == App.instance.selectedUser))
        if (canEditRecord)
        {
            // The editor gets the id through name, while the viewer gets it through plotId with
            // its inputs locked.
            val nextFragment = StagePlotFragment2()
            nextFragment.name = cellId
            App.instance.showFragment(activity, nextFragment)
        }
        else
        {
            val nextFragment = StagePlotFragment()
            nextFragment.plotId = cellId
            nextFragment.inputsLocked = true
            App.instance.showFragment(activity, nextFragment)
        }
    }

    override fun onImportFileRead(fileName: String, fileText: String)
    {
        var importPlot: HashMap<String, Any>? = null
        try
        {
            // A file that fails to parse as a JSON object is logged and skipped, and nothing is
            // written.
            importPlot = ObjectMapper().readValue(fileText, object : TypeReference<HashMap<String, Any>>() {})
        }
        catch (e: Exception)
        {
            Log.e("StagePlotList", "error unserializing stage plot: " + e)
            e.printStackTrace()
            return
        }

        if (importPlot == null)
            return

        // link each imported note to a notes record
        val notes = importPlot["notes"] as ArrayList<String>
        val noteIds = mutableListOf<String?>()
        val helpers = TextHelper.helpers
        val db = App.instance.database

        for (next in notes)
        {
            // check if a note with the same string value already exists
            var noteId = db.findIdByValue(BandDataStore.TableName.notes, "text", next)
            if (noteId.isNullOrEmpty())
            {
                noteId = db.writeField(BandDataStore.TableName.notes, null, "text", next)
                db.writeField(BandDataStore.TableName.notes, noteId, "projects", App.instance.selectedProject)
                db.writeField(BandDataStore.TableName.notes, noteId, "table", db.toDbTableName(BandDataStore.TableName.stagePlots))
                db.writeField(BandDataStore.TableName.notes, noteId, "active", "1")
            }
            noteIds.add(noteId)
        }

        // The note texts are replaced with their comma-joined note ids before the plot is stored.
        importPlot["notes"] = helpers.join2(noteIds, ",")

        // fix the items performers to link to actual user ids
        val items = importPlot["items"] as ArrayList<String>
        if (items.count() > 0)
        {
            val brokenLinks = ArrayList<String>()

            // The "users" map from old id to name is preferred, and "performers" is the fallback.
            val performerIds: HashMap<String, String> = importPlot["users"] as HashMap<String, String>?
                ?: importPlot["performers"] as HashMap<String, String>
            for (i in 0..(items.count() - 1))
            {
                val itemData = items[i]
                // Each item is a comma-separated string whose first element may be a link such as
                // "performer7". That becomes "user7", and old id "7" is looked up in the map to
                // get a name. The name is matched against user "name", then "username"; a match
                // with id 12 rewrites the item to "user12,…". With no match the item is dropped,
                // and items without a link are kept unchanged.
                val elementData = helpers.split(itemData, ",")
                if (elementData.count() > 0)
                {
                    // if the item is linked to a performer, change the link to match the new id, which could be different
                    var userIndex = elementData[0]
                    if (userIndex.contains("performer"))
                        userIndex = userIndex.replace("performer", "user")
                    if (userIndex.contains("user"))
                    {
                        val oldUserId = userIndex.replace("user", "")
                        val userName = performerIds[oldUserId] ?: ""
                        var newUserId = db.findIdByValue(BandDataStore.TableName.users, "name", userName)
                        if (newUserId.length == 0)
                            newUserId = db.findIdByValue(BandDataStore.TableName.users, "username", userName)
                        if (newUserId.length != 0)
                        {
                            elementData[0] = "user" + newUserId
                            items[i] = helpers.join2(elementData, ",")
                        }
                        else
                            brokenLinks.add(itemData)
                    }
                }
            }
            // Broken items are removed after the loop so that index-based iteration is not
            // disturbed; removeAll matches the original strings, which were added unmodified.
            items.removeAll(brokenLinks)
            var itemData = ""
            if (items.count() > 0)
            {
                try
                {
                    // The remaining items are stored as a JSON array string; an empty list or a
                    // serialization failure stores "".
                    itemData = ObjectMapper().writeValueAsString(items)
                }
                catch (e: Exception)
                {
                    Log.e("StagePlotList", "error serializing data: " + e)
                    e.printStackTrace()
                    itemData = ""
                }
            }
            importPlot["items"] = itemData
        }
        else
            importPlot["items"] = ""

        // writeField with a null id creates the plot record and returns its id, which every later
        // field write uses; the "added" stamp is the import time.
        val plotId = db.writeField(BandDataStore.TableName.stagePlots, null, "name", importPlot["name"] as String?)
        db.writeField(BandDataStore.TableName.stagePlots, plotId, "projects", App.instance.selectedProject)
        db.writeField(BandDataStore.TableName.stagePlots, plotId, "items", importPlot["items"] as String?)
        db.writeField(BandDataStore.TableName.stagePlots, plotId, "notes", importPlot["notes"] as String?)
        db.writeField(BandDataStore.TableName.stagePlots, plotId, "active", "1")
        db.writeField(BandDataStore.TableName.stagePlots, plotId, "added", FormatHelper.formatDate(Date(), true))

        App.instance.saveAndSync(false, false)

        // The single-file confirmation names the imported plot.
        if (pendingCount == 1)
        {
            val confirmDialog = InputDialogFragment()
            val args = Bundle()
            args.putString("title", context.getString(R.string.CONFIRM_STAGE_PLOT_IMPORTED_TITLE))
            args.putString("message", java.lang.String.format(context.getString(R.string.CONFIRM_STAGE_PLOT_IMPORTED), importPlot["name"]))
            args.putString("button1Text", context.getString(R.string.BUTTON_OK))
            confirmDialog.arguments = args
            confirmDialog.setTargetFragment(this, 0)
            App.instance.timerHandler.postDelayed( { confirmDialog.show(parentFragmentManager, "stagePlotImported") }, 500)
        }
    }

    fun exportStagePlot()
    {
        // open the file picker for stage plot files
        startFilePicker(listOf("stageplot"), "text/plain", false, true)
    }

    override fun updateTitle()
    {
        // localizeHeading returns a string resource id, which is then resolved for the title.
        val title = TextHelper.helpers.localizeHeading(context, R.string.STAGE_PLOTS)
        setTitle(context.getString(title))
    }

    override fun completePicking()
    {
        // With no sections, picking is not completed and no reload happens.
        if (tableFragment?.getSections() == null)
            return

        super.completePicking()
        reload(true, true)
        updateTitle()
    }
}
