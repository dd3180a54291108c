package com.lanritor.bandhelper

import android.annotation.TargetApi
import android.app.PendingIntent
import android.app.backup.BackupManager
import android.content.Context
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.media.midi.MidiDevice
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiManager
import android.media.midi.MidiReceiver
import android.os.Build
import android.os.Handler
import android.support.multidex.MultiDexApplication
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.view.ViewGroup
import android.widget.ProgressBar

import app.base.ImportPickerFragment

import app.screens.BluetoothScreen
import app.screens.LiveSharingScreen
import app.screens.MainScreen
import app.screens.MidiScreen

import app.util.PeerLinker
import app.util.SyncManager
import app.util.TextHelper

import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.helpers.ChordFormat
import com.lanritor.bandhelper.helpers.DocumentViewer
import com.lanritor.bandhelper.helpers.DocumentViewerExtras
import com.lanritor.bandhelper.helpers.UtilityToolbar
import com.lanritor.bandhelper.helpers.VirtualMidiService
import com.lanritor.bandhelper.superclasses.MainView

import de.humatic.nmj.NMJSystemListener
import de.humatic.nmj.NetworkMidiInput
import de.humatic.nmj.NetworkMidiListener
import de.humatic.nmj.NetworkMidiOutput
import de.humatic.nmj.NetworkMidiSystem

import io.flic.lib.f_2

import popups.ActionEditorPopup
import java.text.NumberFormat
import java.util.Locale
import java.util.regex.Pattern

/**
 * App receives network MIDI, MIDI system events and service connection callbacks all on the one
 * application object.
 */
class App : MultiDexApplication(), NetworkMidiListener, NMJSystemListener, ServiceConnection {

    interface ActionListener {
        fun onMidiMessage(values: ArrayList<Int>, port: String)

        /**
         * The default implementations return false, meaning the event was not handled, so a
         * listener only needs to override the callbacks it cares about.
         */
        fun onButtonEvent(buttonId: String, message: String): Boolean = false

        fun onCommand(code: Int): Boolean = false
    }

    @TargetApi(23)
    inner class MidiPortReceiver(val portName: String?) : MidiReceiver() {

        override fun onSend(data: ByteArray, offset: Int, count: Int, timestamp: Long) {
            // copyOfRange takes an exclusive end index, so the slice is offset until offset +
            // count. The copy is needed because the buffer passed to onSend can be reused after
            // the call returns, but the bytes are processed later on the activity thread.
            val bytes = data.copyOfRange(offset, count + offset)
            // MIDI callbacks arrive on a framework thread. Processing is posted to the activity
            // thread so that listeners and screens are only touched there. A null port name
            // becomes "".
            runOnActivityThread(mainView, Runnable { processMidiInput(portName ?: "", bytes, timestamp) })
        }
    }

    companion object {
        private val settingKeys: List<String> = listOf(
            "active",
            "editAccess",
            "financePersonalOnly",
            "schedulePersonalOnly",
            "contactsEventsOnly",
            "notificationTypes",
            "helpTipsShown",
            "documentSize",
            "germanChordNames",
            "pasteTextFormatting",
            "saveAddedSongs",
            "weekStartDay",
            "negativeFormat",
            "lyricsFont",
            "chordsColor",
            "bracketedChords",
            "timeDuringBreaks",
            "timeDuringPauses",
            "timeBetweenSongs",
            "songDuration",
            "setColumns",
            "numberSongs",
            "setNumbering",
            "shareProjectName",
            "shareNotes",
            "shareDateUpdated",
            "sharePageNumbers",
            "shareTableOfContents",
            "setsPerPage",
            "shareSetListFields",
            "shareSongsFields",
            "shareSetListTextScale",
            "shareSongsTextScale",
            "shareAutoFit",
            "shareBracketedChords",
            "shareSongsBreaks",
            "shareSongsPauses",
            "shareFieldLabels",
            "textColors",
            "printSize",
            "printOrientation",
            "emailFormat",
            "sendMidiPresetsTogether",
            "sendMidiTogetherDelay",
            "sendMidiOrder",
            "sendMidiDelay",
            "autoScrollCalculation",
            "autoScrollRecalculates",
            "personalSyncColor",
            "personalSyncPitch",
            "personalSyncLyrics",
            "personalSyncLyricsFontSize",
            "personalSyncChords",
            "personalSyncChordsFontSize",
            "personalSyncNotes",
            "personalSyncNotesFontSize",
            "personalSyncDocumentZoomPositions",
            "personalSyncDocumentAnnotations",
            "personalSyncMidi",
            "personalSyncAutomation"
        )

        lateinit var context: Context

        lateinit var instance: App
    }

