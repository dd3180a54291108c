package com.lanritor.bandhelper

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.multidex.MultiDexApplication
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.helpers.UtilityToolbar
import com.lanritor.bandhelper.helpers.VirtualMidiService
import com.lanritor.bandhelper.subclasses.ALActivity
import com.lanritor.bandhelper.subclasses.ALPopup
import com.lanritor.bandhelper.superclasses.MainView
import de.humatic.nmj.NMJConfig
import de.humatic.nmj.NMJSystemListener
import de.humatic.nmj.NetworkMidiListener
import de.humatic.nmj.NetworkMidiSystem
import app.base.ImportPickerFragment
import app.base.InputDialogFragment
import popups.ActionEditorPopup
import app.screens.MainScreen
import app.util.FormatHelper
import utils.ListHelper
import app.util.TextHelper
import java.text.NumberFormat

class App : MultiDexApplication(), NetworkMidiListener, NMJSystemListener, ServiceConnection {
    var midiSystem: NetworkMidiSystem? = null
        private set
    private var virtualMidiService: VirtualMidiService? = null
    @JvmField var numberFormat: NumberFormat? = null
    private var pollIntervalMs = 250

    lateinit var emailFormatLabels: List<String>
    lateinit var bandLabels: List<String>
    lateinit var chordLabels: List<String>
    lateinit var displayLabels: List<String>
    lateinit var midiButtonStyleLabels: List<String>

    private var dataStore: MainScreen? = null
    private var midiConfig: ActionEditorPopup? = null

    private var colorBlueDark: Int = 0xFF3FA9F5.toInt()
    private var colorDisabled: Int = 0xFF808080.toInt()

    lateinit var mainView: MainView
    @JvmField var currentPage: ImportPickerFragment? = null
    lateinit var detailViewController: ImportPickerFragment
    private var cachedPlayer: ImportPickerFragment? = null
    private var fragmentStack: ArrayList<ImportPickerFragment> = arrayListOf()
    @JvmField var toolbar: UtilityToolbar? = null

    private var accountNames: ArrayList<String> = arrayListOf()
    private var eventNames2: ArrayList<String> = arrayListOf()
    private var accountId: String = ""
    private var currentProject: String = ""
    private var currentUser: String? = ""
    private var prefsEditor: SharedPreferences.Editor? = null

    private var pendingFlags: Int = 0

