/*
 * Builds a printable set-list document, shows it in an embedded PDF preview beside a settings
 * table, and sends it out by printing, email sharing, file export or copy. reloadData reads the
 * set list or smart list, groups its songs into sets and calls layoutPreview. layoutPreview sizes
 * the preview and hands off to updateAfterLayout, which saves the scroll position, shows progress
 * and regenerates the content on a background thread. loadDocument then reopens the preview on the
 * main thread and restores the scroll. Print, email and export all read contentBytes, so they send
 * whatever the most recent background pass produced. Subclasses supply the content through
 * createContent, createHtml, buildFieldRows and copyToClipboard.
 */
package app.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Canvas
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
import android.text.TextPaint
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.superclasses.ListItem
import com.google.android.cloudprint.PrintDialog
import com.radaee.pdf.Document
import com.radaee.pdf.Global
import com.radaee.pdf.Page
import com.radaee.reader.PDFLayoutView
import com.radaee.view.ILayoutView

import app.table.ItemEditFragment
import app.util.DefaultValueMap
import app.util.FormatHelper
import app.util.ViewUtils
import app.util.TextHelper

import java.io.File
import java.io.FileOutputStream
import java.nio.charset.Charset
import java.text.Normalizer
import kotlin.math.roundToInt

/**
 * The fragment is also the PDF viewer's listener. Every viewer callback at the bottom of the class
 * is empty or returns false, so the fragment takes no action on viewer events.
 */
open class SetListShareFragment: ItemEditFragment(), ILayoutView.PDFLayoutListener {
    /**
     * Filled from the name field of the smart list or set list in reloadData. It names the file,
     * the email subject and the print job when shareProjectName is off.
     */
    var setListName: String? = null
        private set
    /**
     * Record id used only by shareByEmail to look up the event's date, start and end times,
     * address and notes. Each value that comes back empty is left out of the email body.
     */
    var eventId: String? = null
    /**
     * Chooses between the smartLists and setLists tables in reloadData, and between the list's own
     * projects and the app's selected project in onCreate. It must therefore be set before
     * onCreate runs.
     */
    var smartList = false

    lateinit var settingsView: RelativeLayout
    lateinit var contentView: RelativeLayout
    lateinit var preview: PDFLayoutView
    /**
     * Kept so that loadDocument and layoutPreview can close the previously opened document before
     * a new one replaces it.
     */
    private var document: Document? = null
    /**
     * Built by saveExport as directory + separator + name + extension.
     */
    private var exportPath: String? = null
    /**
     * Reassigned on the background thread by each prepareContent pass.
     */
    var fieldRows: ArrayList<HashMap<String, Any>> = ArrayList()                       // array of field maps used in building table
    /**
     * Replaced as a whole by each prepareContent pass and empty until the first pass finishes. The
     * preview, the PDF export, PDF email and every print path read it.
     */
    var contentBytes = ByteArray(0)                                                  // array of bytes representing printable version of set list
    /**
     * Reported to the print framework as the page count in the print adapter's onLayout.
     */
    var pageCount = 0
    /**
     * Within this class, only clearDirty writes it.
     */
    var dirty = false
        private set
    /**
     * Keyed by field code, for example artist, color, custom_<record>, midiPresets or rating. Each
     * value holds a display name and a sortOrder equal to the map's size after the entry is added,
     * so entries count 1, 2, 3… in insertion order.
     */
    var fieldDefs = HashMap<String, DefaultValueMap>()            // field definitions
        private set
    /**
     * Filled in onCreate with custom_ field codes whose projects share no element with the
     * selected projects. onFieldChanged uses it to add their reorder cells as hidden.
     */
    var hiddenFields: ArrayList<String> = ArrayList()                                        // set of fields we may receive in data structure but should be hidden
    /**
     * Produced by groupSongsBySet from songs in reloadData.
     */
    var songRows = ArrayList<ArrayList<String>>()                                        // outer list is a row, inner list holds field values by column
    /**
     * Song entries in list order, where entries starting with "-" mark set breaks. reloadData
     * makes sure a non-empty set list starts with one.
     */
    var songs = ArrayList<String>()
        private set
    /**
     * Falls back to the comma-separated shareSetListFields setting when empty. It is made distinct
     * after each checkbox change, and its order must match the rows of the reorder section,
     * because onCellMoved indexes it by row.
     */
    var contentFields = ArrayList<String>()         // ordered list of fields to include in printing
    /**
     * Captured from the viewer in updateAfterLayout before the preview is reset to the top, and
     * reapplied by restoreScroll once the regenerated document is loaded.
     */
    var scrollY = 0f // Document scroll position
    /**
     * Its height is subtracted from the space available to the preview in layoutPreview. A missing
     * bar counts as 0.
     */
    private val buttonBar: View? get() = view?.findViewById(R.id.edit_toolbar)
    /**
     * Width of the fragment's root view, or 0 before the view exists.
     */
    private val popupWidth: Float get() = (view?.width ?: 0).toFloat()


    /**
     * The section arguments are ignored; the row indices index contentFields directly. Example:
     * with [artist, key, tempo], moving row 0 to row 2 first removes artist, giving [key, tempo],
     * then inserts it at index 2, giving [key, tempo, artist].
     */
    override fun onCellMoved(cellId: String, sectionOrder: Int, rowOrder: Int, newSectionOrder: Int, newRowOrder: Int) {
        val fieldCode = contentFields[rowOrder] // code to identify field of cell

        contentFields.removeAt(rowOrder) // remove field code from original position
        contentFields.add(newRowOrder, fieldCode) // insert field code in new position

        // Moves the matching cell in the table's own model so that it stays in step with
        // contentFields.
        moveCell("contentFieldsOrder",rowOrder,newRowOrder)

        renderTable(false)

        // The name starts with contentFieldsOrder, so onFieldChanged skips its checkbox branch. It
        // still marks a save as needed and calls updateAfterLayout, which regenerates the preview
        // in the new order.
        onFieldChanged("contentFieldsOrder") // mark field changed
    }