    public var bandName: String = "BandHelper"
    private var platform: String = "Android"
    private var distributor: Distributor = Distributor.google
    lateinit var appData: SharedPreferences
    lateinit var database: BandDataStore
    lateinit var backupManager: BackupManager
    lateinit var peerLinker: PeerLinker
    lateinit var syncManager: SyncManager
    lateinit var mainView: MainView
    lateinit var mainFragment: ImportPickerFragment
    lateinit var detailFragment: ImportPickerFragment
    lateinit var toolbar: UtilityToolbar
    private var liveSharingScreen: LiveSharingScreen? = null
    private var fragmentStack = ArrayList<ImportPickerFragment>()
    private var accountId: String = ""
    private var localPreferences: SharedPreferences? = null
    private var localPreferencesEditor: SharedPreferences.Editor? = null
    private var currentProject: String = ""
    private var currentUser: String = ""
    private var currentLabel: String = ""
    private var suppressNotifications = false

    lateinit var chordLabels: List<String>
    lateinit var channelLabels: List<String>
    lateinit var documentViewerContentLabels: List<String>
    lateinit var noteLabels: List<String>
    lateinit var lyricsSpacingLabels: List<String>
    lateinit var drumLabels: List<String>
    lateinit var bassLabels: List<String>
    lateinit var controlLabels: List<String>
    lateinit var bankLabels: List<String>
    lateinit var midiButtonStyleLabels: List<String>
    lateinit var filterLogicLabels: List<String>
    lateinit var lyricsModeNames: List<String>
    lateinit var bandLabels: List<String>
    lateinit var annotationLabels: List<String>
    lateinit var displayLabels: List<String>
    lateinit var eventNames: List<String>
    lateinit var colorThemeLabels: List<String>
    lateinit var printSizeLabels: List<String>
    lateinit var documentPresentationLabels: List<String>
    lateinit var emailFormatLabels: List<String>
    lateinit var alignmentDirectionLabels: List<String>
    lateinit var autoScrollCalculationLabels: List<String>
    lateinit var bracketedChordsLabels: List<String>
    lateinit var documentSizeLabels: List<String>
    lateinit var externalDisplayPaginationLabels: List<String>
    lateinit var pitchLabels: List<String>

    lateinit var defaultTypeface: Typeface
    lateinit var typeface: Typeface
    lateinit var fontTypeface: Typeface

    private var blueColor = -14846277
    private var lightBlueColor = -12604939
    private var orangeColor = -27874
    private var greenColor = -8730301
    private var yellowColor = -1459152
    private var limeColor = -3809280
    private var tealColor = -16733795
    private var pinkColor = -2878374
    private var purpleColor = -10394894
    private var redColor = -959964

    private var backgroundColor = 0
    private var foregroundColor = 0
    private var textColor = 0
    private var secondaryTextColor = 0
    private var headerBackgroundColor = 0
    private var headerTextColor = 0
    private var rowBackgroundColor = 0
    private var alternateRowBackgroundColor = 0
    private var selectedRowBackgroundColor = 0
    private var selectedTextColor = 0
    private var separatorColor = 0
    private var buttonBackgroundColor = 0
    private var buttonTextColor = 0
    private var toolbarBackgroundColor = 0
    private var toolbarTextColor = 0
    private var tabBackgroundColor = 0
    private var tabTextColor = 0
    private var selectedTabColor = 0
    private var linkColor = 0
    private var placeholderTextColor = 0
    private var disabledTextColor = 0
    private var inputBackgroundColor = 0
    private var inputTextColor = 0
    private var inputBorderColor = 0
    private var menuBackgroundColor = 0
    private var menuTextColor = 0
    private var dialogBackgroundColor = 0
    private var dialogTextColor = 0
    private var progressColor = 0
    private var badgeColor = 0
    private var iconColor = 0
    private var shadowColor = 0
    private var backgroundImage: BitmapDrawable? = null
    private var darkBackgroundColor = 0
    private var darkTextColor = 0
    private var darkRowBackgroundColor = 0
    private var darkSeparatorColor = 0
    private var darkBackgroundImage: BitmapDrawable? = null
    private var textureTextColor = 0
    private var textureBackgroundImage: BitmapDrawable? = null
    private var chordColor = 0
    private var lyricsColor = 0
    private var grayColor = -8355712

