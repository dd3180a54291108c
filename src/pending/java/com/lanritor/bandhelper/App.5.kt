package com.lanritor.bandhelper

import android.annotation.TargetApi
import android.app.Activity
import android.app.backup.BackupManager
import android.content.ServiceConnection
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.media.midi.MidiReceiver
import android.os.Build
import android.support.multidex.MultiDexApplication
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar
import app.base.ImportPickerFragment
import app.popups.ActionEditorPopup
import app.screens.ActionEditScreen
import app.screens.ActionsFragment
import app.screens.ChecklistEditFragment
import app.screens.ChecklistsFragment2
import app.screens.EventEditor
import app.screens.EventsFragment
import app.screens.MainMenuFragment
import app.screens.MainScreen
import app.screens.MidiScreen
import app.screens.NotificationsFragment
import app.util.DisplayUtils
import app.util.StringUtils
import app.util.SyncManager
import com.lanritor.bandhelper.helpers.Database
import com.lanritor.bandhelper.helpers.VirtualMidiService
import com.lanritor.bandhelper.superclasses.MainView
import de.humatic.nmj.NMJConfig
import de.humatic.nmj.NMJSystemListener
import de.humatic.nmj.NetworkMidiInput
import de.humatic.nmj.NetworkMidiListener
import de.humatic.nmj.NetworkMidiOutput
import io.flic.lib.f_2
import java.io.File
import java.util.HashMap
import java.util.Locale
import java.util.Random

class App : MultiDexApplication(), NetworkMidiListener, NMJSystemListener, ServiceConnection {
	private var pendingCount = 0
	private var progressBar: ProgressBar? = null
	private var restoreAppBar = false
	private var contentView: ViewGroup? = null
	private var toggleMode = 0
	private var nfExtra: Runnable? = null
	private var retryCount = 0
	private var activeTab = 0
	lateinit var keyLabels: List<String>
	private var lastTab = 0
	lateinit var noteLabels: List<String>
	private var firstVisibleRow = 0
	lateinit var scaleLabels: List<String>
	private var lastVisibleRow = 0
	lateinit var sectionLabels: List<String>
	private var backgroundDrawable: BitmapDrawable? = null
	private var selectedRow = 0
	lateinit var regularFont: Typeface
	lateinit var boldFont: Typeface
	private var midiEnabled = false
	lateinit var backupManager: BackupManager
	lateinit var mainView: MainView
	private var virtualMidiService: VirtualMidiService? = null
	private var colorVolume = 0
	private var midiScreen: MidiScreen? = null
	lateinit var mainFragment: ImportPickerFragment
	private var digitalVelocity = 0
	private var flicManagerValue: f_2? = null
	private var mainScreenValue: MainScreen? = null
	private var midiConfigValue: ActionEditorPopup? = null
	var isLoaded = false
		private set
	private var loadCount = 0
	private var cachedPlayer: ImportPickerFragment? = null
	private var currentId = ""
	private var currentPage = ""
	private var currentFilter = ""
	private var greenColor = -8730301
	private var redColor = -2878374
	private var midiInputs: ArrayList<NetworkMidiInput> = ArrayList()
	private var midiOutputs: ArrayList<NetworkMidiOutput> = ArrayList()
	private var parsedRecords: ArrayList<HashMap<String, Any>> = ArrayList()
	private var recentIds: ArrayList<String> = ArrayList()
	private var importItemsValue: ArrayList<String> = ArrayList()

	@TargetApi(23)
	inner class MidiPortReceiver(val portName: String?) : MidiReceiver() {
		override fun onSend(data: ByteArray, offset: Int, count: Int, timestamp: Long) {
			// Copied before posting because the receiver may reuse the buffer once onSend returns;
			// the runnable runs later on the activity thread, so it must own its bytes.
			val thisData = data.copyOfRange(offset, offset + count)
			runOnActivityThread(mainView, Runnable { processMidiInput(portName ?: "", thisData, timestamp) })
		}
	}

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
		val accounts = StringUtils.split(accountsRaw, ",")
		// The list is only rewritten when the id was in it, so an unknown id writes no prefs
		// change.
		if (accounts.contains(id)) {
			accounts.remove(id)
			val rejoined = StringUtils.join(accounts, ",")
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
		val userProjectIds = StringUtils.split(database.getField(Database.Table.users, accountId, "projects"), ",")
		val allProjectIds = database.listIds(Database.Table.projects, "sortOrder", false, false)
		val visibleIds = ArrayList<String>()
		for (projectId in allProjectIds) {
			// Skip projects the user doesn't belong to (unless viewing as "0")
			if (accountId != "0" && projectId !in userProjectIds) continue
			// Skip inactive projects if only active ones are requested
			if (activeOnly && !StringUtils.isTrue(database
							.getField(Database.Table.projects, projectId, "active"))) continue
			visibleIds.add(projectId)
		}
		return visibleIds
	}

