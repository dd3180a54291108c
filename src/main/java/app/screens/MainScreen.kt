/*
 * Builds the screen from a layout record whose JSON "items" array holds one comma-separated item
 * per entry, and places each item in a MoveResizeRotate wrapper. loadData then moves the selected
 * song's buttons from a song list cell into the matching wrappers and fills the text items. Song
 * changes go through showSong, which clamps the index, skips header and pause ids, shares the
 * choice with linked devices and reloads. Swipes, finger taps, remote buttons and MIDI input all
 * become action names that runActions carries out. Wrapper edits set layoutChanged, and saveLayout
 * writes them back when editing ends, when the layout is switched or when the screen pauses.
 */
package app.screens

import android.graphics.PointF
import android.graphics.Rect
import android.os.Bundle
import android.util.TypedValue
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.table.ButtonTableFragment
import app.table.SectionData
import app.util.LayoutUtils
import app.util.MidiPresetSender
import app.util.RecordingPlayer
import app.util.SoundPlayer
import app.util.TempoPlayer
import app.util.TextHelper
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.buttons.AppButton
import com.lanritor.bandhelper.buttons.AutomationButton
import com.lanritor.bandhelper.buttons.DocumentButton
import com.lanritor.bandhelper.buttons.MarkerButton
import com.lanritor.bandhelper.buttons.MidiButton
import com.lanritor.bandhelper.buttons.NavigationButton
import com.lanritor.bandhelper.buttons.NotesButton
import com.lanritor.bandhelper.buttons.PitchButton
import com.lanritor.bandhelper.buttons.RecordingButton
import com.lanritor.bandhelper.buttons.SongListButton
import com.lanritor.bandhelper.buttons.TempoButton
import com.lanritor.bandhelper.helpers.BandDataStore.TableName
import com.lanritor.bandhelper.helpers.DocumentViewer
import com.lanritor.bandhelper.helpers.TransposeToolbar
import com.lanritor.bandhelper.subclasses.ALLineView
import com.lanritor.bandhelper.subclasses.ALTextView
import com.lanritor.bandhelper.superclasses.MoveResizeRotate
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The song screen: the songs of a set list or smart list shown one at a time, laid out by the
 * items of a song layout ("name,x,y,width,height,..." in dp, centered): the document viewer, the
 * song list and the song's buttons. A part of the layout can be edited in place, and the layout's
 * trigger actions run on swipes and at the end of a song.
 */
class MainScreen : ButtonTableFragment(), MoveResizeRotate.MoveResizeRotateListener, App.ActionListener {
    lateinit var contentView: RelativeLayout
    var listId: String? = null
    var secondaryName: String? = null
    private var setListId: String? = null
    /**
     * Assigning an id also switches the screen and its song list into smart list mode.
     */
    var smartListId: String? = null
        set(value) {
            field = value
            smartList = true
            setListViewSongs.setSetListId(value)
            setListViewSongs.setSmartList(true)
        }
    /**
     * Only forwards the flag to the song list; setListId and smartListId stay as they are.
     */
    var smartList = false
        set(value) {
            field = value
            setListViewSongs.setSmartList(value)
        }
    var currentLayout: String? = null
    /**
     * PanelType.none means normal use; any other value means a layout part is being edited, which
     * turns off swipe and tap triggers and puts wrappers into edit mode.
     */
    var currentLayoutRegion = PanelType.none
    var currentSong: String? = null
    /**
     * An index into songIds, a list that can also hold ids containing "-" or "~", which showSong
     * and moveSong step over.
     */
    var selectedSongIndex = 0
    val movables = ArrayList<MoveResizeRotate>()
    /**
     * Each wrapper's comma-separated fields as loaded or last saved; saveLayout rewrites fields 1
     * to 4 and keeps the rest, so settings such as text scale survive a move.
     */
    private val itemFields = HashMap<MoveResizeRotate, List<String>>()
    /**
     * Not cached: every read goes to the song list fragment, so a replaced songIds list is seen at
     * once.
     */
    private val songIds: ArrayList<String>
        get() = setListViewSongs.songIds
    /**
     * Kept for onViewCreated when a name arrives before the songs are loaded.
     */
    private var pendingSongName: String? = null
    private var pendingTitle: String? = null
    /**
     * Set by moves, resizes, additions and removals; saveLayout writes nothing while this is false
     * and the song list settings are unchanged.
     */
    private var layoutChanged = false
    /**
     * The highest pointer count since the last ACTION_DOWN, read when the last finger lifts.
     */
    private var tapFingers = 0

    private var songList: SetListFragment? = null
    /**
     * Created on first read and linked back to this screen, so it exists before the view does;
     * buildLayout later attaches it into the songList item's frame.
     */
    var setListViewSongs: SetListFragment
        get() = songList ?: SetListFragment().also { it.setListView = this; songList = it }
        set(value) { songList = value }
    val setListFragment: SetListFragment
        get() = setListViewSongs

    // Buttons of the shown song; the ones ending in 2 are the multiple-button variants
    var documentButton: DocumentButton? = null
    var documentButton2: DocumentButton? = null
    var recordingButton: RecordingButton? = null
    var recordingButton2: RecordingButton? = null
    var midiButton: MidiButton? = null
    var midiButton2: MidiButton? = null
    var markerButton: MarkerButton? = null
    var appButton: AppButton? = null
    var appButton2: AppButton? = null
    var tempoButton: TempoButton? = null
    var pitchButton: PitchButton? = null
    var sectionNotesButton: NotesButton? = null
    var automationButton: AutomationButton? = null
    val recordingPlayer: RecordingPlayer?
        get() = audioController

    /** Set lists count a header row only for their first section when headers are hidden. */
    val pickerCellId: Boolean
        get() = !showsSectionHeaders()
    val currentSetListName: String?
        get() = setListId

    fun showsSectionHeaders() = setListViewSongs.isShowPlaceholders()

    fun getSetListId() = setListId

