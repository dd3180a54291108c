package com.lanritor.bandhelper

import android.annotation.TargetApi
import android.app.PendingIntent
import android.app.backup.BackupManager
import android.content.Context
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.Typeface
import android.media.midi.MidiManager
import android.media.midi.MidiReceiver
import android.os.Handler
import android.support.multidex.MultiDexApplication
import android.text.Spannable
import android.text.style.StyleSpan
import android.util.Log
import android.widget.Toast
import app.base.ImportPickerFragment
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.helpers.UtilityToolbar
import com.lanritor.bandhelper.superclasses.MainView
import de.humatic.nmj.NMJConfig
import de.humatic.nmj.NMJSystemListener
import de.humatic.nmj.NetworkMidiListener
import de.humatic.nmj.NetworkMidiSystem
import flic.FlicButton
import flic.FlicButtonListener
import flic.FlicButtonManager
import io.flic.lib.f_2
import app.screens.MainScreen
import app.screens.MidiPresetEditor
import app.util.FormatHelper
import app.util.PeerLinker
import util.PrefUtils
import app.util.SyncManager
import java.util.Locale
import kotlin.math.roundToInt

class App : MultiDexApplication(), NetworkMidiListener, NMJSystemListener, ServiceConnection {

    private var pendingIntent: PendingIntent? = null
    lateinit var backupManager: BackupManager

    private var midiManager: MidiManager? = null
    private var networkMidiSystem: NetworkMidiSystem? = null

    lateinit var lyricsModeNames: List<String>
    lateinit var displayLabels: List<String>
    lateinit var appData: SharedPreferences
    lateinit var database: BandDataStore
    lateinit var currentPage: ImportPickerFragment
    lateinit var mainView: MainView
    private lateinit var mainScreen: MainScreen
    lateinit var syncManager: SyncManager
    lateinit var peerLinker: PeerLinker
    lateinit var toolbar: UtilityToolbar
    lateinit var currentFragment: ImportPickerFragment
    private var currentSet = 0
    var flicManager: f_2? = null
        private set
    var flicButtonManager: FlicButtonManager? = null
        private set
    var accountPrefs: SharedPreferences? = null
        private set
    private lateinit var prefsEditor: SharedPreferences.Editor
    var currentProject = ""
    var currentUser = ""
    var currentSetListName = ""
        private set
    private var accountNames = ArrayList<String>()
    private var gridRangeNames = ArrayList<String>()
    private var actionListener: ActionListener? = null
    private var connectionActive = false
    private var colorDisabled = -8355712
    private var syncAllAccountsIndex = 0
    private var setIndexOffset = 0
    var highlightColor = 0
        private set
    var bandSetIndex = 0
        private set
    private var pendingRunnable: Runnable? = null
    private var downloadDirectoryPath = ""
    private var lastAccountName = ""
    private var pollIntervalMs = 250
    private var appName = "BandHelper"
    private var platformName = "Android"
    private var serviceProvider = Distributor.google

    override fun midiReceived(deviceNo: Int, portNo: Int, data: ByteArray, timestamp: Long) {
        val port = NMJConfig.getName(deviceNo)
        runOnActivityThread(mainView, Runnable { processMidiInput(port, data, timestamp) })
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
                    if (isLoaded) {
                        setExclusiveMode(false)
                        flicButtonManager?.forgetButton(button)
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
                    if (PrefUtils.isTrue(database.getRecordField(BandDataStore.TableName.setNames, setName, "excludeDuration"))) continue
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
            setDesc1 = PrefUtils.lowerCase(setDesc1)
            setDesc = String.format("%d %s", songCount, setDesc1)
            if (minutes > 0) {
                val tempMinutes = (minutes / 60F).roundToInt()
                setDesc = String.format("%s - %d %s", setDesc, tempMinutes, getString(R.string.MINUTES))
            }
        }
        return setDesc
    }

    interface ActionListener {
        fun onItemsSelected(data: ArrayList<Int>, port: String)
        fun handleButtonMessage(buttonId: String, message: String): Boolean { return false }
        fun acceptsMidiChannel(channel: Int): Boolean { return false }
    }

    @TargetApi(23)
    inner class MidiPortReceiver(val port: String?) : MidiReceiver() {
        override fun onSend(data: ByteArray, offset: Int, count: Int, timestamp: Long) {
            // The copy uses offset and count so only this message's bytes reach the posted
            // runnable, even if the receiver's buffer is reused.
            val msg = data.copyOfRange(offset, count + offset)
            runOnActivityThread(mainView, Runnable { processMidiInput(port ?: "", msg, timestamp) })
        }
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
                    withinBreak = if (songName != "") PrefUtils.isTrue(database.getRecordField(BandDataStore.TableName.setNames, songName, "excludeDuration")) else false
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
        if (networkMidiSystem == null && midiManager == null) return
        // skip leading active-sensing bytes
        while (message.size > 0 && (message[0].toInt() and 0xff) == 254) message = message.copyOfRange(1, message.size)
        if (message.size == 0) return
        val logRaw = PrefUtils.isTrue(getPreference("logRawMidiInput"))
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
            hexValues.add(String.format("%02x", value).toUpperCase(Locale.ROOT))
        }
        val hexString = "[" + PrefUtils.join(hexValues, ", ") + "]"
        logMessage("midiReceived", "received data " + values + " from " + port, false)
        logMessage("midiReceived", "received data " + hexString + " from " + port, true)
        if (messageLength > 0) {
            logMidiMessage("midiReceived", "received MIDI input " + hexString + " from " + port, true)
            toolbar.showMidiInputActivity()
        }
        var portMatches = getPreference("midiInputPort") == "" || getPreference("midiInputPort") == port
        // Channels are reported 1-based, so status 0xB3 (179) gives 179 - 176 + 1 = 4. Status
        // bytes outside these ranges get 0, and channel 0 always passes the channel filter below.
        val channel = if (status in 176..191) status - 176 + 1
            else if (status in 192..207) status - 192 + 1
            else if (status in 144..159) status - 144 + 1
            else 0
        logMessage("midiReceived", "checking prefs channel " + getPreference("midiInputChannel") + " versus message channel " + channel, false)
        var channelMatches = getPreference("midiInputChannel") == "" || PrefUtils.parseLeadingInt(getPreference("midiInputChannel")) == channel || channel == 0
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
                val runnable = Runnable { actionListener?.onItemsSelected(values, port) }
                if (listener is ImportPickerFragment) {
                    listener.requireActivity().runOnUiThread(runnable)
                } else {
                    Handler().post(runnable)
                }
            } else {
                logMidiMessage("midiReceived", "MIDI input is not used on this page", true)
            }
            toolbar.showMidiInputAccepted()
        }
        if (PrefUtils.isTrue(getPreference("midiThru"))) {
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
            .replace("<p>${normalizeLineBreaks(text).replace("\n", "<br />\n").replace("<br />\n<br />\n", "</p>\n<p>")}</p>", "$1")
            .replace("</p></p>\n", "</p>\n")
    }

    companion object {
        lateinit var instance: App
        lateinit var context: Context
    }
}
