package com.lanritor.bandhelper

import android.annotation.TargetApi
import android.app.Activity
import android.app.PendingIntent
import android.app.backup.BackupManager
import android.content.Context
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.Typeface
import android.media.AudioManager
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiReceiver
import android.os.Build
import android.os.Bundle
import android.support.multidex.MultiDexApplication
import android.util.Log
import android.widget.Toast

import chardet.EncodingDetector

import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.helpers.UtilityToolbar
import com.lanritor.bandhelper.helpers.VirtualMidiService
import com.lanritor.bandhelper.superclasses.MainView
import common.Utils
import de.humatic.nmj.NMJSystemListener
import de.humatic.nmj.NetworkMidiListener

import flic2.Flic2Manager
import flic2.FlicButton
import flic2.FlicButtonListener

import fragments.AlertDialogFragment
import fragments.BaseFragment

import io.flic.lib.FlicAppNotInstalledException
import io.flic.lib.FlicManager

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.text.NumberFormat

class App : MultiDexApplication(), NetworkMidiListener, NMJSystemListener, ServiceConnection {

    companion object {
        lateinit var instance: App
        lateinit var appContext: Context
    }

    lateinit var drumLabels: List<String>
    lateinit var bassLabels: List<String>
    lateinit var emailFormatLabels: List<String>
    lateinit var lyricsSpacingLabels: List<String>
    lateinit var mediaMappingLabels: List<String>
    lateinit var printSizeUSLabels: List<String>
    lateinit var printSizeUKLabels: List<String>
    lateinit var controlLabels: List<String>
    lateinit var bracketedChordsLabels: List<String>
    lateinit var chordLabels: List<String>
    lateinit var bankLabels: List<String>
    lateinit var typeface: Typeface
    lateinit var prefs: SharedPreferences
    lateinit var backups: BackupManager
    lateinit var mainView: MainView
    lateinit var currentFragment: BaseFragment
    lateinit var previousFragment: BaseFragment
    lateinit var utilityToolbar: UtilityToolbar
    lateinit var numberFormatter: NumberFormat

    private var lastFontScale = 0
    private var flicInitialized = false
    var pendingIntent: PendingIntent? = null
        private set
    var chordDiagramSpacing = 0
        private set
    var chordDiagramSpacingPortrait = 0
        private set
    var chordDiagramSpacingLandscape = 0
        private set
    private var screenWidth = 0
    private var screenHeight = 0
    private var screenDensity = 0
    private var virtualMidiBound = false
    private var virtualMidiService: VirtualMidiService? = null
    var actionListener: ActionListener? = null
    var secondaryActionListener: ActionListener? = null
    private var flicManager: FlicManager? = null
    private var flic2Manager: Flic2Manager? = null
    private var settings: SharedPreferences? = null
    private var settingsEditor: SharedPreferences.Editor? = null
    var fontScale = 0
        private set
    var minFontScale = 0
        private set
    var maxFontScale = 0
        private set
    private var name = "BandHelper"
    private var platform = "Android"
    private var distributor = Distributor.google
    private var project = ""
    private var user = ""
    private var blueColor = -12604939
    var redColor = -2878374
        private set
    var purpleColor = -10394894
        private set
    private var grayColor = -8355712
    private var debugLog = ArrayList<String>()
    private var console = ArrayList<String>()
    private var midiLog = ArrayList<String>()
    private var statusMessage = ""
    private var statusTitle = ""

    interface ActionListener {
        fun onItemSelected(actions: ArrayList<Int>, sender: String)
        fun onMidiMessage(buttonId: String, message: String): Boolean {
            return false
        }
        fun isMidiChannelUsed(channel: Int): Boolean {
            return false
        }
    }

