/*
 * Edits one record of the files table together with the local copy of its file, which lives in the
 * "fileDownloadDirectory" setting folder. completePicking works out which on-disk name the record
 * has, either "name - id.ext" or "name.ext", and stores it in fileName; loadData and the email,
 * print and export actions then use that name. Choosing a file sets fileChosen and saveNeeded.
 * resetEditor checks the form, then renames or replaces the local file and writes every field.
 * manageFile starts a download through the sync manager, and onSyncFinished reloads the record
 * through completePicking.
 */
package app.screens

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.support.v4.content.FileProvider
import android.text.Html
import android.widget.Toast
import app.base.InputDialogFragment
import app.table.ItemEditFragment
import app.table.SectionData
import app.util.FormatHelper
import app.util.HistoryItem
import app.util.LayoutUtils
import app.util.SyncManager
import app.util.TextHelper
import com.lanritor.bandhelper.App.Companion.instance as app
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore.TableName
import com.lanritor.bandhelper.subclasses.ALPopup
import com.lanritor.bandhelper.superclasses.ListItem
import com.google.android.cloudprint.PrintDialog
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Date

class FileEditPopup : ItemEditFragment(), SyncManager.SyncListener {

    /**
     * Set to true only by onFilesPicked; resetEditor then treats fileName as a newly picked file,
     * deleting the old copy and refreshing format, size and date.
     */
    private var fileChosen: Boolean = false
    /**
     * Name of the local file inside the download directory, or "" when no copy was found or
     * chosen; every path here is built as directory + separator + this value.
     */
    private var fileName = ""
    /**
     * When true, deleteItem and manageFile leave the local file on disk.
     */
    private var keepDownloaded = false

    /**
     * Turns on the email, print and export actions for this editor; completePicking later enables
     * or dims their buttons depending on whether a local file exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.emailEnabled = true
        this.printEnabled = true
        this.exportEnabled = true
    }

    /**
     * The title is the stored name for an existing record, read again from the database, so it
     * does not reflect unsaved edits in the name field.
     */
    override fun onPickerHidden() {
        var window_title = ""
        if (this.newItem) {
            window_title = this.context.getString(R.string.NEW_FILE)
        } else {
            window_title = app.database.getRecordField(TableName.files, itemId, "name")
        }
        this.setPickerTitle(window_title)
    }

