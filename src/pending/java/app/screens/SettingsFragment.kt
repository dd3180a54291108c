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

class SettingsFragment: ItemEditFragment(), SyncManager.SyncListener,
    PeerLinker.LinkingListener {

    lateinit var section: String
    lateinit var sectionName: String
    private var statusText = ""
    var pendingAction: Runnable? = null
    private var debugMode = false

    // Deletes the item, returns to the top level and reloads the accounts list after a brief delay
    fun deleteAndReturn() {
        super.deleteItem()

        // Popping happens before the delayed refresh, so the accounts list is reloaded only after
        // the stack has settled back to the top level.
        App.instance.popFragments(requireActivity(), -1)

        val runnable = Runnable {
            refreshFirstAccount()
        }

        // The 500 ms delay lets the pop finish before refreshFirstAccount reads the fragment
        // stack.
        App.instance.timerHandler.postDelayed(runnable, 500)
    }

    // Saves changed auto-download preferences and starts a sync
    fun saveAutoDownloadSettings(s: String) {
        // The stored setting is a string, so it is read through isTruthy to compare it with the
        // switch state; the setting is written only when the two differ.
        var prevAutoDownload = TextHelper.isTruthy(App.instance.getSetting("autoDownload"))
        var autoDownload = isSwitchChecked("autoDownload")

        if (autoDownload != prevAutoDownload) {
            App.instance.putSetting("autoDownload", getSwitchString("autoDownload"))
            App.instance.commitEdits()
        }

        // parseLeadingDouble reads the numeric prefix of the stored string, so a value saved as
        // "25.000000" compares equal to a field value of 25.0 and is not rewritten.
        var prevAutoDownloadSizeLimit = TextHelper.parseLeadingDouble(
            App.instance.getSetting("autoDownloadSizeLimit"))
        var autoDownloadSizeLimit = getDoubleValue("autoDownloadSizeLimit")

        if (autoDownloadSizeLimit != prevAutoDownloadSizeLimit) {
            // Locale.US keeps the decimal separator a dot; with a comma locale, 2.5 would be saved
            // as "2,500000" and parse back as 2.
            val sIndex = String.format(Locale.US, "%f", getDoubleValue("autoDownloadSizeLimit"))
            App.instance.putSetting("autoDownloadSizeLimit", sIndex)
            App.instance.commitEdits()
        }

        // The sync starts even when neither setting changed.
        App.instance.sync.startSync(App.instance.accountId, this)

        schedulePendingSync()
    }

    override fun onItemsReceived(items: ArrayList<HistoryItem>) {
        // Both supertypes declare onItemsReceived, so the call names SyncManager.SyncListener to
        // pick its implementation explicitly.
        super<SyncManager.SyncListener>.onItemsReceived(items)
    }

    override fun onPickerHidden() {
        var pickerTitle: String

        if (isNew) {
            pickerTitle = context.getString(R.string.NEW_ACCOUNT)
        } else {
            pickerTitle = sectionName
        }

        setPickerTitle(pickerTitle)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The popup menu is inflated before the superclass adds its items, and the save and cancel
        // buttons are hidden only after the superclass has added them.
        if (section == "sync") {
            inflater.inflate(R.menu.popup, menu)
        }

        super.onCreateOptionsMenu(menu, inflater)

        if (section == "sync") {
            menu.findItem(R.id.save_button).isVisible = false
            menu.findItem(R.id.cancel_button).isVisible = false
        }
    }

    override fun onPickerStopped() {
        super.onPickerStopped()

        cancelPendingSync()
    }

    // Label for the sync button: the number of history changes to upload, or a plain check
    fun syncNowText(): String {
        val text: String

        // Read-only and new accounts get an empty label.
        if (!readOnly && !isNew) {
            // Zero changes falls through to the plain check label; a positive count is put into
            // the upload label.
            if (App.instance.dataStore.countChanges(BandDataStore.Table.history) > 0) {
                text = TextHelper.formatLabel(String.format(context.getString(R.string.SYNC_NOW_UPLOAD),
                    App.instance.dataStore.countChanges(BandDataStore.Table.history)))
            } else {
                text = TextHelper.formatLabel(context.getString(R.string.SYNC_NOW_CHECK))
            }
        } else {
            text = ""
        }

        return text
    }

    // Cancels any sync in progress and reloads the screen
    fun onSavedAccount(s: String) {
        App.instance.sync.cancelSync()

        reload(true)
    }

    // Hands the connect button's field wrapper to the app and starts connecting a Flic 2 button
    fun connectFlic2(s: String) {
        // The cast fails with an exception when the field or its wrapper is missing, since a null
        // result cannot be cast to ViewGroup.
        App.instance.setFlicContainer(findField("connectFlic2Button")?.findViewById<View>(R.id.field_wrapper) as ViewGroup)
        App.instance.connectFlic2()
    }

    // Passes the stop request on to the app
    fun stopScanning(s: String) {
        App.instance.refreshFlicButtons()
    }

    companion object {
        // Deletes the edited account, then finishes on the activity's thread
        private fun startSync(settingsFragment: SettingsFragment) {
            App.instance.deleteAccount(settingsFragment.itemId)

            val runnable = Runnable {
                onSyncFinished(settingsFragment)
            }

            // The deletion runs on the calling thread, and only the follow-up work is moved to the
            // activity's thread.
            App.instance.runOnActivityThread(settingsFragment.requireActivity(), runnable)
        }

        // Deletes the item, returns to the top level and refreshes the accounts list
        private fun onSyncFinished(settingsFragment: SettingsFragment) {
            settingsFragment.deleteAndReturn()
        }

        // Reloads the first screen when it is the accounts list
        private fun refreshFirstAccount() {
            // Assumes the fragment stack is non-empty; index 0 is the bottom-most screen, which is
            // the only one refreshed here.
            var firstFragment = App.instance.fragmentStack[0]

            if (firstFragment is AccountsFragment) {
                firstFragment.reload(true, true)
            }
        }

        // Removes the files of the current account, then resets and saves on the activity's thread
        private fun startBackup(settingsFragment: SettingsFragment) {
            App.instance.deleteFilesFor(App.instance.accountId)

            val runnable = Runnable {
                finishBackup()
            }

            App.instance.runOnActivityThread(settingsFragment.requireActivity(), runnable)
        }

        // Resets progress, then saves and syncs
        private fun finishBackup() {
            App.instance.resetProgress()
            App.instance.saveAndSync(false, true)
        }

        // Selects the chosen entry in the accounts list and updates the main view while it is showing
        private fun saveAccountName(accountsFragment: AccountsFragment, s: String) {
            accountsFragment.selectProject(s)

            if (App.instance.mainView.isShowing) {
                App.instance.mainView.isShowing = true
            }
        }

        // Pops fragments only when more than one is on the stack
        private fun showAccountsIfMultiple(settingsFragment: SettingsFragment) {
            if (App.instance.fragmentStack.size > 1) {
                // Pops one fragment, leaving the accounts list underneath when the stack has more
                // than one entry.
                App.instance.popFragments(settingsFragment.requireActivity(), 1)
            }
        }

        // Runs the pending action again after the given delay while the view still exists
        private fun retryRefresh(settingsFragment: SettingsFragment, time: Int) {
            // A destroyed view means the fragment has left the screen, so nothing is retried.
            if (settingsFragment.view != null) {
                settingsFragment.handleBackPress()

                settingsFragment.pendingAction?.let {
                    App.instance.timerHandler.postDelayed(it, time.toLong())
                }
            }
        }
    }
}
