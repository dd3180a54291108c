package com.lanritor.bandhelper

import android.annotation.TargetApi
import android.app.Activity
import android.app.Application
import android.app.backup.BackupManager
import android.content.Context
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.media.midi.MidiReceiver
import android.os.Bundle
import android.support.multidex.MultiDexApplication
import base.FormattingOrder
import app.base.ImportPickerFragment
import app.screens.AccountsFragment
import app.screens.ChecklistEditFragment
import app.screens.MainScreen
import app.screens.MidiScreen
import app.screens.StagePlotFragment
import app.table.FormFragment
import app.table.ItemEditFragment
import app.util.TextHelper
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.helpers.ChordFormat
import com.lanritor.bandhelper.helpers.ConnectionState
import com.lanritor.bandhelper.helpers.UtilityToolbar
import com.lanritor.bandhelper.helpers.VirtualMidiService
import com.lanritor.bandhelper.subclasses.ALPopup
import com.lanritor.bandhelper.superclasses.MainView
import de.humatic.nmj.NMJSystemListener
import de.humatic.nmj.NetworkMidiInput
import de.humatic.nmj.NetworkMidiListener
import de.humatic.nmj.NetworkMidiSystem
import io.flic.lib.f_2
import java.util.Collections
import java.util.Date
import java.util.regex.Pattern

class App : MultiDexApplication(), NetworkMidiListener, NMJSystemListener, ServiceConnection {

    private var midiSystem: NetworkMidiSystem? = null
    private var virtualMidiService: com.lanritor.bandhelper.helpers.VirtualMidiService? = null
    var flicManager: io.flic.lib.f_2? = null
    var backgroundBitmapB: BitmapDrawable? = null

    lateinit var prefs: SharedPreferences
    lateinit var database: BandDataStore
    private var mainScreen: MainScreen? = null
    lateinit var backupManager: BackupManager

    lateinit var mainView: MainView
    lateinit var currentPage: ImportPickerFragment
    private var currentUser: String = ""

    lateinit var toolbar: UtilityToolbar
    lateinit var currentFragment: ImportPickerFragment

    private var connectionManager: MidiScreen? = null
    private var networkInputs = ArrayList<NetworkMidiInput>()

    private var lastSection = 0

    private var preferences: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    private var appName: String = "BandHelper"
    private var platformName: String = "Android"
    private var serviceProvider: Distributor = Distributor.google
    private var connectionActive = false

    private var fragmentStack = ArrayList<ImportPickerFragment>()
    var lastActiveTime = 0L

    private var accentColor: Int = -0x8536bd
    var accentColor3: Int = -0xff5663
    private var colorDisabled: Int = -0x7f7f80
    private var colorBlueDark: Int = -0xc0560b

    lateinit var typeface: Typeface


    @TargetApi(23)
    inner class MidiPortReceiver(val port: String?) : MidiReceiver() {
        /**
         * Copies only the bytes this message occupies, so the handler runs on a private array even
         * after the caller reuses its buffer for the next send.
         */
        override fun onSend(data: ByteArray, offset: Int, count: Int, timestamp: Long) {
            val midiData = data.copyOfRange(offset, offset + count)
            // MIDI input arrives on a non-UI thread; processing is handed to the activity thread
            // so screens can be updated from it.
            runOnActivityThread(mainView) {
                // A receiver built without a port name reports input under the empty string.
                processMidiInput(port ?: "", midiData, timestamp)
            }
        }
    }

    companion object {
        lateinit var instance: App
        lateinit var context: Context
    }

    private var fontSizeIndex = 0
    private var pollIntervalMs = 250
    private var eventNames2 = ArrayList<String>()

    fun applyFormattingToHtml(formatting: ArrayList<ChordFormat>, htmlText: String): String {
        var html = htmlText
        // Characters added to the HTML at each position of the original text
        val lengthChanges = IntArray(htmlText.length + 1)
        // Ranges are applied in FormattingOrder so that the offsets recorded in lengthChanges stay
        // consistent from one range to the next.
        Collections.sort(formatting, FormattingOrder())

        for (cf in formatting) {
            val type = cf.kind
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
    lateinit var documentSizeLabels: List<String>
    lateinit var channelLabels: List<String>
    lateinit var lyricsSpacingLabels: List<String>
    lateinit var noteLabels: List<String>
    lateinit var controlLabels: List<String>
    lateinit var alignmentDirectionLabels: List<String>
    private var defaultTextColor: Int = 0
    private var offsetCount = 0
    private var lineCount = 0
    private var pendingCount = 0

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
                val accountsArray = TextHelper.helpers.splitOn(accountsList, ",")
                val ed: SharedPreferences.Editor?
                if (accountsArray.size == 0) {
                    if (App.instance.navigationController is AccountsFragment) {
                        (App.instance.navigationController as AccountsFragment).pendingStart = true
                    }
                    ed = app.appData.edit()
                    ed.putString("first_installed_version", "3.3.7")
                    ed.apply()
                }
                else if (accountsArray.size == 1) {
                    (App.instance.navigationController as? AccountsFragment)?.pendingStart = true
                }
            }
            app.cancelAlarm()

            // Audio focus and auto sync are left alone on the very first start.
            if (!firstLaunch) {
                app.updateAudioFocus()
            }

            if (activity == App.instance.mainView && TextHelper.helpers.parseBoolean(App.instance.getSetting("autoSync")) && !firstLaunch) {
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
            (App.instance.defaultPlayer as? FormFragment)?.dismissActivePicker()
            if (App.instance.mainView.isSplitMode) {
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
                for (user in TextHelper.helpers.splitOn(app.appData.getString("accounts", ""), ",")) {
                    tableStore.open(user)
                    val prefs: SharedPreferences = app.getSharedPreferences(user, Context.MODE_PRIVATE)
                    val currentUser = prefs.getString("username", "") ?: ""
                    val types = tableStore.getRecordField(BandDataStore.TableName.users, tableStore.findId(BandDataStore.TableName.users, "username", currentUser, false), "notificationTypes")
                    // Scheduling is enabled if any stored account's user lists notification type
                    // 3; the loop stops at the first match.
                    if (TextHelper.helpers.splitOn(types, ",").contains("3")) {
                        backgroundSync = true
                        break
                    }
                }
                if (backgroundSync) {
                    // If a sync is still running, scheduling waits 15 seconds so it can finish;
                    // when idle it runs at once.
                    val delay = when (app.sync.connectionState) {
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

    interface ActionListener {
        fun onItemsSelected(selectedIds: ArrayList<Int>, id: String)
        fun acceptsMidiChannel(channel: Int): Boolean = false
        fun handleButtonMessage(buttonId: String, message: String): Boolean = false
    }
}
