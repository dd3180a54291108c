package app.screens

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import app.base.InputDialogFragment
import app.table.PickerFragment
import app.table.SectionData
import app.util.DefaultValueMap
import app.util.FormatHelper
import app.util.TextHelper
import app.util.utils
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.helpers.BandDataStore.TableName
import com.lanritor.bandhelper.subclasses.ALPopup
import com.lanritor.bandhelper.superclasses.ListItem
import java.io.File
import java.util.Date
import java.util.Locale

/**
 * A by-file browser; lists all local files, and lets the user choose which ones to import.
 */

class FileBrowserFragment : PickerFragment() {

    // are we picking a directory rather than files?
    var directoriesOnly = false

    //  a list of suffixes of allowed formats (based on extension)
    var allowedFormats : List<String> = emptyList()

    // the current path being shown on screen
    lateinit var currentPath : String

    // holds the chosen directory
    var pickedDirectory = ""

    // the import button in the menu bar
    lateinit var importButton : MenuItem

    // should we show a "up a level" button?
    var showUpButton = true

    // can you select folders to import?
    var directoriesSelectable = true

    // a string resource pointing to the title to use when displaying
    var windowTitle = 0

    // should files already imported into an account be listed too?
    var showFiles = false

    //////////////////////////////////////////////////////////////////////////////
    // LIFECYCLE
    //////////////////////////////////////////////////////////////////////////////

