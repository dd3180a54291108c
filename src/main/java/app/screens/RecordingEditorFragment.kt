/*
 * Edits one record of the recordings table, which holds either an audio recording attached to a
 * record in `table` or, when `table` is recordings or midiPresets, a Standard MIDI file. loadData
 * builds the rows from the record and from the fields fileName, midiFileName, selectedUsers and
 * selectedProjects, which completePicking fills beforehand. resetEditor validates the inputs,
 * renames or removes the local file in the download directory and writes every field back before
 * saving and syncing. File pickers, the nested MIDI-file editor and the export target each open
 * with their own request code, and onActivityResult sends each result to importFiles,
 * updateMidiFileRow or saveExport. When a save succeeds, saveAndClose hands the record id and the
 * audioEdited flag back to the popup that opened this editor.
 */
package app.screens

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.content.FileProvider
import android.text.Html
import android.view.View
import android.widget.Toast
import app.base.InputDialogFragment
import app.table.ItemEditFragment
import app.table.SectionData
import app.table.TableIndex
import app.util.FormatHelper
import app.util.HistoryItem
import app.util.ViewUtils.Companion.toUnsignedShort
import app.util.SyncManager
import app.util.TextHelper
import app.util.TextHelper.Helpers.toLowerCaseLocale
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore.TableName
import com.lanritor.bandhelper.subclasses.ALPopup
import com.lanritor.bandhelper.superclasses.ListItem
import java.io.File
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Editor popup for one recordings record. `table` decides the mode: recordings or midiPresets
 * means a MIDI file, and any other table means an audio recording listed in that table's
 * "recordings" field.
 */
class RecordingEditorFragment: ItemEditFragment(), SyncManager.SyncListener {
    /**
     * Must be set before the fragment builds its rows, since loadData, resetEditor and the delete
     * and pick handlers all branch on it.
     */
    lateinit var table: TableName
    /**
     * Local file name in the download directory, not a full path. completePicking resolves it from
     * the record, and importFiles replaces it with a picked file. An empty value means no local
     * copy, which disables email and export.
     */
    private var fileName: String = ""
    /**
     * Set only by importFiles. It makes resetEditor treat fileName as a new file, so the size
     * check, the rename from the picked path and the format, size and date writes apply.
     */
    private var fileImported: Boolean = false
    /**
     * Returned to the opener in saveAndClose. It is set by audio-setting edits, MIDI row removal
     * and file import.
     */
    private var audioEdited: Boolean = false
    /**
     * Never set in this class, so the local-file deletes and the save in setSelectedFileNames that
     * test it always run.
     */
    private var keepOriginal: Boolean = false
    /**
     * Record id of the MIDI file attached to an audio recording, or "" or null when none is
     * attached. resetEditor writes it to the "midiFile" field.
     */
    private var midiFileName: String? = null
    /** The record the new recording is added to. */
    var returnItem: String? = null
    /**
     * Wraps the inherited itemId. Reads give "" instead of null and writes store "" for null. The
     * JVM accessor names are changed so they don't clash with Fragment's own final getId().
     */
    private var id: String?
        @JvmName("getRecordId") get() = itemId ?: ""
        @JvmName("setRecordId") set(value) { itemId = value ?: "" }

    /**
     * Turns on the email and export buttons. completePicking later enables or dims them depending
     * on whether a local file exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        emailEnabled = true
        exportEnabled = true
    }

    /**
     * Sets the popup title: a generic "new" title for unsaved records, otherwise the record's
     * stored name.
     */
    override fun onPickerHidden() {
        val app = App.instance

        var title: String
        if (newItem) {
            // In MIDI mode a new record is titled as a MIDI file, and in every other table as a
            // recording.
            title = if (table == TableName.recordings || table == TableName.midiPresets) requireContext().getString(R.string.NEW_MIDI_FILE)
            else requireContext().getString(R.string.NEW_RECORDING)
        }
        else {
            title = app.database.getRecordField(TableName.recordings, id!!, "name")
        }

        setPickerTitle(title)
    }

    /**
     * Action of the manageFile row, which loadData adds only for saved records without manual
     * distribution. With no local file it queues a download and starts a sync with this fragment
     * as the listener. Otherwise it deletes the local copy and rebuilds the editor.
     */
    fun manageFile(cellId: String) {
        val app = App.instance

        if (fileName == "") {
            // Queue the file to be re-downloaded
            val db = app.database
            val dateUpdated = db.getRecordField(TableName.recordings, id!!, "dateUpdated")
            // The final true marks this as a download. resetEditor passes false on the same call
            // when manual distribution is switched off.
            app.sync.queueFileDownload(id!!, db.toDbTableName(TableName.recordings), dateUpdated, true)

            // Start sync
            app.sync.startSync(app.accountId, this)
        }
        else {
            // The same directory plus fileName layout that completePicking used to find the file.
            val filePath = app.getSetting("fileDownloadDirectory") + File.separator + fileName

            if (!keepOriginal) {
                val file = File(filePath)
                if (file.exists()) {
                    file.delete()
                }
            }

            // completePicking resolves fileName again, so the button label changes to download
            // once the file is gone. It returns early while saveNeeded is true.
            completePicking()
            app.saveAndSync(false, true)
        }
    }

    /**
     * Opens a nested editor for the attached MIDI file, or for a new one when midiFileName is
     * empty or null. It is used both as a row click handler, which passes a cell id, and from
     * onCellAdded, which passes null. The cellId argument is ignored.
     */
    fun openRecordingEdit(cellId: String?) {
        // The variable holds a fragment, not an Intent. It is configured here before the popup
        // shows it.
        val intent = RecordingEditorFragment()
        intent.table = TableName.recordings
        intent.id = midiFileName
        // A null midiFileName becomes "" through the id setter, so this check also treats null as
        // new.
        intent.newItem = intent.itemId == ""
        // The nested editor uses this recording as its returnItem. On a new save it writes its own
        // id into this record's "midiFile" field.
        intent.returnItem = id

        val app = App.instance
        // The result returns through onActivityResult under the recordingEdit code and goes on to
        // updateMidiFileRow.
        app.openPopup(this, intent, R.id.popupSizeSmall, toUnsignedShort(R.id.recordingEdit))
    }