    @TargetApi(23)
    inner class MidiPortReceiver(val id: String?) : MidiReceiver() {
        override fun onSend(data: ByteArray, offset: Int, count: Int, timestamp: Long) {
            // onSend hands over a window of a shared buffer; bytes offset..offset+count are copied
            // so the UI-thread handler sees a stable array after this call returns. Example:
            // offset 2, count 3 copies indices 2, 3 and 4.
            val bytes = data.copyOfRange(offset, count + offset)
            // MIDI callbacks arrive off the main thread, so handling is posted to the main view's
            // UI thread. A null port id is passed on as an empty string.
            runOnUiThread(mainView, Runnable { handleMidiMessage(id ?: "", bytes, timestamp) })
        }
    }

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
            if (type == MidiDeviceInfo.PortInfo.TYPE_OUTPUT) updateMidiPort(true, portName)
            if (type == MidiDeviceInfo.PortInfo.TYPE_INPUT) updateMidiPort(false, portName)
        }
    }

    fun clearDebugLog() {
        debugLog.clear()
        updateDebugLog(false, true)
    }

    fun getStorageDirectory(): String {
        val folder: String
        if (Build.VERSION.SDK_INT > 19) {
            // With removable storage chosen, the last of getExternalFilesDirs is used, which is
            // normally the secondary volume. Otherwise the first, primary entry is used.
            folder = if (Utils.isTrue(getSetting("useRemovableStorage")))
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
            val editor = prefs.edit()
            editor.remove("test_new_interface")
            editor.apply()
        } else if (userSettingNames.contains(key)) {
            // User-level settings live in the users table. With no current user there is no record
            // to change, so the call does nothing.
            if (user == "") return
            database.deleteRecordField(BandDataStore.TableName.users, user, key)
        } else {
            val prefsFile = settings ?: return
            // Removals go into one shared editor that is held in settingsEditor and not applied
            // here. They only take effect when that editor is committed elsewhere.
            val editor = settingsEditor ?: prefsFile.edit()
            editor.remove(key)
            settingsEditor = editor
        }
    }

    fun clearConsole() {
        console.clear()
        updateConsole(false, true)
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
        for (id in database.getRecords(layouts).keys) {
            val projects = Utils.explode(database.getRecordField(layouts, id, "projects"), ",")
            val users = Utils.explode(database.getRecordField(layouts, id, "users"), ",")
            // Only layouts for the current project are touched, and only if they are shared (no
            // users listed) or include the current user.
            if (projects.contains(project) && (users.contains(user) || users.isEmpty())) {
                val oldName = database.getRecordField(layouts, id, "name")
                // The portrait suffix is removed first, so portrait and landscape variants of a
                // legacy name map to the same new name.
                var newName = oldName.replace(" - " + getString(R.string.ORIENTATION_PORTRAIT), "")
                val oldSortOrder = Utils.toInt(database.getRecordField(layouts, id, "sortOrder"))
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
        saveChanges(true, true)
    }

    fun updateAudioFocus() {
        val manager = getSystemService("audio") as AudioManager
        if (!Utils.isTrue(getSetting("shareAudio"))) {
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
        setSetting("helpTipsShown", "")
        updateHelpTips()
    }

    fun connectFlic2Button() {
        // Without a manager there is nothing to scan with, so setup is started instead and the
        // caller has to connect again later.
        if (flic2Manager == null) {
            hideProgress()
            setupFlic2()
            return
        }
        // Scanning for Bluetooth LE devices needs location permission. If it is missing, the
        // permission request is shown and the scan is skipped.
        if (!mainView.checkPermission("android.permission.ACCESS_FINE_LOCATION", R.id.permissionsLocation)) {
            hideProgress()
            return
        }
        Toast.makeText(this, getString(R.string.CONNECT_FLIC_2_BUTTON_HINT), Toast.LENGTH_LONG).show()
        flic2Manager?.startScan(object : FlicButtonListener {
            override fun onComplete(result: Int, subCode: Int, button: FlicButton) {
                hideProgress()
                // Result 0 means a new button was paired. The list is saved right away so the
                // pairing survives a restart.
                if (result == 0) {
                    addFlicButtons(arrayListOf(button))
                    saveFlicButtons()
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
                        val dialog = AlertDialogFragment()
                        val bundle = Bundle()
                        bundle.putString("title", "")
                        bundle.putString("message", message)
                        bundle.putString("button1Text", getString(R.string.BUTTON_OK))
                        dialog.arguments = bundle
                        val fragmentManager = currentFragment.fragmentManager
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
        val key = getLayoutKey()
        // This toggles between the layout keys. A portrait key loses "Portrait", and any other key
        // has "Portrait" put before the project name. For example, project "P1" turns "...P1" into
        // "...PortraitP1".
        return if (key.contains("Portrait")) {
            key.replace("Portrait", "")
        } else {
            key.replace(project, "Portrait$project")
        }
    }

    fun getActiveUsers(projects: String?): ArrayList<String> {
        if (projects == null) return ArrayList()
        val projectList = Utils.explode(projects, ",")
        val activeUsers = ArrayList<String>()
        val records = database.getRecords(BandDataStore.TableName.users)
        for (id in records.keys) {
            val record = records[id] ?: continue
            val username = record["username"] as CharSequence?
            if (!username.isNullOrEmpty()) {
                if (Utils.isTrue(record["active"] as String?)
                    && containsAny(Utils.explode(record["projects"] as String?, ","), projectList)) {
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
}