    override fun systemChanged(index: Int, status: Int, value: Int) {
        // Only valid channel indexes are handled. A change with a status other than 1 on a mode 1
        // or mode 5 channel schedules a background save.
        if (index >= 0 && index <= NMJConfig.getNumChannels() - 1) {
            logRepeatedMessage("systemChanged", "system changed: " + NMJConfig.getName(index) + ", " + status + ", " + value, false)
            if (status != 1) {
                if (NMJConfig.getMode(index) == 1
                        || NMJConfig.getMode(index) == 5) {
                    runInBackground { saveStateLater() }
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
        if (requestCode == TextHelper.requestCodeFor(R.id.screenDisplay)) {
            myIntent.putExtra("borders", false)
            myIntent.putExtra("actionBar", false)
        }
        parentFragment.N1(myIntent, requestCode)
    }

    fun showFragment(activity: ALActivity, fragment: ImportPickerFragment, clear: Boolean) {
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
            getUtilityToolbar().hideAddButton()
            getUtilityToolbar().hideImportButton()
            getUtilityToolbar().hideSearchButton()
            getUtilityToolbar().hideEditButton()
        }

        if (fragmentStack.size > 0) {
            fragmentStack[fragmentStack.size - 1].dismissPickerIfDone(fragment)
        }

        val manager = activity.k()
        val tx = manager.b()
        tx.j(R.id.navigation_view, fragment, fragment.javaClass.simpleName)
        tx.k(4099)
        tx.f()

        // The clear step runs after the new fragment's transaction is committed.
        if (clear) {
            manager.d()
        }

        // The fragment is added to fragmentStack on every call, including when clear is true.
        fragmentStack.add(fragment)

        setSettingsStore(fragment)
        mainView.setNavigationController(fragment)
        if (!firstTimeVisible) {
            activity.updateUpButton()
            getUtilityToolbar().bindFragment(fragment)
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
        if (!FormatHelper.isVersionAtLeast(version, "3.0")) {
            val dg = InputDialogFragment()
            val args = Bundle()
            args.putString("title", "")
            args.putString("message", "Your current app version is too old for an automatic update to this version. Please review the Settings pages to update any missing settings, then click Settings > Account Sync > Reset Local Data to update your data.")
            args.putString("button1Text", getString(R.string.BUTTON_OK))
            dg.C1(args)
            dg.K1(mainView.getNavigationController(), 0)
            dg.Y1(mainView.k(), "oldDatabaseVersionError")
        }
        if (!FormatHelper.isVersionAtLeast(version, "3.0.9")) {
            removePreference("useOldInterface")

            putSetting("version", "3.0.9")
            commitEdits()
        }
        if (!FormatHelper.isVersionAtLeast(version, "3.0.10")) {
            if (getSetting("bluetoothInput1") != "") putSetting("bluetoothInputUp", getSetting("bluetoothInput1"))
            if (getSetting("bluetoothInput2") != "") putSetting("bluetoothInputLeft", getSetting("bluetoothInput2"))
            if (getSetting("bluetoothInput3") != "") putSetting("bluetoothInputDown", getSetting("bluetoothInput3"))
            if (getSetting("bluetoothInput4") != "") {
                putSetting("bluetoothInputRight", getSetting("bluetoothInput4"))
                putSetting("bluetoothInputSpace", getSetting("bluetoothInput4"))
            }
            if (getSetting("bluetoothInput5") != "") putSetting("bluetoothInputEnter", getSetting("bluetoothInput5"))
            // Resets the order to the default whenever it does not hold exactly five entries.
            if (FormatHelper.split(getSetting("sendMidiOrder"), ",").size != 5) putSetting("sendMidiOrder", "1,4,2,3,5")
            putSetting("allowDiacritics", "1")

            putSetting("version", "3.0.10")
            commitEdits()
        }
        if (!FormatHelper.isVersionAtLeast(version, "3.1")) {
            // Accounts whose numeric id is below 22832 keep the older volume behaviour.
            if (FormatHelper.parseLeadingInt(accountId) < 22832) {
                putSetting("useOldVolumes", "1")
            }
            // With no current user, this returns before version 3.1 is recorded, and every later
            // step is skipped. The final removal and commit are skipped too.
            val user = currentUser ?: return
            if (FormatHelper.isTruthy(getDatabase().getRecordField(BandDataStore.Table.users, user, "admin"))) {
                val ids = getVisibleProjectIds(user, false)
                for (id in ids) {
                    val setListKey = "recentSetLists" + id
                    val smartListKey = "recentSmartLists" + id
                    if (getSetting(setListKey) != "") {
                        for (setListId in FormatHelper.split(getSetting(setListKey), ",")) {
                            getDatabase().writeField(BandDataStore.Table.setLists, setListId, "titleShortcut", "1")
                        }
                    }
                    if (getSetting(smartListKey) != "") {
                        for (smartListId in FormatHelper.split(getSetting(smartListKey), ",")) {
                            getDatabase().writeField(BandDataStore.Table.smartLists, smartListId, "titleShortcut", "1")
                        }
                    }
                }
            }
            putSetting("menuShortcutsChecklists", "1")
            removePreference("testNewInterface")
            removePreference("useOldInterface")
            putSetting("version", "3.1")
            commitEdits()
        }
        if (!FormatHelper.isVersionAtLeast(version, "3.1.18")) {
            putSetting("externalDisplayContent", "1")
            putSetting("externalDisplayPagination", "1")
            putSetting("externalDisplayPlaceholder", "1")

            putSetting("version", "3.1.18")
            commitEdits()
        }
        if (!FormatHelper.isVersionAtLeast(version, "3.2")) {
            removePreference("useOldFullScreenToggle")

            putSetting("version", "3.2")
            commitEdits()
        }
        if (!FormatHelper.isVersionAtLeast(version, "3.3")) {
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
        if (!FormatHelper.isVersionAtLeast(version, "3.3.2")) {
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
        if (!FormatHelper.isVersionAtLeast(version, "3.3.3")) {
            if (!mainView.isSplitMode()) {
                putSetting("menuShortcutsColors", "1")
            }

            putSetting("version", "3.3.3")
            commitEdits()
        }
        if (!FormatHelper.isVersionAtLeast(version, "3.3.4")) {
            if (Build.VERSION.SDK_INT == 23 && Build.MODEL.contains("Lenovo")) {
                putSetting("disableRecordingSpeed", "1")
            }

            putSetting("version", "3.3.4")
            commitEdits()
        }
        removePreference("warnedFullScreenDeprecated")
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
                    if (setNameId != "" && FormatHelper.isTruthy(getDatabase().getRecordField(BandDataStore.Table.setNames, setNameId, "excludeDuration"))) {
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
        val projectIdList = FormatHelper.split(projectIds, ",")
        val userIdList = FormatHelper.split(userIds, ",")
        val channels = arrayListOf<Int>()
        for (id in getDatabase().listIds(BandDataStore.Table.midiDevices, "name", false, false)) {
            if (exceptId != null && exceptId == id) continue
            val device = getDatabase().getRecord(BandDataStore.Table.midiDevices, id) ?: continue
            if (port != null && device["port"] != port) continue
            if (FormatHelper.isTruthy(device["active"])) {
                val channel = FormatHelper.parseLeadingInt(device["channel"]) - 1
                if (channel < 0 || channel > 15) continue
                val deviceProjectIds = FormatHelper.split(device["projects"], ",")
                if (!projectIdList.isEmpty()) {
                    if (!hasCommonElement(deviceProjectIds, projectIdList)) continue
                }
                val deviceUserIds = FormatHelper.split(device["users"], ",")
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
    fun updateFileProjects(fileIds: String, fileTable: BandDataStore.Table, parentTable: BandDataStore.Table) {
        val ids = FormatHelper.split(fileIds, ",")
        val folderList = getDatabase().getTableData(parentTable)
        for (id in ids) {
            if (id == "" || id == "0") {
                continue
            }
            val projectIds = arrayListOf<String>()
            for (parentId in folderList.keys) {
                val folder = folderList[parentId] ?: continue
                val folderFileIds = FormatHelper.split(folder[fileTable.toString()], ",")
                if (folderFileIds.contains(id)) {
                    if (folder["parent"].isNullOrEmpty()) {
                        projectIds.addAll(FormatHelper.split(folder["projects"], ","))
                    } else {
                        val parentFolder = folderList[folder["parent"]] ?: continue
                        projectIds.addAll(FormatHelper.split(parentFolder["projects"], ","))
                    }
                }
            }
            getDatabase().writeField(fileTable, id, "projects", FormatHelper.join2(ListHelper.clean(projectIds), ","))
        }
    }

    fun findTagsForProjects(projectIds: String?): ArrayList<String> {
        val projects = FormatHelper.split(projectIds, ",")
        val tagIds = arrayListOf<String>()
        for (tagId in getDatabase().listIds(BandDataStore.Table.tags, "sortOrder", false, false)) {
            val tag = getDatabase().getRecord(BandDataStore.Table.tags, tagId) ?: continue
            if (FormatHelper.isTruthy(tag["active"])) {
                // With no projects given, every active tag is returned.
                if (projects.size == 0) {
                    tagIds.add(tagId)
                } else {
                    val tagProjects = FormatHelper.split(tag["projects"], ",")
                    if (hasCommonElement(tagProjects, projects)) {
                        tagIds.add(tagId)
                    }
                }
            }
        }
        return tagIds
    }

    fun refreshOnMainThread(refreshLyrics: Boolean, showLatest: Boolean) {
        runOnActivityThread(mainView) { updateLyricsFragment(refreshLyrics, showLatest) }
    }

    fun updateNotifications() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val accountIds = getVisibleProjectIds(currentUser, true)
        for (accountId in accountIds) {
            // The numeric account id doubles as the notification id, so each account has at most
            // one notification, and a zero count cancels it.
            val id = FormatHelper.parseLeadingInt(accountId)

            val count = countNotifications(true, accountId)
            if (count > 0) {
                val accountName = getDatabase().getRecordField(BandDataStore.Table.projects, accountId, "name")
                val builder = Notification.Builder(this)
                builder.setSmallIcon(2131100016)
                builder.setLargeIcon(BitmapFactory.decodeResource(this@App.resources, R.drawable.icon))
                builder.setContentTitle(accountName)
                builder.setContentText(String.format("%d " + getString(R.string.NOTIFICATIONS), count))
                val myIntent = Intent(this@App, MainView::class.java)
                myIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                myIntent.action = Intent.ACTION_VIEW
                myIntent.data = Uri.parse("bandhelper://notifications/" + accountId)
                builder.setContentIntent(PendingIntent.getActivity(this@App, 0, myIntent, 0))
                manager.notify(id, builder.build())
            } else {
                manager.cancel(id)
            }
        }
    }
}