	fun resetProgress() {
		DisplayUtils.hideView(progressBar)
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
		val fileTables = listOf(Database.Table.documents, Database.Table.recordings)
		// Get the file storage directory
		val downloadDir = "${getSetting("fileDownloadDirectory")}${File.separator}"
		for (table in fileTables) {
			// Iterate over each file and delete it from the disk
			val records = database.getTableData(table)
			for (id in records.keys) {
				// Get filename for storage on disk
				val fileName = database.getField(table, id, "name")
				val suffix = database.getField(table, id, "format")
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

	fun joinWithComma(items: ArrayList<String>): String {
		return StringUtils.join(items, ",")
	}

	/**
	 * Sends MIDI data without spacing between the bytes
	 */
	fun sendMidiValues(bytes: ArrayList<Int>?, portName: String?) {
		sendMidiData(bytes, portName, 0)
	}

	lateinit var chordBracketChars: List<String>

	fun deleteOrphanedFiles(fileIds: String, fileTable: Database.Table,
	                        parentTable: Database.Table, idException: String?) {

		// Loop over each id in the given string
		val ids = StringUtils.split(fileIds, ",")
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
				val recordFileIds = StringUtils.split(parentRecord[fileTable.toString()] as String?, ",")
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
				val diskName = "${database.getField(fileTable, id, "name")} - $id." +
						database.getField(fileTable, id, "format")
				val documentFile = File(downloadDir + diskName)
				if (documentFile.exists()) documentFile.delete()

				// Remove from database
				database.clearRecord(fileTable, id)
			}
		}
	}

	lateinit var bracketedChordsLabels: List<String>

	val midiState: ActionEditorPopup?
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
			for (output in midiOutputs) {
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

		getUtilityToolbar().onMidiSent()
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

	val activeFlicManager: f_2?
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
			val table = database.getPageTable(page)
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
					if (mainView.isSplitMode) {
						val ff = ActionsFragment()
						showFragment(mainView, ff)
					}

					val afragment = ActionEditScreen()
					afragment.setItemId(id)
					if (mainView.isSplitMode) {
						mainView.setDetailController(afragment)
					} else {
						showFragment(mainView, afragment)
					}
				}
				"event" -> {
					if (mainView.isSplitMode) {
						val f = EventsFragment()
						showFragment(mainView, f)
					}

					val efragment = EventEditor()
					efragment.setItemId(id)
					if (mainView.isSplitMode) {
						mainView.setDetailController(efragment)
					} else {
						showFragment(mainView, efragment)
					}
				}
				"checklist" -> {
					if (mainView.isSplitMode) {
						val f = ChecklistsFragment2()
						showFragment(mainView, f)
					}

					val efragment2 = ChecklistEditFragment()
					efragment2.setChecklistId(id)
					efragment2.setEventId("")
					if (mainView.isSplitMode) {
						mainView.setDetailController(efragment2)
					} else {
						showFragment(mainView, efragment2)
					}
				}
				"notifications" -> {
					// Stored before the menu is shown so the notifications view can pick up the
					// item.
					currentId = id
					if (mainView.isSplitMode) {
						val f = MainMenuFragment()
						showFragment(mainView, f, true)
						mainView.showDefaultDetail()
					}
					val f = NotificationsFragment()
					if (mainView.isSplitMode) {
						this.getUtilityToolbar().showNotifications()
					} else {
						showFragment(mainView, f)
					}
				}
			}
		}
	}

	lateinit var tuningLabels: List<String>

	lateinit var sync: SyncManager

	fun keepScreenOn(activity: Activity?) {
		if (activity != null && activity.window != null) {
			activity.window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
		}
	}

	val uiScale: Int
		get() = digitalVelocity

	fun getCurrentFragment(): ImportPickerFragment? {
		return cachedPlayer
	}
}
