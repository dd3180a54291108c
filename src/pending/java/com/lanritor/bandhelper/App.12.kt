package com.lanritor.bandhelper

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.backup.BackupManager
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.media.midi.MidiManager
import android.os.Build
import android.os.Handler
import android.support.multidex.MultiDexApplication
import app.base.ImportPickerFragment
import app.screens.MainScreen
import app.screens.MidiScreen
import app.util.DefaultValueMap
import app.util.FormatHelper
import util.StringUtils
import com.lanritor.bandhelper.helpers.BandDataStore.TableName
import com.lanritor.bandhelper.helpers.VirtualMidiService
import com.lanritor.bandhelper.superclasses.MainView
import de.humatic.nmj.NMJConfig
import de.humatic.nmj.NMJSystemListener
import de.humatic.nmj.NetworkMidiListener
import de.humatic.nmj.NetworkMidiSystem
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale
import model.SetListEntry

class App : MultiDexApplication(), NetworkMidiListener, NMJSystemListener, ServiceConnection {
    //region VARIABLES
    // Display and MIDI
    var backgroundBitmapB: BitmapDrawable? = null
    var backgroundBitmapC: BitmapDrawable? = null
    var previewWidth = 0
    var previewHeight = 0
    private var midiSystem: NetworkMidiSystem? = null
    private var midiEnabled = false
    private var midiManager: MidiManager? = null
    private var virtualMidiService: VirtualMidiService? = null
    private var midiPortReceiver: MidiPortReceiver? = null

    // Pages
    lateinit var currentPage: ImportPickerFragment
    lateinit var mainView: MainView

    // Fragments
    private var connectionManager: MidiScreen? = null
    private var dataStore: MainScreen? = null

    // Preferences
    var preferences: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null

    // Class-wide variables
    lateinit var backupManagerInstance: BackupManager
    private var listener: ActionListener? = null
    private var syncCounter = 0
    private var pendingCount = 0
    var bandTrackCount = 0
    private var dialogCount = 0
    private var pendingIntent: PendingIntent? = null
    lateinit var documentPresentationLabels: List<String>
    private var fragmentStack = ArrayList<ImportPickerFragment>()
    var accountId = ""
    var currentProject = ""
    var currentLabel = ""

    private var checklistRows = ArrayList<HashMap<String, Any?>>()
    private var eventRows = ArrayList<HashMap<String, Any?>>()
    private var offGroupTypes = ArrayList<String>()

    private var consoleLog = ArrayList<String>()

    private var accountNames = ArrayList<String>()

    private var attachmentCount = 0
    var downloadDirectoryPath = ""

    var lastAccountName = ""

    // Interfaces
    interface ActionListener {
        fun acceptsMidiChannel(channel: Int): Boolean {return false}
        fun onItemsSelected(items: ArrayList<Int>, type: String)
        fun handleButtonMessage(buttonId: String, message: String): Boolean {return false}
    }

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
                getDatabase().getRecordField(TableName.customFields, fieldGroup.replace("custom_", ""), "name")
            } else {
                getDatabase().getRecordField(TableName.smartListFilterFields, fieldGroup, "name")
            }
            val comparison = getDatabase().getRecordField(TableName.filterOperators, filter[1], "name")
            var filterValue = filter[2]
            filterValue = when (fieldGroup) {
                "3" -> {
                    // An empty color means the theme's default text color
                    if (filterValue == "") {
                        // The text color record ids "11" and "10" are picked by whether the light
                        // theme is active.
                        filterValue = if (StringUtils.parseLeadingInt(getSetting("colorTheme")) == ColorTheme.light.ordinal) "11"
                        else "10"
                    }
                    getDatabase().getRecordField(TableName.textColors, filterValue, "name")
                }
                "7" -> FormatHelper.formatSignedDuration(StringUtils.parseLeadingInt(filterValue))
                "10", "11", "21" -> {
                    // Values containing "-" are treated as dates. Other values are counts, shown
                    // as the number followed by the lowercased months label, e.g. "3 months".
                    if (filterValue.contains("-")) FormatHelper.formatDateFromString(filterValue, true, false)
                    else {
                        val monthLine = getString(R.string.MONTHS)
                        "${filterValue} ${StringUtils.toLowerCaseLocale(monthLine)}"
                    }
                }
                "22" -> getDatabase().getRecordField(TableName.setLists, filterValue, "name")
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
        val setListHash: HashMap<String, DefaultValueMap?>
        val eventHash: HashMap<String, DefaultValueMap?>

        setListHash = getDatabase().getTableData(TableName.setLists)
        eventHash = getDatabase().getTableData(TableName.events)
        // For "songsCount" and "color" the set lists arrive in that sort order. Each set list's
        // dated events then follow in start-date order, so entries are grouped by set list.
        if (sort == "songsCount" || sort == "color") {
            val songlistIds = getDatabase().listSortedIds(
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
            val sortedRows = getDatabase().listSortedIds(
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
            val songlistIds = getDatabase().listSortedIds(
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
                sortedRows = getDatabase().listSortedIds(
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
                sortedRows = getDatabase().listSortedIds(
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
            alarmManager.cancel(pendingIntent)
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
                getUtilityToolbar().removeIndicator("midi")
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
            getUtilityToolbar().removeIndicator("midi")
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
        return typefaceForIndex(StringUtils.parseLeadingInt(getSetting("lyricsFont")))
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
        val accounts = getAppData().getString("accounts", "")
        // Account ids are kept as one comma-joined string. The first id is stored without a
        // leading comma.
        val accountsString = if (accounts == "") id else "$accounts,$id"

        val sp = getAppData()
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

        getDatabase().initializeAccount(accountId)
        saveAndSync(false, false)
        applyDefaultSettings()
        getBackupManager().dataChanged()
        return true
    }
    // Listeners
    fun dispatchFlicInput(buttonId: String, message: String, timeDiff: Int){
        // Inputs more than 8 units old are dropped as stale.
        if (timeDiff > 8) return
        logMessage2("flicReceived", "received flic input $message from button $buttonId", true)
        getUtilityToolbar().flashIndicator()

        if (listener != null) {
            val app = this
            val r = Runnable { notifyDialogButton(app, buttonId, message) }
            // The dialog notification must run on the UI thread. A fragment listener uses its
            // activity, and other listeners are posted to a Handler on the calling thread's
            // looper.
            if (listener is ImportPickerFragment) (listener as ImportPickerFragment).getActivity2().runOnUiThread(r)
            else Handler().post(r)
        } else logMessage2("flicReceived", "flic input is not used on this page", true)
    }

}
