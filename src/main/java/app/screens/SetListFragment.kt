/*
 * Builds the rows of one list, answers row selection and keeps the list's display settings.
 * loadData asks loadSongIds for the entries and turns them into sections, pause rows and song rows
 * built by songCell. Each row calls select, which goes through updateButtonsForCell to takeButtons
 * and can show the song on the lazily made song screen. selectedIndex links a row, its songIds
 * entry and its completedSongs flag. applyLayoutFields and layoutFields read and write the same
 * settings in the same order.
 */
package app.screens

import android.graphics.Color
import app.table.ButtonTableFragment
import app.table.SectionData
import app.util.FormatHelper
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.buttons.DocumentButton
import com.lanritor.bandhelper.buttons.MarkerButton
import com.lanritor.bandhelper.buttons.MidiButton
import com.lanritor.bandhelper.buttons.NotesButton
import com.lanritor.bandhelper.buttons.PitchButton
import com.lanritor.bandhelper.buttons.RecordingButton
import com.lanritor.bandhelper.buttons.TempoButton
import com.lanritor.bandhelper.helpers.BandDataStore.TableName
import com.lanritor.bandhelper.superclasses.ListItem

/**
 * The songs of one set list or smart list, a section per set with its pauses, each song row
 * carrying the buttons of buttonTypes. Shown on its own or as the song list of the song screen
 * setListView; selecting a row shows that song there. Sizes are percentages kept in the layout.
 */
class SetListFragment : ButtonTableFragment() {
    /**
     * The record id in the smartLists table when smartList is set, otherwise in setLists.
     */
    private var setListId: String? = null
    private var eventId: String? = null
    private var smartList = false
    /**
     * Every entry from loadSongIds, including set headers and pauses, so an entry's position is
     * also its row's cell id.
     */
    var songIds = ArrayList<String>()
    var songNames = ArrayList<String>()
    /**
     * Index into songIds of the selected row, also used as that row's cell id. It starts at the
     * first entry.
     */
    var selectedIndex = 0

    private var songScreen: MainScreen? = null
    /**
     * The first read with no screen set creates a MainScreen whose setListViewSongs points back
     * here and keeps it. The setter stores a screen without making that link.
     */
    var setListView: MainScreen
        get() = songScreen ?: MainScreen().also { it.setListViewSongs = this; songScreen = it }
        set(value) { songScreen = value }

    // Buttons of the selected row
    var documentButton: DocumentButton? = null
    var recordingButton: RecordingButton? = null
    var midiButton: MidiButton? = null
    var markerButton: MarkerButton? = null
    var notesButton: NotesButton? = null
    var tempoButton: TempoButton? = null
    var pitchButton: PitchButton? = null

    // Settings of the list: text scales in percent, numbering and colors, buttons and fields
    private var headerTextScale = 100
    private var headerDetailsScale = 100
    private var subheaderTextScale = 100
    var cellWidth = 100
    private var textScale = 100
    private var detailsScale = 100
    private var showNumbers = false
    private var showPlaceholders = false
    private var colorCells = false
    var buttonTypes = ArrayList<String>()
    var fieldNames = ArrayList<String>()

    /**
     * This clears smartList, so for a smart list setSmartList(true) must come after this call.
     */
    fun setSetListId(id: String?) {
        setListId = id
        smartList = false
    }

    fun setEventId(id: String?) {
        eventId = id
    }

    fun setSmartList(flag: Boolean) {
        smartList = flag
    }