    fun setSetListId(id: String?) {
        setListId = id
        setListViewSongs.setSetListId(id)
        setListViewSongs.setSmartList(false)
    }

    fun setSmartListMode(flag: Boolean) {
        smartList = flag
    }

    fun setLayoutId(id: String?) {
        currentLayout = id
    }

    /**
     * Stores its argument as the layout id, exactly as setLayoutId does; buildLayout reads the
     * layout record by that value.
     */
    fun setLayoutName(id: String?) {
        currentLayout = id
    }

    fun setInitialPanel(panel: PanelType) {
        currentLayoutRegion = panel
    }

    fun setPendingTitle(title: String) {
        pendingTitle = title
    }

    /** Shows the song with this id or name once the songs are loaded. */
    fun setSelectedSongName(name: String) {
        pendingSongName = name
        // With songs already loaded the song is shown now; otherwise onViewCreated looks the name
        // up after loading.
        if (songIds.isNotEmpty()) showSong(songIndexOf(name))
    }

    fun setSelectedSongId(id: String?) {
        // Sets currentSong without moving selectedSongIndex, and reloads only while the fragment
        // is added.
        currentSong = id
        if (isAdded) reload(true)
    }

    private fun songIndexOf(name: String): Int {
        // An entry matches by its id or by its song record's name, and the first match wins; with
        // no match the current index comes back, so an unknown name leaves the selection where it
        // is.
        val index = songIds.indexOfFirst { it == name || App.instance.database.getRecordField(TableName.songs, it, "name") == name }
        return if (index < 0) selectedSongIndex else index
    }

