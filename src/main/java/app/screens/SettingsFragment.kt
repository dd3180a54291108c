/*
 * Builds and saves one group of account settings, chosen by `section`: general, appearance,
 * audio_midi, tempo_pitch, remoteControl, sync or deviceLinking. `loadData` reads every row's
 * value from `App.instance` settings, and `resetEditor` validates the account fields, sets up new
 * accounts through the sync manager and writes the edited values back. Popups and confirm dialogs
 * report back through `onActivityResult`, which matches request codes made with `toUnsignedShort`.
 * While the sync section is visible and a sync runs, `schedulePendingSync` posts `pendingSync`,
 * which calls `retryRefresh` every 500 ms to save and reload until the state returns to idle.
 * `onFieldChanged` marks the form dirty and enables or locks dependent switches.
 */
package app.screens

import app.util.HistoryItem
import app.util.PeerLinker
import app.util.SyncManager
import app.util.TextHelper
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import app.table.ItemEditFragment
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore
import java.util.Locale
import android.os.Build
import android.os.Debug
import android.os.Vibrator
import android.view.MenuItem
import app.table.SectionData
import app.util.DefaultValueMap
import app.util.utils
import com.lanritor.bandhelper.ColorTheme
import com.lanritor.bandhelper.EditAccess
import com.lanritor.bandhelper.helpers.ConnectionState
import com.lanritor.bandhelper.superclasses.ListItem
import kotlin.math.roundToInt
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import app.base.InputDialogFragment
import android.content.Intent
import app.util.ViewUtils
import com.lanritor.bandhelper.helpers.BandDataStore.TableName
import com.lanritor.bandhelper.helpers.LinkMode

/**
 * Settings screen that builds one group of setting rows, chosen by section. It also listens
 * for sync and device-linking events.
 */
