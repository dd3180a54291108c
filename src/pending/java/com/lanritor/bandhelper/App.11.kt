package com.lanritor.bandhelper

import android.annotation.TargetApi
import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.backup.BackupManager
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.Typeface
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiDeviceStatus
import android.media.midi.MidiManager
import android.media.midi.MidiReceiver
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Build
import android.support.multidex.MultiDexApplication
import android.util.Log

import app.base.ImportPickerFragment
import app.screens.MainScreen
import app.util.DefaultValueMap
import app.util.TextHelper
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.helpers.VirtualMidiService
import com.lanritor.bandhelper.subclasses.BackgroundFetch
import de.humatic.nmj.NMJConfig
import de.humatic.nmj.NMJSystemListener
import de.humatic.nmj.NetworkMidiListener
import de.humatic.nmj.NetworkMidiSystem
import java.util.Calendar
import java.util.Date
import model.ChecklistItem

class App : MultiDexApplication(), NetworkMidiListener, NMJSystemListener, ServiceConnection {
    private var pendingCount = 0
    private var pendingIntent: PendingIntent? = null
    lateinit var colorThemeLabels: List<String>
    lateinit var settingLabels: List<String>
    lateinit var optionLabels: List<String>
    lateinit var valueLabels: List<String>
    lateinit var italicFont: Typeface
    var latestMidiSystem: NetworkMidiSystem? = null
    private var midiEnabled = false
    lateinit var backupManager: BackupManager
    private var midiManager: MidiManager? = null
    private var virtualMidiService: VirtualMidiService? = null
    private var midiPortReceiver: MidiPortReceiver? = null
    lateinit var currentPage: ImportPickerFragment

    private var dataStore: MainScreen? = null
    private var preferences: SharedPreferences? = null
    private var appFolder = "BandHelper"
    private var platformName = "Android"
    private var fragmentStack = ArrayList<ImportPickerFragment>()
    private var latestAccountId = ""
    private var colorBlueDark = -12604939
    private var accentColor = -1459152
    private var colorHighlight = -2878374
    private var buttonColor = -10394894

    private var checklistRows = ArrayList<HashMap<String, Any>>()
    private var eventRows = ArrayList<HashMap<String, Any>>()
    private var latestAccountNames = ArrayList<String>()
    private var latestEventNames = ArrayList<String>()

    @TargetApi(23)
    inner class MidiPortReceiver(val portName: String?) : MidiReceiver() {
        override fun onSend(data: ByteArray, offset: Int, count: Int, timestamp: Long) {
            // copyOfRange takes an end index, so the slice runs from offset to offset + count; the
            // receiver may reuse data after onSend returns, hence the copy before handing it to
            // another thread.
            val bytes = data.copyOfRange(offset, count + offset)
            val view = getMainView()
            runOnActivityThread(view) {
                // A port created without a name reports an empty string rather than null to the
                // message handler.
                receiveMidiMessage(portName ?: "", bytes, timestamp)
            }
        }
    }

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
        for (setListId in getDatabase().getTableData(BandDataStore.TableName.setLists).keys) {
            val events = getDatabase().getRecordField(BandDataStore.TableName.setLists, setListId, "events")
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
            val context = getContext()
            if (!context.packageManager.hasSystemFeature("android.software.midi") || TextHelper.isFlagSet(getSetting("useOldMidiFramework"))) {
                useOldFramework = true
            }
        }
        midiEnabled = useOldFramework
        if (midiEnabled) {
            // Starting twice would rebuild the session; once a system exists the call returns.
            if (latestMidiSystem != null) return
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
                        initMidiSession()
                        NMJConfig.setBasePort(1, 7050)
                        NMJConfig.addSystemListener(this@App)
                        latestMidiSystem = NetworkMidiSystem.get(getContext())
                        logRepeatedMessage("startMIDI", "MIDI started", true)
                        return latestMidiSystem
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
                    getUtilityToolbar().updateButton("midi")
                }
            }
            asyncTask.execute(*arrayOfNulls<Any>(1))
        } else if (Build.VERSION.SDK_INT < 23) {
            return
        } else {
            // The platform manager is set up once; repeated calls leave existing callbacks and
            // bindings in place.
            if (midiManager != null) return
            val manager = getContext().getSystemService("midi") as MidiManager
            midiManager = manager
            getUtilityToolbar().updateButton("midi")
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
        val checklistTable = getDatabase().getTableData(BandDataStore.TableName.checklists)
        val eventTable = getDatabase().getTableData(BandDataStore.TableName.events)
        if (sortField != "itemsCount" && sortField != "color") {
            // Checklists are always ordered by name here; the direction only applies to a name sort
            val nameDescending = if (sortField != "name") false else descending
            val checklistIds = getDatabase().listSortedIds(BandDataStore.TableName.checklists, "name", startDate, endDate, false, nameDescending)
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
                val eventIds = getDatabase().listSortedIds(BandDataStore.TableName.events, "dateStart", startDate, endDate, false, descending)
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
                for (eventId in getDatabase().listSortedIds(BandDataStore.TableName.events, "dateStart", startDate, endDate, false, descending)) {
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
            val checklistIds = getDatabase().listSortedIds(BandDataStore.TableName.checklists, sortField, startDate, endDate, false, descending)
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
            val eventIds = getDatabase().listSortedIds(BandDataStore.TableName.events, "dateStart", startDate, endDate, false, descending)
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
            runOnMainViewDeferred(false, true)
        }
    }

    fun scheduleBackgroundFetch() {
        val alarmManager = getSystemService("alarm") as AlarmManager
        val intent = Intent(this, BackgroundFetch::class.java)
        intent.setAction("android.intent.action.SYNC")
        pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0)
        // Type 1 is AlarmManager.RTC; the first run is now, then about every 4 hours (14,400,000
        // ms), with timing left inexact.
        alarmManager.setInexactRepeating(1, System.currentTimeMillis(), 14400000L, pendingIntent)
    }

    fun resolveAccountId(recordId: String, tableName: BandDataStore.TableName): String {
        var result = ""
        val accounts = getAppData().getString("accounts", "")
        val accountIds = TextHelper.split(accounts, ",")
        // With one account there is nothing to search.
        if (accountIds.size == 1) {
            result = accountIds[0]
        } else if (getDatabase().getRecord(tableName, recordId) == null) {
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
        val songIds = getDatabase().getRecordField(BandDataStore.TableName.setLists, setListId, "songs")
        val songList = TextHelper.split(songIds, ",")
        return countSongEntries(songList)
    }
}