    private var midiSystem: NetworkMidiSystem? = null
    private var networkInputs = ArrayList<NetworkMidiInput>()
    private var networkOutputs = ArrayList<NetworkMidiOutput>()
    private var midiInitialized = false
    private var midiManager: MidiManager? = null
    private var midiInputPortList = ArrayList<HashMap<String, Any>>()
    private var midiOutputPortList = ArrayList<HashMap<String, Any>>()
    private var virtualMidiService: VirtualMidiService? = null
    private var midiPortReceiver: MidiPortReceiver? = null
    private var consoleLog = ArrayList<String>()
    var midiScreen: MidiScreen? = null
        private set
    private var listener: ActionListener? = null
    private var flicManager: f_2? = null
    private var midiConfig: ActionEditorPopup? = null
    private var midiConfigOpen = false
    private var accountNames = ArrayList<String>()
    private var secondListener: ActionListener? = null
    private var songNames = ArrayList<String>()
    lateinit var numberFormat: NumberFormat
    var pollIntervalMs = 250
        private set
    private var lastActiveTimeMs = 0L
    private var currentFragment: ImportPickerFragment? = null
    private var currentSongName: String? = null
    private var currentSetListName: String? = null
    private var debugEnabled = false
    lateinit var handler: Handler
    private var progressBar: ProgressBar? = null
    private var skipMenuBar = false
    private var contentView: ViewGroup? = null
    private var pageCount = 0
    private var pendingIntent: PendingIntent? = null
    private var pendingRunnable: Runnable? = null
    private var pendingCount = 0
    private var pendingMidiInput = ""
    private var pendingMidiPort = ""

    private fun openPageDeferred(page: String, id: String) {
        openPage(page, id, false)
    }

    private fun onFlicManagerReady(manager: f_2?) {
        setFlicManager(manager)
        addFlicTriggers()
    }

    private fun runRefreshOverlay() {
        refreshOverlay()
    }

    private fun notifyButtonEvent(buttonId: String, message: String) {
        getSecondListener()?.onButtonEvent(buttonId, message)
    }

    private fun runConfigureMidiPorts() {
        configureMidiPorts()
    }

    private fun forwardMidiInput(port: String?, data: ByteArray, timestamp: Long) {
        processMidiInput(port ?: "", data, timestamp)
    }

    private fun notifyMidiMessage(values: ArrayList<Int>, port: String) {
        getListener()?.onMidiMessage(values, port)
    }

    private fun addMidiDevicePorts(device: MidiDevice?) {
        // The android.media.midi device APIs only exist from API 23, so older versions return at
        // once.
        if (Build.VERSION.SDK_INT < 23) {
            return
        }
        if (device == null) {
            logRepeatedMessage("addMidiPorts", "could not open device", false)
        } else {
            // The display name falls back from "name" to "product" to "unknown". A device named
            // after this app is shown as "virtual MIDI", since it is the app's own virtual port.
            var deviceName: String? = device.info.properties.getString("name")
            if (deviceName == null) {
                deviceName = device.info.properties.getString("product")
            }
            if (deviceName == bandName) {
                deviceName = "virtual MIDI"
            }
            if (deviceName == null) {
                deviceName = "unknown"
            }
            logRepeatedMessage("addMidiPorts", "adding ports for " + deviceName, true)
            // The serial number is read here, but its value is not used.
            device.info.properties.getString("serial_number")
            val ports = device.info.ports
            for (portInfo in ports) {
                val type = portInfo.type
                val name = portInfo.name
                val portNumber = portInfo.portNumber
                var label: String
                // The port name is appended only when it adds something: an empty port name, or
                // one equal to the device name, leaves just the device label.
                if (name != "" && name != deviceName) {
                    label = deviceName + " - " + name
                } else {
                    label = deviceName
                }
                // When a device has more than two ports, the port number is added so that ports
                // sharing a name can still be told apart. A device with one input and one output
                // keeps its plain label.
                if (ports.size > 2) {
                    label = label + " (" + portNumber + ")"
                }
                // a device's output port delivers MIDI input to the app
                if (type == MidiDeviceInfo.PortInfo.TYPE_OUTPUT) {
                    val port = device.openOutputPort(portNumber)
                    if (port != null) {
                        if (name == bandName) {
                            logRepeatedMessage("addMidiPorts", "added port " + label + " for output", true)
                        } else {
                            // The receiver is tagged with the device name, not the port label, so
                            // incoming messages report the device as their source port.
                            val receiver = MidiPortReceiver(deviceName)
                            port.connect(receiver)
                            val map = HashMap<String, Any>()
                            map["name"] = label
                            map["port"] = port
                            map["receiver"] = receiver
                            getPresetList().add(map)
                            logRepeatedMessage("addMidiPorts", "added port " + label + " for input", true)
                        }
                        // The flags appear to match the portsChanged and statusChanged parameters
                        // of the refresh methods, asking only for the port list to be refreshed.
                        runOnMainView(true, false)
                    } else {
                        logRepeatedMessage("addMidiPorts", "error adding port " + label + " for input", true)
                    }
                }
                // a device's input port receives MIDI output from the app
                if (type == MidiDeviceInfo.PortInfo.TYPE_INPUT) {
                    val port = device.openInputPort(portNumber)
                    if (port != null) {
                        // As with output ports, the app's own virtual input is skipped, so the app
                        // never sends MIDI back into itself.
                        if (name == bandName) {
                            logRepeatedMessage("addMidiPorts", "added port " + label + " for input", true)
                        } else {
                            val map = HashMap<String, Any>()
                            map["name"] = label
                            map["port"] = port
                            // Only the port is stored here, with no receiver entry, because the
                            // app writes to input ports and does not listen on them.
                            getSongList().add(map)
                            logRepeatedMessage("addMidiPorts", "added port " + label + " for output", true)
                        }
                        runOnMainView(true, false)
                    } else {
                        logRepeatedMessage("addMidiPorts", "error adding port " + label + " for output", true)
                    }
                }
            }
        }
    }