class SettingsFragment: ItemEditFragment(), SyncManager.SyncListener,
    PeerLinker.LinkingListener {

    /**
     * Key that picks which rows `loadData` builds and which values `resetEditor` saves; most
     * methods compare it with the seven known section strings. Being `lateinit`, it must be
     * assigned before the view or menu is created, or the first read throws.
     */
    lateinit var section: String
    /**
     * Picker title for an existing item, used by `onPickerHidden`; `resetEditor` overwrites it
     * with the general-settings string in split view. The local `sectionName` inside `loadData` is
     * a separate variable that holds a progress fraction.
     */
    lateinit var sectionName: String
    private var statusText = ""
    /**
     * One of the conditions for showing and saving the devSite switch. `loadData` and
     * `resetEditor` test the same combined expression, so the row and its save stay in step only
     * while both tests match.
     */
    private var debugMode: Boolean = false

    // Deletes the item, returns to the top level and reloads the accounts list after a brief delay
    fun deleteAndReturn() {
        // Calls the base class's delete, not this class's own `deleteItem` override, which deletes
        // the account and starts the background chain that eventually leads back here.
        super.deleteItem()

        App.instance.popFragments(activity, -1, true)

        // Deferred by 500 ms on the shared timer handler, so the first fragment on the stack is
        // read when the runnable fires, after the pop above has taken effect.
        val runnable = Runnable {
            refreshFirstAccount()
        }

        App.instance.timerHandler.postDelayed(runnable, 500)
    }

    // Saves changed auto-download preferences and starts a sync
    fun saveAutoDownloadSettings(s: String) {
        // The stored flag is parsed with `isTruthy` so it can be compared with the switch state;
        // the setting is written and committed only when the two differ.
        var prevAutoDownload = TextHelper.isTruthy(App.instance.getSetting("autoDownload"))
        var autoDownload = isSwitchChecked("autoDownload")

        if (autoDownload != prevAutoDownload) {
            App.instance.putSetting("autoDownload", getSwitchString("autoDownload"))
            App.instance.commitEdits()
        }

        // The stored text and the picker value are compared as doubles. For example, a stored
        // "2.400000" parses to 2.4, so leaving the picker at 2.4 skips the write.
        var prevAutoDownloadSizeLimit = TextHelper.parseLeadingDouble(
            App.instance.getSetting("autoDownloadSizeLimit"))
        var autoDownloadSizeLimit = getDoubleValue("autoDownloadSizeLimit")

        if (autoDownloadSizeLimit != prevAutoDownloadSizeLimit) {
            // `Locale.US` keeps a period as the decimal separator in the stored text, so 2.4 is
            // written as "2.400000", in the same format as the "%f" writes in `resetEditor`.
            val sIndex = String.format(Locale.US, "%f", getDoubleValue("autoDownloadSizeLimit"))
            App.instance.putSetting("autoDownloadSizeLimit", sIndex)
            App.instance.commitEdits()
        }

        // Sync is started before `schedulePendingSync`, so the state is already non-idle when that
        // method checks it and the polling chain begins.
        App.instance.sync.startSync(App.instance.accountId, this)

        schedulePendingSync()
    }

    /**
     * The qualified super call picks the `SyncListener` interface's own body for this callback.
     */
    override fun onItemsReceived(items: ArrayList<HistoryItem>) {
        super<SyncManager.SyncListener>.onItemsReceived(items)
    }

    override fun onPickerHidden() {
        var pickerTitle: String

        // New accounts show the fixed new-account title; existing items need `sectionName` to be
        // set, since reading an unset `lateinit` property throws.
        if (isNew) {
            pickerTitle = context.getString(R.string.NEW_ACCOUNT)
        } else {
            pickerTitle = sectionName
        }

        setPickerTitle(pickerTitle)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The popup menu is inflated before the base call so that the base class's items are added
        // after it.
        if (section == "sync") {
            inflater.inflate(R.menu.popup, menu)
        }

        super.onCreateOptionsMenu(menu, inflater)

        // Save and cancel are hidden only after the base call has added them; this relies on both
        // items being present in the menu at this point.
        if (section == "sync") {
            menu.findItem(R.id.save_button).isVisible = false
            menu.findItem(R.id.cancel_button).isVisible = false
        }
    }

    override fun onPickerStopped() {
        // Stopping the picker also ends sync polling. In the sync section, `cancelPendingSync`
        // saves and reloads the table even when nothing was pending.
        super.onPickerStopped()

        cancelPendingSync()
    }

    // Label for the sync button: the number of history changes to upload, or a plain check
    fun syncNowText(): String {
        // For an editable existing account, the label counts the rows in the history table. With 3
        // rows, the text is `SYNC_NOW_UPLOAD` formatted with 3, and with 0 rows it is
        // `SYNC_NOW_CHECK`. Read-only or new items get an empty label. The count is queried twice,
        // once for the test and once for the text.
        val text: String

        if (!readOnly && !isNew) {
            if (App.instance.database.countRows(BandDataStore.TableName.history) > 0) {
                text = String.format(context.getString(R.string.SYNC_NOW_UPLOAD),
                    App.instance.database.countRows(BandDataStore.TableName.history))
            } else {
                text = context.getString(R.string.SYNC_NOW_CHECK)
            }
        } else {
            text = ""
        }

        return text
    }

    /** True while a sync runs; storage, rollback and personal-sync settings wait until it ends. */
    private fun isSyncEnabled() = App.instance.sync.getSyncState() != ConnectionState.idle

    // Cancels any sync in progress and reloads the screen
    fun onSavedAccount(s: String) {
        // Any running sync is cancelled before the reload, so the rebuilt sync section finds an
        // idle state and shows the sync-now row instead of cancel.
        App.instance.sync.cancelSync()

        reload(true)
    }

    // Hands the connect button's field wrapper to the app and starts connecting a Flic 2 button
    fun connectFlic2(s: String) {
        // The progress indicator is shown inside the connect row's field wrapper. The
        // `connectFlic2Button` row must be on screen, because a missing cell gives null, and the
        // cast to `ViewGroup` then fails.
        App.instance.showProgress(findCellView("connectFlic2Button")?.findViewById<View>(R.id.field_wrapper) as ViewGroup, 0, 0.0f)
        App.instance.connectFlic2Button()
    }

    // Starts a sync of the current account and polls it while the sync section is shown
    fun syncNow(s: String?) {
        // Uses the same start-then-poll order as `saveAutoDownloadSettings`; the argument is not
        // read.
        App.instance.sync.startSync(App.instance.accountId, this)
        schedulePendingSync()
    }

    // Starts connecting a Flic button
    fun connectFlicButton(s: String?) {
        App.instance.connectFlicButton()
    }

    // Passes the stop request on to the app
    fun stopScanning(s: String) {
        // Clears the app's progress state through `resetProgress` and makes no other call.
        App.instance.resetProgress()
    }

    /**
     * These helpers take the fragment as an argument because they run later as posted runnables or
     * background work; all of them are private to this class.
     */
    companion object {
        // Deletes the edited account, then finishes on the activity's thread
        private fun startSync(settingsFragment: SettingsFragment) {
            // This runs on a background thread started by `deleteItem`. It deletes the account,
            // then hands `onSyncFinished` to the activity thread, which calls `deleteAndReturn`;
            // that deletes the item, pops fragments and, 500 ms later, reloads the accounts list.
            App.instance.deleteAccount(settingsFragment.itemId)

            val runnable = Runnable {
                onSyncFinished(settingsFragment)
            }

            // `requireActivity` throws `IllegalStateException` if the fragment has been detached
            // by the time the background work reaches this point.
            App.instance.runOnActivityThread(settingsFragment.requireActivity(), runnable)
        }

        // Deletes the item, returns to the top level and refreshes the accounts list
        private fun onSyncFinished(settingsFragment: SettingsFragment) {
            settingsFragment.deleteAndReturn()
        }

        // Reloads the first screen when it is the accounts list
        private fun refreshFirstAccount() {
            // Read when the delayed runnable fires, so it reflects the stack after any pops made
            // in the meantime.
            var firstFragment = App.instance.fragmentStack[0]

            if (firstFragment is AccountsFragment) {
                // Only an `AccountsFragment` at the bottom of the stack is reloaded; any other
                // first screen is left as it is.
                firstFragment.reload(true, true)
            }
        }

        // Removes the files of the current account, then resets and saves on the activity's thread
        private fun startBackup(settingsFragment: SettingsFragment) {
            // This runs in the background after the remove-downloaded-files confirmation has
            // cancelled the sync and cleared the queued download requests; the rest runs on the
            // activity thread.
            App.instance.deleteFilesFor(App.instance.accountId)

            val runnable = Runnable {
                finishBackup()
            }

            App.instance.runOnActivityThread(settingsFragment.requireActivity(), runnable)
        }

        // Resets progress, then saves and syncs
        private fun finishBackup() {
            App.instance.resetProgress()
            // The second argument is true here, the same position where `resetEditor` passes its
            // `skipPersonalizationPicker` flag.
            App.instance.saveAndSync(false, true)
        }

        // Selects the chosen entry in the accounts list and updates the main view while it is showing
        private fun saveAccountName(accountsFragment: AccountsFragment, s: String) {
            // `s` is the edited item's id, or "" when it has none, posted from `resetEditor` with
            // a 1000 ms delay in split view.
            accountsFragment.select(s)

        }

        // Pops fragments only when more than one is on the stack
        private fun showAccountsIfMultiple(settingsFragment: SettingsFragment) {
            // With one fragment or none on the stack, nothing is popped; otherwise `popFragments`
            // is called with 1.
            if (App.instance.fragmentStack.size > 1) {
                App.instance.popFragments(settingsFragment.activity, 1, true)
            }
        }

        // Runs the pending action again after the given delay while the view still exists
        private fun retryRefresh(settingsFragment: SettingsFragment, time: Int) {
            // A null view means the screen is gone; the chain then stops, because nothing reposts.
            if (settingsFragment.view != null) {
                // If a sync is still running, this saves and reloads. If the state is idle,
                // `cancelPendingSync` sets `pendingSync` to null, so the `let` below finds nothing
                // and polling ends. For example, if a sync ends 1.2 s after the first post, ticks
                // run at about 0, 500, 1000 and 1500 ms, and the tick at 1500 ms stops the chain.
                settingsFragment.handleBackPress()

                settingsFragment.pendingSync?.let {
                    App.instance.timerHandler.postDelayed(it, time.toLong())
                }
            }
        }
    }

    private var pendingRunnable: Runnable? = null

    /**
     * Comma-separated preset ids for the send order. `completePicking` loads it from the
     * `sendMidiOrder` setting for audio_midi before reloading the table, `saveMidiOrder` replaces
     * it from the popup, and `resetEditor` writes it back.
     */
    private var midiPresetOrder: String = ""

    /**
     * Builds the rows of the current section as settings-backed `ListItem`s. Each `addSection` is
     * followed by `addCell(getSectionCount(), item)`, which is read after that `addSection`, so
     * rows go with the section added last before them. A `section` value outside the seven handled
     * keys builds no rows.
     */
    override fun loadData() {
        var utils: TextHelper.Helpers = TextHelper.Helpers
        var portNameValues: MutableMap<String, MutableMap<String, String>> = HashMap()
        var portChannelValues: MutableMap<String, MutableMap<String, String>> = HashMap()
        // Port and channel option maps are built only for the two sections that show MIDI pickers;
        // the other sections leave them empty.
        var isAudioSection: Boolean = (this.section == "tempo_pitch")
        var isRemoteControlSection: Boolean = (this.section == "remoteControl")
        var linkingText: String = ""
        var selectedMidiPort: String = ""
        var lastPortValue: MutableMap<String, String>
        var cancelValue: Boolean
        if (isAudioSection || isRemoteControlSection) {
            cancelValue = isAudioSection
            // The device list query passes 2 for tempo_pitch and 1 for remoteControl. Each device
            // name becomes both the map key and the displayed name, with sortOrder "1".
            for (portName in App.instance.listMidiDeviceNames(if (cancelValue) 2 else 1)) {
                var portValue: MutableMap<String, String> = DefaultValueMap()
                portValue.put("name", portName)
                portValue.put("sortOrder", "1")
                portNameValues.put(portName, portValue)
            }
            // Each section keeps its own saved port: tempoSendMidiPort for tempo_pitch and
            // midiInputPort for remoteControl.
            var savedMidiPort: String = App.instance.getSetting(if (isAudioSection) "tempoSendMidiPort" else "midiInputPort")
            // A saved port that no listed device has, such as an unplugged one, is added so it
            // stays selectable. An empty saved port adds nothing here.
            if (((savedMidiPort != "") && !portNameValues.keys.contains(savedMidiPort))) {
                lastPortValue = DefaultValueMap()
                lastPortValue.put("name", savedMidiPort)
                lastPortValue.put("sortOrder", "1")
                portNameValues.put(savedMidiPort, lastPortValue)
            }
            // The saved value is preselected, and it matches an option even when that device is
            // not listed now.
            selectedMidiPort = savedMidiPort
            // The "All" option is keyed by "" with an empty sortOrder, so choosing it stores ""
            // and an empty saved port preselects it.
            lastPortValue = DefaultValueMap()
            lastPortValue.put("name", this.context.getString(R.string.ALL))
            lastPortValue.put("sortOrder", "")
            portNameValues.put("", lastPortValue)
            // MIDI channel choices 1 to 16
            var channel: Int = 1
            // This is a do-while loop. `isSelectedPort` takes the current number before `channel`
            // is incremented, so the keys run from "1" to "16". After the entry for 16 is added,
            // `channel` becomes 17 and the loop ends. Each display name is the `CHANNEL` string
            // followed by the number.
            do {
                var isSelectedPort: Int = channel
                channel += 1
                var channelString: String = isSelectedPort.toString()
                var isCurrentPortName: String = String.format("%s %d", this.context.getString(R.string.CHANNEL), isSelectedPort)
                lastPortValue = DefaultValueMap()
                lastPortValue.put("name", isCurrentPortName)
                lastPortValue.put("sortOrder", channelString)
                portChannelValues.put(channelString, lastPortValue)
            } while (channel <= 16);
            // Only remoteControl gets an "All" channel keyed by ""; the tempo_pitch channel picker
            // offers only the 16 numbered channels.
            if (this.section == "remoteControl") {
                lastPortValue = DefaultValueMap()
                lastPortValue.put("name", this.context.getString(R.string.ALL))
                lastPortValue.put("sortOrder", "")
                portChannelValues.put("", lastPortValue)
            }
        }
        var value: String
        var detailText: String
        var item: ListItem
        // This local shadows the `sectionName` property. Here it holds a progress fraction string
        // for the sync status rows, so assigning it leaves the picker title unchanged.
        var sectionName: String
        var this_section: SectionData
        var cell: ListItem
        // The sections form one if/else chain, so exactly one section's rows are built per load.
        if ((this.section == "general")) {
            // Only a new account gets the notice section. Its footer joins the two login hints as
            // "first (second)".
            if (this.getNewItem()) {
                this_section = SectionData("notice")
                this_section.setFooter((this.context.getString(R.string.LOGIN_HINT_1) + " (" + this.context.getString(R.string.LOGIN_HINT_2) + ")"))
                this.addSection(this_section)
            }
            this.addSection(SectionData("setup"))
            item = ListItem("accountname")
            item.setItemType(ListItem.ItemType.usernameInput)
            item.setTitle(this.context.getString(R.string.ACCOUNT_NAME))
            item.setValue(App.instance.getSetting("accountname"))
            // The account name, user name and password rows read the stored settings directly.
            // `resetEditor` validates all three and trims them before storing or before setting up
            // a new account.
            this.addCell(this.getSectionCount(), item)
            item = ListItem("username")
            item.setItemType(ListItem.ItemType.usernameInput)
            item.setTitle(this.context.getString(R.string.USER_NAME))
            item.setValue(App.instance.getSetting("username"))
            this.addCell(this.getSectionCount(), item)
            item = ListItem("password")
            item.setItemType(ListItem.ItemType.passwordInput)
            item.setTitle(this.context.getString(R.string.PASSWORD))
            item.setValue(App.instance.getSetting("password"))
            this.addCell(this.getSectionCount(), item)
            // The same expression guards saving devSite in `resetEditor`; both must change
            // together, or the switch would show without being saved, or be saved without showing.
            if ((this.debugMode && (App.instance.isBetaVersion() || Debug.isDebuggerConnected()))) {
                item = ListItem("devSite")
                item.setItemType(ListItem.ItemType.switchInput)
                item.setTitle(this.context.getString(R.string.DEV_SITE))
                item.setValue(App.instance.getSetting("devSite"))
                this.addCell(this.getSectionCount(), item)
            }
            // The download rows in this section appear only for a new account, with fixed defaults
            // instead of stored values: auto download on and a size limit of 0. For existing
            // accounts, the sync section shows these settings from storage.
            if (this.getNewItem()) {
                item = ListItem("autoDownload")
                item.setItemType(ListItem.ItemType.switchInput)
                item.setTitle(this.context.getString(R.string.AUTO_DOWNLOAD))
                item.setValue("1")
                item.setHelpKey("HELP_AUTO_DOWNLOAD")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("autoDownloadSizeLimit")
                item.setItemType(ListItem.ItemType.numberPicker)
                item.setTitle("..." + utils.toLowerCaseLocale(this.context.getString(R.string.SMALLER_THAN)))
                item.setNote(utils.toLowerCaseLocale(this.context.getString(R.string.AUTO_DOWNLOAD_SIZE_LIMIT_NOTE)))
                // The extra 18 dp of row height leaves room for the note text set above.
                item.extraHeight = ViewUtils.dpToPx(this.context, 18)
                // The picker runs from 0 to 20 MB in steps of 0.2, giving 101 possible values.
                item.setMin(0.0)
                item.setMax(20.0)
                item.setStep(0.2)
                item.setSuffix(" MB")
                item.setValue("0")
                item.setEditable(true)
                item.setHelpKey("HELP_AUTO_DOWNLOAD_SIZE_LIMIT")
                this.addCell(this.getSectionCount(), item)
                // The cellular row is built only when `hasConnectedPeersOrCellular` is true, while
                // `resetEditor` saves it only when `isNetworkConnected` is true; the two
                // conditions are checked separately.
                if (App.instance.hasConnectedPeersOrCellular()) {
                    item = ListItem("downloadOverCellular")
                    item.setItemType(ListItem.ItemType.switchInput)
                    item.setTitle(this.context.getString(R.string.DOWNLOAD_OVER_CELLULAR))
                    item.setValue("0")
                    item.setHelpKey("HELP_DOWNLOAD_OVER_CELLULAR")
                    this.addCell(this.getSectionCount(), item)
                }
                // Continue sits in its own section and saves through saveFromCellButton.
                this.addSection(SectionData("continue"))
                item = ListItem("addAccount")
                item.setItemType(ListItem.ItemType.cellButton)
                item.setTitle(this.context.getString(R.string.BUTTON_CONTINUE))
                // The Continue row saves through the base class's `saveFromCellButton`, passing on
                // the value the click supplies.
                item.setOnClick { saveFromCellButton(it) }
                item.setEditable(true)
                this.addCell(this.getSectionCount(), item)
            }
            this.addSection(SectionData("general"))
            if (!this.getNewItem()) {
                // `HashMap(...)` copies the table map, so adding the "Automatic" entry keyed by ""
                // changes only this copy and not the map the database returned.
                var interfaceLanguages: MutableMap<String, MutableMap<String, String>> = HashMap(App.instance.database.getTableData(BandDataStore.TableName.interfaceLanguages))
                var automaticValue: MutableMap<String, String> = DefaultValueMap()
                automaticValue.put("name", this.context.getString(R.string.AUTOMATIC))
                automaticValue.put("sortOrder", "")
                // An empty stored `interfaceLanguage` selects this Automatic entry; when saving,
                // `findKeyForName` maps it back to "".
                interfaceLanguages.put("", automaticValue)
                item = ListItem("interfaceLanguage")
                item.setItemType(ListItem.ItemType.picker)
                item.setTitle(this.context.getString(R.string.INTERFACE_LANGUAGE))
                item.setPickerOptions(interfaceLanguages)
                item.setValue(App.instance.getSetting("interfaceLanguage"))
                item.setEditable(true)
                item.setHelpKey("HELP_INTERFACE_LANGUAGE")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("documentSize")
                item.setItemType(ListItem.ItemType.segmentedButton)
                item.setTitle(this.context.getString(R.string.DOCUMENT_SIZE))
                item.setOptions(App.instance.documentSizeLabels)
                item.setValue(App.instance.getSetting("documentSize"))
                item.setHint(this.context.getString(R.string.DOCUMENT_SIZE_LETTER))
                item.setHelpKey("HELP_DOCUMENT_SIZE")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("germanChordNames")
                item.setItemType(ListItem.ItemType.switchInput)
                item.setTitle(this.context.getString(R.string.GERMAN_CHORD_NAMES))
                item.setValue(App.instance.getSetting("germanChordNames"))
                item.setHelpKey("HELP_GERMAN_CHORD_NAMES")
                this.addCell(this.getSectionCount(), item)
                // The saveAddedSongs row appears only when `editAccess` parses to
                // `EditAccess.all.ordinal`; `resetEditor` saves it under the same test.
                if ((utils.parseLeadingInt(App.instance.getSetting("editAccess")) == EditAccess.all.ordinal)) {
                    item = ListItem("saveAddedSongs")
                    item.setItemType(ListItem.ItemType.switchInput)
                    item.setTitle(this.context.getString(R.string.SAVE_ADDED_SONGS))
                    item.setValue(App.instance.getSetting("saveAddedSongs"))
                    item.setHelpKey("HELP_SAVE_ADDED_SONGS")
                    this.addCell(this.getSectionCount(), item)
                }
                item = ListItem("weekStartDay")
                item.setItemType(ListItem.ItemType.segmentedButton)
                item.setTitle(this.context.getString(R.string.WEEK_START_DAY))
                item.setOptions(App.instance.weekStartDayLabels)
                item.setValue(App.instance.getSetting("weekStartDay"))
                item.setHint(this.context.getString(R.string.DAY_NAME_1))
                item.setHelpKey("HELP_WEEK_START_DAY")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("negativeFormat")
                item.setItemType(ListItem.ItemType.segmentedButton)
                item.setTitle(this.context.getString(R.string.NEGATIVE_FORMAT))
                item.setOptions(App.instance.negativeFormatLabels)
                item.setValue(App.instance.getSetting("negativeFormat"))
                item.setHint(this.context.getString(R.string.DAY_NAME_1))
                item.setHelpKey("HELP_NEGATIVE_FORMAT")
                this.addCell(this.getSectionCount(), item)
                this_section = SectionData("automationAutoScroll")
                this_section.setHeader(this.context.getString(R.string.AUTO_SCROLL))
                this.addSection(this_section)
                item = ListItem("autoScrollCalculation")
                item.setItemType(ListItem.ItemType.segmentedButton)
                item.setTitle(this.context.getString(R.string.AUTO_SCROLL_CALCULATION))
                item.setOptions(App.instance.autoScrollCalculationLabels)
                item.setValue(App.instance.getSetting("autoScrollCalculation"))
                item.setHint("1")
                item.setHelpKey("HELP_AUTO_SCROLL_CALCULATION")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("autoScrollRecalculates")
                item.setItemType(ListItem.ItemType.switchInput)
                item.setTitle(this.context.getString(R.string.AUTO_SCROLL_RECALCULATES))
                item.setValue(App.instance.getSetting("autoScrollRecalculates"))
                item.setHelpKey("HELP_AUTO_SCROLL_RECALCULATES")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("autoScrollList")
                item.setItemType(ListItem.ItemType.switchInput)
                item.setTitle(this.context.getString(R.string.AUTO_SCROLL_LIST))
                item.setValue(App.instance.getSetting("autoScrollList"))
                item.setHelpKey("HELP_AUTO_SCROLL_LIST")
                this.addCell(this.getSectionCount(), item)
                // API 17 is `JELLY_BEAN_MR1`, the same level `resetEditor` checks before saving
                // the external display settings.
                if ((Build.VERSION.SDK_INT >= 17)) {
                    this_section = SectionData("externalDisplay")
                    this_section.setHeader(this.context.getString(R.string.EXTERNAL_DISPLAY))
                    this.addSection(this_section)
                    item = ListItem("externalDisplayContent")
                    item.setItemType(ListItem.ItemType.segmentedButton)
                    item.setTitle(this.context.getString(R.string.EXTERNAL_DISPLAY_CONTENT))
                    item.setOptions(App.instance.externalDisplayContentLabels)
                    item.setValue(App.instance.getSetting("externalDisplayContent"))
                    item.setHint("1")
                    item.setHelpKey("HELP_EXTERNAL_DISPLAY_CONTENT")
                    this.addCell(this.getSectionCount(), item)
                    item = ListItem("externalDisplayFields")
                    item.setItemType(ListItem.ItemType.segmentedButton)
                    item.setTitle(this.context.getString(R.string.FIELDS))
                    item.setOptions(App.instance.externalDisplayFieldsLabels)
                    item.setValue(App.instance.getSetting("externalDisplayFields"))
                    item.setHint("3")
                    item.setHelpKey("HELP_EXTERNAL_DISPLAY_FIELDS")
                    this.addCell(this.getSectionCount(), item)
                    item = ListItem("externalDisplayBracketedChords")
                    item.setItemType(ListItem.ItemType.segmentedButton)
                    item.setTitle(this.context.getString(R.string.BRACKETED_CHORDS))
                    item.setOptions(App.instance.bracketedChordsLabels)
                    item.setValue(App.instance.getSetting("externalDisplayBracketedChords"))
                    item.setHint(this.context.getString(R.string.BRACKETS_ABOVE))
                    item.setHelpKey("HELP_BRACKETED_CHORDS")
                    this.addCell(this.getSectionCount(), item)
                    item = ListItem("externalDisplayPagination")
                    item.setItemType(ListItem.ItemType.segmentedButton)
                    item.setTitle(this.context.getString(R.string.EXTERNAL_DISPLAY_PAGINATION))
                    item.setOptions(App.instance.externalDisplayPaginationLabels)
                    item.setValue(App.instance.getSetting("externalDisplayPagination"))
                    item.setHint("1")
                    item.setHelpKey("HELP_EXTERNAL_DISPLAY_PAGINATION")
                    this.addCell(this.getSectionCount(), item)
                    item = ListItem("externalDisplayRotation")
                    item.setItemType(ListItem.ItemType.segmentedButton)
                    item.setTitle(this.context.getString(R.string.EXTERNAL_DISPLAY_ROTATION))
                    item.setOptions(arrayListOf("0", "90", "180", "270"))
                    // the setting holds degrees, the control shows the segment number
                    item.setValue(((utils.parseLeadingInt(App.instance.getSetting("externalDisplayRotation")) / 90) + 1).toString())
                    item.setHint("1")
                    item.setHelpKey("HELP_EXTERNAL_DISPLAY_ROTATION")
                    this.addCell(this.getSectionCount(), item)
                    item = ListItem("externalDisplayPlaceholder")
                    item.setItemType(ListItem.ItemType.switchInput)
                    item.setTitle(this.context.getString(R.string.EXTERNAL_DISPLAY_PLACEHOLDER))
                    item.setValue(App.instance.getSetting("externalDisplayPlaceholder"))
                    item.setHelpKey("HELP_EXTERNAL_DISPLAY_PLACEHOLDER")
                    this.addCell(this.getSectionCount(), item)
                }
                this_section = SectionData("defaults")
                this_section.setHeader(this.context.getString(R.string.DEFAULTS))
                this.addSection(this_section)
                item = ListItem("documentPosition")
                item.setItemType(ListItem.ItemType.numberPicker)
                item.setTitle(this.context.getString(R.string.DOCUMENT))
                item.setMin(1.0)
                item.setMax(10.0)
                item.setStep(1.0)
                // Positions are stored 0-based and shown 1-based. A stored "0" shows as 1 within
                // the 1 to 10 range, and `resetEditor` subtracts 1 again, clamping at 0.
                item.setValue(((utils.parseLeadingInt(App.instance.getSetting("documentPosition")) + 1).toString()))
                item.setEditable(true)
                item.setHelpKey("HELP_DOCUMENT_POSITION")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("recordingPosition")
                item.setItemType(ListItem.ItemType.numberPicker)
                item.setTitle(this.context.getString(R.string.RECORDING))
                item.setMin(1.0)
                item.setMax(10.0)
                item.setStep(1.0)
                item.setValue(((utils.parseLeadingInt(App.instance.getSetting("recordingPosition")) + 1).toString()))
                item.setEditable(true)
                item.setHelpKey("HELP_RECORDING_POSITION")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("midiPresetPosition")
                item.setItemType(ListItem.ItemType.numberPicker)
                item.setTitle(this.context.getString(R.string.MIDI_PRESET))
                item.setMin(1.0)
                item.setMax(10.0)
                item.setStep(1.0)
                item.setValue(((utils.parseLeadingInt(App.instance.getSetting("midiPresetPosition")) + 1).toString()))
                item.setEditable(true)
                item.setHelpKey("HELP_MIDI_PRESET_POSITION")
                this.addCell(this.getSectionCount(), item)
                // The minutes-and-seconds rows take the stored strings unchanged and are saved
                // back through `getIntegerValue`.
                item = ListItem("timeDuringBreaks")
                item.setItemType(ListItem.ItemType.minutesSecondsPicker)
                item.setTitle(this.context.getString(R.string.TIME_DURING_BREAKS))
                item.setValue(App.instance.getSetting("timeDuringBreaks"))
                item.setEditable(true)
                item.setHelpKey("HELP_TIME_DURING_BREAKS")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("timeDuringPauses")
                item.setItemType(ListItem.ItemType.minutesSecondsPicker)
                item.setTitle(this.context.getString(R.string.TIME_DURING_PAUSES))
                item.setValue(App.instance.getSetting("timeDuringPauses"))
                item.setEditable(true)
                item.setHelpKey("HELP_TIME_DURING_PAUSES")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("timeBetweenSongs")
                item.setItemType(ListItem.ItemType.minutesSecondsPicker)
                item.setTitle(this.context.getString(R.string.TIME_BETWEEN_SONGS))
                item.setValue(App.instance.getSetting("timeBetweenSongs"))
                item.setEditable(true)
                item.setHelpKey("HELP_TIME_BETWEEN_SONGS")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("songDuration")
                item.setItemType(ListItem.ItemType.minutesSecondsPicker)
                item.setTitle(this.context.getString(R.string.SONG_DURATION))
                item.setValue(App.instance.getSetting("songDuration"))
                item.setEditable(true)
                item.setHelpKey("HELP_SONG_DURATION")
                this.addCell(this.getSectionCount(), item)
            }
        } else {
            if ((this.section == "appearance")) {
                this.addSection(SectionData("appearance"))
                item = ListItem("colorTheme")
                item.setItemType(ListItem.ItemType.segmentedButton)
                item.setTitle(this.context.getString(R.string.COLOR_THEME))
                item.setOptions(App.instance.colorThemeLabels)
                item.setValue(App.instance.getSetting("colorTheme"))
                item.setHint(this.context.getString(R.string.COLOR_THEME_DARK))
                item.setHelpKey("HELP_COLOR_THEME")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("invertPDFColors")
                item.setItemType(ListItem.ItemType.switchInput)
                item.setTitle(this.context.getString(R.string.INVERT_PDF_COLORS))
                item.setValue(App.instance.getSetting("invertPDFColors"))
                item.setHelpKey("HELP_INVERT_PDF_COLORS")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("lyricsFont")
                item.setItemType(ListItem.ItemType.picker)
                item.setTitle(this.context.getString(R.string.LYRICS_FONT))
                // The font options come straight from the table without a copy, because no entries
                // are added or removed here.
                item.setPickerOptions(App.instance.database.getTableData(BandDataStore.TableName.lyricsFontLabels))
                item.setValue(App.instance.getSetting("lyricsFont"))
                item.setEditable(true)
                item.setHelpKey("HELP_LYRICS_FONT")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("lyricsSolidBackground")
                item.setItemType(ListItem.ItemType.switchInput)
                item.setTitle(this.context.getString(R.string.LYRICS_SOLID_BACKGROUND))
                item.setValue(App.instance.getSetting("lyricsSolidBackground"))
                item.setHelpKey("HELP_LYRICS_SOLID_BACKGROUND")
                this.addCell(this.getSectionCount(), item)
                value = App.instance.getSetting("chordsColor")
                var textColors: MutableMap<String, MutableMap<String, String>> = HashMap(App.instance.database.getTableData(BandDataStore.TableName.textColors))
                // offer only the chord color that fits the current theme
                if ((utils.parseLeadingInt(App.instance.getSetting("colorTheme")) == ColorTheme.light.ordinal)) {
                    textColors.remove("11")
                    if ((value == "11")) {
                        value = "10"
                    }
                } else {
                    textColors.remove("10")
                    if ((value == "10")) {
                        value = "11"
                    }
                }
                item = ListItem("chordsColor")
                item.setItemType(ListItem.ItemType.picker)
                item.setTitle(this.context.getString(R.string.CHORDS_COLOR))
                item.setPickerOptions(textColors)
                item.setValue(value)
                item.setEditable(true)
                item.setHelpKey("HELP_CHORDS_COLOR")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("bracketedChords")
                item.setItemType(ListItem.ItemType.segmentedButton)
                item.setTitle(this.context.getString(R.string.BRACKETED_CHORDS))
                // This row offers only the first two labels of `bracketedChordsLabels`, which must
                // therefore have at least two entries; the external display row offers the whole
                // list.
                item.setOptions(arrayListOf(App.instance.bracketedChordsLabels.get(0), App.instance.bracketedChordsLabels.get(1)))
                item.setValue(App.instance.getSetting("bracketedChords"))
                item.setHint(this.context.getString(R.string.BRACKETS_ABOVE))
                item.setHelpKey("HELP_BRACKETED_CHORDS")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("breakTimer")
                item.setItemType(ListItem.ItemType.switchInput)
                item.setTitle(this.context.getString(R.string.BREAK_TIMER))
                item.setValue(App.instance.getSetting("breakTimer"))
                item.setHelpKey("HELP_BREAK_TIMER")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("pauseTimer")
                item.setItemType(ListItem.ItemType.switchInput)
                item.setTitle(this.context.getString(R.string.PAUSE_TIMER))
                item.setValue(App.instance.getSetting("pauseTimer"))
                item.setHelpKey("HELP_PAUSE_TIMER")
                this.addCell(this.getSectionCount(), item)
                this_section = SectionData("utilityButtons")
                this_section.setHeader(this.context.getString(R.string.TOP_TOOLBAR_BUTTONS))
                this.addSection(this_section)
                // The setting is a comma list, and each switch is on when its token is present.
                // For example, "help,midi,sync" turns on only the MIDI and sync switches. When
                // saving, `resetEditor` rebuilds the list starting with "help".
                var utilityButtonsList: MutableList<String> = utils.split(App.instance.getSetting("utilityButtons"), ",")
                item = ListItem("utilityButtonsNotifications")
                item.setItemType(ListItem.ItemType.switchInput)
                item.setTitle(this.context.getString(R.string.NOTIFICATIONS))
                item.setValue((if (utilityButtonsList.contains("notifications")) "1" else "0"))
                item.setHelpKey("HELP_UTILITY_BUTTONS_NOTIFICATIONS")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("utilityButtonsRemoteControl")
                item.setItemType(ListItem.ItemType.switchInput)
                item.setTitle(this.context.getString(R.string.REMOTE_CONTROL))
                item.setValue((if (utilityButtonsList.contains("remoteControl")) "1" else "0"))
                item.setHelpKey("HELP_UTILITY_BUTTONS_REMOTE_CONTROL")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("utilityButtonsMidi")
                item.setItemType(ListItem.ItemType.switchInput)
                item.setTitle(this.context.getString(R.string.MIDI))
                item.setValue((if (utilityButtonsList.contains("midi")) "1" else "0"))
                item.setHelpKey("HELP_UTILITY_BUTTONS_MIDI")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("utilityButtonsLinking")
                item.setItemType(ListItem.ItemType.switchInput)
                item.setTitle(this.context.getString(R.string.LIVE_SHARING))
                item.setValue((if (utilityButtonsList.contains("linking")) "1" else "0"))
                item.setHelpKey("HELP_UTILITY_BUTTONS_LIVE_SHARING")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("utilityButtonsSync")
                item.setItemType(ListItem.ItemType.switchInput)
                item.setTitle(this.context.getString(R.string.ACCOUNT_SYNC))
                item.setValue((if (utilityButtonsList.contains("sync")) "1" else "0"))
                item.setHelpKey("HELP_ACCOUNT_SYNC")
                this.addCell(this.getSectionCount(), item)
                this_section = SectionData("menuShortcuts")
                this_section.setHeader(this.context.getString(R.string.MENU_SHORTCUTS))
                this.addSection(this_section)
                item = ListItem("menuShortcutsSetLists")
                item.setItemType(ListItem.ItemType.numberPicker)
                // `localizeHeading` returns a string resource id, which `getString` then resolves
                // into the title.
                item.setTitle(this.context.getString(utils.localizeHeading(this.context, R.string.SET_LISTS)))
                // The shortcut counts run from 0 to 10. `resetEditor` stores `getIntValue` clamped
                // at 0.
                item.setMin(0.0)
                item.setMax(10.0)
                item.setStep(1.0)
                item.setValue(App.instance.getSetting("menuShortcutsSetLists"))
                item.setEditable(true)
                item.setHelpKey("HELP_MENU_SHORTCUTS_SET_LISTS")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("menuShortcutsEvents")
                item.setItemType(ListItem.ItemType.numberPicker)
                item.setTitle(this.context.getString(utils.localizeHeading(this.context, R.string.EVENTS)))
                item.setMin(0.0)
                item.setMax(10.0)
                item.setStep(1.0)
                item.setValue(App.instance.getSetting("menuShortcutsEvents"))
                item.setEditable(true)
                item.setHelpKey("HELP_MENU_SHORTCUTS_EVENTS")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("menuShortcutsActions")
                item.setItemType(ListItem.ItemType.numberPicker)
                item.setTitle(this.context.getString(utils.localizeHeading(this.context, R.string.ACTIONS)))
                item.setMin(0.0)
                item.setMax(10.0)
                item.setStep(1.0)
                item.setValue(App.instance.getSetting("menuShortcutsActions"))
                item.setEditable(true)
                item.setHelpKey("HELP_MENU_SHORTCUTS_ACTIONS")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("menuShortcutsChecklists")
                item.setItemType(ListItem.ItemType.numberPicker)
                item.setTitle(this.context.getString(utils.localizeHeading(this.context, R.string.CHECKLISTS)))
                item.setMin(0.0)
                item.setMax(10.0)
                item.setStep(1.0)
                item.setValue(App.instance.getSetting("menuShortcutsChecklists"))
                item.setEditable(true)
                item.setHelpKey("HELP_MENU_SHORTCUTS_CHECKLISTS")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("menuShortcutsNewTransaction")
                item.setItemType(ListItem.ItemType.switchInput)
                item.setTitle(this.context.getString(R.string.NEW_TRANSACTION))
                item.setValue(App.instance.getSetting("menuShortcutsNewTransaction"))
                item.setEditable(true)
                item.setHelpKey("HELP_MENU_SHORTCUTS_NEW_TRANSACTION")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("menuShortcutsNewSession")
                item.setItemType(ListItem.ItemType.switchInput)
                item.setTitle(this.context.getString(R.string.NEW_PRACTICE_SESSION))
                item.setValue(App.instance.getSetting("menuShortcutsNewSession"))
                item.setEditable(true)
                item.setHelpKey("HELP_MENU_SHORTCUTS_NEW_PRACTICE_SESSION")
                this.addCell(this.getSectionCount(), item)
                item = ListItem("menuShortcutsColors")
                item.setItemType(ListItem.ItemType.switchInput)
                item.setTitle(this.context.getString(R.string.COLORS))
                item.setValue(App.instance.getSetting("menuShortcutsColors"))
                item.setEditable(true)
                item.setHelpKey("HELP_MENU_SHORTCUTS_COLORS")
                this.addCell(this.getSectionCount(), item)
            } else {
                if ((this.section == "audio_midi")) {
                    this_section = SectionData("audioOptions")
                    this_section.setHeader(this.context.getString(R.string.AUDIO_OPTIONS))
                    this.addSection(this_section)
                    item = ListItem("continueAudio")
                    item.setItemType(ListItem.ItemType.switchInput)
                    item.setTitle(this.context.getString(R.string.CONTINUE_AUDIO))
                    item.setValue(App.instance.getSetting("continueAudio"))
                    item.setHelpKey("HELP_CONTINUE_AUDIO")
                    this.addCell(this.getSectionCount(), item)
                    item = ListItem("backgroundAudio")
                    item.setItemType(ListItem.ItemType.switchInput)
                    item.setTitle(this.context.getString(R.string.BACKGROUND_AUDIO))
                    item.setValue(App.instance.getSetting("backgroundAudio"))
                    item.setHelpKey("HELP_BACKGROUND_AUDIO")
                    this.addCell(this.getSectionCount(), item)
                    item = ListItem("shareAudio")
                    item.setItemType(ListItem.ItemType.switchInput)
                    item.setTitle(this.context.getString(R.string.SHARE_AUDIO))
                    item.setValue(App.instance.getSetting("shareAudio"))
                    item.setHelpKey("HELP_SHARE_AUDIO")
                    this.addCell(this.getSectionCount(), item)
                    item = ListItem("recordingButtonTimerDirection")
                    item.setItemType(ListItem.ItemType.segmentedButton)
                    item.setTitle(this.context.getString(R.string.RECORDING_BUTTON_TIMER_DIRECTION))
                    item.setOptions(App.instance.timerDirectionLabels)
                    item.setValue(App.instance.getSetting("recordingButtonTimerDirection"))
                    item.setHint(this.context.getString(R.string.DOWN))
                    item.setHelpKey("HELP_RECORDING_BUTTON_TIMER_DIRECTION")
                    this.addCell(this.getSectionCount(), item)
                    item = ListItem("recordingControlsTimerDirection")
                    item.setItemType(ListItem.ItemType.segmentedButton)
                    item.setTitle(this.context.getString(R.string.RECORDING_CONTROLS_TIMER_DIRECTION))
                    item.setOptions(App.instance.timerDirectionLabels)
                    item.setValue(App.instance.getSetting("recordingControlsTimerDirection"))
                    item.setHint(this.context.getString(R.string.UP))
                    item.setHelpKey("HELP_RECORDING_CONTROLS_TIMER_DIRECTION")
                    this.addCell(this.getSectionCount(), item)
                    // The skip amount runs from 1 to 30 and the fade duration from 0 to 30.
                    // `resetEditor` stores "" instead of a number when a value is not above 0.
                    item = ListItem("recordingSkipAmount")
                    item.setItemType(ListItem.ItemType.numberPicker)
                    item.setTitle(this.context.getString(R.string.RECORDING_SKIP_AMOUNT))
                    item.setMin(1.0)
                    item.setMax(30.0)
                    item.setStep(1.0)
                    item.setSuffix("")
                    item.setValue(App.instance.getSetting("recordingSkipAmount"))
                    item.setEditable(true)
                    item.setHelpKey("HELP_RECORDING_SKIP_AMOUNT")
                    this.addCell(this.getSectionCount(), item)
                    item = ListItem("recordingFadeDuration")
                    item.setItemType(ListItem.ItemType.numberPicker)
                    item.setTitle(this.context.getString(R.string.FADE_OUT_RECORDINGS))
                    item.setMin(0.0)
                    item.setMax(30.0)
                    item.setStep(1.0)
                    item.setSuffix("")
                    item.setValue(App.instance.getSetting("recordingFadeDuration"))
                    item.setEditable(true)
                    item.setHelpKey("HELP_FADE_OUT_RECORDINGS")
                    this.addCell(this.getSectionCount(), item)
                    item = ListItem("audioChannelsSpeech")
                    item.setItemType(ListItem.ItemType.segmentedButton)
                    item.setTitle(this.context.getString(R.string.AUDIO_CHANNELS_SPEECH))
                    item.setOptions(App.instance.audioPanLabels)
                    item.setValue(App.instance.getSetting("audioChannelsSpeech"))
                    item.setHint(this.context.getString(R.string.CENTER))
                    item.setHelpKey("HELP_AUDIO_CHANNELS_SPEECH")
                    this.addCell(this.getSectionCount(), item)
                    this_section = SectionData("midiOptions")
                    this_section.setHeader(this.context.getString(R.string.MIDI_OPTIONS))
                    this.addSection(this_section)
                    item = ListItem("sendMidiPresetsTogether")
                    item.setItemType(ListItem.ItemType.switchInput)
                    item.setTitle(this.context.getString(R.string.SEND_MIDI_PRESETS_TOGETHER))
                    item.setValue(App.instance.getSetting("sendMidiPresetsTogether"))
                    item.setHelpKey("HELP_SEND_MIDI_PRESETS_TOGETHER")
                    this.addCell(this.getSectionCount(), item)
                    item = ListItem("sendMidiTogetherDelay")
                    item.setItemType(ListItem.ItemType.numberPicker)
                    item.setTitle(this.context.getString(R.string.MIDI_PRESET_DELAY))
                    item.setMin(0.0)
                    item.setMax(2.0)
                    item.setStep(0.1)
                    item.setSuffix(" " + this.context.getString(R.string.SECONDS))
                    // The stored delay is shown with one decimal: a stored "0.250" becomes "0.3",
                    // because Java's "%.1f" rounds half up. `resetEditor` saves it as "%.3f" in
                    // `Locale.US`, or as "" when it is 0.
                    value = String.format("%.1f", utils.parseLeadingDouble(App.instance.getSetting("sendMidiTogetherDelay")))
                    item.setValue(value)
                    item.setEditable(true)
                    item.setHelpKey("HELP_SEND_MIDI_TOGETHER_DELAY")
                    this.addCell(this.getSectionCount(), item)
                    item = ListItem("sendMidiOrder")
                    item.setItemType(ListItem.ItemType.button)
                    item.setTitle(this.context.getString(R.string.MIDI_PRESET_ORDER))
                    // Shows the preset names for the ids in `midiPresetOrder`; the click handler
                    // opens the order popup, and its result returns through `onActivityResult` to
                    // `saveMidiOrder`.
                    item.setValue(this.midiPresetNames(this.midiPresetOrder))
                    item.setOnClick(MidiOrderRef(this))
                    item.setEditable(true)
                    item.setHelpKey("HELP_SEND_MIDI_ORDER")
                    this.addCell(this.getSectionCount(), item)
                    item = ListItem("sendMidiDelay")
                    item.setItemType(ListItem.ItemType.numberPicker)
                    item.setTitle(this.context.getString(R.string.MIDI_PRESET_DELAY))
                    item.setMin(0.0)
                    item.setMax(2.0)
                    item.setStep(0.1)
                    item.setSuffix(" " + this.context.getString(R.string.SECONDS))
                    value = String.format("%.1f", utils.parseLeadingDouble(App.instance.getSetting("sendMidiDelay")))
                    item.setValue(value)
                    item.setEditable(true)
                    item.setHelpKey("HELP_SEND_MIDI_DELAY")
                    this.addCell(this.getSectionCount(), item)
                    item = ListItem("midiThru")
                    item.setItemType(ListItem.ItemType.switchInput)
                    item.setTitle(this.context.getString(R.string.MIDI_THRU))
                    item.setValue(App.instance.getSetting("midiThru"))
                    item.setHelpKey("HELP_MIDI_THRU")
                    this.addCell(this.getSectionCount(), item)
                } else {
                    if ((this.section == "tempo_pitch")) {
                        this_section = SectionData("tempoOptions")
                        this_section.setHeader(this.context.getString(R.string.TEMPO_OPTIONS))
                        this.addSection(this_section)
                        item = ListItem("tempoBackgroundFlash")
                        item.setItemType(ListItem.ItemType.switchInput)
                        item.setTitle(this.context.getString(R.string.TEMPO_BACKGROUND_FLASH))
                        item.setValue(App.instance.getSetting("tempoBackgroundFlash"))
                        item.setHelpKey("HELP_TEMPO_BACKGROUND_FLASH")
                        this.addCell(this.getSectionCount(), item)
                        // The vibrate row appears only when the device has a vibrator;
                        // `resetEditor` checks the same condition before saving tempoVibrate.
                        if ((App.instance.getSystemService("vibrator") as Vibrator).hasVibrator()) {
                            item = ListItem("tempoVibrate")
                            item.setItemType(ListItem.ItemType.switchInput)
                            item.setTitle(this.context.getString(R.string.TEMPO_VIBRATE))
                            item.setValue(App.instance.getSetting("tempoVibrate"))
                            item.setHelpKey("HELP_TEMPO_VIBRATE")
                            this.addCell(this.getSectionCount(), item)
                        }
                        item = ListItem("tempoClickSound")
                        item.setItemType(ListItem.ItemType.picker)
                        item.setTitle(this.context.getString(R.string.TEMPO_CLICK_SOUND))
                        item.setPickerOptions(App.instance.database.getTableData(BandDataStore.TableName.clickSounds))
                        item.setValue(App.instance.getSetting("tempoClickSound"))
                        item.setEditable(true)
                        item.setHelpKey("HELP_TEMPO_CLICK_SOUND")
                        this.addCell(this.getSectionCount(), item)
                        // Volume sliders run from 0 to 1 and pan sliders from -1 to 1. Each is
                        // saved as "%.3f" in `Locale.US`, so 0.5 is stored as "0.500".
                        item = ListItem("tempoClickVolume")
                        item.setItemType(ListItem.ItemType.sliderInput)
                        item.setTitle(this.context.getString(R.string.TEMPO_CLICK_VOLUME))
                        item.setMin(0.0)
                        item.setMax(1.0)
                        item.setHint(".5")
                        item.setValue(App.instance.getSetting("tempoClickVolume"))
                        item.setHelpKey("HELP_TEMPO_CLICK_VOLUME")
                        this.addCell(this.getSectionCount(), item)
                        item = ListItem("tempoClickPan")
                        item.setItemType(ListItem.ItemType.sliderInput)
                        item.setTitle(this.context.getString(R.string.TEMPO_CLICK_PAN))
                        item.setMin(-1.0)
                        item.setMax(1.0)
                        item.setHint("0")
                        item.setValue(App.instance.getSetting("tempoClickPan"))
                        item.setHelpKey("HELP_TEMPO_CLICK_PAN")
                        this.addCell(this.getSectionCount(), item)
                        item = ListItem("tempoDownbeatSound")
                        item.setItemType(ListItem.ItemType.picker)
                        item.setTitle(this.context.getString(R.string.TEMPO_DOWNBEAT_SOUND))
                        item.setPickerOptions(App.instance.database.getTableData(BandDataStore.TableName.downbeatSounds))
                        item.setValue(App.instance.getSetting("tempoDownbeatSound"))
                        item.setEditable(true)
                        item.setHelpKey("HELP_TEMPO_DOWNBEAT_SOUND")
                        this.addCell(this.getSectionCount(), item)
                        item = ListItem("tempoDownbeatVolume")
                        item.setItemType(ListItem.ItemType.sliderInput)
                        item.setTitle(this.context.getString(R.string.TEMPO_DOWNBEAT_VOLUME))
                        item.setMin(0.0)
                        item.setMax(1.0)
                        item.setHint(".5")
                        item.setValue(App.instance.getSetting("tempoDownbeatVolume"))
                        item.setHelpKey("HELP_TEMPO_DOWNBEAT_VOLUME")
                        this.addCell(this.getSectionCount(), item)
                        item = ListItem("tempoDownbeatPan")
                        item.setItemType(ListItem.ItemType.sliderInput)
                        item.setTitle(this.context.getString(R.string.TEMPO_DOWNBEAT_PAN))
                        item.setMin(-1.0)
                        item.setMax(1.0)
                        item.setHint("0")
                        item.setValue(App.instance.getSetting("tempoDownbeatPan"))
                        item.setHelpKey("HELP_TEMPO_DOWNBEAT_PAN")
                        this.addCell(this.getSectionCount(), item)
                        item = ListItem("tempoSubdivisionVolume")
                        item.setItemType(ListItem.ItemType.sliderInput)
                        item.setTitle(this.context.getString(R.string.TEMPO_SUBDIVISION_VOLUME))
                        item.setMin(0.0)
                        item.setMax(1.0)
                        item.setHint(".5")
                        item.setValue(App.instance.getSetting("tempoSubdivisionVolume"))
                        item.setHelpKey("HELP_TEMPO_SUBDIVISION_VOLUME")
                        this.addCell(this.getSectionCount(), item)
                        item = ListItem("tempoSubdivisionPan")
                        item.setItemType(ListItem.ItemType.sliderInput)
                        item.setTitle(this.context.getString(R.string.TEMPO_SUBDIVISION_PAN))
                        item.setMin(-1.0)
                        item.setMax(1.0)
                        item.setHint("0")
                        item.setValue(App.instance.getSetting("tempoSubdivisionPan"))
                        item.setHelpKey("HELP_TEMPO_SUBDIVISION_PAN")
                        this.addCell(this.getSectionCount(), item)
                        item = ListItem("tempoAutoStopTime")
                        item.setItemType(ListItem.ItemType.minutesSecondsPicker)
                        item.setTitle(this.context.getString(R.string.TEMPO_AUTO_STOP_TIME))
                        item.setValue(App.instance.getSetting("tempoAutoStopTime"))
                        item.setEditable(true)
                        item.setHelpKey("HELP_TEMPO_AUTO_STOP_TIME")
                        this.addCell(this.getSectionCount(), item)
                        // Bars run from 0 to 32, and 0 is stored as "". `updateTempoAutoMuteMidi`
                        // locks the auto-mute MIDI switch whenever this value is 0.
                        item = ListItem("tempoAutoStopBars")
                        item.setItemType(ListItem.ItemType.numberPicker)
                        item.setTitle(this.context.getString(R.string.TEMPO_AUTO_STOP_BARS))
                        item.setMin(0.0)
                        item.setMax(32.0)
                        item.setStep(1.0)
                        item.setSuffix("")
                        item.setValue(App.instance.getSetting("tempoAutoStopBars"))
                        item.setEditable(true)
                        item.setHelpKey("HELP_TEMPO_AUTO_STOP_BARS")
                        this.addCell(this.getSectionCount(), item)
                        item = ListItem("tempoAutoStopDuration")
                        item.setItemType(ListItem.ItemType.switchInput)
                        item.setTitle(this.context.getString(R.string.TEMPO_AUTO_STOP_DURATION))
                        item.setValue(App.instance.getSetting("tempoAutoStopDuration"))
                        item.setHelpKey("HELP_TEMPO_AUTO_STOP_DURATION")
                        this.addCell(this.getSectionCount(), item)
                        item = ListItem("tempoAutoStopDurationMinus")
                        item.setItemType(ListItem.ItemType.numberPicker)
                        item.setTitle(this.context.getString(R.string.TEMPO_AUTO_STOP_DURATION_MINUS))
                        item.setMin(0.0)
                        item.setMax(60.0)
                        item.setStep(1.0)
                        item.setSuffix("")
                        item.setValue(App.instance.getSetting("tempoAutoStopDurationMinus"))
                        item.setEditable(true)
                        item.setHelpKey("HELP_TEMPO_AUTO_STOP_DURATION_MINUS")
                        this.addCell(this.getSectionCount(), item)
                        item = ListItem("tempoAutoMute")
                        item.setItemType(ListItem.ItemType.switchInput)
                        item.setTitle(this.context.getString(R.string.TEMPO_AUTO_MUTE))
                        item.setValue(App.instance.getSetting("tempoAutoMute"))
                        item.setHelpKey("HELP_TEMPO_AUTO_MUTE")
                        this.addCell(this.getSectionCount(), item)
                        // The three MIDI rows need API 23 or higher, the platform MIDI feature
                        // (`PackageManager.FEATURE_MIDI`) and useOldMidiFramework not truthy.
                        // `resetEditor` and `updateTempoAutoMuteMidi` repeat the same three-part
                        // test, so all three places must agree.
                        if (((Build.VERSION.SDK_INT >= 23) && App.instance.getPackageManager().hasSystemFeature("android.software.midi") && !utils.isTruthy(App.instance.getSetting("useOldMidiFramework")))) {
                            item = ListItem("tempoAutoMuteStartMidi")
                            item.setItemType(ListItem.ItemType.switchInput)
                            item.setTitle(this.context.getString(R.string.TEMPO_AUTO_MUTE_START_MIDI))
                            item.setValue(App.instance.getSetting("tempoAutoMuteStartMidi"))
                            item.setHelpKey("HELP_TEMPO_AUTO_MUTE_START_MIDI")
                            this.addCell(this.getSectionCount(), item)
                            item = ListItem("tempoSendMidi")
                            item.setItemType(ListItem.ItemType.switchInput)
                            item.setTitle(this.context.getString(R.string.TEMPO_SEND_MIDI))
                            item.setValue(App.instance.getSetting("tempoSendMidi"))
                            item.setHelpKey("HELP_TEMPO_SEND_MIDI")
                            this.addCell(this.getSectionCount(), item)
                            item = ListItem("tempoSendMidiPort")
                            item.setItemType(ListItem.ItemType.picker)
                            item.setTitle(this.context.getString(R.string.TEMPO_SEND_MIDI_PORT))
                            item.setPickerOptions(portNameValues)
                            // Preselects the saved port computed above, which appears among the
                            // options even when that device is not currently listed.
                            item.setValue(selectedMidiPort)
                            item.setEditable(true)
                            item.setHelpKey("HELP_TEMPO_SEND_MIDI_PORT")
                            this.addCell(this.getSectionCount(), item)
                        }
                        item = ListItem("tempoSendBeatBuddy")
                        item.setItemType(ListItem.ItemType.switchInput)
                        item.setTitle(this.context.getString(R.string.TEMPO_SEND_BEATBUDDY))
                        item.setValue(App.instance.getSetting("tempoSendBeatBuddy"))
                        item.setHelpKey("HELP_TEMPO_SEND_BEATBUDDY")
                        this.addCell(this.getSectionCount(), item)
                        item = ListItem("tempoSendBeatBuddyOnSongSelection")
                        item.setItemType(ListItem.ItemType.switchInput)
                        item.setTitle(this.context.getString(R.string.TEMPO_SEND_BEATBUDDY_ON_SONG_SELECTION))
                        item.setValue(App.instance.getSetting("tempoSendBeatBuddyOnSongSelection"))
                        item.setHelpKey("HELP_TEMPO_SEND_BEATBUDDY_ON_SONG_SELECTION")
                        this.addCell(this.getSectionCount(), item)
                        item = ListItem("tempoSendBeatBuddyChannel")
                        item.setItemType(ListItem.ItemType.picker)
                        item.setTitle(this.context.getString(R.string.TEMPO_SEND_BEATBUDDY_CHANNEL))
                        // Uses the channel map built for tempo_pitch, which has only the 16
                        // numbered channels.
                        item.setPickerOptions(portChannelValues)
                        item.setValue(App.instance.getSetting("tempoSendBeatBuddyChannel"))
                        item.setEditable(true)
                        item.setHelpKey("HELP_TEMPO_SEND_BEATBUDDY_CHANNEL")
                        this.addCell(this.getSectionCount(), item)
                        item = ListItem("tempoSendCustomMidi")
                        item.setItemType(ListItem.ItemType.switchInput)
                        item.setTitle(this.context.getString(R.string.TEMPO_SEND_CUSTOM_MIDI))
                        item.setValue(App.instance.getSetting("tempoSendCustomMidi"))
                        item.setHelpKey("HELP_TEMPO_SEND_CUSTOM_MIDI")
                        this.addCell(this.getSectionCount(), item)
                        // Free text, saved unchanged through `getEditTextValue`.
                        item = ListItem("tempoSendCustomMidiCode")
                        item.setItemType(ListItem.ItemType.textInput)
                        item.setTitle(this.context.getString(R.string.TEMPO_SEND_CUSTOM_MIDI_CODE))
                        item.setValue(App.instance.getSetting("tempoSendCustomMidiCode"))
                        item.setHelpKey("HELP_TEMPO_SEND_CUSTOM_MIDI_CODE")
                        this.addCell(this.getSectionCount(), item)
                        this_section = SectionData("pitchOptions")
                        this_section.setHeader(this.context.getString(R.string.PITCH_OPTIONS))
                        this.addSection(this_section)
                        item = ListItem("pitchVolume")
                        item.setItemType(ListItem.ItemType.sliderInput)
                        item.setTitle(this.context.getString(R.string.PITCH_VOLUME))
                        item.setMin(0.0)
                        item.setMax(1.0)
                        item.setHint(".5")
                        item.setValue(App.instance.getSetting("pitchVolume"))
                        item.setHelpKey("HELP_PITCH_VOLUME")
                        this.addCell(this.getSectionCount(), item)
                        item = ListItem("pitchPan")
                        item.setItemType(ListItem.ItemType.sliderInput)
                        item.setTitle(this.context.getString(R.string.PITCH_PAN))
                        item.setMin(-1.0)
                        item.setMax(1.0)
                        item.setHint("0")
                        item.setValue(App.instance.getSetting("pitchPan"))
                        item.setHelpKey("HELP_PITCH_PAN")
                        this.addCell(this.getSectionCount(), item)
                        item = ListItem("pitchPlayOnSelect")
                        item.setItemType(ListItem.ItemType.switchInput)
                        item.setTitle(this.context.getString(R.string.PITCH_PLAY_ON_SELECT))
                        item.setValue(App.instance.getSetting("pitchPlayOnSelect"))
                        item.setHelpKey("HELP_PITCH_PLAY_ON_SELECT")
                        this.addCell(this.getSectionCount(), item)
                    } else {
                        if ((this.section == "remoteControl")) {
                            this.addSection(SectionData("misc"))
                            item = ListItem("midiInputPort")
                            item.setItemType(ListItem.ItemType.picker)
                            item.setTitle(this.context.getString(R.string.MIDI_INPUT_PORT))
                            item.setPickerOptions(portNameValues)
                            item.setValue(selectedMidiPort)
                            item.setEditable(true)
                            item.setHelpKey("HELP_MIDI_INPUT_PORT")
                            this.addCell(this.getSectionCount(), item)
                            item = ListItem("midiInputChannel")
                            item.setItemType(ListItem.ItemType.picker)
                            item.setTitle(this.context.getString(R.string.MIDI_INPUT_CHANNEL))
                            item.setPickerOptions(portChannelValues)
                            // The stored channel is preselected; "" matches the "All" entry that
                            // only this section adds.
                            item.setValue(App.instance.getSetting("midiInputChannel"))
                            item.setEditable(true)
                            item.setHelpKey("HELP_MIDI_INPUT_CHANNEL")
                            this.addCell(this.getSectionCount(), item)
                            item = ListItem("midiButtonStyle")
                            item.setItemType(ListItem.ItemType.segmentedButton)
                            item.setTitle(this.context.getString(R.string.MIDI_BUTTON_STYLE))
                            item.setOptions(App.instance.midiButtonStyleLabels)
                            item.setValue(App.instance.getSetting("midiButtonStyle"))
                            item.setHint("1")
                            item.setHelpKey("HELP_MIDI_BUTTON_STYLE")
                            this.addCell(this.getSectionCount(), item)
                            item = ListItem("documentScrollAmount")
                            item.setItemType(ListItem.ItemType.numberPicker)
                            item.setTitle(this.context.getString(R.string.DOCUMENT_SCROLL_AMOUNT))
                            item.setMin(5.0)
                            item.setMax(75.0)
                            item.setStep(5.0)
                            item.setSuffix("%")
                            // the setting holds a fraction, the picker shows a percentage
                            item.setValue((utils.parseLeadingDouble(App.instance.getSetting("documentScrollAmount")) * 100.0).roundToInt().toString())
                            item.setEditable(true)
                            item.setHelpKey("HELP_DOCUMENT_SCROLL_AMOUNT")
                            this.addCell(this.getSectionCount(), item)
                            // The three button rows need API 19 or higher; each one sets a click
                            // handler and has no stored value.
                            if ((Build.VERSION.SDK_INT >= 19)) {
                                item = ListItem("connectFlicButton")
                                item.setItemType(ListItem.ItemType.button)
                                item.setTitle(this.context.getString(R.string.CONNECT_FLIC_BUTTON))
                                item.setOnClick(FlicConnectRef(this))
                                item.setEditable(true)
                                item.setHelpKey("HELP_CONNECT_FLIC_BUTTON")
                                this.addCell(this.getSectionCount(), item)
                                item = ListItem("connectFlic2Button")
                                item.setItemType(ListItem.ItemType.button)
                                item.setTitle(this.context.getString(R.string.CONNECT_FLIC_2_BUTTON))
                                item.setOnClick(Flic2ConnectRef(this))
                                item.setEditable(true)
                                item.setHelpKey("HELP_CONNECT_FLIC_2_BUTTON")
                                this.addCell(this.getSectionCount(), item)
                                item = ListItem("disconnectFlic2Button")
                                item.setItemType(ListItem.ItemType.button)
                                item.setTitle(this.context.getString(R.string.DISCONNECT_FLIC_2_BUTTON))
                                item.setOnClick(Flic2DisconnectRef(this))
                                item.setEditable(true)
                                item.setHelpKey("HELP_DISCONNECT_FLIC_2_BUTTON")
                                this.addCell(this.getSectionCount(), item)
                            }
                            this_section = SectionData("actions")
                            this_section.setHeader(this.context.getString(R.string.REMOTE_CONTROL_ACTIONS))
                            this.addSection(this_section)
                            // Action ids are listed in sortOrder. Each row key is "action_" plus
                            // the id, which `showRemoteActionPopup` strips again. Ids whose record
                            // comes back null are skipped.
                            for (id in App.instance.database.listIds(BandDataStore.TableName.remoteControlActions, "sortOrder", false, false)) {
                                var action: DefaultValueMap? = App.instance.database.getRecord(BandDataStore.TableName.remoteControlActions, id)
                                if (action != null) {
                                    item = ListItem(("action_" + id))
                                    item.setItemType(ListItem.ItemType.button)
                                    item.setTitle(action.get("name"))
                                    // The row text is the comma-separated names of every trigger
                                    // currently assigned to this action, from `triggersForAction`.
                                    item.setValue(this.triggersForAction(id))
                                    item.setOnClick(RemoteControlEditRef(this))
                                    item.setEditable(true)
                                    if ((id == "47")) {
                                        item.setDisabled(true)
                                    }
                                    item.setHelpKey("HELP_REMOTE_CONTROL_ACTIONS")
                                    this.addCell(this.getSectionCount(), item)
                                }
                            }
                        } else {
                            if ((this.section == "sync")) {
                                this_section = SectionData("sync")
                                this_section.setHeader(this.context.getString(R.string.SYNCHRONIZATION))
                                this.addSection(this_section)
                                // An idle sync shows the sync-now row with its upload or check
                                // label; any other state shows a cancel row instead.
                                if ((App.instance.sync.getSyncState() == ConnectionState.idle)) {
                                    item = ListItem("syncNow")
                                    item.setItemType(ListItem.ItemType.navigation)
                                    item.setTitle(this.context.getString(R.string.SYNC_NOW))
                                    item.setNote(this.syncNowText())
                                    item.setOnClick(SyncNowRef(this))
                                    item.setEditable(true)
                                    item.setHelpKey("HELP_SYNC_NOW")
                                    this.addCell(this.getSectionCount(), item)
                                } else {
                                    item = ListItem("cancelSync")
                                    item.setItemType(ListItem.ItemType.navigation)
                                    item.setTitle(this.context.getString(R.string.CANCEL_SYNC))
                                    item.setOnClick(CancelSyncRef(this))
                                    item.setEditable(true)
                                    item.setHelpKey("HELP_CANCEL_SYNC")
                                    this.addCell(this.getSectionCount(), item)
                                }
                                item = ListItem("autoSync")
                                item.setItemType(ListItem.ItemType.switchInput)
                                item.setTitle(this.context.getString(R.string.AUTO_SYNC))
                                item.setValue(App.instance.getSetting("autoSync"))
                                item.setHelpKey("HELP_AUTO_SYNC")
                                this.addCell(this.getSectionCount(), item)
                                item = ListItem("autoDownload")
                                item.setItemType(ListItem.ItemType.switchInput)
                                item.setTitle(this.context.getString(R.string.AUTO_DOWNLOAD))
                                item.setValue(App.instance.getSetting("autoDownload"))
                                item.setHelpKey("HELP_AUTO_DOWNLOAD")
                                this.addCell(this.getSectionCount(), item)
                                item = ListItem("autoDownloadSizeLimit")
                                item.setItemType(ListItem.ItemType.numberPicker)
                                item.setTitle("..." + utils.toLowerCaseLocale(this.context.getString(R.string.SMALLER_THAN)))
                                item.setNote(utils.toLowerCaseLocale(this.context.getString(R.string.AUTO_DOWNLOAD_SIZE_LIMIT_NOTE)))
                                item.extraHeight = ViewUtils.dpToPx(this.context, 18)
                                item.setMin(0.0)
                                item.setMax(20.0)
                                item.setStep(0.2)
                                item.setSuffix(" MB")
                                // The stored limit, for example "2.400000", is shown as "2.4" with
                                // a period because of `Locale.US`.
                                value = String.format(Locale.US, "%.1f", utils.parseLeadingDouble(App.instance.getSetting("autoDownloadSizeLimit")))
                                item.setValue(value)
                                item.setEditable(true)
                                item.setHelpKey("HELP_AUTO_DOWNLOAD_SIZE_LIMIT")
                                this.addCell(this.getSectionCount(), item)
                                if (App.instance.hasConnectedPeersOrCellular()) {
                                    item = ListItem("downloadOverCellular")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.DOWNLOAD_OVER_CELLULAR))
                                    item.setValue(App.instance.getSetting("downloadOverCellular"))
                                    item.setHelpKey("HELP_DOWNLOAD_OVER_CELLULAR")
                                    this.addCell(this.getSectionCount(), item)
                                }
                                // `isSyncEnabled` is true while a sync runs, so the storage rows
                                // appear only when idle; `resetEditor` saves them under the same
                                // test.
                                if (!this.isSyncEnabled()) {
                                    if ((Build.VERSION.SDK_INT >= 29)) {
                                        item = ListItem("useRemovableStorage")
                                        item.setItemType(ListItem.ItemType.switchInput)
                                        item.setTitle(this.context.getString(R.string.USE_REMOVABLE_STORAGE))
                                        // On API 29 and above, the switch is checked only when a
                                        // second external storage exists; without one, the row
                                        // shows "0" whatever is stored.
                                        item.setChecked(App.instance.hasSecondExternalStorage())
                                        item.setValue((if (item.getChecked()) App.instance.getSetting("useRemovableStorage") else "0"))
                                        item.setHelpKey("HELP_USE_REMOVABLE_STORAGE")
                                        this.addCell(this.getSectionCount(), item)
                                    } else {
                                        // Below API 29, a directory button is shown instead. It
                                        // shows the stored path and opens the directory picker,
                                        // whose result arrives through `onActivityResult` in
                                        // `onDirectoryPicked`.
                                        item = ListItem("fileDownloadDirectory")
                                        item.setItemType(ListItem.ItemType.button)
                                        item.setTitle(this.context.getString(R.string.FILE_DOWNLOAD_DIRECTORY))
                                        item.setValue(App.instance.getSetting("fileDownloadDirectory"))
                                        item.setFileBrowser(true)
                                        item.setOnClick(DirectoryPickerRef(this))
                                        item.setShowValue(true)
                                        item.setEditable(true)
                                        item.setHelpKey("HELP_FILE_DOWNLOAD_DIRECTORY")
                                        this.addCell(this.getSectionCount(), item)
                                    }
                                }
                                // Rollback needs an idle sync and the same `editAccess` value as
                                // saveAddedSongs.
                                if ((!this.isSyncEnabled() && (utils.parseLeadingInt(App.instance.getSetting("editAccess")) == EditAccess.all.ordinal))) {
                                    item = ListItem("rollback")
                                    item.setItemType(ListItem.ItemType.navigation)
                                    item.setTitle(this.context.getString(R.string.ROLL_BACK))
                                    item.setOnClick(RollbackRef(this))
                                    item.setEditable(true)
                                    item.setHelpKey("HELP_ROLL_BACK")
                                    this.addCell(this.getSectionCount(), item)
                                }
                                item = ListItem("resetLocalData")
                                item.setItemType(ListItem.ItemType.navigation)
                                item.setTitle(this.context.getString(R.string.RESET_LOCAL_DATA))
                                item.setOnClick(ResetLocalDataRef(this))
                                item.setEditable(true)
                                item.setHelpKey("HELP_RESET_LOCAL_DATA")
                                this.addCell(this.getSectionCount(), item)
                                item = ListItem("downloadMissingFiles")
                                item.setItemType(ListItem.ItemType.navigation)
                                item.setTitle(this.context.getString(R.string.DOWNLOAD_MISSING_FILES))
                                item.setOnClick(DownloadMissingRef(this))
                                item.setEditable(true)
                                item.setHelpKey("HELP_DOWNLOAD_MISSING_FILES")
                                this.addCell(this.getSectionCount(), item)
                                item = ListItem("removeDownloadedFiles")
                                item.setItemType(ListItem.ItemType.navigation)
                                item.setTitle(this.context.getString(R.string.REMOVE_DOWNLOADED_FILES))
                                item.setOnClick(RemoveDownloadedRef(this))
                                item.setEditable(true)
                                item.setHelpKey("HELP_REMOVE_DOWNLOADED_FILES")
                                this.addCell(this.getSectionCount(), item)
                                // While a sync runs, a status section with one row per request
                                // takes the place of the personal-sync switches.
                                if (this.isSyncEnabled()) {
                                    this_section = SectionData("sync")
                                    this_section.setHeader(this.context.getString(R.string.SYNC_STATUS))
                                    this.addSection(this_section)
                                    if ((App.instance.sync.getSyncState() != ConnectionState.idle)) {
                                        // one progress row per pending request
                                        var this_index: Int = 0
                                        // Iterates over a copy of `webRequests`, so changes to
                                        // that list during the loop do not affect it.
                                        for (request in ArrayList(App.instance.sync.webRequests)) {
                                            value = request.attributes.get("label") as String? ?: ""
                                            if ((request.bytesTotal > 0)) {
                                                // Sizes are shown in kilobytes, rounded. For
                                                // example, 51200 bytes done of 204800 gives "50 /
                                                // 200 kb" and a subtitle of "0.250000". A request
                                                // with no known total shows `WAITING` and a fraction
                                                // of "0". Rows are keyed "0", "1" and so on by
                                                // position.
                                                detailText = String.format("%d / %d kb", (request.bytesDone.toFloat() / 1024.0.toFloat()).roundToInt(), (request.bytesTotal.toFloat() / 1024.0.toFloat()).roundToInt())
                                            } else {
                                                detailText = this.context.getString(R.string.WAITING)
                                            }
                                            if ((request.bytesTotal > 0)) {
                                                sectionName = String.format(Locale.US, "%f", (request.bytesDone.toFloat() / request.bytesTotal))
                                            } else {
                                                sectionName = "0"
                                            }
                                            cell = ListItem(this_index.toString())
                                            cell.setItemType(ListItem.ItemType.progress)
                                            cell.setTitle(value)
                                            cell.setValue(detailText)
                                            cell.setSubtitle(sectionName)
                                            this.addCell(this.getSectionCount(), cell)
                                            this_index += 1
                                        }
                                        // If no request is listed, a single processing row is
                                        // shown, so the section is never empty during a sync.
                                        if ((this_index == 0)) {
                                            cell = ListItem("processing")
                                            cell.setItemType(ListItem.ItemType.plain)
                                            cell.setTitle(this.context.getString(R.string.PROCESSING_DATA))
                                            this.addCell(this.getSectionCount(), cell)
                                        }
                                    } else {
                                        cell = ListItem("processing")
                                        cell.setItemType(ListItem.ItemType.plain)
                                        cell.setTitle(this.context.getString(R.string.IDLE))
                                        this.addCell(this.getSectionCount(), cell)
                                    }
                                } else {
                                    // Edit access is updated before the personal-sync rows are
                                    // built.
                                    App.instance.updateEditAccess()
                                    this_section = SectionData("personalSync")
                                    this_section.setHeader(this.context.getString(R.string.PERSONAL_SYNC))
                                    this_section.setFooter(this.context.getString(R.string.PERSONAL_SYNC_NOTE))
                                    this.addSection(this_section)
                                    // These twelve switches are saved only when idle, the same
                                    // condition under which they are built. `updatePersonal*State`
                                    // may then force and lock the font-size switches.
                                    item = ListItem("personalSyncColor")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.COLORS))
                                    item.setValue(App.instance.getSetting("personalSyncColor"))
                                    item.setHelpKey("HELP_PERSONAL_SYNC_COLORS")
                                    this.addCell(this.getSectionCount(), item)
                                    item = ListItem("personalSyncPitch")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.STARTING_PITCHES))
                                    item.setValue(App.instance.getSetting("personalSyncPitch"))
                                    item.setHelpKey("HELP_PERSONAL_SYNC_STARTING_PITCHES")
                                    this.addCell(this.getSectionCount(), item)
                                    item = ListItem("personalSyncLyrics")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.LYRICS))
                                    item.setValue(App.instance.getSetting("personalSyncLyrics"))
                                    item.setHelpKey("HELP_PERSONAL_SYNC_LYRICS")
                                    this.addCell(this.getSectionCount(), item)
                                    item = ListItem("personalSyncLyricsFontSize")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.LYRICS_FONT_SIZES))
                                    item.setValue(App.instance.getSetting("personalSyncLyricsFontSize"))
                                    item.setHelpKey("HELP_PERSONAL_SYNC_LYRICS_FONT_SIZES")
                                    this.addCell(this.getSectionCount(), item)
                                    item = ListItem("personalSyncChords")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.CHORDS))
                                    item.setValue(App.instance.getSetting("personalSyncChords"))
                                    item.setHelpKey("HELP_PERSONAL_SYNC_CHORDS")
                                    this.addCell(this.getSectionCount(), item)
                                    item = ListItem("personalSyncChordsFontSize")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.CHORDS_FONT_SIZES))
                                    item.setValue(App.instance.getSetting("personalSyncChordsFontSize"))
                                    item.setHelpKey("HELP_PERSONAL_SYNC_CHORDS_FONT_SIZES")
                                    this.addCell(this.getSectionCount(), item)
                                    item = ListItem("personalSyncNotes")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.NOTES))
                                    item.setValue(App.instance.getSetting("personalSyncNotes"))
                                    item.setHelpKey("HELP_PERSONAL_SYNC_NOTES")
                                    this.addCell(this.getSectionCount(), item)
                                    item = ListItem("personalSyncNotesFontSize")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.NOTES_FONT_SIZES))
                                    item.setValue(App.instance.getSetting("personalSyncNotesFontSize"))
                                    item.setHelpKey("HELP_PERSONAL_SYNC_NOTES_FONT_SIZES")
                                    this.addCell(this.getSectionCount(), item)
                                    item = ListItem("personalSyncDocumentZoomPositions")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.DOCUMENT_ZOOM_POSITIONS))
                                    item.setValue(App.instance.getSetting("personalSyncDocumentZoomPositions"))
                                    item.setHelpKey("HELP_PERSONAL_SYNC_DOCUMENT_ZOOM_POSITIONS")
                                    this.addCell(this.getSectionCount(), item)
                                    item = ListItem("personalSyncDocumentAnnotations")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.DOCUMENT_ANNOTATIONS))
                                    item.setValue(App.instance.getSetting("personalSyncDocumentAnnotations"))
                                    item.setHelpKey("HELP_PERSONAL_SYNC_DOCUMENT_ANNOTATIONS")
                                    this.addCell(this.getSectionCount(), item)
                                    item = ListItem("personalSyncMidi")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.MIDI_SONG_NUMBERS))
                                    item.setValue(App.instance.getSetting("personalSyncMidi"))
                                    item.setHelpKey("HELP_PERSONAL_SYNC_MIDI_SONG_NUMBERS")
                                    this.addCell(this.getSectionCount(), item)
                                    item = ListItem("personalSyncAutomation")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.AUTOMATION_TRACKS))
                                    item.setValue(App.instance.getSetting("personalSyncAutomation"))
                                    item.setHelpKey("HELP_PERSONAL_SYNC_AUTOMATION_TRACKS")
                                    this.addCell(this.getSectionCount(), item)
                                }
                            } else {
                                if ((this.section == "deviceLinking")) {
                                    this_section = SectionData("screenSharing")
                                    this_section.setHeader(this.context.getString(R.string.SHARE_SCREENS))
                                    this.addSection(this_section)
                                    item = ListItem("screenBroadcast")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.BROADCAST_SCREEN))
                                    item.setValue(App.instance.getSetting("screenBroadcast"))
                                    item.setHelpKey("HELP_BROADCAST_SCREEN")
                                    this.addCell(this.getSectionCount(), item)
                                    item = ListItem("screenDisplay")
                                    item.setItemType(ListItem.ItemType.navigation)
                                    item.setTitle(this.context.getString(R.string.DISPLAY_SCREEN))
                                    // Opens the full-screen screen display popup directly, with no
                                    // stored value behind the row.
                                    item.setOnClick { showScreenDisplay() }
                                    item.setEditable(true)
                                    item.setHelpKey("HELP_DISPLAY_SCREEN")
                                    this.addCell(this.getSectionCount(), item)
                                    this_section = SectionData("remoteControl")
                                    this_section.setHeader(this.context.getString(R.string.SHARE_ACTIONS))
                                    this.addSection(this_section)
                                    item = ListItem("remoteBroadcast")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.BROADCAST_ACTIONS))
                                    item.setValue(App.instance.getSetting("remoteBroadcast"))
                                    item.setHelpKey("HELP_BROADCAST_ACTIONS")
                                    this.addCell(this.getSectionCount(), item)
                                    // The account counts as following only when a remote peer
                                    // address is set and at least one connected peer name exists.
                                    // Title, click handler and help key all switch together on
                                    // this flag.
                                    var isFollowing: Boolean = (((App.instance.deviceLinker.getRemotePeerAddress() != null)) && (App.instance.deviceLinker.getConnectedPeerNames().size > 0))
                                    item = ListItem("remoteFollow")
                                    item.setItemType(ListItem.ItemType.navigation)
                                    item.setTitle(this.context.getString((if (isFollowing) R.string.FOLLOW_ACTIONS_STOP else R.string.FOLLOW_ACTIONS)))
                                    item.setOnClick((if (isFollowing) StopRemoteFollowRef(this) else SelectRemoteFollowRef(this)))
                                    item.setEditable(true)
                                    item.setHelpKey((if (isFollowing) "HELP_FOLLOW_ACTIONS_STOP" else "HELP_FOLLOW_ACTIONS_SELECT"))
                                    this.addCell(this.getSectionCount(), item)
                                    item = ListItem("linkInputSongSelection")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.APP_LINK_SONG_SELECTION))
                                    item.setValue(App.instance.getSetting("linkInputSongSelection"))
                                    item.setHelpKey("HELP_APP_LINK_SONG_SELECTION")
                                    this.addCell(this.getSectionCount(), item)
                                    item = ListItem("linkInputGestures")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.APP_LINK_GESTURES))
                                    item.setValue(App.instance.getSetting("linkInputGestures"))
                                    item.setHelpKey("HELP_APP_LINK_GESTURES")
                                    this.addCell(this.getSectionCount(), item)
                                    item = ListItem("linkInputPagePosition")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.APP_LINK_PAGE_POSITION))
                                    item.setValue(App.instance.getSetting("linkInputPagePosition"))
                                    item.setHelpKey("HELP_APP_LINK_PAGE_POSITION")
                                    this.addCell(this.getSectionCount(), item)
                                    item = ListItem("linkInputLyricsHighlights")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.APP_LINK_LYRICS_HIGHLIGHTS))
                                    item.setValue(App.instance.getSetting("linkInputLyricsHighlights"))
                                    item.setHelpKey("HELP_APP_LINK_LYRICS_HIGHLIGHTS")
                                    this.addCell(this.getSectionCount(), item)
                                    item = ListItem("linkInputSetList")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.APP_LINK_SET_LIST))
                                    item.setValue(App.instance.getSetting("linkInputSetList"))
                                    item.setHelpKey("HELP_APP_LINK_SET_LIST")
                                    this.addCell(this.getSectionCount(), item)
                                    item = ListItem("linkInputSetListSongs")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.APP_LINK_SET_LIST_SONGS))
                                    item.setValue(App.instance.getSetting("linkInputSetListSongs"))
                                    item.setHelpKey("HELP_APP_LINK_SET_LIST_SONGS")
                                    this.addCell(this.getSectionCount(), item)
                                    item = ListItem("linkInputCompletedSongs")
                                    item.setItemType(ListItem.ItemType.switchInput)
                                    item.setTitle(this.context.getString(R.string.APP_LINK_COMPLETED_SONGS))
                                    item.setValue(App.instance.getSetting("linkInputCompletedSongs"))
                                    item.setHelpKey("HELP_APP_LINK_COMPLETED_SONGS")
                                    this.addCell(this.getSectionCount(), item)
                                    item = ListItem("delaySongSelections")
                                    item.setItemType(ListItem.ItemType.numberPicker)
                                    item.setTitle(this.context.getString(R.string.DELAY_ACTIONS))
                                    item.setMin(0.0)
                                    item.setMax(10.0)
                                    // The delay runs from 0 to 10 in steps of 0.05, giving 201
                                    // values. It is shown and saved with two decimals in
                                    // `Locale.US`, so a stored "0.5" shows as "0.50".
                                    item.setStep(0.05)
                                    item.setSuffix(this.context.getString(R.string.SEC))
                                    item.setValue(String.format(Locale.US, "%.2f", utils.parseLeadingDouble(App.instance.getSetting("delaySongSelections"))))
                                    item.setEditable(true)
                                    item.setHelpKey("HELP_DELAY_ACTIONS")
                                    this.addCell(this.getSectionCount(), item)
                                    // `ipAddress` holds what `getFileExtension` returns for the
                                    // device IP address; it appears in the footer only when
                                    // useOldPeerNetworking is truthy.
                                    var ipAddress: String = utils.getFileExtension(App.instance.getDeviceIpAddress())
                                    if (utils.isTruthy(App.instance.getSetting("useOldPeerNetworking"))) {
                                        linkingText = (this.context.getString(R.string.LINKING_ID) + ":\n" + ipAddress + "\n")
                                    }
                                    // The footer lists connected peers one per line after any
                                    // linking text. For example, without old networking and with
                                    // peers A and B it reads "\n" + the label + ":\nA\nB\n". With
                                    // no peers, only the linking text is shown, which may be "".
                                    if (App.instance.deviceLinker.hasConnectedPeers()) {
                                        value = (linkingText + "\n" + this.context.getString(R.string.CONNECTED_PEERS) + ":\n" + utils.join2(App.instance.deviceLinker.getConnectedPeerNames(), "\n") + "\n")
                                    } else {
                                        value = linkingText
                                    }
                                    this_section = SectionData("footer")
                                    this_section.setFooter(value)
                                    this.addSection(this_section)
                                }
                            }
                        }
                    }
                }
            }
        }
        // After the rows exist, dependent switches are enabled or locked, because the update
        // methods look up field views that must already be present.
        if ((this.section == "tempo_pitch")) {
            this.updateTempoAutoMuteMidi()
        }
        if ((this.section == "sync")) {
            this.updateAutoDownloadState()
            this.updatePersonalLyricsState()
            this.updatePersonalChordsState()
            this.updatePersonalNotesState()
        }
    }

    /**
     * Called from `onActivityResult` with the picked path. The field is updated and marked dirty
     * here, and the path is stored only when `resetEditor` runs for the sync section.
     */
    fun onDirectoryPicked(directoryPicked: String) {
        updateFieldValue("fileDownloadDirectory", directoryPicked)
        setSaveNeeded(true)
        updateButtons()
    }

    fun onRefreshRequested(deviceAddress: String?) {
        App.instance.showFlicDisconnectHint()
    }

    /**
     * Starts the automatic file download with this fragment as listener, then polls, as `syncNow`
     * does.
     */
    fun downloadMissingFiles(status: String?) {
        App.instance.sync.autoDownloadFiles(this)
        schedulePendingSync()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var switchResults: Boolean = true
        // The done button saves and closes and consumes the event; every other item goes to the
        // base class.
        if ((item.getItemId() == R.id.done_button)) {
            this.saveAndClose()
        } else {
            switchResults = super.onOptionsItemSelected(item)
        }
        return switchResults
    }

    fun showMidiPresetOrderPopup(key: String?) {
        var fragment: MidiPresetOrderFragment = MidiPresetOrderFragment()
        // The popup gets the current order as a list, and its request code matches the
        // `midiPresetContents` branch in `onActivityResult`.
        fragment.setMidiPresetContents(TextHelper.split(midiPresetOrder, ","))
        App.instance.openPopup(this, fragment, R.id.popupSizeSmall, utils.toUnsignedShort(R.id.midiPresetContents))
    }

    fun showRemoteActionPopup(action: String) {
        // The row key "action_12" becomes the action id "12"; `replace` removes every occurrence
        // of the prefix.
        var actionId: String = action.replace("action_", "")
        var fragment: RemoteTriggerFragment = RemoteTriggerFragment()
        fragment.setAction(actionId)
        App.instance.openPopup(this, fragment, R.id.popupSizeSmall, utils.toUnsignedShort(R.id.remoteControlAction))
    }

    fun saveMidiOrder(presetsOrder: ArrayList<String>?) {
        // Only the in-memory order and the row text change here; the setting is written when
        // `resetEditor` saves the audio_midi section.
        this.midiPresetOrder = TextHelper.join2(presetsOrder, ",")
        this.updateFieldValue("sendMidiOrder", this.midiPresetNames(this.midiPresetOrder))
    }

    fun saveRemoteAction(action: String) {
        // The row text is recomputed from the trigger settings, so it shows whatever assignments
        // the popup left behind.
        this.updateFieldValue(("action_" + action), this.triggersForAction(action))
    }

    override fun onPickerFinished() {
        super.onPickerFinished()
        // Polling starts again after a picker closes, in case a sync began while it was open.
        this.schedulePendingSync()
    }

    private var pendingAction2: Runnable? = null

    /**
     * Returns true when there is nothing to save or the save has finished. It returns false when a
     * validation dialog is shown or a new account is handed to `setupAccount`, and in those cases
     * no settings of any section are written.
     */
    override fun resetEditor(): Boolean {

        // Don't save anything if nothing changed
        if (!saveNeeded) {
            return true
        }

        // Check to see that the Account Name and password have entered
        if (section == "general") {
            // An empty account name stops the save at the first check. Password and user name are
            // checked only after the name passes.
            if (getEditTextValue("accountname").isEmpty()) {
                val newFragment = InputDialogFragment()
                val args = Bundle()
                args.putString("title", "")
                args.putString("message", String.format(context.getString(R.string.VALIDATE_ACCOUNT_NAME), TextHelper.toLowerCaseLocale(context.getString(R.string.VALIDATE_ACCOUNT_NAME))))
                args.putString("button1Text",context.getString(R.string.BUTTON_OK))
                newFragment.arguments = args
                newFragment.setTargetFragment(this, 0)
                newFragment.show(fragmentManager,"validateAccountName")
                return false
            }
            // For an existing account, a user name that differs from the stored one, ignoring
            // case, shows a notice. Unlike the other checks it does not return, so saving
            // continues.
            if (!newItem) {
                val oldName = App.instance.database.getRecordField(
                    BandDataStore.TableName.users, App.instance.selectedUser, "username"
                )
                if (oldName != "") {
                    if (getEditTextValue("username").lowercase() != oldName.lowercase()) {
                        val newFragment = InputDialogFragment()
                        val args = Bundle()
                        args.putString("title", "")
                        args.putString("message", context.getString(R.string.VALIDATE_ACCOUNT_USERNAME_CHANGED))
                        args.putString("button1Text", context.getString(R.string.BUTTON_OK))
                        newFragment.arguments = args
                        newFragment.setTargetFragment(this, 0)
                        newFragment.show(fragmentManager, "validateUserName")
                    }
                }
            }
            if (getEditTextValue("username").isEmpty()) {
                val newFragment = InputDialogFragment()
                val args = Bundle()
                args.putString("title", "")
                args.putString("message", context.getString(R.string.VALIDATE_ACCOUNT_USERNAME))
                args.putString("button1Text", context.getString(R.string.BUTTON_OK))
                newFragment.arguments = args
                newFragment.setTargetFragment(this, 0)
                newFragment.show(fragmentManager, "validateUserName")
                return false
            }
            if (getEditTextValue("password").isEmpty()) {
                val newFragment = InputDialogFragment()
                val args = Bundle()
                args.putString("title", "")
                args.putString("message", context.getString(R.string.VALIDATE_ACCOUNT_PASSWORD))
                args.putString("button1Text", context.getString(R.string.BUTTON_OK))
                newFragment.arguments = args
                newFragment.setTargetFragment(this, 0)
                newFragment.show(fragmentManager, "validatePassword")
                return false
            }
        }

        // Make sure that the account name isn't already used
        if (section == "general") {
            // The duplicate check runs for a new account, when `itemId` is null, or when the name
            // differs from the stored one. devSite counts only if its switch row exists.
            if (itemId == null || getEditTextValue("accountname") != App.instance.getSetting("accountname")) {
                val devSite = if (getFieldView("devSite") != null) {
                    isSwitchChecked("devSite")
                } else {
                    false
                }
                if (App.instance.hasAccount(getEditTextValue("accountname"), devSite)) {
                    val newFragment = InputDialogFragment()
                    val args = Bundle()
                    args.putString("title", "")
                    args.putString(
                        "message",
                        String.format(
                            context.getString(R.string.VALIDATE_ACCOUNT_NAME_DUPLICATE),
                            getEditTextValue("accountname")
                        )
                    )
                    args.putString("button1Text",context.getString(R.string.BUTTON_OK))
                    newFragment.arguments = args
                    newFragment.setTargetFragment(this, 0)
                    newFragment.show(fragmentManager,"validateAccountNameDuplicate")
                    return false
                }
            }
        }

        // If adding an account, set it up
        if (itemId == null) {
            val devSite = if (getFieldView("devSite") != null) {
                isSwitchChecked("devSite")
            } else {
                false
            }
            // Each value is trimmed of spaces and control characters with `it <= ' '`. Returning
            // false right after means none of the section saves below run in this call.
            App.instance.sync.setupAccount(
                getEditTextValue("accountname").trim { it <= ' ' },
                getEditTextValue("username").trim { it <= ' ' },
                getEditTextValue("password").trim { it <= ' ' }, devSite, this
            )
            return false
        }

        // Determine some settings that will require save notifications to be updated
        val updateSaveNotifications = section == "general" && isSwitchChecked("germanChordNames") != TextHelper.isTruthy(App.instance.getSetting("germanChordNames"))
        val updateColors = section == "appearance" && getRadioValue("colorTheme") != App.instance.getSetting("colorTheme")
        val updateAudio  = section == "audio_midi" && (isSwitchChecked("backgroundAudio") != TextHelper.isTruthy(App.instance.getSetting("backgroundAudio")) || isSwitchChecked("shareAudio") != TextHelper.isTruthy(App.instance.getSetting("shareAudio")))

        // Save the chosen settings for the general section
        if (section == "general") {
            App.instance.putSetting("accountname", getEditTextValue("accountname").trim { it <= ' ' })
            App.instance.putSetting("username", getEditTextValue("username").trim { it <= ' ' })
            App.instance.putSetting("password", getEditTextValue("password").trim { it <= ' ' })
            if (debugMode && (App.instance.isBetaVersion() || Debug.isDebuggerConnected())) {
                val devSite = if (getFieldView("devSite") != null) {
                    isSwitchChecked("devSite")
                } else {
                    false
                }
                App.instance.putSetting("devSite", if (devSite) "1" else "0")
            }

            // The following only apply when creating a new accounts
            if (newItem) {
                App.instance.putSetting("autoDownload", getSwitchString("autoDownload"))
                App.instance.putSetting("autoDownloadSizeLimit", String.format(Locale.US, "%f", getDoubleValue("autoDownloadSizeLimit")))
                // The cellular choice is stored only while `isNetworkConnected` is true; otherwise
                // the form value is discarded.
                if (App.instance.isNetworkConnected) {
                    App.instance.putSetting("downloadOverCellular", getSwitchString("downloadOverCellular"))
                }
            }

            // The following only apply when editing existing accounts
            if (!newItem) {
                val interfaceLanguage = findKeyForName("interfaceLanguage")
                // A changed language is committed at once and applied with `applyInterfaceLocale`;
                // an unchanged one causes no write.
                if (interfaceLanguage != App.instance.getSetting("interfaceLanguage")) {
                    App.instance.putSetting("interfaceLanguage", interfaceLanguage)
                    App.instance.commitEdits()
                    App.instance.applyInterfaceLocale()
                }
                App.instance.putSetting("documentSize", getRadioValue("documentSize"))
                App.instance.putSetting("germanChordNames", getSwitchString("germanChordNames"))
                if (TextHelper.parseLeadingInt(App.instance.getSetting("editAccess")) == EditAccess.all.ordinal) {
                    App.instance.putSetting("saveAddedSongs", getSwitchString("saveAddedSongs"))
                }
                App.instance.putSetting("weekStartDay", getRadioValue("weekStartDay"))
                App.instance.putSetting("negativeFormat", getRadioValue("negativeFormat"))
                App.instance.putSetting("autoScrollCalculation", getRadioValue("autoScrollCalculation"))
                App.instance.putSetting("autoScrollRecalculates", getSwitchString("autoScrollRecalculates"))
                App.instance.putSetting("autoScrollList", getSwitchString("autoScrollList"))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    App.instance.putSetting("externalDisplayContent", getRadioValue("externalDisplayContent"))
                    App.instance.putSetting("externalDisplayFields", getRadioValue("externalDisplayFields"))
                    App.instance.putSetting("externalDisplayBracketedChords", getRadioValue("externalDisplayBracketedChords"))
                    App.instance.putSetting("externalDisplayPagination", getRadioValue("externalDisplayPagination"))
                    // Reverses the rotation mapping in `loadData`: segment 1 stores "0" and
                    // segment 4 stores "270".
                    App.instance.putSetting("externalDisplayRotation", String.format("%d", (TextHelper.parseLeadingInt(getRadioValue("externalDisplayRotation")) - 1) * 90))
                    App.instance.putSetting("externalDisplayPlaceholder", getSwitchString("externalDisplayPlaceholder"))
                }
                // Converts the 1-based picker value back to the stored 0-based one, clamping at 0,
                // so a picker value of 3 stores "2".
                App.instance.putSetting("documentPosition", (getIntValue("documentPosition") - 1).coerceAtLeast(0).toString())
                App.instance.putSetting("recordingPosition", (getIntValue("recordingPosition") - 1).coerceAtLeast(0).toString())
                App.instance.putSetting("midiPresetPosition", (getIntValue("midiPresetPosition") - 1).coerceAtLeast(0).toString())
                App.instance.putSetting("timeDuringBreaks", getIntegerValue("timeDuringBreaks"))
                App.instance.putSetting("timeDuringPauses", getIntegerValue("timeDuringPauses"))
                App.instance.putSetting("timeBetweenSongs", getIntegerValue("timeBetweenSongs"))
                App.instance.putSetting("songDuration", getIntegerValue("songDuration"))
            }
        }

        // Save the chosen settings for the appearance section
        if (section == "appearance") {
            App.instance.putSetting("colorTheme", getRadioValue("colorTheme"))
            App.instance.putSetting("invertPDFColors", getSwitchString("invertPDFColors"))
            App.instance.putSetting("lyricsFont", findKeyForName("lyricsFont"))
            App.instance.putSetting("lyricsSolidBackground", getSwitchString("lyricsSolidBackground"))
            val chordsColor:String = findKeyForName("chordsColor")
            // A picked "11" is stored as "10". In a dark theme, `loadData` then shows "10" as "11"
            // again, so the stored setting keeps only "10" for this pair.
            App.instance.putSetting("chordsColor", if (chordsColor == "11") "10" else chordsColor)
            App.instance.putSetting("bracketedChords", getRadioValue("bracketedChords"))
            App.instance.putSetting("breakTimer", getSwitchString("breakTimer"))
            App.instance.putSetting("pauseTimer", getSwitchString("pauseTimer"))
            // "help" is always first. For example, notifications and sync switched on store
            // "help,notifications,sync".
            val utilityButtons = arrayListOf("help")
            if (isSwitchChecked("utilityButtonsNotifications")) { utilityButtons.add("notifications") }
            if (isSwitchChecked("utilityButtonsRemoteControl")) { utilityButtons.add("remoteControl") }
            if (isSwitchChecked("utilityButtonsMidi")) { utilityButtons.add("midi") }
            if (isSwitchChecked("utilityButtonsLinking")) { utilityButtons.add("linking") }
            if (isSwitchChecked("utilityButtonsSync")) { utilityButtons.add("sync") }
            App.instance.putSetting("utilityButtons", TextHelper.join2(utilityButtons, ","))
            App.instance.putSetting("menuShortcutsSetLists", getIntValue("menuShortcutsSetLists").coerceAtLeast(0).toString())
            App.instance.putSetting("menuShortcutsEvents",   getIntValue("menuShortcutsEvents").coerceAtLeast(0).toString())
            App.instance.putSetting("menuShortcutsActions",  getIntValue("menuShortcutsActions").coerceAtLeast(0).toString())
            App.instance.putSetting("menuShortcutsChecklists",      getIntValue("menuShortcutsChecklists").coerceAtLeast(0).toString())
            App.instance.putSetting("menuShortcutsNewTransaction",  getSwitchString("menuShortcutsNewTransaction"))
            App.instance.putSetting("menuShortcutsNewSession",      getSwitchString("menuShortcutsNewSession"))
            App.instance.putSetting("menuShortcutsColors", getSwitchString("menuShortcutsColors"))
        }

        // Save the chosen settings for the audio section
        if (section == "audio_midi") {
            App.instance.putSetting("continueAudio", getSwitchString("continueAudio"))
            App.instance.putSetting("backgroundAudio", getSwitchString("backgroundAudio"))
            App.instance.putSetting("shareAudio", getSwitchString("shareAudio"))
            App.instance.putSetting("recordingButtonTimerDirection", getRadioValue("recordingButtonTimerDirection"))
            App.instance.putSetting("recordingControlsTimerDirection", getRadioValue("recordingControlsTimerDirection"))
            // A value that is 0 or less is stored as "" instead of a number.
            App.instance.putSetting("recordingFadeDuration", if (getIntValue("recordingFadeDuration") > 0) getIntValue("recordingFadeDuration").toString() else "")
            App.instance.putSetting("recordingSkipAmount", if (getIntValue("recordingSkipAmount") > 0) getIntValue("recordingSkipAmount").toString() else "")
            App.instance.putSetting("audioChannelsSpeech", getRadioValue("audioChannelsSpeech"))
            App.instance.putSetting("sendMidiPresetsTogether", getSwitchString("sendMidiPresetsTogether"))
            // A positive delay is stored with three decimals (0.5 becomes "0.500"); 0 becomes "".
            App.instance.putSetting("sendMidiTogetherDelay", if (getDoubleValue("sendMidiTogetherDelay") > 0) String.format(Locale.US, "%.3f", getDoubleValue("sendMidiTogetherDelay")) else "")
            App.instance.putSetting("sendMidiOrder", midiPresetOrder)
            App.instance.putSetting("sendMidiDelay", if (getDoubleValue("sendMidiDelay") > 0) String.format(Locale.US, "%.3f", getDoubleValue("sendMidiDelay")) else "")
            App.instance.putSetting("midiThru", getSwitchString("midiThru"))
        }

        // Save the chosen settings for the tempo and pitch section
        if (section == "tempo_pitch") {
            App.instance.putSetting("tempoBackgroundFlash", getSwitchString("tempoBackgroundFlash"))
            // Applies the same vibrator check as `loadData`, since the tempoVibrate row exists
            // only when it passes.
            val vibrator = App.instance.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (vibrator.hasVibrator()) {
                App.instance.putSetting("tempoVibrate", getSwitchString("tempoVibrate"))
            }
            App.instance.putSetting("tempoClickSound", findKeyForName("tempoClickSound"))
            App.instance.putSetting("tempoClickVolume", String.format(Locale.US, "%.3f", getSliderValue("tempoClickVolume")))
            App.instance.putSetting("tempoClickPan", String.format(Locale.US, "%.3f", getSliderValue("tempoClickPan")))
            App.instance.putSetting("tempoDownbeatSound", findKeyForName("tempoDownbeatSound"))
            App.instance.putSetting("tempoDownbeatVolume", String.format(Locale.US, "%.3f", getSliderValue("tempoDownbeatVolume")))
            App.instance.putSetting("tempoDownbeatPan", String.format(Locale.US, "%.3f", getSliderValue("tempoDownbeatPan")))
            App.instance.putSetting("tempoSubdivisionVolume", String.format(Locale.US, "%.3f", getSliderValue("tempoSubdivisionVolume")))
            App.instance.putSetting("tempoSubdivisionPan", String.format(Locale.US, "%.3f", getSliderValue("tempoSubdivisionPan")))
            App.instance.putSetting("tempoAutoStopTime", getIntegerValue("tempoAutoStopTime"))
            App.instance.putSetting("tempoAutoStopBars", if (getIntValue("tempoAutoStopBars") > 0) getIntValue("tempoAutoStopBars").toString() else "")
            App.instance.putSetting("tempoAutoStopDuration", getSwitchString("tempoAutoStopDuration"))
            App.instance.putSetting("tempoAutoStopDurationMinus", if (getIntValue("tempoAutoStopDurationMinus") > 0) getIntValue("tempoAutoStopDurationMinus").toString() else "")
            App.instance.putSetting("tempoAutoMute", getSwitchString("tempoAutoMute"))
            // Uses the same three-part MIDI test as `loadData`, so the three MIDI switches are
            // read only when their rows were built.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (App.instance.packageManager.hasSystemFeature(PackageManager.FEATURE_MIDI) && !TextHelper.isTruthy(App.instance.getSetting("useOldMidiFramework"))) {
                    App.instance.putSetting("tempoAutoMuteStartMidi", getSwitchString("tempoAutoMuteStartMidi"))
                    App.instance.putSetting("tempoSendMidi", getSwitchString("tempoSendMidi"))
                    App.instance.putSetting("tempoSendMidiPort", findKeyForName("tempoSendMidiPort"))
                }
            }
            App.instance.putSetting("tempoSendBeatBuddy", getSwitchString("tempoSendBeatBuddy"))
            App.instance.putSetting("tempoSendBeatBuddyOnSongSelection", getSwitchString("tempoSendBeatBuddyOnSongSelection"))
            App.instance.putSetting("tempoSendBeatBuddyChannel", findKeyForName("tempoSendBeatBuddyChannel"))
            App.instance.putSetting("tempoSendCustomMidi", getSwitchString("tempoSendCustomMidi"))
            App.instance.putSetting("tempoSendCustomMidiCode", getEditTextValue("tempoSendCustomMidiCode"))
            App.instance.putSetting("pitchVolume", String.format(Locale.US, "%.3f", getSliderValue("pitchVolume")))
            App.instance.putSetting("pitchPan", String.format(Locale.US, "%.3f", getSliderValue("pitchPan")))
            App.instance.putSetting("pitchPlayOnSelect", getSwitchString("pitchPlayOnSelect"))
        }

        // Save the chosen settings for the remote control section
        if (section == "remoteControl") {
            App.instance.putSetting("midiInputPort", findKeyForName("midiInputPort"))
            App.instance.putSetting("midiInputChannel", findKeyForName("midiInputChannel"))
            App.instance.putSetting("midiButtonStyle", getRadioValue("midiButtonStyle"))
            // The picker shows a percentage and the setting holds a fraction: 25 is stored as
            // "0.250000".
            App.instance.putSetting("documentScrollAmount", String.format(Locale.US, "%f", getDoubleValue("documentScrollAmount") / 100.0))
        }

        // Save the chosen settings for the sync section
        if (section == "sync") {
            App.instance.putSetting("autoSync", getSwitchString("autoSync"))
            App.instance.putSetting("autoDownload", getSwitchString("autoDownload"))
            App.instance.putSetting("autoDownloadSizeLimit", String.format(Locale.US, "%f", getDoubleValue("autoDownloadSizeLimit")))
            if (App.instance.isNetworkConnected) {
                App.instance.putSetting("downloadOverCellular", getSwitchString("downloadOverCellular"))
            }
            // `isSyncEnabled` is read again at save time; storage and personal-sync values are
            // written only while idle, the same condition under which their rows were built.
            if (!isSyncEnabled()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The removable-storage switch is saved only when a second external storage
                    // exists; otherwise the stored value is left as it is.
                    if (App.instance.hasSecondExternalStorage()) {
                        App.instance.putSetting("useRemovableStorage", getSwitchString("useRemovableStorage"))
                    }
                } else {
                    // An empty directory field falls back to the app's external files directory
                    // path when the platform returns one; otherwise "" is stored.
                    var keyValue = getFieldValue("fileDownloadDirectory")
                    if (keyValue == "" && App.instance.getExternalFilesDir(null) != null) {
                        keyValue = App.instance.getExternalFilesDir(null).toString()
                    }
                    App.instance.putSetting("fileDownloadDirectory", keyValue)
                }
            }
            if (!isSyncEnabled()) {
                App.instance.putSetting("personalSyncColor", getSwitchString("personalSyncColor"))
                App.instance.putSetting("personalSyncPitch", getSwitchString("personalSyncPitch"))
                App.instance.putSetting("personalSyncDocumentZoomPositions", getSwitchString("personalSyncDocumentZoomPositions"))
                App.instance.putSetting("personalSyncDocumentAnnotations", getSwitchString("personalSyncDocumentAnnotations"))
                App.instance.putSetting("personalSyncLyrics", getSwitchString("personalSyncLyrics"))
                App.instance.putSetting("personalSyncLyricsFontSize", getSwitchString("personalSyncLyricsFontSize"))
                App.instance.putSetting("personalSyncChords", getSwitchString("personalSyncChords"))
                App.instance.putSetting("personalSyncChordsFontSize", getSwitchString("personalSyncChordsFontSize"))
                App.instance.putSetting("personalSyncNotes", getSwitchString("personalSyncNotes"))
                App.instance.putSetting("personalSyncNotesFontSize", getSwitchString("personalSyncNotesFontSize"))
                App.instance.putSetting("personalSyncMidi", getSwitchString("personalSyncMidi"))
                App.instance.putSetting("personalSyncAutomation", getSwitchString("personalSyncAutomation"))
            }
        }

        // Save the chosen settings for the device linking section
        if (section == "deviceLinking") {
            App.instance.putSetting("screenBroadcast", getSwitchString("screenBroadcast"))
            App.instance.putSetting("remoteBroadcast", getSwitchString("remoteBroadcast"))
            App.instance.putSetting("linkInputSongSelection", getSwitchString("linkInputSongSelection"))
            App.instance.putSetting("linkInputGestures", getSwitchString("linkInputGestures"))
            App.instance.putSetting("linkInputPagePosition", getSwitchString("linkInputPagePosition"))
            App.instance.putSetting("linkInputLyricsHighlights", getSwitchString("linkInputLyricsHighlights"))
            App.instance.putSetting("linkInputSetList", getSwitchString("linkInputSetList"))
            App.instance.putSetting("linkInputSetListSongs", getSwitchString("linkInputSetListSongs"))
            App.instance.putSetting("linkInputCompletedSongs", getSwitchString("linkInputCompletedSongs"))
            App.instance.putSetting("delaySongSelections", String.format(Locale.US, "%.2f", getDoubleValue("delaySongSelections")))
            // The linking settings are committed before `updateListening` is called on the device
            // linker.
            App.instance.commitEdits()

            // Apply the new linking settings
            App.instance.deviceLinker.updateListening()
        }

        // If the color theme changed, immediately apply it
        if (updateColors) {
            App.instance.commitEdits()
            App.instance.applyColorTheme(true)
        }

        // Save the settings and sync
        val skipPersonalizationPicker = !newItem && !edited
        App.instance.saveAndSync(true, skipPersonalizationPicker)

        // If necessary, update the current audio focus
        if (updateAudio) {
            App.instance.updateAudioFocus()
        }

        // If there were changes to the utility buttons, update them now
        if (section == "appearance") {
            App.instance.utilityToolbar.bindFragment(this)
        }

        // If an account was added or edited, update the screens that show it
        if (newItem || edited) {
            // After a new account is saved, the navigation controller's picking is completed
            // first. The account screens then update after a 1000 ms delay: in split view the
            // account list selects this item, and otherwise fragments are popped if more than one
            // is on the stack.
            if (!edited) {
                App.instance.navigationController.completePicking()
            }
            if (App.instance.mainView.isSplitView) {
                sectionName = context.getString(R.string.GENERAL_SETTINGS)
                if (App.instance.navigationController is AccountsFragment) {
                    val accountList = App.instance.navigationController as AccountsFragment
                    val s1 = itemId ?: ""
                    val runnable = Runnable { saveAccountName(accountList, s1) }
                    App.instance.timerHandler.postDelayed(runnable, 1000)
                }
            } else {
                val settings = this
                val runnable = Runnable { showAccountsIfMultiple(settings) }
                App.instance.timerHandler.postDelayed(runnable, 1000)
            }
        }

        // Both paths call the base reset; a new account also runs this class's `completePicking`,
        // which returns at once while `saveNeeded` is set.
        if (newItem) {
            super.resetEditor()
            completePicking()
        } else {
            super.resetEditor()
        }

        // If there were changes to the sync section, update the indicators
        if (section == "sync") {
            // The toolbar's sync button is refreshed after the sync section is saved.
            App.instance.utilityToolbar.refreshButtons("sync")
        }

        // If the chord naming changed, reset the chord names
        if (updateSaveNotifications) {
            // A change to the German chord names switch rebuilds the pitch names stored in the
            // database.
            App.instance.database.refreshPitchNames()
        }

        return true
    }

	// polling runnable posted while a sync is running
	var pendingSync : Runnable? = null;
	
	/**
	 * Both download rows follow the autoSync switch: enabled when it is on, disabled when it is
	 * off. Their stored values are not changed. Missing views are skipped through `?.`.
	 */
	fun updateAutoDownloadState() {
		if (getBoolValue("autoSync")) {
			findFieldView("autoDownload")?.isEnabled = true;
			findFieldView("autoDownloadSizeLimit")?.isEnabled = true;
		}
		else {
			findFieldView("autoDownload")?.isEnabled = false;
			findFieldView("autoDownloadSizeLimit")?.isEnabled = false;
		}
	}

	/**
	 * When chord sync is on, the font-size switch is forced on and locked. When it is off, the
	 * switch is only unlocked and keeps its current value. Read-only forms are left unchanged.
	 */
	fun updatePersonalChordsState() {
		if (isReadOnly()) return;

		// lock the field below if the flag above is set
		if (getBoolValue("personalSyncChords")) {
			setBoolValue("personalSyncChordsFontSize", true);
			findFieldView("personalSyncChordsFontSize")?.isEnabled = false;
		}
		else {
			findFieldView("personalSyncChordsFontSize")?.isEnabled = true;
		}
	}

	/**
	 * Same rule for lyrics: lyric sync on forces the lyric font-size switch on and locks it.
	 */
	fun updatePersonalLyricsState() {
		if (isReadOnly()) return;

		// lock the field below if the flag above is set
		if (getBoolValue("personalSyncLyrics")) {
			setBoolValue("personalSyncLyricsFontSize", true);
			findFieldView("personalSyncLyricsFontSize")?.isEnabled = false;
		}
		else {
			findFieldView("personalSyncLyricsFontSize")?.isEnabled = true;
		}
	}

	/**
	 * Same rule for notes: note sync on forces the notes font-size switch on and locks it.
	 */
	fun updatePersonalNotesState() {
		if (isReadOnly()) return;

		// lock the field below if the flag above is set
		if (getBoolValue("personalSyncNotes")) {
			setBoolValue("personalSyncNotesFontSize", true);
			findFieldView("personalSyncNotesFontSize")?.isEnabled = false;
		}
		else {
			findFieldView("personalSyncNotesFontSize")?.isEnabled = true;
		}
	}

	/**
	 * Deletes the account, then runs the companion `startSync` in the background. That deletes it
	 * again and, on the activity thread, calls `deleteAndReturn`, which runs the base delete, pops
	 * fragments and refreshes the accounts list 500 ms later.
	 */
	override fun deleteItem() {
		App.instance.deleteAccount(itemId);
		App.instance.applyTextSizes(tableView as ViewGroup?);
		App.instance.runInBackground({ startSync(this); });
	}

	/**
	 * The auto-mute MIDI switch is enabled only when auto mute is on and the auto-stop bars are
	 * not 0. For example, auto mute on with 0 bars clears the switch and locks it. Outside the
	 * MIDI conditions nothing changes, and the row does not exist then.
	 */
	fun updateTempoAutoMuteMidi() {
		// select auto mute midi if auto muting and auto stop bars is not none
		
		if (Build.VERSION.SDK_INT >= 23) {
			// Check if MIDI is supported and the old framework is not being forced
			if (App.instance.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI)
					&& !TextHelper.isTruthy(App.instance.getSetting("useOldMidiFramework"))) {
				if (getBoolValue("tempoAutoMute")
						&& getIntValue("tempoAutoStopBars") != 0) {
					findFieldView("tempoAutoMuteStartMidi")?.isEnabled = true;
				}
				else {
					setBoolValue("tempoAutoMuteStartMidi", false);
					findFieldView("tempoAutoMuteStartMidi")?.isEnabled = false;
				}
			}
		}
	}

	/**
	 * The request code is made from `R.id.confirmDelete`, which `onActivityResult` here does not
	 * match, so the dialog's result goes to the base class's handler.
	 */
	override fun onDeleteClicked() {
		val info = InputDialogFragment();
		val args = Bundle();
		args.putString("title", context.getString(R.string.DELETE_ACCOUNT));
		args.putString("message", context.getString(R.string.CONFIRM_DELETE_ACCOUNT));
		args.putString("button1Text", context.getString(R.string.BUTTON_DELETE));
		args.putString("button2Text", context.getString(R.string.BUTTON_CANCEL));
		
		info.arguments = args;
		
		info.setTargetFragment(this, ViewUtils.toUnsignedShort(R.id.confirmDelete));
		info.show(parentFragmentManager, "confirmDelete")
	}
	
	/**
	 * Turns a comma-separated id list into the preset names. For example, "3,1" gives the name of
	 * record 3, then ", ", then the name of record 1, in list order.
	 */
	public  fun midiPresetNames(value:String):String {
		val temp = ArrayList<String>();
		var tempId = "";
		
		for (id in TextHelper.split(value, ",")) {
			tempId = id;
			temp.add(App.instance.database.getRecordField(TableName.midiPresetContentsLabels, tempId, "name"));
		}

		return TextHelper.join2(temp, ", ");
	}
	
	/**
	 * Lists the names of every trigger whose setting includes this action. Each trigger record's
	 * "key" field names a setting that holds a comma list of action ids. A setting of "4,12"
	 * matches action "12" but not "2", because whole tokens are compared. Names follow the order
	 * of the table's key set.
	 */
	public  fun triggersForAction(action:String):String {
		val temp = ArrayList<String>();
		var tempId = "";
		var tempName = "";
		var tempKey = "";
		var tempActions = "";
		
		for (id in App.instance.database.getTableData(TableName.remoteControlTriggers).keys) {
			tempId = id;

			tempName = App.instance.database.getRecordField(TableName.remoteControlTriggers, tempId, "name");
			tempKey = App.instance.database.getRecordField(TableName.remoteControlTriggers, tempId, "key");
			tempActions = App.instance.getSetting(tempKey);
			
			if (tempActions != "" && TextHelper.split(tempActions, ",").contains(action)) {
				temp.add(tempName);
			}
		}
		
		return TextHelper.join2(temp, ", ");
	}

	/**
	 * The browser shows directories only and starts at the field's current path; the chosen path
	 * returns through the `directoryPicker` branch of `onActivityResult`.
	 */
	fun showDirectoryPicker(key:String) {
		val picker = FileBrowserFragment();
		
		picker.windowTitle = R.string.SELECT_DIRECTORY;
		picker.directoriesOnly = true;
		picker.pickedDirectory = getFieldValue("fileDownloadDirectory");
		picker.currentPath = picker.pickedDirectory;
		
		App.instance.openPopup(this, picker, R.id.popupSizeSmall, ViewUtils.toUnsignedShort(R.id.directoryPicker));
	}
	
	/**
	 * Multiple rollbacks can be selected; the list returns through `onActivityResult` to
	 * `onRollbacksPicked`.
	 */
	fun showRollbackPicker() {
		val picker = RollbackFragment();
		picker.bindListView(this);
		picker.setMultipleSelect(true);
		picker.setRestoring(false);
		App.instance.openPopup(this, picker, R.id.popupSizeSmall, ViewUtils.toUnsignedShort(R.id.rollbackPicker));
	}
	
	fun showScreenDisplay() {
		val picker = PhotoPreviewFragment();
		
		App.instance.openPopup(this, picker, R.id.popupSizeFullScreen, ViewUtils.toUnsignedShort(R.id.screenDisplay));
	}
	
	/**
	 * Called by `retryRefresh` on each polling tick. While a sync runs, it saves and rebuilds the
	 * table so the status rows update; once idle, it cancels polling, which also saves and reloads
	 * one last time.
	 */
	fun handleBackPress() {
		if (App.instance.sync.getSyncState() != ConnectionState.idle) {
			resetEditor();
			reloadTable(true);
		}
		else {
			cancelPendingSync();
		}
	}
	
	override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {

		// Result codes are matched against the same ViewUtils.toUnsignedShort(R.id...) value passed to
		// setTargetFragment or openPopup, so both sides must use that conversion or no branch will
		// match; only resultCode 1 counts as confirmation.
		if (requestCode == ViewUtils.toUnsignedShort(R.id.midiPresetContents) && resultCode == 1) {
			// The preset order arrives as a string list extra and replaces `midiPresetOrder`.
			saveMidiOrder(resultData?.getStringArrayListExtra("midiPresetContents"));
		}
		else if (requestCode == ViewUtils.toUnsignedShort(R.id.remoteControlAction) && resultCode == 1) {
			resultData?.getStringExtra("action")?.let { saveRemoteAction(it) };
		}
		else if (requestCode == ViewUtils.toUnsignedShort(R.id.rollbackPicker) && resultCode == 1) {
			// The picked rollbacks arrive as a serializable `HistoryItem` list, and
			// `onRollbacksPicked` ignores a null or empty list.
			onRollbacksPicked(resultData?.getSerializableExtra("rollbacksPicked") as ArrayList<HistoryItem>);
		}
		else if (requestCode == ViewUtils.toUnsignedShort(R.id.directoryPicker) && resultCode == 1) {
			resultData?.getStringExtra("directoryPicked")?.let { onDirectoryPicked(it) };
		}
		else if (requestCode == ViewUtils.toUnsignedShort(R.id.confirmResetLocalData) && resultCode == 1) {
			// Confirming the local data reset resets the sync and starts polling its progress.
			resetSyncState();
		}
		else if (requestCode == ViewUtils.toUnsignedShort(R.id.confirmRemoveDownloadedFiles) && resultCode == 1) {
			onRemoveDownloadedFilesConfirmed();
		}
		else {
			// Any other request code or result, including the delete confirmation, goes to the
			// base class.
			super.onActivityResult(requestCode, resultCode, resultData);
		}
	}
	
	fun onRemoveDownloadedFilesConfirmed() {
		// Sync is cancelled and the queued download requests are set to "[]" and committed before
		// the files are removed in the background, so a running sync does not keep downloading
		// them.
		App.instance.sync.cancelSync();
		App.instance.putSetting("fileDownloadRequests", "[]");
		App.instance.commitEdits();

		App.instance.applyTextSizes(findCellView("removeDownloadedFiles")?.findViewById<View>(R.id.field_wrapper) as ViewGroup);
		// The companion `startBackup` deletes the current account's files in the background, then
		// resets progress and calls `saveAndSync` on the activity thread.
		App.instance.runInBackground({ startBackup(this); });
	}

	override fun completePicking() {
		// Does nothing while unsaved edits exist, so the table is not rebuilt over them.
		if (saveNeeded) return;

		super.completePicking();

		// For a new account, the revert button is shown and the save and delete buttons are left
		// to the base class. Every other section shows save and hides delete.
		if (newItem) revertButton?.visibility = View.VISIBLE;

		// decide what buttons are visible
		if (newItem) {
		}
		else if (section == "general") {
			saveButton?.setVisibility(View.VISIBLE)
			deleteButton?.setVisibility(View.GONE);
		}
		else {
			saveButton?.setVisibility(View.VISIBLE)
			deleteButton?.setVisibility(View.GONE);
		}

		if (section == "audio_midi") {
			// The order is loaded before `reloadTable`, so the sendMidiOrder row can show the
			// preset names.
			midiPresetOrder = App.instance.getSetting("sendMidiOrder");
		}
		
		// MIDI is started for both sections that list MIDI ports, and remoteControl also runs
		// `initMidi` after `startMidi`.
		if (section == "tempo_pitch" || section == "remoteControl") {
			App.instance.startMidi();
		}
		if (section == "remoteControl") {
			App.instance.initMidi();
		}

		reloadTable(true);

		// The title is set after the reload, then polling starts if a sync is running.
		onPickerHidden();
		
		schedulePendingSync();
	}
	
	// while the sync section is shown and a sync is running, start polling it
	fun schedulePendingSync() {
		
		// Applies only to the visible sync section with a non-idle sync, and only when no chain
		// exists. It saves and reloads once, then posts the runnable at once; each run calls
		// `retryRefresh` with 500 ms.
		if (section == "sync" && view != null) {
			if (App.instance.sync.getSyncState() != ConnectionState.idle) {
				if (pendingSync == null) { 
					resetEditor();
					reloadTable(true);
					
					val runnable = Runnable { retryRefresh(this, 500); };
					pendingSync = runnable;
					
					App.instance.timerHandler.post(runnable);
				}
			}
		}
	}
	
	fun cancelPendingSync() {
		
		// Outside the sync section, or without a view, nothing happens. Otherwise any posted
		// runnable is removed and cleared, and the form is saved and reloaded even if nothing was
		// pending.
		if (section == "sync" && view != null) {
			val pending = pendingSync;
			if (pending != null) {
				App.instance.timerHandler.removeCallbacks(pending);
				pendingSync = null;
			}		
			resetEditor();
			reloadTable(true);
		}
	}

	fun resetSyncState() {
		// The reset is started with this fragment as listener before the polling check, so a
		// non-idle state starts the status updates.
		App.instance.sync.resetSync(this);
		
		schedulePendingSync()
	}
	
	fun showResetLocalDataDialog(key:String) {
		val info = InputDialogFragment();
		val args = Bundle();
		args.putString("title", context.getString(R.string.RESET_LOCAL_DATA));
		args.putString("message", context.getString(R.string.CONFIRM_RESET_LOCAL_DATA));
		args.putString("button1Text", context.getString(R.string.BUTTON_CONTINUE));
		args.putString("button2Text", context.getString(R.string.BUTTON_CANCEL));
		
		info.arguments = args;
		
		// The request code must match the `confirmResetLocalData` branch in `onActivityResult`,
		// and only a result of 1 resets.
		info.setTargetFragment(this, ViewUtils.toUnsignedShort(R.id.confirmResetLocalData));
		info.show(parentFragmentManager, "confirmResetLocalData")
	}
	
	fun showRemoveDownloadedFilesDialog(key:String) {
		val info = InputDialogFragment();
		val args = Bundle();
		args.putString("title", context.getString(R.string.REMOVE_DOWNLOADED_FILES));
		// The message is formatted with the download-missing-files label; confirming leads to
		// `onRemoveDownloadedFilesConfirmed`.
		args.putString("message", String.format(context.getString(R.string.CONFIRM_REMOVE_DOWNLOADED_FILES), context.getString(R.string.DOWNLOAD_MISSING_FILES)));
		args.putString("button1Text", context.getString(R.string.BUTTON_REMOVE));
		args.putString("button2Text", context.getString(R.string.BUTTON_CANCEL));
		
		info.arguments = args;
		
		info.setTargetFragment(this, ViewUtils.toUnsignedShort(R.id.confirmRemoveDownloadedFiles));
		info.show(parentFragmentManager, "confirmRemoveDownloadedFiles")
	}
	
	fun onRollbackRequested(key:String) {
		showRollbackPicker();
	}
	
	fun startRemoteControl(key:String) {
		// Starts linking in remote-control mode; `onLinkModeChanged` then updates the follow row.
		App.instance.deviceLinker.startLinking(this, LinkMode.remoteControl);
	}
	
	fun startScreenSharing(key:String) {
		App.instance.deviceLinker.startLinking(this, LinkMode.screenSharing);
	}
	
	override fun onLinkModeChanged(feature:LinkMode) {
		
		// Screen sharing opens the display popup, and remote control turns the follow row into a
		// stop button. The table is reloaded without a full rebuild in both cases.
		if (feature == LinkMode.screenSharing) {
			showScreenDisplay();
		}
		else if (feature == LinkMode.remoteControl) {
			// update button to offer to stop
			updateCell("remoteFollow", ListItem::label, getString(R.string.FOLLOW_REMOTE_STOP));
			updateCell("remoteFollow", ListItem::action, ::stopRemoteFollow);
		}
		
		// refresh table
		reloadTable(false);
	}
	
	fun stopRemoteFollow(key:String) {
		// Stops following, then points the follow row back at `startRemoteControl` with its start
		// label, the opposite of `onLinkModeChanged`.
		App.instance.deviceLinker.stopRemoteFollow();

		// update button
		updateCell("remoteFollow", ListItem::label, getString(R.string.FOLLOW_REMOTE));
		updateCell("remoteFollow", ListItem::action, ::startRemoteControl);
		
		// refresh table
		reloadTable(false);
	}
	
	fun onRollbacksPicked(rollbacksPicked:ArrayList<HistoryItem>?) {
		
		// Rollbacks are applied only when at least one was picked; null or empty lists are
		// ignored.
		if (rollbacksPicked != null && rollbacksPicked.size != 0) {
			App.instance.sync.applyRollbacks(App.instance.accountId, rollbacksPicked, this);
		}
	}
	
	override fun onSyncFinished() {
		// Only clears the progress state; polling ends on its own at the next tick that finds the
		// sync idle.
		App.instance.resetProgress();
	}
	
	override fun onSyncStarted() {

		App.instance.applyTextSizes(tableView as ViewGroup?);
	}
	
	override fun onFieldChanged(sender:Any) {
		
		saveNeeded = true;
		
		// make sure appropriate buttons are showing
		updateButtons();

		// A String sender is used as the field name, and a View is mapped to its field id; any
		// other sender gives "", which matches none of the cases below.
		val fieldName = if (sender is String) sender else if (sender is View) fieldIdForView(sender) else "";
		
		if (fieldName == "colorTheme") {
			// update invertPDFColors flag
			setBoolValue("invertPDFColors", (TextHelper.parseLeadingInt(getRadioValue("colorTheme")) == ColorTheme.dark.ordinal));
		}

		// The note is shown only when old chord positioning is on and the chosen font key parses
		// to less than 3.
		if (fieldName == "lyricsFont" && TextHelper.isTruthy(App.instance.getSetting("useOldChordPositioning")) && TextHelper.parseLeadingInt(findKeyForName("lyricsFont")) < 3) {
			
			// show warning to user
			val info = InputDialogFragment();
			val args = Bundle();
			args.putString("title", "");
			args.putString("message", context.getString(R.string.LYRICS_FONT_NOTE));
			args.putString("button1Text", context.getString(R.string.BUTTON_OK));
		
			info.arguments = args;
		
			info.setTargetFragment(this, 0);
			info.show(parentFragmentManager, "lyricsFontNote")
		}

		// Either input can change whether auto-mute MIDI is allowed, so both re-run the check.
		if (fieldName == "tempoAutoMute" || fieldName == "tempoAutoStopBars") {
			updateTempoAutoMuteMidi();
		}

		if (fieldName == "autoSync") {
			updateAutoDownloadState();
		}

		if (fieldName == "personalSyncLyrics") {
			updatePersonalLyricsState();
		}

		if (fieldName == "personalSyncChords") {
			updatePersonalChordsState();
		}

		if (fieldName == "personalSyncNotes") {
			updatePersonalNotesState();
		}
		
		if (fieldName == "screenBroadcast" && getBoolValue("screenBroadcast")) {
		
			// Turning the switch on calls `onResumeHook` only when the stored setting is already
			// truthy; the form's new value is stored only when `resetEditor` runs.
			if (TextHelper.isTruthy(App.instance.getSetting("screenBroadcast"))) {
				App.instance.deviceLinker.onResumeHook();
			}
		}
		
		if (fieldName == "remoteBroadcast" && getBoolValue("remoteBroadcast")) {
		
			// Same rule for action broadcasting: only a stored truthy value triggers
			// `onResumeHook`.
			if (TextHelper.isTruthy(App.instance.getSetting("remoteBroadcast"))) {
				App.instance.deviceLinker.onResumeHook();
			}
		}
	}
}