    //-------------
    // the user committed to opening the fragment so set everything up
    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)

        // do we have permission to read files?
        if (!App.instance.getCurrentFragment()!!.activity.requestPermissionIfNeeded(Manifest.permission.READ_EXTERNAL_STORAGE, utils.toUnsignedShort(R.id.permissionsReadFiles))) {
            // The permission request does not stop this method, so the setup below still runs
            // after cancel() when permission is missing.
            cancel()
        }

        // fall back to the external storage root if the current path is unusable
        if (currentPath.isNullOrEmpty() || !File(currentPath).exists()) {
            // A path that is empty or no longer exists falls back to the external storage root, so
            // the list always starts from a real directory.
            currentPath = Environment.getExternalStorageDirectory().toString()
        }

        // determine the type of files to list (pdf or recordings, or both)
        val showRecordings = allowedFormats.contains("mp3") || allowedFormats.contains("mid")
        val tabledata = when {
            // Allowing both pdf and mp3 selects the combined files table; a list with only mp3 or
            // mid goes to recordings, and anything else to documents.
            allowedFormats.contains("pdf") && allowedFormats.contains("mp3") -> TableName.files
            showRecordings -> TableName.recordings
            else -> TableName.documents
        }

        // look to see which files were imported from our datastore
        val helper = BandDataStore(this.context)
        // The accounts are read as one comma-separated string, and every account's data store is
        // opened in turn so items imported under any account are excluded.
        val accountsString = App.instance.appData.getString("accounts", "")
        val accountsList = TextHelper.split(accountsString, ",")
        for (account in accountsList) {
            if (showFiles) break
            helper.open(account)
            for (key in helper.getTableData(tabledata).keys) {
                // Each entry is built as "name - key.format", the same shape that populateList
                // compares file names against through allItems.
                val file = helper.getRecordField(tabledata, key, "name") +
                    " - " +
                    key +
                    "." +
                    helper.getRecordField(tabledata, key, "format")
                // Only this table skips entries already in restoredItems; the related tables below
                // are added without that check.
                if (!restoredItems.contains(file)) allItems.add(file)
            }
            // The tables that share files with the chosen one are also scanned, so a file imported
            // through another table is hidden as well.
            if (tabledata == TableName.documents || tabledata == TableName.recordings) {
                for (key in helper.getTableData(TableName.files).keys) {
                    val file = helper.getRecordField(TableName.files, key, "name") +
                        " - " +
                        key +
                        "." +
                        helper.getRecordField(TableName.files, key, "format")
                    allItems.add(file)
                }
            } else if (tabledata == TableName.files) {
                for (key in helper.getTableData(TableName.documents).keys) {
                    val file = helper.getRecordField(TableName.documents, key, "name") +
                        " - " +
                        key +
                        "." +
                        helper.getRecordField(TableName.documents, key, "format")
                    allItems.add(file)
                }
                for (key in helper.getTableData(TableName.recordings).keys) {
                    val file = helper.getRecordField(TableName.recordings, key, "name") +
                        " - " +
                        key +
                        "." +
                        helper.getRecordField(TableName.recordings, key, "format")
                    allItems.add(file)
                }
            }
        }

        // open the sort/filter fragment
        val filterFragment = DocumentFilterFragment()
        // Only the recordings table sets a query on the filter fragment; documents and files use
        // its default.
        if (tabledata == TableName.recordings) filterFragment.query = "recordings"
        setFilterFragment(filterFragment)

        // use an options menu
        setHasOptionsMenu(true)

    }

    //------------
    // show the import button, and set its style to match the other buttons
    override fun onCreateOptionsMenu(menu : Menu, inflater : MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        importButton = menu.findItem(R.id.import_button)
        utils.tintMenuIcon(this.context, importButton, App.instance.span)
        importButton.isVisible = true
        // Save is shown only when several items can be picked or a directory is being chosen,
        // since a single file pick has no separate confirm step.
        menu.findItem(R.id.save_button).isVisible = isMultipleSelect() || directoriesOnly
        if (directoriesOnly) menu.findItem(R.id.search_button).isVisible = false
        addItem?.isVisible = false
    }

    //////////////////////////////////////////////////////////////////////////////
    // METHODS
    //////////////////////////////////////////////////////////////////////////////

    //-------------
    // show an error message if we're not permitted to go to an operatign system directory
    fun canListDirectory(path : String) : Boolean {
        // listFiles() returns null for a directory the app cannot read, which is the signal to
        // show the message and refuse to navigate.
        return if (File(path).listFiles() != null) {
            true
        } else {
            val dialog = InputDialogFragment()
            val args = Bundle()
            args.putString("title", "")
            args.putString("message", "Android does not allow browsing $path")
            args.putString("button1Text", this.context.getString(R.string.BUTTON_OK))
            dialog.arguments = args
            dialog.setTargetFragment(this, 0)
            dialog.show(parentFragmentManager, "checkDirectoryFailed")
            false
        }
    }

    //-------------
    // go down a directory
    fun navigateDirectory(path : String) {
        // The table is reloaded even when navigation is refused, so the screen always refreshes
        // after a tap.
        if (canListDirectory(path)) currentPath = path
        reloadTable(true)
    }

    //-------------
    // go up a directory
    fun navigateUp(cellId : String) {
        val path = TextHelper.getFirstPathSegmentOrEmpty(currentPath)
        if (canListDirectory(path)) currentPath = path
        // Going up from a top-level path can leave an empty string, which is turned into the root
        // "/".
        if (currentPath == "") currentPath = "/"
        reloadTable(true)
    }

    //-------------
    // add this item to the list, and update the interface
    fun selectFile(path : String) {
        // Imports (the import browser and the song, layout and stage plot titles) keep the full
        // path; every other title stores the path without its first segment.
        val pathToAdd = when (windowTitle) {
            R.string.IMPORT_SONG, R.string.IMPORT_LAYOUT, R.string.IMPORT_STAGE_PLOT, R.string.BUTTON_IMPORT_FILE -> path
            else -> TextHelper.stripFirstSegment(path)
        }
        super.togglePick(pathToAdd)
    }

    //-------------
    // a file copied in through the system picker is picked like a tapped file
    fun onFileCopied(path : String) {
        selectFile(path)
    }

    //////////////////////////////////////////////////////////////////////////////
    // OVERRIDES
    //////////////////////////////////////////////////////////////////////////////

    //-------------
    // define the cells and their behaviors
    override fun loadData() {

        // set up the one and only section
        addSection(SectionData(""))

        // show the up cell
        val filter = sortFilter as DocumentFilterFragment?
        if (showUpButton && currentPath != "/" && currentPath != "") {
            val item = ListItem("up")
            item.itemType = ListItem.ItemType.plain
            item.title = this.context.getString(R.string.UP)
            item.setOnClick (this::navigateUp)
            item.isSelectable = true
            addCell(sectionCount, item)
        }

        // get all matching file system items
        val itemTableData = HashMap<String, DefaultValueMap>()
        // An unreadable directory ends the population after the up cell, leaving the list without
        // file rows.
        val files = File(currentPath).listFiles() ?: return

        var idCount = 0
        for (file in files) {

            val path = file.toString()
            val name = TextHelper.stripFirstSegment(path)
            val extension = TextHelper.getFileExtension(path)

            // don't let them pick things that are already imported, or that are the wrong type
            if (allItems.contains(name)) continue
            // Format filtering applies only to files; directories always pass so the user can
            // still navigate into them.
            if (file.isFile && !allowedFormats.contains(extension)) continue

            // if there's a search query, filter out non-matching records
            if (filter != null && filter.words.isNotEmpty()) {
                var found = true
                // The name is lowercased with Locale.ROOT so matching does not depend on the
                // device language; every search word must appear for the row to stay.
                val lowercaseName = name.lowercase(Locale.ROOT)
                for (word in filter.words) {
                    if (!lowercaseName.contains(word)) {
                        found = false
                        break
                    }
                }
                if (!found) continue
            }

            // create tableRowData
            val lastModified = File(path).lastModified()
            val date = Date(lastModified)
            val dateString = FormatHelper.formatSqlDateTime(date, true)
            val dateFormatted = FormatHelper.formatDate(date, true)
            // Record ids are counting strings starting at "1" and serve as keys into both
            // itemTableData and the temp table.
            idCount ++
            val recordId = idCount.toString()
            val tableRowData = DefaultValueMap()
            tableRowData["path"] = path
            tableRowData["name"] = name
            tableRowData["format"] = extension
            tableRowData["date"] = dateString
            tableRowData["dateFormatted"] = dateFormatted
            tableRowData["isFile"] = if (file.isFile) "1" else "0"

            // add in to local record list
            itemTableData[recordId] = tableRowData

        }

        // put that tree of values into the database
        val helper = App.instance.database
        // The rows are written to a temp table so the database can do the sorting; the ids it
        // returns are then looked up again in itemTableData.
        helper.putTempTable(itemTableData)

        // sort the data by the chosen key, name by default
        val sort = filter?.currentSortKey ?: "name"
        // Sort direction "2" means descending; any other value, or no filter, sorts ascending.
        val reverse = filter?.currentSortDirection == "2"
        val docEntries = helper.listIds(TableName.temp, sort, false, reverse)

        // if there were no files, show the add screen
        if (idCount == 0) onAddClicked()

        // group long lists, unless picking a directory
        grouped = docEntries.size > 25 && !directoriesOnly

        // finally add them to the screen in order
        var groupName = ""
        for (id in docEntries) {
            val tableRow = itemTableData[id] ?: continue
            val path = tableRow["path"]!!
            val isFile = TextHelper.isTruthy(tableRow["isFile"]!!)
            val isSelected = pickedItems.contains(path)
            // Files are selectable unless only directories are wanted; directories are selectable
            // only when directoriesSelectable is set.
            val isSelectable = (isFile && !directoriesOnly) || (!isFile && directoriesSelectable)
            var isEnabled = isSelectable
            for (item in restoredItems) {
                // A row is disabled when its path contains any restored item, so even partial path
                // matches grey it out.
                if (path.contains(item)) {
                    isEnabled = false
                    break
                }
            }

            // set up grouping keys, if grouping is enabled
            if (grouped) {
                // the group name is the format or a date range, depending on the sort key
                if (sortFilter?.currentSortKey == "format") {
                    groupName = tableRow["format"]!!.uppercase(Locale.ROOT)
                } else if (filter?.currentSortKey == "date") {
                    // group_key contains an arbitrary date-grouping label
                    val datetime = FormatHelper.parseSqlDate(tableRow["date"]!!, true)
                    // 86400000 is the number of milliseconds in a day; a file modified 36 hours
                    // ago gives a delta of 1.5 and falls under the past-week label.
                    val delta = (Date().time - datetime.time) / 86400000.0f // that's time in days
                    // Groups use 1, 7 and 31 day limits, so a month here means 31 days.
                    groupName = if (delta < 1) this.context.getString(R.string.PAST_DAY)
                        else if (delta < 7) this.context.getString(R.string.PAST_WEEK)
                        else if (delta < 31) this.context.getString(R.string.PAST_MONTH)
                        else this.context.getString(R.string.OLDER)
                }
            }

            // add each row to the view and apply styles
            val item = ListItem(path)
            if (isFile) {
                item.itemType = ListItem.ItemType.plain
                item.title = TextHelper.stripExtension(tableRow["name"]!!)
                item.subtitle = tableRow["format"]!!.uppercase(Locale.ROOT) + " - " + tableRow["dateFormatted"]
                item.setOnClick (this::selectFile)
            } else {
                item.itemType = ListItem.ItemType.navigation
                item.title = tableRow["name"]
                item.setOnClick (this::navigateDirectory)
            }
            item.isChecked = isSelected
            item.isSelectable = isSelectable
            // groupName carries over from the previous row when neither sort key sets it, and
            // stays empty when grouping is off.
            item.sideText = groupName
            item.isEnabled = isEnabled
            addCell(sectionCount, item)

        }

    }

    //--------------
    //functionality of the import button
    override fun onOptionsItemSelected(item : MenuItem) : Boolean {
        return when (item.itemId) {
            R.id.import_button ->
            { openFilePicker() ; true }
            else -> super.onOptionsItemSelected(item)
        }
    }

    //----------
    // open the native file picker for import
    fun openFilePicker() {
        startFilePicker(allowedFormats, "*/*", true, false)
    }

    //----------
    // display the number of items selected in the fragment title
    override fun updateTitle() {
        if (windowTitle == 0) return
        val title = this.context.getString(windowTitle)
        val count = pickedItems.size
        setPickerTitle("$title${if (count > 0) " ($count)" else ""}")
    }

    //--------------
    // only go back once the sort/filter fragment has its sections
    fun onBackPressed() {
        // Back is ignored until the filter fragment has built its sections.
        if (sortFilter?.getSections() == null) return
        activity.onBackPressed()
    }

    //--------------
    // formats the return dict
    override fun confirm() {
        val popup = this.activity as? ALPopup
        val ret = Intent()
        if (directoriesOnly) {
            // In directory mode the result is the directory currently shown, not a picked row.
            pickedDirectory = currentPath
            ret.putExtra("directoryPicked", pickedDirectory)
        } else {
            ret.putExtra("filesPicked", pickedItems)
        }
        popup?.finishWithResult(ret)
    }

}