    private fun restoreScroll() {
        // Ensure we don't go past overall document height
        val maxScrollY = (preview.PDFGetDocumentHeight() - preview.height).toFloat()
        if (this.scrollY > maxScrollY) this.scrollY = maxScrollY

        preview.PDFSetY(this.scrollY)
    }

    /**
     * The base version throws, so any subclass that reaches prepareContent must override it. The
     * returned bytes are opened as a PDF by the preview and also sent as-is by PDF export, email
     * and print.
     */
    open fun createContent():ByteArray { throw NullPointerException() }

    /**
     * Used instead of contentBytes when emailFormat is "2", for both export and email. The string
     * is encoded as UTF-8 before it is written.
     */
    open fun createHtml():String {return ""}

    /**
     * The base version throws; prepareContent calls it on every regeneration, so subclasses must
     * override it.
     */
    open fun buildFieldRows():ArrayList<HashMap<String,Any>> { throw NullPointerException() }

    /**
     * Runs on a background thread started by updateAfterLayout. fieldRows is assigned before
     * createContent is called, so an override of createContent can read the fresh rows.
     */
    private fun prepareContent() {
        // Generate field rows and content representing data up to current state

        this.fieldRows = buildFieldRows()
        this.contentBytes = createContent()

        // The preview is a view, so reopening the document and clearing progress are posted back
        // to the activity thread.
        App.instance.runOnActivityThread(this.activity) { loadAndReset() }
    }

    /**
     * Reopens the preview from the new bytes and clears the progress indicator that
     * updateAfterLayout showed.
     */
    private fun loadAndReset() {
        loadDocument()
        App.instance.resetProgress()
    }

    fun clearDirty() {
        this.dirty = false
        App.instance.resetProgress()
    }  // clears the dirty flag and resets the progress bar too