    fun hasItem(name: String) = movables.any { it.name == name }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val swipes = GestureDetector(requireContext(), object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                // Only mostly horizontal flings count: velocity (-1200, 300) is a leftSwipe, while
                // (-300, 1200) returns false. No trigger runs while a layout part is edited, so
                // dragging wrappers never changes songs.
                if (abs(velocityX) <= abs(velocityY) || currentLayoutRegion != PanelType.none) return false
                handleTrigger(if (velocityX < 0) "leftSwipe" else "rightSwipe", "touch")
                return true
            }
        })
        contentView = object : RelativeLayout(requireContext()) {
            override fun dispatchTouchEvent(event: MotionEvent): Boolean {
                // Gestures are seen here before any child gets the event, so taps and swipes over
                // buttons or the document still count.
                fingerTap(event)
                swipes.onTouchEvent(event)
                // Claiming ACTION_DOWN even when no child takes it makes Android send this view
                // the rest of the gesture, which fling and tap detection need.
                return super.dispatchTouchEvent(event) || event.actionMasked == MotionEvent.ACTION_DOWN
            }
        }
        return contentView
    }

    /** Runs the twoFingeredTap or threeFingeredTap actions when that many fingers tap the screen. */
    private fun fingerTap(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> tapFingers = 1
            // pointerCount includes the finger just put down, so a second finger raises the count
            // to 2.
            MotionEvent.ACTION_POINTER_DOWN -> tapFingers = maxOf(tapFingers, event.pointerCount)
            // It is a tap only if the gesture, from the first finger down to the last finger up,
            // is shorter than the long-press timeout; four or more fingers run nothing.
            MotionEvent.ACTION_UP -> if (tapFingers in 2..3 && currentLayoutRegion == PanelType.none && event.eventTime - event.downTime < android.view.ViewConfiguration.getLongPressTimeout())
                handleTrigger(if (tapFingers == 2) "twoFingeredTap" else "threeFingeredTap", "touch")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When no layout was given, the saved song layout setting is used.
        if (currentLayout.isNullOrEmpty()) currentLayout = App.instance.getSetting(App.instance.songLayoutName)
        // Must come before the RecordingPlayer is made, since that asks hasItem whether the layout
        // has recordingControls.
        buildLayout()
        audioController = RecordingPlayer(this, hasItem("recordingControls"), contentView)
        tempoController = TempoPlayer(this)
        pitchSource = SoundPlayer(this)
        midiSource = MidiPresetSender(this)
        // Loads the ids first, so showSong clamps against the real list.
        setListViewSongs.songIds = setListViewSongs.loadSongIds()
        // A name set before the view existed wins over the stored index.
        showSong(pendingSongName?.let { songIndexOf(it) } ?: selectedSongIndex)
    }

    /**
     * Layout numbers are in dp; at density 2, "48.5" becomes 97 pixels.
     */
    private fun dp(value: String?) = ((TextHelper.parseLeadingDouble(value)) * resources.displayMetrics.density).roundToInt()

    /**
     * Always uses '.' as the decimal mark, because a locale comma would split one value into two
     * fields of the comma-separated item; 97 pixels at density 2 give "48.50".
     */
    private fun toDp(value: Float) = String.format(Locale.US, "%.2f", value / resources.displayMetrics.density)

    /** Places one wrapper for each item of the current layout. */
    private fun buildLayout() {
        // Removes the previous layout's wrappers and detaches the song list; commitNow makes
        // isAdded false at once, so addMovable can attach it again.
        for (movable in movables) contentView.removeView(movable)
        if (setListViewSongs.isAdded) childFragmentManager.beginTransaction().remove(setListViewSongs).commitNow()
        movables.clear()
        itemFields.clear()
        // Cleared so that a new layout without a documentViewer item leaves no viewer behind.
        documentViewer = null
        // A missing or unreadable items value gives an empty layout instead of an error.
        val items: ArrayList<String> = try {
            ObjectMapper().readValue(App.instance.database.getRecordField(TableName.layouts, currentLayout, "items"), object : TypeReference<ArrayList<String>>() {})
        } catch (e: Exception) {
            ArrayList()
        }
        // Field 0 is the item name, 1 and 2 its center x and y, and 3 and 4 its width and height
        // in dp; what follows depends on the item.
        for (item in items) addMovable(item.split(","))
    }

    private fun addMovable(fields: List<String>) {
        val name = fields[0]
        val view: View = if (name == "documentViewer") {
            App.instance.createDocumentViewer(this).also { documentViewer = it }
        } else if (name == "transposeToolbar") {
            TransposeToolbar(requireContext(), this)
        } else if (name == "previousSongButton") {
            NavigationButton(this, 2, PreviousSongFunction(this), this)
        } else if (name == "nextSongButton") {
            NavigationButton(this, 4, NextSongFunction(this), this)
        } else if (name == "songListButton") {
            // Finds the songList wrapper only if that item comes earlier in the items list;
            // otherwise null is passed.
            SongListButton(this, movables.firstOrNull { it.name == "songList" })
        } else if (name == "line") {
            ALLineView(requireContext()).also { it.lineWidth = resources.displayMetrics.density; it.lineColor = App.instance.textColor }
        } else if (name in songFieldNames) {
            ALTextView(requireContext()).also {
                it.setTextColor(App.instance.textColor)
                // Text size is half the item height times the text scale: a 48 dp field at density
                // 2 with scale "1.5" gives 96 / 2 * 1.5 = 72 px. notesViewer keeps its default
                // size.
                if (name != "notesViewer") it.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(fields.getOrNull(4)) / 2f * TextHelper.parseLeadingDouble(fields.getOrNull(5)).toFloat())
            }
        } else {
            // Other items are empty frames; the generated id lets the song list fragment be placed
            // into one, and loadData puts buttons into them.
            FrameLayout(requireContext()).also { it.id = View.generateViewId() }
        }
        val size = Rect(0, 0, dp(fields.getOrNull(3)), dp(fields.getOrNull(4)))
        val movable = MoveResizeRotate(this, contentView, name, size, 0, view, PointF(dp(fields.getOrNull(1)).toFloat(), dp(fields.getOrNull(2)).toFloat()), size, 0.0)
        movable.textScale = fields.getOrNull(5)
        movable.content = fields.getOrNull(6)
        movable.delegate = this
        movable.siblings = movables
        // Wrappers added while a part is being edited start in edit mode as well.
        movable.editing = currentLayoutRegion != PanelType.none
        // For a documentViewer item, field 9 set to "0" makes it start hidden.
        if (name == "documentViewer" && fields.getOrNull(9) == "0") movable.visibility = View.GONE
        contentView.addView(movable)
        movables.add(movable)
        itemFields[movable] = fields
        // Runs after every item, so the document viewer finds the transpose toolbar whichever of
        // the two comes first in the list.
        documentViewer?.transposeToolbar = movables.firstNotNullOfOrNull { it.view as? TransposeToolbar }
        // Only the first songList item gets the fragment; commit is asynchronous, so the fragment
        // attaches after this call returns.
        if (name == "songList" && !setListViewSongs.isAdded) {
            setListViewSongs.applyLayoutFields(fields)
            childFragmentManager.beginTransaction().replace(view.id, setListViewSongs).commit()
        }
    }

    /** Shows the song at the index of the list, skipping set headers and pauses. */
    fun showSong(index: Int) {
        // Loads the ids when showSong runs before onViewCreated has filled them.
        if (songIds.isEmpty()) setListViewSongs.songIds = setListViewSongs.loadSongIds()
        // Clamps into the list; an empty list gives 0, and currentSong then becomes null.
        var songIndex = index.coerceIn(0, (songIds.size - 1).coerceAtLeast(0))
        // Steps forward past ids containing "-" or "~" but stops at the last entry: for ["x-1",
        // "~2", "a"], index 0 becomes 2.
        while (songIndex < songIds.size - 1 && (songIds[songIndex].contains("-") || songIds[songIndex].contains("~"))) songIndex++
        selectedSongIndex = songIndex
        currentSong = songIds.getOrNull(selectedSongIndex)
        setListViewSongs.selectedIndex = selectedSongIndex
        // The reload and the trigger run only while the fragment is added; before that,
        // onViewCreated calls showSong again.
        if (isAdded) reload(true)
        // Linked devices receive the set list and song ids, with empty text for none.
        if (App.instance.deviceLinker.isEnabled()) {
            App.instance.deviceLinker.putValue("set_list", setListId ?: "")
            App.instance.deviceLinker.putValue("song", currentSong ?: "")
        }
        // Runs the layout's songSelection actions after the reload, so they act on the new song's
        // buttons.
        if (isAdded) handleTrigger("songSelection", "selection")
    }

    override fun loadData() {
        // The table gets one untitled section; with no current song it stays empty, and no buttons
        // or fields are updated.
        addSection(SectionData(""))
        val songId = currentSong ?: return
        // A set list cell is built for the song only to use its button views, which are then moved
        // into the layout's wrappers.
        val cell = setListViewSongs.songCell(selectedSongIndex.toString(), songId)
        bindCell(getSectionCount(), cell)
        documentButton = cell.documentButton
        documentButton2 = cell.multipleDocumentButton
        recordingButton = cell.recordingButton
        recordingButton2 = cell.multipleRecordingButton
        midiButton = cell.midiButton
        midiButton2 = cell.multipleMidiButton
        markerButton = cell.markerButton
        appButton = cell.appButton
        tempoButton = cell.tempoButton
        pitchButton = cell.pitchButton
        sectionNotesButton = cell.notesButton
        automationButton = cell.automationButton
        // Maps layout item names to the cell's buttons; multipleMarkerButtons and moreButton are
        // placed but not kept in fields.
        val buttons = mapOf("documentButton" to documentButton, "multipleDocumentButtons" to documentButton2,
            "recordingButton" to recordingButton, "multipleRecordingButtons" to recordingButton2,
            "midiButton" to midiButton, "multipleMidiButtons" to midiButton2, "markerButton" to markerButton,
            "multipleMarkerButtons" to cell.multipleMarkerButton, "appButton" to appButton, "tempoButton" to tempoButton,
            "pitchButton" to pitchButton, "notesButton" to sectionNotesButton, "automationButton" to automationButton,
            "moreButton" to cell.moreButton)
        for (movable in movables) {
            // Only wrappers named after a button, and whose view is a ViewGroup, receive one; a
            // null button is skipped.
            val button = buttons[movable.name] ?: continue
            val frame = movable.view as? ViewGroup ?: continue
            // Clears the previous song's button, then detaches the new one from the cell, since a
            // view can have only one parent and addView throws if it still has one.
            frame.removeAllViews()
            (button.parent as? ViewGroup)?.removeView(button)
            // Multiple-button variants are sized to fill their wrapper while keeping their
            // position.
            if (movable.name.startsWith("multiple")) LayoutUtils.utils.setSizeKeepingPosition(button, movable.size.width(), movable.size.height())
            frame.addView(button)
        }
        for (movable in movables) {
            // Text items are filled from the song record through songFieldNames; a null value
            // shows as empty.
            val field = songFieldNames[movable.name] ?: continue
            // Tags are stored as comma-separated ids and shown as their names joined by ", "; a
            // value starting with "<" is treated as HTML and stripped.
            val value = App.instance.database.getRecordField(TableName.songs, songId, field) ?: ""
            (movable.view as? TextView)?.text = when {
                field == "tags" -> TextHelper.join2(App.instance.database.getColumnForKeys(TableName.tags, "name", TextHelper.split(value, ",")), ", ")
                value.startsWith("<") -> App.instance.stripHtml(value)
                else -> value
            }
        }
        // When the layout has a document viewer, the song's current document opens in it.
        if (documentViewer != null) documentButton?.viewCurrent(null)
        // A title set through setPendingTitle is used once; an empty one falls back to the cell's
        // label.
        setPickerTitle(pendingTitle?.ifEmpty { null } ?: cell.label)
        pendingTitle = null
    }

    fun selectNextSong(sender: View?) {
        moveSong(1)
    }

    fun selectPreviousSong(sender: View?) {
        moveSong(-1)
    }

    private fun moveSong(step: Int) {
        // Steps past header and pause ids and stops at the ends without wrapping: with ["a", "x-",
        // "b"], next from 0 shows 2, and next from 2 does nothing.
        var index = selectedSongIndex + step
        while (index in songIds.indices && (songIds[index].contains("-") || songIds[index].contains("~"))) index += step
        if (index in songIds.indices) showSong(index)
    }

    /** Shows the song at that position among the songs of the list. */
    fun shortcutSelected(position: Int) {
        // position counts songs only: with ["h-", "a", "b"], position 1 shows index 2, and a
        // position past the last song does nothing.
        val songPositions = songIds.indices.filter { !songIds[it].contains("-") && !songIds[it].contains("~") }
        songPositions.getOrNull(position)?.let { showSong(it) }
    }

    fun sectionSelected(index: Int) {
        markerButton?.selectAdditionalMarkerByIndex(index)
    }

    /** The layouts the layout menu found usable in this window, or else the active layouts of the project. */
    private fun layoutIds() = App.instance.fragmentStack.filterIsInstance<LayoutPickerFragment>().lastOrNull()?.validLayouts ?: App.instance.database.listSortedIds(TableName.layouts, "sortOrder", arrayListOf(App.instance.getProjectId()), null, false, false)
        .filter { TextHelper.isTruthy(App.instance.database.getRecordField(TableName.layouts, it, "active")) }

    fun layoutSelected(index: Int) {
        // layoutIds() returns the layout menu's validLayouts as they are when that menu is on the
        // stack; only the database fallback is filtered to active layouts. An index outside the
        // list returns here, so previousLayout on the first layout and nextLayout on the last do
        // nothing.
        val layoutId = layoutIds().getOrNull(index) ?: return
        // Saves the old layout's edits before currentLayout changes, because saveLayout writes to
        // currentLayout.
        saveLayout()
        currentLayout = layoutId
        App.instance.putSetting(App.instance.songLayoutName, layoutId)
        // The chosen layout goes into the setting that onViewCreated falls back to.
        App.instance.commitEdits()
        buildLayout()
        reload(true)
        handleTrigger("songSelection", "selection")
        // The toolbar is rebuilt because its buttons come from the new layout's toolbarButtons
        // field.
        App.instance.utilityToolbar.showExtraButtons(toolbarButtons(requireContext()), this)
    }

    /** Edits the part of the layout at that position of the layout menu; any other position ends editing. */
    fun editLayoutSelected(index: Int) {
        // Menu position i selects PanelType.values()[i + 1]; positions past the enum give none,
        // which ends editing and saves.
        currentLayoutRegion = PanelType.values().getOrNull(index + 1) ?: PanelType.none
        for (movable in movables) movable.editing = currentLayoutRegion != PanelType.none
        if (currentLayoutRegion == PanelType.none) saveLayout()
        reload(true)
        App.instance.utilityToolbar.showExtraButtons(toolbarButtons(requireContext()), this)
    }

    /** The top toolbar's buttons the layout lists in "toolbarButtons", and an add button while a part is edited. */
    fun toolbarButtons(context: android.content.Context): View {
        // The layout's toolbarButtons field is a comma-separated list of names, of which only
        // switchLayout and editLayout are used here.
        val names = TextHelper.split(App.instance.database.getRecordField(TableName.layouts, currentLayout, "toolbarButtons"), ",")
        val buttons = android.widget.LinearLayout(context)
        fun addButton(textId: Int, onClick: (View) -> Unit) {
            val button = android.widget.Button(context)
            button.text = context.getString(textId)
            button.setOnClickListener(onClick)
            button.isAllCaps = false
            button.textSize = 12f
            button.minWidth = 0
            button.minimumWidth = 0
            val padding = (6 * context.resources.displayMetrics.density).roundToInt()
            button.setPadding(padding, button.paddingTop, padding, button.paddingBottom)
            // measure(0, 0) uses unspecified size specs, so the button is as wide as its text plus
            // the 6 dp side padding, with no minimum width.
            button.measure(0, 0)
            buttons.addView(button, android.widget.LinearLayout.LayoutParams(button.measuredWidth, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        if (names.contains("switchLayout")) addButton(com.lanritor.bandhelper.R.string.SWITCH_LAYOUT) {
            // The current layout's position is preselected; a layout that isn't in the list gives
            // -1.
            showSimplePopupMenu("switchLayout", context.getString(com.lanritor.bandhelper.R.string.SWITCH_LAYOUT), layoutIds().map { App.instance.database.getRecordField(TableName.layouts, it, "name") },
                layoutIds().indexOf(currentLayout), LayoutSelectedFunction(this), this, it)
        }
        // The preselected entry is currentLayoutRegion.ordinal - 1, the reverse of the i + 1
        // mapping in editLayoutSelected.
        if (names.contains("editLayout")) addButton(com.lanritor.bandhelper.R.string.EDIT_LAYOUT) {
            showSimplePopupMenu("editLayout", context.getString(com.lanritor.bandhelper.R.string.EDIT_LAYOUT), listOf(com.lanritor.bandhelper.R.string.EDIT_SONG_LIST, com.lanritor.bandhelper.R.string.EDIT_BUTTONS_AND_FIELDS,
                com.lanritor.bandhelper.R.string.EDIT_DOCUMENT_VIEWER, com.lanritor.bandhelper.R.string.EDIT_BACKGROUNDS, com.lanritor.bandhelper.R.string.BUTTON_DONE).map { context.getString(it) }, currentLayoutRegion.ordinal - 1, EditLayoutFunction(this), this, it)
        }
        // The add button shows only while a part is being edited.
        if (currentLayoutRegion != PanelType.none) addButton(com.lanritor.bandhelper.R.string.ADD) {
            showSimplePopupMenu("addToLayout", context.getString(com.lanritor.bandhelper.R.string.ADD), layoutItemNames, -1, AddToLayoutFunction(this), this, it)
        }
        return buttons
    }

    fun addItemToLayoutSelected(index: Int) {
        val name = layoutItemNames.getOrNull(index) ?: return
        // New items go to the screen center at 96 by 48 dp: an 800 by 1200 px view at density 2
        // gives "name,200.00,300.00,96.00,48.00".
        val width = contentView.width / resources.displayMetrics.density
        val height = contentView.height / resources.displayMetrics.density
        addMovable(String.format(Locale.US, "%s,%.2f,%.2f,96.00,48.00", name, width / 2, height / 2).split(","))
        // The new item reaches the database with the next saveLayout, not here.
        layoutChanged = true
        reload(true)
    }

    fun addItemToToolbarSelected(index: Int) {
        val name = toolbarItemNames.getOrNull(index) ?: return
        // Unlike layout items, toolbar items are written to the database and synced at once.
        val toolbarItems = TextHelper.split(App.instance.database.getRecordField(TableName.layouts, currentLayout, "toolbarItems"), ",")
        // Drops one empty entry; a name already in the list is not added a second time.
        toolbarItems.remove("")
        if (toolbarItems.contains(name)) return
        toolbarItems.add(name)
        App.instance.database.writeField(TableName.layouts, currentLayout, "toolbarItems", TextHelper.join2(toolbarItems, ","))
        App.instance.saveAndSync(true, false)
    }

    /** Writes the places of the items and the song list settings back to the layout when changed. */
    fun saveLayout() {
        // The song list counts as changed when its wrapper's stored fields from index 5 on differ
        // from the fragment's current layoutFields text.
        val songListChanged = movables.any { it.name == "songList" && itemFields[it]?.drop(5)?.joinToString(",") != setListViewSongs.layoutFields() }
        if (!layoutChanged && !songListChanged) return
        val items = movables.map { movable ->
            val fields = ArrayList(itemFields[movable] ?: listOf(movable.name))
            // Pads short items so that fields 1 to 4 exist: ["line"] becomes ["line", "", "", "",
            // ""] before the geometry is written.
            while (fields.size < 5) fields.add("")
            // Geometry comes from the wrapper's current position and size, converted back to dp.
            fields[1] = toDp(movable.position.x)
            fields[2] = toDp(movable.position.y)
            fields[3] = toDp(movable.size.width().toFloat())
            fields[4] = toDp(movable.size.height().toFloat())
            // The songList item keeps its first five fields and takes the fragment's current
            // settings in place of the stored ones.
            val item = if (movable.name == "songList") TextHelper.join2(fields.take(5), ",") + "," + setListViewSongs.layoutFields()
                else TextHelper.join2(fields, ",")
            // Stored back, so the next songListChanged check compares against what was just saved.
            itemFields[movable] = item.split(",")
            item
        }
        // Written as a JSON array of strings, the form buildLayout reads.
        App.instance.database.writeField(TableName.layouts, currentLayout, "items", ObjectMapper().writeValueAsString(items))
        App.instance.saveAndSync(true, false)
        layoutChanged = false
    }

    fun fitWrapperToScreen(wrapper: MoveResizeRotate) {
        // Wrappers are placed by their center, so filling the screen puts the center at half its
        // width and height.
        wrapper.size = Rect(0, 0, contentView.width, contentView.height)
        wrapper.position = PointF(contentView.width / 2f, contentView.height / 2f)
        wrapper.notifyChanged()
    }

    override fun onItemChanged(wrapper: MoveResizeRotate) {
        // Only marks the layout as changed; the change reaches the database in saveLayout.
        layoutChanged = true
    }

    override fun onRemoveRequested(wrapper: MoveResizeRotate) {
        // The removal reaches the database only with the next saveLayout.
        contentView.removeView(wrapper)
        movables.remove(wrapper)
        itemFields.remove(wrapper)
        layoutChanged = true
    }

    /** Shows, hides or (show null) toggles the layout's items of this name, such as documentViewer or songList; a shown one comes to the front. */
    fun showPanel(name: String, show: Boolean?) {
        for (panel in movables.filter { it.name == name }) {
            // With show null, a visible item is hidden and a gone or invisible one is shown; every
            // item with that name changes, not just the first.
            panel.visibility = if (show ?: (panel.visibility != View.VISIBLE)) View.VISIBLE else View.GONE
            // A shown item is raised above any overlapping wrappers.
            if (panel.visibility == View.VISIBLE) panel.bringToFront()
        }
    }

    /** Runs the actions the layout lists for the trigger, such as leftSwipe or songCompletion. */
    fun handleTrigger(trigger: String, source: String) {
        // The layout field is named after the trigger, so "leftSwipe" reads "leftSwipeActions",
        // whose comma-separated names run in order.
        runActions(TextHelper.split(App.instance.database.getRecordField(TableName.layouts, currentLayout, trigger + "Actions"), ","), source)
    }

    /** Runs these actions of the song screen, such as nextSong or sendMidi. */
    fun runActions(actions: List<String>, source: String) {
        // Runs each name in list order and skips unknown names. The OrSong and OrClose actions
        // fall back when the viewer could not scroll or turn, and also when there is no viewer,
        // since a null result is not true. toggleRecording is ignored when the source is
        // "recording".
        for (action in actions) {
            // Numbered actions count from 1: viewDocument3 opens index 2. The presets are the
            // song's presets followed by the layout's, so with 5 presets of which 2 belong to the
            // layout, sendMidi3 selects index 2, sendMidi4 nothing, and sendLayoutMidi2 index 4.
            // selectRandomSong never picks the current song or a header or pause id; volume steps
            // by 0.1 within 0 to 1.
            when (action) {
                "nextSong" -> selectNextSong(null)
                "previousSong" -> selectPreviousSong(null)
                "reselectCurrentSong" -> showSong(selectedSongIndex)
                "nextLayout" -> layoutSelected(layoutIds().indexOf(currentLayout) + 1)
                "previousLayout" -> layoutSelected(layoutIds().indexOf(currentLayout) - 1)
                "toggleAutomation" -> automationButton?.startRecording(null)
                "sendMidi" -> midiButton?.sendMidi(null)
                "sendLayoutMidi" -> midiButton?.sendLayoutMidi(null)
                "nextMidiPreset" -> midiButton?.selectAdjacentPreset(1)
                "previousMidiPreset" -> midiButton?.selectAdjacentPreset(-1)
                "toggleRecording" -> if (source != "recording") recordingButton?.onPlayButtonClick(null)
                "toggleTempo" -> tempoButton?.onPressed(null)
                "startTempo" -> tempoButton?.play(null)
                "stopTempo" -> tempoButton?.stop(null)
                "playPitch" -> pitchButton?.play(null)
                "toggleDocument" -> showPanel("documentViewer", null)
                "openDocument" -> showPanel("documentViewer", true)
                "closeDocument" -> showPanel("documentViewer", false)
                "toggleSongList" -> showPanel("songList", null)
                "openSongList" -> showPanel("songList", true)
                "closeSongList" -> showPanel("songList", false)
                "previousScreen" -> documentViewer?.scrollScreens(-1.0)
                "nextScreen" -> documentViewer?.scrollScreens(1.0)
                "previousPage" -> documentViewer?.turnPage(-1)
                "nextPage" -> documentViewer?.turnPage(1)
                "previousScreenOrSong" -> if (documentViewer?.scrollScreens(-1.0) != true) selectPreviousSong(null)
                "nextScreenOrSong" -> if (documentViewer?.scrollScreens(1.0) != true) selectNextSong(null)
                "nextScreenOrClose" -> if (documentViewer?.scrollScreens(1.0) != true) showPanel("documentViewer", false)
                "previousPageOrSong" -> if (documentViewer?.turnPage(-1) != true) selectPreviousSong(null)
                "nextPageOrSong" -> if (documentViewer?.turnPage(1) != true) selectNextSong(null)
                "nextPageOrClose" -> if (documentViewer?.turnPage(1) != true) showPanel("documentViewer", false)
                "scrollDocumentUp" -> documentViewer?.scrollScreens(-0.25)
                "scrollDocumentDown" -> documentViewer?.scrollScreens(0.25)
                "viewDocument" -> documentButton?.let { showPanel("documentViewer", true); it.viewCurrent(null) }
                "viewDocument1", "viewDocument2", "viewDocument3", "viewDocument4", "viewDocument5", "viewDocument6", "viewDocument7", "viewDocument8", "viewDocument9", "viewDocument10" ->
                    documentButton?.viewAdditionalDocumentByIndex(action.removePrefix("viewDocument").toInt() - 1)
                "previousDocument" -> documentButton?.moveSelection(-1)
                "nextDocument" -> documentButton?.moveSelection(1)
                "toggleFullscreen" -> documentViewer?.toggleFullScreen()
                "openFullscreen" -> if (documentViewer?.fullScreen == false) documentViewer?.toggleFullScreen()
                "closeFullscreen" -> if (documentViewer?.fullScreen == true) documentViewer?.toggleFullScreen()
                "toggleChords" -> documentViewer?.let { it.showChords(!it.chordsShown) }
                "showChords" -> documentViewer?.showChords(true)
                "hideChords" -> documentViewer?.showChords(false)
                "toggleNotes" -> sectionNotesButton?.toggleNotes()
                "scrollSongListUp" -> setListViewSongs.scrollRows(-1)
                "scrollSongListDown" -> setListViewSongs.scrollRows(1)
                "scrollSongListUpAndSelect" -> { selectPreviousSong(null); setListViewSongs.scrollToSelected() }
                "scrollSongListDownAndSelect" -> { selectNextSong(null); setListViewSongs.scrollToSelected() }
                "selectRandomSong" -> songIds.indices.filter { it != selectedSongIndex && !songIds[it].contains("-") && !songIds[it].contains("~") }.randomOrNull()?.let { showSong(it) }
                "startRecording" -> if (recordingPlayer?.isPlaying() != true) recordingButton?.onPlayButtonClick(null)
                "stopRecording" -> recordingButton?.stopRecording(null)
                "previousRecording" -> { recordingButton?.attachToPlayer(); recordingPlayer?.skipPrevious() }
                "nextRecording" -> { recordingButton?.attachToPlayer(); recordingPlayer?.skipForward() }
                in (1..10).map { "toggleRecording$it" } -> recordingButton?.let { button -> button.recordings.getOrNull(action.filter { it.isDigit() }.toInt() - 1)?.let { button.playRecording(it, -1) } }
                "toggleVideo" -> documentViewer?.toggleVideo()
                "startVideo" -> documentViewer?.resumeVideo()
                "stopVideo" -> documentViewer?.pauseVideo()
                "muteTempo" -> tempoController?.toggleMute()
                "toggleAutoScroll" -> documentButton?.openDocumentViewer()
                "startAutoScroll" -> if (documentViewer?.autoScrollDocumentsRunning == false) documentButton?.openDocumentViewer()
                "stopAutoScroll" -> if (documentViewer?.autoScrollDocumentsRunning == true) documentButton?.openDocumentViewer()
                in (1..10).map { "sendMidi$it" } -> midiButton?.let { button -> (action.filter { it.isDigit() }.toInt() - 1).takeIf { it < button.midiPresets.size - button.layoutMidiPresets.size }?.let { button.selectPresetAt(it) } }
                in (1..10).map { "sendLayoutMidi$it" } -> midiButton?.let { button -> (action.filter { it.isDigit() }.toInt() - 1).takeIf { it < button.layoutMidiPresets.size }?.let { button.selectPresetAt(button.midiPresets.size - button.layoutMidiPresets.size + it) } }
                "previousMidiPresetOrSong" -> if ((midiButton?.currentMidiPreset ?: 0) > 0) midiButton?.selectAdjacentPreset(-1) else selectPreviousSong(null)
                "nextMidiPresetOrSong" -> if ((midiButton?.currentMidiPreset ?: 0) + 1 < (midiButton?.midiPresets?.size ?: 0)) midiButton?.selectAdjacentPreset(1) else selectNextSong(null)
                "startAutomation" -> automationButton?.let { if (!it.automationIsPlaying && !it.automationIsRecording) it.startRecording(null) }
                "stopAutomation" -> automationButton?.stopAutomation(null)
                in (1..10).map { "openApp$it" } -> appButton?.openAdditionalAppByIndex(action.filter { it.isDigit() }.toInt() - 1)
                "volumeUp" -> applyVolume((volume + 0.1f).coerceAtMost(1f), 1f, 1f, 1f, 1f)
                "volumeDown" -> applyVolume((volume - 0.1f).coerceAtLeast(0f), 1f, 1f, 1f, 1f)
            }
        }
    }

    fun refreshMidiPorts() {
        // Reloads the whole screen, which rebuilds the song's buttons.
        reload(true)
    }

    fun refreshMidiStatus() {
        // Selecting each MIDI button's current preset index again refreshes its status; missing
        // buttons are skipped.
        midiButton?.let { it.selectPresetIndex(it.currentMidiPreset) }
        midiButton2?.let { it.selectPresetIndex(it.currentMidiPreset) }
    }

    /** Runs the actions a remote control setting (flicInputClick-<button>, bluetoothInputUp, midiInputNote60...) holds. */
    private fun runRemoteSetting(setting: String): Boolean {
        // The setting holds comma-separated action ids, mapped through remoteActionNames, and
        // unknown ids are dropped; the result tells whether any action matched.
        val actions = TextHelper.split(App.instance.getSetting(setting), ",").mapNotNull { remoteActionNames[it] }
        runActions(actions, "remote")
        return actions.isNotEmpty()
    }

    /**
     * Keyboard events read "bluetoothInput" plus the message, such as "bluetoothInputUp"; other
     * buttons read "flicInput", the message, a dash and the button id.
     */
    override fun onButtonEvent(buttonId: String, message: String): Boolean =
        runRemoteSetting(if (buttonId == "keyboard") "bluetoothInput$message" else "flicInput$message-$buttonId")

    override fun onMidiMessage(values: ArrayList<Int>, port: String) {
        // An empty message is ignored; missing data bytes count as 0.
        val status = values.getOrNull(0) ?: return
        val data1 = values.getOrNull(1) ?: 0
        val data2 = values.getOrNull(2) ?: 0
        // Status bytes follow the MIDI standard: 250 Start, 252 Stop, 144 to 159 Note On and 176
        // to 191 Control Change on any of 16 channels, 243 Song Select, 192 to 207 Program Change.
        // A note or controller value of 0 runs nothing, so [144, 60, 100] runs midiInputNote60 and
        // [144, 60, 0] does not. Controllers without an entry in midiControllerSettings are
        // ignored.
        when {
            status == 250 -> runRemoteSetting("midiInputStart")
            status == 252 -> runRemoteSetting("midiInputStop")
            status in 144..159 && data2 > 0 -> runRemoteSetting("midiInputNote$data1")
            status in 176..191 && data2 > 0 -> midiControllerSettings[data1]?.let { runRemoteSetting(it) }
            status == 243 -> runNumberSetting("midiInputSongSelect", data1)
            status in 192..207 -> runNumberSetting("midiInputProgramChange", data1)
        }
    }

    /** Runs the number actions (page number, song number in set list) a Song Select or Program Change setting holds, with its number. */
    private fun runNumberSetting(setting: String, number: Int) {
        // The setting is a comma-separated list of ids: "17" scrolls the document to page number,
        // "37" picks the song at that position through shortcutSelected, "18" shows the first song
        // whose midiSong field equals the number, and other ids are ignored.
        for (action in TextHelper.split(App.instance.getSetting(setting), ",")) {
            when (action) {
                "17" -> documentViewer?.scrollToPage(number)
                "37" -> shortcutSelected(number)
                "18" -> songIds.indexOfFirst { App.instance.database.getRecordField(TableName.songs, it, "midiSong") == number.toString() }.takeIf { it >= 0 }?.let { showSong(it) }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Remote and MIDI events reach this screen only while it is resumed.
        App.instance.actionListener = this
    }

    override fun onPause() {
        // Clears the listener only if it is still this screen, so a screen that took it over
        // meanwhile keeps it; layout edits not yet saved are written on every pause.
        if (App.instance.actionListener === this) App.instance.actionListener = null
        saveLayout()
        super.onPause()
    }

    /** Leaving the song screen closes the shown document, which keeps its changed annotations. */
    override fun onPickerDismissed(fragment: android.support.v4.app.Fragment) {
        super.onPickerDismissed(fragment)
        documentViewer?.closeDocument()
    }

    /**
     * addItemToLayoutSelected and addItemToToolbarSelected look up names by menu position, so the
     * list order is the menu order. The keys of songFieldNames are also the text item names that
     * addMovable knows. The names in remoteActionNames must match runActions cases exactly, or an
     * id maps to a name that does nothing; midiControllerSettings maps controller numbers to the
     * settings that hold their action ids.
     */
    companion object {
        /** Items the layout menu can add, and the items the top toolbar can show. */
        val layoutItemNames = listOf("documentViewer", "songList", "documentButton", "multipleDocumentButtons", "recordingButton",
            "multipleRecordingButtons", "recordingControls", "midiButton", "multipleMidiButtons", "markerButton",
            "multipleMarkerButtons", "notesButton", "tempoButton", "pitchButton", "appButton", "automationButton", "moreButton")
        /**
         * Indexed by the position addItemToToolbarSelected receives.
         */
        val toolbarItemNames = listOf("currentTime", "remainingTime", "completionTime")
        /** The song field each field item of a layout shows. */
        val songFieldNames = mapOf("titleField" to "name", "artistField" to "artist", "keyField" to "key", "tempoField" to "tempo", "tagsField" to "tags", "notesViewer" to "notes")
        /** The actions above by their id in the remote control actions table. */
        val remoteActionNames = mapOf("5" to "previousSong", "6" to "nextSong", "76" to "reselectCurrentSong", "103" to "previousLayout",
            "48" to "nextLayout", "38" to "toggleAutomation", "98" to "sendMidi", "99" to "sendLayoutMidi", "45" to "previousMidiPreset",
            "46" to "nextMidiPreset", "97" to "toggleRecording", "15" to "toggleTempo", "112" to "startTempo", "113" to "stopTempo", "16" to "playPitch",
            "77" to "toggleDocument", "105" to "openDocument", "106" to "closeDocument", "41" to "toggleSongList", "118" to "openSongList", "119" to "closeSongList",
            "1" to "previousScreen", "2" to "nextScreen", "3" to "previousPage", "4" to "nextPage", "7" to "previousScreenOrSong", "8" to "nextScreenOrSong",
            "64" to "nextScreenOrClose", "9" to "previousPageOrSong", "10" to "nextPageOrSong", "65" to "nextPageOrClose", "11" to "scrollDocumentUp",
            "12" to "scrollDocumentDown", "96" to "viewDocument", "13" to "viewDocument1", "21" to "viewDocument2", "22" to "viewDocument3",
            "23" to "viewDocument4", "24" to "viewDocument5", "49" to "viewDocument6", "50" to "viewDocument7", "51" to "viewDocument8",
            "52" to "viewDocument9", "53" to "viewDocument10", "39" to "previousDocument", "40" to "nextDocument", "47" to "toggleFullscreen",
            "100" to "toggleChords", "107" to "showChords", "108" to "hideChords", "19" to "toggleNotes",
            "82" to "scrollSongListUp", "83" to "scrollSongListDown", "101" to "scrollSongListUpAndSelect", "102" to "scrollSongListDownAndSelect", "95" to "selectRandomSong",
            "109" to "startRecording", "44" to "stopRecording", "42" to "previousRecording", "43" to "nextRecording",
            "14" to "toggleRecording1", "25" to "toggleRecording2", "26" to "toggleRecording3", "27" to "toggleRecording4", "28" to "toggleRecording5",
            "54" to "toggleRecording6", "55" to "toggleRecording7", "56" to "toggleRecording8", "57" to "toggleRecording9", "58" to "toggleRecording10",
            "78" to "toggleVideo", "110" to "startVideo", "111" to "stopVideo",
            "104" to "muteTempo",
            "20" to "toggleAutoScroll", "114" to "startAutoScroll", "115" to "stopAutoScroll",
            "29" to "sendMidi1", "30" to "sendMidi2", "31" to "sendMidi3", "32" to "sendMidi4", "33" to "sendMidi5",
            "59" to "sendMidi6", "60" to "sendMidi7", "61" to "sendMidi8", "62" to "sendMidi9", "63" to "sendMidi10",
            "84" to "sendLayoutMidi1", "85" to "sendLayoutMidi2", "86" to "sendLayoutMidi3", "87" to "sendLayoutMidi4", "88" to "sendLayoutMidi5",
            "89" to "sendLayoutMidi6", "90" to "sendLayoutMidi7", "91" to "sendLayoutMidi8", "92" to "sendLayoutMidi9", "93" to "sendLayoutMidi10",
            "80" to "previousMidiPresetOrSong", "81" to "nextMidiPresetOrSong",
            "116" to "startAutomation", "117" to "stopAutomation",
            "66" to "openApp1", "67" to "openApp2", "68" to "openApp3", "69" to "openApp4", "70" to "openApp5",
            "71" to "openApp6", "72" to "openApp7", "73" to "openApp8", "74" to "openApp9", "75" to "openApp10",
            "34" to "volumeUp", "35" to "volumeDown")
        /** The MIDI input settings of the controller numbers that trigger actions. */
        val midiControllerSettings = mapOf(80 to "midiInputButton1", 81 to "midiInputButton2", 82 to "midiInputButton3", 83 to "midiInputButton4",
            64 to "midiInputDamper", 65 to "midiInputPortamento", 66 to "midiInputSostenuto", 67 to "midiInputSoft", 68 to "midiInputLegato", 69 to "midiInputHold2")
    }
}
