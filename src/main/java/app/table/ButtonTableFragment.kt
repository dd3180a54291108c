/*
 * Builds the action buttons that sit beside each row of a list screen and works out how many
 * button slots the rows need. When the base class adds a cell, addCell checks which subclass this
 * screen is, plus its settings and layout items, and builds only the buttons that apply. It stores
 * each button on the ListItem, and media buttons that are not shown directly go into a per-cell
 * more button. Before each render, layoutRows scans every cell and gives each button type in use a
 * 1-based slot. From the slot count and the sizes set in onViewCreated it computes totalHeight.
 * Lifecycle hooks pause or hide the shared recording and tempo players.
 */
package app.table

import android.os.Bundle
import android.view.View
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.buttons.AddressButton
import com.lanritor.bandhelper.buttons.AppButton
import com.lanritor.bandhelper.buttons.AutomationButton
import com.lanritor.bandhelper.buttons.DocumentButton
import com.lanritor.bandhelper.buttons.EmailButton
import com.lanritor.bandhelper.buttons.MarkerButton
import com.lanritor.bandhelper.buttons.MidiButton
import com.lanritor.bandhelper.buttons.MoreButton
import com.lanritor.bandhelper.buttons.NotesButton
import com.lanritor.bandhelper.buttons.NumberedButton
import com.lanritor.bandhelper.buttons.PhoneButton
import com.lanritor.bandhelper.buttons.PitchButton
import com.lanritor.bandhelper.buttons.ProgressButton
import com.lanritor.bandhelper.buttons.RecordingButton
import com.lanritor.bandhelper.buttons.SMSButton
import com.lanritor.bandhelper.buttons.SelectButton
import com.lanritor.bandhelper.buttons.TempoButton
import com.lanritor.bandhelper.buttons.ToggleButton
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.helpers.DocumentViewer
import com.lanritor.bandhelper.helpers.VolumeSlider
import com.lanritor.bandhelper.superclasses.ListItem
import app.screens.AppListFragment
import app.screens.ContactsFragment
import app.screens.DocumentListFragment
import app.screens.EventsFragment
import app.screens.FilesListFragment
import app.screens.FilesMenuScreen
import app.screens.GoalsScreen
import app.screens.MainMenuFragment
import app.screens.MainScreen
import app.screens.MidiPresetListFragment
import app.screens.PanelType
import app.screens.PracticeSessionsFragment
import app.screens.RecordingListFragment
import app.screens.SetListFragment
import app.screens.SetListsFragment
import app.screens.SongListFragment
import app.screens.TransactionListFragment
import app.util.LayoutUtils
import app.util.MidiPresetSender
import app.util.RecordingPlayer
import app.util.SoundPlayer
import app.util.TempoPlayer
import app.util.TextHelper

/**
 * Open base for the concrete list screens, which the code tells apart with "is" checks. It acts as
 * the delegate for the toggle, select and progress buttons it builds, but its three callbacks are
 * empty.
 */
open class ButtonTableFragment : Screen(), ToggleButton.ToggleListener, ProgressButton.ProgressButtonDelegate, SelectButton.SelectButtonDelegate {
    override fun getTableType() = "ButtonTable"
    /**
     * The shared players and viewer are passed as they are, possibly null, into the buttons built
     * in addCell. This class's own calls on them all use safe calls, so a null player skips that
     * step.
     */
    var pitchSource: SoundPlayer? = null
    var audioController: RecordingPlayer? = null
    var tempoController: TempoPlayer? = null
    var volumeSlider: VolumeSlider? = null
    var midiSource: MidiPresetSender? = null
    var documentViewer: DocumentViewer? = null
    /**
     * Master volume, last stored by applyVolume; it starts at full scale, 1f.
     */
    var volume = 1f
        private set
    /**
     * Pixel sizes set in onViewCreated, which picks them by screen kind and device. They stay 0
     * until then.
     */
    var rowHeight = 0
        private set
    var iconSize = 0
        private set
    var progressSize = 0
        private set
    var cellPadding = 0
        private set
    /**
     * The following row fields are 1-based slot indexes that layoutRows assigns to each button
     * type found in the table. A field keeps 0 until its type is first found.
     */
    var colorRow = 0
        private set
    var ratingRow = 0
        private set
    var titleShortcutRow = 0
        private set
    var favoriteRow = 0
        private set
    var moreRow = 0
        private set
    var automationRow = 0
        private set
    var recordingRow = 0
        private set
    var pitchRow = 0
        private set
    var tempoRow = 0
        private set
    var midiRow = 0
        private set
    var addressRow = 0
        private set
    var emailRow = 0
        private set
    var smsRow = 0
        private set
    var phoneRow = 0
        private set
    var documentRow = 0
        private set
    var notesRow = 0
        private set
    var appRow = 0
        private set
    /**
     * Pixel height of all occupied slots, recomputed by layoutRows on every render.
     */
    var totalHeight = 0
        private set
    /**
     * These three lists cache the color choices and run in parallel: the same index gives the id,
     * the display name and the icon name. They are filled once, by the first cell that has a
     * color.
     */
    private var sortKeys = ArrayList<String>()
    private var sortNames = ArrayList<String>()
    private var sortIcons = ArrayList<String>()