    /**
     * Builds fieldDefs in a fixed order, each with sortOrder = map size + 1. Example: artist gets
     * 1; in SetListShareFragment2, color gets 2 and the first custom field gets 3, while otherwise
     * the first custom field gets 2. Chords and lyrics, also only in SetListShareFragment2, sit
     * between notes and rating.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // onPickerDismissed makes the same call with false.
        App.instance.mainView.updateLayout(true)

        // The copy action is enabled only when this instance is a SetListShareSettings; email,
        // print and export are enabled for all.
        setCopyEnabled(this is SetListShareSettings)
        emailEnabled = true
        printEnabled = true
        exportEnabled = true

        // Set project selection, which determines available custom fields / features
        if (!smartList) setSelectedProjects(App.instance.database.getRecordField(BandDataStore.TableName.setLists, itemId, "projects"))
        else setSelectedProjects(App.instance.selectedProject)

        // Artist field definition
        var newDefaultValueMap = DefaultValueMap()

        var label = context.getString(R.string.ARTIST)
        newDefaultValueMap["name"] = label
        newDefaultValueMap["sortOrder"] = (fieldDefs.count() + 1).toString()
        fieldDefs["artist"] = newDefaultValueMap

        // Color field definition
        if (this is SetListShareFragment2) {
            // Color is defined only for SetListShareFragment2 and takes the slot right after
            // artist.
            newDefaultValueMap = DefaultValueMap()
            label = this.context.getString(R.string.COLOR)
            newDefaultValueMap["name"] = label
            newDefaultValueMap["sortOrder"] = (fieldDefs.count() + 1).toString()
            fieldDefs["color"] = newDefaultValueMap
        }

        // Custom field definitions
        val userRecord = App.instance.selectedUser
        // Custom fields are gathered for the current user's projects, but their visibility is
        // decided against the selected projects below.
        val projectsField = App.instance.database.getRecordField(BandDataStore.TableName.users,userRecord,"projects")
        val customFields = App.instance.getCustomFieldsForTable(BandDataStore.TableName.songs, projectsField)
        for (customFieldRecord in customFields) {
            newDefaultValueMap = DefaultValueMap()
            // Custom field codes are "custom_" followed by the custom field record id.
            // onFieldChanged later maps checkbox ids back to these codes.
            val fieldCode = "custom_$customFieldRecord"
            val fieldName = App.instance.database.getRecordField(BandDataStore.TableName.customFields,customFieldRecord,"name")
            val projects =App.instance.database.getRecordField(BandDataStore.TableName.customFields,customFieldRecord,"projects")
            // Example: a field with projects "a,b" and selected projects "c" has no common
            // element, so it is hidden. With selected projects "b,c" it is shown.
            val isHidden = !App.instance.hasCommonElement(TextHelper.helpers.split(projects, ","), TextHelper.helpers.split(
                getSelectedProjects(), ","
            ))
            // Hidden fields still receive a definition below, so their names stay available; they
            // are only flagged.
            if (isHidden) hiddenFields.add(fieldCode)
            newDefaultValueMap["name"] = fieldName
            newDefaultValueMap["sortOrder"] = (fieldDefs.count() + 1).toString()

            fieldDefs[fieldCode] = newDefaultValueMap
        }

        // MIDI Presets field definition
        newDefaultValueMap = DefaultValueMap()

        label = context.getString(R.string.MIDI_PRESETS)
        newDefaultValueMap["name"] = label
        newDefaultValueMap["sortOrder"] = (fieldDefs.count() + 1).toString()
        fieldDefs["midiPresets"] = newDefaultValueMap

        // MIDI Song Number field definition
        newDefaultValueMap = DefaultValueMap()

        label = context.getString(R.string.MIDI_SONG_NUMBER)
        newDefaultValueMap["name"] = label
        newDefaultValueMap["sortOrder"] = (fieldDefs.count() + 1).toString()
        fieldDefs["midiSong"] = newDefaultValueMap

        // MIDI Program Number field definition
        newDefaultValueMap = DefaultValueMap()

        label = context.getString(R.string.MIDI_PROGRAM_NUMBER)
        newDefaultValueMap["name"] = label
        newDefaultValueMap["sortOrder"] = (fieldDefs.count() + 1).toString()
        fieldDefs["midiProgram"] = newDefaultValueMap

        // Tags field definition
        newDefaultValueMap = DefaultValueMap()

        // localizeHeading returns a string resource id, which getString then resolves.
        label = context.getString(TextHelper.helpers.localizeHeading(context, R.string.TAGS))
        newDefaultValueMap["name"] = label
        newDefaultValueMap["sortOrder"] = (fieldDefs.count() + 1).toString()
        fieldDefs["tags"] = newDefaultValueMap

        // Key field definition
        newDefaultValueMap = DefaultValueMap()

        label = context.getString(R.string.KEY)
        newDefaultValueMap["name"] = label
        newDefaultValueMap["sortOrder"] = (fieldDefs.count() + 1).toString()
        fieldDefs["key"] = newDefaultValueMap

        // Time Signature field definition
        newDefaultValueMap = DefaultValueMap()

        label = context.getString(R.string.TIME_SIGNATURE)
        newDefaultValueMap["name"] = label
        newDefaultValueMap["sortOrder"] = (fieldDefs.count() + 1).toString()
        fieldDefs["timeSignature"] = newDefaultValueMap

        // Tempo field definition
        newDefaultValueMap = DefaultValueMap()

        label = context.getString(R.string.TEMPO)
        newDefaultValueMap["name"] = label
        newDefaultValueMap["sortOrder"] = (fieldDefs.count() + 1).toString()
        fieldDefs["tempo"] = newDefaultValueMap

        // Duration field definition
        newDefaultValueMap = DefaultValueMap()

        label = context.getString(R.string.DURATION)
        newDefaultValueMap["name"] = label
        newDefaultValueMap["sortOrder"] = (fieldDefs.count() + 1).toString()
        fieldDefs["duration"] = newDefaultValueMap

        // Notes field definition
        newDefaultValueMap = DefaultValueMap()

        label = context.getString(R.string.NOTES)
        newDefaultValueMap["name"] = label
        newDefaultValueMap["sortOrder"] = (fieldDefs.count() + 1).toString()
        fieldDefs["notes"] = newDefaultValueMap

        // Chords and lyrics for Share Song task only
        if (this is SetListShareFragment2) {
            // Chords field definition
            newDefaultValueMap = DefaultValueMap()

            // Chords and lyrics are defined only for SetListShareFragment2, after notes and before
            // rating.
            label = this.context.getString(R.string.CHORDS)
            newDefaultValueMap["name"] = label
            newDefaultValueMap["sortOrder"] = (fieldDefs.count() + 1).toString()
            fieldDefs["chords"] = newDefaultValueMap

            // Lyrics field definition
            newDefaultValueMap = DefaultValueMap()

            label = this.context.getString(R.string.LYRICS)
            newDefaultValueMap["name"] = label
            newDefaultValueMap["sortOrder"] = (fieldDefs.count() + 1).toString()
            fieldDefs["lyrics"] = newDefaultValueMap
        }

        // Rating field definition
        newDefaultValueMap = DefaultValueMap()

        // Rating is added last, so its sortOrder equals the total number of definitions.
        label = context.getString(R.string.RATING)
        newDefaultValueMap["name"] = label
        newDefaultValueMap["sortOrder"] = (fieldDefs.count() + 1).toString()
        fieldDefs["rating"] = newDefaultValueMap
    }

    /**
     * Trims characters from the end one at a time, measuring each time with a TextPaint at
     * fontSize, until the width fits 92% of maxSize. Example: maxSize 200 gives a limit of
     * round(184.0) = 184 px. An empty input returns at once without measuring.
     */
    fun truncateToWidth(content:String, maxSize:Int, fontSize:Int):String {
        if (content == "") return ""
        val paint = TextPaint()
        paint.textSize = fontSize.toFloat()
        val stringSize = paint.measureText(content)
        val maxWidth = (maxSize * 0.92f).roundToInt()
        // Multiply max width by 0.92 to add margin
        var src = content
        var len = stringSize

        // Each pass remeasures the whole shortened string, so long overflowing text costs one
        // measurement per removed character.
        while (len > maxWidth) {
            // remove last character from string
            src = src.substring(0, src.length - 1)
            len = paint.measureText(src)
        }
        return src
    }

    /**
     * Returns "" for null and returns the text unchanged when the allowDiacritics setting is
     * truthy. Otherwise it decomposes the text to NFD and deletes combining marks. Example: "é"
     * becomes "e" plus U+0301, and then "e". Letters that have no decomposition, such as "ø", stay
     * as they are.
     */
    fun stripDiacritics(textString:String?):String {
        if (textString == null) return ""
        if (TextHelper.helpers.isTruthy(App.instance.getSetting("allowDiacritics"))) return textString
        var result: String
        val pattern = "\\p{InCombiningDiacriticalMarks}+".toRegex()
        var temp: String = Normalizer.normalize(textString, Normalizer.Form.NFD)
        result = pattern.replace(temp, "")

        return result
    }