    /**
     * Builds the form from the stored record plus the fileName, selectedProjects and selectedUsers
     * fields, so those must be set first, as completePicking does before its refresh.
     */
    override fun loadData () {
        val helpers = TextHelper.Helpers
        // Preselects every category (in sortOrder) whose "projects" list shares at least one id
        // with the selected projects; e.g. selected "1,3" and category projects "2,3" share 3, so
        // that category is included.
        val selProjectIds = helpers.split(this.selectedProjects, ",")
        val catIds = app.database.listIds(TableName.fileCategories, "sortOrder", false, false)
        val selCatIds: ArrayList<String> = arrayListOf()
        for (catId in catIds) {
            val projIds = helpers.split(app.database.getRecordField(TableName.fileCategories, catId, "projects"), ",")
            if (app.hasCommonElement(projIds, selProjectIds)) {
                selCatIds.add(catId)
            }
        }

        this.addSection(SectionData(""))

        var cellSettings = ListItem("name")
        cellSettings.itemType = ListItem.ItemType.textInput
        cellSettings.title = this.context.getString(R.string.NAME)
        cellSettings.capitalization = ListItem.Capitalization.words
        cellSettings.value = app.database.getRecordField(TableName.files, itemId, "name")
        this.addCell(getSectionCount(), cellSettings)

        cellSettings = ListItem("category")
        cellSettings.itemType = ListItem.ItemType.picker
        cellSettings.title = this.context.getString(R.string.CATEGORY)
        cellSettings.options = app.database.getTableData(TableName.fileCategories)
        cellSettings.selectedValues = helpers.join2(selCatIds, ",")
        cellSettings.errorMessage = this.context.getString(R.string.ERROR_FILE_CATEGORY_EMPTY_LIST)
        cellSettings.value = app.database.getRecordField(TableName.files, itemId, "category")
        cellSettings.enabled = true
        this.addCell(getSectionCount(), cellSettings)

        cellSettings = ListItem("file")
        cellSettings.itemType = ListItem.ItemType.button
        cellSettings.title = this.context.getString(R.string.FILE)
        // Shows the resolved on-disk name, or "" when there is no local copy.
        cellSettings.value = fileName
        cellSettings.onClick = ::chooseFile
        cellSettings.enabled = true
        this.addCell(getSectionCount(), cellSettings)

        cellSettings = ListItem("manualDistribution")
        cellSettings.itemType = ListItem.ItemType.switchInput
        cellSettings.title = this.context.getString(R.string.MANUAL_DISTRIBUTION)
        // New records start with the switch off; resetEditor then demands a chosen file unless the
        // user turns it on.
        cellSettings.value = if (!this.newItem) app.database.getRecordField(TableName.files, itemId, "manualDistribution") else "0"
        this.addCell(getSectionCount(), cellSettings)

        cellSettings = ListItem("users")
        cellSettings.itemType = ListItem.ItemType.button
        cellSettings.title = this.context.getString(R.string.USERS)
        // formatUserNames shows "All" when every active user is selected.
        cellSettings.value = this.formatUserNames(this.selectedUsers)
        cellSettings.onClick = ::openUserPicker
        cellSettings.enabled = true
        this.addCell(getSectionCount(), cellSettings)

        cellSettings = ListItem("favorite")
        cellSettings.itemType = ListItem.ItemType.switchInput
        cellSettings.title = this.context.getString(R.string.FAVORITE)
        cellSettings.value = if (!this.newItem) app.database.getRecordField(TableName.files, itemId, "favorite") else "0"
        this.addCell(getSectionCount(), cellSettings)

        // Only an existing record can download or remove its local copy, so this second section is
        // added only then.
        if (!this.newItem) {
            this.addSection(SectionData(""))

            cellSettings = ListItem("manageFile")
            cellSettings.itemType = ListItem.ItemType.cellButton
            // The title follows what manageFile will do: download when no local copy was resolved,
            // remove it otherwise.
            if (fileName == "") {
                cellSettings.title = this.context.getString(R.string.DOWNLOAD_FILE)
            } else {
                cellSettings.title = this.context.getString(R.string.REMOVE_DOWNLOADED_FILE)
            }
            cellSettings.onClick = ::manageFile
            cellSettings.enabled = true
            this.addCell(getSectionCount(), cellSettings)
        }
    }

    /**
     * Before KitKat the cloud print app must be installed; if it is missing, the user is sent to
     * its store page and nothing is printed.
     */
    override fun printItem() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            var installed = false

            try {
                // Check if the cloud print app is installed
                app.packageManager.getPackageInfo("com.google.android.apps.cloudprint", 0)
                installed = true
            } catch (e: PackageManager.NameNotFoundException) {
                installed = false
            }