    private fun refreshBluetoothScreen(portsChanged: Boolean, statusChanged: Boolean) {
        if (portsChanged) {
            (getCurrentFragment() as? BluetoothScreen)?.refreshMidiPorts()
        }
        if (statusChanged) {
            (getCurrentFragment() as? BluetoothScreen)?.refreshMidiStatus()
        }
    }

    private fun refreshMidiScreen(portsChanged: Boolean, statusChanged: Boolean) {
        if (portsChanged) {
            midiScreen?.refreshMidiPorts()
        }
        if (statusChanged) {
            midiScreen?.refreshMidiStatus()
        }
    }

    private fun refreshMainScreen(portsChanged: Boolean, statusChanged: Boolean) {
        if (portsChanged) {
            (getCurrentFragment() as? MainScreen)?.refreshMidiPorts()
        }
        if (statusChanged) {
            (getCurrentFragment() as? MainScreen)?.refreshMidiStatus()
        }
    }

    fun formatText(formatting: ArrayList<ChordFormat>, text: String): Spannable {
        val ssb = SpannableStringBuilder(text)
        return applyFormatting(formatting, ssb, false)
    }

    fun createDocumentViewer(fragment: ImportPickerFragment): DocumentViewer {
        // DocumentViewerExtras is only created on API 23 and above. Older versions get the base
        // DocumentViewer.
        if (Build.VERSION.SDK_INT >= 23) {
            return DocumentViewerExtras(fragment, null)
        }
        return DocumentViewer(fragment, null)
    }

