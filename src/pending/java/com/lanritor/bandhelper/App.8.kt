package com.lanritor.bandhelper

import android.app.Activity
import android.app.backup.BackupManager
import android.content.ServiceConnection
import android.content.res.Configuration
import android.graphics.Typeface
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.support.multidex.MultiDexApplication
import android.text.format.Formatter
import android.view.ViewGroup
import app.util.TextHelper
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.helpers.UtilityToolbar
import com.lanritor.bandhelper.helpers.VirtualMidiService
import com.lanritor.bandhelper.superclasses.MainView
import de.humatic.nmj.NMJConfig
import de.humatic.nmj.NMJSystemListener
import de.humatic.nmj.NetworkMidiInput
import de.humatic.nmj.NetworkMidiListener
import de.humatic.nmj.NetworkMidiOutput
import de.humatic.nmj.NetworkMidiSystem
import java.util.Locale

class App : MultiDexApplication(), NetworkMidiListener, NMJSystemListener, ServiceConnection {
    private var pendingCount = 0
    lateinit var handler: Handler
    private var fontSize = 0
    lateinit var channelLabels: List<String>
    lateinit var autoScrollCalculationLabels: List<String>
    lateinit var checklistItemProgressLabels: List<String>

    /**
     * the network MIDI system
     */
    private var midiSystem: NetworkMidiSystem? = null
    private var midiEnabled = false

    /**
     * the backup manager
     */
    lateinit var backupManager: BackupManager
    lateinit var mainView: MainView
    private var virtualMidiService: VirtualMidiService? = null
    lateinit var toolbar: UtilityToolbar
    private var bandSetIndex = 0
    private var bandCount = 0
    private var offsetCount = 0
    var currentSongName: String? = null
    private var pitchTextColumn = 0
    var currentSetListName: String? = null
    /**
     * Colors are opaque ARGB ints, written as negative numbers because the alpha byte sets the
     * sign bit.
     */
    private var colorBlueDark = -0xc0560b
    private var accentColor = -0x8536bd
    private var colorDisabled = -0x7f7f80

    /**
     * opened network MIDI inputs
     */
    private var networkInputs = ArrayList<NetworkMidiInput>()

    /**
     * opened network MIDI outputs
     */
    private var networkOutputs = ArrayList<NetworkMidiOutput>()
    private var accountNames = ArrayList<String>()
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

    fun getFontSize(): Int {
        return fontSize
    }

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
        if (activity == null || TextHelper.helpers.isTrue(getSetting("usePlainFonts"))) {
            setTypeface(Typeface.DEFAULT)
            setTypeface2(Typeface.DEFAULT_BOLD)
            setFontTypeface(Typeface.defaultFromStyle(Typeface.ITALIC))
            setTypeface3(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC))
        } else {
            val typeFace = Typeface.createFromAsset(activity.assets, "AeroMaticsRegular.ttf")
            setTypeface(typeFace)
            val typeFace2 = Typeface.createFromAsset(activity.assets, "AeroMaticsBold.ttf")
            setTypeface2(typeFace2)
            val typeFace3 = Typeface.createFromAsset(activity.assets, "AeroMaticsItalic.ttf")
            setFontTypeface(typeFace3)
            val typeFace4 = Typeface.createFromAsset(activity.assets, "AeroMaticsBoldItalic.ttf")
            setTypeface3(typeFace4)
        }
    }

    /**
     * releases audio focus unless audio is shared
     */
    fun releaseAudioFocus() {
        // When shareAudio is on, focus is kept so other audio is not handed control back.
        if (!TextHelper.helpers.isTrue(getSetting("shareAudio"))) {
            (getSystemService(AUDIO_SERVICE) as AudioManager).abandonAudioFocus(null)
        }
    }

    val tempoTextColumn: Int
        get() = bandCount

    fun getPitchTextColumn(): Int {
        return pitchTextColumn
    }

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
        return TextHelper.helpers.splitToList(songsString, ",")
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
        return countSongMatchesWithOptions(setListID, songs, mode, startIndex, timingLimit, currentLatency, matchedSongs, offset, false)
    }
}