    /**
     * Called from onActivityResult with exactly one argument set: a directory path from the legacy
     * picker, or a document Uri from the system picker. The bytes come from createHtml when
     * emailFormat is "2", and from contentBytes otherwise.
     */
    fun saveExport(filePath:String?,fileUri:Uri?) {
        // Absolute path to a directory, or URI if using new Storage Access Framework

        var exportData = ByteArray(0)

        // Set up export based on selected format
        if (getRadioValue("emailFormat") == "2") {
            try {
                // convert HTML string to UTF-8 encoded string, and encode as bytes
                val html:String = createHtml()
                exportData = html.toByteArray(Charset.forName("UTF-8"))
            } catch (error: Exception) {
                // If encoding throws, exportData stays empty and the export still goes ahead.
                Log.d("exportContinue","UTF-8 encoding not supported")
            }
        }
        else exportData = contentBytes // PDF

        if (filePath != null) {
            // Saves the chosen directory so the legacy picker in onExportClicked opens there next
            // time.
            App.instance.putSetting("exportPath",filePath)
            App.instance.commitEdits()

            // Falls back to an empty name when setListName is null, which gives a file such as
            // ".pdf".
            val projectName:String =
                if (getFieldBool("shareProjectName")) App.instance.database.getRecordField(BandDataStore.TableName.projects, App.instance.selectedProject, "name")
                else setListName ?: ""

            val extension =
                if (getRadioValue("emailFormat") == "2") "html"
                else "pdf"

            // Example: "/sdcard/Exports" + "/" + "Gig" + ".pdf" gives "/sdcard/Exports/Gig.pdf".
            // The stream below opens with append false, so an existing file of that name is
            // overwritten.
            this.exportPath = "" + filePath + File.separator + projectName + "." + extension

            try {
                val outputStream = FileOutputStream(exportPath,false)
                outputStream.write(exportData)
                outputStream.close()
            }
            catch (exception:Exception) {
                // Returning here skips the confirmation toast, so a failed file write shows no
                // message.
                Log.e("exportContinue", "export failed: $exception")
                return
            }
        }
        else if (fileUri != null) App.instance.writeBytesToUri(exportData,fileUri)

        // Reached after the Uri write or after a file write that did not throw.
        Toast.makeText(
            context,
            String.format(context.getString(R.string.CONFIRM_SHARE_SAVE), TextHelper.helpers.toLowerCaseLocale(context.getString(R.string.SET_LIST))),
            Toast.LENGTH_SHORT
        ).show()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.set_list_share, container, false)
    }

    /**
     * The print, email and copy buttons route their clicks to onClick. Global.Init runs before the
     * PDFLayoutView is constructed.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listOf(printButton, emailButton, copyButton).forEach { it?.setOnClickListener(this) }

        contentView = view.findViewById<View>(R.id.content_view) as RelativeLayout
        settingsView = view.findViewById<View>(tableWrapperId) as RelativeLayout

        // Set background tiling
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // newDrawable on the constant state gives this view its own drawable instance built
            // from the shared state.
            val backgroundDrawableTemp = App.instance.backgroundDrawable
            val drawable = backgroundDrawableTemp?.constantState?.newDrawable()
            view.background = drawable
        }

        Global.Init(activity)
        Global.def_view = 0

        // The preview is created here without a parent; layoutPreview attaches and sizes it.
        preview = PDFLayoutView(context, null)
    }

    /**
     * Uses the system create-document picker on KitKat and later unless useOldFilePicker is
     * truthy; otherwise it uses the legacy directory browser. onActivityResult checks the same two
     * conditions to decide how to read the result, and the request code is passed through
     * toUnsignedShort on both sides.
     */
    override fun onExportClicked() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !TextHelper.helpers.isTruthy(
                App.instance.getSetting("useOldFilePicker")
            )
        ) {
            // use new system file / directory picker
            val projectName = if (getFieldBool("shareProjectName")) App.instance.database.getRecordField(
                BandDataStore.TableName.projects,
                App.instance.selectedProject,
                "name"
            ) else setListName

            val extension =
                if (getRadioValue("emailFormat") == "2") "html"
                else "pdf"
            val filename = "$projectName.$extension"

            val mimeType = App.instance.getMimeType(extension)

            // The user picks the target file itself, and the returned Uri is passed to saveExport.
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = mimeType
            intent.putExtra(Intent.EXTRA_TITLE,filename)

            startActivityForResult(intent, ViewUtils.toUnsignedShort(R.id.documentDirectoryPicker))
        }
        else {
            // use legacy system picker
            val pickDirectory = FileBrowserFragment()
            // The legacy browser shows directories only and starts at the exportPath setting saved
            // by the last file export.
            pickDirectory.windowTitle = R.string.SELECT_DIRECTORY
            pickDirectory.directoriesOnly = true

            val setting = App.instance.getSetting("exportPath")
            pickDirectory.currentPath = setting
            // onActivityResult reads the chosen directory from the directoryPicked extra in its
            // legacy branch.
            App.instance.openPopup(this, pickDirectory, R.id.popupSizeSmall, ViewUtils.toUnsignedShort(R.id.documentDirectoryPicker))
        }
    }

    /**
     * Writes the given bytes to a temporary file through saveTempFile. shareByEmail and the older
     * print paths read savedTempPath right after this call.
     */
    fun writeContentFile(content:ByteArray) {
        val projectName: String =
            if (getFieldBool("shareProjectName")) App.instance.database.getRecordField(
                BandDataStore.TableName.projects,
                App.instance.selectedProject,
                "name"
            )
            else setListName ?: "setlist"

        val extension =
            if (getRadioValue("emailFormat") == "2") "html"
            else "pdf"

        // Slashes become dashes and question marks are dropped from the name. Example:
        // "Fall/Winter?" becomes "Fall-Winter".
        saveTempFile(content,projectName.replace("/","-").replace("?",""), extension)
    }

    override fun onPickerDismissed(picker: android.support.v4.app.Fragment) {
        super.onPickerDismissed(picker)

        App.instance.mainView.updateLayout(false)
    }

    override fun cancelPicking() {
        // Even a cancelled pick re-lays out the preview, which also regenerates the content.
        layoutPreview()
    }

    override fun completePicking() {
        super.completePicking()
        // A completed pick re-reads the list from the database and rebuilds the table and preview.
        reloadData()
    }

    override fun reloadData() {
        // Skips the reload while the fragment is being removed.
        if (isRemoving) return
        super.reloadData()

        // Fall back to the saved list of content fields
        if (contentFields.isEmpty()) {
            val fieldsSetting = App.instance.getSetting("shareSetListFields")
            contentFields = TextHelper.helpers.split(fieldsSetting, ",")
        }

        // Edit and reorder modes let the user drag the content field rows, which onCellMoved
        // handles.
        setEditMode(true)
        setReorderEnabled(true)
        renderTable(true)

        if (smartList) {
            setListName = App.instance.database.getRecordField(BandDataStore.TableName.smartLists, itemId, "name")
            val filtersField = App.instance.database.getRecordField(BandDataStore.TableName.smartLists, itemId, "filters")
            val filters = TextHelper.helpers.split(filtersField, ",")
            val logic = App.instance.database.getRecordField(BandDataStore.TableName.smartLists, itemId, "logic")
            val sortField = App.instance.database.getRecordField(BandDataStore.TableName.smartLists, itemId, "sortField")
            val sortDirection = App.instance.database.getRecordField(BandDataStore.TableName.smartLists, itemId, "sortDirection")
            songs = App.instance.getSongsForSmartList(filters, logic, sortField, sortDirection)
            // For smart lists a "-" break is inserted even when no songs match.
            songs.add(0, "-")
        }
        else {
            setListName = App.instance.database.getRecordField(BandDataStore.TableName.setLists, itemId, "name")
            val songsField = App.instance.database.getRecordField(BandDataStore.TableName.setLists, itemId, "songs")
            songs = App.instance.songsFromString(songsField)
            // Make sure the list opens with a set break
            if (songs.size > 0) {
                // Example: ["s1", "-b", "s2"] becomes ["-", "s1", "-b", "s2"]. A list already
                // starting with "-" and an empty list are left as they are.
                if (!songs[0].startsWith("-")) songs.add(0, "-")
            }
        }

        songRows = App.instance.groupSongsBySet(songs)
        setScreenTitle(setListName ?: "")
        // Laying out the preview also triggers regeneration of the content through
        // updateAfterLayout.
        layoutPreview()
    }

    /**
     * fieldName may be a field id String or the View that changed. Any other type resolves to ""
     * and only marks a save as needed and regenerates.
     */
    override fun onFieldChanged(fieldName: Any) {
        setSaveNeeded(true)
        updateButtons()

        // Rebuild cell order for contentFieldsOrder, only if checkbox property has changed (does not update if cell was just reordered)
        val source :String = when (fieldName) {
            is String -> fieldName
            is View -> findFieldId(fieldName)
            else -> ""
        }
        // Checkbox ids are "contentFields" + code, and reorder cells are "contentFieldsOrder" +
        // code. Both share the first prefix, so the second test excludes reorder cells. Example:
        // "contentFieldskey" gives targetField "key".
        if (source.startsWith("contentFields") && !source.startsWith("contentFieldsOrder")) {
            val targetField = source.replace("contentFields","")
            val fieldOrder = indexOfSection("contentFieldsOrder")
            if (getFieldBool(source)) {
                // A checked field is appended to contentFields and gets a movable cell added at
                // the last section position, matching its new last place in the list.
                this.contentFields.add(targetField)

                val isHiddenField = hiddenFields.contains(targetField)
                // Add new checkbox
                val checkbox = ListItem("contentFieldsOrder$targetField")
                checkbox.setItemType(ListItem.ItemType.plain)
                checkbox.setTitle(fieldDefs[targetField]?.get("name") ?: "")
                checkbox.setMovable(true)
                checkbox.setHidden(isHiddenField)

                this.addCell(this.sectionCount, checkbox)
            }
            else {
                // An unchecked field is removed both from contentFields and from the reorder
                // section, so rows and list stay aligned.
                contentFields.remove(targetField)
                this.removeCellById("contentFieldsOrder$targetField",fieldOrder+1)
            }

            // Removes any duplicate left when a field that is already listed is checked again.
            contentFields = FormatHelper.distinct(contentFields)
            renderTable(false)
        }

        // Every field change regenerates the preview, not only content field changes.
        updateAfterLayout()
    }

    /**
     * Full alpha serves as the enabled marker, so taps on dimmed buttons are ignored.
     * updateButtons keeps the copy button at full alpha.
     */
    public override fun onClick(view: View) {
        when (view.id) {
            R.id.print_button -> {
                val button = printButton
                if (button?.alpha == 1f) printDocument()
            }
            R.id.email_button -> {
                val button = emailButton
                if (button?.alpha == 1f) shareByEmail()
            }
            R.id.copy_button -> {
                val button = copyButton
                if (button?.alpha == 1f) copyToClipboard()
            }
            else -> super.onClick(view)
        }
    }

    /**
     * The base version does nothing when copy is tapped; subclasses supply the action.
     */
    open fun copyToClipboard() {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A resultCode of 0 (RESULT_CANCELED) or missing data leaves the export untouched. Other
        // request codes go to the superclass.
        if (requestCode == ViewUtils.toUnsignedShort(R.id.documentDirectoryPicker) && resultCode != 0 && data != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !TextHelper.helpers.isTruthy(
                    App.instance.getSetting("useOldFilePicker")
                )
            ) {
                val targetUri = data.data
                if (targetUri != null) saveExport(null, targetUri)
            }
            else {
                val filePath = data.getStringExtra("directoryPicked")
                if (filePath != null) saveExport(filePath,null)
            }
        }
        else super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Stops at once when requestPermissionIfNeeded returns false. Otherwise it builds an HTML body
     * from the project and event details, attaches the content as a temporary file and opens a
     * share chooser.
     */
    fun shareByEmail() {
        // Verify permissions
        if (!activity!!.requestPermissionIfNeeded(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                ViewUtils.toUnsignedShort(R.id.permissionsWriteFiles)
            )
        ) {
            return
        }

        var emailData = ByteArray(0)

        // Set up export based on selected format
        if (getRadioValue("emailFormat") == "2") {
            try {
                // convert HTML string to UTF-8 encoded string, and encode as bytes
                val html = createHtml()

                emailData = html.toByteArray(Charset.forName("UTF-8"))
                App.instance.getMimeType("html")
            } catch (error: Exception) {
                Log.d("shareEmail", "UTF-8 encoding not supported")
            }
        } else {
            // PDF
            emailData = contentBytes
            App.instance.getMimeType("pdf")
        }

        val intent = Intent(Intent.ACTION_SEND)
        // The message/rfc822 type narrows the chooser toward email apps.
        intent.type = "message/rfc822"

        val projectName: String? =
            if (getFieldBool("shareProjectName")) App.instance.database.getRecordField(
                BandDataStore.TableName.projects,
                App.instance.selectedProject,
                "name"
            )
            else setListName

        // Get event details, if applicable
        val event = eventId
        // These lookups use eventId as it stands; FormatHelper formats the date and normalizes the
        // times.
        val rawDate = App.instance.database.getRecordField(BandDataStore.TableName.events, event, "dateStart")
        val date = FormatHelper.formatDateFromString(rawDate,true,false)
        val startTime = FormatHelper.normalizeTime(App.instance.database.getRecordField(BandDataStore.TableName.events, event, "timeStart"))
        val endTime = FormatHelper.normalizeTime(App.instance.database.getRecordField(BandDataStore.TableName.events, event, "timeEnd"))
        val venue = App.instance.database.getRecordField(BandDataStore.TableName.events, event, "address")
        val departureTime = App.instance.database.getRecordField(BandDataStore.TableName.events, event, "notes")

        intent.putExtra(
            Intent.EXTRA_SUBJECT,
            context.getString(R.string.SET_LIST) + " " + context.getString(R.string.FOR) + " " + projectName
        )
        val body = ArrayList<String>()
        val tagline = String.format(
            context.getString(R.string.EMAIL_SET_LIST_TAGLINE),
            App.instance.bandName,
            App.instance.platformName
        )

        body.add(String.format("<p>%s</p>",tagline))


        // The paragraph opened here is closed at the "</p>" below. Example: with only a date it
        // joins to "<p><strong>Gig</strong>\n<br />date\n</p>".
        body.add("<p><strong>$projectName</strong>")
        if (date != "") {
            body.add("<br />$date")
        }
        if (startTime != "") {
            body.add("<br />$startTime")
        }
        if (endTime != "") {
            body.add("<br />$endTime")
        }
        body.add("</p>")
        if (venue != "") {
            // Newlines in the address become line breaks, because the body is parsed as HTML.
            val formattedVenue = venue.replace("\n", "<br />")
            body.add("<p><strong>" + context.getString(R.string.ADDRESS) + "</strong><br />" + formattedVenue + "</p>")
        }
        if (departureTime != "") {
            val formattedNotes = departureTime.replace("\n", "<br />")
            body.add("<p><strong>" + context.getString(R.string.NOTES) + "</strong><br />" + formattedNotes + "</p>")
        }
        val bodyText = TextHelper.helpers.join2(body, "\n")
        // Html.fromHtml turns the joined markup into styled text for the message body.
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(bodyText))

        writeContentFile(emailData)

        // Without a written temporary file, no share is started.
        val savedTempPath = savedTempPath ?: return

        // The authority is the package name plus ".provider", so it must match a FileProvider
        // declared with that authority, or getUriForFile throws.
        intent.putExtra(
            Intent.EXTRA_STREAM,
            FileProvider.getUriForFile(
                context,
                App.instance.packageName + ".provider", File(savedTempPath)
            )
        )
        startActivity(Intent.createChooser(intent, null))
    }

    /**
     * Below KitKat it sends the PDF to the cloud print app. On KitKat and later it uses the
     * PrintDialog activity when useOldPrintSystem is truthy, and PrintManager otherwise. Every
     * path prints contentBytes, not HTML.
     */
    fun printDocument() {
        if (!activity!!.requestPermissionIfNeeded(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                ViewUtils.toUnsignedShort(R.id.permissionsWriteFiles)
            )
        ) {
            return
        }
        // Below KitKat the cloud print app must be installed. If it is not, its store listing is
        // opened and printing stops.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            var appInstalled: Boolean
            try {
                App.instance.getPackageManager().getPackageInfo("com.google.android.apps.cloudprint", 0)
                appInstalled = true
            }
            catch (error:PackageManager.NameNotFoundException) {
                appInstalled = false
            }

            if (!appInstalled) {
                // Direct user to installation in the Google Play store
                val uri = Uri.parse("market://details?id=com.google.android.apps.cloudprint")
                startActivity(Intent(
                    Intent.ACTION_VIEW,
                    uri ))

                return
            }
        }
        val printJobName:String? =
            if (getFieldBool("shareProjectName")) App.instance.database.getRecordField(
                BandDataStore.TableName.projects,
                App.instance.selectedProject,
                "name"
            )
            else setListName

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            writeContentFile(contentBytes) // writes PDF document to storage

            val tempFile = Uri.parse("file://" + savedTempPath)

            val intent = Intent(Intent.ACTION_SEND)
            intent.setPackage("com.google.android.apps.cloudprint")
            intent.type = "application/pdf"
            intent.putExtra(Intent.EXTRA_STREAM, tempFile)
            intent.putExtra(Intent.EXTRA_TITLE,printJobName)
            startActivity(intent)

        }
        else if (TextHelper.helpers.isTruthy(App.instance.getSetting("useOldPrintSystem"))) {
            // Use Google Cloud Print activity
            writeContentFile(contentBytes) // writes PDF document to storage

            val tempFile = Uri.parse("file://$savedTempPath")
            val intent = Intent(context, PrintDialog::class.java)
            intent.setDataAndType(tempFile, "application/pdf")
            intent.putExtra(Intent.EXTRA_TITLE,printJobName)
            startActivity(intent)
        }
        else {
            // Use PrintManager (preferred method)
            val activity = activity
            val printManager = activity!!.getSystemService(Context.PRINT_SERVICE) as PrintManager

            // Joins the SET_LIST and FOR strings and the name with single spaces.
            val jobName = String.format(
                "%s %s %s",
                context.getString(R.string.SET_LIST),
                context.getString(R.string.FOR),
                printJobName
            )

            // The adapter reports pageCount in onLayout and streams contentBytes in onWrite. Both
            // return early below KitKat.
            val printAdapter: PrintDocumentAdapter = object: PrintDocumentAdapter() {
                override fun onLayout(
                    oldAttributes: PrintAttributes,
                    newAttributes: PrintAttributes,
                    cancellationSignal: CancellationSignal,
                    callback: LayoutResultCallback, extras: Bundle
                ) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return
                    // Respond to cancellation request
                    if (cancellationSignal.isCanceled) {
                        callback.onLayoutCancelled()
                        return
                    }

                    // Return print information to print framework
                    val info = PrintDocumentInfo.Builder(jobName).setPageCount(pageCount)
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build()

                    // Passing true tells the framework the layout changed, so it asks for a fresh
                    // write.
                    callback.onLayoutFinished(info, true)
                }

                override fun onWrite(pages: Array<PageRange>, destination: ParcelFileDescriptor, cancellationSignal: CancellationSignal, callback: WriteResultCallback) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return
                    try {
                        val outputStream = FileOutputStream(destination.fileDescriptor)
                        // Writes in chunks of 1024 bytes and checks for cancellation after each
                        // chunk. Example: 2500 bytes are written as 1024, 1024 and then 452.
                        var bufferLength = 1024
                        var l = 0
                        while (l < contentBytes.size) {
                            if (contentBytes.size - l < 1024) bufferLength = contentBytes.size - l
                            outputStream.write(contentBytes.copyOfRange(l, l + bufferLength), 0, bufferLength)
                            l += bufferLength

                            if (cancellationSignal.isCanceled) {
                                callback.onWriteCancelled()
                                return
                            }
                        }
                        // The whole document is written whatever ranges pages asks for, and it is
                        // reported as ALL_PAGES.
                        callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))// All pages printed
                        outputStream.close()
                    } catch (error: Exception) {
                        // Any exception during the write is reported with its message through
                        // onWriteFailed.
                        callback.onWriteFailed(error.message)
                    }
                }
            }

            // Create job attributes, using landscape mode if set
            var targetAttributes: PrintAttributes? = null
            // With null attributes the print dialog uses its own defaults; option "2" requests
            // landscape media.
            if (getRadioValue("printOrientation") == "2") targetAttributes = PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.UNKNOWN_LANDSCAPE).build()

            // queue print job
            printManager.print(jobName, printAdapter, targetAttributes)
        }
    }

    /**
     * Closes the viewer and the previous document before opening a new Document from contentBytes
     * in memory, with no password, and registers this fragment as listener. The scroll is restored
     * only after a delay, once the document has been laid out.
     */
    fun loadDocument() {
        preview.PDFClose()
        this.document?.Close()
        this.document = null
        val document = Document()
        document.OpenMem(contentBytes, null)
        preview.PDFOpen(document, this)
        preview.invalidate()
        this.document = document

        // Restore the previous scroll position once the document is laid out
        App.instance.handler.postDelayed({ restoreScroll() }, 250L)
    }

    /**
     * Detaches the preview, works out the page aspect ratio, and places the preview either below
     * the settings table (narrow) or in a fitted frame beside it (wide). It finishes by
     * regenerating the content.
     */
    fun layoutPreview() {
        preview.PDFClose()
        document?.Close()
        ViewUtils.removeFromParent(preview)

        val horizontalPadding = ViewUtils.dpToPx(context, 50)
        val verticalPadding = ViewUtils.dpToPx(context, 28)
        val leftMargin = horizontalPadding / 2f
        val topMargin = verticalPadding / 2f

        // Page size in points
        var pageWidth =
            if (App.instance.getSetting("documentSize") == "2") 595.44006f
            else if (getRadioValue("printSize") == "2") 612f
            else 612f
        var pageHeight =
            if (App.instance.getSetting("documentSize") == "2") 841.68f
            else if (getRadioValue("printSize") == "2") 1008f
            else 792f
        // Landscape swaps width and height before the ratio is taken.
        if (getRadioValue("printOrientation") == "2") {
            val temp = pageWidth
            pageWidth = pageHeight
            pageHeight = temp
        }
        // Example: 612 / 792 ≈ 0.773 in portrait and 792 / 612 ≈ 1.294 in landscape.
        val pageRatio = pageWidth / pageHeight

        if (!App.instance.mainView.isWideLayout) {
            // Preview sits below the settings table
            val availableHeight = (view?.height ?: 0) - (buttonBar?.height ?: 0)
            val reservedHeight = ViewUtils.dpToPx(context, 180)
            val previewWidth = popupWidth - horizontalPadding
            // The height follows the width through the ratio and is capped by the free height
            // minus 180 dp. Example: a width of 1000 px at ratio 0.773 wants about 1294 px, and
            // uses less if that would exceed the cap.
            val previewHeight = (previewWidth / pageRatio).coerceAtMost((availableHeight - reservedHeight).toFloat())
            val frame = ViewUtils.makeRect(
                (leftMargin - getPadding() / 2).roundToInt(),
                topMargin.roundToInt(),
                previewWidth.roundToInt(),
                previewHeight.roundToInt()
            )
            if (preview.parent == contentView) ViewUtils.removeFromParent(preview)
            ViewUtils.applyLinearLayout(preview, frame)
            // The width is overridden to fill the parent, and the right margin mirrors the left.
            val params = preview.layoutParams as LinearLayout.LayoutParams
            params.width = LinearLayout.LayoutParams.MATCH_PARENT
            params.height = frame.height()
            params.rightMargin = params.leftMargin
            preview.layoutParams = params
            renderTable(false)
        }
        else {
            // Settings on the left, preview fitted into the remaining area
            val settingsWidth = ViewUtils.dpToPx(context, 320)
            val previewAreaWidth = App.instance.mainView.navigationView.width - settingsWidth
            val previewAreaHeight = App.instance.mainView.navigationView.height - (buttonBar?.height ?: 0) * 2
            ViewUtils.setRelativeBounds(settingsView, 0, 0, settingsWidth, -1)
            ViewUtils.setRelativeBounds(contentView, settingsWidth, 0, previewAreaWidth, -1)
            val availableWidth = previewAreaWidth - horizontalPadding
            val availableHeight = previewAreaHeight - verticalPadding
            // A page wider than the area's shape is fitted to the width and centred vertically;
            // otherwise it is fitted to the height and centred horizontally. Example: for an area
            // of 1000 × 800 (ratio 1.25) a 0.773 page is fitted to the height, giving width ≈
            // 0.773 × availableHeight.
            val frame = if (pageRatio > previewAreaWidth.toFloat() / previewAreaHeight) {
                val fittedHeight = availableWidth / pageRatio
                ViewUtils.makeRect(
                    leftMargin.roundToInt(),
                    (topMargin + (availableHeight - fittedHeight) / 2f).roundToInt(),
                    availableWidth,
                    fittedHeight.roundToInt()
                )
            }
            else {
                val fittedWidth = pageRatio * availableHeight
                ViewUtils.makeRect(
                    (leftMargin + (availableWidth - fittedWidth) / 2f).roundToInt(),
                    topMargin.roundToInt(),
                    fittedWidth.roundToInt(),
                    availableHeight
                )
            }
            ViewUtils.removeFromParent(preview)
            contentView.addView(preview)
            ViewUtils.setRelativeLayout(preview, frame)
        }

        // Only the wide layout draws a 1 px border on the right of the settings column.
        if (App.instance.mainView.isWideLayout) ViewUtils.addRightBar(context, settingsView, App.instance.borderColor, 1)

        updateAfterLayout()
    }

    /**
     * Saves the current scroll, resets the viewer to the top and shows progress over the preview
     * (wide) or the table (narrow). It then regenerates the content off the main thread, and
     * loadAndReset later clears that progress.
     */
    fun updateAfterLayout() {
        scrollY = preview.PDFGetY()
        preview.PDFSetY(0f)

        if (App.instance.mainView.isWideLayout) App.instance.showProgress(contentView, 0, 0f)
        else App.instance.showProgress(tableView as ViewGroup, 0, 0f)

        App.instance.runInBackground { prepareContent() }
    }

    /**
     * After the superclass updates the buttons, copy is forced back to full alpha so that onClick
     * accepts it.
     */
    override fun updateButtons() {
        super.updateButtons()

        // Keep the copy button enabled
        val button = copyButton
        button?.alpha = 1f
    }

    // Delegate methods for viewer
    override fun OnPDFPageModified(pageno: Int) { }

    /**
     * Returning false reports the double tap as not handled here.
     */
    override fun OnPDFDoubleTapped(x: Float, y: Float): Boolean {
        return false
    }

    override fun OnPDFDoubleTapped(view: PDFLayoutView, x: Float, y: Float): Boolean {
        return false
    }

    override fun OnPDFOpenURI(uri: String) { }

    override fun OnPDFZoomEnd() { }

    override fun OnPDFOpenJS(js: String) { }

    override fun OnPDFLongPressed(x: Float, y: Float) { }

    override fun OnPDFZoom(zoom: Float) { }

    override fun OnPDFAnnotTapped(pageno: Int, annot: Page.Annotation) { }

    override fun OnPDFPageDisplayed(canvas: Canvas, vpage: ILayoutView.IVPage) { }

    override fun OnPDFZoomStart() { }

    override fun OnPDFDragStart(view: View) { }

    override fun OnPDFOpenMovie(path: String) { }

    override fun OnPDFSelectEnd(text: String) { }

    override fun OnPDFPageChanged(pageno: Int) { }

    override fun OnPDFBlankTapped() { }

    override fun OnPDFDrag(view: View) { }

    override fun OnPDFPageRendered(vpage: ILayoutView.IVPage) { }

    override fun OnPDFOpenAttachment(path: String) {}

    override fun OnPDFDragEnd(view: View) {}

    override fun OnPDFOpenSound(paras: IntArray, path: String) {}

    override fun OnPDFSearchFinished(found: Boolean) {}

    override fun OnPDFOpen3D(path: String) {}

    /**
     * Returning false reports the single tap as not handled here.
     */
    override fun OnPDFSingleTapped(view: PDFLayoutView, x: Float, y: Float): Boolean {
        return false
    }
}
