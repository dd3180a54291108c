package com.lanritor.bandhelper

import android.annotation.TargetApi
import android.app.backup.BackupManager
import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.Typeface
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiManager
import android.os.Debug
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.support.multidex.MultiDexApplication
import android.text.Spannable
import android.text.style.StyleSpan
import base.ContentFragment
import app.base.CrashHandler
import buttons.ActionController
import buttons.ActionItem
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.helpers.VirtualMidiService
import com.lanritor.bandhelper.superclasses.MainView
import common.DeviceLinker
import app.util.FormatHelper
import app.util.LayoutUtilsKt
import common.RecordMap
import common.SettingsModel
import app.util.TextHelper
import de.humatic.nmj.NMJConfig
import de.humatic.nmj.NMJSystemListener
import de.humatic.nmj.NetworkMidiInput
import de.humatic.nmj.NetworkMidiListener
import de.humatic.nmj.NetworkMidiOutput
import de.humatic.nmj.NetworkMidiSystem
import display.DataStore
import io.flic.lib.e_2
import io.flic.lib.f_2
import java.text.NumberFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap

class App : MultiDexApplication(), NetworkMidiListener, NMJSystemListener, ServiceConnection {

    lateinit var deviceLinker: DeviceLinker
    lateinit var database: BandDataStore
    lateinit var documentPresentationLabels: List<String>
    lateinit var chordLabels: List<String>
    lateinit var currentFragment: ContentFragment
    lateinit var mainView: MainView

    private var preferences: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    private var dataStore: DataStore? = null
    private var flicManager: f_2? = null
    private var networkInputs = ArrayList<NetworkMidiInput>()
    private var networkOutputs = ArrayList<NetworkMidiOutput>()
    private var serviceProvider = Distributor.google
    private var openFragments = ArrayList<ContentFragment>()
    private var accountId = ""
    private var currentProject = ""
    private var currentUser = ""
    private var primaryColor = -14846277
    private var accentColor4 = -959964
    private var colorDisabled = -8355712
    private var lastSection = 0
    private var offsetCount = 0
    private var debugCount = 0
    private var sectionIndex = 0
    private var scrollOffset = 0
    private var pendingCount = 0
    private var debugEnabled = false
    private var presetCount = 0
    private var xAxisLabels = ArrayList<String>()
    private var currentSetListName: String? = null
    private var eventNames2 = ArrayList<String>()
    private var midiManager: MidiManager? = null
    private var listener: EditAccess? = null

    private var midiSystem: NetworkMidiSystem? = null
    private var midiConfig: ActionController? = null
    private var virtualMidiService: VirtualMidiService? = null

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
        uiHandler = Handler(android.os.Looper.getMainLooper())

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
        backupManager = BackupManager(this)
        settingsModel = SettingsModel(this)
        deviceLinker = DeviceLinker(this)

        registerActivityLifecycleCallbacks(ActivityCallbacks(this))
    }

    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        // Only the binder for VirtualMidiService is kept. Other services connected to this object
        // are ignored.
        if (name.className.contains("VirtualMidiService")) {
            virtualMidiService = (binder as VirtualMidiService.LocalBinder).service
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

    fun getSelectedUser() = currentUser

    fun getCurrentProject() = currentProject

    fun getOffsetCount() = offsetCount

    fun getPresetCount() = presetCount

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
        val parsed = FormatHelper.Companion.parseDate(dateString, true)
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
            addAll(flicManager?.q() ?: ArrayList())
            addAll(midiConfig?.getItems() ?: ArrayList())
        }
        for (button in allButtons) {
            // Any item that is not an e_2 is cast to ActionItem. If anything else were in the
            // list, the cast would throw.
            val label = if (button is e_2) button.b() else (button as ActionItem).getLabel()
            for (action in arrayListOf("Click", "DoubleClick", "Hold")) {
                val name: String = if (action == "DoubleClick") getString(R.string.DOUBLE_CLICK)
                else getString(LayoutUtilsKt.utils.getResourceId(context, action.uppercase(), "string"))
                val newData = RecordMap().apply {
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
        val listener = MidiManager.OnDeviceOpenedListener { openedDevice -> addMidiPorts(openedDevice) }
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

    companion object {
        lateinit var instance: App
        lateinit var context: Context
    }
}