    /** Number of cells in all sections of the table. */
    val itemCount get() = tableData.sumOf { it.items.size }

    /**
     * Cancels any pending hide of the recording controls first. Unless the backgroundAudio setting
     * is truthy, it then pauses recording playback and stops the tempo player before the base
     * pause runs.
     */
    override fun onPause() {
        this.audioController?.cancelHide()
        if (!TextHelper.isTruthy(App.instance.getSetting("backgroundAudio"))) {
            this.audioController?.pausePlayback(null)
            this.tempoController?.stop(null)
        }
        super.onPause()
    }

    /**
     * Builds every button that fits this cell and screen, stores each on the ListItem, and only
     * then hands the cell to the base class. Most media types follow one pattern. A "canUse" flag
     * shows the button directly, a "potential" flag marks main-screen layouts that contain it, and
     * a showMore flag sends it into the more button when it is not shown directly. MainScreen
     * always gets one of each media button, even when the cell has no content for it.
     */
    override fun addCell(index: Int, cellData: ListItem) {
        val mainScreen = this as? MainScreen
        val setListFragment = this as? SetListFragment
        // Resolves the song this cell belongs to. The main screen uses its current song, and a
        // song list uses the cell id itself. A set list reads the leading number of the cell id as
        // an index into songIds. For example, index 4 with only 4 song ids is out of range and
        // gives null.
        val songId = if (mainScreen != null) {
             mainScreen.currentSong
        } else if (setListFragment != null) {
             val rowIndex = TextHelper.parseLeadingInt(cellData.cellId)
             if (setListFragment.songIds.size > rowIndex) setListFragment.songIds[rowIndex] else null
        } else if (this is SongListFragment) {
             cellData.cellId
        } else {
             null
        }

        // Comma-separated setting that names which optional buttons song lists show, such as
        // "documents", "midi" or "more".
        val songListButtons = TextHelper.split(App.instance.getSetting("songListButtons"), ",")
        var buttonTypes: List<String> = ArrayList()
        var documentWidth = 0
        var recordingWidth = 0
        var midiWidth = 0
        var appWidth = 0
        var markerWidth = 0
        var midiContent = 0

        // Widths for the buttons that come in multiple-button form. A set list uses its single
        // cellWidth for all of them. The main screen reads each one from the textScale of the
        // layout item with the matching name. Other screens leave them at 0.
        if (setListFragment != null) {
             buttonTypes = setListFragment.buttonTypes
             documentWidth = setListFragment.cellWidth
             recordingWidth = setListFragment.cellWidth
             midiWidth = setListFragment.cellWidth
             appWidth = setListFragment.cellWidth
             markerWidth = setListFragment.cellWidth
        } else if (mainScreen != null) {
             for (movable in mainScreen.movables) {
                 if (movable.name == "multipleDocumentButtons") {
                     documentWidth = TextHelper.parseLeadingInt(movable.textScale)
                 } else if (movable.name == "multipleRecordingButtons") {
                     recordingWidth = TextHelper.parseLeadingInt(movable.textScale)
                 } else if (movable.name == "multipleMidiButtons") {
                     midiWidth = TextHelper.parseLeadingInt(movable.textScale)
                     // Only the multiple-MIDI item also supplies a content value, which is later
                     // given to the multiple MIDI button.
                     midiContent = TextHelper.parseLeadingInt(movable.content)
                 } else if (movable.name == "multipleAppButtons") {
                     appWidth = TextHelper.parseLeadingInt(movable.textScale)
                 } else if (movable.name == "multipleMarkerButtons") {
                     markerWidth = TextHelper.parseLeadingInt(movable.textScale)
                 }
             }
        }
        val moreButtonItems = ArrayList<View>()
        var width: Int
        // Phones in an orientation other than 2 use the main view's width. Tablets and phones in
        // orientation 2 use 320 dp converted to pixels. The result is then raised to at least 320,
        // so a 300 px view counts as 320.
        if (!App.instance.mainView.isTablet() && LayoutUtils.getOrientation(requireActivity()) != 2) {
             width = App.instance.mainView.view.width
        } else {
             width = LayoutUtils.dpToPx(requireContext(), 320)
        }
        width = width.coerceAtLeast(320)

        // Automation button
        val showAutomation = !cellData.cellId.contains("-") && !cellData.cellId.contains("~")
        val hasAutomationExplicitly = this is SetListFragment && buttonTypes.contains("automationButton")
        val hasAutomationImplicitly = (this is MainScreen && this.hasItem("automationButton"))
        // The more button is wanted when the screen lists "moreButton" and does not show the
        // automation button directly.
        val showMoreExplicitly = (!hasAutomationExplicitly && this is SetListFragment && buttonTypes.contains("moreButton") || (!hasAutomationImplicitly && this is MainScreen && this.hasItem("moreButton")))
        var automationButton: AutomationButton? = null

        // Requires a song id on every screen. Apart from that, the main screen always gets the
        // button, and other screens need an allowed id plus either the explicit button or the more
        // button.
        if (songId != null && (showAutomation && (hasAutomationExplicitly || showMoreExplicitly) || this is MainScreen)) {
             val autoButton = AutomationButton(this, songId)
             // State 1 means checked and 0 unchecked. A paused automation gets the selected tint
             // and state 2, which replaces the checked state.
             autoButton.setButtonState(if (cellData.checked) 1 else 0)
             if (cellData.automationActive) {
                 autoButton.setSelectedTint()
             } else if (cellData.automationPaused) {
                 autoButton.setSelectedTint()
                 autoButton.setButtonState(2)
             }
             autoButton.cellId = cellData.cellId
             automationButton = autoButton
             if (hasAutomationExplicitly || hasAutomationImplicitly || this is SetListFragment || this is MainScreen) {
                 cellData.automationButton = autoButton
             }
             // Goes into the more button only when that route was chosen and the cell id allows
             // automation.
             if (showMoreExplicitly && showAutomation) {
                 moreButtonItems.add(autoButton)
             }
        }

        // Document button
        val hasDocument = cellData.documentName != ""
        // Song lists show a document button when itemCount is larger than the pixel width computed
        // above, or when "documents" is in the song list setting.
        val hasDocumentExplicitly = this is SetListFragment && buttonTypes.contains("documentButton")
        val hasDocumentImplicitly = (this is SongListFragment && ((itemCount > width) || (songListButtons.contains("documents"))))
        // Screens listed here always allow a document button, provided the cell names a document.
        val canUseDocument = hasDocumentExplicitly || hasDocumentImplicitly || (this is DocumentListFragment) || (this is EventsFragment) || (this is TransactionListFragment) || (this is ContactsFragment) || (this is FilesListFragment) || (this is FilesMenuScreen) || (this is MainMenuFragment)
        val hasMultipleExplicitly = this is SetListFragment && buttonTypes.contains("multipleDocumentButtons")
        val hasDocumentPotential = this is MainScreen && (this.hasItem("documentButton") || this.hasItem("documentViewer"))
        val hasMultiplePotential = this is MainScreen && (this.hasItem("multipleDocumentButtons") || this.currentLayoutRegion != PanelType.none)
        // A document button goes into the more button when no direct document button is allowed
        // and the more button is requested. The main screen's part applies only when its layout
        // has no document button or viewer.
        val showMoreExplicitly2 = (!canUseDocument && this is SongListFragment && songListButtons.contains("more") || (!canUseDocument && this is SetListFragment && buttonTypes.contains("moreButton"))) || (!canUseDocument && this is SetListFragment && buttonTypes.contains("moreButton")) || (!hasDocumentPotential && this is MainScreen && this.hasItem("moreButton"))

        // By default buttons open documents in this fragment's viewer. A set list whose view has
        // its own viewer uses that one, and allows auto-scroll only if that view contains a
        // "documentViewer" item.
        var viewer: DocumentViewer? = documentViewer
        var useAutoScroll = true
        if (setListFragment != null) {
             val setListView = setListFragment.setListView
             if (setListView != null && setListView.documentViewer != null) {
                 viewer = setListView.documentViewer
                 useAutoScroll = setListView.hasItem("documentViewer")
             }
        }
        // The "|| this is MainScreen" applies to the whole condition, so the main screen builds a
        // single document button even when documentName is empty.
        if (hasDocument && (canUseDocument || showMoreExplicitly2) || this is MainScreen) {
             val docButton = DocumentButton(this, cellData.documentName, songId, viewer, false, documentWidth)
             // Each media button built for this cell gets the same automation button reference,
             // which is null when none was built above.
             docButton.automationButton = automationButton
             docButton.allowAutoScroll = useAutoScroll
             docButton.cellId = cellData.cellId
             if (canUseDocument || hasDocumentPotential || this is SetListFragment || this is MainScreen) {
                 cellData.documentButton = docButton
             }
             if (showMoreExplicitly2 && hasDocument) {
                 moreButtonItems.add(docButton)
             }
        }
        // Builds the multiple-document variant (true). The condition reads as (hasDocument &&
        // explicit) || potential, so a main screen with a multiple-document item or any layout
        // region other than none gets one even without a document.
        if (hasDocument && hasMultipleExplicitly || hasMultiplePotential) {
             val docButton = DocumentButton(this, cellData.documentName, songId, viewer, true, documentWidth)
             docButton.automationButton = automationButton
             docButton.allowAutoScroll = useAutoScroll
             docButton.cellId = cellData.cellId
             cellData.multipleDocumentButton = docButton
        }

        // Recording button
        val hasRecording = cellData.recordingName != ""
        val hasRecordingExplicitly = this is SetListFragment && buttonTypes.contains("recordingButton")
        val hasRecordingImplicitly = (this is SongListFragment && ((itemCount > width) || (songListButtons.contains("recordings"))))
        val canUseRecording = hasRecordingExplicitly || hasRecordingImplicitly || (this is RecordingListFragment) || (this is FilesListFragment) || (this is FilesMenuScreen) || (this is MainMenuFragment)
        val hasMultipleRecordingExplicitly = this is SetListFragment && buttonTypes.contains("multipleRecordingButtons")
        val hasRecordingPotential = this is MainScreen && (this.hasItem("recordingButton") || this.hasItem("recordingControls"))
        val hasMultipleRecordingPotential = this is MainScreen && (this.hasItem("multipleRecordingButtons") || this.currentLayoutRegion != PanelType.none)
        // Same rule as for documents: use the more button only when a direct recording button is
        // not allowed, or the main screen's layout lacks recording items.
        val showMoreExplicitly3 = (!canUseRecording && this is SongListFragment && songListButtons.contains("more") || (!canUseRecording && this is SetListFragment && buttonTypes.contains("moreButton"))) || (!hasRecordingPotential && this is MainScreen && this.hasItem("moreButton"))

        // Like the document button, the main screen always gets a single recording button, tied to
        // the shared recording player and this song id.
        if (hasRecording && (canUseRecording || showMoreExplicitly3) || this is MainScreen) {
             val recButton = RecordingButton(this, cellData.recordingName, songId, audioController, false, recordingWidth)
             recButton.automationButton = automationButton
             recButton.cellId = cellData.cellId
             if (canUseRecording || hasRecordingPotential || this is SetListFragment || this is MainScreen) {
                 cellData.recordingButton = recButton
             }
             if (showMoreExplicitly3 && hasRecording) {
                 moreButtonItems.add(recButton)
             }
        }
        // Multiple-recording variant. It follows the same precedence as documents, so the
        // main-screen potential alone is enough to build it.
        if (hasRecording && hasMultipleRecordingExplicitly || hasMultipleRecordingPotential) {
             val recButton = RecordingButton(this, cellData.recordingName, songId, audioController, true, recordingWidth)
             recButton.automationButton = automationButton
             recButton.cellId = cellData.cellId
             cellData.multipleRecordingButton = recButton
        }

        // Midi button
        val hasMIDI = !(cellData.midiName == "" && cellData.midiValue == "")
        val hasMIDIExplicitly = this is SetListFragment && buttonTypes.contains("midiButton")
        val hasMIDIImplicitly = (this is SongListFragment && ((itemCount > width) || (songListButtons.contains("midi"))))
        val canUseMIDI = hasMIDIExplicitly || hasMIDIImplicitly || (this is MidiPresetListFragment)
        val hasMultipleMIDIExplicitly = this is SetListFragment && buttonTypes.contains("multipleMidiButtons")
        val hasMIDIPotential = this is MainScreen && this.hasItem("midiButton")
        val hasMultipleMIDIPotential = this is MainScreen && (this.hasItem("multipleMidiButtons") || this.currentLayoutRegion != PanelType.none)
        val showMoreExplicitly4 = (!canUseMIDI && this is SongListFragment && songListButtons.contains("more") || (!canUseMIDI && this is SetListFragment && buttonTypes.contains("moreButton"))) || (!hasMIDIPotential && this is MainScreen && this.hasItem("moreButton"))

        if (hasMIDI && (canUseMIDI || showMoreExplicitly4) || this is MainScreen) {
             val midiButton = MidiButton(this, cellData.midiName, cellData.midiValue, midiSource, false, midiWidth)
             midiButton.automationButton = automationButton
             midiButton.cellId = cellData.cellId
             if (canUseMIDI || hasMIDIPotential || this is SetListFragment || this is MainScreen) {
                 cellData.midiButton = midiButton
             }
             if (showMoreExplicitly4 && hasMIDI) {
                 moreButtonItems.add(midiButton)
             }
        }
        // Multiple-MIDI variant. Only this one gets the content value read from the main screen's
        // layout item; elsewhere that value stays 0.
        if (hasMIDI && hasMultipleMIDIExplicitly || hasMultipleMIDIPotential) {
             val midiButton = MidiButton(this, cellData.midiName, cellData.midiValue, midiSource, true, midiWidth)
             midiButton.automationButton = automationButton
             midiButton.cellId = cellData.cellId
             midiButton.multipleButtonsContent = midiContent
             cellData.multipleMidiButton = midiButton
        }

        // Marker button
        val canUseMarker = this is SetListFragment && buttonTypes.contains("markerButton")
        val hasMultipleMarkerExplicitly = this is SetListFragment && buttonTypes.contains("multipleMarkerButtons")
        val hasMarkerPotential = this is MainScreen && this.hasItem("markerButton")
        val hasMultipleMarkerPotential = this is MainScreen && (this.hasItem("multipleMarkerButtons") || this.currentLayoutRegion != PanelType.none)

        // Markers act on the chosen document viewer, not on a document name. The main screen
        // builds one whether or not the cell has a document.
        if (hasDocument && canUseMarker || this is MainScreen) {
             val markerButton = MarkerButton(this, viewer, false, markerWidth)
             markerButton.automationButton = automationButton
             markerButton.cellId = cellData.cellId
             if (canUseMarker || hasMarkerPotential || this is SetListFragment || this is MainScreen) {
                 cellData.markerButton = markerButton
             }
        }
        if (hasDocument && hasMultipleMarkerExplicitly || hasMultipleMarkerPotential) {
             val markerButton = MarkerButton(this, viewer, true, markerWidth)
             markerButton.automationButton = automationButton
             markerButton.cellId = cellData.cellId
             cellData.multipleMarkerButton = markerButton
        }

        // Notes button
        val hasNotes = cellData.notes != ""
        // Notes are allowed on set lists that ask for them, on song lists by the same width or
        // setting rule, and always on the other screens listed.
        val canUseNotes = (this is SetListFragment && buttonTypes.contains("notesButton")) || (this is SongListFragment && ((itemCount > width) || (songListButtons.contains("notes")))) || (this is SetListsFragment) || (this is ContactsFragment) || (this is EventsFragment) || (this is TransactionListFragment) || (this is PracticeSessionsFragment) || (this is GoalsScreen)
        val hasNotesPotential = this is MainScreen && this.hasItem("notesButton")
        val showMoreExplicitly5 = (!canUseNotes && this is SongListFragment && songListButtons.contains("more") || (!canUseNotes && this is SetListFragment && buttonTypes.contains("moreButton"))) || (!hasNotesPotential && this is MainScreen && this.hasItem("moreButton"))

        if (hasNotes && (canUseNotes || showMoreExplicitly5) || this is MainScreen) {
             val notesButton = NotesButton(this, false, cellData.notes)
             notesButton.automationButton = automationButton
             notesButton.cellId = cellData.cellId
             if (canUseNotes || hasNotesPotential || this is SetListFragment || this is MainScreen) {
                 cellData.notesButton = notesButton
             }
             if (showMoreExplicitly5 && hasNotes) {
                 moreButtonItems.add(notesButton)
             }
        }

        // Phone button
        if (cellData.phone != "") {
             val phoneButton = PhoneButton(this, cellData.phone)
             phoneButton.cellId = cellData.cellId
             cellData.phoneButton = phoneButton
        }

        // SMS button
        if (cellData.sms != "") {
             val smsButton = SMSButton(this, cellData.sms)
             smsButton.cellId = cellData.cellId
             cellData.smsButton = smsButton
        }

        // Email button
        if (cellData.email != "") {
             val emailButton = EmailButton(this, cellData.email)
             emailButton.cellId = cellData.cellId
             cellData.emailButton = emailButton
        }

        // Address button
        if (cellData.address != "") {
             val addressButton = AddressButton(this, cellData.address)
             addressButton.cellId = cellData.cellId
             cellData.addressButton = addressButton
        }

        // App button
        if (this is AppListFragment || this is MainScreen) {
             val appButton = AppButton(this, false, appWidth, if (this is MainScreen) null else arrayListOf(cellData.cellId))
             appButton.cellId = cellData.cellId
             cellData.appButton = appButton
        }

        // Tempo button
        val tempo = TextHelper.parseLeadingDouble(cellData.tempo)
        val hasTempo = tempo > 0.0
        val canUseTempo = (this is SetListFragment && buttonTypes.contains("tempoButton")) || (this is SongListFragment && ((itemCount > width) || (songListButtons.contains("tempo"))))
        val hasTempoPotential = this is MainScreen && this.hasItem("tempoButton")
        val showMoreExplicitly6 = (!canUseTempo && this is SongListFragment && songListButtons.contains("more") || (!canUseTempo && this is SetListFragment && buttonTypes.contains("moreButton"))) || (!hasTempoPotential && this is MainScreen && this.hasItem("moreButton"))

        if (hasTempo && (canUseTempo || showMoreExplicitly6) || this is MainScreen) {
             val vol = TextHelper.parseLeadingInt(cellData.volume)
             // Gets the parsed tempo, the time signature, an empty string and the parsed song
             // duration, and shares the tempo player.
             val tempoButton = TempoButton(this, tempo, cellData.timeSignature, "", TextHelper.parseLeadingInt(cellData.songDuration), tempoController)
             tempoButton.automationButton = automationButton
             tempoButton.cellId = cellData.cellId
             if (canUseTempo || hasTempoPotential || this is SetListFragment || this is MainScreen) {
                 cellData.tempoButton = tempoButton
             }
             if (showMoreExplicitly6 && hasTempo) {
                 moreButtonItems.add(tempoButton)
             }
        }

        // Pitch button
        val hasPitch = cellData.pitch != "" && cellData.pitch != "0"
        val hasPitchExplicitly = this is SetListFragment && buttonTypes.contains("pitchButton")
        val hasPitchImplicitly = (this is SongListFragment && ((itemCount > width) || (songListButtons.contains("pitch"))))
        val hasPitchPotential = this is MainScreen && this.hasItem("pitchButton")
        // Pitch has no "canUse" value; the explicit and implicit flags play that role in each
        // check below.
        val showMoreExplicitly7 = (!(hasPitchExplicitly || hasPitchImplicitly) && this is SongListFragment && songListButtons.contains("more") || (!(hasPitchExplicitly || hasPitchImplicitly) && this is SetListFragment && buttonTypes.contains("moreButton"))) || (!hasPitchPotential && this is MainScreen && this.hasItem("moreButton"))

        if (hasPitch && (hasPitchExplicitly || hasPitchImplicitly || showMoreExplicitly7) || this is MainScreen) {
             val pitchButton = PitchButton(this, cellData.pitch, pitchSource)
             pitchButton.automationButton = automationButton
             pitchButton.cellId = cellData.cellId
             if (hasPitchExplicitly || hasPitchImplicitly || hasPitchPotential || this is SetListFragment || this is MainScreen) {
                 cellData.pitchButton = pitchButton
             }
             if (showMoreExplicitly7 && hasPitch) {
                 moreButtonItems.add(pitchButton)
             }
        }

        // More button
        if (moreButtonItems.size > 0 || this is MainScreen) {
             val moreButton = MoreButton(this, moreButtonItems)
             moreButton.cellId = cellData.cellId
             cellData.moreButton = moreButton
        }

        // Favorite button
        if (cellData.favorite > -1) {
             val favoriteButton = ToggleButton(this, "favorite", R.drawable.ic_favorite_selected, R.drawable.ic_favorite_unselected, cellData.favorite == 1)
             favoriteButton.cellId = cellData.cellId
             favoriteButton.delegate = this
             cellData.favoriteButton = favoriteButton
        }

        // Title shortcut button
        if (cellData.titleShortcut > -1) {
             // Title shortcut toggle. It is shown as selected (first drawable) when the value is
             // 1, and this fragment receives its toggle events.
             val titleShortcutButton = ToggleButton(this, "titleShortcut", R.drawable.ic_select_dropdown, R.drawable.ic_select_checkmark, cellData.titleShortcut == 1)
             titleShortcutButton.cellId = cellData.cellId
             titleShortcutButton.delegate = this
             cellData.titleShortcutButton = titleShortcutButton
        }

        // Color button
        if (cellData.color > -1) {
             // Runs only while the cache is empty. It loads the text color ids in sort order and
             // drops ids "11" and "10". It then adds a "0" entry named NONE at the front, so index
             // 0 always means no color.
             if (sortKeys.isEmpty()) {
                 val textColorsTableName = BandDataStore.TableName.textColors
                 sortKeys = App.instance.database.listIds(textColorsTableName, "sortOrder", false, false)
                 sortKeys.remove("11")
                 sortKeys.remove("10")
                 sortNames.clear()
                 sortIcons.clear()
                 for (id in sortKeys) {
                     sortNames.add(App.instance.database.getRecordField(textColorsTableName, id, "name"))
                     sortIcons.add("icon_color_" + App.instance.database.getRecordField(textColorsTableName, id, "cssName"))
                 }
                 sortKeys.add(0, "0")
                 sortNames.add(0, requireContext().getString(R.string.NONE))
                 sortIcons.add(0, "icon_color_none")
             }
             // Finds the cell's color id in the cached list. An unknown id falls back to index 0,
             // so a stored color 11 (removed above) shows as none.
             val index = if (sortKeys.contains(cellData.color.toString())) sortKeys.indexOf(cellData.color.toString()) else 0
             val colorButton = SelectButton(this, "color", requireContext().getText(R.string.COLOR) as String, sortKeys, sortNames, sortIcons, index)
             colorButton.cellId = cellData.cellId
             colorButton.delegate = this
             cellData.colorButton = colorButton
        }

        // Rating button
        if (cellData.rating > -1) {
             // The option values 0 to 5 sit at the indexes of the same number, so the rating
             // itself is passed as the selected index. A rating of 3 selects "3".
             val options = listOf("0", "1", "2", "3", "4", "5")
             val names = listOf(requireContext().getString(R.string.NONE), "1", "2", "3", "4", "5")
             val icons = listOf("icon_rating_none", "icon_rating_1", "icon_rating_2", "icon_rating_3", "icon_rating_4", "icon_rating_5")
             val ratingButton = SelectButton(this, "rating", requireContext().getText(R.string.RATING) as String, options, names, icons, cellData.rating)
             ratingButton.cellId = cellData.cellId
             ratingButton.delegate = this
             cellData.ratingButton = ratingButton
        }

        // Number button
        if (cellData.numbered > -1) {
             // Uses progressSize from onViewCreated; a cell added before that runs gets size 0.
             // The completed flag is copied from the cell.
             val numberedButton = NumberedButton(this, cellData.numbered, progressSize)
             numberedButton.cellId = cellData.cellId
             numberedButton.completed = cellData.completed
             cellData.numberedButton = numberedButton
        }

        // Progress button
        if (cellData.progress > -1) {
             // Progress button with the same size; this fragment is its delegate for progress
             // advances.
             val progressButton = ProgressButton(this, cellData.progress, progressSize)
             progressButton.cellId = cellData.cellId
             progressButton.delegate = this
             cellData.progressButton = progressButton
        }

        // Runs last so the cell the base class receives already carries all its buttons.
        super.addCell(index, cellData)
    }

