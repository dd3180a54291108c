/*
 * Edits one document record that is linked to a record of another table and manages the document's
 * local copy in the download directory. Cells built in loadData carry the edited values.
 * resetEditor validates them, renames or removes the local file, writes the record and appends the
 * document's id to the owning record's "documents" list. completePicking rebuilds the editor's
 * state from the stored record and the files on disk, and it runs again after each sync. The local
 * file is looked up as "title - id.format", then as "title.format". fileName holds whichever name
 * exists, or "" when neither does, and the file cell, the manage-file button and the email, print
 * and export buttons all follow from it.
 */
package app.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.support.v4.content.FileProvider
import android.text.Html
import android.widget.Toast
import app.base.InputDialogFragment
import app.table.ItemEditFragment
import app.table.SectionData
import app.util.FormatHelper
import app.util.LayoutUtils
import app.util.SyncManager.SyncListener
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore.TableName
import com.lanritor.bandhelper.subclasses.ALPopup
import com.lanritor.bandhelper.superclasses.ListItem
import com.google.android.cloudprint.PrintDialog
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Date

/**
 * Registers as a SyncListener so a download started from manageFile comes back through
 * onSyncFinished.
 */
class DocumentEditor : ItemEditFragment(), SyncListener {
    /**
     * Set only in onDocumentsPicked. While true, resetEditor checks the file size, may delete the
     * old local file, renames from the picked name, and writes format, filesize and dateUpdated.
     */
    private var fileAttached: Boolean = false
    /**
     * The table of the record that owns this document. The record at snapshotId in this table
     * holds the comma-separated "documents" list. It must be assigned before loadData, resetEditor
     * or onDeleteClicked run, because reading an unassigned lateinit property throws.
     */
    lateinit var table: TableName
    /**
     * When true, manageFile and deleteItem leave the local file on disk, and removeDocumentLinks
     * does not save and sync.
     */
    private var keepFile = false
    /**
     * A bare file name relative to the fileDownloadDirectory setting, not a full path. An empty
     * string means no local file is known.
     */
    private var fileName = ""
    /** The id of the document shown. */
    private val id: String
        /**
         * Reads itemId on every access, so it follows the value that setItemId sets during a save.
         * A null itemId becomes "".
         */
        @JvmName("getDocumentId") get() = itemId ?: ""

    /**
     * Acts as the action of the manage-file cell and does not use cellId. With no local file, it
     * queues a download for this document and starts a sync; onSyncFinished then calls
     * completePicking, which finds the new file. With a local file, it deletes the file and calls
     * completePicking, which no longer finds the file and sets fileName to "".
     */
    fun manageFile(cellId: String) {
        if (fileName == "") { // download the file
            App.instance.sync.queueFileDownload(id,
                App.instance.database.toDbTableName(TableName.documents),
                App.instance.database.getRecordField(TableName.documents, id, "dateUpdated"), true)

            // download
            App.instance.sync.startSync(App.instance.accountId, this)
        }
        else { // delete the file
            // Every local path in this class is built the same way: the directory setting,
            // File.separator, then the bare name.
            val filePath = App.instance.getSetting("fileDownloadDirectory") + File.separator + fileName

            if (!keepFile) {
                val f = File(filePath)

                if (f.exists()) {
                    f.delete()
                }
            }

            // update the cell
            completePicking()

            // Only the delete branch saves and syncs here; the download branch leaves that to the
            // sync started above.
            App.instance.saveAndSync(false, true)
        }
    }