    fun getTextSize() = headerTextScale
    fun setTextSize(value: Int) { headerTextScale = value }
    fun getIconSize2() = headerDetailsScale
    fun setRowHeight(value: Int) { headerDetailsScale = value }
    fun getButtonSize() = subheaderTextScale
    fun setButtonSize(value: Int) { subheaderTextScale = value }
    fun getRowHeight2() = textScale
    fun setIconSize(value: Int) { textScale = value }
    fun getDetailSize() = detailsScale
    fun setHeaderHeight(value: Int) { detailsScale = value }
    fun isShowNumbers() = showNumbers
    fun setShowNumbers(flag: Boolean) { showNumbers = flag }
    fun isShowPlaceholders() = showPlaceholders
    fun setShowPlaceholders(flag: Boolean) { showPlaceholders = flag }
    fun isColorCells() = colorCells
    fun setColorCells(flag: Boolean) { colorCells = flag }

    /** Reads the settings from the fields of a layout's songList item, after its position. */
    fun applyLayoutFields(fields: List<String>) {
        // Fields 0 to 4 hold the position and are skipped. With fewer than 16 fields every setting
        // keeps its value.
        if (fields.size < 16) return
        headerTextScale = TextHelper.parseLeadingInt(fields[5])
        headerDetailsScale = TextHelper.parseLeadingInt(fields[6])
        subheaderTextScale = TextHelper.parseLeadingInt(fields[7])
        cellWidth = TextHelper.parseLeadingInt(fields[8])
        textScale = TextHelper.parseLeadingInt(fields[9])
        detailsScale = TextHelper.parseLeadingInt(fields[10])
        showNumbers = TextHelper.isTruthy(fields[11])
        showPlaceholders = TextHelper.isTruthy(fields[12])
        colorCells = TextHelper.isTruthy(fields[13])
        // Button types are separated by "|", so "notes|tempo" gives the two types notes and tempo.
        buttonTypes = TextHelper.split(fields[14], "|")
        fieldNames = TextHelper.split(fields[15], "|")
    }

    /** The settings as stored after the position fields of a songList item. */
    fun layoutFields(): String {
        // The values come out in the order that applyLayoutFields reads from field 5 on. For
        // example, all scales at 100, only numbers shown and buttons notes and tempo give
        // 100,100,100,100,100,100,1,0,0,notes|tempo, then a comma and the joined field names.
        val flags = listOf(showNumbers, showPlaceholders, colorCells).map { if (it) "1" else "0" }
        return TextHelper.join2(listOf(headerTextScale, headerDetailsScale, subheaderTextScale, cellWidth, textScale, detailsScale) + flags, ",") +
            "," + TextHelper.join2(buttonTypes, "|") + "," + TextHelper.join2(fieldNames, "|")
    }

    /** The entries of the list: song ids, "-" set headers and "~" pauses. */
    fun loadSongIds(): ArrayList<String> {
        val database = App.instance.database
        // A smart list runs the App's filter with its stored filters, logic and sort. A missing
        // logic or sort value is passed as "".
        return if (smartList) {
            App.instance.getSongsForSmartList(
                TextHelper.split(database.getRecordField(TableName.smartLists, setListId, "filters"), ","),
                database.getRecordField(TableName.smartLists, setListId, "logic") ?: "",
                database.getRecordField(TableName.smartLists, setListId, "sortField") ?: "",
                database.getRecordField(TableName.smartLists, setListId, "sortDirection") ?: ""
            )
        } else {
            // A set list keeps its entries as one comma-separated songs field.
            TextHelper.split(database.getRecordField(TableName.setLists, setListId, "songs"), ",")
        }
    }