    /**
     * If recording playback is still going, the controls are scheduled to hide. Otherwise they are
     * only refreshed. The base stop runs afterwards.
     */
    override fun onStop() {
        if (audioController != null) {
             if (audioController?.isPlaying() == true) {
                 audioController?.scheduleHide()
             } else {
                 audioController?.updateControls()
             }
        }
        super.onStop()
    }

    /**
     * Set lists get larger rows, icons and padding on tablets than on phones. All other screens
     * use fixed sizes with no cell padding. These values feed the button sizes in addCell and
     * totalHeight in layoutRows.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (this is SetListFragment) {
            if (App.instance.mainView.isTablet()) {
                rowHeight = LayoutUtils.doubleDpToPx(requireContext(), 55.2)
                iconSize = LayoutUtils.dpToPx(requireContext(), 48)
                progressSize = LayoutUtils.dpToPx(requireContext(), 36)
                cellPadding = LayoutUtils.dpToPx(requireContext(), 16)
            } else {
                rowHeight = LayoutUtils.doubleDpToPx(requireContext(), 41.4)
                iconSize = LayoutUtils.dpToPx(requireContext(), 36)
                progressSize = LayoutUtils.dpToPx(requireContext(), 20)
                cellPadding = LayoutUtils.dpToPx(requireContext(), 12)
            }
        } else {
            rowHeight = LayoutUtils.dpToPx(requireContext(), 42)
            cellPadding = LayoutUtils.dpToPx(requireContext(), 0)
            iconSize = LayoutUtils.dpToPx(requireContext(), 48)
            progressSize = LayoutUtils.dpToPx(requireContext(), 32)
        }
    }

    /**
     * Stores the master volume and applies it, scaled per source, to the recording, tempo
     * and pitch players and to the document viewer's audio.
     */
    fun applyVolume(vol: Float, recordingVol: Float, tempoVol: Float, pitchVol: Float, videoVol: Float) {
        // Each player gets the master volume times its own factor. For example, vol 0.5 with
        // tempoVol 0.8 sets the tempo player to 0.4. The stored volume is also kept for later
        // reads.
        volume = vol
        audioController?.setVolumeScaleValue(volume * recordingVol)
        tempoController?.volume = volume * tempoVol
        pitchSource?.setVolume(volume * pitchVol)

        // Apply volume to the document viewer's audio
        documentViewer?.setAudioVolume(volume * videoVol)
    }