            if (!installed) {
                // If not, go to the app page to install it
                val uri = Uri.parse("market://details?id=com.google.android.apps.cloudprint")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                this.startActivity(intent)

                return
            }
        }

        val path = app.getSetting("fileDownloadDirectory") + File.separator + fileName
        // The system print framework is used on KitKat and later unless the "useOldPrintSystem"
        // setting is truthy; otherwise the intent-based path below is used.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && !TextHelper.isTruthy(app.getSetting("useOldPrintSystem"))) {
            // Use the new Android Print API for KitKat and later
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                val fileToPrint = File(path)
                val printManager =
                    requireActivity().getSystemService(Context.PRINT_SERVICE) as PrintManager
                val jobName = getEditTextValue("name")
                // Holds the extension, not a MIME type: "pdf" gives a document job and every other
                // extension a photo job.
                val mimeType = TextHelper.getFileExtension(fileName)
                var contentType = android.print.PrintDocumentInfo.CONTENT_TYPE_PHOTO
                if (mimeType == "pdf") {
                    contentType = android.print.PrintDocumentInfo.CONTENT_TYPE_DOCUMENT
                }
                // The adapter sends the file's bytes unchanged; onLayout reports the content type,
                // and onWrite copies the file to the print destination.
                val printAdapter = object : PrintDocumentAdapter() {
                    override fun onWrite(
                        pages: Array<PageRange>,
                        destination: ParcelFileDescriptor,
                        cancellationSignal: CancellationSignal,
                        callback: WriteResultCallback
                    ) {
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                            return
                        }
                        try {
                            val input = FileInputStream(fileToPrint)
                            val output = FileOutputStream(destination.fileDescriptor)

                            val buf = ByteArray(1024)
                            var bytesRead: Int

                            // Copies 1024 bytes at a time until read returns a non-positive count;
                            // cancellation is checked after each chunk, so a cancel can arrive
                            // part way through.
                            while (true) {
                                bytesRead = input.read(buf)
                                if (bytesRead <= 0) {
                                    break
                                }
                                output.write(buf, 0, bytesRead)
                                if (cancellationSignal.isCanceled) {
                                    callback.onWriteCancelled()
                                    return
                                }
                            }
                            // Reports every page as written, because the file is passed through
                            // whole rather than split into the requested ranges.
                            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                            output.close()
                        } catch (e: Exception) {
                            callback.onWriteFailed(e.message)
                        }
                    }

                    override fun onLayout(
                        oldAttributes: PrintAttributes,
                        newAttributes: PrintAttributes,
                        cancellationSignal: CancellationSignal,
                        callback: LayoutResultCallback,
                        extras: Bundle
                    ) {
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                            return
                        }
                        if (cancellationSignal.isCanceled) {
                            callback.onLayoutCancelled()
                            return
                        }

                        val info = android.print.PrintDocumentInfo.Builder(jobName)
                            .setContentType(contentType)
                            .build()

                        // Passing true tells the framework the layout changed, so it asks for a
                        // new write on each layout pass.
                        callback.onLayoutFinished(info, true)
                    }
                }
                printManager.print(jobName, printAdapter, null)
            }

        } else {
            // Use the old Google Cloud Print API for older versions or when the old print system is enabled
            val mimeType: String
            val uri = Uri.parse("file://$path")
            if (TextHelper.getFileExtension(fileName) == "pdf") {
                mimeType = "application/pdf"
            } else {
                mimeType = "image/jpg"
            }
            var printIntent: Intent
            // Older systems send the stream directly to the cloud print package; newer ones that
            // opted into the old system open PrintDialog with the URI as data.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                printIntent = Intent(Intent.ACTION_SEND)
                printIntent.`package` = "com.google.android.apps.cloudprint"
                printIntent.type = mimeType
                printIntent.putExtra(Intent.EXTRA_STREAM, uri)
            } else {
                printIntent = Intent(this.context, PrintDialog::class.java)
                printIntent.setDataAndType(uri, mimeType)
            }

            printIntent.putExtra(Intent.EXTRA_TITLE, this.getEditTextValue("name"))
            this.startActivity(printIntent)
        }
    }

    /**
     * Returns true when there is nothing to save or the save succeeded; returns false after
     * showing a dialog for a failed check or rename. Callers such as saveAndClose only proceed on
     * true.
     */
    override fun resetEditor(): Boolean {
        if (saveNeeded == false) {
            return true
        }

        // The local fileName holds the edited record name and hides the field of the same name;
        // this.fileName is still the on-disk file name, and its extension becomes the stored
        // format.
        val fileName = getEditTextValue("name")
        val helpers = TextHelper.Helpers
        val fileExt = helpers.getFileExtension(this.fileName)
        val origFileName = app.database.getRecordField(TableName.files, itemId, "name")
        val origFileExt = app.database.getRecordField(TableName.files, itemId, "format")

        // Validate the file name
        if (Regex(".*[\\/\\\\:\\|\\?\\*<>].*").matches(fileName)) {
            val badCharacters = Regex("[^\\/\\\\:\\|\\?\\*<>]").replace(fileName, "")
            val cleanName = Regex("[\\/\\\\:\\|\\?\\*<>]").replace(fileName, "_")
            this.setTextAndNotify("name", cleanName)
            val editor = InputDialogFragment()
            val bundle = Bundle()
            bundle.putString("title", "")
            val message = this.context.getString(R.string.VALIDATE_FILENAME_CHARACTERS)
            bundle.putString("message", String.format(message, badCharacters))
            bundle.putString("button1Text", this.context.getString(R.string.BUTTON_OK))
            editor.arguments = bundle
            editor.setTargetFragment(this, 0)
            editor.show(fragmentManager, "validateNameFilenameCharacters")

            this.selectRowInTable(itemId, "FileList")
            return false

        } else if (this.fileName.isEmpty() && !isSwitchChecked("manualDistribution")) {
            val editor = InputDialogFragment()
            val bundle = Bundle()
            bundle.putString("title", "")
            val message = this.context.getString(R.string.VALIDATE_FILE)
            val fileFormatted = helpers.toLowerCaseLocale(this.context.getString(R.string.FILE))
            bundle.putString("message", String.format(message, fileFormatted))
            bundle.putString("button1Text", this.context.getString(R.string.BUTTON_OK))
            editor.arguments = bundle
            editor.setTargetFragment(this, 0)
            editor.show(fragmentManager, "validateName")

            // Each failed check reselects the row in "FileList" and returns false, leaving the
            // record unchanged.
            this.selectRowInTable(itemId, "FileList")
            return false

        } else if (fileName.isEmpty()) {
            val editor = InputDialogFragment()
            val bundle = Bundle()
            bundle.putString("title", "")
            val message = this.context.getString(R.string.VALIDATE_NAME)
            val fileFormatted = helpers.toLowerCaseLocale(this.context.getString(R.string.FILE))
            bundle.putString("message", String.format(message, fileFormatted))
            bundle.putString("button1Text", this.context.getString(R.string.BUTTON_OK))
            editor.arguments = bundle
            editor.setTargetFragment(this, 0)
            editor.show(fragmentManager, "validateName")

            this.selectRowInTable(itemId, "FileList")
            return false

        } else if (this.selectedProjects.isEmpty()) {
            val editor = InputDialogFragment()
            val bundle = Bundle()
            bundle.putString("title", "")
            val message = this.context.getString(R.string.VALIDATE_PROJECTS)
            val fileFormatted = helpers.toLowerCaseLocale(this.context.getString(R.string.FILE))
            bundle.putString("message", String.format(message, fileFormatted))
            bundle.putString("button1Text", this.context.getString(R.string.BUTTON_OK))
            editor.arguments = bundle
            editor.setTargetFragment(this, 0)
            editor.show(fragmentManager, "validateProjects")

            this.selectRowInTable(itemId, "FileList")
            return false
        }

        // Update the file name and keep the result of the write
        this.itemId = app.database.writeField(TableName.files, itemId, "name", fileName)

        // Target on-disk name: e.g. name "Setlist", id 42 and picked file "setlist.pdf" give
        // "Setlist - 42.pdf".
        val fileNameFull = "$fileName - $itemId.$fileExt"
        var oldFileNameFull = origFileName + " - " + itemId + "." + origFileExt
        var oldFilePath = app.getSetting("fileDownloadDirectory") + File.separator + oldFileNameFull
        var oldFile = File(oldFilePath)

        // If the old file doesn't exist, check if it's the file name without the ID
        if (!oldFile.exists()) {
            oldFileNameFull = origFileName + "." + origFileExt
            oldFilePath = app.getSetting("fileDownloadDirectory") + File.separator + oldFileNameFull
            oldFile = File(oldFilePath)

            // If not, clear the old file name
            if (!oldFile.exists()) {
                oldFileNameFull = ""
            }
        }

        // Build the new and old file paths
        val folderPath = app.getSetting("fileDownloadDirectory") + File.separator
        val newFilePath = folderPath + fileNameFull
        oldFilePath = folderPath + oldFileNameFull

        // If a new file has been chosen and it doesn't match the old file name, delete the old file
        if (fileChosen && oldFileNameFull != "" && !newItem && this.fileName != oldFileNameFull) {
            oldFile.delete()
        }

        // If the old file name doesn't match the new file name, rename it
        val fileToRename = File(app.getSetting("fileDownloadDirectory") + File.separator + this.fileName)
        // Renames only when a local file exists and does not already have the target name; a
        // picked file is moved from its own name, otherwise the old copy is moved.
        if (this.fileName != "" && this.fileName != fileNameFull && fileToRename.exists()) {
            val currentFilePath = if (fileChosen) folderPath + this.fileName else oldFilePath
            if (!File(currentFilePath).renameTo(File(newFilePath))) {
                val editor = InputDialogFragment()
                val bundle = Bundle()
                bundle.putString("title", "")
                val message = this.context.getString(R.string.ERROR_FILE_RENAME)
                bundle.putString("message", message)
                bundle.putString("button1Text", this.context.getString(R.string.BUTTON_OK))
                editor.arguments = bundle
                editor.setTargetFragment(this, 0)
                editor.show(fragmentManager, "errorFileRename")

                // A failed rename undoes the name write above: a new record is removed, and an
                // existing one gets its original name back.
                if (this.newItem) {
                    app.database.removeRecord(TableName.files, itemId)
                } else {
                    app.database.writeField(TableName.files, itemId, "name", origFileName)
                }

                this.selectRowInTable(itemId, "FileList")
                return false
            }
        }

        // Queue the file to be re-requested on the next sync if manual distribution is turned off
        if (helpers.isTruthy(app.database.getRecordField(TableName.files, itemId, "manualDistribution")) && !isSwitchChecked("manualDistribution")) {
            app.syncManager.queueFileDownload(itemId, "files", app.database.getRecordField(TableName.files, itemId, "dateUpdated"), false)
        }

        // Update the file download metadata
        if (this.fileChosen) {
            app.database.writeField(TableName.files, itemId, "format", fileExt)
            // Measured after the rename, so the size is that of the file at its final name.
            app.database.writeField(TableName.files, itemId, "filesize", File(newFilePath).length().toString())
            app.database.writeField(TableName.files, itemId, "dateUpdated", FormatHelper.formatSqlDateTime(Date(), true))
        }

        // Save other edited fields
        app.database.writeField(TableName.files, itemId, "category", this.getPickerValue("category"))
        app.database.writeField(TableName.files, itemId, "manualDistribution", this.getSwitchString("manualDistribution"))
        app.database.writeField(TableName.files, itemId, "projects", this.selectedProjects)

        // Store an empty user list when all active users are selected
        val activeUsers = app.findActiveUsers(this.selectedProjects)
        val selUsers = helpers.split(this.selectedUsers, ",")
        val users = if (selUsers.size < activeUsers.size) {
            this.selectedUsers
        } else {
            ""
        }
        app.database.writeField(TableName.files, itemId, "users", users)
        app.database.writeField(TableName.files, itemId, "favorite", this.getSwitchString("favorite"))

        if (this.newItem || this.isCopy) {
            app.database.writeField(TableName.files, itemId, "addedUser", app.selectedUser)
        }

        // Save database and sync changes
        app.saveAndSync(true, true)
        super.resetEditor()

        return true
    }

    /**
     * Closes the popup only after a successful save and hands the saved id back under "id"; if the
     * host activity is not an ALPopup, nothing is finished.
     */
    override fun saveAndClose() {
        if (this.resetEditor()) {
            val popup = requireActivity() as? ALPopup
            val data = Intent()
            data.putExtra("id", itemId)
            popup?.finishWithResult(data)
        }
    }

    /**
     * An unsaved new record has no row or file, so only the base delete runs.
     */
    override fun deleteItem() {
        if (this.newItem) {
            super.deleteItem()
            return
        }

        // Set the file path
        val folderPath = app.getSetting("fileDownloadDirectory") + File.separator
        val fileDownloadTitle = app.database.getRecordField(TableName.files, itemId, "name")
        val fileDownloadFormat = app.database.getRecordField(TableName.files, itemId, "format")
        // Uses the same on-disk naming as completePicking: with the id suffix first, then without
        // it.
        var fileToDeleteFullPath = folderPath + fileDownloadTitle + " - " + itemId + "." + fileDownloadFormat
        val fileToDelete = File(fileToDeleteFullPath)
        if (!fileToDelete.exists()) {
            fileToDeleteFullPath = folderPath + fileDownloadTitle + "." + fileDownloadFormat
        }

        // Delete the file unless Keep Downloaded is enabled
        val fileObj = File(fileToDeleteFullPath)
        var errorOccurred = false
        // A missing file counts as deleted; only a delete() that returns false marks an error.
        if (!keepDownloaded) {
            if (fileObj.exists()) {
                errorOccurred = !fileObj.delete()
            }
        }

        // If deleting the file fails, the record is kept so that it still points at the leftover
        // file.
        if (errorOccurred) {
            val editor = InputDialogFragment()
            val bundle = Bundle()
            bundle.putString("title", "")
            val message = this.context.getString(R.string.ERROR_FILE_DELETE)
            bundle.putString("message", message)
            bundle.putString("button1Text", this.context.getString(R.string.BUTTON_OK))
            editor.arguments = bundle
            editor.setTargetFragment(this, 0)
            editor.show(fragmentManager, "errorFileDelete")

        } else {
            // Delete the item and save changes
            app.database.removeRecord(TableName.files, itemId)
            app.saveAndSync(true, true)
            super.deleteItem()
        }
    }

    override fun onDeleteClicked() {
        // A new record with no edits is dropped without asking; otherwise the user must confirm.
        if (this.newItem && !this.saveNeeded) {
            super.deleteItem()
        } else {
            val editor = InputDialogFragment()
            val bundle = Bundle()
            bundle.putString("title", this.context.getString(R.string.DELETE_FILE))
            val message = this.context.getString(R.string.CONFIRM_DELETE_FILE)
            bundle.putString("message", String.format(message))
            bundle.putString("button1Text", this.context.getString(R.string.BUTTON_DELETE))
            bundle.putString("button2Text", this.context.getString(R.string.BUTTON_CANCEL))
            editor.arguments = bundle
            // The request code comes from R.id.confirmDelete through the same toUnsignedShort
            // conversion that onActivityResult uses for the picker codes.
            editor.setTargetFragment(
                this,
                LayoutUtils.toUnsignedShort(R.id.confirmDelete)
            )
            editor.show(fragmentManager, "confirmDelete")
        }
    }

    override fun onEmailClicked() {
        // The subject uses the stored record name; the attachment below is the resolved local file
        // in this.fileName.
        val fileName = app.database.getRecordField(TableName.files, itemId, "name")
        val fileFormat = app.database.getRecordField(TableName.files, itemId, "format")
        val tagLine = String.format(
            this.context.getString(R.string.EMAIL_FILE_TAGLINE),
            app.bandName,
            app.platformName
        )

        val filePath = app.getSetting("fileDownloadDirectory") + File.separator + this.fileName

        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.type = "message/rfc822"
        // The file is shared through FileProvider under the authority packageName + ".provider",
        // so the authority must match a provider the app declares.
        emailIntent.putExtra(
            Intent.EXTRA_STREAM,
            FileProvider.getUriForFile(
                this.context,
                app.packageName + ".provider",
                File(filePath)
            )
        )
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, fileName)
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(tagLine))
        startActivity(Intent.createChooser(emailIntent, null))
    }

    /**
     * resetEditor runs first; when it saves, the name and format read below are the edited ones.
     */
    override fun onExportClicked() {
        this.resetEditor()
        // Must use the same setting check as onActivityResult, because both branches return with
        // the fileDirectoryPicker request code but carry their result in different extras.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && !TextHelper.isTruthy(app.getSetting("useOldFilePicker"))) {
            // Use the new Android Storage Access Framework for KitKat and later
            val fileName = app.database.getRecordField(TableName.files, itemId, "name")
            val fileExt = app.database.getRecordField(TableName.files, itemId, "format")
            val fileMimeType = app.getMimeType(fileExt)
            val intent: Intent
            // The system document creator lets the user pick a destination; the returned URI
            // reaches saveFileTo through onActivityResult.
            intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = fileMimeType
            intent.putExtra(Intent.EXTRA_TITLE, fileName)
            this.startActivityForResult(
                intent,
                LayoutUtils.toUnsignedShort(R.id.fileDirectoryPicker)
            )
        } else {
            // Use the old picker for older versions or when the old file picker is enabled
            val picker = FileBrowserFragment()
            picker.windowTitle = R.string.SELECT_DIRECTORY
            picker.directoriesOnly = true
            picker.currentPath = app.getSetting("exportPath")

            app.openPopup(this, picker, R.id.popupSizeSmall, LayoutUtils.toUnsignedShort(R.id.fileDirectoryPicker))
        }
    }

    /**
     * Mirrors the rule in resetEditor: having at least as many selected ids as active users reads
     * as "All".
     */
    override fun formatUserNames(users: String): String {
        val selUserIds = TextHelper.split(users, ",")
        val activeUsers = app.findActiveUsers(this.selectedProjects)

        if (selUserIds.size >= activeUsers.size) {
            return this.context.getString(R.string.ALL)
        } else {
            return super.formatUserNames(users)
        }
    }

    /**
     * Any edit sets saveNeeded; resetEditor then writes the record, and completePicking skips
     * reloading so the edit is not overwritten.
     */
    override fun onFieldChanged(sender: Any) {
        this.saveNeeded = true
        updateButtons()
    }

    /**
     * Reloads the editor from the database; it does nothing while unsaved edits exist, which also
     * covers calls made when a sync finishes.
     */
    override fun completePicking() {
        if (saveNeeded) {
            return
        }

        super.completePicking()
        this.onPickerHidden()

        // Load the file data
        val fileName = if (this.newItem) {
            this.context.getString(R.string.NEW_FILE)
        } else {
            app.database.getRecordField(TableName.files, itemId, "name")
        }

        var fileExt = ""
        // Resolves the local copy: e.g. name "Setlist", id 42 and format "pdf" try "Setlist -
        // 42.pdf", then "Setlist.pdf", then "". An empty format leaves fileName unchanged.
        if (!this.newItem) {
            fileExt = app.database.getRecordField(TableName.files, itemId, "format")
            if (fileExt != "") {
                this.fileName = "$fileName - $itemId.$fileExt"
                var filePath = app.getSetting("fileDownloadDirectory") + File.separator + this.fileName
                var file = File(filePath)
                if (!file.exists()) {
                    this.fileName = "$fileName.$fileExt"
                    filePath = app.getSetting("fileDownloadDirectory") + File.separator + this.fileName
                    file = File(filePath)
                    if (!file.exists()) {
                        this.fileName = ""
                    }
                }
            }
        }

        // Update the email button's state
        emailButton?.isEnabled = this.fileName != ""
        emailButton?.alpha = if (this.fileName != "") 1.0f else 0.3f

        // Update the print button's state
        printButton?.isEnabled = this.fileName != "" && (fileExt == "pdf" || fileExt == "jpgx" || fileExt == "jpegx")
        printButton?.alpha = if ((this.fileName != "" && (fileExt == "pdf" || fileExt == "jpgx" || fileExt == "jpegx"))) 1.0f else 0.3f

        // Update the export button's state
        exportButton?.isEnabled = this.fileName != ""
        exportButton?.alpha = if (this.fileName != "") 1.0f else 0.3f

        // Load the selected projects and users, then refresh the sections
        this.selectedProjects = app.database.getRecordField(TableName.files, itemId, "projects")
        this.selectedUsers = app.database.getRecordField(TableName.files, itemId, "users")

        if (newItem) {
            this.selectedProjects = app.selectedProject
        }

        // Turns the stored "" meaning "all users" back into the full active-user list for the
        // picker.
        if (this.selectedUsers == "") {
            this.selectedUsers = TextHelper.join2(app.findActiveUsers(this.selectedProjects), ",")
        }

        this.refreshTable(true)
    }

    /**
     * After the base handling, an empty pick is expanded to all active users and the users cell is
     * updated to show it.
     */
    override fun onUsersPicked(usersPicked: ArrayList<String>) {
        super.onUsersPicked(usersPicked)
        if (this.selectedUsers == "") {
            this.selectedUsers = TextHelper.join2(app.findActiveUsers(this.selectedProjects), ",")
            updateFieldValue("users", formatUserNames(this.selectedUsers))
        }
    }

    override fun onSyncStarted() {
        super.onSyncStarted()
    }

    override fun onItemsReceived(items: ArrayList<HistoryItem>) {
        super.onItemsReceived(items)
    }

    /**
     * manageFile starts a sync with this editor as listener; when it ends, the record is reloaded
     * so a downloaded file is picked up.
     */
    override fun onSyncFinished() {
        this.completePicking()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        val filePicker = LayoutUtils.toUnsignedShort(R.id.filePicker)
        val fileDirectoryPicker = LayoutUtils.toUnsignedShort(R.id.fileDirectoryPicker)

        // The file browser reports success as result code 1 and returns its selection in
        // "filesPicked".
        if (requestCode == filePicker && resultCode == 1) {
            val filesSelected = resultData?.getStringArrayListExtra("filesPicked")
            if (filesSelected != null) {
                this.onFilesPicked(filesSelected)
            }
        } else if (requestCode == fileDirectoryPicker && resultCode != 0) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && !TextHelper.isTruthy(app.getSetting("useOldFilePicker"))) {
                val destination = resultData?.data
                if (destination != null) {
                    this.saveFileTo(null, destination)
                }
            } else {
                val folderSelected = resultData?.getStringExtra("directoryPicked")
                if (folderSelected != null) {
                    this.saveFileTo(folderSelected, null)
                }

            }
        } else {
            super.onActivityResult(requestCode, resultCode, resultData)
        }
    }

    /**
     * Picks a single supported file from the download directory, preselecting the current one; the
     * up button is hidden, so the result is expected to lie in that directory where resetEditor
     * looks for it.
     */
    fun chooseFile (cellId: String) {
        var picker = FileBrowserFragment()
        picker.windowTitle = R.string.CHOOSE_FILE
        picker.currentPath = app.getSetting("fileDownloadDirectory")
        picker.allowedFormats = listOf("pdf", "txt", "jpg", "jpeg", "mov", "mp4", "m4v", "3gp", "mp3", "mp4", "m4a", "aac", "flac", "ogg", "wav", "mid")
        val selected = if (this.fileName != "") arrayListOf(this.fileName) else arrayListOf()
        picker.setPickedItems(selected)
        picker.showUpButton = false
        picker.setMultipleSelect(false)
        picker.directoriesOnly = false

        app.openPopup(this, picker, R.id.popupSizeSmall, LayoutUtils.toUnsignedShort(R.id.filePicker))
    }

    /**
     * Exactly one of folderPath or destination is expected; a folder is remembered as exportPath
     * and receives "<name>.<format>" without the id suffix.
     */
    fun saveFileTo (folderPath: String?, destination: Uri?) {
        val downloadPath = app.getSetting("fileDownloadDirectory")
        val sourceFile = downloadPath + File.separator + fileName

        if (folderPath != null) {
            app.putSetting("exportPath", folderPath)
            app.commitEdits()
            val fileTitle = app.database.getRecordField(TableName.files, itemId, "name")
            val fileExt = app.database.getRecordField(TableName.files, itemId, "format")
            val destinationFileName = fileTitle + "." + fileExt
            val destinationFile = app.getSetting("exportPath") + File.separator + destinationFileName

            app.copyFile(sourceFile, destinationFile)
        } else if (destination != null) {
            app.copyToContentUri(sourceFile, destination)
        }

        // The confirmation toast is shown after either branch.
        var message = this.context.getString(R.string.CONFIRM_SHARE_SAVE)
        val fileFormatted = TextHelper.toLowerCaseLocale(this.context.getString(R.string.FILE))
        message = String.format(message, fileFormatted)
        Toast.makeText(this.context, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Only the first picked entry is used, and an empty list changes nothing.
     */
    fun onFilesPicked(filesPicked: ArrayList<String>) {
        if (filesPicked.size > 0) {
            this.fileName = filesPicked[0]
            this.updateFieldValue("file", this.fileName)
            this.fileChosen = true
            this.saveNeeded = true

            // Set the name based on the file selection
            if (this.getEditTextValue("name").isEmpty()) {
                val fileName = TextHelper.stripExtension(filesPicked[0])
                this.setTextAndNotify("name", fileName)
            }
        }
    }

    /**
     * Toggles the local copy. With none, it queues a download (flag true) and starts a sync that
     * calls back onSyncFinished. With one, it deletes the file unless keepDownloaded is set.
     */
    fun manageFile (cellId: String) {
        if (this.fileName == "") {
            val date = app.database.getRecordField(TableName.files, itemId, "dateUpdated")
            app.syncManager.queueFileDownload(itemId, app.database.toDbTableName(TableName.files), date, true)
            app.syncManager.startSync(app.accountId, this)
        } else {
            // Set the file path
            val filePath = app.getSetting("fileDownloadDirectory") + File.separator + fileName

            // Delete the file unless Keep Downloaded is enabled
            if (!keepDownloaded) {
                val fileObj = File(filePath)
                if (fileObj.exists()) {
                    fileObj.delete()
                }
            }

            // Reload the file data
            this.completePicking()

            // Save database and sync changes
            app.saveAndSync(false, true)
        }
    }
}