    /** A row for the song, with the data its buttons are built from. */
    fun songCell(cellId: String, songId: String): ListItem {
        val song = App.instance.database.getRecord(TableName.songs, songId)
        val cell = ListItem(cellId)
        cell.setType(ListItem.ItemType.plain)
        // A song id with no record gives a plain row with the missing-song label and no button
        // data.
        if (song == null) {
            cell.setLabel(App.instance.getString(R.string.MISSING_SONG))
            return cell
        }
        cell.setLabel(song.getOrEmpty("name"))
        // Only non-empty values of the chosen fields are joined. With fieldNames [key, tempo], a
        // key of "A" and an empty tempo, the detail is just "A".
        cell.setDetail(TextHelper.join2(fieldNames.map { song.getOrEmpty(it) }.filter { it.isNotEmpty() }, " - "))
        cell.documentName = song.getOrEmpty("documents")
        cell.recordingName = song.getOrEmpty("recordings")
        cell.midiName = song.getOrEmpty("midiPresets")
        cell.midiValue = song.getOrEmpty("midiSong")
        cell.notes = song.getOrEmpty("notes")
        cell.tempo = song.getOrEmpty("tempo")
        cell.timeSignature = song.getOrEmpty("timeSignature")
        cell.songDuration = song.getOrEmpty("duration")
        cell.pitch = song.getOrEmpty("pitch")
        // The color value is a textColors id. Only a leading number above zero counts as a color.
        if (colorCells && TextHelper.parseLeadingInt(song.getOrEmpty("color")) > 0) {
            try {
                // If the hex cannot be parsed, or anything else throws, the row keeps its default
                // text color.
                cell.textColor = Color.parseColor("#" + App.instance.database.getRecordField(TableName.textColors, song.getOrEmpty("color"), "hex"))
            } catch (e: Exception) {}
        }
        return cell
    }

    override fun loadData() {
        songIds = loadSongIds()
        // The names run parallel to songIds. Headers, pauses and missing songs get "".
        songNames = ArrayList(songIds.map { App.instance.database.getRecordField(TableName.songs, it, "name") ?: "" })
        // Completion flags are stored by entry position, which is the same index as songIds.
        val completed = TextHelper.split(App.instance.database.getRecordField(TableName.setLists, setListId, "completedSongs"), ",")
        // When the list does not begin with a set header, an untitled section holds the songs that
        // come before the first set.
        if (songIds.firstOrNull()?.contains("-") != true) addSection(SectionData(""))
        var setNumber = 0
        // songNumber counts song rows only. With showPlaceholders it restarts at each set, so sets
        // of 3 and 2 songs are numbered 1 to 3 and 1 to 2, otherwise 1 to 5.
        var songNumber = 0
        for ((index, entry) in songIds.withIndex()) {
            if (entry.contains("-")) {
                // Each "-" entry starts a set, named by the set name id after the dash
                setNumber++
                if (showPlaceholders) songNumber = 0
                val section = SectionData("set_$index")
                section.title = "${requireContext().getString(R.string.SET)} $setNumber " +
                    (App.instance.database.getRecordField(TableName.setNames, entry.replace("-", ""), "name") ?: "")
                addSection(section)
                continue
            }
            val cell = if (entry.contains("~")) {
                val pauseId = entry.replace("~", "")
                var pauseName = App.instance.database.getRecordField(TableName.pauseNames, pauseId, "name") ?: ""
                val pauseDuration = TextHelper.parseLeadingInt(App.instance.database.getRecordField(TableName.pauseNames, pauseId, "duration"))
                // A duration is shown only when it is above zero, for example "Intermission
                // (duration)".
                if (pauseDuration > 0) pauseName += " (" + FormatHelper.formatDuration(pauseDuration) + ")"
                // A pause's cell id is its index followed by "~", so a plain numeric lookup of
                // selectedIndex never finds a pause row.
                val pause = ListItem("$index~")
                pause.setLabel(requireContext().getString(R.string.PAUSE))
                pause.setDetail(pauseName)
                pause.isItalic = true
                pause
            } else {
                songNumber++
                val song = songCell(index.toString(), entry)
                if (showNumbers) {
                    song.numbered = songNumber
                    // The completed mark is set only while numbers are shown.
                    song.completed = TextHelper.isTruthy(completed.getOrNull(index))
                }
                song
            }
            cell.setOnSelect(::select)
            cell.setSelectable(true)
            bindCell(getSectionCount(), cell)
        }
        // After a reload the selected row's buttons are taken again. If that row is missing or is
        // a pause, the buttons keep their earlier values.
        getCell(selectedIndex.toString())?.let { takeButtons(it) }
    }