    /**
     * Handles the id the nested MIDI editor returned. The same id means the file may have been
     * renamed, so only the label is refreshed. A different id means a MIDI file was just attached,
     * so the "add" row is swapped for a file row.
     */
    fun updateMidiFileRow(id: String?) {
        val app = App.instance
        val db = app.database

        // Position of the "midiFile" section, which loadData adds only in audio mode. Both
        // branches edit row 0 there.
        val indexMidiFile = indexOfSection("midiFile")

        // If we just changed this MIDI file's name, update the row
        if (id != null && id == midiFileName) {
            val index = TableIndex()
            index.section = indexMidiFile
            index.row = 0

            // The cast assumes row 0 is the file row, which holds whenever midiFileName matches
            // the returned id.
            val cellLabel = getCellValueAt(index, ListItem::label) as String
            val recordingName = db.getRecordField(TableName.recordings, id, "name")
            // Rewrites the cell only when the stored name differs from what is shown.
            if (cellLabel != recordingName) {
                updateCellAt(index, ListItem::label, recordingName)
            }
        }

        // If we just added a recording, add the file row
        if (id != null && id != midiFileName) {
            // Records the new attachment here. resetEditor writes it on the next save.
            midiFileName = id

            var index = TableIndex()
            index.section = indexMidiFile
            index.row = 0
            // The table's own removeRow takes the "add" row away; this class's removeRow would
            // add another one.
            super.removeRow(index)

            var item = ListItem("midiFile")
            item.setItemType(ListItem.ItemType.plain)
            item.label = getMidiFileName(id)
            item.setSecondaryAction(true)
            item.setOnClick(::openRecordingEdit)
            item.setHasAction(true)
            item.setShowDivider(true)
            // addCell takes the section position plus one, as loadData does when it passes
            // sectionCount right after addSection.
            addCell(indexMidiFile + 1, item)
        }

        // Applies the label change or the row swap to the visible table.
        refreshTable(false)
    }

    /**
     * Removing the MIDI file row detaches the file and puts the "add" row back. It also marks the
     * editor dirty, so resetEditor saves midiFileName as "" and cleans up the old file.
     */
    override fun removeRow(indexPath: TableIndex) {
        val cellId = cellIdAt(indexPath)
        // Only the MIDI file row clears the attachment. Other rows are removed without touching
        // midiFileName.
        if (cellId == "midiFile") {
            midiFileName = ""
        }

        super.removeRow(indexPath)

        // Rebuilds the same "add" row that loadData uses when no MIDI file is attached.
        val item = ListItem("add_midi_file")
        item.setItemType(ListItem.ItemType.plain)
        item.label = requireContext().getString(R.string.ADD_A_MIDI_FILE)
        item.setAddOnly(true)
        item.setOnClick(::openRecordingEdit)

        // Same plus-one section convention as the other addCell calls.
        addCell(indexPath.section + 1, item)

        // Counts as an audio change so the opener is told, and enables saving.
        audioEdited = true
        saveNeeded = true
        updateButtons()
    }

    /**
     * Removes every reference to the given record id from other records in `table`. deleteItem
     * calls it after deleting a record. A null id does nothing.
     */
    fun setSelectedFileNames(fileName: String?) {
        if (fileName == null) {
            return
        }

        val app = App.instance
        val db = app.database

        var doSave = false

        // In MIDI mode, records in `table` point at a MIDI file through a single "midiFile" field,
        // so a match is cleared to "".
        if (table == TableName.recordings || table == TableName.midiPresets) {
            val recordingList = db.getTableData(table)
            for (recordingId in recordingList.keys) {
                val recordingFileName = db.getRecordField(table, recordingId, "midiFile")

                // Compares the whole field, so an id that only shares a prefix is left alone.
                if (recordingFileName == fileName) {
                    db.writeField(table, recordingId, "midiFile", "")
                    doSave = true
                }
            }
        }
        else {
            // In audio mode, each record lists its recordings as a comma-separated id string, and
            // only the matching entry is dropped.
            val itemList = db.getTableData(table)
            for (itemId in itemList.keys) {
                val itemRecordings = db.getRecordField(table, itemId, "recordings")
                // Example: "12,42,7" without "42" is rejoined as "12,7", and a list holding only
                // "42" becomes "".
                val itemArray = TextHelper.split(itemRecordings, ",")

                if (itemArray.contains(fileName)) {
                    itemArray.remove(fileName)
                    val joinedString = TextHelper.join2(itemArray, ",")
                    db.writeField(table, itemId, "recordings", joinedString)

                    doSave = true
                }
            }
        }

        // Saves only when some record changed.
        if (doSave && !keepOriginal) {
            app.saveAndSync(false, false)
        }
    }

    override fun onItemsReceived(items: ArrayList<HistoryItem>) {
        super<SyncManager.SyncListener>.onItemsReceived(items)
    }

    /**
     * Tapping the "add MIDI file" row opens an empty nested editor instead of adding a cell
     * inline.
     */
    override fun onCellAdded(cellId: String, indexPath: Int, label: String) {
        if (cellId == "add_midi_file") {
            openRecordingEdit(null)
        }
    }

    /**
     * Saves through resetEditor and rebuilds the table only when a new record was actually stored.
     */
    override fun saveEdits() {
        // Read before resetEditor runs, so the check below uses the state from before the save.
        val newItem = newItem
        val saved = resetEditor()

        if (newItem && saved) {
            refreshTable(true)
        }
    }

