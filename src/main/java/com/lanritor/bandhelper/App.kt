package com.lanritor.bandhelper

import android.annotation.TargetApi
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.backup.BackupManager
import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.Shader
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.media.AudioManager
import android.media.midi.MidiDevice
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiDeviceStatus
import android.media.midi.MidiInputPort
import android.media.midi.MidiManager
import android.media.midi.MidiOutputPort
import android.media.midi.MidiReceiver
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Debug
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.preference.PreferenceManager
import android.support.multidex.MultiDexApplication
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.format.Formatter
import android.text.style.ForegroundColorSpan
import android.text.style.ScaleXSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import app.base.CrashHandler
import app.base.ImportPickerFragment
import app.base.InputDialogFragment
import app.screens.AccountsFragment
import app.screens.ActionEditScreen
import app.screens.ActionsFragment
import app.screens.BluetoothScreen
import app.screens.ChecklistEditFragment
import app.screens.ChecklistsFragment2
import app.screens.EventEditor
import app.screens.EventsFragment
import app.screens.LayoutListFragment
import app.screens.LayoutPickerFragment
import app.screens.LiveSharingScreen
import app.screens.MainMenuFragment
import app.screens.MainScreen
import app.screens.MidiPresetEditor
import app.screens.MidiScreen
import app.screens.NotificationsFragment
import app.screens.StagePlotFragment
import app.table.FormFragment
import app.table.ItemEditFragment
import app.table.TableFragment
import app.util.DefaultValueMap
import app.util.DisplayUtils
import app.util.FormatHelper
import app.util.TextHelper.Helpers
import app.util.LayoutUtils
import app.util.utils
import app.util.PeerLinker
import app.util.StringUtils
import app.util.SyncManager
import app.util.TextHelper

import com.fasterxml.jackson.databind.ObjectMapper
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.helpers.BandDataStore.TableName
import com.lanritor.bandhelper.helpers.ChordFormat
import com.lanritor.bandhelper.helpers.ChordFormat.FormatKind
import com.lanritor.bandhelper.helpers.ConnectionState
import com.lanritor.bandhelper.helpers.DocumentViewer
import com.lanritor.bandhelper.helpers.DocumentViewerExtras
import com.lanritor.bandhelper.helpers.UtilityToolbar
import com.lanritor.bandhelper.helpers.VirtualMidiService
import com.lanritor.bandhelper.subclasses.ALActivity
import com.lanritor.bandhelper.subclasses.ALPopup
import com.lanritor.bandhelper.subclasses.BackgroundFetch
import com.lanritor.bandhelper.superclasses.MainView

import de.humatic.nmj.NMJConfig
import de.humatic.nmj.NMJSystemListener
import de.humatic.nmj.NetworkMidiInput
import de.humatic.nmj.NetworkMidiListener
import de.humatic.nmj.NetworkMidiOutput
import de.humatic.nmj.NetworkMidiSystem

import io.flic.lib.FlicAppNotInstalledException
import io.flic.lib.FlicManager

import flic.FlicButton
import flic.FlicButtonListener
import flic.FlicButtonManager

import base.ChordUnderlineSpan
import base.FormattingOrder
import app.base.UnderlineStyleSpan


import chardet.EncodingDetector

import common.DeviceLinker
import common.SettingsModel


import model.ChecklistItem
import app.model.SetListEntry

import app.util.PrefUtils
import app.util.ViewUtils


import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.nio.channels.FileChannel
import java.text.NumberFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.LinkedList
import java.util.Locale
import java.util.Random
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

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
            runOnUiThread(mainView, Runnable { processMidiInput(portName ?: "", bytes, timestamp) })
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

        lateinit var appContext: Context
    }

    public var bandName: String = "BandHelper"
    private var platform: String = "Android"
    private var distributor: Distributor = Distributor.google
    lateinit var appData: SharedPreferences
    lateinit var database: BandDataStore
    /**
     * the backup manager
     */
    lateinit var backupManager: BackupManager
    lateinit var settingsModel: SettingsModel
    lateinit var peerLinker: PeerLinker
    val syncManager: SyncManager get() = sync
    lateinit var mainView: MainView
    lateinit var mainFragment: ImportPickerFragment
    lateinit var detailFragment: ImportPickerFragment
    lateinit var toolbar: UtilityToolbar
    private var liveSharingScreen: LiveSharingScreen? = null
    var fragmentStack: ArrayList<ImportPickerFragment> = ArrayList()
    var accountId = ""
    private var localPreferences: SharedPreferences? = null
    private var localPreferencesEditor: SharedPreferences.Editor? = null
    private var currentProject: String = ""
    var currentUser: String = ""
    var currentLabel = ""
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
    var eventNames = ArrayList<String>()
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
    val orangeColor: Int
        get() = colorOrange
    private var greenColor = -8730301
    private var yellowColor = -1459152
    private var limeColor = -3809280
    private var tealColor = -16733795
    private var pinkColor = -2878374
    var purpleColor = -10394894
        private set
    private var redColor = -959964

    val backgroundColor: Int
        get() = colorBlueDark
    private var foregroundColor = 0
    var textColor = 0
    private var secondaryTextColor = 0
    private var headerBackgroundColor = 0
    private var headerTextColor = 0
    private var rowBackgroundColor = 0
    private var alternateRowBackgroundColor = 0
    private var selectedRowBackgroundColor = 0
    val selectedTextColor: Int
        get() = colorSelectedText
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
    var backgroundImage: BitmapDrawable? = null
    private var darkBackgroundColor = 0
    private var darkTextColor = 0
    private var darkRowBackgroundColor = 0
    private var darkSeparatorColor = 0
    private var darkBackgroundImage: BitmapDrawable? = null
    private var textureTextColor = 0
    private var textureBackgroundImage: BitmapDrawable? = null
    private var chordColor = 0
    private var lyricsColor = 0
    var grayColor = -8355712

    var midiSystem: NetworkMidiSystem? = null
    /**
     * opened network MIDI inputs
     */
    private var networkInputs = ArrayList<NetworkMidiInput>()
    /**
     * opened network MIDI outputs
     */
    private var networkOutputs = ArrayList<NetworkMidiOutput>()
    private var midiInitialized = false
    var midiManager: MidiManager? = null
    private var midiInputPortList = ArrayList<HashMap<String, Any>>()
    private var midiOutputPortList = ArrayList<HashMap<String, Any>>()
    private var virtualMidiService: VirtualMidiService? = null
    private var midiPortReceiver: MidiPortReceiver? = null
    var consoleLog: ArrayList<String> = ArrayList()
    var midiScreen: MidiScreen? = null
    private val listener: ActionListener? get() = actionListener
    var flicManager: io.flic.lib.FlicManager? = null
    private var midiConfig: FlicButtonManager? = null
    private var midiConfigOpen = false
    private var accountNames = ArrayList<String>()
    private var secondListener: ActionListener? = null
    public lateinit var songNames: List<String>
    lateinit var numberFormat: NumberFormat
    var pollIntervalMs = 250
        private set
    private var lastActiveTimeMs = 0L
    private var currentFragment: ImportPickerFragment? = null
    var currentSongName: String? = null
    var currentSetListName: String? = null
    var debugEnabled = false
    lateinit var handler: Handler
    private var progressBar: ProgressBar? = null
    private var skipMenuBar = false
    private var contentView: ViewGroup? = null
    private var pageCount = 0
    var pendingIntent: PendingIntent? = null
        private set
    var pendingRunnable: Runnable? = null
        private set
    private var pendingCount = 0
    private var pendingMidiInput = ""
    private var pendingMidiPort = ""

    private fun openPageDeferred(page: String, id: String) {
        openPage(page, id, false)
    }

    private fun onFlicManagerReady(manager: FlicManager?) {
        flicManager = manager
        addFlicTriggers()
    }

    private fun runRefreshOverlay() {
        refreshOverlay()
    }

    private fun notifyButtonEvent(buttonId: String, message: String) {
        secondListener?.onButtonEvent(buttonId, message)
    }

    private fun runConfigureMidiPorts() {
        configureMidiPorts()
    }

    private fun forwardMidiInput(port: String?, data: ByteArray, timestamp: Long) {
        processMidiInput(port ?: "", data, timestamp)
    }

    private fun notifyMidiMessage(values: ArrayList<Int>, port: String) {
        listener?.onMidiMessage(values, port)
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
                            eventRows.add(map)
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
                            checklistRows.add(map)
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
            (getCurrentFragment() as? BluetoothScreen)?.refreshView()
        }
        if (statusChanged) {
            (getCurrentFragment() as? BluetoothScreen)?.refreshView()
        }
    }

    private fun refreshMidiScreen(portsChanged: Boolean, statusChanged: Boolean) {
        if (portsChanged) {
            midiScreen?.refreshCells()
        }
        if (statusChanged) {
            midiScreen?.refreshCells()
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

    // removes every square bracket, keeping the text between them and its formatting
    fun convertChordBrackets(spannable: Spannable?): Spannable {
        val builder = SpannableStringBuilder(spannable ?: "")
        for (i in builder.length - 1 downTo 0) {
            if (builder[i] == '[' || builder[i] == ']') builder.delete(i, i + 1)
        }
        return builder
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
        if (TextHelper.isTruthy(getSetting("germanChordNames"))) {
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

    var midiEnabled: Boolean = false
    lateinit var timerHandler: Handler

    private var appName = "BandHelper"
    var platformName = "Android"

    var setIndexOffset: Int = 0
    val scrollIndex: Int get() = secondaryTextColor
    private var dataStore: MainScreen? = null
    lateinit var sync: SyncManager
    lateinit var navigationController: ImportPickerFragment
    lateinit var appTypeface: Typeface
    var checklistRows = ArrayList<HashMap<String, Any>>()
    var eventRows = ArrayList<HashMap<String, Any>>()

    lateinit var multipleMidiButtonsContentLabels: List<String>
    lateinit var externalDisplayContentLabels: List<String>
    lateinit var externalDisplayFieldsLabels: List<String>
    lateinit var timerDirectionLabels: List<String>
    lateinit var optionLabels: List<String>
    lateinit var negativeFormatLabels: List<String>
    lateinit var choiceLabels: List<String>
    lateinit var audioPanLabels: List<String>
    lateinit var modeLabels: List<String>
    lateinit var styleLabels: List<String>
    lateinit var timeIntervalLabels: List<String>

    var preferences: SharedPreferences? = null
    private var preferencesEditor: SharedPreferences.Editor? = null

    var connectionActive: Boolean = false
    private var progressValue: Int = 0

    val selectedIndex: Int get() = textColor
    val selectedIndex2: Int get() = groupedBackgroundColor
    var listOffset: Int = 0
    var pageIndex: Int = 0
    private var lastPosition: Int = 0
    private var lastOffset: Int = 0
    private var previousPosition: Int = 0
    private var previousOffset: Int = 0
    private var retryCount: Int = 0

    var statusText: String? = null
    var detailText: String? = null

    /**
     * Removes chord symbols and keeps the lyrics. Null or empty input returns "".
     */
    fun stripChordSymbols(inputText: String?): String {
        var sourceIndex = 0
        if (inputText == null || inputText.isEmpty()) {
            return ""
        }
        var sourceText: String = inputText

        val lyricsStripped = StringBuffer()
        // With German chord names the note letters run from A to H instead of A to G. This value
        // is inserted into every character range below.
        val lastNote = if (TextHelper.isTruthy(getSetting("germanChordNames"))) "H" else "G"

        // chords written in brackets, such as [Am7]
        val bracketMatcher = Pattern.compile("\\[([A-$lastNote]|DO|Do|RE|Re|MI|Mi|FA|Fa|SOL|Sol|LA|La|SI|Si|TI|Ti)[b#\u266d\u266f]*\\d*(m|min|maj|Maj|\u25b3|dim|\u00b0|\u00f8|aug|\\+|-|sus|alt)*\\d*M?(add|/|\\()*[b#\u266d\u266f\\+-]*\\d*[\\+-]*\\)*(add|/|\\()*[b#\u266d\u266f\\+-]*\\d*[\\+-]*\\)*\\/*([A-$lastNote]|DO|Do|RE|Re|MI|Mi|FA|Fa|SOL|Sol|LA|La|SI|Si|TI|Ti)*[b#\u266d\u266f]*\\]").matcher(inputText)
        // The brackets are only checked for a match here. reset() is needed because find(0) moved
        // the matcher, and without it the first bracketed chord would be skipped. Once any
        // bracketed chord is found, plain-text chords are never stripped.
        if (bracketMatcher.find(0)) {
            bracketMatcher.reset()
            while (bracketMatcher.find()) {
                val matchStartIndex = bracketMatcher.start()
                val matchEndIndex = bracketMatcher.end()
                lyricsStripped.append(inputText.substring(sourceIndex, matchStartIndex))
                sourceIndex = matchEndIndex
            }
        } else {
            //this section handles plain text, not bracket-enclosed
            sourceText = "$inputText "
            val chordPattern = Pattern.compile("\\b[A-$lastNote][b#\u266d\u266f]*\\d*(m|min|maj|Maj|\u25b3|dim|\u00b0|\u00f8|aug|\\+|-|sus|alt)*\\d*M?(add|/|\\()*[b#\u266d\u266f\\+-]*\\d*[\\+-]*\\)*(add|/|\\()*[b#\u266d\u266f\\+-]*\\d*[\\+-]*\\)*(\\/[A-$lastNote][b#\u266d\u266f]*)*[^\\w']")
            val isolatedAPattern = Pattern.compile("^Am?[^#\\w]")
            val lineStartPattern = Pattern.compile("^\\W*[A-$lastNote][b#\u266d\u266f]*\\d*(m|min|maj|Maj|\u25b3|dim|\u00b0|\u00f8|aug|\\+|-|sus|alt)*\\d*M?(add|/|\\()*[b#\u266d\u266f\\+-]*\\d*[\\+-]*\\)*(add|/|\\()*[b#\u266d\u266f\\+-]*\\d*[\\+-]*\\)*(\\/[A-$lastNote][b#\u266d\u266f]*)*[^\\w']")
            val chordMatcher = chordPattern.matcher(sourceText)
            sourceIndex = 0
            while (chordMatcher.find()) {
                val matchStartIndex = chordMatcher.start()
                // The end is moved back one so that the trailing non-word character (a space,
                // newline or punctuation) that closed the match is kept in the output. For
                // example, "Am7 love" keeps the space before "love".
                val matchEndIndex = chordMatcher.end() - 1
                // an "A" or "Am" at the start of a line followed by ordinary words is treated as lyrics
                var isIsolatedAOrAmChord = false
                // isolatedAPattern only matches when "A" or "Am" is followed by a character that
                // is not '#' and not a word character. So "A#" and "Amaj" are never treated as
                // lyrics here.
                if (isolatedAPattern.matcher(sourceText.substring(matchStartIndex, sourceText.length)).find(0)) {
                    // The lyric exception only applies when the chord starts the text or starts a
                    // line.
                    if (matchStartIndex == 0 || sourceText.substring(matchStartIndex - 1, matchStartIndex) == "\n") {
                        var followup = sourceText.substring(matchStartIndex + 1, matchStartIndex + 2)
                        val sawLowercaseAm = (followup == "m")
                        followup = sourceText.substring((if (sawLowercaseAm) 2 else 1) + matchStartIndex)
                        val linebreakIndex = followup.indexOf("\n")
                        if (linebreakIndex > -1) {
                            followup = followup.substring(0, linebreakIndex)
                        }
                        // Leading non-word characters are removed and a "." is appended. That way
                        // an empty rest of the line gives length 1, and the "A" or "Am" stays a
                        // chord. Otherwise it counts as lyrics only when the rest of the line does
                        // not start with another chord.
                        followup = followup.replace(Regex("^\\W+(.*)"), "$1") + "."
                        isIsolatedAOrAmChord = followup.length > 1 && !lineStartPattern.matcher(followup).find(0)
                    }
                }

                if (!isIsolatedAOrAmChord) {
                    lyricsStripped.append(sourceText.substring(sourceIndex, matchStartIndex))
                    sourceIndex = matchEndIndex
                }
            }
        }
        // Copies the text after the last removed chord. In the plain-text branch, sourceText has
        // one trailing space added, so that space stays in the result.
        lyricsStripped.append(sourceText.substring(sourceIndex, sourceText.length))
        return lyricsStripped.toString()
    }

    fun hasCommonElement(array1: ArrayList<*>, array2: ArrayList<*>): Boolean {
        for (element in array1) {
            for (otherElement in array2) {
                if (element == otherElement) {
                    return true
                }
            }
        }
        return false
    }

    //returns positive number if second date is later than first
    fun monthsBetween(dateStart: String, dateEnd: String): Int {
        val splitSource = TextHelper.split(dateStart, "-")
        val splitTarget = TextHelper.split(dateEnd, "-")
        // Only the first two "-" separated fields (year and month) are used, and the day is
        // ignored. For example, "2020-11-30" to "2021-02-01" gives 12*1 + (2-11) = 3.
        val months = 12 * (TextHelper.parseLeadingInt(splitTarget[0]) - TextHelper.parseLeadingInt(splitSource[0])) +
                (TextHelper.parseLeadingInt(splitTarget[1]) - TextHelper.parseLeadingInt(splitSource[1]))
        return months
    }

	fun popFragments(activity: ALActivity, popCount: Int, reloadData: Boolean) {
		var popCount = popCount

		if (popCount < 0) {
            popCount += fragmentStack.size
		}

		// When isSyncAllowed() is false the method returns without popping anything, but a
		// negative popCount has already been adjusted by then.
		if (!isSyncAllowed()) {
			return
		}

		// The target page is looked up before the stack is popped, so it is taken relative to the
		// current stack.
		val target = getPageAt(activity, 0 - popCount)
		if (target is AccountsFragment) {
			mainView.showDefaultDetail()
		} else if (target is MainMenuFragment) {
			currentLabel = ""
			mainView.showDetailController(true, false)
		} else {
			mainView.showDetailController(true, false)
		}

		// 0..popCount is inclusive, so popCount + 1 fragments are removed. A negative popCount is
		// first counted from the end of the stack, so -1 becomes size - 1.
		for (popIndex in 0..popCount) {
			fragmentStack.last().dismissPickerIfDone(target!!)
			fragmentStack.removeLast()
		}
		if (target != null) {
			showFragment(activity, target, reloadData)
		}
	}

    fun hasAccount(accountname: String, devSite: Boolean): Boolean {
        val accounts = appData.getString("accounts", "")
        val accountNames = TextHelper.split(accounts, ",")
        for (identifier in accountNames) {
            val accountPrefs = getSharedPreferences(identifier, 0)
            // Both the account name and the dev-site flag must match. The same name on the other
            // site does not count.
            if (accountPrefs.getString("accountname", "") == accountname && TextHelper.isTruthy(accountPrefs.getString("devSite", "")) == devSite) {
                return true
            }
        }
        return false
    }

    fun refreshOverlay() {
        if (debugEnabled) {
            showProgress(contentView, progressValue, 0.0f)
        }
    }

    fun unescapeHtml(text: String): String {
        // "&amp;" is replaced last so that a sequence like "&amp;lt;" turns into "&lt;" and not
        // "<".
        return text.replace("&lt;", "<", false).replace("&gt;", ">", false).replace("&amp;", "&", false)
    }

    fun checkOldData(fragment: ImportPickerFragment) {
        if (!connectionActive) {
            if (hasOldMidiPresets()) {
                val oldDataDialog = InputDialogFragment()
                val alertArgs = Bundle()
                alertArgs.putString("title", "")
                alertArgs.putString("message", "Your account uses MIDI presets created with a very old app version. To avoid future problems, please click Help > Utilities > Update MIDI Presets at your next convenience.")
                alertArgs.putString("button1Text", getString(R.string.BUTTON_OK))
                oldDataDialog.arguments = alertArgs
                val dialogManager = fragment.requireFragmentManager()
                oldDataDialog.setTargetFragment(fragment, 0)
                oldDataDialog.show(dialogManager, "checkForOldData")
            }
        }
        // This is set whether or not the dialog was shown, so the old-preset check runs only until
        // the first call.
        connectionActive = true
    }

    fun stripHtmlTags(text: String): String {
//insert more between paragraphs or the tags will be stripped and jam it all together
        val extraSpaces = text.replace("</p>\n<p", "</p>\n\n<p", false).replace("</div>\n", "</div>", false)
        // Only the listed tags and closing tags are removed. Other tags are kept.
        val stripStyledTags = Regex("<((div|p|br|span|em|strong|a|/)[^<>]*?)>").replace(extraSpaces, "")
        return stripStyledTags
    }

    fun hasOldMidiPresets(): Boolean {
        val presets = database.getTableData(BandDataStore.TableName.midiPresets)
        for (presetId in presets.keys) {
            val preset = database.getRecord(BandDataStore.TableName.midiPresets, presetId) ?: continue
            val projectIds = TextHelper.split(preset["projects"] as String?, ",")
            if (projectIds.contains(currentProject)) {
                val actions = TextHelper.split(preset["midiPrograms"] as String?, ",")
                for (actionStr in actions) {
                    val pieces = TextHelper.split(actionStr, "|")
                    // A preset counts as old when one of its comma-separated actions splits into
                    // exactly three "|" pieces. Only presets for the current project are checked.
                    if (pieces.size == 3) {
                        return true
                    }
                }
            }
        }
        return false
    }

    @TargetApi(Build.VERSION_CODES.N)
    fun removeMidiPort(isOutput: Boolean, name: String) {
        // The MIDI port classes need API 23. Older devices return before any cast is made.
        if (Build.VERSION.SDK_INT < 23) {
            return
        }
        if (isOutput) {
            for (portOption in eventRows) {
                if (portOption["name"] != name) {
                    continue
                }
                val selectedPort = portOption["port"] as MidiOutputPort?
                val appPortReceiver = portOption["receiver"] as MidiPortReceiver?
                if (name != appName) {
                    if (eventRows.contains(portOption)) {
                        eventRows.remove(portOption)
                    }
                }
                try {
                    if (selectedPort != null) {
                        appPortReceiver?.let { selectedPort.disconnect(it) }
                        selectedPort.close()
                    }
                    if (name == appName) {
                        logRepeatedMessage("removeMidiPorts", "removed port $name for output", true)
                    } else {
                        logRepeatedMessage("removeMidiPorts", "removed port $name for input", true)
                    }
                } catch (e: Exception) {
                    logRepeatedMessage("removeMidiPorts", "error closing port $name for input: $e", false)
                }
                runOnMainView(true, false)
                // Only the first entry with this name is handled.
                break
            }
        } else {
            for (inportOption in checklistRows) {
                if (inportOption["name"] != name) {
                    continue
                }
                val selectedPort = inportOption["port"] as MidiInputPort?
                if (name == appName) {
                    midiPortReceiver = null
                } else {
                    checklistRows.remove(inportOption)
                }
                try {
                    if (selectedPort != null) {
                        selectedPort.close()
                    }
                    if (name == appName) {
                        logRepeatedMessage("removeMidiPorts", "removed port $name for input", true)
                    } else {
                        logRepeatedMessage("removeMidiPorts", "removed port $name for output", true)
                    }
                } catch (e: Exception) {
                    logRepeatedMessage("removeMidiPorts", "error closing port $name for output: $e", false)
                }
                runOnMainView(true, false)
                break
            }
        }
    }

    fun clearSelectedItems() {
        eventNames.clear()
        refreshOnMainThread(false, true)
    }

    /**
     * Only "rating_<userId>" keys count, and only for active users in projectId. Returns 0.0 when
     * there are no votes, so it never divides by zero.
     */
    fun averageRating (ratingValues: HashMap<String, String>?, projectId: String?): Double {
        if (ratingValues == null)       {return 0.0}
        var voteTotal = 0
        var voteCount = 0
        for (key in ratingValues.keys) {
            if (key.startsWith("rating_")) {
                val userId = key.replace("rating_", "", false)
                val userProjectIds = TextHelper.split(database.getRecordField(BandDataStore.TableName.users, userId, "projects"), ",")
                val userActive = TextHelper.isTruthy(database.getRecordField(BandDataStore.TableName.users, userId, "active"))
                // A null projectId can never be found in the split list, so no votes are counted
                // for it.
                if (projectId in userProjectIds && userActive) {
                    voteTotal += TextHelper.parseLeadingInt(ratingValues[key])
                    voteCount += 1
                }
            }
        }
        var average = 0.0
        if (voteCount > 0) {
            average = voteTotal.toDouble() / voteCount.toDouble()
        }
        return average
    }

    fun countNotifications(onlyUnviewed: Boolean, projectId: String?): Int {
        if (accountId == null) {
            return 0
        }
        val noticeItems = database.getTableData(BandDataStore.TableName.notifications)
        var noticeCount = 0
        for (itemId in noticeItems.keys) {
            @Suppress("NAME_SHADOWING") val noticeItems: Map<String, Any?> = noticeItems[itemId] ?: HashMap()
            // Notices with no "projects" field are never counted. A null or empty projectId
            // matches every project.
            if (noticeItems["projects"] != null && (projectId.isNullOrEmpty() || projectId in TextHelper.split(noticeItems["projects"] as String?, ","))) {
                if (noticeItems["user"] != null && noticeItems["user"] == currentUser) {
                    if (!onlyUnviewed || !TextHelper.isTruthy(noticeItems["viewed"] as String?)) {
                        noticeCount += 1
                    }
                }
            }
        }
        return noticeCount
    }

    lateinit var mediaMappingLabels: List<String>
    lateinit var printSizeUSLabels: List<String>
    lateinit var printSizeUKLabels: List<String>
    lateinit var prefs: SharedPreferences
    lateinit var backups: BackupManager
    lateinit var previousFragment: ImportPickerFragment
    lateinit var utilityToolbar: UtilityToolbar
    lateinit var numberFormatter: NumberFormat

    private var lastFontScale = 0
    private var flicInitialized = false
    var chordDiagramSpacing = 0
        private set
    var chordDiagramSpacingPortrait = 0
        private set
    var chordDiagramSpacingLandscape = 0
        private set
    var screenWidth = 0
        private set
    var screenHeight = 0
        private set
    private var screenDensity = 0
    private var virtualMidiBound = false
    var actionListener: ActionListener? = null
    var secondaryActionListener: ActionListener? = null
    private var flic2Manager: FlicButtonManager? = null
    private var settings: SharedPreferences? = null
    private var settingsEditor: SharedPreferences.Editor? = null
    var fontScale = 0
        private set
    var minFontScale = 0
        private set
    var maxFontScale = 0
        private set
    private var name = "BandHelper"
    private var project = ""
    private var user = ""
    private var debugLog = ArrayList<String>()
    private var console = ArrayList<String>()
    private var midiLog = ArrayList<String>()
    private var statusMessage = ""
    private var statusTitle = ""

    @TargetApi(24)
    fun registerMidiDevice(device: MidiDeviceInfo, connect: Boolean) {
        // This returns early below API 23, where the android.media.midi classes do not exist.
        if (Build.VERSION.SDK_INT < 23) return
        var deviceName: String? = device.properties.getString("name")
        if (deviceName == null) deviceName = device.properties.getString("product")
        // Our own virtual port reports this app's name, so it is renamed here to keep it distinct
        // from external devices in the port list.
        if (deviceName == name) deviceName = "virtual MIDI"  // sanitize name of our own virtual port
        if (deviceName == null) deviceName = "unknown"
        val ports = device.ports
        for (info in ports) {
            val type = info.type
            val number = info.portNumber
            var portName = info.name
            if (portName == "") {
                // A port with no name takes the device name. The port number is added only when
                // the device has more than two ports, so a plain one-in, one-out device shows just
                // its name.
                portName = if (ports.size > 2) "$deviceName ($number)" else deviceName
            }
            // TYPE_OUTPUT ports are registered with true and TYPE_INPUT ports with false. Ports of
            // any other type are ignored.
            if (type == MidiDeviceInfo.PortInfo.TYPE_OUTPUT) removeMidiPort(true, portName)
            if (type == MidiDeviceInfo.PortInfo.TYPE_INPUT) removeMidiPort(false, portName)
        }
    }

    fun clearDebugLog() {
        debugLog.clear()
        refreshOnMainThread(false, true)
    }

    fun getStorageDirectory(): String {
        val folder: String
        if (Build.VERSION.SDK_INT > 19) {
            // With removable storage chosen, the last of getExternalFilesDirs is used, which is
            // normally the secondary volume. Otherwise the first, primary entry is used.
            folder = if (TextHelper.isTruthy(getSetting("useRemovableStorage")))
                getExternalFilesDirs(null).last().toString()
            else
                getExternalFilesDirs(null).first().toString()
        } else {
            val dir: File? = getExternalFilesDir(null)
            folder = dir.toString()
        }
        return folder
    }

    fun deleteSetting(key: String) {
        // This key is stored in default prefs under a different name, test_new_interface.
        if (key == "testNewInterface") {
            val editor = appData.edit()
            editor.remove("test_new_interface")
            editor.apply()
        } else if (settingKeys.contains(key)) {
            // User-level settings live in the users table. With no current user there is no record
            // to change, so the call does nothing.
            if (currentUser == "") return
            database.removeField(BandDataStore.TableName.users, currentUser, key)
        } else {
            val prefsFile = preferences ?: return
            // Removals go into one shared editor that is held in prefsEditor and not applied
            // here. They only take effect when that editor is committed elsewhere.
            val editor = prefsEditor ?: prefsFile.edit()
            editor.remove(key)
            prefsEditor = editor
        }
    }

    fun clearConsole() {
        console.clear()
        refreshOnMainThread(false, true)
    }

    fun detectFileEncoding(file: File): String? {
        val detector = EncodingDetector(null)
        try {
            val stream = FileInputStream(file)
            val buffer = ByteArray(4096)
            while (true) {
                val read = stream.read(buffer)
                // The loop stops at end of file or as soon as the detector has reached a verdict,
                // so large files are usually not read to the end.
                if (read <= 0 || detector.isDone()) break
                detector.handleData(buffer, 0, read)
            }
            detector.dataEnd()
        } catch (e: Exception) {
            Log.e("getFileEncoding", "error reading file: $e")
            e.printStackTrace()
        }
        // This may be null when no charset was detected or the file could not be read. The caller
        // then falls back to UTF-8.
        val encoding = detector.getDetectedCharset()
        // Resetting clears the detector state after the result has been read.
        detector.reset()
        return encoding
    }

    // maps legacy layout names to the current ones and sets their sort order
    fun updateLayoutNames() {
        val layouts = BandDataStore.TableName.layouts
        for (id in database.getTableData(layouts).keys) {
            val projects = TextHelper.split(database.getRecordField(layouts, id, "projects"), ",")
            val users = TextHelper.split(database.getRecordField(layouts, id, "users"), ",")
            // Only layouts for the current project are touched, and only if they are shared (no
            // users listed) or include the current user.
            if (projects.contains(currentProject) && (users.contains(currentUser) || users.isEmpty())) {
                val oldName = database.getRecordField(layouts, id, "name")
                // The portrait suffix is removed first, so portrait and landscape variants of a
                // legacy name map to the same new name.
                var newName = oldName.replace(" - " + getString(R.string.ORIENTATION_PORTRAIT), "")
                val oldSortOrder = TextHelper.parseLeadingInt(database.getRecordField(layouts, id, "sortOrder"))
                // Several legacy names fold into each current name, which gets a fixed sort
                // position from 1 to 6. Unknown names get sort order 0.
                val sortOrder = when (newName) {
                    getString(R.string.LIST_ONLY),
                    getString(R.string.LAYOUT_BIG_SET_LIST),
                    getString(R.string.LAYOUT_FULL_SCREEN_LYRICS) -> {
                        newName = getString(R.string.LAYOUT_FULL_SCREEN_LYRICS)
                        1
                    }
                    getString(R.string.LAYOUT_OVERLAPPING_BUTTONS) -> {
                        newName = getString(R.string.LAYOUT_OVERLAPPING_BUTTONS)
                        2
                    }
                    getString(R.string.PERFORM),
                    getString(R.string.SONG_ONLY),
                    getString(R.string.DOCUMENT_ONLY),
                    getString(R.string.LAYOUT_BIG_LYRICS),
                    getString(R.string.LAYOUT_MORE_BUTTONS) -> {
                        newName = getString(R.string.LAYOUT_MORE_BUTTONS)
                        3
                    }
                    getString(R.string.PRACTICE),
                    getString(R.string.LAYOUT_MORE_CONTROLS) -> {
                        newName = getString(R.string.LAYOUT_MORE_CONTROLS)
                        4
                    }
                    getString(R.string.DASHBOARD),
                    getString(R.string.LAYOUT_SONG_INFO),
                    getString(R.string.LAYOUT_BIG_FIELDS) -> {
                        newName = getString(R.string.LAYOUT_BIG_FIELDS)
                        5
                    }
                    getString(R.string.SPLIT_VIEW),
                    getString(R.string.LAYOUT_SPLIT_VIEW) -> {
                        newName = getString(R.string.LAYOUT_SPLIT_VIEW)
                        6
                    }
                    else -> 0
                }
                // Fields are written only when they change, which avoids extra database writes.
                if (newName != oldName) database.setRecordField(layouts, id, "name", newName)
                if (sortOrder != oldSortOrder) database.setRecordField(layouts, id, "sortOrder", sortOrder.toString())
            }
        }
        // This runs once after all records have been updated, so the changes are saved together.
        saveData(true, true)
    }

    fun updateAudioFocus() {
        val manager = getSystemService("audio") as AudioManager
        if (!TextHelper.isTruthy(getSetting("shareAudio"))) {
            // Exclusive focus is requested unless shareAudio is set, in which case focus is given
            // back so other apps can play alongside.
            manager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        } else {
            manager.abandonAudioFocus(null)
        }
    }

    fun readFileAsText(file: File): String {
        return readFileAsText(file, true)
    }

    fun resetHelpTips() {
        putSetting("helpTipsShown", "")
        utilityToolbar.updateHelpTexts()
    }

    fun connectFlic2Button() {
        // Without a manager there is nothing to scan with, so setup is started instead and the
        // caller has to connect again later.
        if (midiConfig == null) {
            resetProgress()
            initMidi()
            return
        }
        // Scanning for Bluetooth LE devices needs location permission. If it is missing, the
        // permission request is shown and the scan is skipped.
        if (!mainView.requestPermissionIfNeeded("android.permission.ACCESS_FINE_LOCATION", R.id.permissionsLocation)) {
            resetProgress()
            return
        }
        Toast.makeText(this, getString(R.string.CONNECT_FLIC_2_BUTTON_HINT), Toast.LENGTH_LONG).show()
        midiConfig?.startScan(object : flic2.FlicButtonListener {
            override fun onComplete(result: Int, subCode: Int, button: FlicButton) {
                resetProgress()
                // Result 0 means a new button was paired. The list is saved right away so the
                // pairing survives a restart.
                if (result == 0) {
                    attachFlicButtons(arrayListOf(button))
                    addFlicTriggers()
                    Toast.makeText(this@App, getString(R.string.CONNECT_FLIC_2_BUTTON_DONE), Toast.LENGTH_LONG).show()
                } else {
                    val message = when (result) {
                        1 -> "Scan already running"
                        2 -> "Bluetooth is off"
                        3 -> "Android Bluetooth error $subCode"
                        4 -> "No new buttons found"
                        5 -> "Button paired to another device"
                        6 -> "Connection timed out"
                        7 -> "Verification timed out"
                        else -> ""
                    }
                    if (message != "") {
                        val dialog = InputDialogFragment()
                        val bundle = Bundle()
                        bundle.putString("title", "")
                        bundle.putString("message", message)
                        bundle.putString("button1Text", getString(R.string.BUTTON_OK))
                        dialog.arguments = bundle
                        val fragmentManager = currentFragment?.fragmentManager
                        // The fragment may have been detached while the scan was running. In that
                        // case the error dialog is dropped.
                        if (fragmentManager != null) {
                            dialog.setTargetFragment(currentFragment, 0)
                            dialog.show(fragmentManager, "flicConnectError")
                        }
                    }
                }
            }

            override fun onDiscoveredAlreadyPairedButton(button: FlicButton) {
            }

            override fun onConnected() {
            }

            override fun onDiscovered(bdAddr: String) {
            }
        })
    }

    fun readFileAsText(file: File, force8bit: Boolean): String {
        val input = StringBuffer("")
        try {
            val stream = FileInputStream(file)
            var encoding = "UTF-8"
            // When force8bit is true, no detection is done and UTF-8 is always used.
            if (!force8bit) {
                val detected = detectFileEncoding(file)
                if (detected != null) encoding = detected
            }
            val reader = BufferedReader(InputStreamReader(stream, encoding))
            var line = reader.readLine()
            while (line != null) {
                // Lines are rejoined with CRLF whatever line endings the file had.
                input.append(line + "\r\n")
                line = reader.readLine()
            }
            stream.close()
        } catch (e: Exception) {
        }
        return input.toString()
    }

    fun getPortraitLayoutKey(): String {
        val key = songLayoutName
        // This toggles between the layout keys. A portrait key loses "Portrait", and any other key
        // has "Portrait" put before the project name. For example, project "P1" turns "...P1" into
        // "...PortraitP1".
        return if (key.contains("Portrait")) {
            key.replace("Portrait", "")
        } else {
            key.replace(currentProject, "Portrait$currentProject")
        }
    }

    fun getActiveUsers(projects: String?): ArrayList<String> {
        if (projects == null) return ArrayList()
        val projectList = TextHelper.split(projects, ",")
        val activeUsers = ArrayList<String>()
        val records = database.getTableData(BandDataStore.TableName.users)
        for (id in records.keys) {
            val record = records[id] ?: continue
            val username = record["username"] as CharSequence?
            if (!username.isNullOrEmpty()) {
                if (TextHelper.isTruthy(record["active"] as String?)
                    && hasCommonElement(TextHelper.split(record["projects"] as String?, ","), projectList)) {
                    // A user is returned if active and sharing at least one project with the given
                    // comma-separated list. The record id is returned, not the username.
                    activeUsers.add(id)
                }
            }
        }
        return activeUsers
    }

    fun runInBackground(runnable: Runnable) {
        val thread = Thread(runnable)
        // Priority 4 is just under Thread.NORM_PRIORITY (5), so background work yields to the UI
        // thread.
        thread.priority = 4
        thread.start()
    }

    fun connectFlicButton() {
        try {
            flicManager?.initiateGrabButton(mainView)
        } catch (e: FlicAppNotInstalledException) {
            Toast.makeText(this, "Flic App is not installed", Toast.LENGTH_SHORT).show()
        }
    }

    fun runOnUiThread(activity: Activity, runnable: Runnable) {
        activity.runOnUiThread(runnable)
    }

    var selectedTrackIndex = 0
        private set

    var statusBarHeight = 0
        private set

    var toolbarHeight = 0
        private set

    private var accentColor = -0x8536bd

    val midiReceiver: MidiPortReceiver?
        get() = midiPortReceiver
    lateinit var weekStartDayLabels: List<String>
    lateinit var printSizeEuropeLabels: List<String>
    lateinit var printOrientationLabels: List<String>
    private var personalSyncEnabled = false
    var prefsEditor: SharedPreferences.Editor? = null

    // ---------------------------------------------------------------------------------------------
    // Helper functions to keep app wide data

    fun putSetting(key:String, value:String) {
        if (key == "testNewInterface") {
            val appEdit = appData.edit()
            appEdit.putString("test_new_interface", value)
            appEdit.apply()
            return
        }
        // These keys are stored per user in the database. Without a current user, the write is
        // dropped and reads return "".
        if (settingKeys.contains(key)) {
            if (currentUser == "") {
                return
            }
            database.writeField(BandDataStore.TableName.users, currentUser, key, value)
            return
        }
        if (preferences == null) {
            return
        }
        // Edits are batched in one editor and only written when commitEdits runs.
        var pe = prefsEditor
        if (pe == null) {
            pe = preferences!!.edit()
        }
        pe?.putString(key, value)
        prefsEditor = pe
    }

    fun getSetting(key:String):String {
        // forceReadOnly overrides any stored editAccess value.
        if (key == "editAccess" && TextHelper.isTruthy(getSetting("forceReadOnly"))) {
            return EditAccess.none.toString()
        }
        if (key.startsWith("personalSync") && !personalSyncEnabled) {
            return "0"
        }
        if (key == "testNewInterface") {
            val s = appData.getString("test_new_interface", "0")
            return s ?: "0"
        }
        if (settingKeys.contains(key)) {
            if (currentUser == "") {
                return ""
            }
            return database.getRecordField(BandDataStore.TableName.users, currentUser, key)
        }
        // From SDK 29 on, the download directory is computed rather than read from preferences,
        // and it is returned even without an account.
        if ((key == "fileDownloadDirectory") && (Build.VERSION.SDK_INT >= 29)) {
            return getStorageDirectory()
        } else if (accountId == "") {
            return ""
        }
        val prefs = preferences ?: return ""
        var str = prefs.getString(key, "") ?: ""
        // A project-specific layout key with no value falls back to the same key without the
        // project suffix.
        if (key.endsWith("songLayoutSelected") && key.endsWith(instance.currentProject) && str == "") {
            str = prefs.getString(key.replace(currentProject, ""), "") ?: ""
        }
        return str
    }

    fun commitEdits() {
        prefsEditor?.apply()
        prefsEditor = null
        backupManager.dataChanged()
    }

    /** Pages that reload when synced data changes, for as long as they stay added. */
    private val dataListeners = ArrayList<TableFragment>()

    fun addDataListener(listener: TableFragment) {
        if (!dataListeners.contains(listener)) dataListeners.add(listener)
    }

    /** Reloads the listening pages still added; the others are dropped until they register again. */
    fun notifyDataListeners() {
        dataListeners.removeAll { !it.isAdded }
        for (listener in ArrayList(dataListeners)) listener.reload(true)
    }

    fun saveData(updateSavedDate: Boolean, refreshView: Boolean): Boolean {
        if (accountId == "") {
            return false
        }
        // The result reflects only the database save. Later steps do not change the return value.
        val saved = database.saveDatabase(accountId)
        if (updateSavedDate) {
            putSetting("saved", FormatHelper.formatDate(Date(), true))
        }
        commitEdits()
        utilityToolbar.refreshButtons("sync")
        if (refreshView && navigationController.isAdded) {
            if (navigationController !is MainMenuFragment) {
                (navigationController as? TableFragment)?.reload(true)
            } else {
                (navigationController as? MainMenuFragment)?.reloadData(true)
            }
            mainView.updateLayout(false)
        }
        // Auto sync runs only for saves that also stamp the saved date.
        if (updateSavedDate && TextHelper.isTruthy(getSetting("autoSync"))) {
            sync.startSync(accountId, null)
        }
        return saved
    }

    fun isSyncAllowed():Boolean {
        var allow = true

        // The detail pane is checked first. The navigation screen is checked only if the detail
        // pane still allows the sync.
        if (mainView.isSplitMode()) {
            // in tablet mode, check detail view first:
            if ((detailViewController::class != ItemEditFragment::class) && (detailViewController is ItemEditFragment)) {
                allow = (detailViewController as? ItemEditFragment)?.resetEditor() ?: true
            }
            if (detailViewController is ChecklistEditFragment) {
                allow = (detailViewController as? ChecklistEditFragment)?.saveChanges() ?: true
            }
        }
        if (allow) {
            if (navigationController is ItemEditFragment) {
                allow = (navigationController as? ItemEditFragment)?.resetEditor() ?: true
            }
            if (navigationController is ChecklistEditFragment) {
                allow = (navigationController as? ChecklistEditFragment)?.saveChanges() ?: true
            }
        }
        return allow
    }

    fun runOnUiThreadDelayed(activity: Activity, runnable: Runnable, delay: Int) {
        // The delay is in milliseconds, and the runnable is posted to timerHandler.
        timerHandler.postDelayed(runnable, delay.toLong())
    }

    fun createDefaultMidiChannel() {
        logRepeatedMessage("createDefaultMIDIChannel", "channels before: ${NMJConfig.getNumChannels()}", false)
        NMJConfig.addChannel()
        // The channel just added is the last one, at index count - 1.
        NMJConfig.setMode(NMJConfig.getNumChannels() - 1, 1)
        NMJConfig.setName(NMJConfig.getNumChannels() - 1, "$appName - ${Build.MODEL}")
        logRepeatedMessage("createDefaultMIDIChannel", "channels after: ${NMJConfig.getNumChannels()}", false)
    }

    // Moves the chords of a chord-only line into the following lyric line as bracketed chords.
    fun inlineChords(formattedText: Spannable): Spannable {
        val text = formattedText as SpannableStringBuilder
        if (text.toString().isEmpty()) {
            return text
        }
        val lastChordLetter = if (TextHelper.isTruthy(getSetting("germanChordNames"))) {
            "H"
        } else {
            "G"
        }
        val chordPattern = Pattern.compile("\\b[A-" + lastChordLetter
                + "][b#\u266d\u266f]*\\d*(m|min|maj|Maj|\u25b3|dim|\u00b0|\u00f8|aug|\\+|-|sus|alt)*\\d*M?(add|/|\\()*[b#\u266d\u266f\\+-]*\\d*[\\+-]*\\)*(add|/|\\()*[b#\u266d\u266f\\+-]*\\d*[\\+-]*\\)*(\\/[A-"
                + lastChordLetter + "][b#\u266d\u266f]*)*[^\\w']")
        val linePattern = Pattern.compile(".*\\n")
        var lineMatcher = linePattern.matcher(text)
        var position = 0
        while (lineMatcher.find(position)) {
            val chordLineStart = lineMatcher.start()
            position = lineMatcher.end()
            // The line after a candidate chord line is its lyric line. A chord line with no
            // following line is left as is.
            val lyricLineEnd = if (lineMatcher.find(position)) {
                lineMatcher.end()
            } else {
                -1
            }
            if (lyricLineEnd == -1) {
                break
            }
            // A length of 1 is only the newline, so blank lines are never treated as chord lines.
            var chordLineLength = position - chordLineStart
            if (chordLineLength > 1) {
                val lyricLineLength = lyricLineEnd - position
                if (lyricLineLength > 1) {
                    val chordLine = text.subSequence(chordLineStart, position) as Spannable
                    val lyricLine = text.subSequence(position, lyricLineEnd) as Spannable
                    val test = text.subSequence(chordLineStart, position) as SpannableStringBuilder
                    var testMatcher = chordPattern.matcher(test)
                    // Each deletion changes the buffer, so the matcher is recreated and the search
                    // restarts until no chord is left. Whatever remains is the non-chord content.
                    while (testMatcher.find()) {
                        test.delete(testMatcher.start(), testMatcher.end())
                        testMatcher = chordPattern.matcher(test)
                    }
                    // only lines that hold nothing but chords and whitespace are merged
                    if (Regex("[ \u00a0\n]").replace(test.toString(), "").isEmpty()) {
                        val chordMatcher = chordPattern.matcher(chordLine)
                        var searchStart = 0
                        var insertedLength = 0
                        while (chordMatcher.find(searchStart)) {
                            val chordStart = chordMatcher.start()
                            // The chord pattern also consumes one trailing non-word character.
                            // Ending one before it keeps that character out of the chord and lets
                            // the next search start on it.
                            searchStart = chordMatcher.end() - 1
                            val chord = chordLine.subSequence(chordStart, searchStart) as SpannableStringBuilder
                            chord.insert(0, "[")
                            chord.append("]")
                            // insertedLength shifts later chords right by everything already
                            // inserted into the lyric line.
                            val insertPosition = position + chordStart + insertedLength
                            // pad the lyric line with spaces when the chord sits past its end
                            val overhang = chordStart - (lyricLineLength - 1)
                            if (overhang > 0) {
                                repeat(overhang) {
                                    text.insert(insertPosition - overhang, " ")
                                    insertedLength++
                                }
                            }
                            text.insert(insertPosition, chord)
                            insertedLength += chord.length
                        }
                        if (insertedLength > 0) {
                            text.delete(chordLineStart, position)
                        } else {
                            chordLineLength = 0
                        }
                        // The chord line was deleted and the lyric line grew by insertedLength, so
                        // the next line starts at lyricLineEnd - chordLineLength + insertedLength.
                        // When nothing was inserted, chordLineLength is 0 and scanning resumes
                        // right after the lyric line.
                        position = lyricLineEnd + insertedLength - chordLineLength
                        // The text was edited, so the line matcher must be rebuilt before it is
                        // used again.
                        lineMatcher = linePattern.matcher(text)
                    }
                }
            }
        }
        return text
    }

    fun buildSmartListFields(accountID:String?):HashMap<String, DefaultValueMap> {
        val fields = HashMap<String, DefaultValueMap>(database.getTableData(BandDataStore.TableName.smartListFilterFields))
        // Custom song fields get sort orders numbered upward from 100, in the order returned.
        var countFields = 100
        for (id in getCustomFieldsForTable(BandDataStore.TableName.songs, accountID)) {
            val fieldName = "custom_$id"
            val fieldInfo = DefaultValueMap()
            fieldInfo.put("name", database.getRecordField(BandDataStore.TableName.customFields, id, "name"))
            fieldInfo.put("field", fieldName)
            fieldInfo.put("sortOrder", countFields.toString())
            fields[fieldName] = fieldInfo
            countFields++
        }
        return fields
    }

    fun parseMonthStart(month:String):Date {
        val itemList = TextHelper.split(month, "-")
        // This requires at least three dash-separated parts and replaces the day with the first of
        // the month.
        itemList[2] = "01" // go back to first day in the month
        val monthString = TextHelper.join(itemList, "-")
        return FormatHelper.parseSqlDate(monthString, true)
    }

    fun countWeeksBetween(dateStart:String, dateEnd:String):Int {
        val startDate = getDateOfWeekday(dateStart, 0)
        val endDate = getDateOfWeekday(dateEnd, 0)
        // Both dates are moved to weekday 0, so the gap is whole weeks of 604800 seconds. Rounding
        // absorbs an hour's shift, so 167 hours gives 1.
        val diffWeeks = (endDate.time - startDate.time) / 1000 / 604800.0f
        return diffWeeks.roundToInt()
    }

    fun countYearsBetween(dateStart:String, dateEnd:String):Int {
        // This expects yyyy-MM-dd. The MM-dd parts compare correctly as strings. For example,
        // 2020-06-15 to 2023-03-01 gives 3 - 1 = 2 years.
        val startYear = dateStart.substring(0, 4)
        val endYear = dateEnd.substring(0, 4)
        val startDay = dateStart.substring(5, 10)
        val endDay = dateEnd.substring(5, 10)
        val factorDawg = if (startDay > endDay) {
            -1
        } else {
            0
        }
        return TextHelper.parseLeadingInt(endYear) - TextHelper.parseLeadingInt(startYear) + factorDawg
    }

    fun getWeekDate(month: String, weekday:Int):Date {
        val monthDate = parseMonthStart(month)
        val calendar = Calendar.getInstance()
        calendar.time = monthDate
        // Calendar.DAY_OF_WEEK is 1 for Sunday, so weekday 0 means Sunday. For example, if the
        // month starts on a Wednesday (4) and weekday is 1, diff is 1 - 3 = -2, which becomes 5,
        // giving the 6th.
        var diff = weekday - (calendar[Calendar.DAY_OF_WEEK] - 1)
        if (diff < 0) {
            diff += 7
        }
        calendar.add(Calendar.DATE, diff)
        return calendar.time
    }

    fun groupSongsBySet(simpleSongsArray: ArrayList<String>): ArrayList<ArrayList<String>> {
        val sets = ArrayList<ArrayList<String>>()
        var setIndex = -1
        for (songId in simpleSongsArray) {
            // an id starting with "-" begins a new set
            if (songId.startsWith("-") || setIndex == -1) {
                sets.add(ArrayList())
                setIndex++
            }
            sets[setIndex].add(songId)
        }
        return sets
    }

    fun copyFile(fromPath:String, toPath:String): Boolean {
        var success = false
        var src: FileChannel? = null
        var dest: FileChannel? = null
        try {
            src = FileInputStream(fromPath).channel
            dest = FileOutputStream(toPath).channel
            src.transferTo(0, src.size(), dest)
            success = true
        } catch (e: Exception) {
            Log.e("copyFile", "error copying file: $e")
            e.printStackTrace()
        }
        // Closing happens outside the copy block, so both channels are closed whether or not the
        // copy failed. Close errors are ignored.
        try {
            src?.close()
            dest?.close()
        } catch (e: Exception) {
        }

        return success
    }

    fun copyFromContentUri(fromContentProviderUri: Uri, toPath: String): Boolean {
        var success = false
        var inputStream: InputStream? = null
        var outputStream: FileOutputStream? = null
        try {
            inputStream = contentResolver.openInputStream(fromContentProviderUri)
            // A provider that returns no stream counts as a failed copy.
            if (inputStream == null) {
                return false
            }
            outputStream = FileOutputStream(toPath)
            val buffer=ByteArray(1024)
            var length = inputStream.read(buffer)
            // A read result of -1 marks the end of the stream and stops the loop.
            while (length > 0) {
                outputStream.write(buffer, 0, length)
                length = inputStream.read(buffer)
            }
            success = true
        } catch (e: Exception) {
            Log.e("copyFile", "error copying file: $e")
            e.printStackTrace()
        }
        try {
            inputStream?.close()
            outputStream?.close()
        } catch (e: Exception) {
        }

        return success
    }

    fun copyToContentUri(fromPath: String, toContentProviderUri: Uri): Boolean {
        var success = false
        var inputStream: FileInputStream? = null
        var outputStream: OutputStream? = null
        try {
            outputStream = contentResolver.openOutputStream(toContentProviderUri)
            if (outputStream == null) {
                return false
            }
            inputStream = FileInputStream(fromPath)
            val buffer=ByteArray(1024)
            var length = inputStream.read(buffer)
            while (length > 0) {
                outputStream.write(buffer, 0, length)
                length = inputStream.read(buffer)
            }
            success = true
        } catch (e: Exception) {
            Log.e("copyFile", "error copying file: $e")
            e.printStackTrace()
        }
        try {
            inputStream?.close()
            outputStream?.close()
        } catch (e: Exception) {
        }

        return success
    }

    fun writeBytesToUri(data:ByteArray, toContentProviderUri: Uri): Boolean {
        var success = false
        var outputStream: OutputStream? = null
        try {
            outputStream = contentResolver.openOutputStream(toContentProviderUri)
            if (outputStream == null) {
                return false
            }
            val nChunkSize = 1024
            var i = 0
            while (i < data.size) {
                var nTransferSize = nChunkSize
                // The last chunk is shortened to the bytes that remain. Empty data writes nothing
                // and still reports success.
                if (i + nChunkSize > data.size) {
                    nTransferSize = data.size - i
                }
                outputStream.write(data, i, nTransferSize)
                i += nTransferSize
            }
            success = true
        } catch (e: Exception) {
            Log.e("copyFile", "error copying file: $e")
            e.printStackTrace()
        }
        try {
            outputStream?.close()
        } catch (e: Exception) {
        }

        return success
    }

	private var restoreAppBar = false
	private var toggleMode = 0
	private var nfExtra: Runnable? = null
	private var activeTab = 0
	lateinit var keyLabels: List<String>
	private var lastTab = 0
	private var firstVisibleRow = 0
	lateinit var scaleLabels: List<String>
	private var lastVisibleRow = 0
	lateinit var sectionLabels: List<String>
    val backgroundDrawable: BitmapDrawable?
        get() = backgroundBitmapA
	private var selectedRow = 0
	lateinit var regularFont: Typeface
	lateinit var boldFont: Typeface
	private var colorVolume = 0
	private var digitalVelocity = 0
	private var flicManagerValue: FlicManager? = null
	private var mainScreenValue: MainScreen? = null
	private var midiConfigValue: ActionEditScreen? = null
	var isLoaded = false
		private set
	private var loadCount = 0
	private var cachedPlayer: ImportPickerFragment? = null
	private var currentId = ""
    val currentPage: ImportPickerFragment? get() = currentFragment
	private var currentFilter = ""
	private var midiInputs: ArrayList<NetworkMidiInput> = ArrayList()
	private var midiOutputs: ArrayList<NetworkMidiOutput> = ArrayList()
	private var parsedRecords: ArrayList<HashMap<String, Any>> = ArrayList()
	private var recentIds: ArrayList<String> = ArrayList()
	private var importItemsValue: ArrayList<String> = ArrayList()

	fun deleteAccount(id: String?): Boolean {
		// Returns false before anything is touched, so an empty id never removes a prefs file
		// named ".xml".
		if (id.isNullOrEmpty()) return false

		// Sync is cancelled first so it cannot rewrite the files and records that the following
		// lines delete.
		sync.cancelSync()
		// Files are deleted before the database because their names are read from the records that
		// deleteFile removes.
		deleteFilesFor(id)
		database.deleteFile(id)

		// Remove the account's SharedPreferences
		val prefsDir = filesDir.parent + File.separator + "shared_prefs"
		val prefFile = "$prefsDir${File.separator}$id.xml"
		File(prefFile).delete()

		// Remove from the accounts list
		val accountsRaw = appData.getString("accounts", "")
		val accounts = TextHelper.split(accountsRaw, ",")
		// The list is only rewritten when the id was in it, so an unknown id writes no prefs
		// change.
		if (accounts.contains(id)) {
			accounts.remove(id)
			val rejoined = TextHelper.join(accounts, ",")
			appData.edit().apply { putString("accounts", rejoined) }.apply()
		}

		// Called on every successful delete, so backup runs even when the accounts list was
		// unchanged.
		backupManager.dataChanged()
		return true
	}

	val activeTabValue: Int
		get() = activeTab

	val firstInstalledVersion: String
		get() = appData.getString("first_installed_version", "") ?: ""

	fun getVisibleProjectIds(accountId: String?, activeOnly: Boolean): ArrayList<String> {
		var accountId = accountId
		// An empty account is treated as "0", which sees every project and skips the membership
		// check.
		if (accountId.isNullOrEmpty()) accountId = "0"
		val userProjectIds = TextHelper.split(database.getRecordField(BandDataStore.TableName.users, accountId, "projects"), ",")
		val allProjectIds = database.listIds(BandDataStore.TableName.projects, "sortOrder", false, false)
		val visibleIds = ArrayList<String>()
		for (projectId in allProjectIds) {
			// Skip projects the user doesn't belong to (unless viewing as "0")
			if (accountId != "0" && projectId !in userProjectIds) continue
			// Skip inactive projects if only active ones are requested
			if (activeOnly && !StringUtils.isTrue(database
							.getRecordField(BandDataStore.TableName.projects, projectId, "active"))) continue
			visibleIds.add(projectId)
		}
		return visibleIds
	}

	fun resetProgress() {
		DisplayUtils.removeFromParent(progressBar)
		restoreAppBar = false
		contentView = null
		toggleMode = 0
	}

	fun toLinearVolume(dB: Double, scaleDb: Float, scaleEuro: Float): Float {
		// dB is scaled by scaleDb, so dB equal to scaleDb gives 10 and maps to exactly scaleEuro.
		// Worked example: dB 0 gives (1-1)/9 = 0; dB = scaleDb gives (10-1)/9 = 1, times
		// scaleEuro.
		val linear = Math.pow(10.0, dB / scaleDb)
		val max = Math.pow(10.0, 1.0)
		// The result is not clamped: dB above scaleDb returns more than scaleEuro, and negative dB
		// returns a small negative value.
		return ((linear - 1) / (max - 1)).toFloat() * scaleEuro
	}

	fun setSetList(screen: MainScreen?) {
		mainScreenValue = screen
	}

	/**
	 * Deletes the downloaded documents and recordings from disk
	 */
	fun deleteFilesFor(accountId: String?): Boolean {
		val fileTables = listOf(BandDataStore.TableName.documents, BandDataStore.TableName.recordings)
		// Get the file storage directory
		val downloadDir = "${getSetting("fileDownloadDirectory")}${File.separator}"
		for (table in fileTables) {
			// Iterate over each file and delete it from the disk
			val records = database.getTableData(table)
			for (id in records.keys) {
				// Get filename for storage on disk
				val fileName = database.getRecordField(table, id, "name")
				val suffix = database.getRecordField(table, id, "format")
				// The file name is "name - id.format", for example "Setlist - 42.pdf"; it must
				// match the name used when downloading, or the file stays on disk.
				val diskName = String.format("%s - %s.%s", fileName, id, suffix)
				val documentPath = downloadDir + diskName

				// Delete file from disk
				val documentFile = File(documentPath)
				if (documentFile.exists()) documentFile.delete()
			}
		}
		return true
	}

	fun generateRandomId(length: Int): String {
		var userStringId = ""
		val possiblePool = "1234567890ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
		// java.util.Random is seeded from the clock and is not cryptographically strong. With 62
		// symbols, length 8 gives 62^8 possible ids.
		val generator = Random()
		for (i in 0 until length) {
			val randomIndex = generator.nextInt(possiblePool.length)
			userStringId += possiblePool[randomIndex]
		}
		return userStringId
	}

	fun joinWithComma(items: ArrayList<String>?): String {
		return TextHelper.join(items, ",")
	}

	/**
	 * Sends MIDI data without spacing between the bytes
	 */
	fun sendMidiValues(bytes: ArrayList<Int>?, portName: String?) {
		sendMidiData(bytes, portName, 0)
	}

	lateinit var chordBracketChars: List<String>

	fun deleteOrphanedFiles(fileIds: String, fileTable: BandDataStore.TableName,
	                        parentTable: BandDataStore.TableName, idException: String?) {

		// Loop over each id in the given string
		val ids = TextHelper.split(fileIds, ",")
		for (id in ids) {
			// Loop over the parent records to see if any point to the current file
			var deleteFile = true
			// The parent table is reread for every id, so the cost grows with ids times parents.
			val parentRecords = database.getTableData(parentTable)
			for (key in parentRecords.keys) {
				// Skip the parent that matches the specified exception
				if (idException != null && idException == key) continue

				// Load the parent record
				val parentRecord = parentRecords[key] ?: HashMap<String, Any?>()

				// Split the string into an array and check if the id exists in it
				val recordFileIds = TextHelper.split(parentRecord[fileTable.toString()] as String?, ",")
				// The parent's column is named after fileTable, so that column must hold a
				// comma-separated list of ids.
				if (recordFileIds.contains(id)) {
					// File is still being used so marked to prevent deletion and break out of search
					deleteFile = false
					break
				}
			}

			// If the file has no parents then delete it
			if (deleteFile) {
				// Delete file from disk
				val downloadDir = "${getSetting("fileDownloadDirectory")}${File.separator}"
				val diskName = "${database.getRecordField(fileTable, id, "name")} - $id." +
						database.getRecordField(fileTable, id, "format")
				val documentFile = File(downloadDir + diskName)
				if (documentFile.exists()) documentFile.delete()

				// Remove from database
				database.removeRecord(fileTable, id)
			}
		}
	}

	val midiState: ActionEditScreen?
		get() = midiConfigValue

	fun hasSecondExternalStorage(): Boolean {
		// The first entry of getExternalFilesDirs is the primary storage, so more than one entry
		// means a second volume is mounted.
		return if (Build.VERSION.SDK_INT > 19) getExternalFilesDirs(null).size > 1 else false
	}

	fun sendMidiData(values: ArrayList<Int>?, portName: String?, gapNanosec: Long) {
		// Null or empty input returns before logging, so the toolbar's sent indicator only fires
		// when there was data.
		if (values == null || values.size == 0) return

		// Convert values to string format for logging
		val hexValues: MutableList<String> = ArrayList()
		// Each value is formatted as two upper-case hex digits; Locale.ROOT keeps the letters the
		// same whatever the device language.
		for (i in values.indices) hexValues.add(String.format("%02x", values[i]).uppercase(Locale.ROOT))

		// Log
		val portStr = if (portName.isNullOrEmpty()) "all ports" else "port $portName"
		logRepeatedMessage("sendMidiData", "sending data $hexValues to $portStr", true)

		// Convert sequence to byte array
		val byteVals = ByteArray(values.size)
		// toByte keeps only the low 8 bits, so 0x90 becomes -112, which is still the status byte
		// the receiver expects.
		for (i in byteVals.indices) byteVals[i] = values[i].toByte()

		// Network
		if (midiEnabled) {
			// Loop over configured channels
			for (output in networkOutputs) {
				val index = output.channelIndex

				// Continue loop if port names are defined and do not match the current channel
				if (!portName.isNullOrEmpty() && portName != NMJConfig.getName(index)) continue
				try {
					output.sendMidiOnThread(byteVals)
				} catch (e: Exception) {
					val message = "error sending to " + NMJConfig.getName(output.channelIndex) +
							": $e"
					logRepeatedMessage("sendMidiData", message, true)
				}
			}
		} else {
			// The android.media.midi classes used below need API 23, so older devices send nothing
			// when network MIDI is off.
			if (Build.VERSION.SDK_INT < 23) return

			// Add the virtual MIDI ports when sending to all ports
			val channelListA = ArrayList(parsedRecords)
			val service: VirtualMidiService? = virtualMidiService
			// Virtual ports have generated names like virtual_0, so they are only added when no
			// port name is given.
			if (service != null && portName.isNullOrEmpty()) {
				val ports = service.outputPortReceivers ?: emptyArray<MidiReceiver>()
				for (j in ports.indices) {
					val thisVirtualPort = ports[j]
					val channel = HashMap<String, Any>()
					channel["name"] = "virtual_$j"
					channel["port"] = thisVirtualPort
					channelListA.add(channel)
				}
			}

			// Loop over configured channels
			for (channel in channelListA) {
				// Extract variables
				val name = channel["name"] as String? ?: ""
				val port = channel["port"] as MidiReceiver?

				// Continue loop if port names are defined and do not match the current channel
				if (!portName.isNullOrEmpty() && portName != name || port == null) continue
				try {
					// Standard scheduling method
					if (gapNanosec <= 0) {
						port.send(byteVals, 0, byteVals.size)

						// Send each byte separately, spaced by the given gap
					} else {
						val startTime = System.nanoTime()
						for (i in byteVals.indices) {
							// Byte i is scheduled at start + i*gap; with a 1,000,000 ns gap the
							// third byte goes out 2 ms after the first.
							val offset = i * gapNanosec
							val eventTime = startTime + offset
							port.send(byteVals, i, 1, eventTime)
						}
					}
				} catch (e: Exception) {
					val message = "error sending to $name: $e"
					logRepeatedMessage("sendMidiData", message, true)
				}
			}
		}

		utilityToolbar.startMidiBlink()
	}

	lateinit var quasiValuesList: List<String>

	fun resetMidiPorts() {
		// Channel count is set to zero before the lists are cleared so that no old input or output
		// is reached afterwards.
		NMJConfig.setNumChannels(0, true)
		midiInputs.clear()
		midiOutputs.clear()
		this@App.runOnMainView(true, false)
	}

	val colorVolumeValue: Int
		get() = colorVolume

	val activeFlicManager: FlicManager?
		get() = this@App.flicManagerValue

	fun getRecentIds(): ArrayList<String> {
		return recentIds
	}

	/**
	 * Shortcut for navigating to a given action/event/checklist/notifications/set list page
	 * @param page Name of the page to open
	 * @param id Item id to open
	 * @param afterMenuClose Set to TRUE to open the page once the slide menu has closed
	 */
	fun openPage(page: String, id: String, afterMenuClose: Boolean) {
		// Schedule the opening for when the slide menu has closed
		if (afterMenuClose) {
			// The same call with afterMenuClose false is stored in nfExtra so that it runs once
			// the slide menu has closed.
			val runnable = Runnable { openPage(page, id, false) }
			nfExtra = runnable
			closeSlideMenu()

			// Open the page
		} else {
			// Resolve the account of the item to load and switch to it
			// Do not open another page if there is no account...
			val table = database.tableFromName(page)
			val accountId = resolveAccountId(id, table)
			// An id whose account cannot be resolved opens nothing, not even a page from the
			// current account.
			if (accountId.isNullOrEmpty()) return
			// Switched before any screen is built so that the new fragments read the item's
			// account.
			switchAccount(accountId, true, null)
			when (page) {
				"set_list" -> {
					val screen = MainScreen()
					screen.setSetListId(id)
					screen.setPendingTitle("")
					screen.setSmartListMode(false)
					screen.setSelectedSongName(id)
					screen.setLayoutName("")
					showFragment(mainView, screen)
				}
				"action" -> {
					// In split mode the list is shown first and the editor goes into the detail
					// pane beside it.
					if (mainView.isSplitMode()) {
						val ff = ActionsFragment()
						showFragment(mainView, ff)
					}

					val afragment = ActionEditScreen()
					afragment.itemId = id
					if (mainView.isSplitMode()) {
						mainView.setDetailController(afragment)
					} else {
						showFragment(mainView, afragment)
					}
				}
				"event" -> {
					if (mainView.isSplitMode()) {
						val f = EventsFragment()
						showFragment(mainView, f)
					}

					val efragment = EventEditor()
					efragment.itemId = id
					if (mainView.isSplitMode()) {
						mainView.setDetailController(efragment)
					} else {
						showFragment(mainView, efragment)
					}
				}
				"checklist" -> {
					if (mainView.isSplitMode()) {
						val f = ChecklistsFragment2()
						showFragment(mainView, f)
					}

					val efragment2 = ChecklistEditFragment()
					efragment2.checklistId = id
					efragment2.eventId = ""
					if (mainView.isSplitMode()) {
						mainView.setDetailController(efragment2)
					} else {
						showFragment(mainView, efragment2)
					}
				}
				"notifications" -> {
					// Stored before the menu is shown so the notifications view can pick up the
					// item.
					currentId = id
					if (mainView.isSplitMode()) {
						val f = MainMenuFragment()
						showFragment(mainView, f, true)
						mainView.showDefaultDetail()
					}
					val f = NotificationsFragment()
					if (mainView.isSplitMode()) {
						this.utilityToolbar.showNotificationsDialog()
					} else {
						showFragment(mainView, f)
					}
				}
			}
		}
	}

	lateinit var tuningLabels: List<String>

	fun keepScreenOn(activity: Activity?) {
		if (activity != null && activity.window != null) {
			activity.window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
		}
	}

	fun clearKeepScreenOn(activity: Activity?) {
		activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
	}

	val uiScale: Int
		get() = digitalVelocity

	fun getCurrentFragment(): ImportPickerFragment? {
		return currentFragment
	}

    lateinit var repeatNames: List<String>

    lateinit var actionNames: List<String>

    lateinit var triggerNames: List<String>

    lateinit var boldTypeface: Typeface

    lateinit var italicTypeface: Typeface

    private var backgroundBitmapA: BitmapDrawable? = null

    var backgroundBitmapB: BitmapDrawable? = null

    var backgroundBitmapC: BitmapDrawable? = null

    /**
     * Colors are opaque ARGB ints, written as negative numbers because the alpha byte sets the
     * sign bit.
     */
    private var colorBlueDark = -0xc0560b

    private var colorOrange = -27874

    var colorYellow: Int = -1459152

    private var colorDisabled = -8355712

    private var tintColor: Int = 0

    private var groupedBackgroundColor: Int = 0

    private var themeStyle: Int = 0

    private var titleTextColor: Int = 0

    private var selectionColor: Int = 0

    var borderColor: Int = 0

    var highlightColor = 0
        private set

    private var secondaryAccentColor: Int = 0

    private var tertiaryAccentColor: Int = 0

    private var selectedRowColor: Int = 0

    private var cellBackgroundColor: Int = 0

    private var listBackgroundColor: Int = 0

    private var selectedCellColor: Int = 0

    private var popupBackgroundColor: Int = 0

    private var alternateRowColor: Int = 0

    private var toolbarColor: Int = 0

    var dividerColor: Int = 0

    private var groupedTableBackgroundRes: Int = 0

    private var colorPageBackground: Int = 0
    val pageBackgroundColor: Int
        get() = colorPageBackground

    private var placeholderColor: Int = 0

    private var searchFieldColor: Int = 0

    private var primaryPatternRes: Int = 0

    private var secondaryPatternRes: Int = 0

    private var labelTextColor: Int = 0

    private var colorInactiveIcon: Int = 0
    val inactiveIconColor: Int
        get() = colorInactiveIcon

    private var successColor: Int = 0

    private var errorColor: Int = 0

    private var colorHintText: Int = 0
    val hintTextColor: Int
        get() = colorHintText

    private var badgeTextColor: Int = 0

    private var colorSelectedText: Int = 0

    private var debugEnabled2 = false

    var lastActiveTime = 0L

    fun expandRecurrence(dateStart: String, recurrenceType: Int, repeatWeekDays: ArrayList<String>, repeatMonthWeeks: ArrayList<String>, startWeek: Int, repeatMonthDays: ArrayList<String>, interval: Int, repeatEnd: String, count: Int): ArrayList<String> {

            var results = ArrayList<String>()

            // With neither a usable end date nor a count there is no bound on the expansion, so an
            // empty list is returned. An end date that sorts before the start counts as unusable,
            // since the string comparison relies on the dates sharing one sortable format.
            if ((repeatEnd == "" || repeatEnd.compareTo(dateStart) < 0) && count == 0) {
                return results
            }

            val cal = Calendar.getInstance()
            // The interval filter at the end keeps only every interval-th generated date, so the
            // count is scaled up first. For example, count 3 with interval 2 generates 6 dates and
            // keeps indexes 0, 2 and 4.
            var maxCount = count
            // the count is applied after every interval-th date is kept
            if (maxCount > 0 && interval > 1) {
                maxCount *= interval
            }

            when (recurrenceType) {
                2 -> {
                    if (maxCount <= 0) {
                        maxCount = countWeeksBetween(dateStart, repeatEnd) + 1
                    }
                    var week = getDateOfWeekday(dateStart, 0)
                    var i = 0
                    // Here i counts emitted dates, not weeks. It rises once per selected weekday,
                    // and a week is always finished once started, so a few more dates than
                    // maxCount can be produced.
                    while (i < maxCount) {
                        for (day in repeatWeekDays) {
                            // Each weekday entry is a 1-based offset from the week start that
                            // getDateOfWeekday returns for index 0. "1" is the week start itself
                            // and "3" is two days later.
                            val offset = TextHelper.helpers.parseLeadingInt(day) - 1
                            cal.time = week
                            cal.add(Calendar.DATE, offset)
                            results.add(FormatHelper.formatSqlTimestamp(cal.time, true, false))
                            i++
                        }
                        cal.time = week
                        cal.add(Calendar.DATE, 7)
                        week = cal.time
                    }
                }
                3 -> {
                    if (maxCount <= 0) {
                        maxCount = monthsBetween(dateStart, repeatEnd) + 1
                    }
                    var month = parseMonthStart(dateStart)
                    var i = 0
                    while (i < maxCount) {
                        for (week in repeatMonthWeeks) {
                            val monthStr = FormatHelper.formatSqlTimestamp(month, true, false)
                            var date: Date
                            // A week value of 5 is handled by getWeekStartDate instead of an
                            // offset. Values 1 to 4 add (n - 1) * 7 days to the first matching
                            // weekday, so 3 means 14 days later.
                            if (TextHelper.helpers.parseLeadingInt(week) == 5) {
                                date = getWeekStartDate(monthStr, startWeek)
                            } else {
                                date = getWeekDate(monthStr, startWeek)
                                val offset = (TextHelper.helpers.parseLeadingInt(week) - 1) * 7
                                cal.time = date
                                cal.add(Calendar.DATE, offset)
                                date = cal.time
                            }
                            val resultDate = FormatHelper.formatSqlTimestamp(date, true, false)
                            // Two week entries can resolve to the same day, so duplicates are
                            // skipped. The counter still advances for the skipped entry.
                            if (!results.contains(resultDate)) {
                                results.add(resultDate)
                            }
                            i++
                        }
                        cal.time = month
                        cal.add(Calendar.MONTH, 1)
                        month = cal.time
                    }
                }
                4 -> {
                    if (maxCount <= 0) {
                        maxCount = monthsBetween(dateStart, repeatEnd) + 1
                    }
                    var month = parseMonthStart(dateStart)
                    var i = 0
                    while (i < maxCount) {
                        for (day in repeatMonthDays) {
                            var offset = TextHelper.helpers.parseLeadingInt(day) - 1
                            cal.time = month
                            // The day is clamped to the month's last day. Day 31 gives offset 30,
                            // and in a 30-day month the maximum offset is 29, so the date falls on
                            // the 30th.
                            val max = cal.getActualMaximum(Calendar.DATE) - 1
                            if (offset > max) {
                                offset = max
                            }
                            cal.time = month
                            cal.add(Calendar.DATE, offset)
                            results.add(FormatHelper.formatSqlTimestamp(cal.time, true, false))
                            i++
                        }
                        cal.time = month
                        cal.add(Calendar.MONTH, 1)
                        month = cal.time
                    }
                }
                5 -> {
                    if (maxCount <= 0) {
                        maxCount = monthsBetween(dateStart, repeatEnd) + 1
                    }
                    // The yearly case steps from the start date itself, so the first entry equals
                    // dateStart. dateStart must begin with a four-digit year and hold a month and
                    // day at positions 5 to 10.
                    var current = dateStart
                    var i = 0
                    while (i < maxCount) {
                        results.add(current)
                        i++
                        val year = TextHelper.helpers.parseLeadingInt(current.substring(0, 4)) + 1
                        // Each year reuses the month and day of dateStart, not of the previous
                        // entry. A clamped 02-28 therefore returns to 02-29 in the next year
                        // divisible by 4.
                        var day = dateStart.substring(5, 10)
                        // Years not divisible by 4 get 02-28 in place of 02-29. This is the only
                        // leap-year rule applied.
                        if (day == "02-29" && year % 4 != 0) {
                            day = "02-28"
                        }
                        current = String.format("%d-%s", year, day)
                    }
                }
            }

            // This keeps indexes 0, interval, 2 * interval and so on. With interval 3, seven dates
            // shrink to indexes 0, 3 and 6.
            if (interval > 1) {
                val filtered = ArrayList<String>()
                var i = 0
                while (i < results.size) {
                    filtered.add(results[i])
                    i += interval
                }
                results = filtered
            }

            // The first kept date is dropped, so the result holds only the dates after it. At
            // least one date must have been generated by this point, or removeAt throws
            // IndexOutOfBoundsException.
            results.removeAt(0)
            return results
        }

    fun setLastUpdate(lastSync: Long) {
        lastActiveTime = lastSync
    }

    fun saveSyncId() {
        // Each call stores a fresh 6-character id under "syncId" and replaces any earlier one.
        val deviceId = generateRandomId(6)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()
        editor.putString("syncId", deviceId)
        editor.apply()
    }

    fun showFlicDisconnectHint() {
        debugEnabled2 = true
        Toast.makeText(this, getString(R.string.DISCONNECT_FLIC_2_BUTTON_HINT), Toast.LENGTH_LONG).show()
    }

    /**
     * portType 0 lists inputs and outputs together, 1 lists inputs only and 2 outputs only. Only
     * type 0 adds the "(input)" or "(output)" suffix, so the two kinds stay distinguishable in one
     * sorted list.
     */
    fun listMidiDeviceNames(portType: Int): ArrayList<String> {
        val names = ArrayList<String>()

        if (midiEnabled) {
            if (portType == 0 || portType == 1) {
                names.addAll(getMidiPortNames(true))
            }
            if (portType == 0 || portType == 2) {
                names.addAll(getMidiPortNames(false))
            }
        } else {
            // When midiEnabled is false, eventRows are listed as inputs and checklistRows as
            // outputs. A row without a "name" string shows as "unknown".
            var suffix: String?
            if (portType == 0 || portType == 1) {
                val midiInputs = eventRows
                for (input in midiInputs) {
                    suffix = input["name"] as String?
                    if (suffix == null) {
                        suffix = "unknown"
                    }
                    if (portType == 0) {
                        suffix = "$suffix (input)"
                    }
                    names.add(suffix)
                }
            }
            if (portType == 0 || portType == 2) {
                val midiOutputs = checklistRows
                for (output in midiOutputs) {
                    suffix = output["name"] as String?
                    if (suffix == null) {
                        suffix = "unknown"
                    }
                    if (portType == 0) {
                        suffix = "$suffix (output)"
                    }
                    names.add(suffix)
                }
            }
        }

        // The list is sorted after both kinds are added, so with portType 0 inputs and outputs
        // interleave alphabetically.
        names.sort()
        return names
    }

    fun initMidi() {
        // Below API 19 nothing is set up, and midiConfig stays null.
        if (Build.VERSION.SDK_INT < 19) {
            return
        }

        val flic = flicManager
        // The Flic setup runs again whenever the manager is missing or not initialized. Its
        // callback is moved onto the activity thread before applyFlicUpdate runs.
        if (flic == null || !flic.isInitialized()) {
            FlicManager.setAppCredentials("YOUR_FLIC_APP_ID", "YOUR_FLIC_APP_SECRET", appName)
            try {
                FlicManager.getInstance(this) { f: FlicManager ->
                    runOnUiThread(mainView) { onFlicManagerReady(f) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        // midiConfig is created only once. The button list falls back to an empty list, so
        // attachFlicButtons and addFlicTriggers always run after the first creation.
        if (midiConfig == null) {
            midiConfig = FlicButtonManager.initAndGetInstance(this, Handler())

            var buttons: List<FlicButton>? = null
            if (midiConfig != null) {
                buttons = midiConfig!!.getButtons()
            }
            if (buttons == null) {
                buttons = LinkedList<FlicButton>()
            }
            attachFlicButtons(ArrayList(buttons))
            addFlicTriggers()
        }
    }

    fun applyColorTheme(refresh: Boolean) {
        val theme = TextHelper.helpers.parseLeadingInt(getSetting("colorTheme"))

        // Light uses alpha 19 for the primary pattern and 38 for the secondary one. Dark swaps
        // them to 38 and 19, and it also swaps the two pattern resources.
        var backgroundAlpha = 19
        var decorAlpha = 38

        if (theme == ColorTheme.light.ordinal) {
            tintColor = colorBlueDark
            groupedBackgroundColor = -1644826
            separatorColor = -4144960
            textColor = -14671840
            themeStyle = R.style.app_light
            secondaryTextColor = -8355712
            titleTextColor = -13421773
            headerTextColor = -13421773
            selectionColor = -14846277
            highlightColor = colorBlueDark
            secondaryAccentColor = colorOrange
            tertiaryAccentColor = colorYellow
            disabledTextColor = -6710887
            borderColor = -3355444
            selectedRowColor = -14846277
            cellBackgroundColor = -1315861
            listBackgroundColor = -1
            inputBackgroundColor = -1
            selectedCellColor = -3355444
            popupBackgroundColor = -1
            alternateRowColor = -328966
            toolbarColor = -1184275
            dividerColor = -4144960
            groupedTableBackgroundRes = R.drawable.bg_grouped_table_light
            colorPageBackground = -1
            placeholderColor = -8355712
            searchFieldColor = 15790321
            primaryPatternRes = 2131100046
            secondaryPatternRes = 2131100045
            labelTextColor = -13421773
            shadowColor = -6710887

            val vc = navigationController.view
            vc?.setBackgroundColor(0xFF4C4C4C.toInt())

            iconColor = -8355712
            colorInactiveIcon = -4144960
            successColor = -12995254
            errorColor = -1882835
            buttonTextColor = -1
            colorHintText = -6710887
            badgeTextColor = -1
            colorSelectedText = -1
        } else {
            tintColor = colorBlueDark
            groupedBackgroundColor = -14803426
            separatorColor = -12566464
            textColor = -394759
            themeStyle = R.style.app
            secondaryTextColor = -5723992
            titleTextColor = -394759
            headerTextColor = -394759
            selectionColor = -14977605
            disabledTextColor = -10066330
            borderColor = -12303292
            highlightColor = colorBlueDark
            secondaryAccentColor = colorOrange
            tertiaryAccentColor = colorYellow
            selectedRowColor = -16747636
            cellBackgroundColor = -13948117
            listBackgroundColor = -16777216
            inputBackgroundColor = -16777216
            selectedCellColor = -15580818
            popupBackgroundColor = -16777216
            alternateRowColor = -15395563
            toolbarColor = -14671840
            dividerColor = -12566464
            groupedTableBackgroundRes = R.drawable.bg_grouped_table_dark
            colorPageBackground = -15592942
            placeholderColor = -8355712
            searchFieldColor = -12961477
            primaryPatternRes = 2131100045
            secondaryPatternRes = 2131100046
            labelTextColor = -394759
            shadowColor = -13421773

            val vc = navigationController.view
            vc?.setBackgroundColor(0xFFE5E5E5.toInt())

            iconColor = -8355712
            colorInactiveIcon = -11711155
            successColor = -12995254
            errorColor = -1882835
            buttonTextColor = -1
            colorHintText = -8355712
            badgeTextColor = -1
            colorSelectedText = -1

            backgroundAlpha = 38
            decorAlpha = 19
        }

        colorDisabled = -8355712
        // Form buttons, field hints, input backgrounds, button tints and their selected state, and
        // the sliders and progress bars (previewWidth), read the theme under these names.
        digitalVelocity = tintColor
        previewWidth = tintColor
        bandCount = buttonTextColor
        bandSetIndex = secondaryAccentColor
        offsetCount = buttonTextColor
        fontSize = colorHintText
        columnCount = inputBackgroundColor
        pitchTextColumn = tintColor
        presetCount = secondaryAccentColor

        // The grouped background is scaled to the full real display size, not to any view, so it
        // covers the whole screen.
        val bitmapA = BitmapFactory.decodeResource(resources, groupedTableBackgroundRes)
        val rect = utils.getRealDisplayRect(context)
        val bitmapA2 = Bitmap.createScaledBitmap(bitmapA, rect.width(), rect.height(), true)
        backgroundBitmapA = BitmapDrawable(resources, bitmapA2)

        val bitmapB = BitmapFactory.decodeResource(resources, primaryPatternRes)
        // The density is set to the display density rounded to an int, so 2.75 becomes 3. This
        // sets how large each repeated tile is drawn.
        bitmapB.density = resources.displayMetrics.density.roundToInt()
        val bitmapB2 = BitmapDrawable(resources, bitmapB)
        bitmapB2.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        bitmapB2.alpha = backgroundAlpha
        backgroundBitmapB = bitmapB2

        val bitmapC = BitmapFactory.decodeResource(resources, secondaryPatternRes)
        bitmapC.density = resources.displayMetrics.density.roundToInt()
        val bitmapC2 = BitmapDrawable(resources, bitmapC)
        bitmapC2.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        bitmapC2.alpha = decorAlpha
        backgroundBitmapC = bitmapC2
        defaultTextColor = textColor

        // Every theme field and drawable is assigned above this point, so applyColors and the
        // toolbar read the new values rather than the previous theme's.
        mainView.applyColors()
        mainView.invalidateOptionsMenu()
        utilityToolbar.applyThemeColors()

        // onResume runs only when the detail controller is not active and is added.
        if (!detailViewController.active) {
            if (detailViewController.isAdded) {
                detailViewController.onResume()
            }
        }
    }

    val isNetworkConnected: Boolean
        get() {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Only network type 0 is checked, and the result is true whenever its info exists,
            // without checking its connection state.
            val networkInfo = cm.getNetworkInfo(0)
            return networkInfo != null
        }

    val songLayoutName: String
        get() {
            var layoutKey = ""
            val widthPx = utils.getRealDisplayRect(mainView).width().toFloat()
            val isPortrait = utils.getRealDisplayRect(mainView).height() > widthPx
            // This is the main view's width as a fraction of the real display width. A 1000 px
            // view on a 2000 px display gives 0.5, which selects "songLayoutSelectedHalf".
            val halfRatio = (mainView.view.width / widthPx).toDouble()
            if (halfRatio > 0.9 && halfRatio < 1.1) {
                layoutKey = "songLayoutSelected"
            } else if (halfRatio > 0.55 && halfRatio < 0.7) {
                layoutKey = "songLayoutSelectedTwoThirds"
            } else if (halfRatio > 0.4 && halfRatio < 0.6) {
                layoutKey = "songLayoutSelectedHalf"
            } else if (halfRatio > 0.3 && halfRatio < 0.4) {
                layoutKey = "songLayoutSelectedOneThird"
            }
            // "Portrait" is appended when the display is taller than wide. currentLabel comes
            // last, for example "songLayoutSelectedHalfPortrait" followed by the label.
            if (isPortrait) {
                layoutKey = "${layoutKey}Portrait"
            }
            return layoutKey + currentLabel
        }

    fun createDefaultLayouts() {
        val du = DisplayUtils.utils

        val mainMetrics = du.getWindowRect(mainView)
        val mw = du.intPxToDpDouble(this, mainMetrics.width())
        val mh = du.intPxToDpDouble(this, mainMetrics.height())
        // Window sizes are converted to dp and then sorted by size, so the landscape and portrait
        // figures below do not depend on the orientation the device is in while this runs.
        val maxDim = mw.coerceAtLeast(mh)
        val minDim = mw.coerceAtMost(mh)

        val hp = mainView.currentFragment
        val ba = hp?.activity
        // A large header is 96 dp and the normal one 56 dp. The landscape and portrait headers are
        // checked separately with the arguments 2 and 1, so the two can differ. A null controller
        // or activity falls back to 56.
        val mhc = if (ba?.isTallToolbar == true) 96.0 else 56.0
        val mhl = if (ba?.isTallToolbar == true) 96.0 else 56.0
        val bhc = du.intPxToDpDouble(this, du.getNavigationBarHeight(this))
        // On a phone the navigation bar sits on the side in landscape, so it is taken from the
        // landscape width. On a tablet it stays at the bottom, so it is taken from the landscape
        // height through rnba instead.
        val lnba = if (!du.isTabletLayout(this)) bhc else 0.0
        val rnba = if (!du.isTabletLayout(this)) 0.0 else bhc

        val landscapeWidth = maxDim - lnba
        // Usable landscape height is the short side minus a fixed 25 dp, the header height and any
        // bottom navigation bar. For example, minDim 411, mhc 56 and rnba 0 give 411 - 25 - 56 =
        // 330.
        val landscapeHeight = minDim - 25.0 - mhc - rnba
        // Portrait width is the full short side. Nothing is subtracted because the navigation bar
        // never takes portrait width in this calculation.
        val portraitWidth = minDim - 0.0
        // In portrait the navigation bar is always subtracted from the height, since it sits at
        // the bottom in both layouts. For example, maxDim 684, mhl 56 and bhc 48 give 684 - 25 -
        // 56 - 48 = 555.
        val portraitHeight = maxDim - 25.0 - mhl - bhc

        // button sizes are scaled relative to a 660 unit reference
        val scaleCondensed = landscapeHeight / 660.0
        // For example, landscapeHeight 330 gives scaleCondensed 0.5. A 60 x 52.2 reference button
        // then becomes 30 x 26.1 dp. Portrait buttons scale by portraitWidth instead, so 411 dp
        // gives about 0.62.
        val scaleTall = portraitWidth / 660.0

        val layouts = BandDataStore.TableName.layouts
        // The new layouts are assigned to every project at once, as a comma-separated list of ids
        // in sortOrder.
        val projectIds = PrefUtils.helpers.join2(database.listIds(BandDataStore.TableName.projects, "sortOrder", false, false), ",")
        // In single-user mode the users field is written empty. The check above reads that as
        // visible to all users, so a later run still finds these layouts and does not duplicate
        // them.
        val userName = if (database.countRows(BandDataStore.TableName.users) <= 1) "" else currentUser
        val deviceModel = Build.MODEL
        // Every layout created in one run shares the same added timestamp and device model.
        val addedDate = FormatHelper.formatSqlDateTime(Date(), true)

        val existingLayouts = ArrayList<String>()
        for (layoutId in database.getTableData(layouts).keys) {
            val layoutData = database.getRecord(layouts, layoutId)
            if (layoutData != null) {
                // A missing users or projects field reaches split as null. The empty-list test
                // above relies on split returning an empty list in that case.
                val layoutUsers = PrefUtils.helpers.split((layoutData as HashMap<*, *>)["users"] as String?, ",")
                // An empty users list means the layout is shared, so it counts for every user,
                // just like a layout that names the current user.
                if (layoutUsers.size == 0 || layoutUsers.contains(currentUser)) {
                    val layoutProjects = PrefUtils.helpers.split(layoutData["projects"] as String?, ",")
                    // Only layouts assigned to the current project block creation. A matching
                    // layout in another project does not stop a new default from being added here.
                    if (layoutProjects.contains(currentProject)) {
                        // The stored width and height are strings. Only their leading integer is
                        // compared, so a value such as "684" or "684.0" reads as 684.
                        val layoutWidth = PrefUtils.helpers.parseLeadingInt(layoutData["width"] as String?)
                        val layoutHeight = PrefUtils.helpers.parseLeadingInt(layoutData["height"] as String?)

                        // A stored layout counts as already present when its width and height
                        // match this screen in either orientation, after rounding the dp sizes to
                        // whole numbers. For example, 411.4 x 683.6 dp matches a layout stored as
                        // 411 x 684 or as 684 x 411. Layouts saved for a different screen size
                        // never block creation here.
                        if ((layoutWidth == mw.roundToInt() && layoutHeight == mh.roundToInt()) || (layoutWidth == mh.roundToInt() && layoutHeight == mw.roundToInt())) {
                            // Each match is keyed as "<name> - portrait" or "<name> - landscape".
                            // The orientation comes from the stored height and width, not from the
                            // name. Any localized portrait suffix is stripped from the name first,
                            // so a name that carries the suffix still yields the same key the
                            // checks below build from the string resources.
                            existingLayouts.add((layoutData["name"] as String).replace(" - " + getString(R.string.ORIENTATION_PORTRAIT), "") + " - " + (if (layoutHeight > layoutWidth) "portrait" else "landscape"))
                        }
                    }
                }
            }
        }

        // Each item is written as type,centerX,centerY,width,height followed by type-specific options.
        // If serializing fails, the previous layout's items are reused.
        var itemsJson = ""
        // Compact screens get a different set. There is no landscape Overlapping Buttons, More
        // Buttons or More Controls layout, the big-fields layouts are portrait only, and landscape
        // Split View is created only when landscape is allowed.
        if (mainView.isSplitView) {
            run {
                val layoutName = getString(R.string.LAYOUT_FULL_SCREEN_LYRICS)
                val altName = getString(R.string.LAYOUT_BIG_SET_LIST)
                // The layout is skipped if either this name or its alternate name already exists
                // in this orientation. A layout saved under the alternate name therefore still
                // blocks a duplicate.
                if (!existingLayouts.contains("$layoutName - landscape") && !existingLayouts.contains("$altName - landscape")) {
                    // 44 dp is held back below the song list, so the list ends above the bottom
                    // strip while the document viewer below still spans the full height.
                    val listHeight = landscapeHeight - 44.0
                    val itemsList = ArrayList<String>()
                    // Locale.US keeps the decimal point as ".". A comma decimal separator would
                    // break the comma-separated item fields. For example, a 684 x 286 dp list is
                    // written as "songList,342.00,143.00,684.00,286.00,...".
                    itemsList.add(String.format(Locale.US, "songList,%.2f,%.2f,%.2f,%.2f,75,75,75,75,75,75,0,0,1,notesButton|tempoButton|pitchButton|automationButton|documentButton|recordingButton|midiButton,key|tempo|tags", landscapeWidth / 2, listHeight / 2, landscapeWidth, listHeight))
                    itemsList.add(String.format(Locale.US, "documentViewer,%.2f,%.2f,%.2f,%.2f,,,,0,1", landscapeWidth / 2, landscapeHeight / 2, landscapeWidth, landscapeHeight))

                    try {
                        // itemsJson is shared by every block. If this call throws, the value from
                        // the previous block is written instead. In the very first block it stays
                        // empty.
                        itemsJson = ObjectMapper().writeValueAsString(itemsList)
                    } catch (e: Exception) {
                        Log.e("loadDefaultLayouts", "error serializing data: $e")
                        e.printStackTrace()
                    }

                    // The first write passes a null id. Its result is the id that every remaining
                    // field of this record is written to, so the name write must come first.
                    val newId = database.writeField(layouts, null, "name", layoutName)
                    database.writeField(layouts, newId, "projects", projectIds)
                    database.writeField(layouts, newId, "users", userName)
                    database.writeField(layouts, newId, "items", itemsJson)
                    database.writeField(layouts, newId, "toolbarButtons", "switchLayout,editLayout,editSong,quickAdd")
                    database.writeField(layouts, newId, "toolbarItems", "currentTime,remainingTime,completionTime,")
                    database.writeField(layouts, newId, "leftSwipeActions", "nextSong")
                    database.writeField(layouts, newId, "rightSwipeActions", "previousSong")
                    // Width and height store the full screen size in this orientation, not the
                    // usable area. The existence check above compares against exactly these
                    // values.
                    database.writeField(layouts, newId, "width", String.format("%.0f", maxDim))
                    database.writeField(layouts, newId, "height", String.format("%.0f", minDim))
                    // usableHeight records the height the items were laid out for. For example,
                    // 330 is written for a 411-high landscape screen.
                    database.writeField(layouts, newId, "usableHeight", String.format("%.0f", landscapeHeight))
                    database.writeField(layouts, newId, "source", deviceModel)
                    database.writeField(layouts, newId, "added", addedDate)
                    // Each landscape and portrait pair shares one sortOrder, from 1 to 6 in
                    // creation order.
                    database.writeField(layouts, newId, "sortOrder", "1")
                    database.writeField(layouts, newId, "active", "1")
                }
            }

            run {
                val layoutName = getString(R.string.LAYOUT_FULL_SCREEN_LYRICS)
                val altName = getString(R.string.LAYOUT_BIG_SET_LIST)
                if (!existingLayouts.contains("$layoutName - portrait") && !existingLayouts.contains("$altName - portrait")) {
                    // Same as the landscape version, but every size comes from the portrait width
                    // and height.
                    val listHeight = portraitHeight - 44.0
                    val itemsList = ArrayList<String>()
                    itemsList.add(String.format(Locale.US, "songList,%.2f,%.2f,%.2f,%.2f,75,75,75,75,75,75,0,0,1,notesButton|tempoButton|pitchButton|automationButton|documentButton|recordingButton|midiButton,key|tempo|tags", portraitWidth / 2, listHeight / 2, portraitWidth, listHeight))
                    itemsList.add(String.format(Locale.US, "documentViewer,%.2f,%.2f,%.2f,%.2f,,,,0,1", portraitWidth / 2, portraitHeight / 2, portraitWidth, portraitHeight))

                    try {
                        itemsJson = ObjectMapper().writeValueAsString(itemsList)
                    } catch (e: Exception) {
                        Log.e("updateDatabaseVersion", "error serializing data: $e")
                        e.printStackTrace()
                    }

                    val newId = database.writeField(layouts, null, "name", layoutName)
                    database.writeField(layouts, newId, "projects", projectIds)
                    database.writeField(layouts, newId, "users", userName)
                    database.writeField(layouts, newId, "items", itemsJson)
                    database.writeField(layouts, newId, "toolbarButtons", "switchLayout,editLayout,editSong,quickAdd")
                    database.writeField(layouts, newId, "toolbarItems", "currentTime,remainingTime,completionTime,")
                    database.writeField(layouts, newId, "leftSwipeActions", "nextSong")
                    database.writeField(layouts, newId, "rightSwipeActions", "previousSong")
                    database.writeField(layouts, newId, "width", String.format("%.0f", minDim))
                    database.writeField(layouts, newId, "height", String.format("%.0f", maxDim))
                    database.writeField(layouts, newId, "usableHeight", String.format("%.0f", portraitHeight))
                    database.writeField(layouts, newId, "source", deviceModel)
                    database.writeField(layouts, newId, "added", addedDate)
                    database.writeField(layouts, newId, "sortOrder", "1")
                    database.writeField(layouts, newId, "active", "1")
                }
            }

            run {
                val layoutName = getString(R.string.LAYOUT_OVERLAPPING_BUTTONS)
                if (!existingLayouts.contains("$layoutName - landscape")) {
                    // Two small buttons sit along the top right. The first one's center is 50 dp
                    // plus half a button in from the right edge, and each further button is one
                    // button width plus 8 dp further left. For example, with scale 0.5 on a 684 dp
                    // width: 30 dp wide, first at x 619, second at x 581.
                    val buttonWidth = 60.0 * scaleCondensed
                    val buttonHeight = 52.2 * scaleCondensed
                    val buttonX = landscapeWidth - 50.0 - buttonWidth / 2
                    val buttonY = buttonHeight / 2 + 8.0
                    // This equals half the width, so the document viewer is centered and covers
                    // the whole usable area under the buttons.
                    val viewerX = landscapeWidth - landscapeWidth / 2
                    val viewerY = landscapeHeight / 2
                    val itemsList = ArrayList<String>()
                    // The song list is a fixed 320 dp wide in landscape and 280 dp wide in
                    // portrait, anchored to the left edge.
                    itemsList.add(String.format(Locale.US, "songList,%.2f,%.2f,%.2f,%.2f,75,75,75,75,75,75,0,0,1,,key|timeSignature|tempo|duration", 320.0 / 2, viewerY, 320.0, landscapeHeight))
                    val buttonSpacing = buttonWidth + 8.0
                    itemsList.add(String.format(Locale.US, "documentButton,%.2f,%.2f,%.2f,%.2f", buttonX - 0 * buttonSpacing, buttonY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "recordingButton,%.2f,%.2f,%.2f,%.2f", buttonX - buttonSpacing * 1, buttonY, buttonWidth, buttonHeight))
                    // Items appear in the list in this order. The full-size viewer comes after the
                    // buttons and the song list.
                    itemsList.add(String.format(Locale.US, "documentViewer,%.2f,%.2f,%.2f,%.2f", viewerX, viewerY, landscapeWidth, landscapeHeight))

                    try {
                        itemsJson = ObjectMapper().writeValueAsString(itemsList)
                    } catch (e: Exception) {
                        Log.e("updateDatabaseVersion", "error serializing data: $e")
                        e.printStackTrace()
                    }

                    val newId = database.writeField(layouts, null, "name", layoutName)
                    database.writeField(layouts, newId, "projects", projectIds)
                    database.writeField(layouts, newId, "users", userName)
                    database.writeField(layouts, newId, "items", itemsJson)
                    database.writeField(layouts, newId, "toolbarButtons", "switchLayout,editLayout,editSong,quickAdd")
                    database.writeField(layouts, newId, "toolbarItems", "")
                    // Selecting a song closes the song list, and a two-finger tap toggles it,
                    // because here the list overlaps the viewer.
                    database.writeField(layouts, newId, "songSelectionActions", "closeSongList")
                    database.writeField(layouts, newId, "twoFingeredTapActions", "toggleSongList")
                    database.writeField(layouts, newId, "leftSwipeActions", "nextSong")
                    database.writeField(layouts, newId, "rightSwipeActions", "previousSong")
                    database.writeField(layouts, newId, "width", String.format("%.0f", maxDim))
                    database.writeField(layouts, newId, "height", String.format("%.0f", minDim))
                    database.writeField(layouts, newId, "usableHeight", String.format("%.0f", landscapeHeight))
                    database.writeField(layouts, newId, "source", deviceModel)
                    database.writeField(layouts, newId, "added", addedDate)
                    database.writeField(layouts, newId, "sortOrder", "2")
                    database.writeField(layouts, newId, "active", "1")
                }
            }

            run {
                val layoutName = getString(R.string.LAYOUT_OVERLAPPING_BUTTONS)
                if (!existingLayouts.contains("$layoutName - portrait")) {
                    val buttonWidth = 60.0 * scaleTall
                    val buttonHeight = 52.2 * scaleTall
                    val buttonX = portraitWidth - 50.0 - buttonWidth / 2
                    val buttonY = buttonHeight / 2 + 8.0
                    val viewerX = portraitWidth - portraitWidth / 2
                    val viewerY = portraitHeight / 2
                    val itemsList = ArrayList<String>()
                    itemsList.add(String.format(Locale.US, "songList,%.2f,%.2f,%.2f,%.2f,75,75,75,75,75,75,0,0,1,,key|timeSignature|tempo|duration", 280.0 / 2, viewerY, 280.0, portraitHeight))
                    val buttonSpacing = buttonWidth + 8.0
                    itemsList.add(String.format(Locale.US, "documentButton,%.2f,%.2f,%.2f,%.2f", buttonX - 0 * buttonSpacing, buttonY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "recordingButton,%.2f,%.2f,%.2f,%.2f", buttonX - buttonSpacing * 1, buttonY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "documentViewer,%.2f,%.2f,%.2f,%.2f", viewerX, viewerY, portraitWidth, portraitHeight))

                    try {
                        itemsJson = ObjectMapper().writeValueAsString(itemsList)
                    } catch (e: Exception) {
                        Log.e("updateDatabaseVersion", "error serializing data: $e")
                        e.printStackTrace()
                    }

                    val newId = database.writeField(layouts, null, "name", layoutName)
                    database.writeField(layouts, newId, "projects", projectIds)
                    database.writeField(layouts, newId, "users", userName)
                    database.writeField(layouts, newId, "items", itemsJson)
                    database.writeField(layouts, newId, "toolbarButtons", "switchLayout,editLayout,editSong,quickAdd")
                    database.writeField(layouts, newId, "toolbarItems", "")
                    database.writeField(layouts, newId, "songSelectionActions", "closeSongList")
                    database.writeField(layouts, newId, "twoFingeredTapActions", "toggleSongList")
                    database.writeField(layouts, newId, "leftSwipeActions", "nextSong")
                    database.writeField(layouts, newId, "rightSwipeActions", "previousSong")
                    database.writeField(layouts, newId, "width", String.format("%.0f", minDim))
                    database.writeField(layouts, newId, "height", String.format("%.0f", maxDim))
                    database.writeField(layouts, newId, "usableHeight", String.format("%.0f", portraitHeight))
                    database.writeField(layouts, newId, "source", deviceModel)
                    database.writeField(layouts, newId, "added", addedDate)
                    database.writeField(layouts, newId, "sortOrder", "2")
                    database.writeField(layouts, newId, "active", "1")
                }
            }

            run {
                val layoutName = getString(R.string.LAYOUT_MORE_BUTTONS)
                val altName = getString(R.string.LAYOUT_BIG_LYRICS)
                if (!existingLayouts.contains("$layoutName - landscape") && !existingLayouts.contains("$altName - landscape")) {
                    val listHeight = landscapeHeight - 44.0
                    val buttonWidth = 60.0 * scaleCondensed
                    val buttonHeight = 52.2 * scaleCondensed
                    // Buttons form one column. The column starts 10 dp times scale from the top
                    // and steps by the button height plus a 20 dp times scale gap. For example, at
                    // scale 0.5 the centers are at 13.05, 36.1 and 59.15, and so on.
                    val buttonGap = 20.0 * scaleCondensed
                    val buttonX = buttonGap + buttonWidth / 2
                    val firstButtonY = 10.0 * scaleCondensed + buttonHeight / 2
                    // The viewer takes the width that is left after the button column and 40 dp
                    // times scale of margin, and is right-aligned. For example, 684 - 30 - 20 =
                    // 634 wide, centered at x 367.
                    val viewerWidth = landscapeWidth - buttonWidth - 40 * scaleCondensed
                    val viewerX = landscapeWidth - viewerWidth / 2
                    val viewerY = listHeight / 2
                    val toolbarWidth = 53.0 * scaleCondensed
                    // The transpose toolbar is 2.6 times as tall as it is wide, and it sits 10 dp
                    // above the bottom of the list area.
                    val toolbarHeight = 2.6 * toolbarWidth
                    val itemsList = ArrayList<String>()
                    itemsList.add(String.format(Locale.US, "songList,%.2f,%.2f,%.2f,%.2f,75,75,75,75,75,75,0,0,1,,key|timeSignature|tempo|duration", 320.0 / 2, viewerY, 320.0, listHeight))
                    val buttonSpacing = buttonHeight + buttonGap
                    itemsList.add(String.format(Locale.US, "songListButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + 0 * buttonSpacing, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "notesButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + 1 * buttonSpacing, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "documentButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + buttonSpacing * 2, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "recordingButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + 3 * buttonSpacing, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "tempoButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + 4 * buttonSpacing, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "midiButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + buttonSpacing * 5, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "transposeToolbar,%.2f,%.2f,%.2f,%.2f", buttonX, listHeight - toolbarHeight / 2 - 10, toolbarWidth, toolbarHeight))
                    itemsList.add(String.format(Locale.US, "documentViewer,%.2f,%.2f,%.2f,%.2f", viewerX, viewerY, viewerWidth, listHeight))

                    try {
                        itemsJson = ObjectMapper().writeValueAsString(itemsList)
                    } catch (e: Exception) {
                        Log.e("updateDatabaseVersion", "error serializing data: $e")
                        e.printStackTrace()
                    }

                    val newId = database.writeField(layouts, null, "name", layoutName)
                    database.writeField(layouts, newId, "projects", projectIds)
                    database.writeField(layouts, newId, "users", userName)
                    database.writeField(layouts, newId, "items", itemsJson)
                    database.writeField(layouts, newId, "toolbarButtons", "switchLayout,editLayout,editSong,quickAdd")
                    database.writeField(layouts, newId, "toolbarItems", "name,artist,key,name-1")
                    database.writeField(layouts, newId, "songSelectionActions", "closeSongList")
                    database.writeField(layouts, newId, "twoFingeredTapActions", "toggleSongList")
                    database.writeField(layouts, newId, "leftSwipeActions", "nextSong")
                    database.writeField(layouts, newId, "rightSwipeActions", "previousSong")
                    database.writeField(layouts, newId, "width", String.format("%.0f", maxDim))
                    database.writeField(layouts, newId, "height", String.format("%.0f", minDim))
                    database.writeField(layouts, newId, "usableHeight", String.format("%.0f", landscapeHeight))
                    database.writeField(layouts, newId, "source", deviceModel)
                    database.writeField(layouts, newId, "added", addedDate)
                    database.writeField(layouts, newId, "sortOrder", "3")
                    database.writeField(layouts, newId, "active", "1")
                    // This layout becomes the selected landscape layout, but only when it was
                    // newly created here. An existing one leaves the preference untouched.
                    putSetting("songLayoutSelected", newId)
                }
            }

            run {
                val layoutName = getString(R.string.LAYOUT_MORE_BUTTONS)
                val altName = getString(R.string.LAYOUT_BIG_LYRICS)
                if (!existingLayouts.contains("$layoutName - portrait") && !existingLayouts.contains("$altName - portrait")) {
                    val listHeight = portraitHeight - 44.0
                    val buttonWidth = 60.0 * scaleTall
                    val buttonHeight = 52.2 * scaleTall
                    val buttonGap = 20.0 * scaleTall
                    // Portrait buttons sit in two rows at the bottom. Their centers fall at odd
                    // eighths of the width: 1/8, 3/8 and 5/8, with the toolbar at 7/8. For
                    // example, a 411 dp width puts them at 51.4, 154.1, 256.9 and 359.6.
                    val column = portraitWidth / 8
                    // rowOffset is half of a button plus two gaps, which places the lower row's
                    // center that far above the bottom of the list area.
                    val rowOffset = (buttonHeight + buttonGap * 2) / 2
                    val rowSpacing = buttonHeight + buttonGap
                    // The viewer ends above both button rows and one extra gap, so the buttons do
                    // not cover the document.
                    val viewerHeight = listHeight - rowSpacing * 2 - buttonGap
                    val viewerX = portraitWidth - portraitWidth / 2
                    val viewerY = viewerHeight / 2
                    val toolbarWidth = 53.0 * scaleTall
                    val toolbarHeight = 2.6 * toolbarWidth
                    val itemsList = ArrayList<String>()
                    itemsList.add(String.format(Locale.US, "songList,%.2f,%.2f,%.2f,%.2f,75,75,75,75,75,75,0,0,1,,key|timeSignature|tempo|duration", 280.0 / 2, listHeight / 2, 280.0, listHeight))
                    val firstColumnX = column * 1
                    val upperRowY = listHeight - 1 * rowSpacing - rowOffset
                    itemsList.add(String.format(Locale.US, "songListButton,%.2f,%.2f,%.2f,%.2f", firstColumnX, upperRowY, buttonWidth, buttonHeight))
                    val secondColumnX = 3 * column
                    itemsList.add(String.format(Locale.US, "documentButton,%.2f,%.2f,%.2f,%.2f", secondColumnX, upperRowY, buttonWidth, buttonHeight))
                    val thirdColumnX = 5 * column
                    itemsList.add(String.format(Locale.US, "recordingButton,%.2f,%.2f,%.2f,%.2f", thirdColumnX, upperRowY, buttonWidth, buttonHeight))
                    val lowerRowY = listHeight - 0 * rowSpacing - rowOffset
                    itemsList.add(String.format(Locale.US, "midiButton,%.2f,%.2f,%.2f,%.2f", firstColumnX, lowerRowY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "notesButton,%.2f,%.2f,%.2f,%.2f", secondColumnX, lowerRowY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "tempoButton,%.2f,%.2f,%.2f,%.2f", thirdColumnX, lowerRowY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "transposeToolbar,%.2f,%.2f,%.2f,%.2f", 7 * column, listHeight - rowSpacing, toolbarWidth, toolbarHeight))
                    itemsList.add(String.format(Locale.US, "documentViewer,%.2f,%.2f,%.2f,%.2f", viewerX, viewerY, portraitWidth, viewerHeight))

                    try {
                        itemsJson = ObjectMapper().writeValueAsString(itemsList)
                    } catch (e: Exception) {
                        Log.e("updateDatabaseVersion", "error serializing data: $e")
                        e.printStackTrace()
                    }

                    val newId = database.writeField(layouts, null, "name", layoutName)
                    database.writeField(layouts, newId, "projects", projectIds)
                    database.writeField(layouts, newId, "users", userName)
                    database.writeField(layouts, newId, "items", itemsJson)
                    database.writeField(layouts, newId, "toolbarButtons", "switchLayout,editLayout,editSong,quickAdd")
                    database.writeField(layouts, newId, "toolbarItems", "name,artist,key,name-1")
                    database.writeField(layouts, newId, "songSelectionActions", "closeSongList")
                    database.writeField(layouts, newId, "twoFingeredTapActions", "toggleSongList")
                    database.writeField(layouts, newId, "leftSwipeActions", "nextSong")
                    database.writeField(layouts, newId, "rightSwipeActions", "previousSong")
                    database.writeField(layouts, newId, "width", String.format("%.0f", minDim))
                    database.writeField(layouts, newId, "height", String.format("%.0f", maxDim))
                    database.writeField(layouts, newId, "usableHeight", String.format("%.0f", portraitHeight))
                    database.writeField(layouts, newId, "source", deviceModel)
                    database.writeField(layouts, newId, "added", addedDate)
                    database.writeField(layouts, newId, "sortOrder", "3")
                    database.writeField(layouts, newId, "active", "1")
                    // Only a newly created portrait layout becomes the selected portrait layout.
                    putSetting("songLayoutSelectedPortrait", newId)
                }
            }

            run {
                val layoutName = getString(R.string.LAYOUT_MORE_CONTROLS)
                if (!existingLayouts.contains("$layoutName - landscape")) {
                    val listHeight = landscapeHeight - 44.0
                    // Everything right of the 320 dp song list forms a panel. Its height leaves 88
                    // dp at the bottom for the recording controls.
                    val panelWidth = landscapeWidth - 320.0
                    val panelHeight = listHeight - 88.0
                    val panelX = panelWidth / 2 + 320.0
                    val panelY = panelHeight / 2
                    val halfPanel = 0.5 * panelWidth
                    // The left half of the panel is split into three equal sections for documents,
                    // recordings and MIDI. Each section is 20 dp narrower than half the panel,
                    // with line dividers between them.
                    val sectionHeight = panelHeight / 3
                    val sectionX = (halfPanel - 20) / 2 + 320.0
                    val sectionY = sectionHeight / 2
                    val buttonWidth = 60.0 * scaleCondensed
                    val buttonHeight = 52.2 * scaleCondensed
                    val rightColumnLeft = halfPanel + 320.0
                    val firstButtonX = rightColumnLeft + buttonWidth / 2
                    // The button row sits 10 dp above the bottom of the panel. The notes viewer
                    // above it loses one button height plus 20 dp.
                    val buttonY = panelHeight - buttonHeight / 2 - 10.0
                    val notesHeight = panelHeight - buttonHeight - 20.0
                    val notesX = rightColumnLeft + halfPanel / 2
                    val notesY = notesHeight / 2
                    // Four buttons are spread across the right half of the panel with three equal
                    // spaces between them. For example, a 364 dp panel gives a 182 dp half. With
                    // 30 dp buttons the space is (182 - 120) / 3 = 20.67.
                    val buttonSpace = (halfPanel - 4 * buttonWidth) / 3
                    val itemsList = ArrayList<String>()
                    itemsList.add(String.format(Locale.US, "songList,%.2f,%.2f,%.2f,%.2f,75,75,75,75,75,75,0,0,1,,key|timeSignature|tempo|duration", 320.0 / 2, listHeight / 2, 320.0, listHeight))
                    val sectionWidth = halfPanel - 20.0
                    // The trailing 80 is an extra option for the multiple-button items. It is kept
                    // the same for all three sections.
                    itemsList.add(String.format(Locale.US, "multipleDocumentButtons,%.2f,%.2f,%.2f,%.2f,80", sectionX, sectionY + sectionHeight * 0, sectionWidth, sectionHeight))
                    val firstDivider = sectionHeight * 1
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", sectionX, firstDivider, sectionWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "multipleRecordingButtons,%.2f,%.2f,%.2f,%.2f,80", sectionX, sectionY + firstDivider, sectionWidth, sectionHeight))
                    val secondDivider = sectionHeight * 2
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", sectionX, secondDivider, sectionWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "multipleMidiButtons,%.2f,%.2f,%.2f,%.2f,80", sectionX, sectionY + secondDivider, sectionWidth, sectionHeight))
                    // This divider spans the full panel width along the bottom of the third
                    // section.
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", panelWidth / 2.0 + 320.0, sectionHeight * 3, panelWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "notesViewer,%.2f,%.2f,%.2f,%.2f", notesX, notesY, halfPanel, notesHeight))
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", notesX, notesHeight, halfPanel, 32.0))
                    itemsList.add(String.format(Locale.US, "tempoButton,%.2f,%.2f,%.2f,%.2f", firstButtonX + buttonWidth * 0 + buttonSpace * 0, buttonY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "pitchButton,%.2f,%.2f,%.2f,%.2f", firstButtonX + buttonWidth * 1 + buttonSpace * 1, buttonY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "previousSongButton,%.2f,%.2f,%.2f,%.2f", firstButtonX + buttonWidth * 2 + buttonSpace * 2, buttonY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "nextSongButton,%.2f,%.2f,%.2f,%.2f", firstButtonX + buttonWidth * 3 + buttonSpace * 3, buttonY, buttonWidth, buttonHeight))
                    // The recording controls fill the 88 dp strip held back below the panel.
                    itemsList.add(String.format(Locale.US, "recordingControls,%.2f,%.2f,%.2f,%.2f", panelX, listHeight - 88.0 / 2, panelWidth, 88.0))
                    itemsList.add(String.format(Locale.US, "documentViewer,%.2f,%.2f,%.2f,%.2f,,,,0,0", panelX, panelY, panelWidth, panelHeight))

                    try {
                        itemsJson = ObjectMapper().writeValueAsString(itemsList)
                    } catch (e: Exception) {
                        Log.e("updateDatabaseVersion", "error serializing data: $e")
                        e.printStackTrace()
                    }

                    val newId = database.writeField(layouts, null, "name", layoutName)
                    database.writeField(layouts, newId, "projects", projectIds)
                    database.writeField(layouts, newId, "users", userName)
                    database.writeField(layouts, newId, "items", itemsJson)
                    database.writeField(layouts, newId, "toolbarButtons", "switchLayout,editLayout,editSong,quickAdd")
                    database.writeField(layouts, newId, "toolbarItems", "currentTime,artist,tags,key")
                    database.writeField(layouts, newId, "songSelectionActions", "closeDocument")
                    database.writeField(layouts, newId, "leftSwipeActions", "nextSong")
                    database.writeField(layouts, newId, "rightSwipeActions", "previousSong")
                    database.writeField(layouts, newId, "width", String.format("%.0f", maxDim))
                    database.writeField(layouts, newId, "height", String.format("%.0f", minDim))
                    database.writeField(layouts, newId, "usableHeight", String.format("%.0f", landscapeHeight))
                    database.writeField(layouts, newId, "source", deviceModel)
                    database.writeField(layouts, newId, "added", addedDate)
                    database.writeField(layouts, newId, "sortOrder", "4")
                    database.writeField(layouts, newId, "active", "1")
                }
            }

            run {
                val layoutName = getString(R.string.LAYOUT_MORE_CONTROLS)
                if (!existingLayouts.contains("$layoutName - portrait")) {
                    val listHeight = portraitHeight - 44.0
                    val panelWidth = portraitWidth - 280.0
                    val panelHeight = listHeight - 88.0
                    val panelX = panelWidth / 2 + 280.0
                    val panelY = panelHeight / 2
                    val halfPanel = 0.5 * panelWidth
                    val sectionHeight = panelHeight / 3
                    val sectionX = (halfPanel - 20) / 2 + 280.0
                    val sectionY = sectionHeight / 2
                    val buttonWidth = 60.0 * scaleTall
                    val buttonHeight = 52.2 * scaleTall
                    val buttonGap = 20.0 * scaleTall
                    val rightColumnLeft = halfPanel + 280.0
                    val firstButtonX = rightColumnLeft + buttonWidth / 2
                    val rowOffset = (buttonHeight + buttonGap * 2) / 2
                    val rowSpacing = buttonHeight + buttonGap
                    val notesHeight = panelHeight - rowSpacing * 2
                    val notesX = rightColumnLeft + halfPanel / 2
                    val notesY = notesHeight / 2
                    // In portrait only three buttons share a row, so two spaces divide the
                    // remaining width.
                    val buttonSpace = (halfPanel - buttonWidth * 3) / 2
                    val itemsList = ArrayList<String>()
                    itemsList.add(String.format(Locale.US, "songList,%.2f,%.2f,%.2f,%.2f,75,75,75,75,75,75,0,0,1,,key|timeSignature|tempo|duration", 280.0 / 2, listHeight / 2, 280.0, listHeight))
                    val sectionWidth = halfPanel - 20.0
                    itemsList.add(String.format(Locale.US, "multipleDocumentButtons,%.2f,%.2f,%.2f,%.2f,80", sectionX, sectionY + sectionHeight * 0, sectionWidth, sectionHeight))
                    val firstDivider = sectionHeight * 1
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", sectionX, firstDivider, sectionWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "multipleRecordingButtons,%.2f,%.2f,%.2f,%.2f,80", sectionX, sectionY + firstDivider, sectionWidth, sectionHeight))
                    val secondDivider = sectionHeight * 2
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", sectionX, secondDivider, sectionWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "multipleMidiButtons,%.2f,%.2f,%.2f,%.2f,80", sectionX, sectionY + secondDivider, sectionWidth, sectionHeight))
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", panelWidth / 2.0 + 280.0, sectionHeight * 3, panelWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "notesViewer,%.2f,%.2f,%.2f,%.2f", notesX, notesY, halfPanel, notesHeight))
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", notesX, notesHeight, halfPanel, 32.0))
                    val leftButtonX = firstButtonX + buttonWidth * 0 + buttonSpace * 0
                    val halfGap = buttonGap / 2.0
                    // Adding half a gap moves both rows down so the lower one sits closer to the
                    // bottom of the panel.
                    val upperRowY = panelHeight - rowSpacing * 1 - rowOffset + halfGap
                    itemsList.add(String.format(Locale.US, "tempoButton,%.2f,%.2f,%.2f,%.2f", leftButtonX, upperRowY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "pitchButton,%.2f,%.2f,%.2f,%.2f", firstButtonX + buttonWidth * 1 + 1 * buttonSpace, upperRowY, buttonWidth, buttonHeight))
                    val rightButtonX = firstButtonX + buttonWidth * 2 + buttonSpace * 2
                    itemsList.add(String.format(Locale.US, "automationButton,%.2f,%.2f,%.2f,%.2f", rightButtonX, upperRowY, buttonWidth, buttonHeight))
                    val lowerRowY = panelHeight - rowSpacing * 0 - rowOffset + halfGap
                    itemsList.add(String.format(Locale.US, "previousSongButton,%.2f,%.2f,%.2f,%.2f", leftButtonX, lowerRowY, buttonWidth, buttonHeight))
                    // The lower row uses only the left and right positions, leaving the middle
                    // empty.
                    itemsList.add(String.format(Locale.US, "nextSongButton,%.2f,%.2f,%.2f,%.2f", rightButtonX, lowerRowY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "recordingControls,%.2f,%.2f,%.2f,%.2f", panelX, listHeight - 88.0 / 2, panelWidth, 88.0))
                    itemsList.add(String.format(Locale.US, "documentViewer,%.2f,%.2f,%.2f,%.2f,,,,0,0", panelX, panelY, panelWidth, panelHeight))

                    try {
                        itemsJson = ObjectMapper().writeValueAsString(itemsList)
                    } catch (e: Exception) {
                        Log.e("updateDatabaseVersion", "error serializing data: $e")
                        e.printStackTrace()
                    }

                    val newId = database.writeField(layouts, null, "name", layoutName)
                    database.writeField(layouts, newId, "projects", projectIds)
                    database.writeField(layouts, newId, "users", userName)
                    database.writeField(layouts, newId, "items", itemsJson)
                    database.writeField(layouts, newId, "toolbarButtons", "switchLayout,editLayout,editSong,quickAdd")
                    database.writeField(layouts, newId, "toolbarItems", "currentTime,artist,tags,key")
                    database.writeField(layouts, newId, "songSelectionActions", "closeDocument")
                    database.writeField(layouts, newId, "leftSwipeActions", "nextSong")
                    database.writeField(layouts, newId, "rightSwipeActions", "previousSong")
                    database.writeField(layouts, newId, "width", String.format("%.0f", minDim))
                    database.writeField(layouts, newId, "height", String.format("%.0f", maxDim))
                    database.writeField(layouts, newId, "usableHeight", String.format("%.0f", portraitHeight))
                    database.writeField(layouts, newId, "source", deviceModel)
                    database.writeField(layouts, newId, "added", addedDate)
                    database.writeField(layouts, newId, "sortOrder", "4")
                    database.writeField(layouts, newId, "active", "1")
                }
            }

            run {
                val layoutName = getString(R.string.LAYOUT_BIG_FIELDS)
                if (!existingLayouts.contains("$layoutName - landscape")) {
                    val listHeight = landscapeHeight - 44.0
                    val buttonWidth = 60.0 * scaleCondensed
                    val buttonHeight = 52.2 * scaleCondensed
                    val buttonGap = 20.0 * scaleCondensed
                    val buttonX = buttonGap + 320.0 + buttonWidth / 2
                    val firstButtonY = 10.0 * scaleCondensed + buttonHeight / 2
                    val fieldWidth = landscapeWidth - 320.0 - buttonWidth - 40 * scaleCondensed
                    // Five fields of equal height stack to the right of the button column. A 32 dp
                    // line is placed at each field boundary.
                    val fieldHeight = listHeight / 5
                    val fieldX = landscapeWidth - fieldWidth / 2
                    val fieldY = fieldHeight / 2
                    val toolbarWidth = 53.0 * scaleCondensed
                    val toolbarHeight = 2.6 * toolbarWidth
                    val itemsList = ArrayList<String>()
                    itemsList.add(String.format(Locale.US, "songList,%.2f,%.2f,%.2f,%.2f,75,75,75,75,75,75,0,0,1,,key|timeSignature|tempo|duration", 320.0 / 2, listHeight / 2, 320.0, listHeight))
                    val buttonSpacing = buttonHeight + buttonGap
                    itemsList.add(String.format(Locale.US, "notesButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + buttonSpacing * 0, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "documentButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + buttonSpacing * 1, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "recordingButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + buttonSpacing * 2, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "tempoButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + buttonSpacing * 3, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "midiButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + buttonSpacing * 4, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "automationButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + buttonSpacing * 5, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "transposeToolbar,%.2f,%.2f,%.2f,%.2f", buttonX, listHeight - toolbarHeight / 2 - 10, toolbarWidth, toolbarHeight))
                    itemsList.add(String.format(Locale.US, "titleField,%.2f,%.2f,%.2f,%.2f,1,", fieldX, fieldY + fieldHeight * 0, fieldWidth, fieldHeight))
                    val firstDivider = fieldHeight * 1
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", fieldX, firstDivider, fieldWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "artistField,%.2f,%.2f,%.2f,%.2f,1,", fieldX, fieldY + firstDivider, fieldWidth, fieldHeight))
                    val secondDivider = fieldHeight * 2
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", fieldX, secondDivider, fieldWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "tagsField,%.2f,%.2f,%.2f,%.2f,1,", fieldX, fieldY + secondDivider, fieldWidth, fieldHeight))
                    val thirdDivider = fieldHeight * 3
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", fieldX, thirdDivider, fieldWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "keyField,%.2f,%.2f,%.2f,%.2f,1,", fieldX, fieldY + thirdDivider, fieldWidth, fieldHeight))
                    val fourthDivider = 4 * fieldHeight
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", fieldX, fourthDivider, fieldWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "tempoField,%.2f,%.2f,%.2f,%.2f,1,", fieldX, fieldY + fourthDivider, fieldWidth, fieldHeight))
                    // The document viewer is listed last and spans the full usable area.
                    // twoFingeredTapActions toggles it over the fields.
                    itemsList.add(String.format(Locale.US, "documentViewer,%.2f,%.2f,%.2f,%.2f,,,,0,1", landscapeWidth / 2, landscapeHeight / 2, landscapeWidth, landscapeHeight))

                    try {
                        itemsJson = ObjectMapper().writeValueAsString(itemsList)
                    } catch (e: Exception) {
                        Log.e("updateDatabaseVersion", "error serializing data: $e")
                        e.printStackTrace()
                    }

                    val newId = database.writeField(layouts, null, "name", layoutName)
                    database.writeField(layouts, newId, "projects", projectIds)
                    database.writeField(layouts, newId, "users", userName)
                    database.writeField(layouts, newId, "items", itemsJson)
                    database.writeField(layouts, newId, "toolbarButtons", "switchLayout,editLayout,editSong,quickAdd")
                    database.writeField(layouts, newId, "toolbarItems", "currentTime,completionTime")
                    database.writeField(layouts, newId, "twoFingeredTapActions", "toggleDocument")
                    database.writeField(layouts, newId, "leftSwipeActions", "nextSong")
                    database.writeField(layouts, newId, "rightSwipeActions", "previousSong")
                    database.writeField(layouts, newId, "width", String.format("%.0f", maxDim))
                    database.writeField(layouts, newId, "height", String.format("%.0f", minDim))
                    database.writeField(layouts, newId, "usableHeight", String.format("%.0f", landscapeHeight))
                    database.writeField(layouts, newId, "source", deviceModel)
                    database.writeField(layouts, newId, "added", addedDate)
                    database.writeField(layouts, newId, "sortOrder", "5")
                    database.writeField(layouts, newId, "active", "1")
                }
            }

            run {
                val layoutName = getString(R.string.LAYOUT_BIG_FIELDS)
                if (!existingLayouts.contains("$layoutName - portrait")) {
                    val listHeight = portraitHeight - 44.0
                    val buttonWidth = 60.0 * scaleTall
                    val buttonHeight = 52.2 * scaleTall
                    val buttonGap = 20.0 * scaleTall
                    val fieldWidth = portraitWidth - 280.0
                    // Here the column grid uses only the width right of the 280 dp song list, so
                    // each center is offset by 280.
                    val column = fieldWidth / 8
                    val rowOffset = (buttonHeight + buttonGap * 2) / 2
                    val rowSpacing = buttonHeight + buttonGap
                    // The fields share whatever height the two button rows leave, in five equal
                    // parts.
                    val fieldHeight = (listHeight - rowSpacing * 2) / 5
                    val fieldX = fieldWidth / 2 + 280.0
                    val fieldY = fieldHeight / 2
                    val toolbarWidth = 53.0 * scaleTall
                    val toolbarHeight = 2.6 * toolbarWidth
                    val itemsList = ArrayList<String>()
                    itemsList.add(String.format(Locale.US, "songList,%.2f,%.2f,%.2f,%.2f,75,75,75,75,75,75,0,0,1,,key|timeSignature|tempo|duration", 280.0 / 2, listHeight / 2, 280.0, listHeight))
                    val firstColumnX = column * 1 + 280.0
                    val halfGap = buttonGap / 2
                    val upperRowY = listHeight - rowSpacing * 1 - rowOffset + halfGap
                    itemsList.add(String.format(Locale.US, "notesButton,%.2f,%.2f,%.2f,%.2f", firstColumnX, upperRowY, buttonWidth, buttonHeight))
                    val secondColumnX = column * 3 + 280.0
                    itemsList.add(String.format(Locale.US, "documentButton,%.2f,%.2f,%.2f,%.2f", secondColumnX, upperRowY, buttonWidth, buttonHeight))
                    val thirdColumnX = column * 5 + 280.0
                    itemsList.add(String.format(Locale.US, "recordingButton,%.2f,%.2f,%.2f,%.2f", thirdColumnX, upperRowY, buttonWidth, buttonHeight))
                    val lowerRowY = listHeight - rowSpacing * 0 - rowOffset + halfGap
                    itemsList.add(String.format(Locale.US, "tempoButton,%.2f,%.2f,%.2f,%.2f", firstColumnX, lowerRowY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "midiButton,%.2f,%.2f,%.2f,%.2f", secondColumnX, lowerRowY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "automationButton,%.2f,%.2f,%.2f,%.2f", thirdColumnX, lowerRowY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "transposeToolbar,%.2f,%.2f,%.2f,%.2f", column * 7 + 280.0, listHeight - (buttonHeight + halfGap), toolbarWidth, toolbarHeight))
                    itemsList.add(String.format(Locale.US, "titleField,%.2f,%.2f,%.2f,%.2f,1,", fieldX, fieldY + 0 * fieldHeight, fieldWidth, fieldHeight))
                    val firstDivider = 1 * fieldHeight
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", fieldX, firstDivider, fieldWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "artistField,%.2f,%.2f,%.2f,%.2f,1,", fieldX, fieldY + firstDivider, fieldWidth, fieldHeight))
                    val secondDivider = fieldHeight * 2
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", fieldX, secondDivider, fieldWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "tagsField,%.2f,%.2f,%.2f,%.2f,1,", fieldX, fieldY + secondDivider, fieldWidth, fieldHeight))
                    val thirdDivider = fieldHeight * 3
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", fieldX, thirdDivider, fieldWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "keyField,%.2f,%.2f,%.2f,%.2f,1,", fieldX, fieldY + thirdDivider, fieldWidth, fieldHeight))
                    val fourthDivider = 4 * fieldHeight
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", fieldX, fourthDivider, fieldWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "tempoField,%.2f,%.2f,%.2f,%.2f,1,", fieldX, fieldY + fourthDivider, fieldWidth, fieldHeight))
                    // This portrait version also draws a line under the last field, where the
                    // button rows begin.
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", fieldX, fieldHeight * 5, fieldWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "documentViewer,%.2f,%.2f,%.2f,%.2f,,,,0,1", portraitWidth / 2, portraitHeight / 2, portraitWidth, portraitHeight))

                    try {
                        itemsJson = ObjectMapper().writeValueAsString(itemsList)
                    } catch (e: Exception) {
                        Log.e("updateDatabaseVersion", "error serializing data: $e")
                        e.printStackTrace()
                    }

                    val newId = database.writeField(layouts, null, "name", layoutName)
                    database.writeField(layouts, newId, "projects", projectIds)
                    database.writeField(layouts, newId, "users", userName)
                    database.writeField(layouts, newId, "items", itemsJson)
                    database.writeField(layouts, newId, "toolbarButtons", "switchLayout,editLayout,editSong,quickAdd")
                    database.writeField(layouts, newId, "toolbarItems", "currentTime,completionTime")
                    database.writeField(layouts, newId, "twoFingeredTapActions", "toggleDocument")
                    database.writeField(layouts, newId, "leftSwipeActions", "nextSong")
                    database.writeField(layouts, newId, "rightSwipeActions", "previousSong")
                    database.writeField(layouts, newId, "width", String.format("%.0f", minDim))
                    database.writeField(layouts, newId, "height", String.format("%.0f", maxDim))
                    database.writeField(layouts, newId, "usableHeight", String.format("%.0f", portraitHeight))
                    database.writeField(layouts, newId, "source", deviceModel)
                    database.writeField(layouts, newId, "added", addedDate)
                    database.writeField(layouts, newId, "sortOrder", "5")
                    database.writeField(layouts, newId, "active", "1")
                }
            }

            run {
                val layoutName = getString(R.string.LAYOUT_SPLIT_VIEW)
                if (!existingLayouts.contains("$layoutName - landscape")) {
                    val listHeight = landscapeHeight - 44.0
                    val buttonWidth = 60.0 * scaleCondensed
                    val buttonHeight = 52.2 * scaleCondensed
                    val buttonGap = 20.0 * scaleCondensed
                    val buttonX = buttonGap + 320.0 + buttonWidth / 2
                    val firstButtonY = 10.0 * scaleCondensed + buttonHeight / 2
                    val viewerWidth = landscapeWidth - 320.0 - buttonWidth - 40 * scaleCondensed
                    val viewerX = landscapeWidth - viewerWidth / 2
                    val viewerY = listHeight / 2
                    val toolbarWidth = scaleCondensed * 53.0
                    val toolbarHeight = 2.6 * toolbarWidth
                    val itemsList = ArrayList<String>()
                    itemsList.add(String.format(Locale.US, "songList,%.2f,%.2f,%.2f,%.2f,75,75,75,75,75,75,0,0,1,,key|timeSignature|tempo|duration", 320.0 / 2, viewerY, 320.0, listHeight))
                    val buttonSpacing = buttonHeight + buttonGap
                    itemsList.add(String.format(Locale.US, "notesButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + 0 * buttonSpacing, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "documentButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + 1 * buttonSpacing, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "recordingButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + buttonSpacing * 2, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "tempoButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + 3 * buttonSpacing, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "midiButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + 4 * buttonSpacing, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "automationButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + buttonSpacing * 5, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "transposeToolbar,%.2f,%.2f,%.2f,%.2f", buttonX, listHeight - toolbarHeight / 2 - 10, toolbarWidth, toolbarHeight))
                    itemsList.add(String.format(Locale.US, "documentViewer,%.2f,%.2f,%.2f,%.2f", viewerX, viewerY, viewerWidth, listHeight))

                    try {
                        itemsJson = ObjectMapper().writeValueAsString(itemsList)
                    } catch (e: Exception) {
                        Log.e("updateDatabaseVersion", "error serializing data: $e")
                        e.printStackTrace()
                    }

                    val newId = database.writeField(layouts, null, "name", layoutName)
                    database.writeField(layouts, newId, "projects", projectIds)
                    database.writeField(layouts, newId, "users", userName)
                    database.writeField(layouts, newId, "items", itemsJson)
                    database.writeField(layouts, newId, "toolbarButtons", "switchLayout,editLayout,editSong,quickAdd")
                    database.writeField(layouts, newId, "toolbarItems", "name,artist,key,name-1")
                    database.writeField(layouts, newId, "leftSwipeActions", "nextSong")
                    database.writeField(layouts, newId, "rightSwipeActions", "previousSong")
                    database.writeField(layouts, newId, "width", String.format("%.0f", maxDim))
                    database.writeField(layouts, newId, "height", String.format("%.0f", minDim))
                    database.writeField(layouts, newId, "usableHeight", String.format("%.0f", landscapeHeight))
                    database.writeField(layouts, newId, "source", deviceModel)
                    database.writeField(layouts, newId, "added", addedDate)
                    database.writeField(layouts, newId, "sortOrder", "6")
                    database.writeField(layouts, newId, "active", "1")
                }
            }

            run {
                val layoutName = getString(R.string.LAYOUT_SPLIT_VIEW)
                if (!existingLayouts.contains("$layoutName - portrait")) {
                    val listHeight = portraitHeight - 44.0
                    val buttonWidth = 60.0 * scaleTall
                    val buttonHeight = 52.2 * scaleTall
                    val buttonGap = 20.0 * scaleTall
                    val viewerWidth = portraitWidth - 280.0
                    val column = viewerWidth / 8
                    val rowOffset = (buttonHeight + buttonGap * 2) / 2
                    val rowSpacing = buttonHeight + buttonGap
                    val viewerHeight = listHeight - rowSpacing * 2 - buttonGap
                    val viewerX = portraitWidth - viewerWidth / 2
                    val viewerY = viewerHeight / 2
                    val toolbarWidth = scaleTall * 53.0
                    val toolbarHeight = 2.6 * toolbarWidth
                    val itemsList = ArrayList<String>()
                    itemsList.add(String.format(Locale.US, "songList,%.2f,%.2f,%.2f,%.2f,75,75,75,75,75,75,0,0,1,,key|timeSignature|tempo|duration", 280.0 / 2, listHeight / 2, 280.0, listHeight))
                    val firstColumnX = column * 1 + 280.0
                    val upperRowY = listHeight - 1 * rowSpacing - rowOffset
                    itemsList.add(String.format(Locale.US, "notesButton,%.2f,%.2f,%.2f,%.2f", firstColumnX, upperRowY, buttonWidth, buttonHeight))
                    val secondColumnX = 3 * column + 280.0
                    itemsList.add(String.format(Locale.US, "documentButton,%.2f,%.2f,%.2f,%.2f", secondColumnX, upperRowY, buttonWidth, buttonHeight))
                    val thirdColumnX = 5 * column + 280.0
                    itemsList.add(String.format(Locale.US, "recordingButton,%.2f,%.2f,%.2f,%.2f", thirdColumnX, upperRowY, buttonWidth, buttonHeight))
                    val lowerRowY = listHeight - 0 * rowSpacing - rowOffset
                    itemsList.add(String.format(Locale.US, "tempoButton,%.2f,%.2f,%.2f,%.2f", firstColumnX, lowerRowY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "midiButton,%.2f,%.2f,%.2f,%.2f", secondColumnX, lowerRowY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "automationButton,%.2f,%.2f,%.2f,%.2f", thirdColumnX, lowerRowY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "transposeToolbar,%.2f,%.2f,%.2f,%.2f", column * 7 + 280.0, listHeight - rowSpacing, toolbarWidth, toolbarHeight))
                    itemsList.add(String.format(Locale.US, "documentViewer,%.2f,%.2f,%.2f,%.2f", viewerX, viewerY, viewerWidth, viewerHeight))

                    try {
                        itemsJson = ObjectMapper().writeValueAsString(itemsList)
                    } catch (e: Exception) {
                        Log.e("updateDatabaseVersion", "error serializing data: $e")
                        e.printStackTrace()
                    }

                    val newId = database.writeField(layouts, null, "name", layoutName)
                    database.writeField(layouts, newId, "projects", projectIds)
                    database.writeField(layouts, newId, "users", userName)
                    database.writeField(layouts, newId, "items", itemsJson)
                    database.writeField(layouts, newId, "toolbarButtons", "switchLayout,editLayout,editSong,quickAdd")
                    database.writeField(layouts, newId, "toolbarItems", "name,artist,key,name-1")
                    database.writeField(layouts, newId, "leftSwipeActions", "nextSong")
                    database.writeField(layouts, newId, "rightSwipeActions", "previousSong")
                    database.writeField(layouts, newId, "width", String.format("%.0f", minDim))
                    database.writeField(layouts, newId, "height", String.format("%.0f", maxDim))
                    database.writeField(layouts, newId, "usableHeight", String.format("%.0f", portraitHeight))
                    database.writeField(layouts, newId, "source", deviceModel)
                    database.writeField(layouts, newId, "added", addedDate)
                    database.writeField(layouts, newId, "sortOrder", "6")
                    database.writeField(layouts, newId, "active", "1")
                }
            }
        } else {
            run {
                val layoutName = getString(R.string.LAYOUT_FULL_SCREEN_LYRICS)
                val altName = getString(R.string.LAYOUT_BIG_SET_LIST)
                if (!existingLayouts.contains("$layoutName - portrait") && !existingLayouts.contains("$altName - portrait")) {
                    val listHeight = portraitHeight - 44.0
                    val itemsList = ArrayList<String>()
                    // On compact screens the song list carries fewer inline buttons and fields
                    // than in the larger version.
                    itemsList.add(String.format(Locale.US, "songList,%.2f,%.2f,%.2f,%.2f,75,75,75,75,75,75,0,0,1,notesButton|documentButton|recordingButton,key|timeSignature|tags", portraitWidth / 2, listHeight / 2, portraitWidth, listHeight))
                    itemsList.add(String.format(Locale.US, "documentViewer,%.2f,%.2f,%.2f,%.2f,,,,0,1", portraitWidth / 2, portraitHeight / 2, portraitWidth, portraitHeight))

                    try {
                        itemsJson = ObjectMapper().writeValueAsString(itemsList)
                    } catch (e: Exception) {
                        Log.e("updateDatabaseVersion", "error serializing data: $e")
                        e.printStackTrace()
                    }

                    val newId = database.writeField(layouts, null, "name", layoutName)
                    database.writeField(layouts, newId, "projects", projectIds)
                    database.writeField(layouts, newId, "users", userName)
                    database.writeField(layouts, newId, "items", itemsJson)
                    database.writeField(layouts, newId, "toolbarButtons", "switchLayout,editLayout,editSong,quickAdd")
                    database.writeField(layouts, newId, "toolbarItems", "currentTime,remainingTime,completionTime,")
                    database.writeField(layouts, newId, "songSelectionActions", "toggleDocument")
                    database.writeField(layouts, newId, "leftSwipeActions", "nextSong")
                    database.writeField(layouts, newId, "rightSwipeActions", "previousSong")
                    database.writeField(layouts, newId, "width", String.format("%.0f", minDim))
                    database.writeField(layouts, newId, "height", String.format("%.0f", maxDim))
                    database.writeField(layouts, newId, "usableHeight", String.format("%.0f", portraitHeight))
                    database.writeField(layouts, newId, "source", deviceModel)
                    database.writeField(layouts, newId, "added", addedDate)
                    database.writeField(layouts, newId, "sortOrder", "1")
                    database.writeField(layouts, newId, "active", "1")
                }
            }

            run {
                val layoutName = getString(R.string.LAYOUT_FULL_SCREEN_LYRICS)
                val altName = getString(R.string.LAYOUT_BIG_SET_LIST)
                if (!existingLayouts.contains("$layoutName - landscape") && !existingLayouts.contains("$altName - landscape")) {
                    val centerX = landscapeWidth / 2
                    val centerY = landscapeHeight / 2
                    val itemsList = ArrayList<String>()
                    // The compact landscape song list fills the whole usable area with no 44 dp
                    // bottom reserve, and it overlaps the viewer.
                    itemsList.add(String.format(Locale.US, "songList,%.2f,%.2f,%.2f,%.2f,75,75,75,75,75,75,0,0,1,notesButton|recordingButton,key|timeSignature|tags", centerX, centerY, landscapeWidth, landscapeHeight))
                    itemsList.add(String.format(Locale.US, "documentViewer,%.2f,%.2f,%.2f,%.2f,,,,0,1", centerX, centerY, landscapeWidth, landscapeHeight))

                    try {
                        itemsJson = ObjectMapper().writeValueAsString(itemsList)
                    } catch (e: Exception) {
                        Log.e("updateDatabaseVersion", "error serializing data: $e")
                        e.printStackTrace()
                    }

                    val newId = database.writeField(layouts, null, "name", layoutName)
                    database.writeField(layouts, newId, "projects", projectIds)
                    database.writeField(layouts, newId, "users", userName)
                    database.writeField(layouts, newId, "items", itemsJson)
                    database.writeField(layouts, newId, "toolbarButtons", "switchLayout,editLayout,editSong,quickAdd")
                    database.writeField(layouts, newId, "toolbarItems", "")
                    database.writeField(layouts, newId, "songSelectionActions", "toggleDocument")
                    database.writeField(layouts, newId, "leftSwipeActions", "nextSong")
                    database.writeField(layouts, newId, "rightSwipeActions", "previousSong")
                    database.writeField(layouts, newId, "width", String.format("%.0f", maxDim))
                    database.writeField(layouts, newId, "height", String.format("%.0f", minDim))
                    database.writeField(layouts, newId, "usableHeight", String.format("%.0f", landscapeHeight))
                    database.writeField(layouts, newId, "source", deviceModel)
                    database.writeField(layouts, newId, "added", addedDate)
                    database.writeField(layouts, newId, "sortOrder", "1")
                    database.writeField(layouts, newId, "active", "1")
                    // On compact screens the landscape selection goes to this layout instead of
                    // More Buttons, which is not created here.
                    putSetting("songLayoutSelected", newId)
                }
            }

            run {
                val layoutName = getString(R.string.LAYOUT_OVERLAPPING_BUTTONS)
                if (!existingLayouts.contains("$layoutName - portrait")) {
                    val buttonWidth = 60.0 * scaleTall
                    val buttonHeight = 52.2 * scaleTall
                    val buttonX = portraitWidth - 50.0 - buttonWidth / 2
                    val buttonY = buttonHeight / 2 + 8.0
                    val listX = portraitWidth / 2
                    val viewerX = portraitWidth - listX
                    val viewerY = portraitHeight / 2
                    val itemsList = ArrayList<String>()
                    itemsList.add(String.format(Locale.US, "songList,%.2f,%.2f,%.2f,%.2f,75,75,75,75,75,75,0,0,1,,key|timeSignature|tempo|duration", listX, viewerY, portraitWidth, portraitHeight))
                    val buttonSpacing = buttonWidth + 8.0
                    itemsList.add(String.format(Locale.US, "documentButton,%.2f,%.2f,%.2f,%.2f", buttonX - 0 * buttonSpacing, buttonY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "recordingButton,%.2f,%.2f,%.2f,%.2f", buttonX - buttonSpacing * 1, buttonY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "documentViewer,%.2f,%.2f,%.2f,%.2f", viewerX, viewerY, portraitWidth, portraitHeight))

                    try {
                        itemsJson = ObjectMapper().writeValueAsString(itemsList)
                    } catch (e: Exception) {
                        Log.e("updateDatabaseVersion", "error serializing data: $e")
                        e.printStackTrace()
                    }

                    val newId = database.writeField(layouts, null, "name", layoutName)
                    database.writeField(layouts, newId, "projects", projectIds)
                    database.writeField(layouts, newId, "users", userName)
                    database.writeField(layouts, newId, "items", itemsJson)
                    database.writeField(layouts, newId, "toolbarButtons", "switchLayout,editLayout,editSong,quickAdd")
                    database.writeField(layouts, newId, "toolbarItems", "")
                    database.writeField(layouts, newId, "songSelectionActions", "closeSongList")
                    database.writeField(layouts, newId, "twoFingeredTapActions", "toggleSongList")
                    database.writeField(layouts, newId, "leftSwipeActions", "nextSong")
                    database.writeField(layouts, newId, "rightSwipeActions", "previousSong")
                    database.writeField(layouts, newId, "width", String.format("%.0f", minDim))
                    database.writeField(layouts, newId, "height", String.format("%.0f", maxDim))
                    database.writeField(layouts, newId, "usableHeight", String.format("%.0f", portraitHeight))
                    database.writeField(layouts, newId, "source", deviceModel)
                    database.writeField(layouts, newId, "added", addedDate)
                    database.writeField(layouts, newId, "sortOrder", "2")
                    database.writeField(layouts, newId, "active", "1")
                }
            }

            run {
                val layoutName = getString(R.string.LAYOUT_MORE_BUTTONS)
                val altName = getString(R.string.LAYOUT_BIG_LYRICS)
                if (!existingLayouts.contains("$layoutName - portrait") && !existingLayouts.contains("$altName - portrait")) {
                    val listHeight = portraitHeight - 44.0
                    var buttonWidth = 60.0 * scaleTall
                    var buttonHeight = 52.2 * scaleTall
                    // keep buttons at least 32 wide, scaling the height to match
                    if (buttonWidth < 32.0) {
                        buttonHeight *= 32.0 / buttonWidth
                        buttonWidth = 32.0
                    }
                    val buttonGap = 20.0 * scaleTall
                    val column = portraitWidth / 8
                    val rowOffset = (buttonHeight + buttonGap * 2) / 2
                    val rowSpacing = buttonHeight + buttonGap
                    val viewerHeight = listHeight - rowSpacing * 2
                    val listX = portraitWidth / 2
                    val viewerX = portraitWidth - listX
                    val viewerY = viewerHeight / 2
                    val toolbarWidth = 53.0 * scaleTall
                    val toolbarHeight = 2.6 * toolbarWidth
                    val itemsList = ArrayList<String>()
                    itemsList.add(String.format(Locale.US, "songList,%.2f,%.2f,%.2f,%.2f,75,75,75,75,75,75,0,0,1,,key|timeSignature|tempo|duration", listX, listHeight / 2, portraitWidth, listHeight))
                    val firstColumnX = column * 1
                    val upperRowTop = listHeight - 1 * rowSpacing
                    val halfGap = buttonGap / 2
                    val upperRowY = upperRowTop - rowOffset + halfGap
                    itemsList.add(String.format(Locale.US, "songListButton,%.2f,%.2f,%.2f,%.2f", firstColumnX, upperRowY, buttonWidth, buttonHeight))
                    val secondColumnX = 3 * column
                    itemsList.add(String.format(Locale.US, "documentButton,%.2f,%.2f,%.2f,%.2f", secondColumnX, upperRowY, buttonWidth, buttonHeight))
                    val thirdColumnX = 5 * column
                    itemsList.add(String.format(Locale.US, "recordingButton,%.2f,%.2f,%.2f,%.2f", thirdColumnX, upperRowY, buttonWidth, buttonHeight))
                    val lowerRowY = listHeight - rowSpacing * 0 - rowOffset + halfGap
                    itemsList.add(String.format(Locale.US, "midiButton,%.2f,%.2f,%.2f,%.2f", firstColumnX, lowerRowY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "notesButton,%.2f,%.2f,%.2f,%.2f", secondColumnX, lowerRowY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "tempoButton,%.2f,%.2f,%.2f,%.2f", thirdColumnX, lowerRowY, buttonWidth, buttonHeight))
                    // The toolbar is centered on the top edge of the upper row, in the rightmost
                    // column.
                    itemsList.add(String.format(Locale.US, "transposeToolbar,%.2f,%.2f,%.2f,%.2f", column * 7, upperRowTop, toolbarWidth, toolbarHeight))
                    itemsList.add(String.format(Locale.US, "documentViewer,%.2f,%.2f,%.2f,%.2f", viewerX, viewerY, portraitWidth, viewerHeight))

                    try {
                        itemsJson = ObjectMapper().writeValueAsString(itemsList)
                    } catch (e: Exception) {
                        Log.e("updateDatabaseVersion", "error serializing data: $e")
                        e.printStackTrace()
                    }

                    val newId = database.writeField(layouts, null, "name", layoutName)
                    database.writeField(layouts, newId, "projects", projectIds)
                    database.writeField(layouts, newId, "users", userName)
                    database.writeField(layouts, newId, "items", itemsJson)
                    database.writeField(layouts, newId, "toolbarButtons", "switchLayout,editLayout,editSong,quickAdd")
                    database.writeField(layouts, newId, "toolbarItems", "name,artist,key,name-1")
                    database.writeField(layouts, newId, "songSelectionActions", "closeSongList")
                    database.writeField(layouts, newId, "twoFingeredTapActions", "toggleSongList")
                    database.writeField(layouts, newId, "leftSwipeActions", "nextSong")
                    database.writeField(layouts, newId, "rightSwipeActions", "previousSong")
                    database.writeField(layouts, newId, "width", String.format("%.0f", minDim))
                    database.writeField(layouts, newId, "height", String.format("%.0f", maxDim))
                    database.writeField(layouts, newId, "usableHeight", String.format("%.0f", portraitHeight))
                    database.writeField(layouts, newId, "source", deviceModel)
                    database.writeField(layouts, newId, "added", addedDate)
                    database.writeField(layouts, newId, "sortOrder", "3")
                    database.writeField(layouts, newId, "active", "1")
                    putSetting("songLayoutSelectedPortrait", newId)
                }
            }

            run {
                val layoutName = getString(R.string.LAYOUT_MORE_CONTROLS)
                if (!existingLayouts.contains("$layoutName - portrait")) {
                    val listHeight = portraitHeight - 44.0
                    val panelHeight = listHeight - 88.0
                    val centerX = portraitWidth / 2
                    val panelY = panelHeight / 2
                    var buttonWidth = 60.0 * scaleTall
                    var buttonHeight = 52.2 * scaleTall
                    // keep buttons at least 32 wide, scaling the height to match
                    if (buttonWidth < 32.0) {
                        buttonHeight *= 32.0 / buttonWidth
                        buttonWidth = 32.0
                    }
                    val buttonGap = 20.0 * scaleTall
                    val halfGap = buttonGap / 2
                    // Five buttons share one row across the full width. After the two half-gap
                    // margins there are four equal spaces between them. For example, width 320, 32
                    // dp buttons and an 8 dp gap give (320 - 160 - 8) / 4 = 38.
                    val firstButtonX = buttonWidth / 2 + halfGap
                    val buttonY = panelHeight - buttonHeight / 2 - halfGap
                    // The three sections split the height left above the button row and one gap.
                    val sectionHeight = (panelHeight - buttonHeight - buttonGap) / 3
                    val sectionY = sectionHeight / 2
                    val buttonSpace = (portraitWidth - 5 * buttonWidth - buttonGap) / 4
                    val itemsList = ArrayList<String>()
                    itemsList.add(String.format(Locale.US, "songList,%.2f,%.2f,%.2f,%.2f,75,75,75,75,75,75,0,0,1,,key|timeSignature|tempo|duration", centerX, listHeight / 2, portraitWidth, listHeight))
                    itemsList.add(String.format(Locale.US, "multipleDocumentButtons,%.2f,%.2f,%.2f,%.2f,80", centerX, sectionY + sectionHeight * 0, portraitWidth, sectionHeight))
                    val firstDivider = sectionHeight * 1
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", centerX, firstDivider, portraitWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "multipleRecordingButtons,%.2f,%.2f,%.2f,%.2f,80", centerX, sectionY + firstDivider, portraitWidth, sectionHeight))
                    val secondDivider = sectionHeight * 2
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", centerX, secondDivider, portraitWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "multipleMidiButtons,%.2f,%.2f,%.2f,%.2f,80", centerX, sectionY + secondDivider, portraitWidth, sectionHeight))
                    val thirdDivider = sectionHeight * 3
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", centerX, thirdDivider, portraitWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "tempoButton,%.2f,%.2f,%.2f,%.2f", firstButtonX + buttonWidth * 0 + 0 * buttonSpace, buttonY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "pitchButton,%.2f,%.2f,%.2f,%.2f", firstButtonX + buttonWidth * 1 + 1 * buttonSpace, buttonY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "automationButton,%.2f,%.2f,%.2f,%.2f", firstButtonX + buttonWidth * 2 + buttonSpace * 2, buttonY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "previousSongButton,%.2f,%.2f,%.2f,%.2f", firstButtonX + buttonWidth * 3 + buttonSpace * 3, buttonY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "nextSongButton,%.2f,%.2f,%.2f,%.2f", firstButtonX + buttonWidth * 4 + buttonSpace * 4, buttonY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", centerX, thirdDivider + buttonHeight + buttonGap, portraitWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "recordingControls,%.2f,%.2f,%.2f,%.2f", centerX, listHeight - 88.0 / 2, portraitWidth, 88.0))
                    itemsList.add(String.format(Locale.US, "documentViewer,%.2f,%.2f,%.2f,%.2f,,,,0,0", centerX, panelY, portraitWidth, panelHeight))

                    try {
                        itemsJson = ObjectMapper().writeValueAsString(itemsList)
                    } catch (e: Exception) {
                        Log.e("updateDatabaseVersion", "error serializing data: $e")
                        e.printStackTrace()
                    }

                    val newId = database.writeField(layouts, null, "name", layoutName)
                    database.writeField(layouts, newId, "projects", projectIds)
                    database.writeField(layouts, newId, "users", userName)
                    database.writeField(layouts, newId, "items", itemsJson)
                    database.writeField(layouts, newId, "toolbarButtons", "switchLayout,editLayout,editSong,quickAdd")
                    database.writeField(layouts, newId, "toolbarItems", "currentTime,artist,tags,key")
                    database.writeField(layouts, newId, "songSelectionActions", "closeSongList")
                    database.writeField(layouts, newId, "twoFingeredTapActions", "toggleSongList")
                    database.writeField(layouts, newId, "leftSwipeActions", "nextSong")
                    database.writeField(layouts, newId, "rightSwipeActions", "previousSong")
                    database.writeField(layouts, newId, "width", String.format("%.0f", minDim))
                    database.writeField(layouts, newId, "height", String.format("%.0f", maxDim))
                    database.writeField(layouts, newId, "usableHeight", String.format("%.0f", portraitHeight))
                    database.writeField(layouts, newId, "source", deviceModel)
                    database.writeField(layouts, newId, "added", addedDate)
                    database.writeField(layouts, newId, "sortOrder", "4")
                    database.writeField(layouts, newId, "active", "1")
                }
            }

            run {
                val layoutName = getString(R.string.LAYOUT_BIG_FIELDS)
                if (!existingLayouts.contains("$layoutName - portrait")) {
                    val listHeight = portraitHeight - 44.0
                    var buttonWidth = 60.0 * scaleTall
                    var buttonHeight = 52.2 * scaleTall
                    // keep buttons at least 32 wide, scaling the height to match
                    if (buttonWidth < 32.0) {
                        buttonHeight *= 32.0 / buttonWidth
                        buttonWidth = 32.0
                    }
                    val buttonGap = scaleTall * 20.0
                    // On compact screens with three buttons per row, the centers fall at 1/6, 3/6
                    // and 5/6 of the width.
                    val column = portraitWidth / 6
                    val rowOffset = (buttonHeight + buttonGap * 2) / 2
                    val rowSpacing = buttonHeight + buttonGap
                    val fieldHeight = (listHeight - rowSpacing * 2) / 5
                    val centerX = portraitWidth / 2
                    val fieldY = fieldHeight / 2
                    val itemsList = ArrayList<String>()
                    itemsList.add(String.format(Locale.US, "songList,%.2f,%.2f,%.2f,%.2f,75,75,75,75,75,75,0,0,1,,key|timeSignature|tempo|duration", centerX, listHeight / 2, portraitWidth, listHeight))
                    val firstColumnX = column * 1
                    val halfGap = buttonGap / 2
                    val upperRowY = listHeight - rowSpacing * 1 - rowOffset + halfGap
                    itemsList.add(String.format(Locale.US, "songListButton,%.2f,%.2f,%.2f,%.2f", firstColumnX, upperRowY, buttonWidth, buttonHeight))
                    val secondColumnX = column * 3
                    itemsList.add(String.format(Locale.US, "documentButton,%.2f,%.2f,%.2f,%.2f", secondColumnX, upperRowY, buttonWidth, buttonHeight))
                    val thirdColumnX = column * 5
                    itemsList.add(String.format(Locale.US, "recordingButton,%.2f,%.2f,%.2f,%.2f", thirdColumnX, upperRowY, buttonWidth, buttonHeight))
                    val lowerRowY = listHeight - rowSpacing * 0 - rowOffset + halfGap
                    itemsList.add(String.format(Locale.US, "midiButton,%.2f,%.2f,%.2f,%.2f", firstColumnX, lowerRowY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "notesButton,%.2f,%.2f,%.2f,%.2f", secondColumnX, lowerRowY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "tempoButton,%.2f,%.2f,%.2f,%.2f", thirdColumnX, lowerRowY, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "titleField,%.2f,%.2f,%.2f,%.2f,1,", centerX, fieldY + 0 * fieldHeight, portraitWidth, fieldHeight))
                    val firstDivider = 1 * fieldHeight
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", centerX, firstDivider, portraitWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "artistField,%.2f,%.2f,%.2f,%.2f,1,", centerX, fieldY + firstDivider, portraitWidth, fieldHeight))
                    val secondDivider = fieldHeight * 2
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", centerX, secondDivider, portraitWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "tagsField,%.2f,%.2f,%.2f,%.2f,1,", centerX, fieldY + secondDivider, portraitWidth, fieldHeight))
                    val thirdDivider = fieldHeight * 3
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", centerX, thirdDivider, portraitWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "keyField,%.2f,%.2f,%.2f,%.2f,1,", centerX, fieldY + thirdDivider, portraitWidth, fieldHeight))
                    val fourthDivider = 4 * fieldHeight
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", centerX, fourthDivider, portraitWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "tempoField,%.2f,%.2f,%.2f,%.2f,1,", centerX, fieldY + fourthDivider, portraitWidth, fieldHeight))
                    itemsList.add(String.format(Locale.US, "line,%.2f,%.2f,%.2f,%.2f", centerX, fieldHeight * 5, portraitWidth, 32.0))
                    itemsList.add(String.format(Locale.US, "documentViewer,%.2f,%.2f,%.2f,%.2f,,,,0,1", centerX, portraitHeight / 2, portraitWidth, portraitHeight))

                    try {
                        itemsJson = ObjectMapper().writeValueAsString(itemsList)
                    } catch (e: Exception) {
                        Log.e("updateDatabaseVersion", "error serializing data: $e")
                        e.printStackTrace()
                    }

                    val newId = database.writeField(layouts, null, "name", layoutName)
                    database.writeField(layouts, newId, "projects", projectIds)
                    database.writeField(layouts, newId, "users", userName)
                    database.writeField(layouts, newId, "items", itemsJson)
                    database.writeField(layouts, newId, "toolbarButtons", "switchLayout,editLayout,editSong,quickAdd")
                    database.writeField(layouts, newId, "toolbarItems", "currentTime,completionTime")
                    database.writeField(layouts, newId, "songSelectionActions", "closeSongList")
                    database.writeField(layouts, newId, "twoFingeredTapActions", "toggleSongList")
                    // This is the only layout that also sets a three-finger tap, which toggles the
                    // document viewer.
                    database.writeField(layouts, newId, "threeFingeredTapActions", "toggleDocument")
                    database.writeField(layouts, newId, "leftSwipeActions", "nextSong")
                    database.writeField(layouts, newId, "rightSwipeActions", "previousSong")
                    database.writeField(layouts, newId, "width", String.format("%.0f", minDim))
                    database.writeField(layouts, newId, "height", String.format("%.0f", maxDim))
                    database.writeField(layouts, newId, "usableHeight", String.format("%.0f", portraitHeight))
                    database.writeField(layouts, newId, "source", deviceModel)
                    database.writeField(layouts, newId, "added", addedDate)
                    database.writeField(layouts, newId, "sortOrder", "5")
                    database.writeField(layouts, newId, "active", "1")
                }
            }

            // Landscape Split View is created on compact screens only when the main view allows
            // landscape. Otherwise no compact landscape layout beyond Full Screen Lyrics is made.
            if (mainView.allowsLandscape()) {
                val layoutName = getString(R.string.LAYOUT_SPLIT_VIEW)
                if (!existingLayouts.contains("$layoutName - landscape")) {
                    val listHeight = landscapeHeight - 44.0
                    var buttonWidth = 60.0 * scaleCondensed
                    var buttonHeight = 52.2 * scaleCondensed
                    // keep buttons at least 32 wide, scaling the height to match
                    if (buttonWidth < 32.0) {
                        buttonHeight *= 32.0 / buttonWidth
                        buttonWidth = 32.0
                    }
                    val buttonGap = 20.0 * scaleCondensed
                    val buttonLeft = 320.0 + buttonGap
                    val buttonX = buttonLeft + buttonWidth / 2
                    val firstButtonY = 10.0 * scaleCondensed + buttonHeight / 2
                    val viewerWidth = landscapeWidth - 320.0 - buttonWidth - 40 * scaleCondensed
                    val viewerX = landscapeWidth - viewerWidth / 2
                    val viewerY = listHeight / 2
                    val itemsList = ArrayList<String>()
                    itemsList.add(String.format(Locale.US, "songList,%.2f,%.2f,%.2f,%.2f,75,75,75,75,75,75,0,0,1,,key|timeSignature|tempo|duration", 320.0 / 2, viewerY, 320.0, listHeight))
                    val buttonSpacing = buttonHeight + buttonGap
                    itemsList.add(String.format(Locale.US, "notesButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + 0 * buttonSpacing, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "documentButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + 1 * buttonSpacing, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "recordingButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + 2 * buttonSpacing, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "tempoButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + 3 * buttonSpacing, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "midiButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + 4 * buttonSpacing, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "automationButton,%.2f,%.2f,%.2f,%.2f", buttonX, firstButtonY + buttonSpacing * 5, buttonWidth, buttonHeight))
                    itemsList.add(String.format(Locale.US, "documentViewer,%.2f,%.2f,%.2f,%.2f", viewerX, viewerY, viewerWidth, listHeight))

                    try {
                        itemsJson = ObjectMapper().writeValueAsString(itemsList)
                    } catch (e: Exception) {
                        Log.e("updateDatabaseVersion", "error serializing data: $e")
                        e.printStackTrace()
                    }

                    val newId = database.writeField(layouts, null, "name", layoutName)
                    database.writeField(layouts, newId, "projects", projectIds)
                    database.writeField(layouts, newId, "users", userName)
                    database.writeField(layouts, newId, "items", itemsJson)
                    database.writeField(layouts, newId, "toolbarButtons", "switchLayout,editLayout,editSong,quickAdd")
                    database.writeField(layouts, newId, "toolbarItems", "name,artist,key,name-1")
                    database.writeField(layouts, newId, "leftSwipeActions", "nextSong")
                    database.writeField(layouts, newId, "rightSwipeActions", "previousSong")
                    database.writeField(layouts, newId, "width", String.format("%.0f", maxDim))
                    database.writeField(layouts, newId, "height", String.format("%.0f", minDim))
                    database.writeField(layouts, newId, "usableHeight", String.format("%.0f", landscapeHeight))
                    database.writeField(layouts, newId, "source", deviceModel)
                    database.writeField(layouts, newId, "added", addedDate)
                    database.writeField(layouts, newId, "sortOrder", "6")
                    database.writeField(layouts, newId, "active", "1")
                }
            }
        }

        // Everything is saved and synced once, after all layouts have been written, rather than
        // after each record.
        saveAndSync(true, false)

        // If a layout list or layout picker is showing, completing the pick lets it reflect the
        // new records.
        if (navigationController is LayoutListFragment || navigationController is LayoutPickerFragment) {
            navigationController.completePicking()
        }
    }

    var fontSize = 0
    lateinit var checklistItemProgressLabels: List<String>
    var bandSetIndex = 0
        private set
    private var bandCount = 0
    private var offsetCount = 0
    var pitchTextColumn = 0
    private var eventNames2 = ArrayList<String>()

    /**
     * apply empty window flags to the given activity, if it has a window
     */
    fun updateWindowFlags(activity: Activity?) {
        if (activity != null && activity.window != null) {
            activity.window.setFlags(0, 0)
        }
    }

    val lineSpacing: Int
        get() = bandSetIndex
    val contentWidth: Int
        get() = pendingCount

    // reset settings to original defaults
    fun applyDefaultSettings() {
        putSetting("leftColumnWidth", "320")
        putSetting("externalDisplayFields", "3")
        putSetting("externalDisplayBracketedChords", "1")
        putSetting("externalDisplayPlaceholder", "1")
        putSetting("invertPDFColors", "1")
        putSetting("utilityButtons", "help,notifications,remoteControl,midi,linking,sync")
        putSetting("songListButtons", "notes,documents,midi,tempo,pitch,recordings,automation")
        putSetting("menuShortcutsSetLists", "1")
        putSetting("menuShortcutsEvents", "1")
        putSetting("menuShortcutsActions", "1")
        putSetting("menuShortcutsChecklists", "1")
        putSetting("recordingSkipAmount", "10")
        putSetting("tempoClickSound", "1")
        putSetting("tempoClickVolume", "1")
        putSetting("tempoClickPan", "0")
        putSetting("tempoDownbeatVolume", "1")
        putSetting("tempoDownbeatPan", "0")
        putSetting("tempoSubdivisionVolume", "1")
        putSetting("pitchVolume", "1")
        putSetting("pitchPan", "0")
        putSetting("pitchPlayOnSelect", "1")
        putSetting("autoScrollCalculation", "1")
        putSetting("autoScrollRecalculates", "1")
        putSetting("midiButtonStyle", "2")
        // The download directory default is only written below Android Q and only when external
        // storage is available; otherwise that setting is left as it was.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && getExternalFilesDir(null) != null) {
            putSetting("fileDownloadDirectory", getExternalFilesDir(null).toString())
        }
        putSetting("autoSync", "1")
        putSetting("autoDownload", "1")
        putSetting("concurrentDownloads", "1")
        putSetting("setsPerPage", "6")
        // All the settings above are written together by this single commit.
        commitEdits()
    }

    /**
     * get an inventory of available MIDI ports and populate the input and output lists
     * Calls runOnMainView at the end.
     */
    fun configureMidiPorts() {
        val targetName = getSetting("midiInputPort")

        // scroll through available endpoints
        var baseText: String
        // Both lists are emptied first so they hold only ports found by this scan.
        networkInputs.clear()
        networkOutputs.clear()
        val numChannels = NMJConfig.getNumChannels()
        var n = 0
        if (numChannels > 0) {
            var i = 0
            while (true) {
                n++
                // mode 5 is a USB port, mode 1 an RTP port
                baseText = if (NMJConfig.getMode(i) == 5) "USB" else "RTP"
                // Only USB (mode 5) and RTP (mode 1) channels are opened; channels in any other
                // mode are skipped but still counted.
                if (NMJConfig.getMode(i) == 1 || NMJConfig.getMode(i) == 5) {
                    var deviceName: String
                    try {
                        // A failed name lookup falls back to "--" so the log lines below still
                        // have text to show.
                        deviceName = NMJConfig.getName(i)
                    } catch (ie: Exception) {
                        deviceName = "--"
                    }
                    logRepeatedMessage("configureMIDI", "found $baseText port $deviceName", true)
                    // An empty midiInputPort setting means no port was chosen, so every USB or RTP
                    // port is opened as an input; otherwise only the port whose name matches.
                    if (targetName == "" || NMJConfig.getName(i) == targetName) { // create an input
                        try {
                            logRepeatedMessage("configureMIDI", "adding port $deviceName for input", true)
                            val `in` = midiSystem?.openInput(i, this)
                            // The contains check keeps a port from being listed twice if openInput
                            // hands back an object already in the list.
                            if (`in` != null && !networkInputs.contains(`in`)) {
                                networkInputs.add(`in`)
                            }
                        } catch (ie: Exception) {
                            // A port that fails to open is logged and skipped, so one bad port
                            // does not stop the scan of the rest.
                            logRepeatedMessage("configureMIDI", "error setting up port $deviceName for input: $ie", true)
                        }
                    }

                    // always create an output
                    try {
                        logRepeatedMessage("configureMIDI", "adding port $deviceName for output", true)
                        val `out` = midiSystem?.openOutput(i, this)
                        // The same duplicate guard applies to outputs.
                        if (`out` != null && !networkOutputs.contains(`out`)) {
                            networkOutputs.add(`out`)
                        }
                    } catch (ie: Exception) {
                        logRepeatedMessage("configureMIDI", "error setting up port $deviceName for output: $ie", true)
                    }
                }
                if (n < numChannels) {
                    i++
                } else {
                    break
                }
            }
        }
        // The main view is refreshed only after both port lists are fully rebuilt.
        runOnMainView(true, false)
    }

    val tempoVolume: Int
        get() = offsetCount

    /**
     * get the IP of the current device on its network
     */
    fun getDeviceIpAddress(): String {
        val wifiManager = getSystemService(WIFI_SERVICE) as WifiManager
        return Formatter.formatIpAddress(wifiManager.connectionInfo.ipAddress)
    }

    fun countSongMatches(setListID: String?, songs: ArrayList<String>): Int {
        // Starts a chain of overloads that fills in defaults: mode, timing limit and latency 0
        // here, then start index 0, no matched list and offset 0, then false for the last option.
        return countSongMatchesIn(setListID, songs, 0, 0, 0)
    }

    /**
     * configure app fonts
     *
     * @param activity - the activity whose assets hold the fonts
     */
    fun applyAppFonts(activity: Activity?) {
        // Custom fonts are read from the activity's assets, so without an activity, or when plain
        // fonts are chosen, the system typefaces are used.
        if (activity == null || TextHelper.helpers.isTruthy(getSetting("usePlainFonts"))) {
            regularFont = Typeface.DEFAULT
            boldFont = Typeface.DEFAULT_BOLD
            italicFont = Typeface.defaultFromStyle(Typeface.ITALIC)
            boldItalicFont = Typeface.defaultFromStyle(Typeface.BOLD_ITALIC)
        } else {
            val typeFace = Typeface.createFromAsset(activity.assets, "AeroMaticsRegular.ttf")
            regularFont = typeFace
            val typeFace2 = Typeface.createFromAsset(activity.assets, "AeroMaticsBold.ttf")
            boldFont = typeFace2
            val typeFace3 = Typeface.createFromAsset(activity.assets, "AeroMaticsItalic.ttf")
            italicFont = typeFace3
            val typeFace4 = Typeface.createFromAsset(activity.assets, "AeroMaticsBoldItalic.ttf")
            boldItalicFont = typeFace4
        }
    }

    /**
     * releases audio focus unless audio is shared
     */
    fun releaseAudioFocus() {
        // When shareAudio is on, focus is kept so other audio is not handed control back.
        if (!TextHelper.helpers.isTruthy(getSetting("shareAudio"))) {
            (getSystemService(AUDIO_SERVICE) as AudioManager).abandonAudioFocus(null)
        }
    }

    val tempoTextColumn: Int
        get() = bandCount

    fun countSongMatchesIn(setListID: String?, songs: ArrayList<String>, mode: Int, timingLimit: Int, currentLatency: Int): Int {
        return countSongMatchesWithList(setListID, songs, mode, 0, timingLimit, currentLatency, null, 0)
    }

    /**
     * update the app UI based on interface language
     */
    fun applyInterfaceLocale() {
        // default to device locale
        var locale = Locale.getDefault()

        // use the chosen interface language, if any
        val code = getSetting("interfaceLanguage")
        // An empty interfaceLanguage setting keeps the device locale.
        if (code != "") {
            val language = database.getRecordField(BandDataStore.TableName.interfaceLanguages, code, "code")
            locale = Locale(language)
        }
        val configuration = Configuration()
        configuration.locale = locale
        // The configuration must be updated before the option lists and pitch names are rebuilt,
        // so that they load text for the new locale.
        resources.updateConfiguration(configuration, resources.displayMetrics)

        loadOptionLists()
        database.populateOptionMaps()
        database.refreshPitchNames()
    }

    fun applyTextSizes(textHolder: ViewGroup?) {
        showProgress(textHolder, 0, 0.0f)
    }

    /**
     * split a comma-separated songs string into a list
     */
    fun songsFromString(songsString: String): ArrayList<String> {
        // Splits on commas only.
        return TextHelper.helpers.split(songsString, ",")
    }

    fun getDeviceLanguage(): String {
        return Locale.getDefault().language
    }

    fun countSongMatchesWithList(
        setListID: String?,
        songs: ArrayList<String>,
        mode: Int,
        startIndex: Int,
        timingLimit: Int,
        currentLatency: Int,
        matchedSongs: ArrayList<String>?,
        offset: Int
    ): Int {
        return calculateSetListDuration(setListID, songs, mode, startIndex, timingLimit, currentLatency, matchedSongs, offset, false)
    }

    private var colorFilter = 0
    private var pendingProgressView: ViewGroup? = null
    private var pendingStatus = 0

    public lateinit var tagNames: List<String>
    public lateinit var songList: List<String>
    public lateinit var midiPortNames: List<String>
    public lateinit var tagNames2: List<String>
    public lateinit var tagFilters: List<String>
    public lateinit var setlistNames: List<String>
    public lateinit var projectNames: List<String>
    public lateinit var songs: List<String>
    public lateinit var menuLabels: List<String>
    public lateinit var songNames2: List<String>
    public lateinit var sortLabels: List<String>
    public lateinit var keySignatureLabels: List<String>
    public lateinit var midiChannelLabels: List<String>
    public lateinit var projectNames2: List<String>
    public lateinit var midiNames: List<String>

    public fun loadOptionLists() {
        documentSizeLabels = listOf(getString(R.string.DOCUMENT_SIZE_LETTER), getString(R.string.DOCUMENT_SIZE_A4))
        documentPresentationLabels = listOf(getString(R.string.DEFAULT), getString(R.string.DOCUMENT_VIEWER_CONTENT_1COLUMN), getString(R.string.DOCUMENT_VIEWER_CONTENT_2COLUMNS))
        documentViewerContentLabels = listOf(getString(R.string.DOCUMENT_VIEWER_CONTENT_1COLUMN), getString(R.string.DOCUMENT_VIEWER_CONTENT_2COLUMNS))
        multipleMidiButtonsContentLabels = listOf(getString(R.string.SONG), getString(R.string.LAYOUT), getString(R.string.ALL))
        externalDisplayContentLabels = listOf(getString(R.string.EXTERNAL_DISPLAY_CONTENT_MIRROR), getString(R.string.EXTERNAL_DISPLAY_CONTENT_DOCUMENT), getString(R.string.EXTERNAL_DISPLAY_CONTENT_DOCUMENT_NEXT))
        externalDisplayFieldsLabels = listOf(getString(R.string.LYRICS), getString(R.string.CHORDS), getString(R.string.BOTH))
        externalDisplayPaginationLabels = listOf(getString(R.string.EXTERNAL_DISPLAY_PAGINATION_ALL), getString(R.string.EXTERNAL_DISPLAY_PAGINATION_ALTERNATING))
        timerDirectionLabels = listOf(getString(R.string.UP), getString(R.string.DOWN))
        weekStartDayLabels = listOf(getString(R.string.DAY_NAME_1), getString(R.string.DAY_NAME_2))
        negativeFormatLabels = listOf(("(50.00)"), ("-50.00"))
        colorThemeLabels = listOf(getString(R.string.COLOR_THEME_DARK), getString(R.string.COLOR_THEME_LIGHT))
        bracketedChordsLabels = listOf(getString(R.string.BRACKETS_ABOVE), getString(R.string.BRACKETS_INLINE), getString(R.string.BRACKETS_HIDDEN))
        printSizeUSLabels = listOf(getString(R.string.DOCUMENT_SIZE_LETTER), getString(R.string.DOCUMENT_SIZE_LEGAL))
        printSizeEuropeLabels = listOf(getString(R.string.DOCUMENT_SIZE_A4), getString(R.string.DOCUMENT_SIZE_B4))
        printOrientationLabels = listOf(getString(R.string.ORIENTATION_PORTRAIT), getString(R.string.ORIENTATION_LANDSCAPE))
        // These two are built as mutable lists but exposed as read-only List.
        emailFormatLabels = mutableListOf(getString(R.string.EMAIL_FORMAT_PDF), getString(R.string.EMAIL_FORMAT_HTML))
        songNames2 = mutableListOf(getString(R.string.AUTOMATIC), getString(R.string.MANUAL))
        autoScrollCalculationLabels = listOf(getString(R.string.RECORDING), getString(R.string.DURATION))
        filterLogicLabels = listOf(getString(R.string.AND), getString(R.string.OR))
        sortDirectionLabels = listOf(getString(R.string.SORT_DIRECTION_ASCENDING), getString(R.string.SORT_DIRECTION_DESCENDING))
        audioPanLabels = listOf(getString(R.string.LEFT), getString(R.string.CENTER), getString(R.string.RIGHT))
        midiButtonStyleLabels = listOf(getString(R.string.MIDI_BUTTON_STYLE_MOMENTARY), getString(R.string.MIDI_BUTTON_STYLE_LATCH))
        // Literal ranges that are not translated, unlike the resource strings around them.
        midiProgramNumberingLabels = listOf(("0-127"), ("1-128"))
        checklistItemProgressLabels = listOf(getString(R.string.PROGRESS_NOT_STARTED), getString(R.string.PROGRESS_IN_PROGRESS), getString(R.string.PROGRESS_DONE))
        timeIntervalLabels = listOf(getString(R.string.DAY), getString(R.string.WEEK), getString(R.string.MONTH), getString(R.string.YEAR))
        alignmentDirectionLabels = listOf(getString(R.string.ALIGNMENT_NORMAL), getString(R.string.ALIGNMENT_CENTERED), getString(R.string.ALIGNMENT_REVERSED))
    }

    /**
     * With a positive delay the request is stored and replayed later with delay 0; a newer delayed
     * call overwrites the stored view and status, so only the latest request is shown when the
     * timer fires.
     */
    public fun showProgress(view: ViewGroup?, status: Int, delay: Float) {
        if (delay > 0.0f) {
            // Remember the request and show the progress bar once the delay has passed
            debugEnabled = true
            pendingProgressView = view
            pendingStatus = status
            val runnable = Runnable {
                if (debugEnabled) {
                    showProgress(pendingProgressView, pendingStatus, 0.0f)
                }
            }
            // The delay is in seconds; 0.5 becomes 500 ms for postDelayed.
            timerHandler.postDelayed(runnable, (delay * 1000).toLong())
            return
        }
        // Already shown in this view, so nothing is re-added; a null view also matches a bar that
        // has no parent, which leaves an unattached bar alone.
        if (progressBar?.parent == view) {
            return
        }
        // A View can have only one parent, so the bar is detached before it is added to another
        // container.
        LayoutUtils.removeFromParent(progressBar)
        // The bar is created once and then reused across calls, so the colour filter is set from
        // the current colorFilter value only at creation time.
        if (progressBar == null) {
            val bar = ProgressBar(this)
            bar.isIndeterminate = true
            // LightingColorFilter multiplies by black, which zeroes the source colour, and then
            // adds colorFilter, so the spinner is drawn in exactly that colour.
            bar.indeterminateDrawable.setColorFilter(LightingColorFilter(Color.BLACK, colorFilter))
            progressBar = bar
        }

        // With a null view the bar is only detached, which hides it.
        view?.let {
            // The 36 dp square is converted to pixels for this screen's density.
            val margin: Int = LayoutUtils.floatDpToPx(this, 36.0f)
            // The offsets centre the square; a 400x300 px view with a 108 px bar gives left 146
            // and top 96. Views not yet laid out report 0 size and give negative offsets.
            LayoutUtils.setRelativeBounds(progressBar, ((it.width - margin) / 2), ((it.height - margin) / 2), margin, margin)

            // 13 = centre in parent
            progressBar?.layoutParams = RelativeLayout.LayoutParams(margin, margin).apply {
                addRule(13)
            }
            it.addView(progressBar)
        }
    }

    var mainScreen: MainScreen? = null
    var defaultTextColor: Int = 0
    var colorBlue: Int = -12604939
    var colorGreen: Int = -3809280
    var colorTeal: Int = -16733795
    var eventLog: ArrayList<String> = ArrayList()

    /**
     * Returns ChordFormat spans whose start/end index the tag-stripped, unescaped text, so callers
     * can apply them to the plain string.
     */
    fun parseHtmlSpans(html: String): ArrayList<ChordFormat> {
        var text = unescapeHtml(normalizeHtml(html))
        val marks = ArrayList<ChordFormat>()
        for (regex in listOf(
            "(?s)<a name=\"(.*?)\">(.*?)</a>",
            "(?s)<strong>(.*?)</strong>",
            "(?s)<em>(.*?)</em>",
            "(?s)<(\\w+)[^>]*?color: #(\\w+)[^>]*?>(.*?)</\\1>",
            "(?s)<(\\w+)[^>]*?text-decoration: underline[^>]*?>(.*?)</\\1>"
        )) {
            // Each replacement below rewrites text, so the matcher is rebuilt after every hit; a
            // stale matcher would report offsets into the old string.
            var matcher = Pattern.compile(regex).matcher(text)
            while (matcher.find()) {
                val start = matcher.start()
                val end = matcher.end()
                val full = matcher.group()
                val str = if (regex.contains("a name")) matcher.group(1) else if (regex.contains("color")) matcher.group(2) else null
                val before = text.substring(0, start)
                val beforeStripped = stripHtmlTags(before)
                val fullMatchStripped = stripHtmlTags(full)
                val after = text.substring(start + full.length)
                // Offset equals the characters of markup that precede the match; subtracting it
                // maps the raw position onto the stripped text. Example: "<b>ab</b><em>c</em>" has
                // 7 tag chars before "<em>", so start 9 becomes 2.
                val off = (before.length - beforeStripped.length)
                val s = start - off
                // End in stripped text: drop the same leading offset, then every tag character
                // inside the match. For the example above, end 19 minus 7 minus 9 gives 3.
                val eOff = end - (start - s) - (full.length - fullMatchStripped.length)
                val cf = ChordFormat()
                cf.start = s
                cf.end = eOff
                if (regex.contains("<strong>")) {
                    cf.attribute = FormatKind.bold
                    marks.add(cf)
                }
                else if (regex.contains("<em>")) {
                    cf.attribute = FormatKind.italic
                    marks.add(cf)
                }
                else if (regex.contains("underline")) {
                    cf.attribute = FormatKind.underline
                    marks.add(cf)
                }
                else if (regex.contains("color")) {
                    // Black is skipped, so unformatted default text never yields a color mark.
                    if (str != null && str != "000000") {
                        // Hex is uppercased before the remapping chain, so lowercase input matches
                        // the same entries; each step only rewrites one exact value and leaves all
                        // others unchanged.
                        var hex = str.uppercase()
                        if (hex == "F29137") hex = "FB912E"
                        val b3 = if (hex == "FAD33B") "FBC703" else hex
                        val b4 = if (b3 == "FCCB13") "FBC703" else b3
                        val b5 = if (b4 == "9CC7E2") "32C1F1" else b4
                        val b6 = if (b5 == "5DBDE2") "32C1F1" else b5
                        val b7 = if (b6 == "2778B8") "247CBF" else b6
                        val b8 = if (b7 == "8F308D") "8D22FF" else b7
                        cf.attribute = FormatKind.color
                        cf.value = b8
                        marks.add(cf)
                    }
                }
                else if (regex.contains("a name")) {
                    cf.attribute = FormatKind.marker
                    cf.value = str
                    marks.add(cf)
                }
                // The match is replaced by its inner content only, so nested tags inside it stay
                // for later patterns and the loop terminates once no tag of this kind remains.
                if (regex.contains("a name")) {
                    text = before + matcher.group(2) + after
                }
                else if (regex.contains("align")) {
                    // None of the listed patterns contain "align", so this branch is never taken.
                    text = before + matcher.group(3) + matcher.group(4) + after
                }
                else if (regex.contains("color")) {
                    text = before + matcher.group(3) + after
                }
                else if (regex.contains("underline")) {
                    text = before + matcher.group(2) + after
                }
                else {
                    text = before + matcher.group(1) + after
                }
                matcher = Pattern.compile(regex).matcher(text)
            }
        }
        return marks
    }

    /**
     * Reads formatting back out of an edited Spannable; only spans covering non-whitespace text
     * produce marks, and colors must exist in the textColors table.
     */
    fun extractSpanFormats(text: Spannable): ArrayList<ChordFormat> {
        val marks: ArrayList<ChordFormat> = ArrayList<ChordFormat>()
        val colorHexes = database.getColumn(BandDataStore.TableName.textColors, "hex")
        for (span in text.getSpans(0, text.length, Any::class.java)) {
            val start = text.getSpanStart(span)
            val end = text.getSpanEnd(span)
            val slice = text.toString().substring(start, end)
            var idx1 = 0
            var idx2 = slice.length - 1
            var on = false
            // Trims characters up to and including space from both ends of the slice; an
            // all-whitespace span leaves an empty substring and is skipped below.
            while (idx1 <= idx2) {
                val c = if (!on) slice[idx1] else slice[idx2]
                val space = c <= ' '
                if (!on) {
                    if (!space) on = true else idx1++
                }
                else {
                    if (!space) break
                    idx2--
                }
            }
            if (slice.substring(idx1, idx2 + 1) == "") continue
            // String marker spans sitting on the last character are dropped.
            if ((span is String) && (start == (text.length - 1))) continue
            for (mark in marks) mark.clearState()
            val cf = ChordFormat()
            cf.start = start
            cf.end = end
            if (span is StyleSpan) {
                val s: StyleSpan = span
                if (s.style == Typeface.BOLD || s.style == Typeface.BOLD_ITALIC) {
                    cf.attribute = FormatKind.bold
                    // contains() guards against duplicate marks when several spans share kind and
                    // range; BOLD_ITALIC yields both a bold and an italic mark.
                    if (!marks.contains(cf)) marks.add(cf)
                }
                if (s.style == Typeface.ITALIC || s.style == Typeface.BOLD_ITALIC) {
                    cf.attribute = FormatKind.italic
                    if (!marks.contains(cf)) marks.add(cf)
                }
            }
            else if (span is UnderlineSpan) {
                cf.attribute = FormatKind.underline
                if (!marks.contains(cf)) marks.add(cf)
            }
            else if (span is ForegroundColorSpan) {
                val color = (span as ForegroundColorSpan).getForegroundColor()
                // Default text color and opaque black are ignored; masking with 16777215 drops the
                // alpha byte, so an opaque ARGB value becomes a six-digit RGB hex.
                if (color != defaultTextColor && color != -16777216) {
                    val hex = String.format("%06X", 16777215 and color)
                    if (colorHexes.contains(hex)) {
                        cf.attribute = FormatKind.color
                        cf.value = hex
                        if (!marks.contains(cf)) marks.add(cf)
                    }
                }
            }
            else if (span is String) {
                cf.attribute = FormatKind.marker
                cf.value = span as String
                if (!marks.contains(cf)) marks.add(cf)
            }
        }
        return marks
    }

    fun stripHtml(html: String): String {
        return unescapeHtml(stripHtmlTags(normalizeHtml(html)))
    }

    fun logMessage(tag: String?, msg: String, inConsole: Boolean) {
        Log.d(tag, msg)
        if (inConsole) {
            // don't repeat consecutive screen image entries
            if (msg != "sent screen image" || eventLog.lastOrNull() != "- sent screen image") {
                eventLog.add("- " + msg)
                // Log is capped at 40 entries, dropping the oldest first.
                if (eventLog.size > 40) eventLog.removeAt(0)
                refreshOnMainThread(false, true)
            }
        }
    }

    fun logRepeatedMessage(tag: String?, msg: String, inConsole: Boolean) {
        Log.d(tag, msg)
        if (inConsole) {
            val item = consoleLog.lastOrNull()
            // A repeat is matched by prefix, so an entry already carrying " (n)" still counts as
            // the same message.
            if (item != null && item.startsWith("- " + msg)) {
                // repeated message: bump the counter in parentheses
                val atPos = TextHelper.parseInt(Regex("^.* \\((\\d+)\\)$").replace(item, "$1")).coerceAtLeast(1)
                consoleLog[consoleLog.size - 1] = "- " + (msg + " (" + (atPos + 1) + ")")
            }
            else {
                consoleLog.add("- " + msg)
            }
            if (consoleLog.size > 40) consoleLog.removeAt(0)
            runOnMainView(false, true)
        }
    }

    fun isBetaVersion(): Boolean {
        // version name
        return "3.3.7".contains("b")
    }

    fun isMeteredNetwork(): Boolean {
        // isActiveNetworkMetered needs API 16; older devices are reported as unmetered.
        if (Build.VERSION.SDK_INT >= 16) {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            return cm.isActiveNetworkMetered
        }
        return false
    }

    fun getColorGreenValue(): Int {
        return colorGreen
    }

    fun getChecklistCounts(id: String): HashMap<String, Int> {
        var incompleteCount = 0
        var overdueCount = 0
        val now = FormatHelper.formatSqlDateTime(Date(), true)
        val idList = TextHelper.split(database.getRecordField(BandDataStore.TableName.checklists, id, "items"), ",")
        for (itemId in idList) {
            val item = database.getRecord(BandDataStore.TableName.checklistItems, itemId) ?: DefaultValueMap()
            // Progress below 3 counts as incomplete; a missing record falls back to an empty map
            // and is counted that way too.
            if (TextHelper.parseInt(item["progress"]) < 3) {
                incompleteCount++
                val due = item["due"]
                if (due != "" && !due.contains("0000-00-00")) {
                    val dueDate = due.substring(0, 10)
                    // Dates are compared as strings, which orders correctly because both sides use
                    // the same year-first format; an item is overdue only after the last second of
                    // its due day.
                    if (dueDate + " 23:59:59" < now) overdueCount++
                }
            }
        }
        return hashMapOf( "incompleteCount" to incompleteCount, "overdueCount" to overdueCount )
    }

    fun calculateSetListDuration(setName: String?, songs: ArrayList<String>, songDuration: Int, breakDuration: Int, pauseDuration: Int, timeBetweenSongs: Int, skips: ArrayList<String>?, startIndex: Int, stopAtSetBreak: Boolean): Int {
        // Zero parameters mean "use the set list's stored value"; an empty set name uses the
        // global between-songs setting and no breaks or pauses.
        if (songs.isEmpty()) return 0
        val defaultSongDuration = if (songDuration == 0 && !setName.isNullOrEmpty())
            TextHelper.parseInt(database.getRecordField(BandDataStore.TableName.setLists, setName, "songDuration")) else songDuration
        var breakTime = breakDuration
        var pauseTime = pauseDuration
        var betweenSongs = timeBetweenSongs
        if (setName != null) {
            if (setName != "") {
                if (breakTime == 0) breakTime = TextHelper.parseInt(database.getRecordField(BandDataStore.TableName.setLists, setName, "timeDuringBreaks"))
                if (pauseTime == 0) pauseTime = TextHelper.parseInt(database.getRecordField(BandDataStore.TableName.setLists, setName, "timeDuringPauses"))
                if (betweenSongs == 0) betweenSongs = TextHelper.parseInt(database.getRecordField(BandDataStore.TableName.setLists, setName, "timeBetweenSongs"))
            }
            else {
                betweenSongs = TextHelper.parseInt(getSetting("timeBetweenSongs"))
                breakTime = 0
                pauseTime = 0
            }
        }
        var songCount = 0
        var breakCount = 0
        var pauseCount = 0
        var total = 0
        var excluded = false
        for (index in startIndex until songs.size) {
            val item = songs[index]
            // Entries starting with "-" are set breaks, "~" pauses, anything else a song id.
            if (item.startsWith("-")) {
                // set break
                if (stopAtSetBreak) break
                val setNameId = item.replace("-", "")
                val exclude = if (setNameId != "") TextHelper.isTruthy(database.getRecordField(BandDataStore.TableName.setNames, setNameId, "excludeDuration")) else false
                // A break counts only after at least one song, and is not counted after an
                // excluded set unless a break was already counted.
                if (songCount > 0 && !exclude && (!excluded || breakCount > 0)) {
                    breakCount++
                    val duration = TextHelper.parseInt(database.getRecordField(BandDataStore.TableName.setNames, setNameId, "breakDuration"))
                    total += if (duration > 0) duration else breakTime
                }
                excluded = exclude
            }
            else if (item.startsWith("~") && !excluded) {
                // pause
                pauseCount++
                val pauseId = item.replace("~", "")
                val duration = TextHelper.parseInt(database.getRecordField(BandDataStore.TableName.pauseNames, pauseId, "duration"))
                total += if (duration > 0) duration else pauseTime
            }
            else if (!excluded && (skips == null || skips.size >= index + 1 && !TextHelper.isTruthy(skips[index]))) {
                songCount++
                var duration = TextHelper.parseInt(database.getRecordField(BandDataStore.TableName.songs, item, "duration"))
                if (duration == 0) duration = defaultSongDuration
                // Any song without a usable duration makes the whole estimate 0 instead of
                // returning a partial total.
                if (duration == 0) return 0
                total += duration
            }
        }
        // Gaps are added between consecutive songs only; breaks and pauses each replace one gap.
        // Example: 5 songs, 1 break, 1 pause gives 5-1-1-1 = 2 gaps.
        return if (songCount > 1) total + betweenSongs * (songCount - breakCount - 1 - pauseCount) else total
    }

    fun estimateSetDuration(setName: String?, songs: ArrayList<String>, skips: ArrayList<String>?, startIndex: Int): Int {
        return calculateSetListDuration(setName, songs, 0, 0, 0, 0, skips, startIndex, false)
    }

    fun showHelpTip(key: String, view: View?) {
        if (view == null) return
        // Each tip is shown at most once; shown keys are stored comma-separated in settings.
        val displayed = TextHelper.split(getSetting("helpTipsShown"), ",")
        if (displayed.contains(key)) return
        val tipText: String
        when (key) {
            "openSongList" -> tipText = getString(R.string.HELP_TIP_OPEN_SONG_LIST)
            "selectLayout" -> tipText = getString(R.string.HELP_TIP_SELECT_LAYOUT)
            "changeLayout" -> if (displayed.contains("openSongList")) tipText = getString(R.string.HELP_TIP_CHANGE_LAYOUT) else return
            else -> return
        }
        val uiUtils = ViewUtils
        val rect = uiUtils.getViewScreenRect(view)
        val display = uiUtils.getDisplayRect(mainView)
        val viewBoundsLeft: Int
        val gravitySide: Int
        val arrowText: String
        // point the tip towards the view from the side with more room
        if (rect.left > display.width() - rect.right) {
            gravitySide = Gravity.RIGHT
            arrowText = "$tipText \u25b6"
            viewBoundsLeft = display.width() - rect.left + uiUtils.floatDpToPx(this, 10f)
        }
        else {
            gravitySide = Gravity.LEFT
            arrowText = "\u25c0 $tipText"
            viewBoundsLeft = rect.right + uiUtils.floatDpToPx(this, 10f)
        }
        val tip = Toast.makeText(this, arrowText, Toast.LENGTH_LONG)
        // 49 dp shifts the toast up so its center lines up with the view's vertical center.
        tip.setGravity(Gravity.TOP or gravitySide, viewBoundsLeft, rect.centerY() - uiUtils.floatDpToPx(this, 49f))
        tip.show()
        displayed += key
        putSetting("helpTipsShown", TextHelper.join(displayed, ","))
        commitEdits()
    }

    lateinit var settingLabels: List<String>
    lateinit var valueLabels: List<String>
    lateinit var italicFont: Typeface
    var latestMidiSystem: NetworkMidiSystem? = null
    private var appFolder = "BandHelper"
    private var latestAccountId = ""
    var colorHighlight = -2878374
    private var buttonColor = -10394894
    private var latestAccountNames = ArrayList<String>()
    private var latestEventNames = ArrayList<String>()

    fun isBackgroundRestricted(): Boolean {
        // Before API 24 there is no data saver status, so background use is reported as
        // unrestricted.
        if (Build.VERSION.SDK_INT >= 24) {
            val manager = getSystemService("connectivity") as ConnectivityManager
            // A status of 3 is ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED, meaning
            // data saver blocks this app in the background.
            return manager.restrictBackgroundStatus == 3
        }
        return false
    }

    fun getSetListForEvent(eventId: String?): String? {
        if (eventId == null) {
            return null
        }
        // Returns the first set list whose comma-separated events field holds the exact id; the
        // split avoids matching "12" inside "123".
        for (setListId in database.getTableData(BandDataStore.TableName.setLists).keys) {
            val events = database.getRecordField(BandDataStore.TableName.setLists, setListId, "events")
            if (TextHelper.split(events, ",").contains(eventId)) {
                return setListId
            }
        }
        return null
    }

    fun getWeekStartDate(month: String, weekday: Int): Date {
        val monthStart = parseMonthStart(month)
        val calendar = Calendar.getInstance()
        calendar.time = monthStart
        // Field 7 is Calendar.DAY_OF_WEEK (Sunday = 1), so subtracting 1 gives a 0-based weekday
        // to compare with the weekday argument.
        var diff = weekday - (calendar.get(7) - 1)
        // A positive difference would land after the month start; stepping back a week makes the
        // result the given weekday on or before the 1st. Example: month starts on Wednesday (3),
        // weekday 0 gives diff -3, the Sunday before.
        if (diff > 0) diff -= 7
        // Field 5 is Calendar.DAY_OF_MONTH; adding a negative count rolls back into the previous
        // month when needed.
        calendar.add(5, diff)
        return calendar.time
    }

    fun getSettings(): MainScreen? {
        return dataStore
    }

    fun getLyricsTypeface(): Typeface? {
        val font = TextHelper.parseInt(getSetting("lyricsFont"))
        val index: Int
        // Lyrics fonts 1 and 4 map to typeface index 4; every other value, including an unparsable
        // setting, maps to 3.
        if (font == 1 || font == 4) {
            index = 4
        } else {
            index = 3
        }
        return typefaceForIndex(index)
    }

    fun startMidi() {
        // The network MIDI library is used below API 23, when the device lacks the platform MIDI
        // feature, or when the setting forces it.
        var useOldFramework = Build.VERSION.SDK_INT < 23
        if (!useOldFramework) {
            val context = context
            if (!context.packageManager.hasSystemFeature("android.software.midi") || TextHelper.isTruthy(getSetting("useOldMidiFramework"))) {
                useOldFramework = true
            }
        }
        midiEnabled = useOldFramework
        if (midiEnabled) {
            // Starting twice would rebuild the session; once a system exists the call returns.
            if (midiSystem != null) return
            val asyncTask = object : AsyncTask<Any?, Any?, Any?>() {
                override fun doInBackground(vararg params: Any?): Any? {
                    try {
                        NMJConfig.edit(this@App, true)
                        NMJConfig.setDebugLevel(10)
                        if (Build.VERSION.SDK_INT >= 23) {
                            // Only applied on API 23 and later, where the platform MIDI framework
                            // is present alongside the library.
                            NMJConfig.setFlags(-1, 291)
                        }
                        // Ports are reset and the session set up before the base port and
                        // listener, so the system fetched next sees that configuration.
                        resetMidiPorts()
                        createDefaultMidiChannel()
                        NMJConfig.setBasePort(1, 7050)
                        NMJConfig.addSystemListener(this@App)
                        midiSystem = NetworkMidiSystem.get(context)
                        logRepeatedMessage("startMIDI", "MIDI started", true)
                        return midiSystem
                    } catch (error: Exception) {
                        error.printStackTrace()
                        return null
                    }
                }

                override fun onPostExecute(result: Any?) {
                    // Port setup runs off the main thread; the toolbar update stays on the thread
                    // that runs onPostExecute.
                    runInBackground {
                        this@App.configureMidiPorts()
                    }
                    utilityToolbar.refreshButtons("midi")
                }
            }
            asyncTask.execute(*arrayOfNulls<Any>(1))
        } else if (Build.VERSION.SDK_INT < 23) {
            return
        } else {
            // The platform manager is set up once; repeated calls leave existing callbacks and
            // bindings in place.
            if (midiManager != null) return
            val manager = context.getSystemService("midi") as MidiManager
            midiManager = manager
            utilityToolbar.refreshButtons("midi")
            logRepeatedMessage("startMIDI", "MIDI started", true)
            bindService(Intent(this, VirtualMidiService::class.java), this, 1)
            midiPortReceiver = MidiPortReceiver(appFolder)
            eventRows = ArrayList()
            checklistRows = ArrayList()
            // Devices already attached are opened now; later ones arrive through the device
            // callback.
            for (device in (midiManager?.getDevices() ?: emptyArray<MidiDeviceInfo>())) {
                openMidiDevice(device, null)
            }
            midiManager?.registerDeviceCallback(object : MidiManager.DeviceCallback() {
                @TargetApi(24)
                override fun onDeviceAdded(device: MidiDeviceInfo) {
                    // Bluetooth devices are opened separately
                    val bluetoothDevice = device.properties.getParcelable<BluetoothDevice>("bluetooth_device")
                    if (bluetoothDevice == null) {
                        openMidiDevice(device, null)
                    }
                }

                @TargetApi(24)
                override fun onDeviceRemoved(device: MidiDeviceInfo) {
                    // Removal unregisters the device instead of closing ports here.
                    registerMidiDevice(device, false)
                }

                @TargetApi(24)
                override fun onDeviceStatusChanged(status: MidiDeviceStatus) {
                    val deviceInfo = status.deviceInfo
                    for (port in deviceInfo.ports) {
                        val type = port.type
                        val portNumber = port.portNumber
                        val portName = port.name
                        if (type == 1) status.isInputPortOpen(portNumber)
                        if (type == 2) status.getOutputPortOpenCount(portNumber)
                    }
                }
            }, null)
        }
    }

    fun getPageAt(activity: Activity, offset: Int): ImportPickerFragment? {
        // Offset 0 is the top of the stack, -1 the page below it; anything outside the stack
        // yields null.
        val targetIndex = fragmentStack.size - 1 + offset
        if (targetIndex >= 0 && targetIndex < fragmentStack.size) {
            return fragmentStack[targetIndex]
        }
        return null
    }

    fun getAccentColor(): Int {
        return accentColor
    }

    fun buildChecklistItems(sortField: String, descending: Boolean, startDate: ArrayList<String>?, endDate: ArrayList<String>?, filterYear: String?): ArrayList<ChecklistItem> {
        val items = ArrayList<ChecklistItem>()
        val checklistTable = database.getTableData(BandDataStore.TableName.checklists)
        val eventTable = database.getTableData(BandDataStore.TableName.events)
        if (sortField != "itemsCount" && sortField != "color") {
            // Checklists are always ordered by name here; the direction only applies to a name sort
            val nameDescending = if (sortField != "name") false else descending
            val checklistIds = database.listSortedIds(BandDataStore.TableName.checklists, "name", startDate, endDate, false, nameDescending)
            for (checklistId in checklistIds) {
                val row = checklistTable[checklistId] ?: continue
                val events = row["events"] as String
                // Checklists with no events are listed first with a zero date, and only when no
                // year filter is set, since they have no year to match.
                if (events.length == 0 && filterYear == null) {
                    // events is empty here, so the first id falls back to "0" unless the split
                    // helper returns an empty element.
                    val firstEventId = TextHelper.split(events, ",").getOrNull(0) ?: "0"
                    val item = ChecklistItem()
                    item.checklist = checklistId
                    item.projects = row["projects"] as String?
                    item.event = firstEventId
                    item.date = "0000-00-00"
                    items.add(item)
                }
            }
            // Name sort loops checklists outside and events inside, grouping rows by checklist;
            // the date branch swaps the loops to group by event.
            if (sortField == "name") {
                val eventIds = database.listSortedIds(BandDataStore.TableName.events, "dateStart", startDate, endDate, false, descending)
                for (checklistId in checklistIds) {
                    val row = checklistTable[checklistId] ?: continue
                    val events = row["events"] as String
                    for (eventId in eventIds) {
                        val eventRow = eventTable[eventId] ?: DefaultValueMap()
                        val eventDate = eventRow["dateStart"] as String
                        // Events without a real start date are skipped so each item carries a
                        // usable date.
                        if (eventDate.isNotEmpty() && !eventDate.contains("0000-00-00") && events != "") {
                            // The substring check is a quick filter; the split check confirms an
                            // exact id match.
                            if (events.contains(eventId) && TextHelper.split(events, ",").contains(eventId)) {
                                if (filterYear != null) {
                                    // The year is the first four characters of a yyyy-MM-dd date.
                                    if (eventDate.substring(0, 4) != filterYear) {
                                        continue
                                    }
                                }
                                val item = ChecklistItem()
                                item.checklist = checklistId
                                item.projects = row["projects"] as String?
                                item.event = eventId
                                item.date = eventDate
                                items.add(item)
                            }
                        }
                    }
                }
            } else if (sortField == "date") {
                for (eventId in database.listSortedIds(BandDataStore.TableName.events, "dateStart", startDate, endDate, false, descending)) {
                    val eventRow = eventTable[eventId] ?: DefaultValueMap()
                    for (checklistId in checklistIds) {
                        val row = checklistTable[checklistId] ?: continue
                        val events = row["events"] as String
                        val eventDate = eventRow["dateStart"] as String
                        if (eventDate.isNotEmpty() && !eventDate.contains("0000-00-00") && events != "") {
                            if (events.contains(eventId) && TextHelper.split(events, ",").contains(eventId)) {
                                if (filterYear != null) {
                                    if (eventDate.substring(0, 4) != filterYear) {
                                        continue
                                    }
                                }
                                val item = ChecklistItem()
                                item.checklist = checklistId
                                item.projects = row["projects"] as String?
                                item.event = eventId
                                item.date = eventDate
                                items.add(item)
                            }
                        }
                    }
                }
            }
        } else {
            // Item count and color sorts are done by the database, then events follow in date
            // order for each checklist.
            val checklistIds = database.listSortedIds(BandDataStore.TableName.checklists, sortField, startDate, endDate, false, descending)
            for (checklistId in checklistIds) {
                val row = checklistTable[checklistId] ?: continue
                val events = row["events"] as String
                if (events.length == 0 && filterYear == null) {
                    val firstEventId = TextHelper.split(events, ",").getOrNull(0) ?: "0"
                    val item = ChecklistItem()
                    item.checklist = checklistId
                    item.projects = row["projects"] as String?
                    item.event = firstEventId
                    item.date = "0000-00-00"
                    items.add(item)
                }
            }
            val eventIds = database.listSortedIds(BandDataStore.TableName.events, "dateStart", startDate, endDate, false, descending)
            for (checklistId in checklistIds) {
                val row = checklistTable[checklistId] ?: continue
                val events = row["events"] as String
                for (eventId in eventIds) {
                    val eventRow = eventTable[eventId] ?: DefaultValueMap()
                    val eventDate = eventRow["dateStart"] as String
                    if (eventDate.isNotEmpty() && !eventDate.contains("0000-00-00") && events != "") {
                        if (events.contains(eventId) && TextHelper.split(events, ",").contains(eventId)) {
                            if (filterYear != null) {
                                if (eventDate.substring(0, 4) != filterYear) {
                                    continue
                                }
                            }
                            val item = ChecklistItem()
                            item.checklist = checklistId
                            item.projects = row["projects"] as String?
                            item.event = eventId
                            item.date = eventDate
                            items.add(item)
                        }
                    }
                }
            }
        }
        return items
    }

    fun logMessage2(tag: String?, message: String, visible: Boolean) {
        Log.d(tag, message)
        if (visible) {
            val lastMessage = latestAccountNames.lastOrNull()
            if (lastMessage != null && lastMessage.startsWith("- " + message)) {
                // A repeated message replaces the last line and gets a counter suffix
                val repeated = message + " (" + (TextHelper.parseInt(Regex("^.* \\((\\d+)\\)$").replace(lastMessage, "$1")).coerceAtLeast(1) + 1) + ")"
                latestAccountNames[latestAccountNames.size - 1] = "- " + repeated
            } else {
                latestAccountNames.add("- " + message)
            }
            // The visible log keeps at most 40 lines, dropping the oldest.
            if (latestAccountNames.size > 40) {
                latestAccountNames.removeAt(0)
            }
            runOnMainView(false, true)
        }
    }

    fun scheduleBackgroundFetch() {
        val alarmManager = getSystemService("alarm") as AlarmManager
        val intent = Intent(this, BackgroundFetch::class.java)
        intent.setAction("android.intent.action.SYNC")
        pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        // Type 1 is AlarmManager.RTC; the first run is now, then about every 4 hours (14,400,000
        // ms), with timing left inexact.
        alarmManager.setInexactRepeating(1, System.currentTimeMillis(), 14400000L, pendingIntent!!)
    }

    fun resolveAccountId(recordId: String, tableName: BandDataStore.TableName): String {
        var result = ""
        val accounts = appData.getString("accounts", "")
        val accountIds = TextHelper.split(accounts, ",")
        // With one account there is nothing to search.
        if (accountIds.size == 1) {
            result = accountIds[0]
        } else if (database.getRecord(tableName, recordId) == null) {
            // Look the record up in each account's database
            val database = BandDataStore(this)
            for (id in accountIds) {
                database.open(id)
                if (database.getRecord(tableName, recordId) != null) {
                    result = id
                    break
                }
            }
        } else {
            // Records found in the open database belong to the latest account.
            result = latestAccountId
        }
        return result
    }

    fun countSongsInSetList(setListId: String): Int {
        val songIds = database.getRecordField(BandDataStore.TableName.setLists, setListId, "songs")
        val songList = TextHelper.split(songIds, ",")
        return countSongs(songList)
    }

    //region VARIABLES
    // Display and MIDI
    var previewWidth = 0
    var previewHeight = 0

    // Fragments
    private var connectionManager: MidiScreen? = null

    // Class-wide variables
    lateinit var backupManagerInstance: BackupManager
    private var syncCounter = 0
    var bandTrackCount = 0
    private var dialogCount = 0
    private var offGroupTypes = ArrayList<String>()

    private var attachmentCount = 0
    var downloadDirectoryPath = ""

    var lastAccountName = ""

    //endregion
    fun formatFilterLabel(filterString: String): String {
        // A label is built only for a three-part "field|operator|value" string. Any other shape
        // returns an empty string.
        val filter = StringUtils.stringToArray(filterString, "|")
        if (filter.size == 3) {
            val fieldGroup = filter[0]
            // Custom field groups carry a "custom_" prefix. It is stripped to get the customFields
            // record id.
            val filterField = if (fieldGroup.contains("custom")) {
                database.getRecordField(TableName.customFields, fieldGroup.replace("custom_", ""), "name")
            } else {
                database.getRecordField(TableName.smartListFilterFields, fieldGroup, "name")
            }
            val comparison = database.getRecordField(TableName.filterOperators, filter[1], "name")
            var filterValue = filter[2]
            filterValue = when (fieldGroup) {
                "3" -> {
                    // An empty color means the theme's default text color
                    if (filterValue == "") {
                        // The text color record ids "11" and "10" are picked by whether the light
                        // theme is active.
                        filterValue = if (TextHelper.parseLeadingInt(getSetting("colorTheme")) == ColorTheme.light.ordinal) "11"
                        else "10"
                    }
                    database.getRecordField(TableName.textColors, filterValue, "name")
                }
                "7" -> FormatHelper.formatSignedDuration(TextHelper.parseLeadingInt(filterValue))
                "10", "11", "21" -> {
                    // Values containing "-" are treated as dates. Other values are counts, shown
                    // as the number followed by the lowercased months label, e.g. "3 months".
                    if (filterValue.contains("-")) FormatHelper.formatDateFromString(filterValue, true, false)
                    else {
                        val monthLine = getString(R.string.MONTHS)
                        "${filterValue} ${TextHelper.toLowerCaseLocale(monthLine)}"
                    }
                }
                "22" -> database.getRecordField(TableName.setLists, filterValue, "name")
                else -> filterValue
            }
            // Example: "Date is after 3 months", with the operator name lowercased in the default
            // locale.
            return "$filterField ${comparison.lowercase(Locale.getDefault())} $filterValue"
        }
        return ""
    }
    fun buildSetList(
        sort: String,
        reverseOrder: Boolean,
        selectedComposers: ArrayList<String>?,
        selectionRequirements: ArrayList<String>?,
        preserveSingletons: String?
    ): ArrayList<SetListEntry> {
        val setLists = ArrayList<SetListEntry>()
        val setListHash: HashMap<String, DefaultValueMap>
        val eventHash: HashMap<String, DefaultValueMap>

        setListHash = database.getTableData(TableName.setLists)
        eventHash = database.getTableData(TableName.events)
        // For "songsCount" and "color" the set lists arrive in that sort order. Each set list's
        // dated events then follow in start-date order, so entries are grouped by set list.
        if (sort == "songsCount" || sort == "color") {
            val songlistIds = database.listSortedIds(
                TableName.setLists,
                sort,
                selectedComposers,
                selectionRequirements,
                false,
                reverseOrder
            )
            // Set lists whose first event has no date come first
            for (songlistId in songlistIds) {
                val songlistRow = setListHash?.get(songlistId) ?: continue
                // This cast throws if a set-list row has no "events" value. The other branch casts
                // to String? and treats null as no events.
                val setListEvents = songlistRow["events"] as String
                val hasDate = if (setListEvents.isEmpty()) false
                else {
                    val firstEventId = StringUtils.stringToArray(setListEvents, ",")[0]
                    // A missing event row becomes an empty map, and the String cast of its
                    // "dateStart" then fails unless DefaultValueMap supplies a default.
                    val firstEventRow = eventHash[firstEventId] ?: DefaultValueMap()
                    val startDate = firstEventRow["dateStart"] as String
                    startDate.isNotEmpty() && !startDate.contains("0000-00-00")
                }
                // Undated set lists are listed only when no year filter is given. They get
                // "0000-00-00" as both dates, and their eventId is their first event or "0" if
                // they have none.
                if (!hasDate && preserveSingletons == null) {
                    val eventsList = StringUtils.stringToArray(setListEvents, ",")
                    val firstEventId = eventsList.getOrNull(0)
                    val setListEntry = SetListEntry()
                    setListEntry.name = songlistId
                    setListEntry.projects = songlistRow["projects"] as String?
                    setListEntry.eventId = firstEventId ?: "0"
                    setListEntry.dateStart = "0000-00-00"
                    setListEntry.dateEnd = "0000-00-00"
                    setLists.add(setListEntry)
                }
            }
            // Then one entry for each dated event of each set list
            val sortedRows = database.listSortedIds(
                TableName.events,
                "dateStart",
                selectedComposers,
                selectionRequirements,
                false,
                reverseOrder
            )
            for (songlistId in songlistIds) {
                val songlistRow = setListHash?.get(songlistId) ?: continue
                val setListEvents = songlistRow["events"] as String?
                for (eventId in sortedRows) {
                    val eventRow = eventHash?.get(eventId) ?: DefaultValueMap()
                    val startDate = eventRow["dateStart"] as String
                    val endDate = eventRow["dateEnd"] as String

                    if (startDate.isNotEmpty() && !startDate.contains("0000-00-00") && setListEvents != "") {
                        // The plain contains() check is only a cheap pre-filter, since eventId "1"
                        // also matches inside "12". The split list check below is what decides
                        // membership.
                        if (setListEvents!!.contains(eventId) && (eventId in StringUtils.stringToArray(setListEvents, ","))) {
                            // When preserveSingletons is set it holds a four-character year. Only
                            // events whose dateStart begins with that year are kept, and undated
                            // set lists are skipped entirely.
                            if (preserveSingletons != null) if (startDate.substring(0, 4) != preserveSingletons) continue
                            val setListEntry = SetListEntry()
                            setListEntry.name = songlistId
                            setListEntry.projects = songlistRow["projects"] as String?
                            setListEntry.eventId = eventId
                            setListEntry.dateStart = startDate
                            // An end date that is empty or zeroed falls back to the start date, so
                            // every dated entry has a usable range.
                            setListEntry.dateEnd = if (endDate.isNotEmpty() && !endDate.contains("0000-00-00")) endDate else startDate
                            setLists.add(setListEntry)
                        }
                    }
                }
            }
        } else {
            // Reversal of the set-list order only applies when sorting by name. Under "date",
            // reverseOrder is used for the event query instead, and set lists stay in ascending
            // name order.
            var useReverse = false
            val sortedRows: ArrayList<String>
            if (sort == "name") {
                useReverse = reverseOrder
            }
            val songlistIds = database.listSortedIds(
                TableName.setLists,
                "name",
                selectedComposers,
                selectionRequirements,
                false,
                useReverse
            )
            // Set lists whose first event has no date come first
            for (songlistId in songlistIds) {
                val songlistRow = setListHash[songlistId] ?: continue
                val setListEvents = songlistRow["events"] as String?
                val hasDate = if (setListEvents == null || setListEvents.isEmpty()) false
                else {
                    val firstEventId = StringUtils.stringToArray(setListEvents, ",")[0]
                    val firstEventRow = eventHash[firstEventId] ?: DefaultValueMap()
                    val startDate = firstEventRow["dateStart"] as String
                    startDate.isNotEmpty() && !startDate.contains("0000-00-00")
                }
                if (!hasDate && preserveSingletons == null) {
                    val eventsList = StringUtils.stringToArray(setListEvents, ",")
                    val firstEventId = eventsList.getOrNull(0)
                    val setListEntry = SetListEntry()
                    setListEntry.name = songlistId
                    setListEntry.projects = songlistRow["projects"] as String?
                    setListEntry.eventId = firstEventId ?: "0"
                    setListEntry.dateStart = "0000-00-00"
                    setListEntry.dateEnd = "0000-00-00"
                    setLists.add(setListEntry)
                }
            }
            // Any sort value other than "name" or "date" in this branch returns only the undated
            // set lists.
            if (sort == "name") {
                sortedRows = database.listSortedIds(
                    TableName.events,
                    "dateStart",
                    selectedComposers,
                    selectionRequirements,
                    false,
                    reverseOrder
                )
                for (songlistId in songlistIds) {
                    val songlistRow = setListHash?.get(songlistId) ?: continue
                    val setListEvents = songlistRow["events"] as String?
                    for (eventId in sortedRows) {
                        val eventRow = eventHash?.get(eventId) ?: DefaultValueMap()
                        val startDate = eventRow["dateStart"] as String
                        val endDate = eventRow["dateEnd"] as String

                        if (startDate.isNotEmpty() && !startDate.contains("0000-00-00") && setListEvents != "") {
                            if (setListEvents!!.contains(eventId) && (eventId in StringUtils.stringToArray(setListEvents, ","))) {
                                if (preserveSingletons != null) if (startDate.substring(0, 4) != preserveSingletons) continue
                                val setListEntry = SetListEntry()
                                setListEntry.name = songlistId
                                setListEntry.projects = songlistRow["projects"] as String?
                                setListEntry.eventId = eventId
                                setListEntry.dateStart = startDate
                                setListEntry.dateEnd = if (endDate.isNotEmpty() && !endDate.contains("0000-00-00")) endDate else startDate
                                setLists.add(setListEntry)
                            }
                        }
                    }
                }
            } else if (sort == "date") {
                sortedRows = database.listSortedIds(
                    TableName.events,
                    "dateStart",
                    selectedComposers,
                    selectionRequirements,
                    false,
                    reverseOrder
                )
                // Here the outer loop runs over events, so the result is in date order. A set list
                // appears once per dated event it contains, and set lists sharing an event are
                // listed in name order.
                for (eventId in sortedRows) {
                    val eventRow = eventHash[eventId] ?: DefaultValueMap()
                    for (songlistId in songlistIds) {
                        val songlistRow = setListHash?.get(songlistId) ?: continue
                        val setListEvents = songlistRow["events"] as String?
                        val startDate = eventRow["dateStart"] as String
                        val endDate = eventRow["dateEnd"] as String
                        if (startDate.isNotEmpty() && !startDate.contains("0000-00-00") && setListEvents != "") {
                            if (setListEvents!!.contains(eventId) && eventId in StringUtils.stringToArray(setListEvents, ",")) {
                                if (preserveSingletons != null) if (startDate.substring(0, 4) != preserveSingletons) continue
                                val setListEntry = SetListEntry()
                                setListEntry.name = songlistId
                                setListEntry.projects = songlistRow["projects"] as String?
                                setListEntry.eventId = eventId
                                setListEntry.dateStart = startDate
                                setListEntry.dateEnd = if (endDate.isNotEmpty() && !endDate.contains("0000-00-00")) endDate else startDate
                                setLists.add(setListEntry)
                            }
                        }
                    }
                }
            }
        }
        return setLists
    }
    fun cancelAlarm(){
        if (pendingIntent != null) {
            val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(pendingIntent!!)
            pendingIntent = null
        }
    }
    /**
     * Indexes outside 0 to 3 fall back to monospace. Index 3 loads a bundled asset font, so each
     * call creates a new Typeface.
     */
    fun typefaceForIndex(typefaceIndex: Int): Typeface {
        var fontStyle = Typeface.MONOSPACE
        when (typefaceIndex) {
            0 -> fontStyle = Typeface.MONOSPACE
            1 -> fontStyle = Typeface.SANS_SERIF
            2 -> fontStyle = Typeface.SERIF
            3 -> fontStyle = Typeface.createFromAsset(assets, "CourierPrime.ttf")
        }
        return fontStyle
    }
    fun findPage(activity: Activity, targetClass: Class<*>): ImportPickerFragment? {
        // The stack is scanned from the top, so the most recently pushed page of the class wins.
        // The class must match exactly; subclasses do not match.
        for (index in fragmentStack.indices.reversed()) {
            val page = fragmentStack[index]
            val pageClass = page.javaClass
            if (pageClass == targetClass) return page
        }
        return null
    }
    fun stopMidi() {
        // midiEnabled selects the network MIDI path. Otherwise the platform MidiManager path is
        // torn down, and that needs API 23 or later.
        if (midiEnabled) {
            if (midiSystem == null) return
            try {
                NMJConfig.removeSystemListener(this)
                midiSystem?.exit()
                midiSystem = null
                networkInputs.clear()
                networkOutputs.clear()
                utilityToolbar.refreshButtons("midi")
                logRepeatedMessage("stopMIDI", "MIDI stopped", true)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            if (Build.VERSION.SDK_INT < 23) return
            if (midiManager == null) return
            // The service is unbound before devices are deregistered, and the midiManager is
            // nulled afterwards, so a second call returns early instead of unbinding again.
            unbindService(this)
            val devices = midiManager?.devices ?: arrayOf()
            for (device in devices) {
                // The true flag appears to deregister each device rather than register it again.
                registerMidiDevice(device, true)
            }
            eventRows.clear()
            checklistRows.clear()
            midiManager = null
            midiPortReceiver = null
            utilityToolbar.refreshButtons("midi")
            logRepeatedMessage("stopMIDI", "MIDI stopped", true)
        }
    }
    // Helpers
    fun flattenSongs(songsArray: ArrayList<ArrayList<String>>): ArrayList<String> {
        val flatList = ArrayList<String>()
        val songsCount = songsArray.size
        // This guard has no effect on the result, because an empty list yields an empty result
        // either way.
        if (songsCount > 0) {
            for (i in 0 until songsCount) {
                for (song in songsArray[i]) {
                    flatList.add(song)
                }
            }
        }
        return flatList
    }
    fun getSetLists(sort: String, reverseOrder: Boolean): ArrayList<SetListEntry> {
        return buildSetList(sort, reverseOrder, null, null, null)
    }
    fun getSetListsByName(): ArrayList<SetListEntry> {
        return getSetLists("name", false)
    }
    fun getLyricsTypeface2(): Typeface {
        return typefaceForIndex(TextHelper.parseLeadingInt(getSetting("lyricsFont")))
    }
    fun resetSession() {
        syncCounter = 0
        // The current account id and project are carried over as the download path and last
        // account name before syncing.
        downloadDirectoryPath = accountId
        lastAccountName = currentProject

        syncAccounts()
    }
    fun createAccount(id: String, name: String): Boolean {
        val accounts = appData.getString("accounts", "")
        // Account ids are kept as one comma-joined string. The first id is stored without a
        // leading comma.
        val accountsString = if (accounts == "") id else "$accounts,$id"

        val sp = appData
        val e = sp.edit()
        e.putString("accounts", accountsString)
        e.apply()

        val sharedPreferences = getSharedPreferences(id, MODE_PRIVATE)

        val editor = sharedPreferences.edit()
        // The new account's preference file is cleared first, so a reused id starts with no stale
        // settings.
        editor.clear()
        editor.putString("name", name)
        editor.putString("created", FormatHelper.formatSqlDateTime(Date(), true))
        editor.putString("saved", FormatHelper.formatSqlDateTime(Date(), true))
        editor.putString("version", "3.3.7")
        // The current color theme is copied from the active account, with "1" used when none is
        // set.
        editor.putString("colorTheme", if (getSetting("colorTheme") != "") getSetting("colorTheme") else "1")
        editor.apply()
        // The new account becomes current before the database is set up and the sync runs, so
        // those calls see the new id.
        preferences = sharedPreferences

        accountId = id

        database.initializeAccount(accountId)
        saveAndSync(false, false)
        applyDefaultSettings()
        backupManager.dataChanged()
        return true
    }
    // Listeners
    fun dispatchFlicInput(buttonId: String, message: String, timeDiff: Int){
        // Inputs more than 8 units old are dropped as stale.
        if (timeDiff > 8) return
        logMessage2("flicReceived", "received flic input $message from button $buttonId", true)
        utilityToolbar.startRemoteControlBlink()

        if (listener != null) {
            val app = this
            val r = Runnable { notifyDialogButton(app, buttonId, message) }
            // The dialog notification must run on the UI thread. A fragment listener uses its
            // activity, and other listeners are posted to a Handler on the calling thread's
            // looper.
            if (listener is ImportPickerFragment) (listener as ImportPickerFragment).activity.runOnUiThread(r)
            else Handler().post(r)
        } else logMessage2("flicReceived", "flic input is not used on this page", true)
    }

    private var networkMidiSystem: NetworkMidiSystem? = null
    private var currentSet = 0
    var flicButtonManager: FlicButtonManager? = null
        private set
    var accountPrefs: SharedPreferences? = null
        private set
    private var gridRangeNames = ArrayList<String>()
    private var syncAllAccountsIndex = 0
    var serviceProvider: Distributor = Distributor.google

    override fun midiReceived(deviceNo: Int, portNo: Int, data: ByteArray, timestamp: Long) {
        val port = NMJConfig.getName(deviceNo)
        runOnUiThread(mainView, Runnable { processMidiInput(port, data, timestamp) })
    }

    fun syncAccounts() {
        val accountIds = PrefUtils.split(appData.getString("accounts", ""), ",")
        if (accountIds.size == 0) {
            Log.d("syncNextAccount", "skipping sync because the accounts list is empty")
            return
        }
        // Each call syncs one account and advances the index; after the last account, the next
        // call restores the previous account and runs any pending action.
        if (accountIds.size > syncAllAccountsIndex) {
            val projectId = accountIds[syncAllAccountsIndex]
            switchAccount(projectId, true, null)
            syncAllAccountsIndex += 1
        } else {
            // all accounts are synced, so return to the account that was active before
            if (downloadDirectoryPath != "") {
                switchAccount(downloadDirectoryPath, false, null)
                currentProject = lastAccountName
                saveAndSync(false, true)
            }
            // A pending intent takes precedence, and the pending runnable is skipped in that case.
            if (pendingIntent != null) {
                pendingIntent = null
            }
            else if (pendingRunnable != null) {
                pendingRunnable?.run()
                pendingRunnable = null
            }
        }
    }

    fun attachFlicButtons(buttons: ArrayList<FlicButton>) {
        for (mFlicButton in buttons) {
            if (mFlicButton.connectionState == 0) mFlicButton.connect()
            mFlicButton.addListener(object : FlicButtonListener {
                override fun onButtonEvent(button: FlicButton, queued: Boolean, wasQueued: Boolean, timestamp: Long, click: Boolean, doubleClick: Boolean, hold: Boolean) {
                    // While loaded, any button event removes the button instead of dispatching it
                    // as input.
                    if (debugEnabled2) {
                        debugEnabled2 = false
                        midiConfig?.forgetButton(button)
                        addFlicTriggers()
                        Toast.makeText(this@App, getString(R.string.DISCONNECT_FLIC_2_BUTTON_DONE), Toast.LENGTH_LONG).show()
                    } else {
                        val buttonId = button.buttonId
                        // Queued events get the gap between the button's event time and this
                        // timestamp, truncated to Int; live events get 0.
                        val queueIndex = if (queued) (button.eventTime - timestamp).toInt() else 0
                        if (click) dispatchFlicInput(buttonId, "Click", queueIndex) else if (doubleClick) dispatchFlicInput(buttonId, "DoubleClick", queueIndex) else if (hold) dispatchFlicInput(buttonId, "Hold", queueIndex)
                    }
                }
                override fun onConnected(button: FlicButton) {}
                override fun onDisconnected(button: FlicButton) {}
                override fun onError(button: FlicButton, errorCode: Int, subError: Int) {}
                override fun onRemoved(button: FlicButton) {}
            })
        }
    }

    fun getSetName(index: Int, name: String?): String {
        return if (name == null || name.length == 0) String.format("%s %d", getString(R.string.SET), index + 1) else name
    }

    fun countPlayableSongs(index: Int, songs: ArrayList<String>): Int {
        return countSongsBefore(index, songs, false)
    }

    fun describeSet(index: Int, setListSets: ArrayList<ArrayList<String>>, key: String?, timeStart: String?, isPoster: Boolean): String {
        var setDesc = ""
        if (index >= setListSets.size) return ""
        var songs = setListSets[index]
        // The first entry of a set may be a "-"-prefixed set header; it is removed from a copy so
        // setListSets keeps its header for the loop below.
        if (songs.size > 0 && songs[0].startsWith("-"))
            songs = ArrayList(songs).apply { removeAt(0) } // create copy of songs in current set for removal of reusable set title to protect original
        val songCount = countSongs(songs)
        val minutes = if (songCount > 0 && !isPoster) countSongMatches(key, songs) else 0
        var hasTimes = false
        if (minutes > 0) {
            val start = if (timeStart != null) database.getRecordField(BandDataStore.TableName.events, timeStart, "timeStart") else ""
            if (start != "" && start != "0") {
                // The start time is converted to seconds here; song durations and break lengths
                // are added in the same unit and divided by 60 when formatted.
                var minutes2 = FormatHelper.timeToMinutes(start) * 60
                val setDuration = PrefUtils.parseLeadingInt(database.getRecordField(BandDataStore.TableName.setLists, key, "timeDuringBreaks"))
                var breaksAdded = false
                var allSets = true
                // Walks every set up to and including index. Earlier sets add their full song
                // durations, while the current set adds only the break before it, so minutes2 ends
                // at this set's start time.
                for (setNo in 0..index) {
                    val setSongs = setListSets[setNo]
                    // Assumes every set in setListSets starts with a "-" header; substring(1)
                    // strips that marker to get the set name.
                    val setName = setSongs[0].substring(1)
                    if (PrefUtils.isTruthy(database.getRecordField(BandDataStore.TableName.setNames, setName, "excludeDuration"))) continue
                    val songCount2 = countSongMatches(key, setSongs)
                    if (songCount2 > 0) {
                        var breakLength = 0
                        // A break is added only when the previous counted set also had matching
                        // songs; an empty set resets this, so the next set gets no preceding
                        // break.
                        if (breaksAdded) { // break precedes all sets but the opener
                            breakLength = setDuration
                            if (setName != "") {
                                breakLength = PrefUtils.parseLeadingInt(database.getRecordField(BandDataStore.TableName.setNames, setName, "breakDuration"))
                                if (breakLength <= 0) breakLength = setDuration // user did not specify a custom duration on the set dialog, so default to the intermission duration
                            }
                        }
                        minutes2 += breakLength // add the eligible break length
                        if (setNo < index) minutes2 += songCount2
                        breaksAdded = true
                    } else {
                        breaksAdded = false
                        // One set without matching songs makes the clock times unreliable, so the
                        // description falls back to a song count.
                        allSets = false
                    }
                }
                if (allSets) {
                    // For example a 20:00 start is 72000 seconds; with 2700 seconds of songs the
                    // range covers 72000/60 = 1200 to 74700/60 = 1245 minutes.
                    setDesc = String.format("%s-%s",
                        FormatHelper.formatMinutesAsTime((minutes2 / 60F).roundToInt()),
                        FormatHelper.formatMinutesAsTime(((minutes2 + minutes) / 60F).roundToInt()))
                    hasTimes = true
                }
            }
        }
        if (!hasTimes) {
            var setDesc1 = if (songCount == 1) getString(R.string.SONG) else getString(R.string.SONGS)
            setDesc1 = PrefUtils.toLowerCaseLocale(setDesc1)
            setDesc = String.format("%d %s", songCount, setDesc1)
            if (minutes > 0) {
                val tempMinutes = (minutes / 60F).roundToInt()
                setDesc = String.format("%s - %d %s", setDesc, tempMinutes, getString(R.string.MINUTES))
            }
        }
        return setDesc
    }

    fun countSongsBefore(index: Int, songs: ArrayList<String>, prelude: Boolean): Int {
        // Starts at -1 so the first set header reached walking backwards lifts the count to 0; the
        // result counts set headers at or before index, not songs.
        var songCount = -1
        var withinBreak = false
        var i = index
        while (i >= 0) {
            var songName = songs[i]
            if (songName.startsWith("-")) {
                if (!prelude) {
                    // With prelude true this block is skipped, so withinBreak stays false and
                    // every header is counted.
                    songName = songName.replace("-", "")
                    withinBreak = if (songName != "") PrefUtils.isTruthy(database.getRecordField(BandDataStore.TableName.setNames, songName, "excludeDuration")) else false
                }
                // Returns -1 only when the nearest header above index belongs to an excluded set,
                // before any header has been counted.
                if (songCount == -1 && withinBreak) return -1 // the nearest set header is excluded from durations
                if (!withinBreak) songCount++
            }
            i--
        }
        return songCount
    }

    fun processMidiInput(port: String, data: ByteArray, timestamp: Long) {
        var message = data
        if (midiSystem == null && midiManager == null) return
        // skip leading active-sensing bytes
        while (message.size > 0 && (message[0].toInt() and 0xff) == 254) message = message.copyOfRange(1, message.size)
        if (message.size == 0) return
        val logRaw = PrefUtils.isTruthy(getSetting("logRawMidiInput"))
        logMessage("midiReceived", "received raw data " + message + " from " + port, logRaw)
        val status = message[0].toInt() and 0xff
        var remainder = ByteArray(0)
        // length of the first message, judged by its status byte
        val messageLength = if (status == 250 || status == 252) 1
            else if (status == 243 || status in 192..207) 2
            else if (status in 144..159 || status in 176..191) 3
            else 0
        // Only splits when more bytes follow the first message; for example a six-byte packet
        // starting with 0x90 becomes a three-byte message plus a three-byte remainder that is
        // handled by the recursive call at the end.
        if (messageLength > 0 && message.size > messageLength) {
            remainder = message.copyOfRange(messageLength, message.size)
            message = message.copyOfRange(0, messageLength)
        }
        val values = ArrayList<Int>()
        val hexValues = ArrayList<String>()
        for (byte in message) {
            val value = byte.toInt() and 0xff
            values.add(value)
            hexValues.add(String.format("%02x", value).uppercase(Locale.ROOT))
        }
        val hexString = "[" + PrefUtils.join(hexValues, ", ") + "]"
        logMessage("midiReceived", "received data " + values + " from " + port, false)
        logMessage("midiReceived", "received data " + hexString + " from " + port, true)
        if (messageLength > 0) {
            logMidiMessage("midiReceived", "received MIDI input " + hexString + " from " + port, true)
            toolbar.startMidiBlink()
        }
        var portMatches = getSetting("midiInputPort") == "" || getSetting("midiInputPort") == port
        // Channels are reported 1-based, so status 0xB3 (179) gives 179 - 176 + 1 = 4. Status
        // bytes outside these ranges get 0, and channel 0 always passes the channel filter below.
        val channel = if (status in 176..191) status - 176 + 1
            else if (status in 192..207) status - 192 + 1
            else if (status in 144..159) status - 144 + 1
            else 0
        logMessage("midiReceived", "checking prefs channel " + getSetting("midiInputChannel") + " versus message channel " + channel, false)
        var channelMatches = getSetting("midiInputChannel") == "" || PrefUtils.parseLeadingInt(getSetting("midiInputChannel")) == channel || channel == 0
        val presetEditor = actionListener as? MidiPresetEditor
        // While the preset editor is learning, both filters are bypassed so input from any port or
        // channel can be captured.
        if (presetEditor != null && presetEditor.isLearningMidi()) {
            channelMatches = true
            portMatches = true
        }
        if (messageLength > 0) {
            if (!portMatches) {
                logMidiMessage("midiReceived", "discarded data " + hexString + " from port " + port + " at port filter", true)
            } else if (!channelMatches) {
                logMidiMessage("midiReceived", "discarded data " + hexString + " from channel " + channel + " at channel filter", true)
            }
        }
        if (portMatches && channelMatches) {
            logMessage("midiReceived", "passed port and channel filters", false)
            val listener = actionListener
            if (listener != null) {
                // The listener is read again inside the runnable, so a listener swapped or cleared
                // before the post runs is the one that receives the values, or nothing does.
                val runnable = Runnable { actionListener?.onMidiMessage(values, port) }
                if (listener is ImportPickerFragment) {
                    listener.requireActivity().runOnUiThread(runnable)
                } else {
                    Handler().post(runnable)
                }
            } else {
                logMidiMessage("midiReceived", "MIDI input is not used on this page", true)
            }
            toolbar.startRemoteControlBlink()
        }
        if (PrefUtils.isTruthy(getSetting("midiThru"))) {
            sendMidiValues(values, null)
        }
        // handle any further messages that arrived in the same packet
        if (remainder.size > 0) {
            processMidiInput(port, remainder, timestamp)
        }
    }

    fun hasBoldSpan(text: Spannable, index: Int, length: Int): Boolean {
        var bold = false
        for (span in text.getSpans(0, text.length, StyleSpan::class.java)) {
            // The span must start at or before index and end at or after length; length is
            // compared as an end position, not as a count from index.
            if (text.getSpanStart(span) <= index && text.getSpanEnd(span) >= length) if (span.style == Typeface.BOLD || span.style == Typeface.BOLD_ITALIC) bold = true
        }
        return bold
    }

    fun escapeHtmlKeepTags(text: String): String {
        val start = "-bracket-start-placeholder-"
        val end = "-bracket-end-placeholder-"
        // Allowed tags are first swapped for placeholder text so the escaping below leaves them
        // alone; the placeholders are then turned back into angle brackets. Text that already
        // contains the placeholder strings would be turned into brackets as well.
        return Regex("<((div|p|br|span|em|strong|a|/)[^>]*?)>")
            .replace(text, start + "$1" + end) // retain these tags
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace(start, "<")
            .replace(end, ">")
    }

    fun findAccountId(accountname: String): String? {
        for (pid in PrefUtils.split(appData.getString("accounts", ""), ",")) {
            val name = getSharedPreferences(pid, MODE_PRIVATE).getString("name", "")
            if (name == accountname) return pid
        }
        return null
    }

    fun toHtmlParagraphs(text: String): String {
        // Each single newline becomes <br />, and a blank line closes one paragraph and opens the
        // next. A doubled opening <p> tag, as produced when the text already starts with its own
        // <p>, collapses into the inner tag.
        return Regex("(?s)<p[^>]*>(<p[^>]*>)")
            .replace("<p>${normalizeNewlines(text).replace("\n", "<br />\n").replace("<br />\n<br />\n", "</p>\n<p>")}</p>", "$1")
            .replace("</p></p>\n", "</p>\n")
    }

    lateinit var deviceLinker: DeviceLinker
    private var openFragments = ArrayList<ImportPickerFragment>()
    private var primaryColor = -14846277
    private var accentColor4 = -959964
    private var lastSection = 0
    private var debugCount = 0
    private var sectionIndex = 0
    private var scrollOffset = 0
    var presetCount = 0
    private var xAxisLabels = ArrayList<String>()

    override fun onCreate() {
        super.onCreate()
        instance = this
        context = this

        // The crash handler is installed only for beta builds and only when no debugger is
        // attached, so that a debugger still sees the exceptions.
        if (isBetaVersion() && !Debug.isDebuggerConnected()) {
            val filePath = "${Environment.getExternalStorageDirectory().absolutePath}/crash"
            Thread.setDefaultUncaughtExceptionHandler(CrashHandler(this, filePath, null))
        }

        val packageName: String = this.packageName
        val installingPackageName = packageManager.getInstallerPackageName(packageName)
        // Installs that come from an Amazon installer package are switched to the Amazon
        // distributor. Everything else stays on Google.
        if (installingPackageName != null && installingPackageName.startsWith("com.amazon")) {
            serviceProvider = Distributor.amazon
        }

        appData = android.preference.PreferenceManager.getDefaultSharedPreferences(this)
        handler = Handler(android.os.Looper.getMainLooper())
        timerHandler = handler

        // Numbers always show exactly two decimals and no grouping. For example, 1234.5 is shown
        // as "1234.50".
        numberFormat = NumberFormat.getInstance()
        val formatter = numberFormat
        formatter.isGroupingUsed = false
        formatter.minimumFractionDigits = 2
        formatter.maximumFractionDigits = 2

        // The shared preferences and the number format are set up above, before this point, so the
        // steps that follow can rely on them.
        saveSyncId()
        applyAppFonts(null)
        loadOptionLists()

        database = BandDataStore(this)
        sync = SyncManager(this)
        backupManager = BackupManager(this)
        settingsModel = SettingsModel(this)
        deviceLinker = DeviceLinker(this)

        registerActivityLifecycleCallbacks(ActivityCallbacks(this))
    }

    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        // Only the binder for VirtualMidiService is kept. Other services connected to this object
        // are ignored.
        if (name.className.contains("VirtualMidiService")) {
            virtualMidiService = (binder as VirtualMidiService.LocalBinder).getService()
        }
    }

    override fun onServiceDisconnected(name: ComponentName) {
        if (name.className.contains("VirtualMidiService")) {
            virtualMidiService = null
        }
    }

    fun listAccounts(sortByName: Boolean): ArrayList<String> {
        val accounts = ArrayList<String>()
        val accountsMap = HashMap<String, String>()

        val accountStrings = appData.getString("accounts", "")
        for (account in TextHelper.helpers.split(accountStrings, ",")) {
            val accountData = getSharedPreferences(account, 0)
            accountsMap[accountData?.getString("name", "") ?: ""] = account
        }

        // Accounts are keyed by display name, so two accounts with the same name collapse into one
        // entry, and the later one in the stored list wins. Ids come back in the order of their
        // sorted names.
        val names = ArrayList(accountsMap.keys)
        names.sort()
        if (sortByName) {
            return names
        }
        // The "0" fallback cannot actually occur, because every key came from this map.
        names.forEach { accounts.add(accountsMap[it] ?: "0") }
        return accounts
    }

    fun getAccountNames(): ArrayList<String> = listAccounts(true)

    fun getAccountIds(): ArrayList<String> = listAccounts(false)

    val selectedUser: String get() = currentUser

    fun getCurrentProject() = currentProject

    var selectedProject: String
        get() = currentProject
        set(value) { currentProject = value }

    fun getDataStore() = database

    fun getProjectId() = currentProject

    fun getMainActivity() = mainView

    fun saveAndSync(dirty: Boolean = true, immediate: Boolean = true) = saveData(dirty, immediate)

    fun findActiveUsers(projects: String?) = getActiveUsers(projects)

    fun splitSongsIntoGroups(songs: ArrayList<String>) = groupSongsBySet(songs)

    fun runOnActivityThread(activity: Activity?, runnable: Runnable) {
        activity?.runOnUiThread(runnable)
    }

    /**
     * Refreshes the MIDI port list and/or status on whichever screens show them, on the main
     * thread.
     */
    fun runOnMainView(portsChanged: Boolean, statusChanged: Boolean) {
        handler.post {
            refreshBluetoothScreen(portsChanged, statusChanged)
            refreshMidiScreen(portsChanged, statusChanged)
            refreshMainScreen(portsChanged, statusChanged)
        }
    }

    fun logMidiMessage(tag: String?, msg: String, inConsole: Boolean) {
        midiLog.add(msg)
        if (midiLog.size > 40) midiLog.removeAt(0)
        logRepeatedMessage(tag, msg, inConsole)
    }

    fun getMidiLog(): ArrayList<String> = midiLog

    fun getRemoteControlLog(): ArrayList<String> = latestAccountNames

    fun getDeviceLinkingLog(): ArrayList<String> = eventLog

    private fun notifyDialogButton(app: App, buttonId: String, message: String) {
        app.listener?.onButtonEvent(buttonId, message)
    }

    lateinit var boldItalicFont: Typeface

    val span: Int get() = tintColor
    val songsPerSet: Int get() = iconColor
    val paginationIndex: Int get() = colorInactiveIcon
    val mutedColor: Int get() = colorDisabled
    val colorRed: Int get() = redColor
    val maxZoom: Int get() = listBackgroundColor
    val minZoom: Int get() = alternateRowColor
    val rowCount: Int get() = toolbarColor
    val sortIndex: Int get() = selectedCellColor
    val zoomLevel: Int get() = themeStyle

    fun getOffsetCount() = offsetCount

    fun countSectionHeaders(songs: ArrayList<String>, skipOnlySections: Boolean): Int {
        // A leading "-" header is inserted when the list is missing one, so songs before the first
        // section still count as a section. Note that this changes the caller's list.
        if (songs.isEmpty() || !songs[0].startsWith("-")) {
            songs.add(0, "-")
        }
        var count = 0
        var excluded = false
        for (song in songs) {
            if (!song.startsWith("-")) continue
            if (!skipOnlySections) {
                val section = song.replace("-", "")
                // Section headers look like "-name". The bare "-" header is never excluded. When
                // skipOnlySections is true, excluded stays false, so every header is counted.
                excluded = if (section != "") {
                    TextHelper.helpers.isTruthy(
                        database.getRecordField(BandDataStore.TableName.setNames, section, "excludeDuration")
                    )
                } else {
                    false
                }
            }
            if (!excluded) {
                count++
            }
        }
        return count
    }

    fun countSectionHeaders2(songs: ArrayList<String>): Int = countSectionHeaders(songs, false)

    fun getAccentColor2() = accentColor4

    // Returns true if a style span covering the range is italic or bold italic.
    fun isItalic(text: Spannable, start: Int, end: Int): Boolean {
        val spans = text.getSpans(0, text.length, StyleSpan::class.java)
        var italic = false
        for (span in spans) {
            val spanStart = text.getSpanStart(span)
            val spanEnd = text.getSpanEnd(span)
            // The span must cover the whole range from start to end. A span that covers only part
            // of it does not count.
            if (spanStart <= start && spanEnd >= end &&
                (span.style == Typeface.ITALIC || span.style == Typeface.BOLD_ITALIC)
            ) {
                italic = true
            }
        }
        return italic
    }

    // Links each channel's program entry of a preset to a matching MIDI device, creating the device if none matches.
    fun syncMidiPresets() {
        val devices = database.getTableData(BandDataStore.TableName.midiDevices)

        for (presetId in database.getTableData(BandDataStore.TableName.midiPresets).keys) {
            val preset = database.getRecord(BandDataStore.TableName.midiPresets, presetId) ?: continue
            val port = preset["port"] ?: ""
            val projects = TextHelper.helpers.split(preset["projects"], ",")
            if (currentProject !in projects) continue

            val users = TextHelper.helpers.split(preset["users"], ",")
            val programsString = preset["midiPrograms"]
            if (programsString == "") continue

            val programEntries = TextHelper.helpers.split(programsString, ",")
            val updatedEntries = ArrayList<String>()
            var channelIndex = 1
            var matchCount = 0
            var usingNewFormat = false
            var deviceId: String? = null

            for (pair in programEntries) {
                // Once an entry with four '|' parts appears, the preset is treated as already
                // converted: every later entry is skipped and nothing is rewritten for it, so
                // conversion only runs on presets that are still in the old format.
                if (usingNewFormat) continue
                // A "||" entry is an empty slot, so it moves on to the next channel without
                // linking anything.
                if (pair == "||") {
                    channelIndex++
                    continue
                }
                // Only MIDI channels 1 to 16 are linked. Entries beyond the sixteenth channel are
                // skipped and left out of the rewritten list.
                if (channelIndex > 16) continue

                val parts = TextHelper.helpers.split(pair, "|")
                if (parts.size == 4) {
                    usingNewFormat = true
                    continue
                }
                // Entries that split into something other than three parts are dropped. They are
                // never added to the rewritten list.
                if (parts.size != 3) continue

                val channelString = channelIndex.toString()
                var matched = false

                for (id in devices.keys) {
                    // deviceId is set before the match test, so when nothing matches it holds the
                    // last device checked. The next block replaces it with the id of the device it
                    // creates.
                    deviceId = id
                    val deviceRecord = devices[id] ?: continue
                    val devicePort = deviceRecord["port"] ?: ""
                    val deviceChannel = deviceRecord["channel"] ?: ""
                    val deviceProjects = TextHelper.helpers.split(deviceRecord["projects"], ",")
                    val deviceUsers = TextHelper.helpers.split(deviceRecord["users"], ",")
                    if (deviceChannel == channelString &&
                        devicePort == port &&
                        hasCommonElement(projects, deviceProjects) &&
                        (hasCommonElement(users, deviceUsers) || users.size == 0 || deviceUsers.size == 0)
                    ) {
                        // The new entry puts the device id in front of the old pair, making four
                        // parts. For example, "5" and "0|12|Piano" become "5|0|12|Piano", and a
                        // later run treats that as the new format.
                        updatedEntries.add("$id|$pair")
                        matchCount++
                        matched = true
                        break
                    }
                }

                if (!matched) {
                    val name = if (port != "") port else "All Ports"
                    val midiDevices = BandDataStore.TableName.midiDevices
                    // Writing with a null id creates a new record and returns its id. The fields
                    // below then fill in that same record.
                    deviceId = database.writeField(midiDevices, null, "name", name)
                    database.writeField(midiDevices, deviceId, "port", port)
                    database.writeField(midiDevices, deviceId, "channel", channelString)
                    database.writeField(midiDevices, deviceId, "users", TextHelper.helpers.join2(users, ","))
                    database.writeField(midiDevices, deviceId, "projects", TextHelper.helpers.join2(projects, ","))
                    database.writeField(midiDevices, deviceId, "active", "1")
                    updatedEntries.add("$deviceId|$pair")
                    matchCount++
                }

                channelIndex++
            }

            // The preset's port setting moves onto its devices, so it is cleared here. midiDevice
            // is set only when exactly one channel was linked, and then deviceId is the device for
            // that single entry.
            if (!usingNewFormat) {
                database.writeField(BandDataStore.TableName.midiPresets, presetId, "midiPrograms", TextHelper.helpers.join2(updatedEntries, ","))
                database.writeField(BandDataStore.TableName.midiPresets, presetId, "port", "")
                if (matchCount == 1 && deviceId != null) {
                    database.writeField(BandDataStore.TableName.midiPresets, presetId, "midiDevice", deviceId)
                }
            }
        }

        saveAndSync(true, false)
    }

    fun getCustomFieldsForTable(table: BandDataStore.TableName, projects: String?): ArrayList<String> {
        val projectList = TextHelper.helpers.split(projects, ",")
        val customFieldIds = database.listIds(BandDataStore.TableName.customFields, "sortOrder", false, false)
        val customFields = ArrayList<String>()

        for (customFieldId in customFieldIds) {
            val customField = database.getRecord(BandDataStore.TableName.customFields, customFieldId) ?: continue
            // A custom field with an empty table value belongs to songs.
            val matchesTable =
                customField["table"] == database.toDbTableName(table) ||
                ((customField["table"] ?: "").length == 0 && table == BandDataStore.TableName.songs)
            if (!matchesTable) continue

            if (!TextHelper.helpers.isTruthy(customField["active"])) continue

            val users = customField["users"] ?: ""
            if (users.length != 0 && currentUser !in TextHelper.helpers.split(users, ",")) continue

            // When no projects are given, fields from every project are kept. Otherwise a field
            // needs at least one project in common with the given ones.
            if (projectList.isEmpty()) {
                customFields.add(customFieldId)
            } else {
                val fieldProjects = TextHelper.helpers.split(customField["projects"], ",")
                if (hasCommonElement(fieldProjects, projectList)) {
                    customFields.add(customFieldId)
                }
            }
        }

        return customFields
    }

    fun normalizeNewlines(text: String) = text.replace("\r\n", "\n").replace("\r", "\n")

    /**
     * Each pair of spaces becomes a space followed by a no-break space, so runs of spaces are not
     * collapsed when the text is shown.
     */
    fun fixSpacing(text: String) = text.replace("  ", " \u00A0")

    fun getDateOfWeekday(dateString: String, weekday: Int): Date {
        val parsed = FormatHelper.parseSqlDate(dateString, true)
        val calendar = Calendar.getInstance()
        calendar.time = parsed
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so weekday counts from 0 for Sunday. For example,
        // a Wednesday (4) with weekday 1 moves back 2 days, to Monday of the same week.
        calendar.add(Calendar.DAY_OF_MONTH, weekday - (calendar.get(Calendar.DAY_OF_WEEK) - 1))
        val result = calendar.time
        return result
    }

    fun addFlicTriggers() {
        val cache = database.getTempCache()
        val triggers = cache[BandDataStore.TableName.remoteControlTriggers.toString()] ?: return

        val flicIds = ArrayList<String>()
        for (key in triggers.keys) {
            val data: HashMap<String, String> = triggers[key] ?: HashMap()
            val category = data["category"] ?: ""
            if (category == "flic") {
                flicIds.add(key)
            }
        }
        // Earlier flic triggers are removed first, so running this again rebuilds them instead of
        // adding duplicates.
        triggers.keys.removeAll(flicIds)

        // New keys carry on from the remaining count. This assumes the remaining keys are "1" to
        // "n", otherwise one of them could be overwritten.
        var nextIndex = triggers.size + 1
        val allButtons = ArrayList<Any>().apply {
            addAll(flicManager?.getKnownButtons() ?: ArrayList())
            addAll(midiConfig?.getButtons() ?: ArrayList())
        }
        for (button in allButtons) {
            // Any item that is not an io.flic.lib.FlicButton is cast to a Flic 2 FlicButton. If anything else were in the
            // list, the cast would throw.
            val label = if (button is io.flic.lib.FlicButton) button.getButtonId() else (button as FlicButton).getButtonId()
            for (action in arrayListOf("Click", "DoubleClick", "Hold")) {
                val name: String = if (action == "DoubleClick") getString(R.string.DOUBLE_CLICK)
                else getString(utils.getResourceId(context, action.uppercase(), "string"))
                val newData = DefaultValueMap().apply {
                    put("name", String.format("%s %s", label, name))
                    put("key", String.format("flicInput%s-%s", action, label))
                    put("category", "flic")
                    // Because triggers grows inside the loop, each new trigger gets the next sort
                    // order.
                    put("sortOrder", (triggers.size + 1).toString())
                }
                triggers[nextIndex.toString()] = newData
                nextIndex++
            }
        }

        cache[BandDataStore.TableName.remoteControlTriggers.toString()] = triggers
        database.setBackupTables(cache)
    }

    @TargetApi(24)
    fun openMidiDevice(device: MidiDeviceInfo?, bDevice: BluetoothDevice?) {
        // MidiManager only exists from API 23 onward, so on older versions this does nothing.
        if (android.os.Build.VERSION.SDK_INT < 23) return
        val listener = MidiManager.OnDeviceOpenedListener { openedDevice -> addMidiDevicePorts(openedDevice) }
        device?.let { midiManager?.openDevice(it, listener, null) }
        bDevice?.let { midiManager?.openBluetoothDevice(it, listener, null) }
    }

    fun getPrimaryColor() = primaryColor

    fun getMidiPortNames(isInput: Boolean): ArrayList<String> {
        val names = ArrayList<String>()
        val ports = if (isInput) networkInputs else networkOutputs
        for (port in ports) {
            // Several ports can share a name, so each name appears in the list only once.
            val name = NMJConfig.getName(port.channelIndex)
            if (name !in names) {
                names.add(name)
            }
        }
        names.sort()
        return names
    }

    var columnCount = 0
    lateinit var mediums: List<String>
    private var openCount = 0
    lateinit var audienceTypes: List<String>
    private var padding = 0
    private var sourceIndex = 0
    private var hasEditAccess = false
    lateinit var setlistFilters: List<String>
    private var accountChanging = false
    private var currentUserId = ""
    private var usernames: ArrayList<String> = ArrayList()

    /**
     * Returns the section label a song falls under for the given sort field
     */
    fun getSortLabel(

        songData: HashMap<String, String>,
        sortField: String,
        sortDirection: String,
        width: Int,
        height: Int,
        activeTags: ArrayList<String>

    ) : String
    {
        var label = ""
        // A direction of "2" means ascending, which moves numeric buckets up by one step.
        val ascending = (sortDirection == "2")
        when(sortField) {
            "color" -> {
                var value = songData[sortField]
                label = getString(R.string.DEFAULT);
                // A missing value and the stored "0" both mean no color, so both fall back to the
                // default label instead of a table lookup.
                if(value.isNullOrEmpty() || (value == "0")) {
                    return label;
                }
                label = database.getRecordField(BandDataStore.TableName.textColors, value, "name")
                return label;
            }
            "tags" -> {
                var value = songData[sortField]

                // Only tags that are still active count, so a song whose tags were all deactivated
                // lands in the "no tags" section.
                var referenced = intersect(activeTags, TextHelper.helpers.split(value, ","))

                label = TextHelper.helpers.join2(database.getColumnForKeys(BandDataStore.TableName.tags, "name", referenced), ", ")

                if(label.isNotEmpty()) {
                    return label;
                }

                label = getString(R.string.NO_EMPTY)
                label += " "
                label += TextHelper.helpers.toLowerCaseLocale(getString(R.string.TAGS))

                return label;
            }
            "name" -> {
                var value = songData[sortField]

                if(!value.isNullOrEmpty()) {
                    // The first character is uppercased; letters keep it, while a digit or
                    // underscore becomes "-" and ends up under "#".
                    label = value.substring(0,1).uppercase(Locale.ROOT)
                    val replaced = Regex("[_\\d]").replace(label, "-")
                    if(Regex("\\w").replace(replaced, "") != "") {
                        label = "#"
                    }
                }
            }
            "artist" -> {
                var value = songData[sortField]
                label = ""
                if(!value.isNullOrEmpty()) {
                    // With a tall row only the first letter is shown; otherwise names over 20
                    // characters are cut to 20 plus an ellipsis.
                    if(height > 20) {
                        label = value.substring(0,1);
                    } else if(value.length > 20) {
                        label = value.substring(0,20);
                        label += "…";
                    } else {
                        label = value;
                    }
                } else {
                    label = getString(R.string.NO_EMPTY);
                    label += " ";
                    label += TextHelper.helpers.toLowerCaseLocale(getString(R.string.ARTIST));
                }

                return label;
            }
            "key" -> {
                var value = songData[sortField]
                label = ""
                if(!value.isNullOrEmpty()) {
                    label = value;
                    return label;
                }

                label = getString(R.string.NO_EMPTY);
                label += " ";
                label += TextHelper.helpers.toLowerCaseLocale(getString(R.string.KEY));

                return label;
            }
            "timeSignature" -> {
                var value = songData[sortField]
                label = ""
                if(!value.isNullOrEmpty()) {
                    label = value;
                    return label;
                }

                label = getString(R.string.NO_EMPTY);
                label += " ";
                label += TextHelper.helpers.toLowerCaseLocale(getString(R.string.TIME_SIGNATURE));

                return label;
            }
            "tempo" -> {
                var value = songData[sortField]
                label = ""
                if(TextHelper.helpers.parseLeadingDouble(value) > 0) {
                    // Tempos are bucketed by tens: 127.5 floors to 120, or becomes 130 when
                    // ascending, so the label names the bucket's upper edge.
                    var tempo = (floor(TextHelper.helpers.parseLeadingDouble(value).div(10)) * 10).toInt()
                    if(ascending) {
                        tempo += 10;
                    }

                    label = String.format("%d", tempo);

                    return label;
                }

                label = String.format("%s %s", getString(R.string.NO_EMPTY), TextHelper.helpers.toLowerCaseLocale(getString(R.string.TEMPO)));
                return label;
            }
            "duration" -> {
                var value = songData[sortField]
                if(TextHelper.helpers.parseLeadingInt(value) > 0) {
                    // Durations are bucketed by 30 seconds: 95 floors to 90, or 120 ascending,
                    // before formatting.
                    var time = (floor(TextHelper.helpers.parseLeadingInt(value).toDouble().div(30))*30).toInt();

                    if(ascending) {
                        time += 30;
                    }

                    // Only reachable when descending with a value under 30, which floors to zero.
                    if(time == 0) {
                        return "0:00"
                    }

                    return FormatHelper.formatDuration(time);
                }

                label = getString(R.string.NO_EMPTY);
                label += " ";
                label += TextHelper.helpers.toLowerCaseLocale(getString(R.string.DURATION));
                return label;
            }
            "rating" -> {
                var value = averageRating(songData, currentProject);
                if(value > 0) {
                    return ceil(value).toInt().toString();
                }

                label = getString(R.string.NO_EMPTY);
                label += " ";
                label += TextHelper.helpers.toLowerCaseLocale(getString(R.string.RATING));
                return label;
            }
            "midiSong" -> {
                var value = songData[sortField]
                if(!value.isNullOrEmpty()) {
                    // Numbers group by tens like tempo; a value that parses to 0 still gets a
                    // numeric label here, since only emptiness is checked.
                    var majorVersion = (floor(TextHelper.helpers.parseLeadingInt(value) / 10f) * 10).toInt()
                    if(ascending) {
                        majorVersion+= 10;
                    }

                    return majorVersion.toString();
                }

                label = getString(R.string.NO_EMPTY);
                label += " ";
                label += TextHelper.helpers.toLowerCaseLocale(getString(R.string.NUMBER));
                return label;
            }

            "midiProgram" -> {
                var value = songData[sortField]
                label = getString(R.string.NO_EMPTY); label+=" "; label+=TextHelper.helpers.toLowerCaseLocale(getString(R.string.NUMBER));

                val midiProgramParts = TextHelper.helpers.split(value, "|")
                // The value is expected to hold exactly three pipe-separated parts; any other
                // shape keeps the "no number" label.
                if(midiProgramParts.size == 3)
                {
                    var src = midiProgramParts[0];
                    var dst = midiProgramParts[1];

                    // Zero padding to three digits keeps labels such as "005 012" aligned and
                    // ordered as text.
                    label = String.format("%03d %03d", (TextHelper.helpers.parseLeadingInt(src)), TextHelper.helpers.parseLeadingInt(dst));
                }
                return label;
            }
            "eventsCount" -> {
                var value = songData[sortField]
                if(TextHelper.helpers.parseLeadingInt(value) > 0) {
                    var count=0;
                    // Counts are bucketed by tens, and zero or unparseable values all fall into
                    // the "0" section.
                    count = (floor(TextHelper.helpers.parseLeadingInt(value).toDouble()/10).toInt())*10;

                    if(ascending) {
                        count += 10;
                    }

                    return count.toString();
                }

                return "0";
            }
            "lastEventDate" -> {
                var value = songData[sortField]
                label = ""
                var date = FormatHelper.parseSqlDate(value, true);
                // Age in days as a float, so 6.9 days still counts as the past week; the cutoffs
                // are 7, 31 and 365 days.
                var diff = (Date().time - date.time) / (1000 * 60 * 60 * 24).toFloat()
                label = if(diff < 7) {
                    getString(R.string.PAST_WEEK)
                } else if(diff < 31) {
                    getString(R.string.PAST_MONTH)
                } else if(diff < 365) {
                    getString(R.string.PAST_YEAR)
                } else {
                    getString(R.string.OLDER)
                }

                return label;
            }
            "notes" -> {
                var value = songData[sortField]
                if(!value.isNullOrEmpty()) {
                    label = getString(R.string.NOTES)
                    return label
                }

                label = getString(R.string.NO_EMPTY);
                label += " ";
                label += TextHelper.helpers.toLowerCaseLocale(getString(R.string.NOTES));
                return label;
            }
            "added" -> {
                var value = songData[sortField]
                label = ""
                var date = FormatHelper.parseSqlDate(value, true)
                var diff = (Date().time - date.time) / (1000 * 60 * 60 * 24).toFloat()
                label = if (diff < 7) {
                    getString(R.string.PAST_WEEK)
                } else if (diff < 31) {
                    getString(R.string.PAST_MONTH)
                } else if (diff < 365) {
                    getString(R.string.PAST_YEAR)
                } else {
                    getString(R.string.OLDER)
                }

                return label
            }
            "dateUpdated" -> {
                var value = songData[sortField]

                label = ""
                var date = FormatHelper.parseSqlDate(value, true)
                var diff = (Date().time - date.time) / (1000 * 60 * 60 * 24).toFloat()
                label = if (diff < 7) {
                    getString(R.string.PAST_WEEK)
                } else if (diff < 31) {
                    getString(R.string.PAST_MONTH)
                } else if (diff < 365) {
                    getString(R.string.PAST_YEAR)
                } else {
                    getString(R.string.OLDER)
                }

                return label;
            }
            "documentsCount", "recordingsCount", "midiPresetsCount", "contactsCount" -> {
                // The count columns are the plural list columns minus the "Count" suffix, so
                // "documentsCount" reads "documents".
                var column = sortField.replace("Count", "")

                var value = songData[column]
                var count = TextHelper.helpers.split(value, ",");
                var delta = 0;
                // For documents a "0" entry in the list is not counted, so "0,5" gives 1.
                delta = if((sortField == "documentsCount") && count.contains("0")) 1 else 0;
                return (count.size-delta).toString()
            }
            else -> {
                // Unknown non-custom fields produce an empty label rather than a guess.
                if(!sortField.startsWith("custom")) {
                    return label
                }

                // custom fields
                var value = songData[sortField]
                label = ""
                if(value.isNullOrEmpty()) {
                    var customFieldId = "";
                    // Custom field keys look like "custom" plus a separator and the id; the id
                    // starts at index 7.
                    if(sortField.length > 6) {
                        customFieldId = sortField.substring(7)
                    }
                    var name = database.getRecordField(BandDataStore.TableName.customFields, customFieldId, "name")

                    // At 320dp width or less the field's name is dropped in favour of a short
                    // generic "value" wording.
                    if(width <= LayoutUtils.floatDpToPx(this, 320f)) {
                        return String.format("%s %s", getString(R.string.NO_EMPTY), TextHelper.helpers.toLowerCaseLocale(getString(R.string.VALUE)));
                    }

                    return String.format("%s %s", getString(R.string.NO_EMPTY), TextHelper.helpers.toLowerCaseLocale(name));
                }

                // On narrow layouts long values are cut to 8 characters with an ellipsis.
                if(width <= LayoutUtils.floatDpToPx(this, 320f) && value.length > 8)
                {
                    value = value.substring(0,8);
                    label = String.format("%s...",value);
                }else {
                    label = value
                }

                return label;
            }
        }
        return label;
    }

    /**
     * Switches to the given account and reloads its settings and views
     */
    fun switchAccount(id: String, reload: Boolean, extra: Any?): Boolean {
        // Sync is stopped before the account data underneath it is swapped out.
        sync.cancelSync()
        // The old theme is remembered so the theme is only reapplied when the new account uses a
        // different one.
        val colorTheme = TextHelper.helpers.parseLeadingInt(getSetting("colorTheme"))
        // A backup archive left from the previous account is removed so it cannot be mixed into
        // the next one.
        if (File(filesDir.toString() + File.separator + "backup.zip").exists()) {
            File(filesDir.toString() + File.separator + "backup.zip").delete()
        }
        accountId = id
        // While an intent or runnable is pending, the switch is only partial: the stored current
        // account, settings, caches and badges are left untouched.
        if (pendingIntent == null && pendingRunnable == null) {
            val editor = appData.edit()
            editor.putString("current_account", id)
            editor.apply()
        }
        // Each account keeps its preferences in a file named by its id; the cached editor belonged
        // to the old file and is dropped.
        preferences = getSharedPreferences(id, 0)
        prefsEditor = null
        val opened = database.open(id)
        val username = getSetting("username")
        // The user id is found through the username stored in the new account's settings, so
        // preferences must be switched first.
        currentUser = database.findId(BandDataStore.TableName.users, "username", username, false)
        currentProject = getUserKey(currentUser) ?: ""
        updateEditAccess()
        if (pendingIntent == null && pendingRunnable == null) {
            loadAccountSettings()
        }
        if (pendingIntent == null && pendingRunnable == null) {
            database.refreshPitchNames()
        }
        if (pendingIntent == null && pendingRunnable == null) {
            refreshCaches()
        }
        // The activity is set up in every case, even while something is pending.
        setupActivity(mainView)
        if (pendingIntent == null && pendingRunnable == null && TextHelper.helpers.parseLeadingInt(getSetting("colorTheme")) != colorTheme) {
            applyColorTheme(false)
        }
        if (pendingIntent == null && pendingRunnable == null && mainView.isSplitView && getSetting("leftColumnWidth") != "") {
            mainView.layoutColumns(TextHelper.helpers.parseLeadingDouble(getSetting("leftColumnWidth")), false)
        }
        if (reload) {
            utilityToolbar.bindFragment(navigationController)
        }
        utilityToolbar.refreshButtons("sync")
        if (pendingIntent == null && pendingRunnable == null) {
            // Switching always turns automatic syncing back on for the new account.
            putSetting("autoSync", "1")
            commitEdits()
        }
        if (reload) {
            sync.startSync(accountId, null)
        }
        if (pendingIntent == null && pendingRunnable == null) {
            utilityToolbar.refreshButtons("notifications")
        }
        if (pendingIntent == null && pendingRunnable == null) {
            configureMidiPorts()
        }
        // Cleared only at the end, after every step of the switch has run.
        accountChanging = false
        return opened
    }

    fun updateEditAccess() {
        // No user is known yet, so the previous access flag is kept.
        if (currentUser == "") {
            return
        }
        // Any level other than none grants edit access.
        hasEditAccess = TextHelper.helpers.parseLeadingInt(database.getRecordField(BandDataStore.TableName.users, currentUser, "editAccess")) != EditAccess.none.ordinal
    }

    fun normalizeHtml(html : String) : String {
        var str  = html
        // Each closing paragraph tag is followed by exactly one blank line, whatever whitespace
        // was there before.
        str = Regex("""(?s)</p>[\s\n\r]*""").replace(str, "</p>\n\n")
        // Line breaks are normalized to a single newline after each tag.
        str = Regex("""[\n\r]*<br\s*/>[\n\r]*""").replace(str, "<br />\n")
        // Strip a trailing blank line
        if(str.length >= 2) {
            var last = str.substring(str.length - 2)
            if(last == "\n\n") {
                str = str.substring(0, str.length - 2)
            }
        }
        return str
    }

    fun parseIntegers(text: String?, default : String?, field : String?, nested : Boolean) : ArrayList<Int> {
        return findMatchingMidiChannels(text, default, field, nested, null)
    }

    fun countDaysBetween(dateStart: String, dateEnd: String): Int {
        // Both dates go through the same weekday helper with 0, so the result counts days between
        // those derived dates.
        val start = getDateOfWeekday(dateStart, 0)
        val end = getDateOfWeekday(dateEnd, 0)
        // Rounding absorbs a one-hour daylight saving shift; 6.96 days becomes 7.
        val countDays = ((end.time - start.time) / 1000 / 86400.0f).roundToInt()
        return countDays
    }

    lateinit var detailViewController: ImportPickerFragment

    private var pendingFlags: Int = 0

    override fun systemChanged(index: Int, status: Int, value: Int) {
        // Only valid channel indexes are handled. A change with a status other than 1 on a mode 1
        // or mode 5 channel schedules a background save.
        if (index >= 0 && index <= NMJConfig.getNumChannels() - 1) {
            logRepeatedMessage("systemChanged", "system changed: " + NMJConfig.getName(index) + ", " + status + ", " + value, false)
            if (status != 1) {
                if (NMJConfig.getMode(index) == 1
                        || NMJConfig.getMode(index) == 5) {
                    runInBackground { runConfigureMidiPorts() }
                }
            }
        }
    }

    override fun systemError(index: Int, status: Int, description: String) {
        logRepeatedMessage("systemError", "system error: " + index + ", " + status + ", " + description, true)
    }

    fun openPopup(parentFragment: ImportPickerFragment, popupFragment: ImportPickerFragment, size: Int, requestCode: Int) {
        // The popup fragment is kept here so the popup activity started below can retrieve it.
        cachedPlayer = popupFragment

        val myIntent = Intent(this@App, ALPopup::class.java)
        myIntent.putExtra("size", size)
        // The display screen's popup is shown without borders or an action bar.
        if (requestCode == ViewUtils.toUnsignedShort(R.id.screenDisplay)) {
            myIntent.putExtra("borders", false)
            myIntent.putExtra("actionBar", false)
        }
        parentFragment.startActivityForResult(myIntent, requestCode)
    }

    fun showFragment(activity: ALActivity, fragment: ImportPickerFragment, clear: Boolean = false) {
        // A fragment transaction after the activity is stopped or has saved its state would be
        // lost or throw, so nothing is shown then.
        if (activity.isStopped()) return
        if (activity.isStateSaved()) return
        // The first fragment shown skips the sync check and the toolbar and up-button binding at
        // the end.
        val firstTimeVisible = (currentPage == null)
        if (!firstTimeVisible) {
            if (!isSyncAllowed()) {
                return
            }
        }

        if (toolbar != null) {
            utilityToolbar.hideAddButton()
            utilityToolbar.hideImportButton()
            utilityToolbar.hideSearchButton()
            utilityToolbar.hideEditButton()
        }

        if (fragmentStack.size > 0) {
            fragmentStack[fragmentStack.size - 1].dismissPickerIfDone(fragment)
        }

        val manager = activity.supportFragmentManager
        val tx = manager.beginTransaction()
        tx.replace(R.id.navigation_view, fragment, fragment.javaClass.simpleName)
        tx.setTransition(4099)
        tx.commit()

        // The clear step runs after the new fragment's transaction is committed.
        if (clear) {
            manager.executePendingTransactions()
        }

        // The fragment is added to fragmentStack on every call, including when clear is true.
        fragmentStack.add(fragment)

        if (currentFragment !== fragment) currentFragment?.onFragmentChanged(fragment)
        setCurrentFragment(fragment)
        mainView.setNavigationController(fragment)
        if (!firstTimeVisible) {
            activity.updateUpButton()
            utilityToolbar.bindFragment(fragment)
        }
    }

    fun upgradeSettings() {
        var version = getSetting("version")
        // A beta suffix such as "b12" is stripped so "3.1b12" compares as "3.1" in the version
        // checks below.
        if (version.contains("b")) {
            version = Regex("b\\d+").replace(version, "")
        }
        // Each following block runs only when the stored version is older than its target, then
        // records that target and commits. A partly upgraded install therefore resumes at the
        // first step it has not completed. The blocks all compare against the version read at
        // entry, so their order matters.
        if (!TextHelper.isVersionAtLeast(version, "3.0")) {
            val dg = InputDialogFragment()
            val args = Bundle()
            args.putString("title", "")
            args.putString("message", "Your current app version is too old for an automatic update to this version. Please review the Settings pages to update any missing settings, then click Settings > Account Sync > Reset Local Data to update your data.")
            args.putString("button1Text", getString(R.string.BUTTON_OK))
            dg.arguments = args
            dg.setTargetFragment(mainView.getNavigationController(), 0)
            dg.show(mainView.supportFragmentManager, "oldDatabaseVersionError")
        }
        if (!TextHelper.isVersionAtLeast(version, "3.0.9")) {
            deleteSetting("useOldInterface")

            putSetting("version", "3.0.9")
            commitEdits()
        }
        if (!TextHelper.isVersionAtLeast(version, "3.0.10")) {
            if (getSetting("bluetoothInput1") != "") putSetting("bluetoothInputUp", getSetting("bluetoothInput1"))
            if (getSetting("bluetoothInput2") != "") putSetting("bluetoothInputLeft", getSetting("bluetoothInput2"))
            if (getSetting("bluetoothInput3") != "") putSetting("bluetoothInputDown", getSetting("bluetoothInput3"))
            if (getSetting("bluetoothInput4") != "") {
                putSetting("bluetoothInputRight", getSetting("bluetoothInput4"))
                putSetting("bluetoothInputSpace", getSetting("bluetoothInput4"))
            }
            if (getSetting("bluetoothInput5") != "") putSetting("bluetoothInputEnter", getSetting("bluetoothInput5"))
            // Resets the order to the default whenever it does not hold exactly five entries.
            if (TextHelper.split(getSetting("sendMidiOrder"), ",").size != 5) putSetting("sendMidiOrder", "1,4,2,3,5")
            putSetting("allowDiacritics", "1")

            putSetting("version", "3.0.10")
            commitEdits()
        }
        if (!TextHelper.isVersionAtLeast(version, "3.1")) {
            // Accounts whose numeric id is below 22832 keep the older volume behaviour.
            if (TextHelper.parseLeadingInt(accountId) < 22832) {
                putSetting("useOldVolumes", "1")
            }
            // With no current user, this returns before version 3.1 is recorded, and every later
            // step is skipped. The final removal and commit are skipped too.
            val user = currentUser ?: return
            if (TextHelper.isTruthy(database.getRecordField(BandDataStore.TableName.users, user, "admin"))) {
                val ids = getVisibleProjectIds(user, false)
                for (id in ids) {
                    val setListKey = "recentSetLists" + id
                    val smartListKey = "recentSmartLists" + id
                    if (getSetting(setListKey) != "") {
                        for (setListId in TextHelper.split(getSetting(setListKey), ",")) {
                            database.writeField(BandDataStore.TableName.setLists, setListId, "titleShortcut", "1")
                        }
                    }
                    if (getSetting(smartListKey) != "") {
                        for (smartListId in TextHelper.split(getSetting(smartListKey), ",")) {
                            database.writeField(BandDataStore.TableName.smartLists, smartListId, "titleShortcut", "1")
                        }
                    }
                }
            }
            putSetting("menuShortcutsChecklists", "1")
            deleteSetting("testNewInterface")
            deleteSetting("useOldInterface")
            putSetting("version", "3.1")
            commitEdits()
        }
        if (!TextHelper.isVersionAtLeast(version, "3.1.18")) {
            putSetting("externalDisplayContent", "1")
            putSetting("externalDisplayPagination", "1")
            putSetting("externalDisplayPlaceholder", "1")

            putSetting("version", "3.1.18")
            commitEdits()
        }
        if (!TextHelper.isVersionAtLeast(version, "3.2")) {
            deleteSetting("useOldFullScreenToggle")

            putSetting("version", "3.2")
            commitEdits()
        }
        if (!TextHelper.isVersionAtLeast(version, "3.3")) {
            // The same "77" to "41" substitution is applied to every bluetooth, named MIDI, MIDI
            // button 1 to 4 and MIDI note 0 to 127 input setting.
            run {
                val numbers = arrayOf("Up", "Down", "Left", "Right", "Space", "Enter", "1", "2", "3", "4", "5", "6", "7", "8", "9", "0")
                for (number in numbers) {
                    val setting = "bluetoothInput$number"
                    val value = getSetting(setting)
                    if (value.contains("77")) {
                        putSetting(setting, value.replace("77", "41"))
                    }
                }
            }
            run {
                val numbers = arrayOf("Start", "Stop", "Portamento", "Sostenuto", "Soft", "Legato", "Hold2")
                for (number in numbers) {
                    val setting = "midiInput$number"
                    val value = getSetting(setting)
                    if (value.contains("77")) {
                        putSetting(setting, value.replace("77", "41"))
                    }
                }
            }
            var i = 1
            while (i <= 4) {
                val setting = "midiInputButton$i"
                val value = getSetting(setting)
                if (value.contains("77")) {
                    putSetting(setting, value.replace("77", "41"))
                }
                i++
            }
            var y = 0
            while (y <= 127) {
                val setting = "midiInputNote$y"
                val value = getSetting(setting)
                if (value.contains("77")) {
                    putSetting(setting, value.replace("77", "41"))
                }
                y++
            }

            putSetting("externalDisplayFields", "3")
            putSetting("externalDisplayBracketedChords", "1")

            putSetting("version", "3.3")
            commitEdits()
        }
        if (!TextHelper.isVersionAtLeast(version, "3.3.2")) {
            // The external files directory is only stored as a default before Android Q, and only
            // when no download directory is already set.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && getExternalFilesDir(null) != null) {
                if (getSetting("fileDownloadDirectory") == "") {
                    putSetting("fileDownloadDirectory", getExternalFilesDir(null).toString())
                }
            }

            putSetting("version", "3.3.2")
            commitEdits()
        }
        if (!TextHelper.isVersionAtLeast(version, "3.3.3")) {
            if (!mainView.isSplitMode()) {
                putSetting("menuShortcutsColors", "1")
            }

            putSetting("version", "3.3.3")
            commitEdits()
        }
        if (!TextHelper.isVersionAtLeast(version, "3.3.4")) {
            if (Build.VERSION.SDK_INT == 23 && Build.MODEL.contains("Lenovo")) {
                putSetting("disableRecordingSpeed", "1")
            }

            putSetting("version", "3.3.4")
            commitEdits()
        }
        deleteSetting("warnedFullScreenDeprecated")
        commitEdits()
    }

    /**
     * Counts songs from just before location back to the nearest "-" separator, skipping "~"
     * entries. A location of 0 returns 0.
     */
    fun countSongsBeforeSeparator(location: Int, songs: ArrayList<String>): Int {
        var count = 0
        var i = location - 1
        while (i >= 0) {
            if (songs[i].startsWith("-")) {
                break
            }
            if (!songs[i].startsWith("~")) {
                count++
            }
            i--
        }
        return count
    }

    fun countSongsInSet(location: Int, songs: ArrayList<String>): Int {
        return countDurationSongs(location, songs, false)
    }

    /**
     * Walks backwards from the entry before location to the start of the list. Entries starting
     * with "-" are set separators whose remaining text is a setNames id; entries starting with "~"
     * are never counted. With showAll true, no set is excluded and every song before location is
     * counted.
     */
    fun countDurationSongs(location: Int, songs: ArrayList<String>, showAll: Boolean): Int {
        var count = 0
        var count2 = 0
        var separators = 0
        var i = location - 1
        while (i >= 0) {
            if (songs[i].startsWith("-")) {
                if (!showAll) {
                    val setNameId = songs[i].replace("-", "")
                    // Songs of a set excluded from the duration are taken back out of the count
                    if (setNameId != "" && TextHelper.isTruthy(database.getRecordField(BandDataStore.TableName.setNames, setNameId, "excludeDuration"))) {
                        // The first separator reached walking backwards is the one heading the set
                        // containing location; if that set is excluded, the whole result is -1
                        // rather than a count.
                        if (separators == 0) {
                            return -1
                        } else {
                            // An excluded earlier set subtracts only the songs counted since the
                            // previous separator, i.e. the songs belonging to that excluded set.
                            // Example: walking back over A, B, separator1 (excluded), C,
                            // separator2 gives count 3, then 3 - 1 = 2.
                            count -= count2
                        }
                    }
                }
                separators++
                count2 = 0
            } else if (!songs[i].startsWith("~")) {
                count++
                count2++
            }
            i--
        }
        return count
    }

    fun openUrl(url: String, context: Context) {
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        context.startActivity(intent)
    }

    /**
     * Returns zero-based channels 0 to 15 taken from active MIDI devices; a stored channel of 1
     * becomes 0. Devices with a channel outside 1 to 16 are ignored. An empty projectIds list
     * matches every device. The user filter applies only when both the requested and the device
     * user lists are non-empty, so a device with no users matches any user.
     */
    fun findMatchingMidiChannels(port: String?, projectIds: String?, userIds: String?, noFallback: Boolean, exceptId: String?): ArrayList<Int> {
        val projectIdList = TextHelper.split(projectIds, ",")
        val userIdList = TextHelper.split(userIds, ",")
        val channels = arrayListOf<Int>()
        for (id in database.listIds(BandDataStore.TableName.midiDevices, "name", false, false)) {
            if (exceptId != null && exceptId == id) continue
            val device = database.getRecord(BandDataStore.TableName.midiDevices, id) ?: continue
            if (port != null && device["port"] != port) continue
            if (TextHelper.isTruthy(device["active"])) {
                val channel = TextHelper.parseLeadingInt(device["channel"]) - 1
                if (channel < 0 || channel > 15) continue
                val deviceProjectIds = TextHelper.split(device["projects"], ",")
                if (!projectIdList.isEmpty()) {
                    if (!hasCommonElement(deviceProjectIds, projectIdList)) continue
                }
                val deviceUserIds = TextHelper.split(device["users"], ",")
                if (!userIdList.isEmpty() && !deviceUserIds.isEmpty()) {
                    if (!hasCommonElement(deviceUserIds, userIdList)) continue
                }
                channels.add(channel)
            }
        }
        // With noFallback false, an empty result becomes all 16 channels.
        if (channels.isEmpty() && !noFallback) {
            // No matching devices, so send on all channels
            for (i in 0..15) {
                channels.add(i)
            }
        }
        return channels
    }

    fun getFirstIdOf(text: String?): String? {
        if (text == null || text.isEmpty()) return null
        val result = getVisibleProjectIds(text, true)
        if (result.size == 0) return null
        return result[0]
    }

    /**
     * A file's projects are rebuilt from every folder listing it; a child folder contributes its
     * parent's projects instead of its own. Ids "" and "0" are skipped. A file found in no folder
     * gets an empty projects field.
     */
    fun updateFileProjects(fileIds: String, fileTable: BandDataStore.TableName, parentTable: BandDataStore.TableName) {
        val ids = TextHelper.split(fileIds, ",")
        val folderList = database.getTableData(parentTable)
        for (id in ids) {
            if (id == "" || id == "0") {
                continue
            }
            val projectIds = arrayListOf<String>()
            for (parentId in folderList.keys) {
                val folder = folderList[parentId] ?: continue
                val folderFileIds = TextHelper.split(folder[fileTable.toString()], ",")
                if (folderFileIds.contains(id)) {
                    if (folder["parent"].isNullOrEmpty()) {
                        projectIds.addAll(TextHelper.split(folder["projects"], ","))
                    } else {
                        val parentFolder = folderList[folder["parent"]] ?: continue
                        projectIds.addAll(TextHelper.split(parentFolder["projects"], ","))
                    }
                }
            }
            database.writeField(fileTable, id, "projects", TextHelper.join2(FormatHelper.distinct(projectIds), ","))
        }
    }

    fun findTagsForProjects(projectIds: String?): ArrayList<String> {
        val projects = TextHelper.split(projectIds, ",")
        val tagIds = arrayListOf<String>()
        for (tagId in database.listIds(BandDataStore.TableName.tags, "sortOrder", false, false)) {
            val tag = database.getRecord(BandDataStore.TableName.tags, tagId) ?: continue
            if (TextHelper.isTruthy(tag["active"])) {
                // With no projects given, every active tag is returned.
                if (projects.size == 0) {
                    tagIds.add(tagId)
                } else {
                    val tagProjects = TextHelper.split(tag["projects"], ",")
                    if (hasCommonElement(tagProjects, projects)) {
                        tagIds.add(tagId)
                    }
                }
            }
        }
        return tagIds
    }

    fun refreshOnMainThread(refreshLyrics: Boolean, showLatest: Boolean) {
        runOnUiThread(mainView) { updateLyricsFragment(refreshLyrics, showLatest) }
    }

    fun updateNotifications() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val accountIds = getVisibleProjectIds(currentUser, true)
        for (accountId in accountIds) {
            // The numeric account id doubles as the notification id, so each account has at most
            // one notification, and a zero count cancels it.
            val id = TextHelper.parseLeadingInt(accountId)

            val count = countNotifications(true, accountId)
            if (count > 0) {
                val accountName = database.getRecordField(BandDataStore.TableName.projects, accountId, "name")
                val builder = Notification.Builder(this)
                builder.setSmallIcon(2131100016)
                builder.setLargeIcon(BitmapFactory.decodeResource(this@App.resources, R.drawable.icon))
                builder.setContentTitle(accountName)
                builder.setContentText(String.format("%d " + getString(R.string.NOTIFICATIONS), count))
                val myIntent = Intent(this@App, MainView::class.java)
                myIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                myIntent.action = Intent.ACTION_VIEW
                myIntent.data = Uri.parse("bandhelper://notifications/" + accountId)
                builder.setContentIntent(PendingIntent.getActivity(this@App, 0, myIntent, PendingIntent.FLAG_IMMUTABLE))
                manager.notify(id, builder.build())
            } else {
                manager.cancel(id)
            }
        }
    }

    private var actionEditorPopup: ActionEditScreen? = null
    private var stringList = ArrayList<String>()

    fun formatChords(formattedText: Spannable, forPrint: Boolean, forExternalDisplay: Boolean): Spannable {
        var formattedText = formattedText
        val bracketedMode: Int

        var text = formattedText.toString()

        if (text.isEmpty()) return formattedText

        val paint = TextPaint().apply { typeface = getLyricsTypeface2() }
        // A one-character slice taken after the formatted text, so it carries any span open at the
        // end of the input; it is reused as the base for scaled spaces.
        val space = SpannableStringBuilder(formattedText).append(" ").subSequence(formattedText.length, formattedText.length + 1)
        val widthSpace = paint.measureText(" ")

        // Result is not read afterwards; the measured width is discarded.
        val m = SpannableStringBuilder(formattedText).append("m").subSequence(formattedText.length, formattedText.length + 1)
        paint.measureText("m")

        var chordsColor = if (forPrint) Color.BLACK else defaultTextColor

        // IDs "10", "11", blank and "0" keep the default or print color; any other ID is looked up
        // as a hex color in the textColors table.
        val chordsColorID = getSetting("chordsColor")
        if (chordsColorID != "10" && chordsColorID != "11"
                && chordsColorID != "" && chordsColorID != "0") {
            chordsColor = Color.parseColor("#" + database.getRecordField(BandDataStore.TableName.textColors, chordsColorID, "hex"))
        }

        val bracketedChords = Helpers.parseLeadingInt(getSetting("bracketedChords"))

        // Mode 1 moves bracketed chords to a line above the lyrics, mode 3 removes them
        if (forExternalDisplay) {
            // External displays never use mode 0 or below; a setting of 0 or an unparsable value
            // becomes 1.
            bracketedMode = maxOf(Helpers.parseLeadingInt(getSetting("externalDisplayBracketedChords")), 1)
        }
        else if ((!forPrint || Helpers.isTruthy(getSetting("shareBracketedChords")))
                && !Helpers.isTruthy(getSetting("bracketedChordsHidden"))) {
            bracketedMode = bracketedChords
        }
        else {
            // Printing without shareBracketedChords, or with bracketedChordsHidden set, always
            // strips the chords.
            bracketedMode = 3
        }

        var usesGermanNotation = "G"

        if (Helpers.isTruthy(getSetting("germanChordNames"))) {
            usesGermanNotation = "H"
        }

        val bracketMatcher: Matcher

        val bracketedChordLine = Pattern.compile("\\[.*?\\]")
        bracketMatcher = bracketedChordLine.matcher(text)

        if (bracketMatcher.find(0)) {
            // Coloring is skipped when chords are removed (mode 3) or when chord coloring is off
            // (blank or "0" ID).
            if (bracketedMode != 3 && chordsColorID != "" && chordsColorID != "0") {
                bracketMatcher.reset()
                while (bracketMatcher.find()) {
                    val start = bracketMatcher.start()
                    val end = bracketMatcher.end()

                    val forgroundSpans = formattedText.getSpans(start, end, ForegroundColorSpan::class.java)
                    if (forgroundSpans.isNotEmpty()) {
                        val span = forgroundSpans[0]
                        val spanStart = formattedText.getSpanStart(span)
                        val spanEnd = formattedText.getSpanEnd(span)
                        val textColor = span.foregroundColor

                        // The existing color span is split around the chord so the chord gets
                        // chordsColor while the text on either side keeps its original color.
                        formattedText.removeSpan(span)

                        if (spanStart < start) {
                            formattedText.setSpan(ForegroundColorSpan(textColor), spanStart, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }

                        if (spanEnd > end) {
                            formattedText.setSpan(ForegroundColorSpan(textColor), end, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    }

                    formattedText.setSpan(ForegroundColorSpan(chordsColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }

            if (bracketedMode == 1 || bracketedMode == 3) {
                // The line regex below only matches lines ending in "\n", so a final line without
                // one would be dropped.
                if (text.substring(text.length - 1) != "\n") {
                    text += "\n"
                    formattedText = SpannableStringBuilder(formattedText).append("\n")
                }

                val useOldChordPositioning = Helpers.isTruthy(getSetting("useOldChordPositioning"))

                val lineMatcher: Matcher

                var countSpaces: Int
                var startTrim: Int
                var stopTrim: Int
                var done: Boolean
                var trimFlag: Int

                val outputLines = StringBuilder()
                var outputLinesFormatted = SpannableStringBuilder()
                var lyricsLine: StringBuilder
                var chordsLine: StringBuilder
                var lyricsLineFormatted: SpannableStringBuilder
                var chordsLineFormatted: SpannableStringBuilder

                val seg = Pattern.compile(".*\\n")

                lineMatcher = seg.matcher(text)

                while (lineMatcher.find()) {
                    val lineStart = lineMatcher.start()
                    // lineEnd excludes the newline, so segment and segmentFormatted hold one line
                    // without its terminator.
                    val lineEnd = lineMatcher.end() - 1

                    val segment = text.substring(lineStart, lineEnd)

                    val segmentFormatted = SpannableStringBuilder(SpannableStringBuilder(formattedText).subSequence(lineStart, lineEnd))

                    lyricsLine = StringBuilder(segment)
                    chordsLine = StringBuilder()

                    lyricsLineFormatted = SpannableStringBuilder(segmentFormatted)
                    chordsLineFormatted = SpannableStringBuilder()

                    // add lyrics forground spans
                    val dSpans = formattedText.getSpans(lineStart, lineStart, ForegroundColorSpan::class.java)
                    for (span in dSpans) {
                        val spanStart = formattedText.getSpanStart(span)
                        val spanEnd = formattedText.getSpanEnd(span)
                        val textColor = span.foregroundColor

                        if (spanStart < lineStart) {
                            lyricsLineFormatted.setSpan(ForegroundColorSpan(textColor), 0, minOf((spanEnd - lineStart), lyricsLine.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    }

                    // add lyrics styling spans
                    val cSpans = formattedText.getSpans(lineStart, lineStart, StyleSpan::class.java)
                    for (span in cSpans) {
                        val spanStart = formattedText.getSpanStart(span)
                        val spanEnd = formattedText.getSpanEnd(span)

                        if (spanStart < lineStart) {
                            if ((span as StyleSpan).style == Typeface.BOLD) {
                                lyricsLineFormatted.setSpan(StyleSpan(Typeface.BOLD), 0, minOf((spanEnd - lineStart), lyricsLine.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            }
                            else if (span.style == Typeface.BOLD_ITALIC) {
                                lyricsLineFormatted.setSpan(StyleSpan(Typeface.BOLD_ITALIC), 0, minOf((spanEnd - lineStart), lyricsLine.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            }
                            else if (span.style == Typeface.ITALIC) {
                                lyricsLineFormatted.setSpan(StyleSpan(Typeface.ITALIC), 0, minOf((spanEnd - lineStart), lyricsLine.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            }
                        }
                    }

                    // add lyrics underline spans
                    val eSpans = formattedText.getSpans(lineStart, lineStart, UnderlineSpan::class.java)
                    for (span in eSpans) {
                        val spanStart = formattedText.getSpanStart(span)
                        val spanEnd = formattedText.getSpanEnd(span)

                        if (spanStart < lineStart) {
                            lyricsLineFormatted.setSpan(ChordUnderlineSpan(), 0, minOf((spanEnd - lineStart), lyricsLine.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    }

                    val chordMatcher = bracketedChordLine.matcher(segment)

                    if (chordMatcher.find(0)) {
                        val chordInfo: MutableList<String> = mutableListOf()
                        val chordInfoFormatted: MutableList<Spannable> = mutableListOf()
                        val chordLocateRaw: MutableList<Int> = mutableListOf()
                        var shiftLeft = 0
                        var prePend = 0

                        chordMatcher.reset()

                        while (chordMatcher.find()) {
                            val chordStart = chordMatcher.start()
                            val chordEnd = chordMatcher.end()
                            val chordLength = chordEnd - chordStart

                            val oadjStart = chordMatcher.start() + 1
                            val oadjEnd = chordMatcher.end() - 1

                            val oadjLength = oadjEnd - oadjStart

                            // Offsets in the original segment are shifted left by the brackets
                            // already removed and right by padding already inserted. Example: with
                            // "[C]" (3 chars) removed earlier, a chord at 10 maps to 7.
                            val adjStart = chordStart - shiftLeft + prePend
                            val adjEnd = chordEnd - shiftLeft + prePend

                            if (useOldChordPositioning) {
                                // older alignment that pads the chords line and the lyrics line with plain spaces
                                val chordsLineLength = chordsLine.length
                                var adj = adjStart - chordsLineLength
                                // Any chord after the start of the line gets at least one space of
                                // separation from the previous chord.
                                if (adj < 1 && chordStart > 0) adj = 1

                                if (adj > 0) {
                                    countSpaces = 0

                                    do {
                                        countSpaces++

                                        chordsLine.append(" ")
                                        chordsLineFormatted = chordsLineFormatted.append(" ")
                                    } while(countSpaces < adj)
                                }

                                chordsLine.append(segment.substring(oadjStart, oadjEnd))
                                chordsLineFormatted = chordsLineFormatted.append(segmentFormatted.subSequence(oadjStart, oadjEnd))

                                lyricsLine = lyricsLine.replace(adjStart, adjEnd, "")
                                lyricsLineFormatted = lyricsLineFormatted.replace(adjStart, adjEnd, "")

                                // If the chords line already extends past this chord's lyric
                                // position, the lyrics are padded with that many spaces so the
                                // next syllable still falls under its chord.
                                countSpaces = maxOf(chordsLineLength + adj - adjStart, 0)

                                if (countSpaces > 0) {
                                    var spacesInserted = 0

                                    do {
                                        spacesInserted++

                                        lyricsLine.insert(adjStart, " ")
                                        lyricsLineFormatted.insert(adjStart, " ")
                                    } while(spacesInserted < countSpaces)
                                }

                                shiftLeft += adjEnd - adjStart
                                prePend += countSpaces
                            }
                            else {
                                // collect chords and their positions, chords at the same position are joined
                                val chordString = segment.substring(oadjStart, oadjEnd)
                                val chordStringFormatted = segmentFormatted.subSequence(oadjStart, oadjEnd) as Spannable

                                // Two brackets that collapse to the same lyric position (for
                                // example "[C][G]") are joined with a space into one chord entry.
                                if (chordInfo.isNotEmpty() && (chordLocateRaw.last() == adjStart)) {
                                    chordInfo[chordInfo.size -1] += " $chordString"
                                    chordInfoFormatted[chordInfoFormatted.size -1] = SpannableStringBuilder(chordInfoFormatted[chordInfoFormatted.size -1]).append(space).append(chordStringFormatted)
                                }
                                else {
                                    chordLocateRaw.add(adjStart)
                                    chordInfo.add(chordString)
                                    chordInfoFormatted.add(chordStringFormatted)
                                }

                                lyricsLine = lyricsLine.replace(adjStart, adjEnd, "")
                                lyricsLineFormatted = lyricsLineFormatted.replace(adjStart, adjEnd, "")

                                shiftLeft += adjEnd - adjStart

                            }

                            // add moved string styling spans (lyrics)
                            val bSpans = segmentFormatted.getSpans(chordStart, chordEnd, StyleSpan::class.java)
                            for (span in bSpans) {
                                val spanStart = segmentFormatted.getSpanStart(span)
                                val spanEnd = segmentFormatted.getSpanEnd(span)

                                // A style span that starts inside the bracket and runs past it is
                                // carried onto the lyrics after the removed chord, shortened by
                                // the bracket length.
                                if (spanStart >= chordStart && spanEnd > chordEnd) {
                                    if ((span as StyleSpan).style == Typeface.BOLD) {
                                        lyricsLineFormatted.setSpan(StyleSpan(Typeface.BOLD), adjStart, minOf((spanEnd - chordLength), lyricsLine.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                    } else if (span.style == Typeface.BOLD_ITALIC) {
                                        lyricsLineFormatted.setSpan(StyleSpan(Typeface.BOLD_ITALIC), adjStart, minOf((spanEnd - chordLength), lyricsLine.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                    } else if (span.style == Typeface.ITALIC) {
                                        lyricsLineFormatted.setSpan(StyleSpan(Typeface.ITALIC), adjStart, minOf((spanEnd - chordLength), lyricsLine.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                    }
                                }

                                // add moved string styling spans (chords)
                                if (spanStart < chordStart && spanEnd > chordEnd) {
                                    if ((span as StyleSpan).style == Typeface.BOLD) {
                                        chordsLineFormatted.setSpan(StyleSpan(Typeface.BOLD), maxOf(chordsLine.length - oadjLength, 0), chordsLine.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                    } else if (span.style == Typeface.BOLD_ITALIC) {
                                        chordsLineFormatted.setSpan(StyleSpan(Typeface.BOLD_ITALIC), maxOf(chordsLine.length - oadjLength, 0), chordsLine.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                    } else if (span.style == Typeface.ITALIC) {
                                        chordsLineFormatted.setSpan(StyleSpan(Typeface.ITALIC), maxOf(chordsLine.length - oadjLength, 0), chordsLine.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                    }
                                }
                            }

                            // add spans for moved string underlining (lyrics)
                            val fSpans = segmentFormatted.getSpans(chordStart, chordEnd, UnderlineSpan::class.java)
                            for (span in fSpans) {
                                val spanStart = segmentFormatted.getSpanStart(span)
                                val spanEnd = segmentFormatted.getSpanEnd(span)

                                if (spanStart >= chordStart && spanEnd > chordEnd) {
                                    lyricsLineFormatted.setSpan(ChordUnderlineSpan(), maxOf(adjStart, 0), minOf((spanEnd - chordLength), lyricsLine.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                }

                                // add moved string underlining (chords)
                                if (spanStart >= chordStart && spanEnd > chordEnd) {
                                    // This start can go negative under new positioning, where
                                    // chordsLine is empty during the scan.
                                    chordsLineFormatted.setSpan(ChordUnderlineSpan(), chordsLine.length - oadjLength, chordsLine.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                }
                            }
                        } // end while match find
                        if (chordInfo.size > 0) {
                            var masterCount = 0

                            for (k in chordInfo.indices) {
                                val chordName = chordInfo[k]
                                var aSpan: Spannable = chordInfoFormatted[k]

                                // masterCount counts the scaled spaces already inserted into the
                                // lyrics, so later chord positions shift by that many characters.
                                val pointLoc = chordLocateRaw[k] + masterCount

                                if (k == 0 && pointLoc > 0) {
                                    val firstSubSegFormatted = lyricsLineFormatted.subSequence(0, pointLoc)

                                    // lead the chords line with a space scaled to the width of the lyrics before the first chord
                                    val aNewSpaceFormatted = SpannableStringBuilder(space)
                                    val aFirstSubSegWidth = paint.measureText(firstSubSegFormatted.toString())
                                    // Example: lyrics 60px wide before the first chord and a 10px
                                    // space give ScaleX 6, so one space fills the 60px.
                                    aNewSpaceFormatted.setSpan(ScaleXSpan(aFirstSubSegWidth / widthSpace), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                                    chordsLine.append(" ")
                                    chordsLineFormatted = chordsLineFormatted.append(aNewSpaceFormatted)
                                }

                                // scale the space after each chord but the last so the next chord lines up with its lyrics
                                if (k < (chordInfo.size - 1)) {
                                    val next = k + 1
                                    val location2 = chordLocateRaw[next] + masterCount
                                    val subSegFormatted = lyricsLineFormatted.subSequence(pointLoc, location2)
                                    val subSegWidth = paint.measureText(subSegFormatted.toString())
                                    val chordWidth = paint.measureText(aSpan.toString())
                                    var spaceWidth = subSegWidth - chordWidth

                                    // When the chord is wider than its lyrics, one space is
                                    // inserted at the next chord's position and scaled so the gap
                                    // becomes exactly one normal space. Example: space 10, gap −4
                                    // gives scale 1.4 for 14px.
                                    if (spaceWidth < widthSpace) {
                                        // lyrics too short for the chord, widen them with a scaled space
                                        val newStartLyrics = location2 + 1

                                        lyricsLineFormatted = SpannableStringBuilder(lyricsLineFormatted).insert(location2, " ")
                                        lyricsLineFormatted.setSpan(ScaleXSpan((widthSpace - spaceWidth) / widthSpace), location2, newStartLyrics, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                        spaceWidth = widthSpace
                                        masterCount++
                                    }

                                    aSpan = SpannableStringBuilder(aSpan).append(" ")
                                    // Example: 80px of lyrics under a 30px chord leaves 50px, a
                                    // scale of 5 on a 10px space.
                                    aSpan.setSpan(ScaleXSpan(spaceWidth / widthSpace), aSpan.length - 1, aSpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                                }

                                chordsLine.append(" $chordName")
                                chordsLineFormatted = chordsLineFormatted.append(aSpan)

                            }
                        } // end if found chords

                        // Only mode 1 prints the chords line; mode 3 drops it but still removes
                        // the brackets from the lyrics.
                        if (chordsLine.toString() != "" && bracketedMode == 1) {
                            outputLines.append(chordsLine)
                            outputLines.append("\n")
                            outputLinesFormatted = outputLinesFormatted.append(chordsLineFormatted).append("\n")
                        }

                        // skip lyrics lines that are blank once the chords are removed
                        stopTrim = lyricsLine.length - 1

                        startTrim = 0
                        done = false
                        trimFlag = 0

                        // Non-breaking spaces count as blanks, so a line holding only those and
                        // chords is dropped.
                        val tempLine = lyricsLine.toString().replace("\u00A0", " ")

                        while (startTrim <= stopTrim && !done) {
                            // Scans forward from the start until a non-blank character is found,
                            // then backward from the end; characters at or below ' ', including
                            // control characters, count as blank.
                            val spaceFlagStart = (tempLine[if (trimFlag == 0) startTrim else stopTrim] <= ' ')

                            if (trimFlag == 0) {
                                if (!spaceFlagStart) trimFlag = 1
                                else startTrim++
                            }
                            else if (!spaceFlagStart) done = true
                            else stopTrim--
                        }

                        // On an empty line stopTrim is −1 and startTrim 0, giving an empty slice,
                        // so the line is dropped.
                        if (tempLine.subSequence(startTrim, stopTrim + 1).toString() != "") {
                            outputLines.append(lyricsLine)
                            outputLines.append("\n")
                            outputLinesFormatted = outputLinesFormatted.append(lyricsLineFormatted).append("\n")
                        }
                    } // end if chords detected
                    else {
                        // Lines without chords are copied unchanged, so blank lines with no chords
                        // survive.
                        outputLines.append(lyricsLine)
                        outputLines.append("\n")
                        outputLinesFormatted = outputLinesFormatted.append(lyricsLineFormatted).append("\n")
                    }
                }

                text = outputLines.toString()
                formattedText = outputLinesFormatted
            } // end if (bracketedMode == 1 || bracketedMode == 3) {
        } // end if bracketed chords detected
        else { // no bracketed chords detected
            if (chordsColorID != "" && chordsColorID != "0") {

                val amMinor: Pattern
                val amMinorMain: Pattern
                val emMinor: Pattern
                val emMinorMain: Pattern

                var locationLeft: Int
                var locationRight: Int

                var mainSub: String
                var mainSubEndTest: Int
                var mainSubEndTestString: String
                var flagAmChord: Boolean
                var flagEmChord: Boolean

                // The trailing space lets a chord at the very end of the text satisfy the final
                // [^\w'] of the chord pattern.
                val textTemp = "$text "

                // The letter range runs A–G, or A–H with German names; the match always consumes
                // one non-word, non-apostrophe character after the chord, which is why
                // locationRight below steps back one.
                val mainChord = Pattern.compile("\\b[A-$usesGermanNotation][b#\u266D\u266F]*\\d*(m|min|maj|Maj|\u25B3|dim|\u00B0|\u00F8|aug|\\+|-|sus|alt)*\\d*M?(add|/|\\()*[b#\u266D\u266F\\+-]*\\d*[\\+-]*\\)*(add|/|\\()*[b#\u266D\u266F\\+-]*\\d*[\\+-]*\\)*(\\/[A-$usesGermanNotation][b#\u266D\u266F]*)*[^\\w']")

                amMinor = Pattern.compile("^Am?[^#\\w]")
                amMinorMain = Pattern.compile("^\\W*[A-" + usesGermanNotation + "][b#\u266D\u266F]*\\d*(m|min|maj|Maj|\u25B3|dim|\u00B0|\u00F8|aug|\\+|-|sus|alt)*\\d*M?(add|/|\\()*[b#\u266D\u266F\\+-]*\\d*[\\+-]*\\)*(add|/|\\()*[b#\u266D\u266F\\+-]*\\d*[\\+-]*\\)*(\\/[A-" + usesGermanNotation + "][b#\u266D\u266F]*)*[^\\w']")
                emMinor = Pattern.compile("^Em?[^#\\w]")
                emMinorMain = Pattern.compile("^\\W*[A-" + usesGermanNotation + "][b#\u266D\u266F]*\\d*(m|min|maj|Maj|\u25B3|dim|\u00B0|\u00F8|aug|\\+|-|sus|alt)*\\d*M?(add|/|\\()*[b#\u266D\u266F\\+-]*\\d*[\\+-]*\\)*(add|/|\\()*[b#\u266D\u266F\\+-]*\\d*[\\+-]*\\)*(\\/[A-" + usesGermanNotation + "][b#\u266D\u266F]*)*[^\\w']")

                val chordMatcher = mainChord.matcher(textTemp)

                while (chordMatcher.find()) {
                    locationLeft = chordMatcher.start()
                    // Excludes the terminating character the pattern consumed, so the color span
                    // covers only the chord text.
                    locationRight = chordMatcher.end() - 1
                    mainSub = textTemp.substring(chordMatcher.start(), textTemp.length)

                    // an "A" or "Am" only counts when it starts a line
                    flagAmChord = amMinor.matcher(mainSub).find(0)
                    if (flagAmChord && locationLeft != 0) {
                        mainSubEndTest = locationLeft - 1

                        // locationLeft is at least 1 here, so the one-character substring before
                        // the chord is in range; any other preceding character clears the flag and
                        // the chord is colored.
                        flagAmChord = textTemp.substring(mainSubEndTest, locationLeft) == "\n"
                    }
                    // check the rest of the line after "A" or "Am"
                    if (flagAmChord) {
                        var start = 0
                        val end = 2
                        mainSubEndTest = start + end

                        // textTemp always ends in an added space and amMinor needs a character
                        // after "A", so locationLeft + 2 stays within the string.
                        if (textTemp.substring(locationLeft + 1, locationLeft + 2) != "m") {
                            start++
                        }

                        // With "Am" start stays 0 and the tail begins two characters after the
                        // chord; with a bare "A" start becomes 1 and the tail begins one character
                        // after it, so the character that follows the chord letters is always
                        // included.
                        mainSubEndTestString = textTemp.substring(mainSubEndTest + locationLeft - start)
                        start = mainSubEndTestString.indexOf("\n")

                        if (start > -1) mainSubEndTestString = mainSubEndTestString.substring(0, start) // do not search beyond next line so end here

                        // String.replace here is a literal replacement, not a regex, so the
                        // "^\\W+(.*)" text only changes a string that contains it verbatim; the
                        // appended "." makes the length test below false when nothing followed the
                        // chord on its line.
                        mainSubEndTestString = mainSubEndTestString.replace("^\\W+(.*)", "$1") + "."

                        // a word when more text follows that is not another chord
                        flagAmChord = mainSubEndTestString.length > 1 && !amMinorMain.matcher(mainSubEndTestString).find(0)
                    }

                    // an "E" or "Em" only counts when it starts a line
                    flagEmChord = emMinor.matcher(mainSub).find(0)
                    if (flagEmChord && locationLeft != 0) {
                        mainSubEndTest = locationLeft - 1

                        flagEmChord = textTemp.substring(mainSubEndTest, locationLeft) == "\n"
                    }
                    // check the rest of the line after "E" or "Em"
                    if (flagEmChord) {
                        var start = 0
                        val end = 2
                        mainSubEndTest = start + end

                        // Same offset rule as for "Am": "Em" skips two characters, a bare "E"
                        // skips one.
                        if (textTemp.substring(locationLeft + 1, locationLeft + 2) != "m") {
                            start++
                        }

                        mainSubEndTestString = textTemp.substring(mainSubEndTest + locationLeft - start)

                        start = mainSubEndTestString.indexOf("\n")

                        if (start > -1) mainSubEndTestString = mainSubEndTestString.substring(0, start) // do not search beyond next line so end here

                        // As above, this is a literal replace; the added "." keeps the length
                        // above 1 whenever any text follows "E" or "Em" on the line.
                        mainSubEndTestString = mainSubEndTestString.replace("^\\W+(.*)", "$1") + "."

                        // a word when more text follows that is not another chord
                        flagEmChord = mainSubEndTestString.length > 1 && !emMinorMain.matcher(mainSubEndTestString).find(0)
                    }

                    // color the chord unless it looks like a word starting a line of text
                    if (!flagAmChord && !flagEmChord) {
                        // Offsets come from textTemp, which only has one extra trailing character,
                        // so they are valid in formattedText because locationRight never exceeds
                        // the original length.
                        formattedText.setSpan(ForegroundColorSpan(chordsColor), locationLeft, locationRight,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }

            } // end if enable chord color

        } // end no bracketed chords detected

        return formattedText
    }

    lateinit var stateLabels: List<String>
    lateinit var statusLabels: List<String>
    private var tempoUpdateCounter = 0
    lateinit var chordFormatLabels: List<String>
    lateinit var sortDirectionLabels: List<String>
    lateinit var deviceLinking: PeerLinker
    lateinit var bandLabelsForDisplay: List<String>
    var fontSizeIndex = 0

    fun currentPicker(): ImportPickerFragment {
        return currentPicker(true)
    }

    // returns the cached picker if allowed, otherwise the one matching the current layout
    fun currentPicker(useCached: Boolean): ImportPickerFragment {
        // The cached picker is read into a local first so the null check and the return use the
        // same value.
        val cached = cachedPlayer
        if (cached != null && useCached) {
            return cached
        }
        // In dual pane with the detail not full screen, the detail picker is the visible one.
        // Otherwise the list picker is.
        if (mainView.isSplitMode() && !mainView.isResizeActive()) {
            return detailViewController
        }
        return navigationController
    }

    fun countSongs(songs: ArrayList<String>): Int {
        return countSongs(songs, false)
    }

    // entries starting with "-" mark a set; songs in sets flagged excludeDuration are skipped
    // unless includeExcluded is set, and entries starting with "~" are never counted
    fun countSongs(songs: ArrayList<String>, includeExcluded: Boolean): Int {
        var count = 0
        var excluded = false
        for (song in songs) {
            // A "-" entry starts a set and is never counted itself. Its excluded flag applies to
            // every following song until the next "-" entry. An entry of just "-" clears the flag.
            if (song.startsWith("-")) {
                // With includeExcluded set, the flag stays false for the whole list, so only "~"
                // entries are skipped.
                if (!includeExcluded) {
                    val setId = song.replace("-", "")
                    excluded = if (setId != "") {
                        PrefUtils.isTruthy(
                            database.getValue(BandDataStore.TableName.setNames, setId, "excludeDuration")
                        )
                    } else {
                        false
                    }
                }
                continue
            }
            if (song.startsWith("~") || excluded) {
                continue
            }
            count++
        }
        return count
    }

    fun refreshOnUiThread(fullRefresh: Boolean, animated: Boolean) {
        runOnUiThread(mainView, Runnable { refreshNow(fullRefresh, this, animated) })
    }

    fun applyFormatting(
        formatting: ArrayList<ChordFormat>, formattedText: Spannable,
        blackText: Boolean
    ): Spannable {
        var text = formattedText
        val textColors = database.getColumn(BandDataStore.TableName.textColors, "hex")
        val baseColor = if (blackText) Color.BLACK else defaultTextColor
        for (format in formatting) {
            val type = format.attribute
            val value = format.value
            val start = format.start
            var end = format.end
            // Skipped: empty ranges (except markers, which mark a point) and ranges starting at or
            // past the last character. A start equal to the length would fall outside the text.
            if (start == end && type != FormatKind.marker || start > text.length - 1) {
                continue
            }
            // An end past the text is pulled back to length - 1, not length, so the last character
            // stays unstyled. With "abc" and end 5, the span covers 0 until 2.
            if (end > text.length) {
                end = text.length - 1
            }
            if (type != FormatKind.bold && type != FormatKind.italic) {
                if (type == FormatKind.underline) {
                    text.setSpan(UnderlineStyleSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                } else if (type == FormatKind.color) {
                    // Only hex values listed in the textColors table are parsed; anything else is
                    // ignored rather than passed to Color.parseColor, which throws on bad input.
                    if (textColors.contains(value)) {
                        val parsedColor = Color.parseColor("#" + value)
                        // A color equal to the base color or to black adds no span, so this text
                        // keeps following the base color.
                        if (parsedColor != baseColor && parsedColor != Color.BLACK) {
                            text.setSpan(ForegroundColorSpan(parsedColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    }
                } else if (type == FormatKind.marker) {
                    // The marker's value string is itself the span object, so the marker pass
                    // below can find it with getSpans(String::class.java). Inclusive bounds keep
                    // the span on text typed at its edges.
                    text.setSpan(value, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                }
                continue
            }
            // combine with an existing style span so bold and italic can overlap
            var style = 0
            // Style spans are not merged automatically. When bold lands on text that is already
            // italic, a BOLD_ITALIC span is added so both styles still show.
            if (type == FormatKind.bold) {
                style = if (!isItalic(text, start, end)) Typeface.BOLD else Typeface.BOLD_ITALIC
            } else if (type == FormatKind.italic) {
                style = if (!hasBoldSpan(text, start, end)) Typeface.ITALIC else Typeface.BOLD_ITALIC
            }
            text.setSpan(StyleSpan(style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // put a marker symbol at each marker span that doesn't already start with one
        val markers = text.getSpans(0, text.length, String::class.java)
        // Each insert builds a new SpannableStringBuilder and shifts later text by one character.
        // Start positions are read from the current text so they stay correct after earlier
        // inserts.
        for (marker in markers) {
            val start = text.getSpanStart(marker)
            // Reading one character at start assumes the marker span begins before the end of the
            // text. An empty marker at the very end would throw here.
            if (text.toString().substring(start, start + 1) != "\u25ba") {
                text = SpannableStringBuilder(text).insert(start, "\u25ba")
            }
        }
        return text
    }

    fun getSongsForSmartList(
        filters: ArrayList<String>, logic: String, sortField: String, sortDirection: String
    ): ArrayList<String> {
        val songs = database.getTableData(BandDataStore.TableName.songs)
        val matchingSongs = HashMap<String, DefaultValueMap>()
        ArrayList<String>()
        val filterFields = database.getTableData(BandDataStore.TableName.smartListFilterFields)
        var projectTags: ArrayList<String>? = null
        for (songId in songs.keys) {
            val song = database.getRecord(BandDataStore.TableName.songs, songId)
            if (song != null && song["name"] != null
                && PrefUtils.split(song["projects"], ",").contains(currentProject)
            ) {
                // Counts how many filters this song matches. Filters that are malformed or point
                // to an unknown field add nothing, so under "all" logic they make every song fail.
                var matches = 0
                for (filter in filters) {
                    // each filter is "filterId|operator|value"
                    val filterParts = PrefUtils.split(filter, "|")
                    if (filterParts.size == 3) {
                        val filterField = filterFields[filterParts[0]]
                        if (filterField != null) {
                            val field = filterField["field"]
                            val operator = filterParts[1]
                            var filterValue = filterParts[2]
                            var songValue = song[field]
                            if (field == "tags") {
                                // Project tag ids are loaded once, on the first tag filter, and
                                // reused across songs and by the tag sort below.
                                if (projectTags == null) {
                                    projectTags = findTagsForProjects(currentProject)
                                }
                                val tagIds = intersect(projectTags, PrefUtils.split(song["tags"], ","))
                                songValue = PrefUtils.join(
                                    database.getColumnForKeys(BandDataStore.TableName.tags, "name", tagIds), ", "
                                )
                            } else if (field == "rating") {
                                val rating = averageRating(song, currentProject)
                                // A song with no rating is left out of this filter entirely, so it
                                // counts as unmatched.
                                if (rating == 0.0) {
                                    continue
                                }
                                // Both sides are formatted the same way so equality and string
                                // comparison line up. For example, "4" and a stored 4.0 both
                                // become "4.000000".
                                songValue = String.format(Locale.US, "%f", rating)
                                filterValue = String.format(Locale.US, "%f", PrefUtils.parseLeadingDouble(filterValue))
                            } else if (field == "documentsCount") {
                                val documents = PrefUtils.split(song["documents"], ",")
                                var size = documents.size
                                // A "0" document id is not counted as a real document. For
                                // example, "12,0,15" counts as 2.
                                if (size > 0 && documents.contains("0")) {
                                    size--
                                }
                                songValue = size.toString()
                            } else if (field == "recordingsCount") {
                                songValue = PrefUtils.split(song["recordings"], ",").size.toString()
                            } else if (field == "midiPresetsCount") {
                                songValue = PrefUtils.split(song["midiPresets"], ",").size.toString()
                            } else if (field == "color" && songValue == "0") {
                                songValue = ""
                            } else if (field == "active" && songValue == "") {
                                songValue = "1"
                            } else if (field != "lastEventDate" && field != "dateUpdated" && field != "added") {
                                if (field == "song") {
                                    // For a set list filter, the filter value becomes that list's
                                    // song ids and the song's own id is compared against them.
                                    // This pairs with operators 7 and 8.
                                    filterValue = database.getValue(BandDataStore.TableName.setLists, filterValue, "songs")
                                    songValue = songId
                                }
                            } else {
                                // Dates are cut to their first 10 characters, the date part, so
                                // comparison ignores time.
                                if (songValue.length > 10) {
                                    songValue = songValue.substring(0, 10)
                                }
                                // a value without a dash is a number of months before today
                                if (!filterValue.contains("-")) {
                                    val calendar = Calendar.getInstance()
                                    calendar.time = Date()
                                    calendar.add(Calendar.MONTH, -PrefUtils.parseInt(filterValue))
                                    filterValue = FormatHelper.formatSqlTimestamp(calendar.time, true, false)
                                }
                            }
                            // Song ids are compared as they are; every other field is matched
                            // without regard to case.
                            if (field != "song") {
                                filterValue = filterValue.lowercase(Locale.ROOT)
                                songValue = songValue.lowercase(Locale.ROOT)
                            }
                            Log.d("getSongsForSmartList", "comparing " + filterValue + " to " + songValue)
                            // Operators 5 and 6 compare numerically for count, duration, tempo and
                            // MIDI fields. All other fields compare as strings, which orders dates
                            // correctly in year-month-day form.
                            val matched = when (operator) {
                                "1" -> songValue.contains(filterValue)
                                "2" -> !songValue.contains(filterValue)
                                "3" -> songValue == filterValue
                                "4" -> songValue != filterValue
                                "5" -> when (field) {
                                    "duration", "documentsCount", "midiSong", "recordingsCount", "tempo", "midiPresetsCount" ->
                                        PrefUtils.parseInt(songValue) > PrefUtils.parseInt(filterValue)
                                    else -> songValue.compareTo(filterValue) > 0
                                }
                                "6" -> when (field) {
                                    "duration", "documentsCount", "midiSong", "recordingsCount", "tempo", "midiPresetsCount" ->
                                        PrefUtils.parseInt(songValue) < PrefUtils.parseInt(filterValue)
                                    else -> songValue.compareTo(filterValue) < 0
                                }
                                "7" -> PrefUtils.split(filterValue, ",").contains(songValue)
                                "8" -> !PrefUtils.split(filterValue, ",").contains(songValue)
                                else -> false
                            }
                            if (matched) {
                                matches++
                            }
                        }
                    }
                }
                // "1" means every filter must match and "2" means any one filter. With no filters,
                // every song in the project matches.
                if (filters.size == 0 || logic == "2" && matches > 0 || logic == "1" && matches == filters.size) {
                    matchingSongs[songId] = song
                }
            }
        }
        var sortFieldName = sortField
        // Custom sort fields are used as given. Other sort fields are ids looked up in the
        // smartListFilterFields table.
        if (!sortField.contains("custom")) {
            sortFieldName = database.getValue(BandDataStore.TableName.smartListFilterFields, sortField, "field")
        }
        val sortedSongs: HashMap<String, DefaultValueMap>
        if (sortFieldName == "tags") {
            // list a song once per project tag so it sorts under each of its tags
            val tagIds = projectTags ?: findTagsForProjects(currentProject)
            sortedSongs = HashMap()
            for (songId in matchingSongs.keys) {
                val song = matchingSongs[songId] ?: continue
                // Copies are made so that rewriting "tags" for sorting never changes the matched
                // record.
                val songCopy = DefaultValueMap(song)
                val tags = PrefUtils.split(songCopy["tags"], ",")
                var tagged = false
                var first = true
                for (i in 0 until tags.size) {
                    val tag = tags[i]
                    if (tagIds.contains(tag)) {
                        if (first) {
                            songCopy["tags"] = tag
                            sortedSongs[songId] = songCopy
                            first = false
                        } else {
                            val extraCopy = DefaultValueMap(song)
                            extraCopy["tags"] = tag
                            // Each extra tag gets a key of the song id, a dash and the tag's
                            // position, so the song sorts under each of its tags. For example,
                            // "42-2".
                            sortedSongs[songId + "-" + i] = extraCopy
                        }
                        tagged = true
                    }
                }
                // A song with no project tag still appears once, with empty tags.
                if (!tagged) {
                    songCopy["tags"] = ""
                    sortedSongs[songId] = songCopy
                }
            }
        } else {
            sortedSongs = matchingSongs
        }
        // Sorting runs on the temp table, which is replaced with these records each time this is
        // called.
        database.putTempTable(sortedSongs)
        val descending = sortDirection == "2"
        return database.listIds(BandDataStore.TableName.temp, sortFieldName, false, descending)
    }

    fun reloadOnUiThread(fullRefresh: Boolean, animated: Boolean) {
        runOnUiThread(mainView, Runnable { refreshNow(fullRefresh, this, animated) })
    }

    var accentColor3: Int = -0xff5663

    fun applyFormattingToHtml(formatting: ArrayList<ChordFormat>, htmlText: String): String {
        var html = htmlText
        // Characters added to the HTML at each position of the original text
        val lengthChanges = IntArray(htmlText.length + 1)
        // Ranges are applied in FormattingOrder so that the offsets recorded in lengthChanges stay
        // consistent from one range to the next.
        Collections.sort(formatting, FormattingOrder())

        for (cf in formatting) {
            val type = cf.attribute
            val color = cf.value
            var start = cf.start
            var end = cf.end
            if (start > htmlText.length - 1) continue
            if (end > htmlText.length) end = htmlText.length
            // Trailing newlines are dropped from the range so closing tags land before the line
            // break, not after it.
            while (htmlText.substring(end - 1, end) == "\n") { end-- }
            if (start >= end) continue
            val substring = htmlText.substring(start, end)
            // Skip ranges that hold only whitespace
            var trimStart = 0
            var trimEnd = substring.length - 1
            var trimmedStart = false
            while(trimStart <= trimEnd) {
                val char = if (!trimmedStart) substring[trimStart] else substring[trimEnd]
                val match = char.code <= 32
                if (!trimmedStart) {
                    if (match)
                        trimStart++
                    else
                        trimmedStart = true
                } else {
                    if (match)
                        trimEnd--
                    else
                        break
                }
            }
            // A range whose text is entirely control characters or spaces (code 32 or below) is
            // skipped, since wrapping it would add tags with nothing visible.
            if (substring.subSequence(trimStart, ++trimEnd).toString() == "") continue

            var trimmedStart2 = start
            var trimmedEnd = end

            // Maps plain-text offsets to HTML offsets by adding the tag lengths already inserted
            // at or before each position. If a tag was recorded at position 5 with length 8, a
            // range starting at 7 shifts to 15.
            var i = 0
            if (end >= 0) {
                while (true) {
                    if (i >= start) {
                        // At the exact start position, the shift from earlier insertions is added
                        // only when the HTML there begins a closing tag, so a new opening tag goes
                        // after that close and the two do not overlap.
                        if (i == start && html.length > trimmedStart2 + 3) {
                            if (html.substring(trimmedStart2, trimmedStart2 + 2) == "</")
                                trimmedStart2 += lengthChanges[i]
                        }
                    } else {
                        trimmedStart2 += lengthChanges[i]
                    }
                    trimmedEnd += lengthChanges[i]
                    if (i == end)
                        break
                    i++
                }
            }
            if (trimmedStart2 > html.length) continue
            if (trimmedEnd > html.length) trimmedEnd = html.length
            // The mapped range can collapse after clamping; nothing is inserted in that case.
            if (trimmedEnd <= trimmedStart2) continue
            val startTag: String
            val endTag: String
            if (type == ChordFormat.FormatKind.marker) {
                endTag = "</a>"
                startTag = "<a name=\"%s\">".format(color)
            } else if (type == ChordFormat.FormatKind.bold) {
                endTag = "</strong>"
                startTag = "<strong>"
            } else if (type == ChordFormat.FormatKind.italic) {
                endTag = "</em>"
                startTag = "<em>"
            } else if (type == ChordFormat.FormatKind.underline) {
                startTag = "<span style=\"text-decoration: underline;\">"
                endTag = "</span>"
            } else if (type != ChordFormat.FormatKind.color || color.isNullOrEmpty()) {
                continue
            } else {
                startTag = "<span style=\"color: #%s;\">".format(color)
                endTag = "</span>"
            }
            // The end tag is inserted first so that trimmedStart2 still points to the right place
            // in the string for the start tag.
            html = StringBuilder(html).insert(trimmedEnd, endTag).toString()
            html = StringBuilder(html).insert(trimmedStart2, startTag).toString()
            // Inserted tag lengths are recorded against plain-text positions so later ranges can
            // map their own offsets.
            lengthChanges[end] += endTag.length
            lengthChanges[start] += startTag.length

            var formatStart = trimmedStart2 + startTag.length
            var formatEnd = trimmedEnd + startTag.length

            var tagLength = startTag.length + endTag.length
            var count = 0
            // Close and reopen the tag around each paragraph break inside the range
            val pattern = Pattern.compile("\\n{2,}")
            val matcher = pattern.matcher(html.substring(formatStart, formatEnd))
            while (matcher.find()) {
                // Each earlier pair of tags in this range has pushed later matches right by the
                // combined tag length, because the matcher runs on the text as it was before any
                // of these insertions.
                val matchStart = matcher.start() + formatStart + tagLength * count
                // The plain-text position of the break is found by stripping tags from everything
                // before it.
                val plainTextOffset = stripHtmlTags(html.substring(0, matchStart)).length
                val matchLen = matcher.end() - matcher.start()
                // The reopening tag is inserted after the break before the closing tag is inserted
                // at its start, so matchStart remains valid for the second insert.
                html = StringBuilder(html).insert(matchStart + matchLen, startTag).toString()
                html = StringBuilder(html).insert(matchStart, endTag).toString()
                lengthChanges[plainTextOffset + matchLen] += startTag.length
                lengthChanges[plainTextOffset] += endTag.length
                count++
            }
            formatEnd = html.length
        }
        // The marker character is removed only after all offsets have been applied, because
        // removing it earlier would shift the plain-text positions.
        html = html.replace("►","")
        html = toHtmlParagraphs(html)
        html = fixSpacing(html)
        // Escaping runs last and leaves tags intact, so the inserted markup survives while the
        // document text gets escaped.
        html = escapeHtmlKeepTags(html)
        return html
    }

    lateinit var midiProgramNumberingLabels: List<String>
    private var lineCount = 0

    private class ActivityCallbacks(val app: App) : Application.ActivityLifecycleCallbacks {
        /**
         * Popup activities neither count as returning to the app nor trigger sync or linking.
         */
        override fun onActivityStarted(activity: Activity) {
            var firstLaunch = false
            if (activity is ALPopup) {
                return
            }
            // A zero lastActiveTime means no activity has started since the process launched.
            if (app.lastActiveTime == 0L) {
                firstLaunch = true
            }
            app.lastActiveTime = Date().time
            if (firstLaunch) {
                val accountsList = app.appData.getString("accounts", "")
                val accountsArray = TextHelper.helpers.split(accountsList, ",")
                val ed: SharedPreferences.Editor?
                if (accountsArray.size == 0) {
                    if (App.instance.navigationController is AccountsFragment) {
                        (App.instance.navigationController as AccountsFragment).setPendingStart(true)
                    }
                    ed = app.appData.edit()
                    ed.putString("first_installed_version", "3.3.7")
                    ed.apply()
                }
                else if (accountsArray.size == 1) {
                    (App.instance.navigationController as? AccountsFragment)?.setPendingStart(true)
                }
            }
            app.cancelAlarm()

            // Audio focus and auto sync are left alone on the very first start.
            if (!firstLaunch) {
                app.updateAudioFocus()
            }

            if (activity == App.instance.mainView && TextHelper.helpers.isTruthy(App.instance.getSetting("autoSync")) && !firstLaunch) {
                app.sync.startSync(App.instance.accountId, null)
            }
            // The device linker starts on every non-popup start and is stopped and cleared on
            // every stop, so they stay paired.
            app.deviceLinker.start()
        }
        override fun onActivityStopped(activity: Activity) {
            if (activity is ALPopup) {
                return
            }
            (App.instance.getCurrentFragment() as? FormFragment)?.dismissActivePicker()
            if (App.instance.mainView.isSplitMode()) {
                if (App.instance.detailViewController is ItemEditFragment) {
                    (App.instance.detailViewController as ItemEditFragment).resetEditor()
                } else if (App.instance.detailViewController is ChecklistEditFragment) {
                    (App.instance.detailViewController as ChecklistEditFragment).saveChanges()
                }
            }
            if (App.instance.navigationController is ItemEditFragment) {
                (App.instance.navigationController as ItemEditFragment).resetEditor()
            } else if (App.instance.navigationController is ChecklistEditFragment) {
                (App.instance.navigationController as ChecklistEditFragment).saveChanges()
            } else if (App.instance.navigationController is MainScreen) {
                (App.instance.navigationController as MainScreen).saveLayout()
            } else if (App.instance.navigationController is StagePlotFragment) {
                (App.instance.navigationController as StagePlotFragment).saveStagePlot(true)
            }

            app.deviceLinker.stop()
            app.deviceLinker.clear()
            app.releaseAudioFocus()
            // Background fetch is decided only when the main view stops, not when other activities
            // stop.
            if (activity == App.instance.mainView) {
                var backgroundSync = false
                val tableStore = BandDataStore(app)
                for (user in TextHelper.helpers.split(app.appData.getString("accounts", ""), ",")) {
                    tableStore.open(user)
                    val prefs: SharedPreferences = app.getSharedPreferences(user, Context.MODE_PRIVATE)
                    val currentUser = prefs.getString("username", "") ?: ""
                    val types = tableStore.getRecordField(BandDataStore.TableName.users, tableStore.findId(BandDataStore.TableName.users, "username", currentUser, false), "notificationTypes")
                    // Scheduling is enabled if any stored account's user lists notification type
                    // 3; the loop stops at the first match.
                    if (TextHelper.helpers.split(types, ",").contains("3")) {
                        backgroundSync = true
                        break
                    }
                }
                if (backgroundSync) {
                    // If a sync is still running, scheduling waits 15 seconds so it can finish;
                    // when idle it runs at once.
                    val delay = when (app.sync.getSyncState()) {
                        ConnectionState.idle -> 0
                        else -> 15000
                    }

                    val updateTimer = Runnable {
                        app.scheduleBackgroundFetch()
                    }
                    App.instance.timerHandler.postDelayed(updateTimer, delay.toLong())
                }
            }
        }

        override fun onActivityCreated(activity: Activity, bundle: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    /** Length of the list and panel animations, in milliseconds. */
    val pageLimit = 300L

    /** Split view has no slide menu to wait for, so the page kept for its closing opens now. */
    fun closeSlideMenu() {
        val action = nfExtra ?: return
        nfExtra = null
        action.run()
    }

    /** The first active project of the user. */
    fun getUserKey(userId: String): String? = getVisibleProjectIds(userId, true).firstOrNull()

    /** Brings the settings of the account just opened up to date and applies its interface language. */
    fun loadAccountSettings() {
        upgradeSettings()
        applyInterfaceLocale()
    }

    /** Forgets the page cached for the previous account, so currentPicker looks it up again. */
    fun refreshCaches() {
        cachedPlayer = null
    }

    /** Applies the account's fonts and window flags to the activity. */
    fun setupActivity(activity: Activity) {
        applyAppFonts(activity)
        updateWindowFlags(activity)
    }

    /** Shows the latest log lines on the live sharing page when it is on screen. */
    fun updateLyricsFragment(refreshLyrics: Boolean, showLatest: Boolean) {
        (getCurrentFragment() as? LiveSharingScreen)?.refreshActivityLog()
    }

    /** Redraws the navigation and detail pages; a full refresh reads their data again. */
    fun refreshNow(fullRefresh: Boolean, app: App, animated: Boolean) {
        (app.navigationController as? TableFragment)?.reload(fullRefresh)
        (app.detailViewController as? TableFragment)?.reload(fullRefresh)
    }

    /** True when linked devices are connected or the device has a cellular radio. */
    fun hasConnectedPeersOrCellular(): Boolean {
        return deviceLinker.hasConnectedPeers() || packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
    }

    /** Typeface of the main menu's icons. */
    fun getIconFont(): Typeface = regularFont

    /** Icons of the main menu's modules, and the dot of the shortcut rows under them. */
    fun getRepertoireIcon() = R.drawable.menu_repertoire
    fun getScheduleIcon() = R.drawable.menu_schedule
    fun getContactsIcon() = R.drawable.menu_contacts
    fun getFinanceIcon() = R.drawable.menu_finance
    fun getChecklistsIcon() = R.drawable.menu_checklists
    fun getStagePlotsIcon() = R.drawable.menu_stage_plots
    fun getFilesIcon() = R.drawable.menu_files
    fun getPracticeLogIcon() = R.drawable.menu_practice_log
    fun getSettingsIcon() = R.drawable.menu_settings
    fun getUpgradeIcon() = R.drawable.menu_upgrade
    fun getShortcutIcon() = R.drawable.menu_overdue

    /** Theme colours of the tables and forms, read from the colours applyColorTheme sets. */
    val tableBackgroundColor: Int get() = listBackgroundColor
    val shortcutsBackgroundColor: Int get() = toolbarColor
    val sectionColor: Int get() = groupedBackgroundColor
    val channelCount: Int get() = cellBackgroundColor
    val barCount: Int get() = alternateRowColor
    val backgroundImageColor: Int get() = cellBackgroundColor and 0x00FFFFFF or 0x80000000.toInt()
    val greetingColor: Int get() = selectionColor
    val tableIndex: Int get() = selectedCellColor
    val songColor: Int get() = selectedRowColor
    val disabledButtonColor: Int get() = borderColor
    val disabledButtonTextColor: Int get() = disabledTextColor
    val bufferSize: Int get() = errorColor
    val destructiveButtonTextColor: Int get() = buttonTextColor
    val sectionFont: Typeface get() = boldFont

    /** Language code of the interface, after the interfaceLanguage setting is applied. */
    val languageCode: String get() = resources.configuration.locale.language

    /** The names of the songs with these ids, in the same order. */
    fun getSongNames(songIds: List<String>): ArrayList<String> = ArrayList(songIds.map { database.getRecordField(BandDataStore.TableName.songs, it, "name") })

    /** Icon colour of the schedule module's pages. */
    val scheduleColor: Int get() = primaryColor

    /** Icon colour of rows that have no colour of their own. */
    val defaultColor: Int get() = pitchTextColumn
}