    /**
     * These flags only show the buttons. completePicking later enables or dims each one depending
     * on the local file.
     */
    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)

        // display email, print, and export buttons
        this.emailEnabled = true
        this.printEnabled = true
        this.exportEnabled = true
    }

    /**
     * For an existing document the header shows the stored name, not the text being edited, so it
     * changes only after a save.
     */
    override fun onPickerHidden() {
        val titleText = if (isNew)
            context.getString(R.string.NEW_DOCUMENT)
        else
            App.instance.database.getRecordField(TableName.documents, id, "name")

        setHeaderTitle(titleText)
    }

    /**
     * Scans every record of table only, splits its "documents" field on commas and drops this id.
     * For example, "7,42,9" without "42" becomes "7,9". It saves and syncs only when at least one
     * record changed and keepFile is false. A null id does nothing.
     */
    fun removeDocumentLinks(id: String?) {
        if (id == null) {
            return
        }

        var foundRecord = false

        for (itemId in App.instance.database.getTableData(table).keys) {
            val documentString = App.instance.database.getRecordField(table, itemId, "documents")
            val documents = TextHelper.split(documentString, ",")

            if (documents.contains(id)) {
                // this document is among those for this record
                // remove it from the list and save
                documents.remove(id)
                val newDocumentString = TextHelper.join2(documents, ",")

                // save the updated string
                App.instance.database.writeField(table, itemId, "documents", newDocumentString)
                foundRecord = true
            }
        }

        // foundRecord keeps a scan that matched nothing from starting a sync.
        if (foundRecord && !keepFile) { // save and push
            App.instance.saveAndSync(false, false)
        }
    }

    /**
     * The ids given to ListItem ("name", "orientation", "presentation", "file",
     * "manualDistribution", "users", "active") are the keys that getTextValue, getRadioValue,
     * isSwitchOn, getSwitchString and updateFieldValue use later. The second section exists only
     * for saved documents whose stored manualDistribution is not truthy.
     */
    override fun loadData() {
        addSection(SectionData(""))

        val cell = ListItem("name")
        cell.setType(ListItem.ItemType.textInput)
        cell.setLabel(context.getString(R.string.NAME))
        cell.setCapitalization(ListItem.Capitalization.words)
        cell.setValue(App.instance.database.getRecordField(TableName.documents, id, "name"))
        this.addCell(lastSection(), cell)

        val cell2 = ListItem("orientation")
        cell2.setType(ListItem.ItemType.segmentedButton)
        cell2.setLabel(context.getString(R.string.ORIENTATION))
        cell2.setOptions(App.instance.printOrientationLabels)
        // A new document starts on segment "1", which is also the cell's default. An existing one
        // shows the stored orientation as it is, with no offset, unlike presentation below.
        cell2.setValue(if (isNew) "1" else App.instance.database.getRecordField(TableName.documents, id, "orientation"))
        cell2.setDefaultValue("1")
        this.addCell(lastSection(), cell2)

        val cell2a = ListItem("presentation")
        cell2a.setType(ListItem.ItemType.segmentedButton)
        cell2a.setLabel(context.getString(R.string.DOCUMENT_PRESENTATION))
        cell2a.setOptions(App.instance.documentPresentationLabels)
        // The stored value is zero-based, so one is added to get the segment number. An empty
        // stored value maps to the first segment, matching the default below.
        cell2a.setValue(if (isNew) "1" else (TextHelper.parseLeadingInt(App.instance.database.getRecordField(TableName.documents, id, "presentation")) + 1).toString())
        cell2a.setDefaultValue("1")
        this.addCell(lastSection(), cell2a)

        val cellFile = ListItem("file")
        cellFile.setType(ListItem.ItemType.button)
        cellFile.setLabel(context.getString(R.string.FILE))
        // This value is "" until completePicking resolves a local file. onDocumentsPicked changes
        // it through updateFieldValue.
        cellFile.setValue(fileName)
        cellFile.setAction(this::chooseFile)
        cellFile.setTappable(true)
        this.addCell(lastSection(), cellFile)

        val manualDistribution = ListItem("manualDistribution")
        manualDistribution.setType(ListItem.ItemType.switchInput)
        manualDistribution.setLabel(context.getString(R.string.MANUAL_DISTRIBUTION))
        // A new document starts with manual distribution off ("0"), so its file is pushed by
        // default.
        manualDistribution.setValue(if (isNew) "0" else App.instance.database.getRecordField(TableName.documents, id, "manualDistribution"))
        this.addCell(lastSection(), manualDistribution)

        val cell3 = ListItem("users")
        cell3.setType(ListItem.ItemType.button)
        cell3.setLabel(context.getString(R.string.USERS))
        // formatUserNames shows the ALL label when every active user is selected.
        cell3.setValue(formatUserNames(selectedUsers))
        cell3.setAction(::openUserPicker)
        cell3.setTappable(true)
        this.addCell(lastSection(), cell3)

        val cell4 = ListItem("active")
        cell4.setType(ListItem.ItemType.switchInput)
        cell4.setLabel(context.getString(R.string.ACTIVE))
        // A new document starts active ("1").
        cell4.setValue(if (isNew) "1" else App.instance.database.getRecordField(TableName.documents, id, "active"))
        this.addCell(lastSection(), cell4)

        // Checks the stored flag, not the switch. Toggling the switch does not add or remove the
        // manage-file section until the table is rebuilt.
        if (!isNew && !TextHelper.isTruthy(App.instance.database.getRecordField(TableName.documents, id, "manualDistribution"))) {
            this.addSection(SectionData(""))

            val cell5 = ListItem("manageFile")
            cell5.setType(ListItem.ItemType.cellButton)
            // The label follows fileName: with no local file the button downloads, and with one it
            // removes the file. manageFile branches on the same test.
            cell5.setLabel(if (fileName == "") context.getString(R.string.DOWNLOAD_FILE) else context.getString(R.string.REMOVE_DOWNLOADED_FILE))
            cell5.setAction(::manageFile)
            cell5.setTappable(true)
            this.addCell(lastSection(), cell5)
        }
    }

    /**
     * Takes one of three routes. Below API 19 it requires the print add-on package, and if the
     * package is missing it opens its store page and returns. On API 19 and up, unless the
     * useOldPrintSystem setting is truthy, it streams the file through PrintManager. Otherwise it
     * hands a file URI to an activity through an intent.
     */
    override fun printItem() {
        if (Build.VERSION.SDK_INT < 19) {
            // check if the print add-on is installed
            // if not, send the user to the Google Play Store

            var needsPrintSH: Boolean

            try {
                // getPackageInfo throws NameNotFoundException when the package is absent, and that
                // exception sets the flag.
                App.instance.packageManager.getPackageInfo("com.google.android.apps.cloudprint", 0)
                needsPrintSH = false
            } catch (e: PackageManager.NameNotFoundException) {
                needsPrintSH = true
            }

            if (needsPrintSH) {
                val uri = Uri.parse("market://details?id=com.google.android.apps.cloudprint")
                startActivity(Intent(Intent.ACTION_VIEW, uri))
                return
            }
        }

        val printURI = App.instance.getSetting("fileDownloadDirectory") + File.separator + fileName
        val jobName = getTextValue("name")
        // Only an extension equal to "pdf" is treated as a document. Every other file, including
        // text or video, is sent as a photo.
        val type = if (TextHelper.getFileExtension(fileName) == "pdf") PrintDocumentInfo.CONTENT_TYPE_DOCUMENT else PrintDocumentInfo.CONTENT_TYPE_PHOTO

        // KitKat and above support printing with the built-in print system
        if (Build.VERSION.SDK_INT >= 19 && !TextHelper.isTruthy(App.instance.getSetting("useOldPrintSystem"))) {
            // The adapter below captures this File, printURI's type and jobName, so they are fixed
            // when print is called.
            val theDocument = File(printURI)

            // Get a PrintManager instance
            val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager

            // Get a print adapter instance
            val printAdapter = object : PrintDocumentAdapter() {
                // Copies the local file to the print destination in 1024-byte chunks and reports
                // the whole document as ALL_PAGES, because no pagination is done here. Any
                // exception, including a missing file, goes to onWriteFailed with its message.
                override fun onWrite(pages: Array<PageRange>, destination: ParcelFileDescriptor, cancellationSignal: CancellationSignal, callback: PrintDocumentAdapter.WriteResultCallback) {
                    if (Build.VERSION.SDK_INT < 19)
                        return

                    var input: FileInputStream? = null
                    var output: FileOutputStream? = null

                    try {
                        input = FileInputStream(theDocument)
                        output = FileOutputStream(destination.fileDescriptor)

                        val buf = ByteArray(1024)
                        var bytesRead: Int

                        var completed = true

                        while (true) {
                            bytesRead = input.read(buf)
                            // read returns -1 at end of stream, and 0 is treated the same way,
                            // which ends the copy.
                            if (bytesRead <= 0) {
                                break
                            }

                            output.write(buf, 0, bytesRead)
                            // Cancellation is checked after each chunk is written, so the chunk
                            // just read has already been copied when the cancel is reported.
                            if (cancellationSignal.isCanceled) {
                                callback.onWriteCancelled()

                                completed = false
                                break
                            }
                        }

                        // When the write was cancelled, completed is false, so onWriteFinished is
                        // not sent after onWriteCancelled.
                        if (completed) {
                            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                            output.close()
                        }
                    } catch (e: Exception) {
                        callback.onWriteFailed(e.message)
                    }

                }
                // Builds the document info from the job name and the content type chosen above,
                // with no page count. The true argument reports the layout as changed, so the
                // framework goes on to ask for a write.
                override fun onLayout(oldAttributes: PrintAttributes, newAttributes: PrintAttributes, cancellationSignal: CancellationSignal, callback: PrintDocumentAdapter.LayoutResultCallback, extras: Bundle) {
                    if (Build.VERSION.SDK_INT < 19)
                        return

                    if (cancellationSignal.isCanceled) {
                        callback.onLayoutCancelled()
                        return
                    }

                    // provide the layout result
                    val pdi = PrintDocumentInfo.Builder(jobName).setContentType(type).build()
                    callback.onLayoutFinished(pdi, true)
                }
            }

            // Begin printing the document
            printManager.print(jobName, printAdapter, null)
        }
        else {
            // use Google Cloud Print

            // get a URI which can be exposed to the system
            val fileURI = Uri.parse("file://$printURI")

            // determine mimetype
            val mimeType = if (TextHelper.getFileExtension(fileName) == "pdf") "application/pdf" else "image/jpg"

            // Reached either below API 19 with the add-on installed, or on API 19 and up when
            // useOldPrintSystem is truthy.
            val printIntent: Intent

            if (Build.VERSION.SDK_INT < 19) {
                printIntent = Intent(Intent.ACTION_SEND)
                printIntent.setPackage("com.google.android.apps.cloudprint")
                printIntent.type = mimeType
                printIntent.putExtra(Intent.EXTRA_STREAM, fileURI)
            }
            else {
                printIntent = Intent(context, PrintDialog::class.java)
                printIntent.setDataAndType(fileURI, mimeType)
            }

            // The title is taken from the name field as currently edited, not from the stored
            // record.
            printIntent.putExtra(Intent.EXTRA_TITLE, getTextValue("name"))
            startActivity(printIntent)
        }
    }

    /**
     * Returns true when nothing needs saving or the save went through. It returns false after
     * showing a dialog and reselecting the record when any check fails or when the file rename
     * fails. Order matters: validation, name write, old file deletion, duplicate check, rename,
     * download queueing, the remaining field writes, linking to the owner, then saveAndSync and
     * super.resetEditor.
     */
    override fun resetEditor(): Boolean {
        // nothing changed? return early
        if (!saveNeeded)
            return true

        val docTitle = getTextValue("name")

        // Make sure the user has entered a title and picked a file before saving
        val newFileExtension = TextHelper.getFileExtension(fileName)

        // get the current document name and format
        // it will be needed for comparison and/or operations later
        val oldDocTitle = App.instance.database.getRecordField(TableName.documents, id, "name")
        // The old title and format are read before the name is overwritten below. They are needed
        // to build the old file paths and to restore the name when a later step fails.
        val oldDocFormat = App.instance.database.getRecordField(TableName.documents, id, "format")

        // Matches a title that contains any of / \ : | ? * < >, the characters that cannot appear
        // in the local file name built as "title - id.ext".
        if (Regex(".*[\\/\\\\:\\|\\?\\*<>].*").matches(docTitle)) {
            // notify the user which characters can't be used in a filename
            val invalidCharacters = Regex("[^\\/\\\\:\\|\\?\\*<>]").replace(docTitle, "")
            // invalidCharacters keeps only the offending characters: "Set: A/B" gives ":/". The
            // field is then rewritten with each of them replaced by an underscore, "Set_ A_B", so
            // the next save passes this check.
            setTextAndNotify("name", Regex("[\\/\\\\:\\|\\?\\*<>]").replace(docTitle, "_"))

            val dialog = InputDialogFragment()
            val args = Bundle()
            args.putString("title", "")

            var message = context.getString(R.string.VALIDATE_FILENAME_CHARACTERS)
            message = String.format(message, invalidCharacters)
            args.putString("message", message)

            args.putString("button1Text", context.getString(R.string.BUTTON_OK))
            dialog.arguments = args
            dialog.setTargetFragment(this, 0)
            dialog.show(fragmentManager, "validateNameFilenameCharacters")

            // reselect the working record and return
            reselectRecord(id, "DocumentList")

            // A false return keeps the editor open on the record.
            return false
        } else if (getTextValue("name").isEmpty()) {
            // An empty name fails here, after the character check.
            val dialog = InputDialogFragment()
            val args = Bundle()
            args.putString("title", "")

            var message = context.getString(R.string.VALIDATE_NAME)
            message = String.format(message, TextHelper.toLowerCaseLocale(context.getString(R.string.DOCUMENT)))
            args.putString("message", message)

            args.putString("button1Text", context.getString(R.string.BUTTON_OK))
            dialog.arguments = args
            dialog.setTargetFragment(this, 0)
            dialog.show(fragmentManager, "validateName")

            // reselect the working record and return
            reselectRecord(id, "DocumentList")

            return false
        } else if (fileName.isEmpty()) {
            // fileName is empty only when no file was picked and no local file was found for the
            // stored record.
            val dialog = InputDialogFragment()
            val args = Bundle()
            args.putString("title", "")

            var message = context.getString(R.string.VALIDATE_FILE)
            message = String.format(message, TextHelper.toLowerCaseLocale(context.getString(R.string.DOCUMENT)))
            args.putString("message", message)

            args.putString("button1Text", context.getString(R.string.BUTTON_OK))
            dialog.arguments = args
            dialog.setTargetFragment(this, 0)
            dialog.show(fragmentManager, "validateName")

            // reselect the working record and return
            reselectRecord(id, "DocumentList")

            return false
        } else if (selectedUsers.isEmpty() && (table == TableName.events || table == TableName.transactions)) {
            // Users must be chosen explicitly only when the owning table is events or
            // transactions. For other tables an empty selection means all active users.
            val dialog = InputDialogFragment()
            val args = Bundle()
            args.putString("title", "")

            var message = context.getString(R.string.VALIDATE_USERS)
            message = String.format(message, TextHelper.toLowerCaseLocale(context.getString(R.string.DOCUMENT)))
            args.putString("message", message)

            args.putString("button1Text", context.getString(R.string.BUTTON_OK))
            dialog.arguments = args
            dialog.setTargetFragment(this, 0)
            dialog.show(fragmentManager, "validateUsers")

            // reselect the working record and return
            reselectRecord(id, "DocumentList")

            return false
        }

        // if push file is set, check and make sure the file isn't larger than 50 MB
        if (fileAttached && !isSwitchOn("manualDistribution")) {
            // The size limit applies only to a newly attached file that will be pushed, meaning
            // manual distribution is off.
            val filePath = App.instance.getSetting("fileDownloadDirectory") + File.separator + fileName
            val file = File(filePath)

            // The limit is 50 * 1024 * 1024 = 52,428,800 bytes. File.length returns 0 for a
            // missing file, so a missing file passes.
            if (file.length() > 50 * 1024 * 1024) { // > 50 MB
                val dialog = InputDialogFragment()
                val args = Bundle()
                args.putString("title", "")

                var message = context.getString(R.string.VALIDATE_FILE_MAX_SIZE)
                // The message is filled with the limit in MB and the manual-distribution label,
                // pointing the user to that switch.
                message = String.format(message, 50, context.getString(R.string.MANUAL_DISTRIBUTION))
                args.putString("message", message)

                args.putString("button1Text", context.getString(R.string.BUTTON_OK))
                dialog.arguments = args
                dialog.setTargetFragment(this, 0)
                dialog.show(fragmentManager, "validateUsers")

                // reselect the working record and return
                reselectRecord(id, "DocumentList")

                return false
            }
        }

        // The value writeField returns replaces the item id, and id reads it from here on.
        // Failures below must undo this write: they remove a new record or restore oldDocTitle.
        setItemId(App.instance.database.writeField(TableName.documents, id, "name", docTitle))

        // generate the new and old local file names
        val fileName2 = "$docTitle - $id.$newFileExtension"
        // For example, title "Setlist", id "42" and format "pdf" try "Setlist - 42.pdf", then
        // "Setlist.pdf", and fall back to "" when neither exists.
        var oldFileName = "$oldDocTitle - $id.$oldDocFormat"
        if (!(File(App.instance.getSetting("fileDownloadDirectory") + File.separator + oldFileName)).exists()) {
            oldFileName = "$oldDocTitle.$oldDocFormat"

            if (!(File(App.instance.getSetting("fileDownloadDirectory") + File.separator + oldFileName)).exists()) {
                oldFileName = ""
            }
        }

        val basePath = App.instance.getSetting("fileDownloadDirectory") + File.separator
        val newPath = basePath + fileName2
        // When oldFileName is "", oldPath is just the directory path.
        val oldPath = basePath + oldFileName

        // delete the old file, if it exists
        if (fileAttached && oldFileName != "" && !isNew && fileName != oldFileName) {
            // Runs only when a new file replaces the one of an existing document and the old
            // file's name differs from the picked one.
            val file = File(oldPath)
            file.delete()
        }

        // check for duplicate names
        if (isNew || docTitle != oldDocTitle) { // either making a new document or renaming an existing one
            // Only documents linked to the same owning record are compared. This document's own id
            // is removed first, so it never clashes with its own stored name. A new document or a
            // renamed one is checked; a document whose name is unchanged skips the check.
            val rawDocumentsString = App.instance.database.getRecordField(table, snapshotId, "documents")

            if (rawDocumentsString != "") {
                val rawDocuments = TextHelper.split(rawDocumentsString, ",")
                rawDocuments.remove(id)
                val distinctNames = App.instance.database.getColumnForKeys(TableName.documents, "name", rawDocuments)

                if (distinctNames.contains(docTitle)) {
                    val dialog = InputDialogFragment()
                    val args = Bundle()
                    args.putString("title", "")

                    var message = context.getString(R.string.VALIDATE_NAME_DUPLICATE)
                    message = String.format(message, TextHelper.toLowerCaseLocale(context.getString(R.string.DOCUMENT)), docTitle)
                    args.putString("message", message)

                    args.putString("button1Text", context.getString(R.string.BUTTON_OK))
                    dialog.arguments = args
                    dialog.setTargetFragment(this, 0)
                    dialog.show(fragmentManager, "validateNameDuplicate")

                    // revert
                    if (isNew) {
                        // Reverting a new document removes the record that the name write above
                        // created.
                        App.instance.database.removeRecord(TableName.documents, id)
                    }
                    else {
                        App.instance.database.writeField(TableName.documents, id, "name", oldDocTitle)
                    }

                    // reselect the working record and return
                    reselectRecord(id, "DocumentList")

                    return false
                }
            }
        }

        // if there's already a file downloaded, rename it to match the new document name
        val localFileExtant = File(App.instance.getSetting("fileDownloadDirectory") + File.separator + fileName).exists()

        // Moves the local file to "title - id.ext" when it exists under fileName and has a
        // different name. For example, picking "scan.pdf" for document "Setlist" with id "42" ends
        // up as "Setlist - 42.pdf".
        if (fileName != "" && fileName != fileName2 && localFileExtant) {
            // a newly attached file is renamed from its picked name, otherwise from the old document name
            val sourcePath = if (fileAttached) basePath + fileName else oldPath

            // check for a successful rename, otherwise an error may have occurred
            if (!File(sourcePath).renameTo(File(newPath))) {
                // if the rename failed, show an error and revert
                val dialog = InputDialogFragment()
                // renameTo returned false, so the name write is undone the same way as for a
                // duplicate, and the editor stays open.
                val args = Bundle()
                args.putString("title", "")

                val message = context.getString(R.string.ERROR_DOCUMENT_RENAME)
                args.putString("message", message)

                args.putString("button1Text", context.getString(R.string.BUTTON_OK))
                dialog.arguments = args
                dialog.setTargetFragment(this, 0)
                dialog.show(fragmentManager, "errorDocumentRename")

                // revert
                if (isNew) {
                    App.instance.database.removeRecord(TableName.documents, id)
                }
                else {
                    App.instance.database.writeField(TableName.documents, id, "name", oldDocTitle)
                }

                // reselect the working record and return
                reselectRecord(id, "DocumentList")

                return false
            }
        }

        // manual distribution was switched off: queue the file for download
        if (TextHelper.isTruthy(App.instance.database.getRecordField(TableName.documents, id, "manualDistribution")) && !isSwitchOn("manualDistribution")) {
            // The stored flag is read here, before the switch value is written below, so this
            // still sees the previous setting. Swapping the two steps would stop the download from
            // being queued.
            val dbTable = "documents"
            val dateUpdated = App.instance.database.getRecordField(TableName.documents, id, "dateUpdated")

            App.instance.sync.queueFileDownload(id, dbTable, dateUpdated, false)
        }

        // save the item
        App.instance.database.writeField(TableName.documents, id, "table", App.instance.database.toDbTableName(table))

        // Orientation is stored as the segment value itself.
        val orientation = getRadioValue("orientation")
        App.instance.database.writeField(TableName.documents, id, "orientation", orientation)

        // Converts back to the zero-based stored form, the inverse of loadData: segment "2" is
        // stored as "1".
        val presentation = (TextHelper.parseLeadingInt(getRadioValue("presentation")) - 1).toString()
        App.instance.database.writeField(TableName.documents, id, "presentation", presentation)

        // Format, size and update time change only when a new file was attached. The size is read
        // from newPath after the rename, which is also where the file already is when its name
        // needed no change.
        if (fileAttached) {
            App.instance.database.writeField(TableName.documents, id, "format", newFileExtension)

            if (!isSwitchOn("manualDistribution")) {
                val fileSize = File(newPath).length()

                App.instance.database.writeField(TableName.documents, id, "filesize", fileSize.toString())
                // dateUpdated is set only for a pushed file, and sync compares against it when
                // downloading.
                App.instance.database.writeField(TableName.documents, id, "dateUpdated", FormatHelper.formatSqlDateTime(Date(), true))
            }
        }

        App.instance.database.writeField(TableName.documents, id, "manualDistribution", getSwitchString("manualDistribution"))

        App.instance.database.writeField(TableName.documents, id, "projects", selectedProjects)

        // save users only as an exception, i.e. if not all active users are selected
        val selectedUsersArray = TextHelper.split(selectedUsers, ",")
        val allActiveUsers = App.instance.findActiveUsers(selectedProjects)
        // For example, with 5 active users in the selected projects, selecting all 5 stores "" and
        // selecting 3 stores those 3. completePicking turns a stored "" back into all active
        // users.
        val newUsers = if (selectedUsersArray.size >= allActiveUsers.size) "" else this.selectedUsers

        App.instance.database.writeField(TableName.documents, id, "users", newUsers)

        App.instance.database.writeField(TableName.documents, id, "active", getSwitchString("active"))

        // record who added or edited the document
        if (isNew || edited) {
            // The current user is recorded as addedUser for both new and edited documents.
            App.instance.database.writeField(TableName.documents, id, "addedUser", App.instance.selectedUser)
        }

        // Linking happens only after every check has passed. For example, an owner list "7,9"
        // becomes "7,9,42", and an empty list becomes "42".
        if (isNew) {
            // write a reference to the new document to the source
            val docString = App.instance.database.getRecordField(table, snapshotId, "documents")

            // add the new document to the string
            val separator = if (docString == "") "" else ","
            val newDocString = "$docString$separator$id"
            App.instance.database.writeField(table, snapshotId, "documents", newDocString)
        }

        App.instance.saveAndSync(true, true)

        // super.resetEditor runs only on success; every failure path has already returned false.
        super.resetEditor()
        return true
    }

    /**
     * Only a successful save closes the popup and returns the document id. If the activity is not
     * an ALPopup, nothing happens after the save.
     */
    override fun saveAndClose() {
        if (resetEditor()) {
            val returnIntent = Intent()
            returnIntent.putExtra("id", id)

            (activity as? ALPopup)?.finishWithResult(returnIntent)
        }
    }

    /**
     * An unsaved new document is handed straight to the base class. Otherwise the local file is
     * deleted first, and if deletion fails the record is left untouched and an error is shown.
     * Only then are the record and its links removed and the change saved and synced.
     */
    override fun deleteItem() {
        if (isNew) {
            super.deleteItem()
            return
        }

        val basePath = App.instance.getSetting("fileDownloadDirectory") + File.separator
        val oldTitle = App.instance.database.getRecordField(TableName.documents, id, "name")
        val oldFormat = App.instance.database.getRecordField(TableName.documents, id, "format")
        val oldFileName = "$oldTitle - $id.$oldFormat"
        val genericFilePath = basePath + oldFileName
        var filePath = genericFilePath

        // if there's no file at this location, fall back to the name without the id
        if (!(File(genericFilePath)).exists()) {
            // The fallback path is used even when it does not exist either; the exists check below
            // then skips deletion.
            val legacyFileName = "$oldTitle.$oldFormat"
            filePath = basePath + legacyFileName
        }

        val file = File(filePath)

        // only delete the file if it isn't meant to be kept
        if (!keepFile && file.exists()) {
            // if the file can't be deleted, keep the record and show an error
            if (!file.delete()) {
                val dialog = InputDialogFragment()
                val args = Bundle()
                args.putString("title", "")

                val message = context.getString(R.string.ERROR_DOCUMENT_DELETE)
                args.putString("message", message)

                args.putString("button1Text", context.getString(R.string.BUTTON_OK))
                dialog.arguments = args
                dialog.setTargetFragment(this, 0)
                dialog.show(fragmentManager, "errorDocumentDelete")

                return
            }
        }

        // The record is removed before its links are. removeDocumentLinks may save and sync on its
        // own before the call below does.
        App.instance.database.removeRecord(TableName.documents, id)

        // remove references from other records and save
        this.removeDocumentLinks(id)

        App.instance.saveAndSync(true, true)

        super.deleteItem()
    }

    /**
     * A new document with no changes is discarded without asking. Anything else shows a
     * confirmation dialog that names the kind of owning record.
     */
    override fun onDeleteClicked() {
        if (isNew && !saveNeeded) {
            super.deleteItem()
            return
        }

        // Tables other than the four listed give "", which leaves that placeholder empty in the
        // message.
        val source = when (table) {
            TableName.songs -> TextHelper.toLowerCaseLocale(context.getString(R.string.SONGS))
            TableName.events -> TextHelper.toLowerCaseLocale(context.getString(R.string.EVENTS))
            TableName.transactions -> TextHelper.toLowerCaseLocale(context.getString(R.string.TRANSACTIONS))
            TableName.contacts -> TextHelper.toLowerCaseLocale(context.getString(R.string.CONTACTS))
            else -> ""
        }

        val dialog = InputDialogFragment()
        val args = Bundle()
        args.putString("title", context.getString(R.string.DELETE_DOCUMENT))

        var message = context.getString(R.string.CONFIRM_DELETE_DOCUMENT)
        message = String.format(message, source)
        args.putString("message", message)

        args.putString("button1Text", context.getString(R.string.BUTTON_DELETE))
        args.putString("button2Text", context.getString(R.string.BUTTON_CANCEL))
        dialog.arguments = args
        // The same toUnsignedShort conversion is applied wherever an id serves as a request code
        // in this class, so the codes match when compared in onActivityResult.
        dialog.setTargetFragment(this, LayoutUtils.toUnsignedShort(R.id.confirmDelete))
        dialog.show(fragmentManager, "confirmDelete")
    }

    override fun onEmailClicked() {
        val attachmentName = App.instance.database.getRecordField(TableName.documents, id, "name")
        val attachmentType = App.instance.database.getRecordField(TableName.documents, id, "format")
        // The tagline is HTML, so it goes through Html.fromHtml before it becomes the body text.
        val message = String.format(context.getString(R.string.EMAIL_DOCUMENT_TAGLINE), App.instance.bandName, App.instance.platformName)

        // The file is attached as it exists locally, under fileName. completePicking only enables
        // this button when fileName is not "".
        val attachmentURL = App.instance.getSetting("fileDownloadDirectory") + File.separator + fileName

        // begin with compose intent
        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.type = "message/rfc822"

        // attach file
        emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, App.instance.packageName + ".provider", File(attachmentURL)))

        // subject and body
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, attachmentName)
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message))

        startActivity(Intent.createChooser(emailIntent, null))
    }

    override fun onExportClicked() {
        // save any pending changes first
        resetEditor()

        // use the system document picker unless the old file picker is requested
        if (Build.VERSION.SDK_INT >= 19 && !TextHelper.isTruthy(App.instance.getSetting("useOldFilePicker"))) {
            // Title and format are read back from the record after resetEditor, so the suggested
            // export name matches what was just saved.
            val docTitle = App.instance.database.getRecordField(TableName.documents, id, "name")
            val docType = App.instance.database.getRecordField(TableName.documents, id, "format")

            // The value returned by getMimeType is used as the intent's MIME type.
            val fileExtension = App.instance.getMimeType(docType)

            val exportIntent: Intent = Intent(Intent.ACTION_CREATE_DOCUMENT)

            // filter to only show openable items.
            exportIntent.addCategory(Intent.CATEGORY_OPENABLE)

            exportIntent.setType(fileExtension)
            exportIntent.putExtra(Intent.EXTRA_TITLE, docTitle)
            // The created document's URI comes back in onActivityResult under
            // documentDirectoryPicker, which passes it to saveToDirectory.
            startActivityForResult(exportIntent, LayoutUtils.toUnsignedShort(R.id.documentDirectoryPicker))
        }
        else {
            // The in-app browser picks only a directory, starting at the last exportPath. It
            // reports back with the same request code and puts the path in the "directoryPicked"
            // extra.
            val dialog = FileBrowserFragment()
            dialog.windowTitle = R.string.SELECT_DIRECTORY
            dialog.directoriesOnly = true
            dialog.currentPath = App.instance.getSetting("exportPath")

            // display popup
            App.instance.openPopup(this, dialog, R.id.popupSizeSmall, LayoutUtils.toUnsignedShort(R.id.documentDirectoryPicker))
        }
    }

    /**
     * Counts active users across the selected projects. For example, 4 of 4 selected gives the ALL
     * label; 3 of 4 falls through to the base formatting.
     */
    override fun formatUserNames(users: String): String {
        val selectedUsersArray = TextHelper.split(users, ",")
        val numUsers = App.instance.findActiveUsers(selectedProjects).size

        if (selectedUsersArray.size >= numUsers) {
            // all active users are selected, return "All"
            return context.getString(R.string.ALL)
        }

        return super.formatUserNames(users)
    }

    override fun completePicking() {
        // Returning early while edits are unsaved keeps onSyncFinished from reloading stored values
        // over the user's pending changes.
        if (saveNeeded)
            return

        super.completePicking()

        this.onPickerHidden()

        val titleIfExists = if (isNew)
            context.getString(R.string.NEW_DOCUMENT)
        else
            App.instance.database.getRecordField(TableName.documents, id, "name")

        val formatIfExists = if (isNew) "" else App.instance.database.getRecordField(TableName.documents, id, "format")

        // check the locally stored file names
        if (!isNew && formatIfExists != "") {
            // For example, stored name "Setlist", id "42" and format "pdf" look for "Setlist -
            // 42.pdf" first. A new document or one with no stored format keeps the current
            // fileName.
            val currentFileName = "$titleIfExists - $id.$formatIfExists"

            fileName = currentFileName

            // if the new filename isn't present, fall back to the generic pattern
            if (!(File(App.instance.getSetting("fileDownloadDirectory") + File.separator + currentFileName)).exists()) {
                // the file may also have been saved without the id
                val genericFileName = "$titleIfExists.$formatIfExists"
                fileName = genericFileName

                if (!(File(App.instance.getSetting("fileDownloadDirectory") + File.separator + genericFileName)).exists()) {
                    fileName = ""
                }
            }
        }

        emailButton?.setEnabled(fileName != "")
        emailButton?.alpha = if (fileName != "") 1.0f else 0.3f

        // Email and export need only a local file. Print also needs one of the formats listed.
        val openWithEnabled = fileName != "" && (formatIfExists == "pdf" || formatIfExists == "jpgx" || formatIfExists == "jpegx")
        printButton?.setEnabled(openWithEnabled)
        printButton?.alpha = if (openWithEnabled) 1.0f else 0.3f

        val exportEnabled = fileName != ""
        exportButton?.setEnabled(exportEnabled)
        exportButton?.alpha = if (!exportEnabled) 0.3f else 1.0f

        // A new document takes its projects from the owning record; a saved one uses its own.
        if (isNew) {
            setSelectedProjects(App.instance.database.getRecordField(table, snapshotId, "projects"))
        }
        else {
            setSelectedProjects(App.instance.database.getRecordField(TableName.documents, id, "projects"))
        }

        setSelectedUsers(App.instance.database.getRecordField(TableName.documents, id, "users"))

        // Because && binds tighter than ||, an empty selection becomes all active users for any
        // saved document, and for a new one unless the owner is an event or transaction. Those new
        // documents stay empty so the check in resetEditor asks for users.
        if (selectedUsers == "" && (!isNew || table != TableName.events && table != TableName.transactions)) { // selectedUsers is empty; default to all
            setSelectedUsers(TextHelper.join2(App.instance.findActiveUsers(selectedProjects), ","))
        }

        // refreshTable rebuilds the cells, so the file label and the manage-file button pick up
        // the new fileName.
        refreshTable(true)
    }

    /**
     * Any edit marks the record unsaved. From then on completePicking returns early, so a finished
     * sync does not overwrite the edits.
     */
    override fun onFieldChanged(sender: Any) {
        setSaveNeeded(true)
        updateButtons()
    }

    override fun onSyncFinished() {
        completePicking()
    }

    override fun onUsersPicked(usersPicked: ArrayList<String>) {
        super.onUsersPicked(usersPicked)

        // Outside events and transactions, picking nobody is turned back into all active users,
        // and the users cell is relabelled.
        if (selectedUsers == "" && table != TableName.events && table != TableName.transactions) {
            setSelectedUsers(TextHelper.join2(App.instance.findActiveUsers(selectedProjects), ","))
            updateFieldValue("users", formatUserNames(selectedUsers))
        }
    }

    /**
     * The documentPicker branch accepts only result code 1 and uses the "filesPicked" list. The
     * documentDirectoryPicker branch must choose URI or path with the same version and setting
     * test as onExportClicked, because that test decides which picker was opened.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        if (requestCode == LayoutUtils.toUnsignedShort(R.id.documentPicker) && resultCode == 1) {
            val filesPicked = resultData?.getStringArrayListExtra("filesPicked")

            if (filesPicked != null)
                this.onDocumentsPicked(filesPicked)
        } else if (requestCode == LayoutUtils.toUnsignedShort(R.id.documentDirectoryPicker) && resultCode != Activity.RESULT_CANCELED) {
            // use the document URI unless the old file picker is in use
            if (Build.VERSION.SDK_INT >= 19 && !TextHelper.isTruthy(App.instance.getSetting("useOldFilePicker"))) {
                val fileURI = resultData?.data
                if (fileURI != null)
                    this.saveToDirectory(null, fileURI)
            }
            else {
                val newPath = resultData?.getStringExtra("directoryPicked")
                if (newPath != null)
                    this.saveToDirectory(newPath, null)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, resultData)
        }
    }

    /**
     * Opens the browser in the download directory for a single, non-directory pick, with the
     * current file preselected. The result arrives in onActivityResult under documentPicker.
     */
    fun chooseFile(cellId: String) {
        // present a file picker
        val dialog = FileBrowserFragment()
        dialog.windowTitle = R.string.CHOOSE_FILE
        dialog.currentPath = App.instance.getSetting("fileDownloadDirectory")
        // Only files with these extensions are offered.
        dialog.allowedFormats = listOf("pdf", "txt", "jpg", "jpeg", "mov", "mp4", "m4v", "3gp")
        dialog.setPickedItems(if (fileName != "") arrayListOf(fileName) else ArrayList())
        dialog.showUpButton = false
        dialog.directoriesSelectable = false
        dialog.setMultipleSelect(false)
        dialog.directoriesOnly = false

        // display popup
        App.instance.openPopup(this, dialog, R.id.popupSizeSmall, LayoutUtils.toUnsignedShort(R.id.documentPicker))
    }

    /**
     * Expects a directory path from the in-app browser or a content URI from the system picker. A
     * path is saved as the new exportPath and the file is copied to exportPath/title.format,
     * without the id suffix. A URI receives the file's bytes. The confirmation toast is shown in
     * either case.
     */
    fun saveToDirectory(path: String?, fileURI: Uri?) {
        val localFileName = App.instance.getSetting("fileDownloadDirectory") + File.separator + fileName
        val saveFileName: String
        val savePath: String

        // determine the path
        if (path != null) {
            val newPath = path

            // save the new directory preference
            App.instance.putSetting("exportPath", newPath)
            App.instance.commitEdits()

            // export the file to the user-defined location
            val docTitle = App.instance.database.getRecordField(TableName.documents, id, "name")
            val docType = App.instance.database.getRecordField(TableName.documents, id, "format")
            saveFileName = docTitle + "." + docType
            savePath = App.instance.getSetting("exportPath") + File.separator + saveFileName

            App.instance.copyFile(localFileName, savePath)
        }
        else if (fileURI != null) {
            App.instance.copyToContentUri(localFileName, fileURI)
        }

        val message = String.format(context.getString(R.string.CONFIRM_SHARE_SAVE), TextHelper.toLowerCaseLocale(context.getString(R.string.DOCUMENT)))
        val duration = Toast.LENGTH_SHORT

        val toast = Toast.makeText(context, message, duration)
        toast.show()
    }

    /**
     * Only the first picked name is used, and an empty list changes nothing. Setting fileAttached
     * and saveNeeded makes the next resetEditor rename the file to "title - id.ext" and record its
     * format and size.
     */
    fun onDocumentsPicked(documentsPicked: ArrayList<String>) {
        if (documentsPicked.size > 0) {
            this.fileName = documentsPicked[0]

            updateFieldValue("file", fileName)
            fileAttached = true
            setSaveNeeded(true)

            // if the name hasn't been set yet, use the document name
            if (getTextValue("name").isEmpty()) {
                // The name is filled from the picked file only when the field is empty.
                // setTextAndNotify updates the field through the editor, not just the stored
                // string.
                setTextAndNotify("name", TextHelper.stripExtension(documentsPicked[0]))
            }
        }
    }
}