    /**
     * Flags which button types occur anywhere in the table, then numbers them in a fixed order.
     * That order is color, rating, title shortcut, favorite, more, automation, recording, pitch,
     * tempo, MIDI, address, email, SMS, phone, document, notes, app. Types that are absent take no
     * slot. Multiple-button variants, markers, and number and progress buttons are not counted.
     */
    fun layoutRows() {
        val rowCount = sectionCount
        var hasMoreRow = false
        var hasAutomationRow = false
        var hasRecordingRow = false
        var hasTempoRow = false
        var hasPitchRow = false
        var hasMidiRow = false
        var hasAddressRow = false
        var hasEmailRow = false
        var hasSmsRow = false
        var hasPhoneRow = false
        var hasDocumentRow = false
        var hasNotesRow = false
        var hasAppRow = false
        var hasRatingRow = false
        var hasColorRow = false
        var hasTitleShortcutRow = false
        var hasFavoriteRow = false

        if (rowCount > 0) {
            for (section in 0 until rowCount) {
                // Stops early if sectionCount reports more sections than tableData holds, so
                // indexing stays in range.
                if (tableData.size - 1 < section) {
                    break
                }
                val sectionObj: SectionData = tableData[section]
                val itemCount = sectionObj.items.size
                if (itemCount > 0) {
                    for (row in 0 until itemCount) {
                        val cellObj: ListItem = sectionObj.items[row]
                        val moreButtonObj = cellObj.moreButton

                        // A button counts if it is shown directly, not linked into the more button
                        val recordingButtonObj = cellObj.recordingButton
                        if (recordingButtonObj != null) {
                            if (moreButtonObj != null) {
                                if (!moreButtonObj.linkedButtons.contains(recordingButtonObj)) {
                                    hasRecordingRow = true
                                }
                            } else {
                                hasRecordingRow = true
                            }
                        }

                        val pitchButtonObj = cellObj.pitchButton
                        if (pitchButtonObj != null) {
                            if (moreButtonObj != null) {
                                if (!moreButtonObj.linkedButtons.contains(pitchButtonObj)) {
                                    hasPitchRow = true
                                }
                            } else {
                                hasPitchRow = true
                            }
                        }

                        val tempoButtonObj = cellObj.tempoButton
                        if (tempoButtonObj != null) {
                            if (moreButtonObj != null) {
                                if (!moreButtonObj.linkedButtons.contains(tempoButtonObj)) {
                                    hasTempoRow = true
                                }
                            } else {
                                hasTempoRow = true
                            }
                        }

                        val midiButtonObj = cellObj.midiButton
                        if (midiButtonObj != null) {
                            if (moreButtonObj != null) {
                                if (!moreButtonObj.linkedButtons.contains(midiButtonObj)) {
                                    hasMidiRow = true
                                }
                            } else {
                                hasMidiRow = true
                            }
                        }

                        val documentButtonObj = cellObj.documentButton
                        if (documentButtonObj != null) {
                            if (moreButtonObj != null) {
                                if (!moreButtonObj.linkedButtons.contains(documentButtonObj)) {
                                    hasDocumentRow = true
                                }
                            } else {
                                hasDocumentRow = true
                            }
                        }

                        val notesButtonObj = cellObj.notesButton
                        if (notesButtonObj != null) {
                            if (moreButtonObj != null) {
                                if (!moreButtonObj.linkedButtons.contains(notesButtonObj)) {
                                    hasNotesRow = true
                                }
                            } else {
                                hasNotesRow = true
                            }
                        }

                        // addCell never routes these buttons into the more button, so having one
                        // is enough to claim a slot.
                        if (cellObj.addressButton != null) {
                            hasAddressRow = true
                        }
                        if (cellObj.appButton != null) {
                            hasAppRow = true
                        }
                        if (cellObj.emailButton != null) {
                            hasEmailRow = true
                        }
                        if (cellObj.smsButton != null) {
                            hasSmsRow = true
                        }
                        if (cellObj.phoneButton != null) {
                            hasPhoneRow = true
                        }

                        val automationButtonObj = cellObj.automationButton
                        if (automationButtonObj != null) {
                            if (moreButtonObj != null) {
                                if (!moreButtonObj.linkedButtons.contains(automationButtonObj)) {
                                    hasAutomationRow = true
                                }
                            } else {
                                hasAutomationRow = true
                            }
                        }

                        if (cellObj.moreButton != null) {
                            hasMoreRow = true
                        }
                        if (cellObj.favoriteButton != null) {
                            hasFavoriteRow = true
                        }
                        if (cellObj.titleShortcutButton != null) {
                            hasTitleShortcutRow = true
                        }
                        if (cellObj.ratingButton != null) {
                            hasRatingRow = true
                        }
                        if (cellObj.colorButton != null) {
                            hasColorRow = true
                        }
                    }
                }
            }
        }

        val filesListFragment = this as? FilesListFragment
        val isFileScreen = (filesListFragment != null) || (this is FilesMenuScreen) || (this is MainMenuFragment)
        val mainMenuFragment = this as? MainMenuFragment

        // Number each button type in use, starting at 1
        var currentRow = 1
        // Color, when present, is always slot 1.
        if (hasColorRow) {
            colorRow = 1
            currentRow = 2
        }
        if (hasRatingRow) {
            ratingRow = currentRow
            currentRow++
        }
        if (hasTitleShortcutRow) {
            titleShortcutRow = currentRow
            currentRow++
        }
        if (hasFavoriteRow) {
            favoriteRow = currentRow
            currentRow++
        }
        if (hasMoreRow) {
            moreRow = currentRow
            currentRow++
        }
        if (hasAutomationRow) {
            automationRow = currentRow
            currentRow++
        }
        if (hasRecordingRow) {
            recordingRow = currentRow
            // On the main menu the recording slot does not advance the counter, so the next type
            // present shares it. With recording at slot 2 and a pitch button also present, pitch
            // is slot 2 as well.
            if (mainMenuFragment == null) {
                currentRow++
            }
        }
        if (hasPitchRow) {
            pitchRow = currentRow
            currentRow++
        }
        if (hasTempoRow) {
            tempoRow = currentRow
            currentRow++
        }
        if (hasMidiRow) {
            midiRow = currentRow
            currentRow++
        }
        if (hasAddressRow) {
            addressRow = currentRow
            currentRow++
        }
        if (hasEmailRow) {
            emailRow = currentRow
            currentRow++
        }
        if (hasSmsRow) {
            smsRow = currentRow
            currentRow++
        }
        if (hasPhoneRow) {
            phoneRow = currentRow
            currentRow++
        }
        if (hasDocumentRow) {
            // File screens put the document button in the recording button's place
            if (isFileScreen && hasRecordingRow) {
                documentRow = recordingRow
            } else {
                documentRow = currentRow
                currentRow++
            }
        }
        if (hasNotesRow) {
            notesRow = currentRow
            currentRow++
        }
        if (hasAppRow) {
            appRow = currentRow
            currentRow++
        }
        // Counts only slots actually taken. With three slots, rowHeight 84 and padding 12,
        // totalHeight is 96 × 3 = 288. An empty table gives 0.
        totalHeight = (rowHeight + cellPadding) * (currentRow - 1)
    }

    /**
     * Recomputes the slots before every base render, so the base sees indexes and a height that
     * match the current cells.
     */
    override fun renderTable(isVisible: Boolean) {
        layoutRows()
        super.renderTable(isVisible)
    }

    /**
     * These callbacks do nothing here. Since they are overrides in an open class, subclasses may
     * override them again.
     */
    override fun onToggled(button: ToggleButton) {
    }

    override fun onOptionSelected(button: SelectButton) {
    }

    override fun onProgressAdvanced(button: ProgressButton) {
    }
}