    // keeps the brackets around chords and removes all other square brackets
    fun removeNonChordBrackets(spannable: Spannable?): Spannable {
        // Null or empty input gives a new empty builder instead of null, so callers always get a
        // Spannable back.
        if (spannable == null || spannable.length == 0) {
            return SpannableStringBuilder("")
        }
        // Text without "[" is returned as the same object with no copy, because there is nothing
        // to strip.
        if (!spannable.toString().contains("[")) {
            return spannable
        }
        val builder = SpannableStringBuilder(spannable)
        val lastNote: String
        // With German chord names, H is a valid root, so the root range grows from A-G to A-H.
        // Either way the same letter also bounds the slash bass note.
        if (TextHelper.isTrue(getSetting("germanChordNames"))) {
            lastNote = "H"
        } else {
            lastNote = "G"
        }
        // Matches a bracketed chord: a root letter A through lastNote or a solfege syllable, then
        // optional accidentals, quality, extensions, added or altered notes, and a slash bass
        // note, with nothing else allowed before the closing bracket. For example "[C#m7]",
        // "[Bb/D]" and "[Gsus4]" match, while "[Chorus]" does not, because the letters after the
        // root are not part of the allowed pattern.
        val pattern = Pattern.compile("\\[([A-" + lastNote
                + "]|DO|Do|RE|Re|MI|Mi|FA|Fa|SOL|Sol|LA|La|SI|Si|TI|Ti)[b#\u266d\u266f]*\\d*(m|min|maj|Maj|\u25b3|dim|\u00b0|\u00f8|aug|\\+|-|sus|alt)*\\d*M?(add|/|\\()*[b#\u266d\u266f\\+-]*\\d*[\\+-]*\\)*(add|/|\\()*[b#\u266d\u266f\\+-]*\\d*[\\+-]*\\)*\\/*([A-"
                + lastNote + "]|DO|Do|RE|Re|MI|Mi|FA|Fa|SOL|Sol|LA|La|SI|Si|TI|Ti)*[b#\u266d\u266f]*\\]")
        // Each replacement changes the builder's length, so the matcher is rebuilt after every
        // edit. Its old offsets would otherwise point into stale text. Each pass scans again from
        // the start, which still ends, because a rewritten chord no longer holds a "[" and cannot
        // match again.
        var matcher = pattern.matcher(builder)
        if (matcher.find(0)) {
            matcher.reset()
            while (matcher.find()) {
                val start = matcher.start()
                val end = matcher.end()
                // The closing bracket is replaced before the opening one, so the start offset is
                // still correct when the opening bracket is rewritten. Done the other way round,
                // the longer start placeholder would shift the end offset.
                builder.replace(end - 1, end, "-bracket-end-placeholder-")
                builder.replace(start, start + 1, "-bracket-start-placeholder-")
                matcher = pattern.matcher(builder)
            }
        }
        // Any bracket still present here was not part of a chord match, so every remaining "[" or
        // "]" is deleted. Chord brackets are protected at this point because they have become
        // placeholder text.
        val bracketPattern = Pattern.compile("[\\[\\]]")
        var bracketMatcher = bracketPattern.matcher(builder)
        if (bracketMatcher.find(0)) {
            bracketMatcher.reset()
            while (bracketMatcher.find()) {
                builder.delete(bracketMatcher.start(), bracketMatcher.end())
                bracketMatcher = bracketPattern.matcher(builder)
            }
        }
        // This turns the placeholders back into real brackets. The text that matched is checked
        // for "start" to choose "[" or "]". Each replacement shortens the text, so the matcher is
        // rebuilt after it, as in the passes above.
        val placeholderPattern = Pattern.compile("(" + "-bracket-start-placeholder-" + "|" + "-bracket-end-placeholder-" + ")")
        var placeholderMatcher = placeholderPattern.matcher(builder)
        if (placeholderMatcher.find(0)) {
            placeholderMatcher.reset()
            while (placeholderMatcher.find()) {
                val start = placeholderMatcher.start()
                val end = placeholderMatcher.end()
                builder.replace(start, end,
                        if (builder.subSequence(start, end).toString().contains("start")) "[" else "]")
                placeholderMatcher = placeholderPattern.matcher(builder)
            }
        }
        return builder
    }

    fun setCurrentFragment(fragment: ImportPickerFragment?) {
        currentFragment = fragment
    }

    /**
     * Membership uses subSet.contains, which scans the list for each item. That makes the cost
     * O(n·m), and duplicates in fullSet are kept once per occurrence.
     */
    fun <T> intersect(fullSet: ArrayList<T>, subSet: ArrayList<T>): ArrayList<T> {
        // the resulting array is in the order of fullSet, removing items not in subSet
        val output = ArrayList<T>()
        for (i in fullSet.indices) {
            val item = fullSet[i]
            if (subSet.contains(item)) {
                output.add(item)
            }
        }
        return output
    }

    fun getMimeType(fileExtension: String): String {
        // The extension is matched without regard to case, so "PDF" and "pdf" give the same
        // result. An unknown extension gives "", not null or a generic binary type.
        return when (fileExtension.lowercase(Locale.getDefault())) {
            "m4a" -> "audio/mp4"
            "3gp" -> "video/3gpp"
            "aif" -> "audio/aiff"
            "aiff" -> "audio/aiff"
            "doc" -> "application/x-msword"
            "docx" -> "application/x-msword"
            "html" -> "text/html"
            "jpeg" -> "image/jpeg"
            "jpg" -> "image/jpeg"
            "json" -> "application/json"
            "mov" -> "video/quicktime"
            "m4v" -> "video/mp4"
            "mp3" -> "audio/mpeg"
            "mp4" -> "video/mp4"
            "pdf" -> "application/pdf"
            "rtf" -> "application/rtf"
            "txt" -> "text/plain"
            "wav" -> "audio/wav"
            "xlsx" -> "application/x-msexcel"
            "xls" -> "application/x-msexcel"
            "zip" -> "application/zip"
            "db" -> "application/json"
            "stageplot" -> "application/json"
            "layout" -> "application/json"
            else -> ""
        }
    }

}