    /**
     * Builds the editor's sections: common fields, an optional file-management button, then audio
     * settings and the MIDI attachment in audio mode. It reads fileName, midiFileName and
     * selectedUsers, so completePicking must have filled them first.
     */
    override fun loadData() {
        addSection(SectionData(""))

        val app = App.instance
        val db = app.database
        
        val combinedTable = TableName.recordings

        // New records start with manual distribution off, full volume, center pan, no pitch shift
        // and no trim.
        val manualDistributionField = if (!newItem) db.getRecordField(combinedTable, id!!, "manualDistribution") else "0"

        var volume = if (!newItem) db.getRecordField(combinedTable, id!!, "volume") else "1"
        var pan = if (!newItem) db.getRecordField(combinedTable, id!!, "pan") else "0"
        var pitchShiftCoarse = if (!newItem) db.getRecordField(combinedTable, id!!, "pitchShiftCoarse") else "0"
        var pitchShiftFine = if (!newItem) db.getRecordField(combinedTable, id!!, "pitchShiftFine") else "0"
        var trimStart = if (!newItem) db.getRecordField(combinedTable, id!!, "trimStart") else "0"
        var trimEnd = if (!newItem) db.getRecordField(combinedTable, id!!, "trimEnd") else "0"

        // Stored fields can be empty, so volume falls back to 1 and pan and pitch to 0. The trim
        // values are not given these fallbacks.
        volume = if (volume.isEmpty()) "1" else volume
        pan = if (pan.isEmpty()) "0" else pan
        pitchShiftCoarse = if (pitchShiftCoarse.isEmpty()) "0" else pitchShiftCoarse
        pitchShiftFine = if (pitchShiftFine.isEmpty()) "0" else pitchShiftFine

        // Fields common to both recording and midi file

        val name = ListItem("name")
        name.setItemType(ListItem.ItemType.textInput)
        name.label = requireContext().getString(R.string.NAME)
        name.setCapitalization(ListItem.Capitalization.words)
        // The id getter gives "" for a new record, so the cast does not fail on null.
        name.value = db.getRecordField(combinedTable, id as String, "name")
        addCell(sectionCount, name)

        val file = ListItem("file")
        file.setItemType(ListItem.ItemType.button)
        file.label = requireContext().getString(R.string.FILE)
        // Shows the resolved local file name, or "" when no local copy was found.
        file.value = fileName
        file.setOnClick(::chooseFile)
        file.setHasAction(true)
        addCell(sectionCount, file)

        val manualDistribution = ListItem("manualDistribution")
        manualDistribution.setItemType(ListItem.ItemType.switchInput)
        manualDistribution.label = requireContext().getString(R.string.MANUAL_DISTRIBUTION)
        manualDistribution.value = manualDistributionField
        addCell(sectionCount, manualDistribution)

        val users = ListItem("users")
        users.setItemType(ListItem.ItemType.button)
        users.label = requireContext().getString(R.string.USERS)
        users.value = formatUserNames(selectedUsers)
        users.setOnClick(::openUserPicker)
        users.setHasAction(true)
        addCell(sectionCount, users)

        val active = ListItem("active")
        active.setItemType(ListItem.ItemType.switchInput)
        active.label = requireContext().getString(R.string.ACTIVE)
        active.value = if (!newItem) db.getRecordField(combinedTable, id!!, "active") else "1"
        addCell(sectionCount, active)

        // The download or remove button appears only for saved records that the sync distributes,
        // that is, with manualDistribution stored as false.
        if (!newItem && !TextHelper.isTruthy(db.getRecordField(combinedTable, id!!, "manualDistribution"))) {
            addSection(SectionData(""))

            val manageFile = ListItem("manageFile")
            manageFile.setItemType(ListItem.ItemType.cellButton)
            // With no local copy the button downloads. With a copy it removes it, matching the two
            // branches of manageFile.
            if (fileName == "") {
                manageFile.label = requireContext().getString(R.string.DOWNLOAD_FILE)
            }
            else {
                manageFile.label = requireContext().getString(R.string.REMOVE_DOWNLOADED_FILE)
            }
            manageFile.setOnClick(::manageFile)
            manageFile.setHasAction(true)
            addCell(sectionCount, manageFile)
        }

        // Fields for audio only

        if (table != TableName.recordings && table != TableName.midiPresets) {
            // Audio-only settings. Stored values are fractions or seconds and are shown here as
            // whole percentages or tenths of a second.
            addSection(SectionData(""))

            val volumeRow = ListItem("volume")
            volumeRow.setItemType(ListItem.ItemType.numberPicker)
            volumeRow.label = requireContext().getString(R.string.VOLUME)
            // The minimum of 5% keeps the picker above zero. resetEditor also writes 1 when the
            // value is not above zero.
            volumeRow.setMin(5.0)
            volumeRow.setMax(100.0)
            volumeRow.setStep(5.0)
            volumeRow.setSuffix("%")
            // A stored volume of "0.75" is shown as 75, and resetEditor stores 75 as "0.750000".
            volumeRow.value = (TextHelper.parseLeadingDouble(volume) * 100).roundToInt().toString()
            volumeRow.setHasAction(true)
            addCell(sectionCount, volumeRow)

            val panRow = ListItem("pan")
            panRow.setItemType(ListItem.ItemType.numberPicker)
            panRow.label = requireContext().getString(R.string.PAN)
            panRow.setMin(-100.0)
            panRow.setMax(100.0)
            panRow.setStep(5.0)
            panRow.setSuffix("%")
            // Pan runs from -1 to 1 in storage, so "-0.5" is shown as -50.
            panRow.value = (TextHelper.parseLeadingDouble(pan) * 100).roundToInt().toString()
            panRow.setHasAction(true)
            addCell(sectionCount, panRow)

            // Pitch rows appear only on API 23 and above. resetEditor writes them under the same
            // check, so older devices keep whatever is stored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val pitchShiftCoarseRow = ListItem("pitchShiftCoarse")
                pitchShiftCoarseRow.setItemType(ListItem.ItemType.numberPicker)
                pitchShiftCoarseRow.label = requireContext().getString(R.string.PITCH_SHIFT_COARSE)
                pitchShiftCoarseRow.setMin(-12.0)
                pitchShiftCoarseRow.setMax(12.0)
                pitchShiftCoarseRow.setStep(1.0)
                pitchShiftCoarseRow.setSuffix(" " + requireContext().getString(R.string.HALF_STEPS))
                // Shown unchanged: the stored values are already whole half steps and cents.
                pitchShiftCoarseRow.value = pitchShiftCoarse
                pitchShiftCoarseRow.setHasAction(true)
                addCell(sectionCount, pitchShiftCoarseRow)

                val pitchShiftFineRow = ListItem("pitchShiftFine")
                pitchShiftFineRow.setItemType(ListItem.ItemType.numberPicker)
                pitchShiftFineRow.label = requireContext().getString(R.string.PITCH_SHIFT_FINE)
                pitchShiftFineRow.setMin(-99.0)
                pitchShiftFineRow.setMax(99.0)
                pitchShiftFineRow.setStep(1.0)
                pitchShiftFineRow.setSuffix(" " + requireContext().getString(R.string.CENTS))
                pitchShiftFineRow.value = pitchShiftFine
                pitchShiftFineRow.setHasAction(true)
                addCell(sectionCount, pitchShiftFineRow)
            }

            val trimStartRow = ListItem("trimStart")
            trimStartRow.setItemType(ListItem.ItemType.numberPicker)
            trimStartRow.label = requireContext().getString(R.string.TRIM_FROM_START)
            trimStartRow.setMin(0.0)
            trimStartRow.setMax(30.0)
            trimStartRow.setStep(0.1)
            trimStartRow.setSuffix(requireContext().getString(R.string.SEC))
            // Shown to one decimal, so "2.46" appears as "2.5". resetEditor stores three decimals,
            // such as "2.500".
            trimStartRow.value = "%.1f".format(TextHelper.parseLeadingDouble(trimStart))
            trimStartRow.setHasAction(true)
            addCell(sectionCount, trimStartRow)

            val trimEndRow = ListItem("trimEnd")
            trimEndRow.setItemType(ListItem.ItemType.numberPicker)
            trimEndRow.label = requireContext().getString(R.string.TRIM_FROM_END)
            trimEndRow.setMin(0.0)
            trimEndRow.setMax(30.0)
            trimEndRow.setStep(0.1)
            trimEndRow.setSuffix(requireContext().getString(R.string.SEC))
            trimEndRow.value = "%.1f".format(TextHelper.parseLeadingDouble(trimEnd))
            trimEndRow.setHasAction(true)
            addCell(sectionCount, trimEndRow)

            // The footer of this section names the Standard MIDI file. The section id "midiFile"
            // is what indexOfSection looks up in updateMidiFileRow.
            val midiFilePickerSection = SectionData("midiFile")
            midiFilePickerSection.footer = requireContext().getString(TextHelper.localizeHeading(requireContext(), R.string.STANDARD_MIDI_FILE))
            addSection(midiFilePickerSection)

            // A new recording has no record to link a MIDI file to yet, so only a note asking to
            // save first is shown.
            if (newItem) {
                val note = ListItem("recordingAddNote")
                note.setItemType(ListItem.ItemType.plain)
                note.label = String.format(requireContext().getString(R.string.SAVE_BEFORE_ATTACHING),
                    toLowerCaseLocale(requireContext().getString(R.string.STANDARD_MIDI_FILE)),
                    toLowerCaseLocale(requireContext().getString(R.string.RECORDING))
                )
                note.setIsNote(true)

                addCell(sectionCount, note)
            }
            else if (midiFileName != "") {
                // Existing attachment: the row shows the MIDI record's name, and tapping it opens
                // the nested editor for that id.
                val file = ListItem("midiFile")
                file.setItemType(ListItem.ItemType.plain)
                file.label = getMidiFileName(midiFileName)
                file.setSecondaryAction(true)
                file.setOnClick(::openRecordingEdit)
                file.setHasAction(true)
                file.setShowDivider(true)
                addCell(sectionCount, file)
            }
            else {
                // No attachment: the "add" row, whose click or add action both go to
                // openRecordingEdit.
                val file = ListItem("add_midi_file")
                file.setItemType(ListItem.ItemType.plain)
                file.label = requireContext().getString(R.string.ADD_A_MIDI_FILE)
                file.setAddOnly(true)
                file.setOnClick(::openRecordingEdit)
                addCell(sectionCount, file)
            }
        }
    }

    /**
     * Returns true when nothing needs saving or when every write succeeded, and false when a check
     * failed and a dialog is showing. Checks run in order: illegal characters, empty name, missing
     * file, file size, duplicate name, rename. The last two undo the name already written before
     * returning false.
     */
    override fun resetEditor(): Boolean {
        // An untouched editor skips the writes and the base reset.
        if (!saveNeeded) {
            // Editor has not been touched; just close it
            return true
        }

        val name = getEditTextValue("name")
        // The format comes from the current file name's extension, so an imported "take.wav"
        // stores "wav".
        val newFormat = TextHelper.getFileExtension(fileName)

        val app = App.instance
        val db = app.database

        // Read existing values for comparison
        val combinedTable = TableName.recordings
        val oldName = db.getRecordField(combinedTable, id as String, "name")
        val oldFormat = db.getRecordField(combinedTable, id as String, "format")

        // Validate name
        val regex = Regex(".*[\\/\\\\:\\|\\?\\*<>].*")
        // The characters / \ : | ? * < > are rejected because the name becomes part of the local
        // file name.
        if (regex.matches(name)) {
            // Removing every allowed character leaves only the offending ones for the message.
            // Example: "a/b:c" gives "/:", and the field is rewritten as "a_b_c".
            val allowedPattern = Regex("[^\\/\\\\:\\|\\?\\*<>]")
            val characters = allowedPattern.replace(name, "")
            val illegalCharacters = "[\\/\\\\:\\|\\?\\*<>]".toRegex().replace(name, "_")
            setTextAndNotify("name", illegalCharacters)

            val dialog = InputDialogFragment()
            val args = Bundle()
            args.putString("title", "")
            args.putString("message", String.format(requireContext().getString(R.string.VALIDATE_FILENAME_CHARACTERS), characters))
            args.putString("button1Text", requireContext().getString(R.string.BUTTON_OK))
            dialog.arguments = args
            dialog.setTargetFragment(this, 0)
            dialog.show(fragmentManager, "validateNameFilenameCharacters")

            // Each failed check selects this record in the list before returning false, which
            // keeps the editor open.
            selectRowInTable(id!!, "RecordingList")

            return false
        }

        // Reads the field again, so a name already repaired above is not what this checks.
        if (getEditTextValue("name").isEmpty()) {
            val dialog = InputDialogFragment()
            val args = Bundle()
            args.putString("title", "")
            args.putString("message", String.format(requireContext().getString(R.string.VALIDATE_NAME),
                toLowerCaseLocale(requireContext().getString(R.string.RECORDING))))
            args.putString("button1Text", requireContext().getString(R.string.BUTTON_OK))
            dialog.arguments = args
            dialog.setTargetFragment(this, 0)
            dialog.show(fragmentManager, "validateName")

            selectRowInTable(id!!, "RecordingList")

            return false
        }

        // A recording record needs a file. This is checked against the local name, not the stored
        // format.
        if (fileName.isEmpty()) {
            val dialog = InputDialogFragment()
            val args = Bundle()
            args.putString("title", "")
            args.putString("message", String.format(requireContext().getString(R.string.VALIDATE_FILE),
                toLowerCaseLocale(requireContext().getString(R.string.RECORDING))))
            args.putString("button1Text", requireContext().getString(R.string.BUTTON_OK))
            dialog.arguments = args
            dialog.setTargetFragment(this, 0)
            dialog.show(fragmentManager, "validateName")

            selectRowInTable(id!!, "RecordingList")

            return false
        }

        // Only a newly imported file that the sync will distribute is limited in size. Manual
        // distribution skips the limit.
        if (fileImported && !isSwitchChecked("manualDistribution")) {
            // Validate file size
            val filePath = app.getSetting("fileDownloadDirectory") + File.separator + fileName
            val file = File(filePath)

            // 50 × 1024 × 1024 = 52,428,800 bytes. A larger file aborts the save, and the message
            // suggests manual distribution.
            if (file.length() > 50 * 1024 * 1024) {
                val dialog = InputDialogFragment()
                val args = Bundle()
                args.putString("title", "")
                args.putString("message", String.format(requireContext().getString(R.string.VALIDATE_FILE_MAX_SIZE),
                    50, requireContext().getString(R.string.MANUAL_DISTRIBUTION)))
                args.putString("button1Text", requireContext().getString(R.string.BUTTON_OK))
                dialog.arguments = args
                dialog.setTargetFragment(this, 0)
                dialog.show(fragmentManager, "validateUsers")

                selectRowInTable(id!!, "DocumentList")

                return false
            }
        }

        // Read before any writes, so the "Remove MIDI file" step can tell whether an attachment
        // was dropped.
        val previousMidiFileName = db.getRecordField(combinedTable, id as String, "midiFile")
 
        // Output new values
        id = db.writeField(combinedTable, id as String, "name", name)

        // Local files are named "name - id.format", for example "Intro - 42.mp3". id here is the
        // value that writeField returned for the name write just above.
        val newFileName = name + " - " + id + "." + newFormat
        var oldFileName = oldName + " - " + id + "." + oldFormat
        val oldFileNameWithoutId = oldName + "." + oldFormat

        // Falls back to the older "Intro.mp3" layout, then to "" when neither file is on disk.
        if (!File(app.getSetting("fileDownloadDirectory") + File.separator + oldFileName).exists()) {
            oldFileName = oldFileNameWithoutId
            if (!File(app.getSetting("fileDownloadDirectory") + File.separator + oldFileName).exists()) {
                oldFileName = ""
            }
        }

        // With oldFileName empty this is just the directory plus separator. It is used only when a
        // file was found or imported.
        val oldFilePath = app.getSetting("fileDownloadDirectory") + File.separator + oldFileName
        val newFilePath = app.getSetting("fileDownloadDirectory") + File.separator + newFileName
        // Despite its name, this is the full path of the current file. If no file exists there, or
        // the name is already right, the rename step below is skipped.
        val fileNameWithoutPath = app.getSetting("fileDownloadDirectory") + File.separator + fileName

        // Duplicate names matter only among the recordings listed on the same return record, and
        // only when the name is new or changed.
        if (newItem || name != oldName) {
            // Don't allow duplicate names
            val recordings = db.getRecordField(table, returnItem!!, "recordings")
            // An empty list has nothing to clash with, so the check is skipped.
            if (recordings != "") {
                val recordingsArray = TextHelper.split(recordings, ",")
                // The record's own id is removed first, so keeping an unchanged name on an
                // existing record is not reported as a duplicate.
                recordingsArray.remove(id)
                val existingRecordNames = db.getColumnForKeys(combinedTable, "name", recordingsArray)

                if (existingRecordNames.contains(name)) {
                    val dialog = InputDialogFragment()
                    val args = Bundle()
                    args.putString("title", "")
                    args.putString("message", String.format(requireContext().getString(R.string.VALIDATE_NAME_DUPLICATE),
                         toLowerCaseLocale(requireContext().getString(R.string.RECORDING)),
                        name
                    ))
                    args.putString("button1Text", requireContext().getString(R.string.BUTTON_OK))
                    dialog.arguments = args
                    dialog.setTargetFragment(this, 0)
                    dialog.show(fragmentManager, "validateNameDuplicate")

                    // The name was already written, so a new record is removed and an existing one
                    // gets its old name back.
                    if (newItem) {
                        db.removeRecord(combinedTable, id!!)
                    }
                    else {
                        db.writeField(combinedTable, id!!, "name", oldName)
                    }

                    selectRowInTable(id!!, "RecordingList")

                    return false
                }
            }
        }

        // Rename the file if it has been downloaded
        if (!File(fileNameWithoutPath).exists() || fileName == "" || fileName == newFileName) {
            // Do nothing
        }
        else if (!File(if (fileImported) fileNameWithoutPath else oldFilePath).renameTo(File(newFilePath))) {
            // The rename moves the picked file when one was imported, otherwise the old local
            // file, to "name - id.format". On failure the name write is undone in the same way as
            // for a duplicate.
            val dialog = InputDialogFragment()
            val args = Bundle()
            args.putString("title", "")
            args.putString("message", requireContext().getString(R.string.ERROR_RECORDING_RENAME))
            args.putString("button1Text", requireContext().getString(R.string.BUTTON_OK))
            dialog.arguments = args
            dialog.setTargetFragment(this, 0)
            dialog.show(fragmentManager, "errorRecordingRename")

            if (newItem) {
                db.removeRecord(combinedTable, id!!)
            }
            else {
                db.writeField(combinedTable, id!!, "name", oldName)
            }

            selectRowInTable(id!!, "RecordingList")

            return false
        }

        // After a new file is imported over an existing record, any old local file under a
        // different path is removed, so only the renamed import remains.
        if (fileImported && oldFileName != "") {
            if (!newItem && fileName != oldFileName && oldFilePath != newFilePath) {
                // Delete the old file
                File(oldFilePath).delete()
            }
        }

        // Queue new file upload or download
        if (TextHelper.isTruthy(db.getRecordField(combinedTable, id!!, "manualDistribution")) && !isSwitchChecked("manualDistribution")) {
            // Queue the file for upload
            app.sync.queueFileDownload(id!!, "recordings", db.getRecordField(combinedTable, id!!, "dateUpdated"), false)
        }

        // Save the table name
        db.writeField(combinedTable, id!!, "table", db.toDbTableName(table))

        // Format, size and date are written only for a newly imported file. Size and date are
        // written only when the sync distributes the file.
        if (fileImported) {
            // Save the file information
            db.writeField(combinedTable, id!!, "format", newFormat)

            if (!isSwitchChecked("manualDistribution")) {
                // Manual distribution option is off
                db.writeField(combinedTable, id!!, "filesize", File(newFilePath).length().toString())
                // The timestamp marks the file as changed, for the sync to use.
                db.writeField(combinedTable, id!!, "dateUpdated", FormatHelper.formatSqlDateTime(Date(), true))
            }
        }

        // Save the manual distribution setting
        db.writeField(combinedTable, id!!, "manualDistribution", getSwitchString("manualDistribution"))

        if (table != TableName.recordings && table != TableName.midiPresets) {
            // Save audio transformations
            db.writeField(combinedTable, id!!, "volume", if (getDoubleValue("volume") > 0) String.format(Locale.US, "%f", getDoubleValue("volume") / 100) else "1")
            // Percentages go back to fractions with Locale.US, so the decimal separator is a dot
            // on any device. Example: -50 becomes "-0.500000".
            db.writeField(combinedTable, id!!, "pan", String.format(Locale.US, "%f", getDoubleValue("pan") / 100))
            // Same API 23 check as in loadData, so the pitch fields are saved only where they were
            // shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                db.writeField(combinedTable, id!!, "pitchShiftCoarse", getIntValue("pitchShiftCoarse").toString())
                db.writeField(combinedTable, id!!, "pitchShiftFine", getIntValue("pitchShiftFine").toString())
            }
            // Seconds are kept to three decimals.
            db.writeField(combinedTable, id!!, "trimStart", String.format(Locale.US, "%.3f", getDoubleValue("trimStart")))
            db.writeField(combinedTable, id!!, "trimEnd", String.format(Locale.US, "%.3f", getDoubleValue("trimEnd")))

            // "" here, after the MIDI row was removed, detaches the file from this recording.
            db.writeField(combinedTable, id!!, "midiFile", midiFileName)
        }

        // Save the projects setting
        db.writeField(combinedTable, id!!, "projects", selectedProjects)

        // Save the users setting
        val allUsers = app.findActiveUsers(selectedProjects)
        // Storing "" means all users. Example: with 3 active users in the selected projects and 3
        // selected, "" is written, and completePicking expands it back to the full list.
        val usersToSet = if (TextHelper.split(selectedUsers, ",").size >= allUsers.size) "" else selectedUsers
        db.writeField(combinedTable, id!!, "users", usersToSet)
        db.writeField(combinedTable, id!!, "active", getSwitchString("active"))

        // edited comes from the base editor. Either case stamps the currently selected user on the
        // record.
        if (newItem || edited) {
            // Save the selected linked user
            db.writeField(combinedTable, id!!, "addedUser", app.selectedUser)
        }

        // Add row to return item record
        if (newItem) {
            // A new audio recording is appended to the return record's comma list. A new MIDI file
            // is set as that record's single "midiFile".
            if (table != TableName.recordings && table != TableName.midiPresets) {
                val previousRecordings = db.getRecordField(table, returnItem!!, "recordings")
                // Example: "" becomes "42", and "7" becomes "7,42".
                val newRecordings = (if (previousRecordings == "") "" else "$previousRecordings,") + id
                db.writeField(table, returnItem!!, "recordings", newRecordings)
            }
            else {
                db.writeField(table, returnItem!!, "midiFile", id!!)
            }
        }

        // Remove MIDI file
        if (previousMidiFileName != "" && midiFileName == "") {
            // Runs only when a MIDI file had been attached and is now detached.
            app.deleteOrphanedFiles(previousMidiFileName, combinedTable, combinedTable, id!!)
        }

        // Save and sync
        app.saveAndSync(true, true)

        // Base reset runs only after all writes and the sync request.
        super.resetEditor()
        return true
    }

    /**
     * Closes the popup only on a successful save, and hands the record id and audioEdited back
     * through the result intent.
     */
    override fun saveAndClose() {
        val resetSuccess = resetEditor()

        if (resetSuccess) {
            // Dismiss the popup window
            val popup = activity as? ALPopup
            // Holds the id that resetEditor may have replaced, so a new record returns its new id.
            // updateMidiFileRow reads this "id".
            val returnIntent = Intent()
            returnIntent.putExtra("id", id)
            returnIntent.putExtra("audioEdited", audioEdited)
            // If the host activity is not an ALPopup, the safe call skips the result and nothing
            // is dismissed.
            popup?.finishWithResult(returnIntent)
        }
    }

    /**
     * An unsaved record only goes through the base delete. A saved one removes its local file, its
     * record and the references to it, then syncs.
     */
    override fun deleteItem() {
        // A new record has nothing on disk or in the database yet.
        if (newItem) {
            super.deleteItem()
            return
        }

        val app = App.instance
        val db = app.database

        val combinedTable = TableName.recordings
        
        val fileDownloadDirectory = app.getSetting("fileDownloadDirectory") + File.separator
        val name = db.getRecordField(combinedTable, id as String, "name")
        val format = db.getRecordField(combinedTable, id as String, "format")
        val filePath = fileDownloadDirectory + name + " - " + id + "." + format
        val filePathWithoutId = fileDownloadDirectory + name + "." + format
        // Same two layouts as in resetEditor: "name - id.format", or else "name.format".
        val fileNameToDelete = if (File(filePath).exists()) filePath else filePathWithoutId

        val fileToDelete = File(fileNameToDelete)
        // A file that exists but can't be deleted aborts the delete and keeps the record. A
        // missing file does not stop it.
        if (!keepOriginal && fileToDelete.exists() && !fileToDelete.delete()) {
            // Could not delete the file
            val dialog = InputDialogFragment()
            val args = Bundle()
            args.putString("title", "")
            args.putString("message", requireContext().getString(R.string.ERROR_RECORDING_DELETE))
            args.putString("button1Text", requireContext().getString(R.string.BUTTON_OK))
            dialog.arguments = args
            dialog.setTargetFragment(this, 0)
            dialog.show(fragmentManager, "errorRecordingDelete")

            return
        }

        // Remove from database
        db.removeRecord(combinedTable, id as String)

        // Clears this id from the "recordings" lists or "midiFile" fields of records in `table`.
        setSelectedFileNames(id)

        // Save and sync
        app.saveAndSync(true, true)

        // The base delete runs last, after the database changes.
        super.deleteItem()
    }

    override fun onDeleteClicked() {
        // Confirm deletion
        if (newItem && !saveNeeded) {
            // A new record that was never edited is dropped without asking.
            super.deleteItem()
            return
        }

        // The dialog targets this fragment with the confirmDelete request code.
        val dialog = InputDialogFragment()
        val args = Bundle()
        // The wording of the confirmation depends on the mode: recording or MIDI file.
        if (table != TableName.recordings && table != TableName.midiPresets) {
            val lowercaseRecordings = toLowerCaseLocale(requireContext().getString(R.string.SONGS))
            args.putString("title", requireContext().getString(R.string.DELETE_RECORDING))
            args.putString("message", String.format(requireContext().getString(R.string.CONFIRM_DELETE_RECORDING), lowercaseRecordings))
        }
        else {
            args.putString("title", requireContext().getString(R.string.DELETE_MIDI_FILE))
            args.putString("message", requireContext().getString(R.string.CONFIRM_DELETE_MIDI_FILE))
        }
        args.putString("button1Text", requireContext().getString(R.string.BUTTON_DELETE))
        args.putString("button2Text", requireContext().getString(R.string.BUTTON_CANCEL))
        dialog.arguments = args
        dialog.setTargetFragment(this, toUnsignedShort(R.id.confirmDelete))
        dialog.show(fragmentManager, "confirmDelete")
    }

    /**
     * Shares the local file through a send chooser. The email button is enabled only when
     * completePicking found a local file.
     */
    override fun onEmailClicked() {
        // Gather data
        val app = App.instance
        val db = app.database

        val combinedTable = TableName.recordings

        val name = db.getRecordField(combinedTable, id!!, "name")
        val format = db.getRecordField(combinedTable, id!!, "format")
        val mimeType = "message/rfc822"
        val body = String.format(requireContext().getString(R.string.EMAIL_RECORDING_TAGLINE), app.bandName, app.platformName)
        // Uses the resolved fileName, which may be either naming layout.
        val filePath = app.getSetting("fileDownloadDirectory") + File.separator + fileName

        // Add the attachments
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = mimeType
        // The file is exposed through the app's FileProvider, whose authority is the package name
        // plus ".provider".
        intent.putExtra(
            Intent.EXTRA_STREAM,
            FileProvider.getUriForFile(requireContext(), app.packageName + ".provider", File(filePath))
        )
        intent.putExtra(Intent.EXTRA_SUBJECT, name)
        // The tagline string is HTML, so it is converted before being added as text.
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body))
        startActivity(Intent.createChooser(intent, null))
    }

    /**
     * Saves pending edits first, then asks for an export target. On API 19 and above, unless the
     * "useOldFilePicker" setting is on, the system create-document picker is used. Otherwise the
     * in-app directory browser is used.
     */
    override fun onExportClicked() {
        resetEditor()

        if (Build.VERSION.SDK_INT >= 19) {
            val app = App.instance

            if (!TextHelper.isTruthy(app.getSetting("useOldFilePicker"))) {
                val db = app.database
                val name = db.getRecordField(TableName.recordings, id!!, "name")
                val format = db.getRecordField(TableName.recordings, id!!, "format")
                val mimeType = app.getMimeType(format)

                // The system picker returns a content Uri, which onActivityResult passes to
                // saveExport.
                val saveIntent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                saveIntent.addCategory(Intent.CATEGORY_OPENABLE)
                saveIntent.type = mimeType
                saveIntent.putExtra(Intent.EXTRA_TITLE, name as String)

                // Both pickers use the recordingDirectoryPicker code. onActivityResult repeats
                // this API and setting check to decide whether to read a Uri or a directory path,
                // so the two checks must stay in step.
                startActivityForResult(saveIntent, toUnsignedShort(R.id.recordingDirectoryPicker))
                return
            }
        }

        val fragment = FileBrowserFragment()
        fragment.windowTitle = R.string.SELECT_DIRECTORY
        fragment.directoriesOnly = true
        val app = App.instance
        // Starts browsing at the last export directory, which saveExport stores.
        fragment.currentPath = app.getSetting("exportPath") as String

        app.openPopup(this, fragment, R.id.popupSizeSmall, toUnsignedShort(R.id.recordingDirectoryPicker))
    }

    /**
     * Shows "All" when at least as many users are selected as there are active users in the
     * selected projects.
     */
    override fun formatUserNames(users: String): String {
        val userArray = TextHelper.split(users, ",")
        val activeUsers = App.instance.findActiveUsers(selectedProjects)
        return if (userArray.size >= activeUsers.size) requireContext().getString(R.string.ALL) else super.formatUserNames(users)
    }

    /**
     * Loads the record's file, projects, users and MIDI attachment into the fields, then rebuilds
     * the table. It does nothing while unsaved edits exist, so they are not overwritten.
     */
    override fun completePicking() {
        if (saveNeeded) {
            return
        }

        super.completePicking()
        onPickerHidden()

        // Only saved records have a name and format to search the disk for.
        if (!newItem) {
            val app = App.instance
            val db = app.database

            val combinedTable = TableName.recordings

            val name = db.getRecordField(combinedTable, id as String, "name")
            val format = db.getRecordField(combinedTable, id as String, "format")
            // An empty format leaves fileName as it was.
            if (format != "") {
                // Tries "name - id.format", then "name.format", and ends at "" when neither file
                // exists.
                fileName = "$name - $id.$format"
                if (!File(app.getSetting("fileDownloadDirectory") + File.separator + fileName).exists()) {
                    fileName = "$name.$format"

                    if (!File(app.getSetting("fileDownloadDirectory") + File.separator + fileName).exists()) {
                        fileName = ""
                    }
                }
            }
        }

        // Email and export need a local file, so without one they are disabled and dimmed to 30%
        // opacity.
        emailButton?.isEnabled = fileName != ""
        emailButton?.alpha = (if (fileName != "") 1F else 0.3F)
        exportButton?.isEnabled = fileName != ""
        exportButton?.alpha = (if (fileName != "") 1F else 0.3F)

        val app = App.instance
        val db = app.database

        val combinedTable = TableName.recordings

        // A new record takes its projects from the return record. A saved one uses its own.
        if (newItem) {
            selectedProjects = db.getRecordField(table, returnItem!!, "projects")
        }
        else {
            selectedProjects = db.getRecordField(combinedTable, id!!, "projects")
        }

        // An empty users field means all users, so it is expanded to every active user in the
        // chosen projects.
        selectedUsers = db.getRecordField(combinedTable, id!!, "users")
        if (selectedUsers == "") {
            val allUsers = app.findActiveUsers(selectedProjects)
            selectedUsers = TextHelper.join2(allUsers, ",")
        }

        // The record's "midiFile" field sets which MIDI row loadData builds.
        midiFileName = db.getRecordField(combinedTable, id!!, "midiFile")

        setLoading(true)
        refreshTable(true)
    }

    /**
     * Any change marks the editor dirty. Changes to the audio-setting fields also set audioEdited.
     */
    override fun onFieldChanged(sender: Any) {
        saveNeeded = true
        updateButtons()

        // The sender is either the field id itself or a view whose id is found through
        // findFieldId.
        val fieldId = if (sender is String) sender.toString()
                      else if (sender is View) findFieldId(sender)
                      else ""

        if (fieldId in listOf("volume", "pan", "pitchShiftCoarse", "pitchShiftFine", "trimStart", "trimEnd")) {
            audioEdited = true
        }
    }

    fun onResume4() {
        completePicking()
    }

    /**
     * Picking no users is stored as all users, and the row label is refreshed to match.
     */
    override fun onUsersPicked(usersPicked: ArrayList<String>) {
        super.onUsersPicked(usersPicked)

        if (selectedUsers == "") {
            val allUsers = App.instance.findActiveUsers(selectedProjects)
            selectedUsers = TextHelper.join2(allUsers, ",")
            updateFieldValue("users", formatUserNames(selectedUsers))
        }
    }

    /**
     * Sends each popup result to its handler by request code. The picker and nested-editor popups
     * report success as 1. The export picker accepts any code other than 0, which is
     * Activity.RESULT_CANCELED.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        if (requestCode == toUnsignedShort(R.id.recordingPicker) && resultCode == 1) {
            // Add the picked recordings
            val recordingsPicked = resultData?.getStringArrayListExtra("filesPicked")

            if (recordingsPicked != null) {
                importFiles(recordingsPicked)
            }
        }
        else if (requestCode == toUnsignedShort(R.id.recordingEdit) && resultCode == 1) {
            // Update the file row
            val id = resultData?.getStringExtra("id")
            // The id may be null. updateMidiFileRow then only refreshes the table.
            updateMidiFileRow(id)
        }
        else if (requestCode == toUnsignedShort(R.id.recordingDirectoryPicker) && resultCode != 0) {
            // Save the file to the selected location
            if (Build.VERSION.SDK_INT >= 19 && !TextHelper.isTruthy(App.instance.getSetting("useOldFilePicker"))) {
                // Same API and setting check as onExportClicked, so the system picker's Uri is
                // expected here.
                val uri = resultData?.data

                if (uri != null) {
                    saveExport(null, uri)
                }
            }
            else {
                // The in-app browser returns a directory path.
                val directoryPicked = resultData?.getStringExtra("directoryPicked")

                if (directoryPicked != null) {
                    saveExport(directoryPicked, null)
                }
            }
        }
        else {
            // Other request codes go to the base editor.
            super.onActivityResult(requestCode, resultCode, resultData)
        }
    }

    /**
     * Opens the in-app file browser in the download directory. MIDI mode allows only .mid files,
     * while audio mode also allows common audio formats.
     */
    fun chooseFile(cellId: String) {
        // Create a file picker
        val fragment = FileBrowserFragment()
        fragment.windowTitle = R.string.CHOOSE_FILE
        val app = App.instance
        fragment.currentPath = app.getSetting("fileDownloadDirectory") as String
        if (table == TableName.recordings || table == TableName.midiPresets) {
            fragment.allowedFormats = listOf("mid")
        }
        else {
            fragment.allowedFormats = listOf("mp3", "mp4", "m4a", "aac", "flac", "ogg", "wav", "mid")
        }
        // Marks the current file as already picked.
        fragment.setPickedItems(if (fileName != "") arrayListOf(fileName) else arrayListOf())

        fragment.showUpButton = false
        fragment.directoriesSelectable = false
        fragment.showFiles = false
        // Multiple selection is on, but importFiles uses only the first file.
        fragment.setMultipleSelect(true)

        // The selection comes back under the recordingPicker code and goes to importFiles.
        app.openPopup(this, fragment, R.id.popupSizeSmall, toUnsignedShort(R.id.recordingPicker))
    }

    /**
     * Copies the local file to the chosen export target and confirms with a toast. Give a
     * directory path or a Uri. A path is also saved as the next exportPath.
     */
    fun saveExport(directoryPath: String?, uri: Uri?) {
        val app = App.instance

        val fromDirectory = app.getSetting("fileDownloadDirectory")
        // Built from the fileName field before the local fileName below shadows it.
        val fromFileName = fromDirectory + File.separator + fileName
        val fromFilePath = fromFileName

        if (directoryPath != null) {
            app.putSetting("exportPath", directoryPath)
            app.commitEdits()

            val db = app.database
            // Exported copies use "name.format", without the id that local files carry.
            val fileName = db.getRecordField(TableName.recordings, id!!, "name") + "." + db.getRecordField(TableName.recordings, id!!, "format")
            val toFilePath = app.getSetting("exportPath") + File.separator + fileName

            // exportPath was stored just above, so this is the picked directory.
            app.copyFile(fromFilePath, toFilePath)
        }
        else if (uri != null) {
            // Writes through the Uri that the system create-document picker returned.
            app.copyToContentUri(fromFilePath, uri)
        }

        // Show a confirmation
        val message = String.format(requireContext().getString(R.string.CONFIRM_SHARE_SAVE),
            toLowerCaseLocale(requireContext().getString(R.string.RECORDING)))
        // The toast appears whether a path or a Uri was given.
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Takes the first picked file as this record's file and marks it as imported, so resetEditor
     * renames it and writes its details. An empty list does nothing.
     */
    fun importFiles(recordingsPicked: ArrayList<String>) {
        if (recordingsPicked.size <= 0) {
            return
        }

        // The picker returns names within the download directory, which resetEditor joins to the
        // directory path.
        fileName = recordingsPicked[0]
        updateFieldValue("file", fileName)
        fileImported = true
        audioEdited = true

        // Pick a name if it wasn't picked by the user yet
        saveNeeded = true
        // A name the user already typed is kept. Otherwise the name comes from the file name with
        // its extension stripped.
        if (getEditTextValue("name").isEmpty()) {
            setTextAndNotify("name", TextHelper.stripExtension(recordingsPicked[0]))
        }
    }

    /**
     * Takes a recordings record id, not a file name, and returns that record's name.
     */
    fun getMidiFileName(fileName: String?): String {
        if (fileName != null && fileName.isNotEmpty()) {
            val recordingName = App.instance.database.getRecordField(TableName.recordings, fileName, "name")
            return recordingName
        }
        // A null or empty id gives "", with no database read.
        return ""
    }
}