    fun select(cellId: String) {
        updateButtonsForCell(cellId, true)
    }

    /**
     * Makes the row the selected one: its buttons become this list's buttons, and when show is set
     * its song is shown on the song screen.
     */
    fun updateButtonsForCell(cellId: String, show: Boolean) {
        val cell = getCell(cellId) ?: return
        // The leading number of the id becomes the index, so a pause id such as "3~" is expected
        // to select 3.
        selectedIndex = TextHelper.parseLeadingInt(cellId)
        takeButtons(cell)
        // An index outside songIds counts as a pause, and pauses are never shown on the song
        // screen.
        if (show && !songIds.getOrElse(selectedIndex) { "~" }.contains("~")) {
            val screen = setListView
            screen.showSong(selectedIndex)
            // The screen is pushed only when it is not already added, so showing a song again just
            // updates it.
            if (!screen.isAdded) App.instance.showFragment(activity, screen)
        }
        // The table is refreshed in every case, whether or not a song was shown.
        refreshTable(false)
    }

    private fun takeButtons(cell: ListItem) {
        documentButton = cell.documentButton
        recordingButton = cell.recordingButton
        midiButton = cell.midiButton
        markerButton = cell.markerButton
        notesButton = cell.notesButton
        tempoButton = cell.tempoButton
        pitchButton = cell.pitchButton
    }

    /** Scrolls the rows this many rows down, or up when negative. */
    fun scrollRows(step: Int) {
        // The step is added to the first visible position. With row 4 at the top, a step of -2
        // selects position 2.
        getTableAdapter()?.listView?.let { it.setSelection(it.firstVisiblePosition + step) }
    }

    /** Scrolls the selected song's row to the top. */
    fun scrollToSelected() {
        // The cell's index in the table is turned into a list view position before scrolling.
        indexOfCell(selectedIndex.toString())?.let { getTableAdapter()?.listView?.setSelection(indexToPosition(it)) }
    }

    /** Opens the song screen on the first song with the layout. */
    fun openWithLayout(layoutId: String) {
        val screen = setListView
        screen.listId = setListId
        screen.smartList = smartList
        // A smart list's id goes to smartListId, while a set list's id goes through setSetListId.
        if (smartList) screen.smartListId = setListId else screen.setSetListId(setListId)
        // The event id, when one was set, goes to the screen as its secondaryName.
        screen.secondaryName = eventId
        screen.setLayoutId(layoutId)
        App.instance.showFragment(activity, screen)
    }

    /** Stores whether the song at the index has been played, in the set list's completedSongs. */
    fun setCompletedFlag(completed: Boolean, index: Int) {
        // Smart lists store no completion flags, so nothing is written for them.
        if (smartList) return
        val completedSongs = TextHelper.split(App.instance.database.getRecordField(TableName.setLists, setListId, "completedSongs"), ",")
        // Missing flags are filled with "0" up to the index. Two stored flags and index 4 add
        // three "0" entries before index 4 is set.
        while (completedSongs.size <= index) completedSongs.add("0")
        completedSongs[index] = if (completed) "1" else "0"
        App.instance.database.writeField(TableName.setLists, setListId, "completedSongs", TextHelper.join2(completedSongs, ","))
        // Every change is saved and synced at once.
        App.instance.saveAndSync(true, false)
    }

    override fun updateTitle() {
        // The title is read from whichever table the id belongs to.
        val table = if (smartList) TableName.smartLists else TableName.setLists
        setPickerTitle(App.instance.database.getRecordField(table, setListId, "name") ?: "")
    }

    override fun onResume() {
        super.onResume()
        updateTitle()
        // The title and rows are rebuilt each time the screen returns, so edits made elsewhere
        // show up.
        reload(true)
    }
}
