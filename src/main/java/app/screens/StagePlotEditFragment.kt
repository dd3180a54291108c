/*
 * Edits one stage-plot record: it builds a table of the record's name, projects, users, favorite
 * and active flags and, once the record exists, its ordered attached notes, then checks and writes
 * those fields back to the database. completePicking loads projects, users and note IDs from the
 * record into fragment state and reloads the table. Edits set saveNeeded, and resetEditor
 * validates and persists them. The notes list must stay index-aligned with the rows of the notes
 * section, so moves, removals and picks update both. Email and export both serialize through
 * toJson; export results return through onActivityResult to saveExport.
 */
package app.screens

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.content.FileProvider
import android.util.Log
import android.widget.Toast
import app.base.InputDialogFragment
import app.table.ItemEditFragment
import app.table.SectionData
import app.table.TableIndex
import app.util.LayoutUtils
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore.TableName
import com.lanritor.bandhelper.superclasses.ListItem
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class StagePlotEditFragment: ItemEditFragment()
{

    /**
     * Raw "items" field captured by onCopyClicked; resetEditor writes it into the duplicate record
     * when edited is set.
     */
    private var itemsText = ""
    /**
     * Ordered note record IDs, split from the comma-joined "notes" field in completePicking and
     * joined back in resetEditor; entry i corresponds to row i of the notes section.
     */
    private var notes = arrayListOf<String>()
    /**
     * Nullable view over itemId: reading returns itemId, and assigning null stores an empty string
     * instead.
     */
    private var id: String?
        @JvmName("getRecordId") get() = itemId
        @JvmName("setRecordId") set(value) { itemId = value ?: "" }

    //------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // Turns on the base editor's copy, email and export actions for stage plots.
        setCopyEnabled(true)
        emailEnabled = true
        exportEnabled = true
    }

    //------------------------------------------
    override fun updateTitle()
    {
        // A new record has no stored name yet, so a fixed title is shown instead of a database
        // lookup.
        if (isNew) {
            setPickerTitle(context.getString(R.string.NEW_STAGE_PLOT))
        }
        else {
            val setlistName = App.instance.database.getRecordField(
                    TableName.stagePlots,
                    id,
                    "name"
            )
            setPickerTitle(setlistName)
        }
    }

    //------------------------------------------
    override fun onCellMoved(cellId: String, section: Int, fromRow: Int, toSection: Int,
                             toRow: Int)
    {
        // Removing first and then inserting at toRow leaves the note at final index toRow. For
        // example, [a,b,c] moved from 0 to 2 becomes [b,c] and then [b,c,a].
        val notesId = notes.get(fromRow)
        notes.removeAt(fromRow)
        notes.add(toRow, notesId)

        // Mirrors the same move on the cells of the "notes" section so rows and IDs stay aligned.
        moveCell("notes", fromRow, toRow)
        reloadTable(false)

        saveNeeded = true
        updateButtons()
    }

    //------------------------------------------
    override fun removeRow(indexPath: TableIndex)
    {
        val row = indexPath.row
        // The row index is used directly on notes; only note cells are marked deletable, so a
        // removable row is always in the notes section.
        notes.removeAt(row)

        super.removeRow(indexPath)

        saveNeeded = true
        updateButtons()
    }

    //------------------------------------------
    override fun onCellAdded(cellId: String, section: Int, label: String)
    {
        // The add-notes row opens the multi-select note picker; chosen IDs come back through
        // onActivityResult.
        openNotePicker()
    }

    //------------------------------------------
    override fun loadData()
    {
        // The first, untitled section holds the record's own fields; each addCell below targets
        // sectionCount right after the matching addSection.
        addSection(SectionData(""))

        val titleItem = ListItem("name")
        titleItem.type = ListItem.ItemType.textInput
        titleItem.label = context.getString(R.string.NAME)
        titleItem.required = true
        titleItem.capitalization = ListItem.Capitalization.words
        titleItem.value = App.instance.database.getRecordField(
                TableName.stagePlots,
                id,
                "name"
        )
        addCell(sectionCount, titleItem)

        val projectsField = ListItem("projects")
        projectsField.type = ListItem.ItemType.button
        projectsField.label = context.getString(R.string.PROJECTS)
        // selectedProjects and selectedUsers are filled by completePicking before it reloads the
        // table, so these buttons show the working selection rather than the stored fields.
        projectsField.value = formatProjectNames(selectedProjects)
        projectsField.setPickHandler { openProjectPicker(it) }
        projectsField.enabled = true
        addCell(sectionCount, projectsField)

        val usersField = ListItem("users")
        usersField.type = ListItem.ItemType.button
        usersField.label = context.getString(R.string.USERS)
        usersField.value = formatUserNames(selectedUsers)
        usersField.setPickHandler { openUserPicker(it) }
        usersField.enabled = true
        addCell(sectionCount, usersField)

        val favoriteField = ListItem("favorite")
        favoriteField.type = ListItem.ItemType.switchInput
        favoriteField.label = context.getString(R.string.FAVORITE)
        val favorite = App.instance.database.getRecordField(
                TableName.stagePlots,
                id,
                "favorite"
        )
        favoriteField.value = favorite
        addCell(sectionCount, favoriteField)

        val activeField = ListItem("active")
        activeField.type = ListItem.ItemType.switchInput
        activeField.label = context.getString(R.string.ACTIVE)
        // A new record defaults to active; favorite is read even for a new record.
        var active = "1"
        if (!isNew) {
            active = App.instance.database.getRecordField(
                    TableName.stagePlots,
                    id,
                    "active"
            )
        }
        activeField.value = active
        addCell(sectionCount, activeField)

        // A new record gets only a Continue button; the notes section appears only for an existing
        // record, because resetEditor writes notes only when the record is not new.
        if (isNew) {
            addSection(SectionData("continue"))

            val continueButton = ListItem("continue")
            continueButton.type = ListItem.ItemType.cellButton
            continueButton.label = context.getString(R.string.BUTTON_CONTINUE)
            continueButton.setPickHandler { saveFromCellButton(it) }
            continueButton.enabled = true
            addCell(sectionCount, continueButton)
        }
        else {
            val notesSection = SectionData("notes")
            notesSection.footer = context.getString(R.string.NOTES)
            addSection(notesSection)

            // Each saved note becomes a draggable, deletable row labelled with the note's text;
            // its checkmark follows the note's own "active" field as read by isTruthy.
            for ((count, note) in notes.withIndex()) {
                val notesField = ListItem("note_$count")
                notesField.type = ListItem.ItemType.plain
                notesField.label = App.instance.database.getRecordField(
                        TableName.notes,
                        note,
                        "text"
                )
                notesField.deletable = true
                notesField.draggable = true
                notesField.checked = TextHelper.helpers.isTruthy(App.instance.database.getRecordField(
                        TableName.notes,
                        note,
                        "active"
                ))

                addCell(sectionCount, notesField)
            }

            val addNotesButton = ListItem("add_note")
            addNotesButton.type = ListItem.ItemType.plain
            addNotesButton.label = context.getString(R.string.ADD_NOTES)
            // Marked as the add row, so tapping it reaches onCellAdded rather than a pick handler.
            addNotesButton.addItem = true

            addCell(sectionCount, addNotesButton)
        }
    }

    //------------------------------------------
    override fun onCopyClicked()
    {
        // The items JSON is read before copyItem so that resetEditor can write it into the
        // duplicate, which starts from a cleared id.
        itemsText = App.instance.database.getRecordField(
                TableName.stagePlots,
                id,
                "items"
        )

        copyItem(TableName.stagePlots)
    }

    //------------------------------------------
    override fun resetEditor(): Boolean
    {
        // Returns true when the editor may be left and false when a validation dialog was shown;
        // with no pending changes it writes nothing.
        if (!saveNeeded) return true

        // Checks run in a fixed order (empty name, no projects, duplicate name), and the first
        // failure shows a single OK dialog and aborts the save.
        if (getEditTextValue("name").isEmpty()) {
            val alert = InputDialogFragment()

            val args = Bundle()
            args.putString("title", "")
            var message = context.getString(R.string.VALIDATE_NAME)
            message = String.format(message,
                    TextHelper.helpers.toLowerCaseLocale(context.getString(R.string.STAGE_PLOT)))
            args.putString("message", message)
            args.putString("button1Text", context.getString(R.string.BUTTON_OK))
            alert.arguments = args
            alert.setTargetFragment(this, 0)
            alert.show(fragmentManager, "validateName")

            return false
        }

        if (selectedProjects.isEmpty())
        {
            val alert = InputDialogFragment()

            val args = Bundle()
            args.putString("title", "")
            var message = context.getString(R.string.VALIDATE_PROJECTS)
            message = String.format(
                    message,
                    TextHelper.helpers.toLowerCaseLocale(context.getString(R.string.STAGE_PLOT))
            )
            args.putString("message", message)
            args.putString("button1Text", context.getString(R.string.BUTTON_OK))
            alert.arguments = args
            alert.setTargetFragment(this, 0)
            alert.show(fragmentManager, "validateProjects")

            return false
        }

        val name = getEditTextValue("name")
        // For a new record the stored name counts as "", so any entered name goes through the
        // duplicate check.
        val currentName = if (!isNew) {
            App.instance.database.getRecordField(
                    TableName.stagePlots,
                    id,
                    "name"
            )
        }
        else {
            ""
        }

        // The lookup is skipped when the name is unchanged; otherwise a non-empty ID from
        // findIdExcluding means another stage plot already has this name.
        if (name != currentName && App.instance.database.findIdExcluding(
                TableName.stagePlots,
                "name",
                name,
                true,
                id
        ) != "")
        {
            val alert = InputDialogFragment()

            val args = Bundle()
            args.putString("title", "")
            var message = context.getString(R.string.VALIDATE_NAME_DUPLICATE)
            message = String.format(message,
                    TextHelper.helpers.toLowerCaseLocale(context.getString(R.string.STAGE_PLOT)),
                    name)
            args.putString("message", message)
            args.putString("button1Text", context.getString(R.string.BUTTON_OK))
            alert.arguments = args
            alert.setTargetFragment(this, 0)
            alert.show(fragmentManager, "validateName")

            return false
        }

        // A copy clears the record ID, so the first writeField gets an empty id and its returned
        // ID is used for every later write.
        if (edited)
        {
            id = null
        }

        val app = App.instance
        id = app.database.writeField(
                TableName.stagePlots,
                id,
                "name",
                getEditTextValue("name")
        )
        app.database.writeField(
                TableName.stagePlots,
                id,
                "projects",
                selectedProjects
        )
        // When the selection covers at least as many users as are active in the chosen projects,
        // it is stored as "" to mean all users. For example, 3 active and 3 selected stores "",
        // while 2 selected stores the list as is. completePicking expands "" back to the full
        // list.
        val activeUsers = app.findActiveUsers(selectedProjects)
        val userArray = TextHelper.helpers.split(selectedUsers, ",")
        val userString = if (userArray.size >= activeUsers.size) "" else selectedUsers
        app.database.writeField(
                TableName.stagePlots,
                id,
                "users",
                userString
        )

        // A new record starts with empty items and notes fields.
        if (isNew) {
            app.database.writeField(
                    TableName.stagePlots,
                    id,
                    "items",
                    ""
            )
            app.database.writeField(
                    TableName.stagePlots,
                    id,
                    "notes",
                    ""
            )
        }

        app.database.writeField(
                TableName.stagePlots,
                id,
                "favorite",
                getSwitchString("favorite")
        )
        app.database.writeField(
                TableName.stagePlots,
                id,
                "active",
                getSwitchString("active")
        )

        // addedUser is recorded only when a record is created, which includes a copy.
        if (isNew || edited) {
            app.database.writeField(
                    TableName.stagePlots,
                    id,
                    "addedUser",
                    app.selectedUser
            )
        }

        // Only an existing record persists the edited note order; a new record already received ""
        // above.
        if (!isNew) {
            app.database.writeField(
                    TableName.stagePlots,
                    id,
                    "notes",
                    TextHelper.helpers.join(notes, ",")
            )
        }

        // Carries the items captured in onCopyClicked into the duplicate.
        if (edited) {
            app.database.writeField(
                    TableName.stagePlots,
                    id,
                    "items",
                    itemsText
            )
        }

        // If the stage plot list page is open, it is pointed at the written ID and refreshed.
        if (isNew || edited) {
            val stagePlotsView = app.findPage(requireActivity(), StagePlotFragment2::class.java)
                    as StagePlotFragment2?
            stagePlotsView?.name = id
            stagePlotsView?.completePicking()
        }

        // Saves and syncs once, after all field writes.
        app.saveAndSync(true, true)

        // For a new record the editor is repopulated through completePicking, reloading from the
        // record that was just written.
        if (isNew) {
            super.resetEditor()
            completePicking()
        }
        else {
            super.resetEditor()
        }

        return true
    }

    //------------------------------------------
    override fun deleteItem()
    {
        // A new or copied record was never stored under its own ID, so only the base cleanup runs.
        // A stored record is removed and synced first, and then the screen pops one fragment in
        // split view or two otherwise.
        if (isNew || edited) {
            super.deleteItem()
        }
        else {
            val app = App.instance
            app.database.removeRecord(
                    TableName.stagePlots,
                    id
            )
            app.saveAndSync(true, true)

            super.deleteItem()

            val popTo = if (app.mainView.isSplitView) 1 else 2
            app.popFragments(activity, popTo, true)
        }
    }

    //------------------------------------------
    override fun onDeleteClicked()
    {
        // Confirmation is skipped only for a new or copied record with no pending changes;
        // otherwise a delete/cancel dialog is shown, tagged with the confirmDelete request code.
        if ((isNew || edited) && !saveNeeded) {
            super.deleteItem()
        }
        else {
            val alert = InputDialogFragment()

            val args = Bundle()
            args.putString(
                    "title",
                    context.getString(R.string.DELETE_STAGE_PLOT)
            )
            args.putString(
                    "message",
                    context.getString(
                            R.string.CONFIRM_DELETE_STAGE_PLOT
                    )
            )
            args.putString(
                    "button1Text",
                    context.getString(R.string.BUTTON_DELETE)
            )
            args.putString(
                    "button2Text",
                    context.getString(R.string.BUTTON_CANCEL)
            )
            alert.arguments = args
            alert.setTargetFragment(this, LayoutUtils.toUnsignedShort(R.id.confirmDelete))
            alert.show(fragmentManager, "confirmDelete")
        }
    }

    //------------------------------------------
    override fun onEmailClicked()
    {
        // Stops here unless requestPermissionIfNeeded reports that write access is available.
        if (!activity.requestPermissionIfNeeded(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                LayoutUtils.toUnsignedShort(R.id.permissionsWriteFiles)
            )) return

        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "message/rfc822"

        // The subject is the entered name followed by the lower-cased stage plot label, for
        // example "Main Stage stage plot".
        val emailSubject = String.format(
                "%s %s",
                getEditTextValue("name"),
                TextHelper.helpers.toLowerCaseLocale(context.getString(R.string.STAGE_PLOT))
        )
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject)
        val emailTagline = context.getString(R.string.EMAIL_STAGE_PLOT_TAGLINE)
        val app = App.instance
        val emailBody = String.format(
                emailTagline,
                app.bandName,
                app.platformName
        )
        shareIntent.putExtra(Intent.EXTRA_TEXT, emailBody)

        val json = toJson()
        // "/" becomes "-" and "?" is dropped from the name before it is used for the temporary
        // attachment.
        val filename = getEditTextValue("name")
                .replace("/", "-")
                .replace("?", "")
        saveTempFile(json.toByteArray(), filename, "stageplot.txt")
        // With no temporary path there is nothing to attach, so no email is started.
        val filePath = savedTempPath
                ?: return
        // The authority "<package>.provider" must match the FileProvider declared for the app, or
        // getUriForFile throws.
        val fileUri = FileProvider.getUriForFile(
                app,
                "${app.packageName}.provider",
                File(filePath)
        )
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
        startActivity(Intent.createChooser(shareIntent, null))
    }

    //------------------------------------------
    override fun onExportClicked()
    {
        // Pending edits are saved first, and export is abandoned if validation fails.
        if (!this.resetEditor()) return

        // On KitKat and later, unless the old-picker setting is truthy, the system
        // document-creation screen is used; otherwise the in-app directory browser is used.
        // onActivityResult repeats this test to read the matching result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                !TextHelper.helpers.isTruthy(App.instance.getSetting("useOldFilePicker"))) {
            var filename = getEditTextValue("name")

            // Characters that are unsafe in file names are each replaced with "_", so "Main:
            // Stage/Left" becomes "Main_ Stage_Left.stageplot".
            val invalidCharacters = Regex(".*[\\/\\\\:\\|\\?\\*<>].*")
            if (invalidCharacters.matches(filename)) {
                val replace = Regex("[\\/\\\\:\\|\\?\\*<>]")
                filename = replace.replace(filename, "_")
            }
            filename += ".stageplot"

            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TITLE, filename)

            startActivityForResult(intent, LayoutUtils.toUnsignedShort(R.id.documentDirectoryPicker))
        }
        else {
            // The browser starts at the last export directory, which saveExport stores.
            val picker = FileBrowserFragment()
            picker.windowTitle = R.string.SELECT_DIRECTORY
            picker.directoriesOnly = true
            val app = App.instance
            val exportPath = app.getSetting("exportPath")
            picker.currentPath = exportPath
            app.openPopup(
                    this,
                    picker,
                    R.id.popupSizeSmall,
                    LayoutUtils.toUnsignedShort(R.id.documentDirectoryPicker)
            )
        }
    }

    //------------------------------------------
    override fun formatUserNames(users: String): String
    {
        // Displays "All" when the selection is at least as large as the active user set of the
        // chosen projects; for example, 4 active and 4 selected shows "All".
        val activeUsers = App.instance.findActiveUsers(selectedProjects)
        val userArray = TextHelper.helpers.split(users, ",")

        return if (userArray.size >= activeUsers.size) {
            context.getString(R.string.ALL)
        }
        else {
            super.formatUserNames(users)
        }
    }

    //------------------------------------------
    override fun completePicking()
    {
        // Returns while there are unsaved changes so that reloading from the database does not
        // overwrite them.
        if (saveNeeded) return

        super.completePicking()

        val app = App.instance
        // Working selections come from the stored record; a new record instead takes the currently
        // selected project.
        selectedProjects = app.database.getRecordField(
                TableName.stagePlots,
                id,
                "projects"
        )
        selectedUsers = app.database.getRecordField(
                TableName.stagePlots,
                id,
                "users"
        )

        if (isNew) {
            selectedProjects = app.selectedProject
        }

        // An empty stored users field means all users, so it is expanded to every active user of
        // the selected projects.
        if (selectedUsers == "") {
            val activeUsers = app.findActiveUsers(selectedProjects)
            selectedUsers = TextHelper.helpers.join(activeUsers, ",")
        }

        val notesString = app.database.getRecordField(
                TableName.stagePlots,
                id,
                "notes"
        )
        // Note order is taken from the stored comma-joined field and must match the rows that
        // loadData builds.
        notes = TextHelper.helpers.split(notesString, ",")

        // The loading and editable flags are set before reloadTable(true), then the title is
        // refreshed for the now-loaded record.
        loading = true
        editable = true
        reloadTable(true)
        updateTitle()
    }

    //------------------------------------------
    override fun onFieldChanged(sender: Any)
    {
        // Any field edit marks the record dirty, which both enables saving and blocks
        // completePicking from reloading.
        saveNeeded = true
        updateButtons()
    }

    //------------------------------------------
    override fun onUsersPicked(usersPicked: ArrayList<String>)
    {
        super.onUsersPicked(usersPicked)

        // An empty pick is treated as all users, so the full active list is substituted and the
        // button label is updated.
        if (selectedUsers == "") {
            selectedUsers = TextHelper.helpers.join(
                    App.instance.findActiveUsers(selectedProjects),
                    ","
            )
            updateFieldValue("users", formatUserNames(selectedUsers))
        }
    }

    //------------------------------------------
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?)
    {
        when {

            // The note picker reports success with result code 1; any other code leaves notes
            // unchanged.
            requestCode == LayoutUtils.toUnsignedShort(R.id.notePicker) && resultCode == 1 -> {
                val notesPicked = resultData?.getStringArrayListExtra("itemsPicked")
                if (notesPicked != null) {
                    addPickedNotes(notesPicked)
                }
            }

            // The export picker accepts any non-zero result code, and the version and setting test
            // chooses whether a document URI or a directory path is read.
            requestCode == LayoutUtils.toUnsignedShort(R.id.documentDirectoryPicker) && resultCode != 0 -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                        !TextHelper.helpers.isTruthy(App.instance.getSetting("useOldFilePicker"))) {
                    val uri = resultData?.data
                    if (uri != null) {
                        saveExport(null, uri)
                    }
                }
                else {
                    val directoryPicked = resultData?.getStringExtra("directoryPicked")
                    if (directoryPicked != null) {
                        saveExport(directoryPicked, null)
                    }
                }
            }

            else -> super.onActivityResult(requestCode, resultCode, resultData)
        }
    }

    //------------------------------------------
    fun toJson(): String
    {
        // Returns "" when the record cannot be found.
        val database = App.instance.database
        val stagePlot = database.getRecord(
                TableName.stagePlots,
                id
        )
                ?: return ""

        // Starts from every stored field, then replaces or removes specific keys below.
        var output: HashMap<String, Any?> = hashMapOf()

        for (key in stagePlot.keys) {
            output[key] = stagePlot[key]
        }

        var items = arrayListOf<String>()
        // items is stored as a JSON array of strings; an empty or unparsable value exports as an
        // empty list.
        var itemsString = stagePlot["items"] as String?
        if (itemsString != "") {
            try {
                items = ObjectMapper().readValue(
                        itemsString,
                        object :
                                TypeReference<ArrayList<String>>() {}
                )
            }
            catch (e: Exception) {
                Log.e("laodStagePlot", "error unserializing data: $e")
                e.printStackTrace()
            }
        }
        output["items"] = items

        var notesText = stagePlot["notes"] as String?
        val notesArray = TextHelper.helpers.split(notesText, ",")
        val notes = App.instance.database.getColumnForKeys(
                TableName.notes,
                "text",
                notesArray
        )
        output["notes"] = notes

        // items that start with "user" refer to a user record; export their display names
        var userNames = hashMapOf<String, CharSequence>()
        for (item in items) {
            // Only the first comma-separated part of each item is checked. For example,
            // "user12,..." is exported under key "12" with that user's name, or with the username
            // if the name is empty.
            val itemParts = TextHelper.helpers.split(item, ",")
            if (itemParts.size > 0) {
                val userID = itemParts[0]
                if (userID.startsWith("user")) {
                    val user = userID.replace("user", "")
                    var name = App.instance.database.getRecordField(TableName.users, user, "name")
                    if (name.isEmpty()) {
                        name = App.instance.database.getRecordField(TableName.users, user, "username")
                    }
                    userNames[user] = name
                }
            }
        }
        output["users"] = userNames

        // Record-internal fields are dropped from the export.
        output.remove("ID")
        output.remove("account")
        output.remove("projects")
        output.remove("added")
        output.remove("active")

        var json = ""
        try {
            json = ObjectMapper().writeValueAsString(output)
        }
        catch (e: Exception) {
            // On failure the method returns "", so callers write or attach an empty file.
            Log.e("Database", "error serializing stagePlot: $e")
            e.printStackTrace()
        }

        return json
    }

    //------------------------------------------
    fun saveExport(directory: String?, uri: Uri?)
    {
        val app = App.instance

        val json = toJson()
        if (directory != null) {
            // The chosen directory is saved and committed, and the path is then built from that
            // setting, so the next export starts there.
            app.putSetting("exportPath", directory)
            app.commitEdits()

            val filename = getEditTextValue("name")
            val invalidCharacters = Regex(".*[\\/\\\\:\\|\\?\\*<>].*")
            val finalName = if (invalidCharacters.matches(filename)) {
                val replace = Regex("[\\/\\\\:\\|\\?\\*<>]")
                replace.replace(filename, "_")
            } else {
                filename
            }
            // The name is cleaned with the same character set as onExportClicked, so "A/B" is
            // written as "A_B.stageplot".
            val path = "${app.getSetting("exportPath")}${File.separator}$finalName.stageplot"

            try {
                // Opening with append set to false overwrites any existing file of the same name.
                val file = FileOutputStream(path, false)
                file.write(json.toByteArray())
                file.close()
            }
            catch (e: IOException) {
                // A failed write logs and returns before the confirmation toast.
                Log.e("exportContinue", "export failed: $e")

                return
            }
        }
        else if (uri != null) {
            app.writeBytesToUri(json.toByteArray(), uri)
        }

        // The toast is shown after a URI write, after a successful file write, or when neither
        // target was given.
        var message = context.getString(R.string.CONFIRM_SHARE_SAVE)
        message = String.format(message,
                TextHelper.helpers.toLowerCaseLocale(context.getString(R.string.STAGE_PLOT)))
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    //------------------------------------------
    fun addPickedNotes(notesPicked: ArrayList<String>)
    {
        // Each picked ID is appended to notes and gets a matching deletable, draggable row at the
        // end of the last section.
        if (notesPicked.size > 0) {
            indexOfSection("notes")

            for (note in notesPicked) {
                notes.add(note)

                val label = App.instance.database.getRecordField(
                        TableName.notes,
                        note,
                        "text"
                )
                val notesField = ListItem("note_${notes.size}")
                notesField.type = ListItem.ItemType.plain
                notesField.label = label
                notesField.deletable = true
                notesField.draggable = true
                addCell(sectionCount, notesField)
            }
        }

        // Changes are marked pending even when the pick was empty.
        saveNeeded = true
        updateButtons()
        reloadTable(false)
    }

    //------------------------------------------
    fun openNotePicker()
    {
        val picker = NotePickerFragment()
        picker.table = TableName.stagePlots
        // The picker receives a separate list containing the current notes, so changes the picker
        // makes to its own list do not alter notes.
        picker.setAllItems(ArrayList(notes))
        picker.setMultipleSelect(true)
        picker.setRestoring(false)
        // The picker title is the raw comma-joined project selection.
        picker.title = selectedProjects

        App.instance.openPopup(
                this,
                picker,
                R.id.popupSizeSmall,
                LayoutUtils.toUnsignedShort(R.id.notePicker)
        )
    }

}
