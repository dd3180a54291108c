/*
 * Keeps the local database in step with a server: it pulls change history, asks the user to settle
 * conflicting edits, pushes local history rows in batches, and moves attached files in both
 * directions. A round starts in startSync with a "download" request. onFinished routes each reply
 * by action, and parseWebResponse turns JSON into HistoryItems on a background thread. On the UI
 * thread applyDownloadedItems then runs detectConflicts, resolveNextConflict, uploadChanges,
 * applyIncomingItems and finally handleSyncResult, which may start another round. The shared
 * fields incomingItems, conflicts, pendingSyncTime and the change flags carry state between these
 * steps. File transfers come from request queues saved as JSON in settings, and at most
 * maxConcurrentTransfers of them run at once.
 */
package app.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import app.base.ImportPickerFragment
import app.base.InputDialogFragment
import app.base.ItemIdComparator
import app.screens.AccountsFragment
import app.screens.LayoutEditFragment
import app.screens.MainScreen
import app.screens.SetListEditFragment
import app.screens.LayoutPickerFragment as SetListMenu
import app.screens.SettingsFragment
import app.screens.SmartListEditor
import app.screens.StagePlotFragment
import app.screens.StagePlotFragment2 as StagePlotMenu
import app.table.ItemEditFragment
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore.TableName
import com.lanritor.bandhelper.helpers.ConnectionState
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Collections
import java.util.Date
import java.util.Locale

class SyncManager(private val context: Context) : WebRequest.Listener {
    /**
     * Device label made of the model and the stored sync id. It is sent as device_name on every
     * request, and it is compared with each incoming item's source so that changes this device
     * made itself are not applied again.
     */
    private val deviceName = String.format("%s (%s)",
            Build.MODEL, App.instance.appData.getString("syncId", ""))
    /**
     * Id of the last history row put into an upload batch in this chain of rounds. uploadChanges
     * skips rows whose leading integer is at or below it, and handleSyncResult resets it to null
     * once the chain ends.
     */
    private var lastUploadedId: String? = null
    /**
     * Set by startSync to 5 when concurrentDownloads is truthy and to 1 otherwise. While it is
     * still 0, any file request created is parked in waitingFileRequests instead of starting.
     */
    private var maxConcurrentTransfers = 0
    /**
     * Taken from the third field of a successful lookup reply. After the next error-free sync
     * result, handleSyncResult calls createDefaultLayouts and clears it.
     */
    var reloadAfterSync = false
        private set

    /**
     * Set by cancelSync. It stops the apply loop, suppresses dialogs for late replies and blocks
     * follow-up rounds. startSync, autoDownloadFiles and applyRollbacks clear it again.
     */
    private var aborted = false
    private var syncListener: SyncListener? = null
    /**
     * Timestamp of the newest item handled in the current round. It is stored as lastSyncItemTime
     * only when a foreground round succeeds, and it is nulled after every result so that a failed
     * round never moves the cursor.
     */
    private var pendingSyncTime: String? = null
    /**
     * Set by resetSync. It makes startSync ask for source items, and it keeps applyIncomingItems
     * from queuing file downloads or raising file and chord flags while the whole database is
     * reloaded.
     */
    private var forceFullSync = false
    /**
     * Raised when a user's projects change or a project turns active. At the end of the last round
     * it triggers the accounts reload, the fallback choice of project and autoDownloadFiles.
     */
    private var fileSyncRequested = false
    /**
     * Raised when a file record's projects, users or manual_distribution field changes, so that
     * autoDownloadFiles checks again which local files belong on this device.
     */
    private var fileRecheckPending = false
    private var chordNamesChanged = false
    private var notificationsChanged = false
    /**
     * Download queue. Each entry is a map with action, table (the server table name), record, date
     * and manual ("1" or "0"), and a label once it starts. It is saved as JSON under
     * fileDownloadRequests after each change. The same map object becomes the WebRequest's
     * attributes, so edits through either reference change both.
     */
    private var downloadRequests = java.util.ArrayList<java.util.HashMap<String, Any?>>()
    /**
     * Upload queue, built the same way as the download queue but without the manual key, and saved
     * under fileUploadRequests.
     */
    private var uploadRequests = java.util.ArrayList<java.util.HashMap<String, Any?>>()
    /**
     * File transfers actually sent to the server. Its size is compared with maxConcurrentTransfers
     * before a new transfer starts, and releaseTransfer or finishDownload removes an entry and
     * pulls in the next waiting one.
     */
    private val activeTransfers = java.util.ArrayList<WebRequest>()
    /**
     * File requests already listed in webRequests but held back because every transfer slot was
     * busy. processWaitingRequests starts them oldest first, one per call.
     */
    private val waitingFileRequests = java.util.ArrayList<WebRequest>()
    /**
     * Every request not yet finished. onFinished removes a request before it dispatches, so each
     * handler's check for an empty list means that nothing else is outstanding and the sync can be
     * reported as finished.
     */
    val webRequests = java.util.ArrayList<WebRequest>()
    private var syncState = ConnectionState.idle
    /**
     * Items from the last download or upload reply. Conflict resolution removes entries from it,
     * applyIncomingItems drops this device's own items, and it is cleared after every sync or
     * history result.
     */
    var incomingItems = java.util.ArrayList<HistoryItem>()
        private set
    /**
     * Songs whose set-list counts must be recounted. The list is filled while items are applied
     * and is snapshot and cleared by handleSyncResult at the end of a chain.
     */
    private val changedSongIds = java.util.ArrayList<String>()
    private var newVersion = ""
    /**
     * Maps an incoming item id to the id of the local history row it collides with. Because this
     * is a HashMap, keys.first() takes whichever key the map iterates first, so conflicts are not
     * asked about in arrival order.
     */
    var conflicts = java.util.HashMap<String, String>()
        private set

    /**
     * For each record in the files, documents and recordings tables, finds the local copy and
     * decides whether it belongs on this device. A copy counts as complete when its length is at
     * least the record's filesize. For example, filesize "2048" and a 1000-byte file give an
     * incomplete copy that is queued again. A missing file has length 0, so it is complete only
     * when the size parses to 0 or less. Files the user may not see are deleted from the download
     * directory.
     */
    fun autoDownloadFiles(listener: SyncListener?) {
        aborted = false
        val a = App.instance
        val dir = a.getSetting("fileDownloadDirectory") + File.separator
        val ids = a.getVisibleProjectIds(a.selectedUser, true)

        for (table in listOf(TableName.files, TableName.documents, TableName.recordings)) {
            for (id in a.database.getTableData(table).keys) {
                // Manually distributed records are never fetched or deleted automatically.
                if (TextHelper.isTruthy(a.database.getRecordField(table, id, "manualDistribution"))) {
                    continue
                }
                val name = a.database.getRecordField(table, id, "name")
                val format = a.database.getRecordField(table, id, "format")
                // Without both a name and a format the local file name cannot be built, so the
                // record is skipped.
                if (name == "" || format == "") { continue }
                val nameWithId = "$name - $id.$format"
                val oProjects = a.database.getRecordField(table, id, "projects")
                val oUsers = a.database.getRecordField(table, id, "users")
                val fileSize = a.database.getRecordField(table, id, "filesize")
                val size = TextHelper.parseLeadingInt(fileSize)
                // The name with the id comes first, for example "Intro - 42.pdf". The bare
                // "Intro.pdf" is the fallback.
                var file = File(dir + nameWithId)
                var exists = file.exists()
                if ( ! exists) {
                    val nameWithoutId = "$name.$format"
                    file = File(dir + nameWithoutId)
                    exists = file.exists()
                }
                val complete = file.length() >= size

                val projects = TextHelper.split(oProjects, ",")

                // The record is visible when it shares at least one project with the user's
                // visible projects and its users list is empty or contains the selected user.
                if (a.hasCommonElement(projects, ids) && (oUsers.isNullOrEmpty() || TextHelper.split(oUsers, ",").contains(a.selectedUser))) {
                    if ( ! exists || ! complete) {
                        val date = a.database.getRecordField(table, id, "dateUpdated")
                        queueFileDownload(id, a.database.toDbTableName(table), date, false)
                    }
                } else {
                    // The deletion only goes ahead for paths that resolve inside the download
                    // directory.
                    if (exists && isInDirectory(dir, file)) { file.delete() }
                }
            }
        }
        // When handleSyncResult calls this method, both flags are still set, so no new round
        // starts here. The queued downloads are instead processed by handleSyncResult's own loop
        // right afterwards.
        if ( ! fileSyncRequested && ! fileRecheckPending) {
            startSync(a.accountId, syncListener)
        }
    }

    /**
     * Requests one chunk of change history that holds itemCount items. The reply goes through
     * parseWebResponse and applyDownloadedItems ("history") to handleHistoryResult, which passes
     * the items to the listener without applying them to the database.
     */
    fun downloadHistory(name: String, itemCount: Int, listener: SyncListener?) {
        syncListener = listener
        val request = WebRequest(context)
        request.listener = this
        val attributes = request.attributes
        attributes.put("label", context.getString(R.string.DOWNLOADING_HISTORY))
        webRequests.add(request)
        val params = HashMap<String, String?>()
        params.put("accountname", App.instance.getSetting("accountname"))
        params.put("username", App.instance.getSetting("username"))
        params.put("password", App.instance.getSetting("password"))
        // The empty after_time means the history is not limited by the stored sync cursor.
        params.put("after_time", "")
        params.put("device_name", deviceName)
        params.put("get_history", "1")
        params.put("get_history_chunk", String.format("%s", itemCount))
        params.put("platform", "Android")
        params.put("version", "3.3.7")
        setSyncState(ConnectionState.downloading)
        request.get("history", params)
    }

    /**
     * Turns a history reply code into an optional dialog. Only a result that contains "success"
     * reaches the listener. "offline" is reported only when the listener is the settings screen,
     * and "inactive" is silent. Whatever the outcome, it clears incomingItems, pendingSyncTime and
     * conflicts, then reports the sync as finished, so fetching history never moves the sync
     * cursor.
     */
    fun handleHistoryResult(resultString: String) {
        var title: String? = null
        var message: String? = null
        if (resultString == "offline") {
            if (syncListener is SettingsFragment) {
                title = context.getString(R.string.ERROR_SYNC_SYNC_OFFLINE_TITLE)
                message = context.getString(R.string.ERROR_SYNC_SYNC_OFFLINE)
            }
        }
        else if (resultString == "password_mismatch") {
            title = context.getString(R.string.ERROR_SYNC_PASSWORD_MISMATCH_TITLE)
            message = context.getString(R.string.ERROR_SYNC_PASSWORD_MISMATCH)
        }
        else if (resultString == "account_expired") {
            title = context.getString(R.string.ERROR_SYNC_ACCOUNT_EXPIRED_TITLE)
            message = context.getString(R.string.ERROR_SYNC_ACCOUNT_EXPIRED)
            // Read-only mode stays on until a later successful sync result deletes forceReadOnly.
            App.instance.putSetting("forceReadOnly", "1")
            App.instance.commitEdits()
        }
        else if (resultString == "user_inactive") {
            title = context.getString(R.string.ERROR_SYNC_USER_INACTIVE_TITLE)
            message = context.getString(R.string.ERROR_SYNC_USER_INACTIVE)
            App.instance.putSetting("forceReadOnly", "1")
            App.instance.commitEdits()
        }
        else if (resultString == "lookup_failed") {
            title = context.getString(R.string.ERROR_SYNC_SYNC_FAILED_TITLE)
            message = context.getString(R.string.ERROR_SYNC_SYNC_FAILED)
        }
        else if (resultString == "inactive") {
        }
        else if (resultString == "no_response") {
            title = context.getString(R.string.ERROR_SYNC_CONNECTION_TITLE)
            message = context.getString(R.string.ERROR_SYNC_CONNECTION)
        }
        else if ( ! resultString.contains("success")) {
            title = context.getString(R.string.ERROR_SYNC_UNEXPECTED_RESPONSE_TITLE)
            message = context.getString(R.string.ERROR_SYNC_UNEXPECTED_RESPONSE)
        }
        else {
            // The listener gets the live incomingItems list, which is cleared a few steps later. A
            // listener that keeps the items must copy them here.
            syncListener?.onItemsReceived(incomingItems)
        }

        // A dialog appears only when both a title and a message were set. The silent cases leave
        // at least one of them null.
        if (title != null && message != null) {
            val dialog = InputDialogFragment()
            val args = Bundle()
            args.putString("title", title)
            args.putString("message", message)
            args.putString("button1Text", context.getString(R.string.BUTTON_OK))
            dialog.arguments = args
            // The dialog targets the fragment returned by currentPicker(true) and is shown through
            // that fragment's manager.
            val player = App.instance.currentPicker(true)
            dialog.setTargetFragment(player, 0)
            dialog.show(player.fragmentManager, "setupAccount")
        }
        incomingItems.clear()
        pendingSyncTime = null
        conflicts.clear()
        setSyncState(ConnectionState.idle)
        syncListener?.onSyncFinished()
        return
    }

    /**
     * Replaces the in-memory download queue with the saved JSON. An empty setting or JSON that
     * fails to parse gives an empty queue, and the error is only logged.
     */
    fun loadFileDownloadRequests() {
        var objects = ArrayList<HashMap<String, Any?>>()
        val requestsString = App.instance.getSetting("fileDownloadRequests")
        if (requestsString != "") {
            try {
                val mapper = ObjectMapper()
                objects = mapper.readValue(requestsString, object : TypeReference<ArrayList<HashMap<String, Any?>>>() {})
            } catch (e: Exception) {
                Log.e("getFileDownloadRequests", "JSON deserialization error: $e")
            }
        }
        downloadRequests = objects
    }

    /**
     * Replaces the in-memory upload queue in the same way as the download queue.
     */
    fun loadFileUploadRequests() {
        var results = ArrayList<HashMap<String, Any?>>()
        val requestsString = App.instance.getSetting("fileUploadRequests")
        if (requestsString != "") {
            try {
                val mapper = ObjectMapper()
                results = mapper.readValue(requestsString, object : TypeReference<ArrayList<HashMap<String, Any?>>>() {})
            } catch (e: Exception) {
                Log.e("getFileUploadRequests", "JSON deserialization error: $e")
            }
        }
        uploadRequests = results
    }

    /**
     * Asks about one conflict at a time. The answer comes back through
     * SyncConflictDialog.onActivityResult, which edits incomingItems or the history table and
     * calls this method again. Once the map is empty the round continues with uploadChanges.
     */
    fun resolveNextConflict() {
        if (conflicts.keys.isEmpty()) { uploadChanges(); return }
        val itemId = conflicts.keys.first()
        val historyItemId = conflicts.values.first()

        val historyRecord = App.instance.database.getRecord(TableName.history, historyItemId)
        // If the local history row has already gone, there is nothing to ask about, so the
        // conflict is dropped and the next one is taken.
        if (historyRecord == null) {
            conflicts.remove(itemId)
            resolveNextConflict()
            return
        }

        val conflictingHistoryItem = HistoryItem(historyRecord)
        var incomingItem: HistoryItem? = null
        for (item in incomingItems) {
            if (item.itemId == itemId) { incomingItem = item; break }
        }
        // The dialog needs the incoming item for its field label and value. If no incoming item
        // carries this id, nothing further happens in this call.
        incomingItem ?: return

        val a = App.instance
        // The dialog labels are built from the local row's table and the incoming item's field.
        val tableName = a.database.singularize(conflictingHistoryItem.table)
        val fieldName = a.database.toDisplayLabel(incomingItem.field)
        val itemName = a.database.getItemName(conflictingHistoryItem)
        val localValue = a.database.formatItemValue(conflictingHistoryItem)
        val incomingValue = a.database.formatItemValue(incomingItem)
        val incomingUserId = incomingItem.user
        val incomingUsername = incomingItem.username
        val incomingSource = incomingItem.source

        var message: String
        val button1: String
        val button2: String

        val dialog = InputDialogFragment()
        val args = Bundle()
        args.putString("title", context.getString(R.string.CONFIRM_SYNC_CONFLICT_TITLE))

        // When the same user edited on two devices, the dialog names the other device instead of
        // the user.
        if (incomingUserId == a.selectedUser) {
            val pattern = context.getString(R.string.CONFIRM_SYNC_CONFLICT_SAME_USER)
            // The regex strips a parenthesised suffix and the spaces before it, so a source such
            // as "Pixel 7 (abc123)" is shown as "Pixel 7".
            message = String.format(pattern, fieldName, tableName, itemName, localValue, incomingValue, incomingSource?.replace(Regex("\\s*\\(.*\\)"), ""))
            button1 = context.getString(R.string.CONFIRM_SYNC_CONFLICT_OUTGOING_SAME_USER)
            button2 = String.format(context.getString(R.string.CONFIRM_SYNC_CONFLICT_INCOMING), incomingSource?.replace(Regex("\\s*\\(.*\\)"), ""))
        }
        else {
            val pattern = context.getString(R.string.CONFIRM_SYNC_CONFLICT)
            message = String.format(pattern, fieldName, tableName, itemName, localValue, incomingUsername, incomingValue)
            button1 = context.getString(R.string.CONFIRM_SYNC_CONFLICT_OUTGOING)
            button2 = String.format(context.getString(R.string.CONFIRM_SYNC_CONFLICT_INCOMING), incomingUsername)
        }

        args.putString("message", message)
        args.putString("button1Text", button1)
        args.putString("button2Text", button2)
        dialog.arguments = args

        // An invisible fragment is added as the dialog's target so that the answer reaches this
        // manager through onActivityResult.
        val fragment = SyncConflictDialog(this)
        val fragmentManager = a.navigationController.fragmentManager
        if (fragmentManager != null) {
            // commitNow attaches the target fragment at once, before it is set as the dialog's
            // target.
            fragmentManager.beginTransaction().add(fragment, "syncConflict").commitNow()
            // This is the same request-code expression that SyncConflictDialog.onActivityResult
            // compares against.
            dialog.setTargetFragment(fragment, ViewUtils.toUnsignedShort(R.id.syncConflict))
            dialog.show(fragmentManager, "syncConflict")
        }
    }

    /**
     * Puts a file download at the end of the queue. Any in-flight download of the same table and
     * record is cancelled, and every older queued entry for that pair is removed, so the queue
     * holds at most one entry per file. A null record id does nothing. Each call saves the queue.
     */
    fun queueFileDownload(recordId: String?, webTable: String, date: String, manual: Boolean) {
        if (recordId == null) { return }

        // Only the first matching request is cancelled. The break right after the remove also
        // avoids going on iterating a list that has just changed.
        for (webRequest in webRequests) {
            if (webRequest.action == "downloadFile" && webRequest.attributes["table"] == webTable &&
                    webRequest.attributes["record"] == recordId) {
                webRequest.cancel()
                webRequests.remove(webRequest)
                break
            }
        }
        // Iterating over a copy lets entries be removed from the live list while it is scanned.
        for (request in java.util.ArrayList(downloadRequests)) {
            if (request["table"] == webTable && request["record"] == recordId) {
                downloadRequests.remove(request)
            }
        }
        val downloadRequest = java.util.HashMap<String, Any?>()
        downloadRequest["action"] = "download"
        downloadRequest["table"] = webTable
        downloadRequest["record"] = recordId
        downloadRequest["date"] = date
        // The manual flag is stored as a string because the queue goes through JSON.
        // processDownloadRequest reads it back with isTruthy.
        downloadRequest["manual"] = if (manual) "1" else "0"
        downloadRequests.add(downloadRequest)
        saveFileDownloadRequests()
    }

    /**
     * Same dedupe-then-append pattern as queueFileDownload, for uploads. The date recorded comes
     * from the date_updated change that triggered the upload.
     */
    fun queueFileUpload(record: String, webTable: String, date: String) {
        for (webRequest in webRequests) {
            if (webRequest.action == "uploadFile" && webRequest.attributes["table"] == webTable &&
                        webRequest.attributes["record"] == record) {
                webRequest.cancel()
                webRequests.remove(webRequest)
                break
            }
        }
        for (request in java.util.ArrayList(uploadRequests)) {
            if (request["table"] == webTable && request["record"] == record) {
                uploadRequests.remove(request)
            }
        }
        val uploadRequest = java.util.HashMap<String, Any?>()
        uploadRequest["action"] = "upload"
        uploadRequest["table"] = webTable
        uploadRequest["record"] = record
        uploadRequest["date"] = date
        uploadRequests.add(uploadRequest)
        saveFileUploadRequests()
    }

    /**
     * Discards all local data and the sync cursor, then starts a round with forceFullSync set.
     * That flag makes startSync ask for source items and keeps file side effects off while the
     * data is reloaded. handleSyncResult calls this when the server replies with reset_needed.
     */
    fun resetSync(listener: SyncListener?) {
        syncListener = listener
        cancelSync()
        App.instance.database.clearAllTables()
        pendingSyncTime = null
        App.instance.putSetting("lastSyncItemTime", "")
        App.instance.commitEdits()
        // forceFullSync stays set until a round ends without starting a follow-up round.
        forceFullSync = true
        startSync(App.instance.accountId, syncListener)
    }

    /**
     * Writes the download queue to settings as JSON. A serialization error is only logged, and the
     * settings value is left as it was.
     */
    fun saveFileDownloadRequests() {
        val mapper = ObjectMapper()
        try {
            val requestsString = mapper.writeValueAsString(downloadRequests)
            val a = App.instance
            a.putSetting("fileDownloadRequests", requestsString)
            a.commitEdits()
        } catch (e: Exception) {
            Log.d("saveFileDownloadRequest", "JSON serialization error: $e")
        }
    }

    fun saveFileUploadRequests() {
        val mapper = ObjectMapper()
        try {
            val requestsString = mapper.writeValueAsString(uploadRequests)
            val a = App.instance
            a.putSetting("fileUploadRequests", requestsString)
            a.commitEdits()
        } catch (e: Exception) {
            Log.d("saveFileUploadRequests", "JSON serialization error: $e")
        }
    }

    /**
     * Sends local history rows in id order, at most 100 per request, skipping rows at or below
     * lastUploadedId. For example, with 250 pending rows the first round sends rows 1 to 100.
     * Success deletes them, and handleSyncResult starts another round that sends rows 101 to 200.
     * When there is nothing to send, the downloaded items are applied directly instead.
     */
    fun uploadChanges() {
        val changeIds = App.instance.database.listIds(TableName.history, null, false, false)
        if (changeIds.size > 0) {
            val request = WebRequest(context)
            request.listener = this
            val attributes = request.attributes
            attributes.put("label", context.getString(R.string.UPLOADING_CHANGES))
            webRequests.add(request)

            val lines = ArrayList<String>()
            lines.add("<?xml version=\"1.0\"?>")
            lines.add("<items>")

            // ItemIdComparator sets the order, and the cut-off check compares leading integers, so
            // the batch is built from the sorted copy.
            val outgoingIdsSorted = java.util.ArrayList<String>(changeIds)
            Collections.sort(outgoingIdsSorted, ItemIdComparator())

            var uploadIds = ArrayList<String>()
            for (itemId in outgoingIdsSorted) {
                if (lastUploadedId != null && TextHelper.parseLeadingInt(itemId) <= TextHelper.parseLeadingInt(lastUploadedId)) {
                    continue
                }
                // at most 100 changes per upload
                if (uploadIds.size >= 100) {
                    break
                }
                // Rows that vanished between the listing and this read are skipped and do not
                // count toward the 100.
                val historyRecord = App.instance.database.getRecord(TableName.history, itemId) ?: continue
                val item = HistoryItem(historyRecord)
                val action = item.action
                val table = item.table
                val record = item.record
                val field = item.field
                var value = item.value
                // Only the value is escaped for XML. The other elements are inserted as they are.
                value = request.escapeXml(value, true)

                lines.add("<item>\n<action>$action</action>\n<table>$table</table>\n<record>$record</record>" +
                        "\n<field>$field</field>\n<value>$value</value>\n</item>")

                // A new date_updated on a file record means the file content changed locally, so
                // the file itself is queued for upload with that date.
                if (action == "update" && field == "date_updated" &&
                        (table == "file" || table == "document" || table == "recording")) {
                    queueFileUpload(record, table, value)
                }
                // A deleted file record needs no upload, so any queued upload for it is dropped.
                if (action == "delete" && (table == "file" || table == "document" || table == "recording")) {
                    removeUploadRequests(record, table)
                }
                uploadIds.add(itemId)
            }

            lines.add("</items>")

            val xml = TextHelper.join2(lines, "\n")

            // When every row was filtered out, the request was never sent. It is removed so it
            // cannot hold the sync open, and the downloaded items are applied.
            if (uploadIds.size == 0) {
                webRequests.remove(request)
                applyIncomingItemsAsync(false, null)
                return
            }

            // handleSyncResult deletes exactly these history rows, and only when the reply is
            // successful, so a failed upload is sent again later.
            request.attributes["outgoingIds"] = uploadIds

            // The upload cursor moves as soon as the batch is built, before the server answers.
            lastUploadedId = uploadIds.last()
            val params = HashMap<String, String?>()
            params.put("accountname", App.instance.getSetting("accountname"))
            params.put("username", App.instance.getSetting("username"))
            params.put("password", App.instance.getSetting("password"))
            params.put("device_name", deviceName)
            params.put("platform", "Android")
            params.put("version", "3.3.7")
            setSyncState(ConnectionState.uploading)
            val data = HashMap<String, String?>()
            data.put("xml", xml)

            // The reply, action "upload", may carry server items. applyDownloadedItems puts them
            // ahead of the pending downloaded items and applies everything.
            request.post("upload", params, data)
        }
        else {
            // With no local changes at all, the round moves straight to applying what was
            // downloaded.
            applyIncomingItemsAsync(false, null)
        }
    }

    /**
     * Drops every queued upload for the given table and record and saves the queue, even when
     * nothing matched.
     */
    fun removeUploadRequests(record: String, webTable: String) {
        for (request in java.util.ArrayList(uploadRequests)) {
            if (request["table"] == webTable && request["record"] == record) {
                uploadRequests.remove(request)
            }
        }
        saveFileUploadRequests()
    }

    /**
     * Each state change also refreshes the sync button on the utility toolbar through the UI
     * thread.
     */
    fun setSyncState(value: ConnectionState) {
        syncState = value
        App.instance.runOnUiThread(App.instance.mainView) { App.instance.utilityToolbar.refreshButtons("sync") }
    }

    fun getSyncState(): ConnectionState {
        return syncState
    }

    /**
     * Looks up an account with the given credentials. The reply is plain text that onFinished
     * passes to handleSetupResult without JSON parsing. The screen size is sent in dp, formatted
     * with Locale.US so that the decimal separator is always a point, for example
     * "360.000000x640.000000".
     */
    fun setupAccount(name: String, username: String, password: String, localMode: Boolean, listener: SyncListener?) {
        val request = WebRequest(context)
        request.listener = this
        request.localMode = localMode
        val attributes = request.attributes
        attributes["label"] = context.getString(R.string.SETTING_UP_ACCOUNT)
        webRequests.add(request)
        val screenSize = ViewUtils.getRealDisplayRect(context)
        val screenWidth = ViewUtils.floatPxToDpExact(context, screenSize.width().toFloat())
        val screenHeight = ViewUtils.floatPxToDpExact(context, screenSize.height().toFloat())
        val params = java.util.HashMap<String, String?>()
        params["accountname"] = name
        params["username"] = username
        params["password"] = password
        params["device_name"] = deviceName
        params["platform"] = "Android"
        params["version"] = "3.3.7"
        params["screen_size"] = String.format(Locale.US,"%fx%f", screenWidth, screenHeight)
        setSyncState(ConnectionState.downloading)
        syncListener = listener
        // The listener is told that a sync started, and handleSetupResult later reports it
        // finished.
        listener?.onSyncStarted()
        request.get("lookup", params)
    }

    /**
     * Interprets the lookup reply. Known codes become dialogs. Text without a comma is shown as it
     * is under the connection-error title. Anything else is read as "accountId,name,reloadFlag",
     * creates and switches to that account and refreshes an open settings screen. No round is
     * started here.
     */
    fun handleSetupResult(resultString: String) {
        var title: String? = null
        // The message starts as the raw reply so that an unknown reply can be shown word for word.
        var message: String? = resultString
        if (resultString == "offline") {
            // Offline is only reported when the settings screen asked for the lookup. Otherwise
            // both values are null and no dialog appears.
            title = if (syncListener is SettingsFragment) context.getString(R.string.ERROR_SYNC_SETUP_OFFLINE_TITLE) else null
            message = if (syncListener is SettingsFragment) context.getString(R.string.ERROR_SYNC_SETUP_OFFLINE) else null
        }
        else if (resultString == "password_mismatch") {
            title = context.getString(R.string.ERROR_SYNC_PASSWORD_MISMATCH_TITLE)
            message = context.getString(R.string.ERROR_SYNC_PASSWORD_MISMATCH)
        }
        else if (resultString == "account_expired") {
            title = context.getString(R.string.ERROR_SYNC_ACCOUNT_EXPIRED_TITLE)
            message = context.getString(R.string.ERROR_SYNC_ACCOUNT_EXPIRED)
            App.instance.putSetting("forceReadOnly", "1")
            App.instance.commitEdits()
        }
        else if (resultString == "user_inactive") {
            title = context.getString(R.string.ERROR_SYNC_USER_INACTIVE_TITLE)
            message = context.getString(R.string.ERROR_SYNC_USER_INACTIVE)
            App.instance.putSetting("forceReadOnly", "1")
            App.instance.commitEdits()
        }
        else if (resultString == "lookup_failed") {
            title = context.getString(R.string.ERROR_SYNC_SYNC_FAILED_TITLE)
            message = context.getString(R.string.ERROR_SYNC_SYNC_FAILED)
        }
        else if ( ! resultString.contains(",")) {
            // the raw response is shown as the message
            title = context.getString(R.string.ERROR_SYNC_CONNECTION_TITLE)
        }
        else {
            // Expects at least three comma-separated parts. For example, "17,My Band,1" gives
            // account id "17", name "My Band" and reloadAfterSync true.
            val resultParts = TextHelper.split(resultString, ",")
            val accountId = resultParts[0]
            val name = resultParts[1]
            reloadAfterSync = TextHelper.isTruthy(resultParts[2])
            // An empty id in an otherwise well-formed reply means the server refused the setup.
            if (accountId == "") {
                title = context.getString(R.string.ERROR_SYNC_SETUP_FAILED_TITLE)
                message = context.getString(R.string.ERROR_SYNC_SETUP_FAILED)
            }
            else {
                val a = App.instance
                // The new account is created and selected before the settings screen is pointed at
                // it.
                a.createAccount(accountId, name)
                a.switchAccount(accountId, false, null)

                // In split mode the settings screen is the detail view, otherwise it is the
                // navigation view. Either cast gives null when some other screen is showing.
                val mainDetailView = a.mainView.isSplitMode()
                var prefsViewController: SettingsFragment? = null
                if (mainDetailView) {
                    prefsViewController = a.detailViewController as? SettingsFragment
                } else  {
                    prefsViewController = a.navigationController as? SettingsFragment
                }

                if (prefsViewController != null) {
                    prefsViewController.setItemId(accountId)
                    prefsViewController.resetEditor()
                    prefsViewController.reloadData()
                }

                // A null message means no dialog for a successful setup.
                message = null
            }
        }
        if (title != null && message != null) {
            val dialog = InputDialogFragment()
            val args = Bundle()
            args.putString("title", title)
            args.putString("message", message)
            args.putString("button1Text", context.getString(R.string.BUTTON_OK))
            dialog.arguments = args
            val player = App.instance.currentPicker(true)
            dialog.setTargetFragment(player, 0)
            dialog.show(player.fragmentManager, "setupAccount")
        }
        // Idle and finished are only reported when no other request is still outstanding.
        if (webRequests.size == 0) {
            setSyncState(ConnectionState.idle)
            syncListener?.onSyncFinished()
        }
    }

    /**
     * Starts only the oldest waiting file request, because each finished transfer frees a single
     * slot. The request's attributes action, "download" or "upload", picks the starter.
     */
    fun processWaitingRequests() {
        if (waitingFileRequests.size > 0) {
            val request = waitingFileRequests[0]
            if (request.attributes["action"] == "download") {
                startDownloadRequest(request)
            }
            else {
                uploadFileData(request)
            }
            waitingFileRequests.remove(request)
        }
    }

    /**
     * Begins a round by asking for the changes since the stored cursor. The queues are reloaded
     * from settings first so that a new round works from the saved state. When the database is in
     * memory only, nothing happens and the listener is not told.
     */
    fun startSync(accountId: String?, listener: SyncListener?) {
        val a = App.instance
        if (a.database.isInMemory()) { return }
        aborted = false
        // Allows five parallel file transfers when concurrent downloads are enabled, otherwise
        // one.
        maxConcurrentTransfers = if (TextHelper.isTruthy(a.getSetting("concurrentDownloads"))) 5 else 1
        syncListener = listener
        listener?.onSyncStarted()
        // The screen is kept on only for syncs started in the foreground, that is, when neither a
        // pending intent nor a pending runnable is set.
        if (a.pendingIntent == null && a.pendingRunnable == null) {
            a.keepScreenOn(a.mainView)
        }
        // Under background restrictions, the stored downloadOverCellular setting is switched off,
        // and processDownloadRequest then holds queued downloads while the network is metered.
        if (a.isBackgroundRestricted()) {
            a.putSetting("downloadOverCellular", "0")
            a.commitEdits()
        }
        loadFileDownloadRequests()
        loadFileUploadRequests()
        val request = WebRequest(context)
        request.listener = this
        // Download replies can be large, so this request gets a 120-second timeout.
        request.timeout = 120f
        val attributes = request.attributes
        attributes.put("label", context.getString(R.string.CHECKING_UPDATES))
        webRequests.add(request)
        // Normally the cursor is sent as after_time from lastSyncItemTime. A stored lastSyncItem
        // with no time is sent as after_item instead. For example, lastSyncItem "5300" with an
        // empty time sends after_item=5300.
        var timeLabel = "after_time"
        var timeField = "lastSyncItemTime"
        if (a.getSetting("lastSyncItem").isNotEmpty() && a.getSetting("lastSyncItemTime").isEmpty()) {
            timeLabel = "after_item"
            timeField = "lastSyncItem"
        }
        // Source items are requested when the chosen cursor is empty, as on a first sync, or when
        // a reset forced a full sync.
        val includeSourceItems = if (a.getSetting(timeField).isEmpty() || forceFullSync) "1" else "0"
        val params = HashMap<String, String?>()
        params.put("accountname", a.getSetting("accountname"))
        params.put("username", a.getSetting("username"))
        params.put("password", a.getSetting("password"))
        params.put(timeLabel, a.getSetting(timeField))
        // Asks for at most 1000 items per reply. handleSyncResult starts another round after a
        // reply with more than four items.
        params.put("limit", String.format("%d", 1000))
        params.put("include_source_items", includeSourceItems)
        params.put("device_name", deviceName)
        params.put("platform", "Android")
        params.put("version", "3.3.7")
        if (newVersion != "") {
            params.put("new_version", newVersion)
        }
        // Marks the request as a background fetch when a pending intent drives it.
        if (a.pendingIntent != null) {
            params.put("background_fetch", "1")
        }
        setSyncState(ConnectionState.downloading)
        request.get("download", params)
    }

    /**
     * Stops everything in flight. The download queue is emptied and saved, but the upload queue is
     * left as it is in memory and in settings. Transfer slots are cleared directly, without
     * releaseTransfer, so no waiting request starts afterwards.
     */
    fun cancelSync() {
        aborted = true
        waitingFileRequests.clear()
        activeTransfers.clear()
        downloadRequests.clear()
        saveFileDownloadRequests()
        // Each request is cancelled before the list is cleared.
        for (request in this.webRequests) {
            request.cancel()
        }
        webRequests.clear()
        setSyncState(ConnectionState.idle)
    }

    /**
     * Ends a download or upload round. It shows any error, and on success it advances the cursor
     * and deletes the uploaded history rows. It then either starts a follow-up round and returns,
     * or runs the end-of-chain work: flags, recounts, file queues and finish reporting. All of
     * that work runs only on the round that does not repeat.
     */
    fun handleSyncResult(resultString: String, request: WebRequest?) {
        // Only upload requests carry outgoingIds. A download-only round or a null request gives an
        // empty list, which means no local changes were confirmed.
        var outgoingIds = request?.attributes?.get("outgoingIds") as? java.util.ArrayList<String>
        if (outgoingIds == null) {
            outgoingIds = java.util.ArrayList()
        }
        var title: String? = null
        var message: String? = null
        // Offline is detected from the request's error, not from resultString, and it is reported
        // only to the settings screen.
        if (request?.error == "offline") {
            if ( syncListener is SettingsFragment) {
                title = context.getString(R.string.ERROR_SYNC_SYNC_OFFLINE_TITLE)
                message = context.getString(R.string.ERROR_SYNC_SYNC_OFFLINE)
            }
        }
        else if (resultString == "password_mismatch") {
            title = context.getString(R.string.ERROR_SYNC_PASSWORD_MISMATCH_TITLE)
            message = context.getString(R.string.ERROR_SYNC_PASSWORD_MISMATCH)
        }
        else if (resultString == "account_expired") {
            title = context.getString(R.string.ERROR_SYNC_ACCOUNT_EXPIRED_TITLE)
            message = context.getString(R.string.ERROR_SYNC_ACCOUNT_EXPIRED)
            App.instance.putSetting("forceReadOnly", "1")
            App.instance.commitEdits()
        }
        else if (resultString == "user_inactive") {
            title = context.getString(R.string.ERROR_SYNC_USER_INACTIVE_TITLE)
            message = context.getString(R.string.ERROR_SYNC_USER_INACTIVE)
            App.instance.putSetting("forceReadOnly", "1")
            App.instance.commitEdits()
        }
        else if (resultString == "lookup_failed") {
            title = context.getString(R.string.ERROR_SYNC_SYNC_FAILED_TITLE)
            message = context.getString(R.string.ERROR_SYNC_SYNC_FAILED)
        }
        else if (resultString == "upload_failed") {
            title = context.getString(R.string.ERROR_SYNC_UPLOAD_FAILED_TITLE)
            message = context.getString(R.string.ERROR_SYNC_UPLOAD_FAILED)
        }
        else if (resultString == "download_failed") {
            title = context.getString(R.string.ERROR_SYNC_DOWNLOAD_FAILED_TITLE)
            message = context.getString(R.string.ERROR_SYNC_DOWNLOAD_FAILED)
        }
        else if (resultString == "inactive") {
        }
        else if ( ! aborted) {
            // After cancelSync, none of the branches below run, so a late reply neither shows a
            // dialog nor moves the cursor.
            if (resultString == "no_response") {
                title = context.getString(R.string.ERROR_SYNC_CONNECTION_TITLE)
                message = context.getString(R.string.ERROR_SYNC_CONNECTION)
            }
            else if (resultString.startsWith("NOTICE: ")) {
                // For example, "NOTICE: Server maintenance" shows "Server maintenance". The title
                // is empty but not null, so the dialog still appears.
                message = resultString.replace("NOTICE: ", "")
                title = ""
            }
            else {
                // The server asked for a full reload. resetSync cancels everything and starts a
                // fresh round, so none of the later steps run for this reply.
                if (resultString.contains("reset_needed")) {
                    resetSync(syncListener)
                    return
                }

                // Any other reply counts as a failure unless it contains "success".
                if ( ! resultString.contains("success")) {
                    title = context.getString(R.string.ERROR_SYNC_UNEXPECTED_RESPONSE_TITLE)
                    message = context.getString(R.string.ERROR_SYNC_UNEXPECTED_RESPONSE)
                }
                else {
                    val a = App.instance
                    // Background fetches never move the cursor or lastSyncTime, so the next
                    // foreground sync asks for the same items again.
                    if (a.pendingIntent == null) {
                        // pendingSyncTime holds the newest applied item's timestamp. When it is
                        // null, for example when no items came back, the stored cursor stays as it
                        // is.
                        val syncTime = pendingSyncTime
                        if (syncTime != null) {
                            a.putSetting("lastSyncItemTime", syncTime)
                            if (a.getSetting("lastSyncItem") != "") {
                                a.deleteSetting("lastSyncItem")
                            }
                        }
                        // Records the wall-clock time of this successful sync.
                        a.putSetting("lastSyncTime", FormatHelper.formatDate(Date(), true))
                    }
                    // A successful round lifts read-only mode set by an earlier expired-account or
                    // inactive-user reply.
                    a.deleteSetting("forceReadOnly")
                    a.commitEdits()
                    // Only rows the server confirmed are deleted, so rows added during the round
                    // stay for the next batch.
                    for (outgoingId in outgoingIds) {
                        App.instance.database.removeRecord(TableName.history, outgoingId)
                    }
                    // If no user is selected yet, it is looked up by the stored username.
                    if (a.selectedUser.isNullOrEmpty()) {
                        a.currentUser = a.database.findId(TableName.users, "username", a.getSetting("username"), false)
                    }
                }
            }
        }
        if (title != null && message != null) {
            val a = App.instance
            // Dialogs are only shown for foreground syncs.
            if (a.pendingIntent == null && a.pendingRunnable == null) {
                val dialog = InputDialogFragment()
                val args = Bundle()
                args.putString("title", title)
                args.putString("message", message)
                args.putString("button1Text", context.getString(R.string.BUTTON_OK))
                dialog.arguments = args
                val player = a.currentPicker(true)
                dialog.setTargetFragment(player, 0)
                dialog.show(player.fragmentManager, "setupAccount")
            }
        }

        // hasChanges means this round uploaded rows, so there may be more rows still to send.
        val hasChanges = outgoingIds.size > 0
        // A reply with more than four items starts another foreground round.
        val received = incomingItems.size > 4
        // A null message, meaning no error, with at least one incoming item lets data listeners
        // reload.
        if (message == null && incomingItems.isNotEmpty()) App.instance.notifyDataListeners()

        incomingItems.clear()
        pendingSyncTime = null
        conflicts.clear()

        // saveAndSync is called only after an error-free round that uploaded or received items.
        if (message == null && (hasChanges || received)) {
            App.instance.saveAndSync(false, true)
        }
        val a = App.instance
        // The new_version parameter is sent at most once per round.
        a.deleteSetting("newVersion")
        newVersion = ""

        // Uploading continues round after round until a batch sends nothing. Returning here skips
        // the end-of-chain work, and the flags stay set for the final round.
        if (message == null && ! aborted && hasChanges) {
            startSync(a.accountId, syncListener)
            return
        }

        // Downloading continues in the foreground until a reply brings four items or fewer.
        if (message == null && ! aborted && received && a.pendingIntent == null) {
            startSync(a.accountId, syncListener)
            return
        }

        // After a file-related change or a full reload, the accounts screen at the bottom of the
        // stack reloads if it is attached. Otherwise it is only marked active.
        if ((fileSyncRequested || forceFullSync) && a.fragmentStack.isNotEmpty()) {
            val accountsFragment = a.fragmentStack[0] as? AccountsFragment
            if (accountsFragment?.isAdded == true) accountsFragment.reload(true, true)
            else accountsFragment?.active = true
        }
        // Both are cleared only here, so they stay in force across every round of one chain.
        forceFullSync = false
        lastUploadedId = null

        if (message == null && reloadAfterSync) {
            a.createDefaultLayouts()
            reloadAfterSync = false
        }

        // The background task works on a snapshot, while the live list is emptied for the next
        // chain.
        val songsChangedCopy = ArrayList(changedSongIds)
        changedSongIds.clear()

        // Recounts every changed song in every project, off the UI thread.
        a.runInBackground {
            for (projectId in a.database.getTableData(TableName.projects).keys) {
                for (itemId in songsChangedCopy) {
                    // Empty ids and ids starting with "-" or "~" are skipped.
                    if (itemId == "" || itemId.startsWith("-") || itemId.startsWith("~")) {
                        continue
                    }
                    a.database.updateSongSetListCounts(itemId, projectId)
                }
            }
        }

        // Toolbar and notification updates run on the UI thread. The flag is cleared at once.
        if (notificationsChanged) {
            a.runOnUiThread(a.mainView) {
                a.utilityToolbar.refreshButtons("notifications")
                a.updateNotifications()
            }
            notificationsChanged = false
        }

        // If no project is selected, or the selected one is no longer visible to the user, the
        // first one for the user is selected, or "" when there is none.
        if (fileSyncRequested &&
                (
                        a.selectedProject == null ||
                        ! a.getVisibleProjectIds(a.selectedUser, true).contains(a.selectedProject)
                )
        ) {
            val newSetId = a.getFirstIdOf(a.selectedUser)
            a.selectedProject = newSetId ?: ""
        }
        // Runs while both flags are still set, so autoDownloadFiles only queues downloads and does
        // not start another round.
        if ((fileSyncRequested || fileRecheckPending) &&
                TextHelper.isTruthy(a.getSetting("autoDownload"))) {
            autoDownloadFiles(syncListener)
        }
        if (chordNamesChanged) {
            a.database.refreshPitchNames()
        }
        fileSyncRequested = false
        fileRecheckPending = false
        chordNamesChanged = false
        // Copies are iterated because processDownloadRequest and startUpload may remove entries
        // from the live queues.
        for (aRequest in java.util.ArrayList(downloadRequests)) {
            processDownloadRequest(aRequest)
        }
        for (uploadRequest in java.util.ArrayList(uploadRequests)) {
            startUpload(uploadRequest)
        }

        // With no requests left the sync is idle. The screen may sleep again unless a background
        // sync is running or the main screen is showing.
        if (webRequests.size == 0) {
            setSyncState(ConnectionState.idle)
            if (a.pendingIntent == null && a.pendingRunnable == null && a.mainView.currentFragment !is MainScreen) {
                a.clearKeepScreenOn(a.mainView)
            }
            syncListener?.onSyncFinished()
        }

        // In a background run, the next step goes to syncAccounts.
        if (a.pendingIntent != null || a.pendingRunnable != null) {
            a.syncAccounts()
        }
        return
    }

    /**
     * Starts, or parks, the upload of one queued entry. The entry map itself becomes the request's
     * attributes, so the label added here is also saved with the queue on its next save. Manually
     * distributed records are dropped from the queue instead.
     */
    fun startUpload(requestDescription: java.util.HashMap<String, Any?>) {
        val a = App.instance
        val table = a.database.tableFromName(requestDescription.get("table") as String)
        val id = requestDescription.get("record") as String
        val name = a.database.getRecordField(table, id, "name")
        // Manually distributed files are never uploaded automatically, so the queue entry is
        // removed for good.
        if (TextHelper.isTruthy(a.database.getRecordField(table, id, "manualDistribution"))) {
            uploadRequests.remove(requestDescription)
            saveFileUploadRequests()
            return
        }
        // A request whose attributes equal this entry already exists, so the upload is running or
        // waiting and is not started twice.
        for (w in webRequests) {
            if (w.attributes == requestDescription) {
                return
            }
        }
        requestDescription.put("label", String.format(context.getString(R.string.UPLOADING_FILE), name))
        val webRequest = WebRequest(context)
        webRequest.listener = this
        webRequest.attributes = requestDescription
        webRequests.add(webRequest)
        // The upload starts at once while a slot is free, otherwise it waits in line.
        if (activeTransfers.size < maxConcurrentTransfers) {
            uploadFileData(webRequest)
        }
        else {
            waitingFileRequests.add(webRequest)
        }
    }

    /**
     * Turns an upload outcome into queue changes and an optional dialog, then frees the transfer
     * slot. no_record, no_file and any unlisted code, including an empty one, remove the queued
     * entry. Auth, connection and memory errors keep it for a later attempt.
     */
    fun handleUploadResult(webRequest: WebRequest) {
        // A null or empty error becomes "", which falls through to the success branch.
        val code = if (webRequest.error.isNullOrEmpty()) "" else webRequest.error
        val table = webRequest.attributes["table"] as String
        val id = webRequest.attributes["record"] as String
        val date = webRequest.attributes["date"] as String
        val tableName = App.instance.database.tableFromName(table)
        val item = App.instance.database.getRecord(tableName, id)
        val name = item?.get("name") as String?
        val format = item?.get("format") as String?
        var title: String? = null
        // The message starts non-null, so the offline branch stays silent unless the settings
        // screen is the listener, because the title is still null then.
        var message: String? = ""
        if (webRequest.error == "offline") {
            if (syncListener is SettingsFragment) {
                title = context.getString(R.string.ERROR_SYNC_SYNC_OFFLINE_TITLE)
                message = context.getString(R.string.ERROR_SYNC_SYNC_OFFLINE)
            }
        }
        else if (code == "password_mismatch") {
            title = context.getString(R.string.ERROR_SYNC_PASSWORD_MISMATCH_TITLE)
            message = context.getString(R.string.ERROR_SYNC_PASSWORD_MISMATCH)
        }
        else if (code == "account_expired") {
            title = context.getString(R.string.ERROR_SYNC_ACCOUNT_EXPIRED_TITLE)
            message = context.getString(R.string.ERROR_SYNC_ACCOUNT_EXPIRED)
            App.instance.putSetting("forceReadOnly", "1")
            App.instance.commitEdits()
        }
        else if (code == "user_inactive") {
            title = context.getString(R.string.ERROR_SYNC_USER_INACTIVE_TITLE)
            message = context.getString(R.string.ERROR_SYNC_USER_INACTIVE)
            App.instance.putSetting("forceReadOnly", "1")
            App.instance.commitEdits()
        }
        else if (code == "save_error") {
            title = context.getString(R.string.ERROR_SYNC_UPLOAD_SAVE_FAILED_TITLE)
            message = context.getString(R.string.ERROR_SYNC_UPLOAD_SAVE_FAILED)
        }
        else if (code == "lookup_failed") {
            title = context.getString(R.string.ERROR_SYNC_SYNC_FAILED_TITLE)
            message = context.getString(R.string.ERROR_SYNC_SYNC_FAILED)
        }
        else if (code == "inactive") {
        }
        else if (code == "no_response") {
            title = context.getString(R.string.ERROR_SYNC_CONNECTION_TITLE)
            message = context.getString(R.string.ERROR_SYNC_CONNECTION)
        }
        else if (code == "upload_failed") {
            title = context.getString(R.string.ERROR_SYNC_UPLOAD_FAILED_TITLE)
            message = context.getString(R.string.ERROR_SYNC_UPLOAD_FAILED)
        }
        else if (code == "no_record") {
            // The record is gone, so the upload can never succeed and all entries for it are
            // removed.
            title = context.getString(R.string.ERROR_SYNC_UPLOAD_NO_RECORD_TITLE)
            message = context.getString(R.string.ERROR_SYNC_UPLOAD_NO_RECORD)
            for (request in java.util.ArrayList(uploadRequests)) {
                if (request["table"] == table && request["record"] == id) {
                    uploadRequests.remove(request)
                }
            }
            saveFileUploadRequests()
        }
        else if (code == "no_file") {
            title = context.getString(R.string.ERROR_SYNC_UPLOAD_NO_FILE_TITLE)
            message = context.getString(R.string.ERROR_SYNC_UPLOAD_NO_FILE)
            for (i in java.util.ArrayList(uploadRequests)) {
                if (i["table"] == table && i["record"] == id) {
                    uploadRequests.remove(i)
                }
            }
            saveFileUploadRequests()
        }
        else if (code == "out_of_memory") {
            // The entry stays queued, so the upload is tried again on a later sync.
            title = context.getString(R.string.ERROR_SYNC_UPLOAD_FILE_MEMORY_TITLE)
            message = String.format(context.getString(R.string.ERROR_SYNC_UPLOAD_FILE_MEMORY), name)
        }
        else {
            // Success, or any unlisted code: the entry is done and no dialog is shown.
            for (uploadRequest in java.util.ArrayList(uploadRequests)) {
                if (uploadRequest["table"] == table && uploadRequest["record"] == id) {
                    uploadRequests.remove(uploadRequest)
                }
            }
            saveFileUploadRequests()
            message = null
        }
        if (title != null && message != null) {
            val dialog = InputDialogFragment()
            val args = Bundle()
            args.putString("title", title)
            args.putString("message", message)
            args.putString("button1Text", context.getString(R.string.BUTTON_OK))
            dialog.arguments = args
            val player = App.instance.currentPicker(true)
            dialog.setTargetFragment(player, 0)
            dialog.show(player.fragmentManager, "setupAccount")
        }
        // Called even for uploads that never took a slot. The remove is then a no-op, but a
        // waiting request still starts.
        releaseTransfer(webRequest)
    }

    /**
     * Reads the whole local file into memory, encodes it as Base64 and posts it with the record's
     * table and id. A missing record or a missing or empty file is reported through
     * handleUploadResult as no_record or no_file, after the request is taken out of both lists.
     */
    fun uploadFileData(webRequest: WebRequest) {
        val table = webRequest.attributes["table"] as? String
        val id = webRequest.attributes["record"] as? String
        // Without table and record there is nothing to send, and the method returns quietly.
        if (table == null || id == null) {
            return
        }
        val params = HashMap<String, String?>()
        params["accountname"] = App.instance.getSetting("accountname")
        params["username"] = App.instance.getSetting("username")
        params["password"] = App.instance.getSetting("password")
        params["table"] = table
        params["record"] = id
        params["device_name"] = deviceName
        params["platform"] = "Android"
        params["version"] = "3.3.7"
        val a = App.instance
        val tableName = a.database.tableFromName(table)
        val item = a.database.getRecord(tableName, id)
        // These failures are settled here, so the request is removed before the handler runs.
        if (item == null) {
            webRequests.remove(webRequest)
            waitingFileRequests.remove(webRequest)
            webRequest.error = "no_record"
            handleUploadResult(webRequest)
            return
        }
        val name = item["name"] as String?
        val format = item["format"] as String?
        if (name == "" || format == "") {
            webRequests.remove(webRequest)
            waitingFileRequests.remove(webRequest)
            webRequest.error = "no_file"
            handleUploadResult(webRequest)
            return
        }
        // The server gets the plain name, while the local copy is stored with the id inserted.
        val filename = "$name.$format"
        val nameWithId = "$name - $id.$format"
        val path = App.instance.getSetting("fileDownloadDirectory") + File.separator + nameWithId

        val file = File(path)
        // Paths that resolve outside the download directory, and files that do not exist, give
        // size 0 and are reported as no_file.
        val size = if (isInDirectory(App.instance.getSetting("fileDownloadDirectory") + File.separator, file)) file.length().toInt() else 0
        val bytes = ByteArray(size)

        // Read errors are swallowed. Only the size check below decides whether the upload goes
        // ahead.
        try {
            val dis = DataInputStream(FileInputStream(file))
            dis.readFully(bytes)
            dis.close()
        } catch (e: Exception) {}

        if (size == 0) {
            webRequests.remove(webRequest)
            waitingFileRequests.remove(webRequest)
            webRequest.error = "no_file"
            handleUploadResult(webRequest)
            return
        }

        // Base64 makes the text about a third longer than the file. For example, 3000 bytes become
        // 4000 characters before the line breaks that Base64.DEFAULT adds.
        val fileDataEncoded = Base64.encodeToString(bytes, Base64.DEFAULT)

        val data = java.util.HashMap<String, String?>()
        data["file"] = fileDataEncoded
        params["filename"] = filename
        // filesize is the length of the encoded text, not of the raw file.
        params["filesize"] = fileDataEncoded.length.toString()

        // The slot is taken only once the post is really sent.
        activeTransfers.add(webRequest)
        setSyncState(ConnectionState.uploading)
        webRequest.post("uploadFile", params, data)
    }

    /**
     * Routes parsed items on the UI thread by the request's action. A download leads to conflict
     * detection and from there to uploading. An upload reply is applied right away. History and
     * rollback results go to their own handlers.
     */
    fun applyDownloadedItems(webRequest: WebRequest, items: java.util.ArrayList<HistoryItem>) {
        if (webRequest.action == "download") {
            incomingItems = items
            val size = incomingItems.size
            detectConflicts()
        }
        else if (webRequest.action == "upload") {
            // Upload reply items are placed ahead of the items still pending from the download.
            // For example, pending [d1, d2] and reply [u1] give [u1, d1, d2].
            if (incomingItems.size == 0) {
                incomingItems = items
            }
            else {
                incomingItems.addAll(0, items)
            }
            applyIncomingItemsAsync(false, webRequest)
        }
        else if (webRequest.action == "history") {
            incomingItems = items
            handleHistoryResult("success")
            return
        }
        else if (webRequest.action == "rollback") {
            // The rollback reply's items are not applied here. handleRollbackResult starts a new
            // round that fetches them.
            handleRollbackResult("success")
        }
        else if (webRequest.action == "uploadFile") {
            handleUploadResult(webRequest)
        }
    }

    /**
     * Dispatches every finished request. Errors go to the handler for the action. File downloads
     * always go to finishDownload. Lookup replies are handled as plain text. Other replies are
     * parsed as JSON only when they begin with "[" or "{", and anything else is treated as a text
     * result code.
     */
    override fun onFinished(webRequest: WebRequest) {
        // Removed first, so that each handler's check for an empty request list already excludes
        // this request.
        webRequests.remove(webRequest)
        val error = webRequest.error
        if (error != null && ! error.isEmpty()) {
            if (webRequest.action == "downloadFile") {
                finishDownload(webRequest)
            }
            else if (webRequest.action == "uploadFile") {
                handleUploadResult(webRequest)
            }
            else if (webRequest.action == "history") {
                handleHistoryResult(error)
            }
            else if (webRequest.action == "lookup") {
                handleSetupResult(error)
            }
            else {
                handleSyncResult(error, webRequest)
            }
            return
        }
        if (webRequest.action == "downloadFile") {
            finishDownload(webRequest)
            return
        }

        // The response is read as text.
        var response = webRequest.response.toString()
        if (webRequest.action == "lookup") {
            handleSetupResult(response)
            return
        }

        // Both positions are -1 when the character is missing.
        val arrayPosition = response.indexOf("[")
        val hashPosition = response.indexOf("{")
        var dataStart = 0
        // JSON is assumed only when the reply begins with "[" or "{". Otherwise the earlier
        // position wins, where -1 counts as earlier. For example, "abc[{" gives 3, while "ok" or
        // "" give -1.
        if (arrayPosition != 0 && hashPosition != 0) {
            dataStart = arrayPosition.coerceAtMost(hashPosition)
        }

        // Non-JSON replies: an empty reply becomes "no_response". A prefix before both brackets
        // becomes the result, so "abc[{" gives "abc". Text without both brackets is used whole.
        if (dataStart != 0) {
            if (response == "") {
                response = "no_response"
            }
            else if (dataStart > 0) {
                // the text in front of the data is taken as the result
                response = response.substring(0, dataStart)
            }

            // HTML tags are stripped before the text is compared with the known result codes.
            val resultString = App.instance.stripHtmlTags(response)
            if (webRequest.action == "downloadFile") {
                finishDownload(webRequest)
            } else if (webRequest.action == "uploadFile") {
                handleUploadResult(webRequest)
            } else if (webRequest.action == "history") {
                handleHistoryResult(resultString)
            } else {
                handleSyncResult(resultString, webRequest)
            }
            return
        }
        // Parsing runs off the main thread. Its results are handed back through
        // runOnUiThread.
        App.instance.runInBackground {
            parseWebResponse(webRequest)
        }
    }

    /**
     * Applying items touches the database heavily, so it runs in the background.
     * applyIncomingItems posts its result back to the UI thread.
     */
    fun applyIncomingItemsAsync(ignoreConflicts: Boolean, request: WebRequest?) {
        App.instance.runInBackground {
            applyIncomingItems(ignoreConflicts, request)
        }
    }

    /**
     * Writes each incoming item into the local database in order, skipping this device's own
     * non-rollback items. Along the way it records side effects: songs to recount, file downloads,
     * file renames and deletes, and flags for the end of the chain. When ignoreConflicts is false,
     * handleSyncResult("success") follows on the UI thread.
     */
    fun applyIncomingItems(ignoreConflicts: Boolean, request: WebRequest?) {
        if (incomingItems == null) { return }
        // The database is given this manager as syncer while items are applied, and the syncer is
        // cleared after the loop.
        App.instance.database.setSyncer(this)
        // A copy is iterated because the loop removes this device's own items from the live list.
        for (incomingItem in java.util.ArrayList(incomingItems)) {
            // A cancel stops applying at the next item. The items already written stay.
            if (aborted) { break }
            val action = incomingItem.action
            val table = incomingItem.table
            var record = incomingItem.record
            var field = incomingItem.field
            var value = incomingItem.value
            val personal = incomingItem.personal
            val source = incomingItem.source
            val rollback = incomingItem.rollback
            val timestamp = incomingItem.timestamp
            val userId = incomingItem.user
            // changes made by this device are skipped unless they are rollbacks
            if (deviceName == source && ! TextHelper.isTruthy(rollback)) {
                incomingItems.remove(incomingItem)
                // Skipped items still move the cursor, so they are not fetched again.
                if (timestamp != "" && action != "") {
                    pendingSyncTime = timestamp
                }
                continue
            }

            // Personal values are stored under a personal_ prefix, so "notes" becomes
            // "personal_notes".
            if (TextHelper.isTruthy(personal)) {
                field = "personal_$field"
            }
            // Ratings are kept per user. For example, "rating" from user 7 becomes "rating_7".
            if (field == "rating") {
                field = "rating_" + userId
            }

            val a = App.instance
            val tableName = a.database.tableFromName(table)
            val fieldName = a.database.normalizeFieldName(field)
            // Only set lists and events affect song set-list counts, so only they feed
            // changedSongIds.
            if (tableName === TableName.setLists || tableName === TableName.events) {
                when (action) {
                    "insert" -> {
                    }
                    "update" -> when (fieldName) {
                        "songs" -> {
                            // Only songs added or removed are recounted. For example, current
                            // "1,2,3" and new "2,3,4" give removed [1] and added [4].
                            val currentSongs = TextHelper.split(a.database.getRecordField(TableName.setLists, record, "songs"), ",")
                            val newSongs = TextHelper.split(value, ",")
                            val removedSongs = ArrayList<String>(currentSongs)
                            removedSongs.removeAll(newSongs)
                            val addedSongs = ArrayList<String>(newSongs)
                            addedSongs.removeAll(currentSongs)
                            changedSongIds.addAll(removedSongs)
                            changedSongIds.addAll(addedSongs)
                        }
                        "dateStart" -> {
                            // A moved event date affects every set list linked to that event.
                            for (listId in a.database.getTableData(TableName.setLists).keys) {
                                if (TextHelper.split(a.database.getRecordField(TableName.setLists, listId, "events"), ",").contains(record)) {
                                    val songs = TextHelper.split(a.database.getRecordField(TableName.setLists, listId, "songs"), ",")
                                    changedSongIds.addAll(songs)
                                }
                            }
                        }
                        "events" -> {
                            val songs = TextHelper.split(a.database.getRecordField(TableName.setLists, record, "songs"), ",")
                            changedSongIds.addAll(songs)
                        }
                        "completedSongs" -> {
                            val songs = TextHelper.split(a.database.getRecordField(TableName.setLists, record, "songs"), ",")
                            changedSongIds.addAll(songs)
                        }
                    }
                    "delete" -> if (tableName === TableName.setLists) {
                        // A deleted set list needs all of its songs recounted. The songs are read
                        // before removeRecord runs further down.
                        val songs = TextHelper.split(a.database.getRecordField(TableName.setLists, record, "songs"), ",")
                        changedSongIds.addAll(songs)
                    } else if (tableName === TableName.events) {
                        // A deleted event affects the songs of every set list linked to it.
                        for (listId in a.database.getTableData(TableName.setLists).keys) {
                            if (TextHelper.split(a.database.getRecordField(TableName.setLists, listId, "events"), ",").contains(record)) {
                                val songs = TextHelper.split(a.database.getRecordField(TableName.setLists, listId, "songs"), ",")
                                changedSongIds.addAll(songs)
                            }
                        }
                    }
                }
            }
            // The notification refresh itself happens at the end of the chain in handleSyncResult.
            if (! notificationsChanged && tableName === TableName.notifications) {
                notificationsChanged = true
            }
            // Files, documents and recordings have a local file next to their record.
            val isFile = table == "file" || table == "document" || table == "recording"
            if (action == "delete") {
                if (isFile) {
                    // The local copy is removed before the record, while name and format can still
                    // be read. Queued downloads for it are dropped too.
                    val dir = a.getSetting("fileDownloadDirectory") + File.separator
                    val name = a.database.getRecordField(tableName, record, "name")
                    val format = a.database.getRecordField(tableName, record, "format")
                    if (name != "" && format != "") {
                        var path = dir + name + " - " + record + "." + format
                        var file = File(path)
                        var exists = file.exists()
                        if (! exists) {
                            path = dir + name + "." + format
                            file = File(path)
                            exists = file.exists()
                        }
                        if (exists && isInDirectory(dir, file)) {
                            file.delete()
                        }
                    }
                    for (downloadRequest in java.util.ArrayList(downloadRequests)) {
                        if (downloadRequest.get("table") == table && downloadRequest.get("record") == record) {
                            downloadRequests.remove(downloadRequest)
                            saveFileDownloadRequests()
                        }
                    }
                }

                // The record goes for every delete, file or not.
                a.database.removeRecord(tableName, record, ignoreConflicts)
            }
            else if (action == "insert") {
                // An insert only makes sure the record exists. Its fields arrive as separate
                // update items.
                a.database.ensureRecord(tableName, record, ignoreConflicts)
            }
            else if (action == "update") {
                // A null value is written as an empty string.
                if (value == null) {
                    value = ""
                }
                // A new date_updated on a file is not written here. finishDownload writes it only
                // after the file is saved, so a download that fails is tried again.
                if (isFile && field == "date_updated" && ! forceFullSync) {
                    if (TextHelper.isTruthy(a.getSetting("autoDownload"))) {
                        val fileRecord = record
                        val fileDate: String = value
                        // The lambda captures vals, because record and value are vars that later
                        // code may change.
                        a.runOnUiThread(a.mainView) { queueFileDownload(fileRecord, table, fileDate, false) }
                    }
                }
                else {
                    // A file rename also renames the local copy, from either naming form to
                    // "newName - id.format", as long as both paths stay inside the download
                    // directory.
                    if (isFile && field == "name") {
                        val dir = a.getSetting("fileDownloadDirectory") + File.separator
                        val name = a.database.getRecordField(tableName, record, "name")
                        val format = a.database.getRecordField(tableName, record, "format")
                        if (name != "" && format != "") {
                            var path = dir + name + " - " + record + "." + format
                            var file = File(path)
                            if ( ! file.exists()) {
                                path = dir + name + "." + format
                                file = File(path)
                            }
                            if (file.exists()) {
                                path = dir + value + " - " + record + "." + format
                                val target = File(path)
                                if (isInDirectory(dir, file) && isInDirectory(dir, target)) {
                                    file.renameTo(target)
                                }
                            }
                        }
                    }
                    else if (isFile && field == "projects" && ! forceFullSync) {
                        // A change of projects, users or manual distribution may change whether
                        // this device should keep the file.
                        fileRecheckPending = true
                    }
                    else if (isFile && field == "users" && ! forceFullSync) {
                        fileRecheckPending = true
                    }
                    else if (isFile && field == "manual_distribution" && ! forceFullSync) {
                        fileRecheckPending = true
                    }
                    else if (table == "song" && field == "tempo" && value != "") {
                        // Tempo is stored with no forced decimals, so "120.00" becomes "120". The
                        // shared number format is set back to two decimals straight after.
                        a.numberFormat.minimumFractionDigits = 0
                        value = a.numberFormat.format(TextHelper.parseLeadingDouble(value))
                        a.numberFormat.minimumFractionDigits = 2
                    }
                    else if (table == "event" && field == "date_start" || table == "event" && field == "date_end" || table == "transaction" && field == "date") {
                        // A zero date from the server means no date.
                        if (value == "0000-00-00") { value = "" }
                    }
                    else if (table == "user" && field == "set_list_fields") {
                        if (value == "") {
                            value = ""
                        }
                        else {
                            // Each field name in the list goes through the same name mapping as
                            // single fields.
                            val webFields = TextHelper.split(value, ",")
                            val newFields = ArrayList<String>()
                            for (webField in webFields) {
                                newFields.add(a.database.normalizeFieldName(webField))
                            }
                            value = TextHelper.join2(newFields, ",")
                        }
                    }
                    else if (table == "user" && field == "projects" && ! forceFullSync) {
                        // A change to the user's projects changes which files are visible, so
                        // files are synced at the end of the chain.
                        fileSyncRequested = true
                    }
                    else if (table == "project" && field == "active" && value == "1" && ! forceFullSync) {
                        // A newly active project may bring files.
                        fileSyncRequested = true
                    }
                    else if (table == "user" && field == "german_chord_names" && ! forceFullSync) {
                        // Pitch names are refreshed once, at the end of the chain.
                        chordNamesChanged = true
                    }
                    else if (table == "account") {
                        // account changes apply to the current account's record
                        App.instance.accountId?.let { record = it }
                    }

                    // Written under the normalized field name. The personal_ or rating_ prefix
                    // added above is part of field before normalizing.
                    a.database.writeValue(tableName, record, fieldName, value, ignoreConflicts)
                }
                // The account's display name is mirrored into the name setting.
                if (table == "account" && fieldName == "nameDisplay") {
                    a.putSetting("name", value)
                }
            }
            else if (action == "remap" && record != value && a.database.getRecord(tableName, record) != null) {
                // A remap moves a record to a new id, and value holds the new id. It runs only
                // when the ids differ and the old record exists.
                a.database.renameRecord(tableName, record, value)
                // A song waiting for a recount keeps its place under the new id.
                if (tableName === TableName.songs && changedSongIds.contains(record)) {
                    changedSongIds.remove(record)
                    changedSongIds.add(value)
                }
                // Open screens that still hold the old id are pointed at the new one, along with
                // the menus that show it.
                val player = a.getCurrentFragment()
                if (player is ItemEditFragment && (player as ItemEditFragment).itemId != null && (player as ItemEditFragment).itemId == record) {
                    (player as ItemEditFragment).setItemId(value)
                }
                if (player is SetListEditFragment && (player as SetListEditFragment).setList == record) {
                    (player as SetListEditFragment).setSetList(value)
                    val menu = a.findPage(player.activity, SetListMenu::class.java) as SetListMenu
                    menu.setListName(value)
                }

                val navigationController = a.navigationController
                if (navigationController is MainScreen && (navigationController as MainScreen).currentSetListName == record) {
                    (navigationController as MainScreen).setSetListId(value)
                    val menu = a.findPage(navigationController.activity, SetListMenu::class.java) as SetListMenu
                    menu.setListName(value)
                }
                if (navigationController is SmartListEditor && (navigationController as SmartListEditor).itemId != null && (navigationController as SmartListEditor).itemId == record) {
                    (navigationController as SmartListEditor).setItemId(value)
                    val menu = a.findPage(navigationController.activity, SetListMenu::class.java) as SetListMenu
                    menu.setListName(value)
                }
                if (navigationController is StagePlotFragment && (navigationController as StagePlotFragment).plotId == record) {
                    (navigationController as StagePlotFragment).plotId = value
                    val menu = a.findPage(navigationController.activity, StagePlotMenu::class.java) as StagePlotMenu
                    menu.setName(value)
                }
                if (navigationController is SetListMenu && (navigationController as SetListMenu).listName == record) {
                    (navigationController as SetListMenu).setListName(value)
                }
                if (navigationController is LayoutEditFragment && (navigationController as LayoutEditFragment).layoutName == record) {
                    (navigationController as LayoutEditFragment).setLayoutName(value)
                }
                if (navigationController is StagePlotMenu && (navigationController as StagePlotMenu).name == record) {
                    (navigationController as StagePlotMenu).setName(value)
                }

                // The record already sits under the new id, so name and format are read through
                // value. Only the "name - id.format" copy is renamed.
                if (isFile) {
                    val dir = a.getSetting("fileDownloadDirectory") + File.separator
                    val name = a.database.getRecordField(tableName, value, "name")
                    val format = a.database.getRecordField(tableName, value, "format")
                    var path = "$name - $record.$format"
                    val file = File(dir + path)
                    if (file.exists()) {
                        path = "$name - $value.$format"
                        val target = File(dir + path)
                        if (isInDirectory(dir, file) && isInDirectory(dir, target)) {
                            file.renameTo(target)
                        }
                    }
                    // Changing a field of an entry leaves the queue list itself alone, so
                    // iterating the live list is fine here. Only the first matching entry is
                    // retargeted.
                    for (aRequest in downloadRequests) {
                        if (aRequest["table"] == table && aRequest["record"] == record) {
                            aRequest["record"] = value
                            saveFileDownloadRequests()
                            break
                        }
                    }
                    var fileUploadRequest: java.util.HashMap<String, Any?>? = null
                    for (aRequest in uploadRequests) {
                        if (aRequest["table"] == table && aRequest["record"] == record) {
                            fileUploadRequest = aRequest
                            break
                        }
                    }
                    if (fileUploadRequest != null) {
                        fileUploadRequest["record"] = value
                        saveFileUploadRequests()
                    }
                }
            }
            // Every applied item with a timestamp and an action moves the round's cursor.
            if (timestamp != "" && action != "") {
                pendingSyncTime = timestamp
            }
        }
        incomingItems.size
        App.instance.database.setSyncer(null)
        // Callers that pass ignoreConflicts true get no sync result from here.
        if ( ! ignoreConflicts) {
            App.instance.runOnUiThread(App.instance.mainView) { handleSyncResult("success", request) }
        }
    }

    /**
     * Asks the server to roll back the given history items. The reply goes to
     * handleRollbackResult, which starts a fresh round so the resulting changes are downloaded and
     * applied.
     */
    fun applyRollbacks(accountId: String?, rollbackItems: java.util.ArrayList<HistoryItem>,
                       listener: SyncListener?) {
        aborted = false
        val request = WebRequest(context)
        request.listener = this
        request.attributes["label"] = context.getString(R.string.APPLYING_ROLLBACKS)
        webRequests.add(request)
        // Items without an id are left out. For example, ids "12", "" and "15" are sent as
        // "12,15".
        val itemIds = ArrayList<String>()
        for (item in rollbackItems) {
            if (item.itemId.isNotEmpty()) {
                itemIds.add(item.itemId)
            }
        }
        val params = java.util.HashMap<String, String?>()
        params["accountname"] = App.instance.getSetting("accountname")
        params["username"] = App.instance.getSetting("username")
        params["password"] = App.instance.getSetting("password")
        params["device_name"] = deviceName
        params["rollback_items"] = TextHelper.join2(itemIds, ",")
        params["platform"] = "Android"
        params["version"] = "3.3.7"
        Log.d("applyRollbacks", String.format("apply rollbacks for %s", params["accountname"]))
        setSyncState(ConnectionState.downloading)
        request.get("rollback", params)
    }

    /**
     * Reports a rollback reply. Success starts a new round, while errors show a dialog. The
     * listener hears onSyncFinished in every case, even while that new round is running.
     */
    fun handleRollbackResult(resultString: String) {
        var title: String? = null
        var message: String? = null
        if (resultString == "offline") {
            title = if (syncListener is SettingsFragment) context.getString(R.string.ERROR_SYNC_SYNC_OFFLINE_TITLE) else null
            message = if (syncListener is SettingsFragment) context.getString(R.string.ERROR_SYNC_SYNC_OFFLINE) else null
        }
        else if (resultString == "password_mismatch") {
            title = context.getString(R.string.ERROR_SYNC_PASSWORD_MISMATCH_TITLE)
            message = context.getString(R.string.ERROR_SYNC_PASSWORD_MISMATCH)
        }
        else if (resultString == "lookup_failed") {
            title = context.getString(R.string.ERROR_SYNC_SYNC_FAILED_TITLE)
            message = context.getString(R.string.ERROR_SYNC_SYNC_FAILED)
        }
        else if (resultString == "inactive") {
        }
        else if (resultString == "no_response") {
            title = context.getString(R.string.ERROR_SYNC_CONNECTION_TITLE)
            message = context.getString(R.string.ERROR_SYNC_CONNECTION)
        }
        else if ( ! resultString.contains("success")) {
            title = context.getString(R.string.ERROR_SYNC_UNEXPECTED_RESPONSE_TITLE)
            message = context.getString(R.string.ERROR_SYNC_UNEXPECTED_RESPONSE)
        }
        else {
            startSync(App.instance.accountId, syncListener)
        }

        if (title != null && message != null) {
            val dialog = InputDialogFragment()
            val args = Bundle()
            args.putString("title", title)
            args.putString("message", message)
            args.putString("button1Text", context.getString(R.string.BUTTON_OK))
            dialog.arguments = args
            val player = App.instance.currentPicker(true)
            dialog.setTargetFragment(player, 0)
            dialog.show(player.fragmentManager, "setupAccount")
        }
        syncListener?.onSyncFinished()
    }

    /**
     * Fills conflicts by comparing each incoming item with every local history row. A pair
     * conflicts when action, table and record match, the field also matches (unless the action is
     * an insert) and the values differ (unless it is an insert), and the item came from another
     * device. The conflicts map is then handed to resolveNextConflict, which uploads straight away
     * when it is empty.
     */
    fun detectConflicts() {
        conflicts = java.util.HashMap()
        // With no local history there is nothing to collide with.
        if (App.instance.database.countRows(TableName.history) > 0) {
            val createItems = java.util.ArrayList<java.util.HashMap<String, Any?>>()
            for (item in incomingItems) {
                // match stays true only until the first local row that is not skipped has been
                // checked.
                var match = true
                for (itemId in App.instance.database.getTableData(TableName.history).keys) {
                    val historyRecord = App.instance.database.getRecord(TableName.history, itemId)
                    if (historyRecord == null) {
                        continue
                    }
                    val localItem = HistoryItem(historyRecord)
                    // The incoming field gets the personal_ prefix so it can be compared with the
                    // local row's stored field name.
                    val incomingItemField = if (TextHelper.isTruthy(item.personal)) "personal_" + item.field else item.field
                    // Event response fields (accepted, maybe, declined, moved) never count as
                    // conflicts.
                    if (localItem.field == "users_accepted" || localItem.field == "users_maybe" || localItem.field == "users_declined" || localItem.field == "users_moved") {
                        continue
                    }
                    if (localItem.action == item.action && localItem.table == item.table && localItem.record == item.record &&
                            (localItem.action == "insert" || localItem.field != "" && localItem.field == incomingItemField)
                            &&
                            (localItem.action == "insert" || localItem.value != "" && localItem.value != item.value) &&
                            deviceName != item.source) {
                        val createRequest = java.util.HashMap<String, Any?>()
                        createRequest["table"] = localItem.table
                        createRequest["record"] = localItem.record
                        val matchingCustomFieldRequest = java.util.HashMap<String, Any?>()
                        val field = localItem.field
                        // For a song custom field such as "custom_5", the customFields record "5"
                        // is also checked against the records created on both sides.
                        if (App.instance.database.tableFromName(localItem.table) === TableName.songs && field != "" && field.startsWith("custom_")) {
                            val id = field.substring("custom_".length)
                            matchingCustomFieldRequest["table"] = "customFields"
                            matchingCustomFieldRequest["record"] = id
                        }
                        // An insert seen on the first compared local row is recorded as created on
                        // both sides.
                        if (match && localItem.action == "insert") {
                            createItems.add(createRequest)
                        }
                        // Matches on a record created on both sides, or on its custom field, are
                        // not reported.
                        if (createItems.contains(createRequest) || createItems.contains(matchingCustomFieldRequest)) {
                            match = false
                            continue
                        }
                        else if (item.itemId != "" ) {
                            // When several local rows match, the last one checked is kept as the
                            // conflict.
                            conflicts[item.itemId]  = itemId
                            match = false
                            continue
                        }
                    }
                    match = false
                }
            }
        }
        resolveNextConflict()
    }

    /**
     * Runs in the background. A JSON array becomes one HistoryItem per element. A JSON object is
     * read as a full dump of table, record and fields, and becomes an insert plus one update per
     * field, stamped with meta.meta.timestamp. Error replies and parse failures go to the handler
     * for the action on the UI thread, and the parsed items go to applyDownloadedItems there.
     */
    fun parseWebResponse(webRequest: WebRequest) {
        val items = ArrayList<HistoryItem>()
        var responseListArray: java.util.ArrayList<java.util.HashMap<String, String>>? = null
        var database: java.util.HashMap<String, Any?>? = null
        try {
            val mapper = ObjectMapper()
            // Anything not starting with "[" is parsed as an object.
            if (webRequest.response.toString().startsWith("[")) {
                responseListArray = mapper.readValue(webRequest.response.toString(), object : TypeReference<java.util.ArrayList<java.util.HashMap<String, String>>>() {})
            }
            else {
                database = mapper.readValue(webRequest.response.toString(), object : TypeReference<java.util.HashMap<String, Any?>>() {})
            }
            var error: Any? = null
            // An array of exactly one element that has an "error" key is treated as an error
            // reply, and its error string becomes the result code.
            if (responseListArray != null && responseListArray.size == 1) {
                error = responseListArray.get(0)["error"]
            }
            if (error != null) {
                App.instance.runOnUiThread(App.instance.mainView) {
                    if (webRequest.action == "uploadFile") {
                        webRequest.setResponseText(error as String)
                        handleUploadResult(webRequest)
                    }
                    else if (webRequest.action == "history") {
                        handleHistoryResult(error as String)
                    }
                    else {
                        handleSyncResult(error as String, webRequest)
                    }
                }
                return
            }
        }
        catch (e: java.lang.Exception) {
            // "sync deserialization error" contains no "success", so the sync and history handlers
            // report it as an unexpected response.
            Log.e("webRequestDidReceiveRes", "error unserializing JSON response: $e")
            e.printStackTrace()
            App.instance.runOnUiThread(App.instance.mainView) {
                if (webRequest.action == "uploadFile") {
                    webRequest.setResponseText("sync deserialization error")
                    handleUploadResult(webRequest)
                }
                else if (webRequest.action == "history") {
                    handleHistoryResult("sync deserialization error")
                }
                else {
                    handleSyncResult("sync deserialization error", webRequest)
                }
            }
            return
        }

        if (responseListArray != null) {
            for (update in responseListArray) {
                items.add(HistoryItem(update))
            }
        }
        if (database != null) {
            // The timestamp sits two levels deep, as in {"meta":{"meta":{"timestamp":"..."}}}.
            // Without it the dump is rejected as download_failed.
            val main = database.get("meta")
            val metaSection = main as HashMap<String, Any?>?
            val timestampValue = metaSection?.get("meta")
            val timestamp = timestampValue as HashMap<String, Any?>?
            val timestampString = timestamp?.get("timestamp") as String?
            if (timestampString == null) {
                handleSyncResult("download_failed", webRequest)
                return
            }
            for (nKey in database.keys) {
                val table = nKey as String
                if (table == "meta") {
                    continue
                }
                val records = database.get(table) as HashMap<String, Any?>? ?: continue
                for (rKey in records.keys) {
                    val record = rKey as String
                    // Records with an empty key are ignored.
                    if (record == "") { continue }
                    // An insert item comes before the record's field updates, so the record exists
                    // before its fields are written.
                    val createItem = HistoryItem()
                    createItem.action = "insert"
                    createItem.table = table
                    createItem.record = record
                    items.add(createItem)
                    val item = records.get(record) as java.util.HashMap<String, Any?>? ?: continue
                    for (oField in item.keys) {
                        val oFieldString = oField as String
                        var field = oFieldString
                        var personal = "0"
                        // For songs and documents, "personal_notes" becomes field "notes" with
                        // personal "1". applyIncomingItems puts the prefix back.
                        if (table == "song" && field.startsWith("personal_") || table == "document" && field.startsWith("personal_")) {
                            field = field.replace("personal_", "")
                            personal = "1"
                        }
                        val updateItem = HistoryItem()
                        updateItem.action = "update"
                        updateItem.table = table
                        updateItem.record = record
                        updateItem.field = field
                        // A null value becomes "". The source is empty, so these items never match
                        // this device's deviceName.
                        updateItem.value = item.get(oField) as String? ?: ""
                        updateItem.personal = personal
                        updateItem.source = ""
                        updateItem.timestamp = timestampString
                        items.add(updateItem)
                    }
                }
            }
        }
        // Reverses the XML escaping the server applies to values, as uploadChanges does before
        // sending.
        for (item in items) {
            item.value = webRequest.unescapeXml(item.value, true)
        }
        App.instance.runOnUiThread(App.instance.mainView) { applyDownloadedItems(webRequest, items) }
    }

    /**
     * Decides whether a queued download should run, wait or be dropped. On a metered network
     * without cellular permission, or during a background run, the entry stays queued for later. A
     * missing record, a missing name or format, manual distribution, an automatic download over
     * the size limit (except midi_preset recordings) or a file the user cannot see removes the
     * entry for good.
     */
    fun processDownloadRequest(requestDescription: java.util.HashMap<String, Any?>) {
        if ( ! TextHelper.isTruthy(App.instance.getSetting("downloadOverCellular")) &&
                App.instance.isMeteredNetwork()) {
            return
        }
        if (App.instance.pendingIntent != null || App.instance.pendingRunnable != null) {
            return
        }
        val a = App.instance
        val table = a.database.tableFromName(requestDescription["table"] as String)
        val recordId = requestDescription["record"] as String
        val manual = TextHelper.isTruthy(requestDescription["manual"] as String)
        // The record may have been deleted since the download was queued.
        val exists = a.database.getRecord(table, recordId) != null
        if ( ! exists) {
            downloadRequests.remove(requestDescription)
            saveFileDownloadRequests()
            return
        }
        val name = a.database.getRecordField(table, recordId, "name")
        val format = a.database.getRecordField(table, recordId, "format")
        val oProjects = a.database.getRecordField(table, recordId, "projects")
        val oUsers = a.database.getRecordField(table, recordId, "users")
        val fileSize = a.database.getRecordField(table, recordId, "filesize")
        if (name == "" || format == "") {
            downloadRequests.remove(requestDescription)
            saveFileDownloadRequests()
            return
        }
        if (TextHelper.isTruthy(a.database.getRecordField(table, recordId, "manualDistribution"))) {
            downloadRequests.remove(requestDescription)
            saveFileDownloadRequests()
            return
        }
        // The limit is in megabytes and applies only to automatic downloads. For example, limit 10
        // and filesize 15728640 give 15 MB, which is at or over the limit, so the entry is
        // dropped.
        val autoDownloadLimit = TextHelper.parseLeadingDouble(a.getSetting("autoDownloadSizeLimit"))
        if ( ! manual && autoDownloadLimit > 0) {
            val size = TextHelper.parseLeadingDouble(fileSize)
            if ((size / 1024 / 1024) >= autoDownloadLimit) {
                // Recordings whose table field is "midi_preset" get past the size limit.
                val source = if (table === TableName.recordings) a.database.getRecordField(TableName.recordings, recordId, "table") else ""
                if (source != "midi_preset") {
                    downloadRequests.remove(requestDescription)
                    saveFileDownloadRequests()
                    return
                }
            }
        }

        // Manual downloads skip the visibility check as well.
        if ( ! manual) {
            val ids = a.getVisibleProjectIds(a.selectedUser, true)
            val projects = TextHelper.split(oProjects, ",")
            if ( ! a.hasCommonElement(projects, ids) || oUsers != "" && ! TextHelper.split(oUsers, ",").contains(a.selectedUser)) {
                downloadRequests.remove(requestDescription)
                saveFileDownloadRequests()
                return
            }
        }

        // An equal attributes map means this entry is already running or waiting.
        for (w in webRequests) {
            if (w.attributes == requestDescription) {
                return
            }
        }
        // Only logs when the stored label equals the file label built with an empty name.
        if (requestDescription["label"] == String.format(context.getString(R.string.DOWNLOADING_FILE), "")) {
            Log.d("downloadFile", "adding empty web request for " + requestDescription["table"] + ", " + requestDescription["record"])
        }
        requestDescription["label"] = String.format(context.getString(R.string.DOWNLOADING_FILE), name)

        val request = WebRequest(context)
        request.listener = this
        // The queue entry itself becomes the request's attributes.
        request.attributes = requestDescription
        webRequests.add(request)
        // The download starts at once while a slot is free, otherwise it waits in line.
        if (activeTransfers.size < maxConcurrentTransfers) {
            startDownloadRequest(request)
        }
        else {
            waitingFileRequests.add(request)
        }
    }

    /**
     * Settles a file download. The result code is taken from the error, or from a body under 24
     * bytes. Known codes become dialogs or queue removals. Any other non-empty body, including a
     * short one that matches no code, is saved as "name - id.format" in the download directory. A
     * save records the requested date as dateUpdated and removes the queue entries. A failed save
     * shows a dialog and keeps the entry.
     */
    fun finishDownload(webRequest: WebRequest) {
        var code = if (webRequest.error.isNullOrEmpty()) "" else webRequest.error
        val response = webRequest.response

        // No body and no error counts as no response.
        if (response == null) {
            if (code == "") {
                code = "no_response"
            }
        } else if (response.size() < 24) {
            // short responses are error codes
            code = response.toString()
        }

        // These attributes were set by queueFileDownload, so they are present for every queued
        // download.
        val table = webRequest.attributes["table"] as String
        val recordId = webRequest.attributes["record"] as String
        val date = webRequest.attributes["date"] as String
        val a = App.instance
        val tableName = a.database.tableFromName(table)
        val item = a.database.getRecord(tableName, recordId)
        // When the record or its name or format has gone, only the slot is freed.
        // processDownloadRequest removes the leftover entry on its next pass.
        if (item == null) { releaseTransfer(webRequest); return }

        val name = item["name"] as String?
        val format = item["format"] as String?
        if (name == "" || format == "") { releaseTransfer(webRequest); return }
        var title: String? = null
        var message: String? = null

        // Offline is again reported only to the settings screen.
        if (webRequest.error == "offline") {
            if (syncListener is SettingsFragment) {
                title = context.getString(R.string.ERROR_SYNC_SYNC_OFFLINE_TITLE)
                message = context.getString(R.string.ERROR_SYNC_SYNC_OFFLINE)
            }
        }
        else if (code == "password_mismatch") {
            title = context.getString(R.string.ERROR_SYNC_PASSWORD_MISMATCH_TITLE)
            message = context.getString(R.string.ERROR_SYNC_PASSWORD_MISMATCH)
        }
        else if (code == "account_expired") {
            title = context.getString(R.string.ERROR_SYNC_ACCOUNT_EXPIRED_TITLE)
            message = context.getString(R.string.ERROR_SYNC_ACCOUNT_EXPIRED)
            a.putSetting("forceReadOnly", "1")
            a.commitEdits()
        }
        else if (code == "user_inactive") {
            title = context.getString(R.string.ERROR_SYNC_USER_INACTIVE_TITLE)
            message = context.getString(R.string.ERROR_SYNC_USER_INACTIVE)
            a.putSetting("forceReadOnly", "1")
            a.commitEdits()
        }
        else if (code == "lookup_failed") {
            title = context.getString(R.string.ERROR_SYNC_SYNC_FAILED_TITLE)
            message = context.getString(R.string.ERROR_SYNC_SYNC_FAILED)
        }
        else if (code == "file_missing") {
            // The server has no file for this record, so the entry is removed without a dialog.
            for (request in java.util.ArrayList(downloadRequests)) {
                if (request["table"] == table && request["record"] == recordId) {
                    downloadRequests.remove(request)
                }
            }
            saveFileDownloadRequests()
        }
        else if (code == "inactive") {
        }
        else if (code == "no_response") {
            title = context.getString(R.string.ERROR_SYNC_CONNECTION_TITLE)
            message = context.getString(R.string.ERROR_SYNC_CONNECTION)
        }
        else if (code == "out_of_memory") {
            title = context.getString(R.string.ERROR_SYNC_DOWNLOAD_FILE_MEMORY_TITLE)
            message = String.format(context.getString(R.string.ERROR_SYNC_DOWNLOAD_FILE_MEMORY), name)
        }
        else if (response != null && response.size() != 0) {
            // The saved copy always uses the "name - id.format" form.
            val nameWithId = "$name - $recordId.$format"
            val dir = a.getSetting("fileDownloadDirectory") + File.separator
            val dirObject = File(dir)
            // The directory is created when needed. If it still does not exist, the user is told
            // which path failed.
            if ( ! dirObject.exists()) { dirObject.mkdirs() }

            var saved = false
            if ( ! dirObject.exists()) {
                title = context.getString(R.string.ERROR_SYNC_NO_DOWNLOAD_DIRECTORY_TITLE)
                message = String.format(context.getString(R.string.ERROR_SYNC_NO_DOWNLOAD_DIRECTORY), dir)
            }
            else {
                val savePath = dir + nameWithId
                try {
                    // Nothing is written to a path that resolves outside the download directory.
                    // That counts as a failed save.
                    if (isInDirectory(dir, File(savePath))) {
                        val outputStream = FileOutputStream(savePath)
                        response.writeTo(outputStream)
                        outputStream.close()
                        saved = true
                    }
                }
                catch (e: java.lang.Exception) {
                    Log.d("downloadFileFinish", "file save error: $e")
                }
            }

            if (saved) {
                // dateUpdated is written only now, so autoDownloadFiles and applyIncomingItems see
                // the file as current only once it is really on disk.
                a.database.writeValue(tableName, recordId, "dateUpdated", date, false)
                for (request in java.util.ArrayList(downloadRequests)) {
                    if (request["table"] == table && request["record"] == recordId) {
                        downloadRequests.remove(request)
                    }
                }
                saveFileDownloadRequests()
            }
            else if (title == null || message == null) {
                // A save failure shows its own dialog unless the missing-directory dialog was
                // already set.
                title = context.getString(R.string.ERROR_SYNC_DOWNLOAD_SAVE_FAILED_TITLE)
                message = context.getString(R.string.ERROR_SYNC_DOWNLOAD_SAVE_FAILED)
            }
        }

        if (title != null && message != null) {
            val dialog = InputDialogFragment()
            val args = Bundle()
            args.putString("title", title)
            args.putString("message", message)
            args.putString("button1Text", context.getString(R.string.BUTTON_OK))
            dialog.arguments = args
            val player = a.currentPicker(true)
            dialog.setTargetFragment(player, 0)
            dialog.show(player.fragmentManager, "setupAccount")
        }
        // Frees the slot and starts the next waiting transfer. When nothing is left, the sync is
        // wrapped up as in releaseTransfer, but saveAndSync runs first.
        activeTransfers.remove(webRequest)
        processWaitingRequests()
        if (webRequests.size == 0) {
            a.saveAndSync(false, true)
            setSyncState(ConnectionState.idle)
            a.clearKeepScreenOn(a.mainView)
            syncListener?.onSyncFinished()
            return
        }
    }

    /**
     * Sends the GET for one file. The binary reply always reaches finishDownload through
     * onFinished. Without table and record attributes nothing is sent.
     */
    fun startDownloadRequest(webRequest: WebRequest) {
        val table = webRequest.attributes["table"] as? String
        val id = webRequest.attributes["record"] as? String
        if (table == null || id == null) {
            return
        }
        val params = HashMap<String, String?>()
        params["accountname"] = App.instance.getSetting("accountname")
        params["username"] = App.instance.getSetting("username")
        params["password"] = App.instance.getSetting("password")
        params["table"] = table
        params["record"] = id
        params["device_name"] = deviceName
        params["platform"] = "Android"
        params["version"] = "3.3.7"
        // The slot is taken just before the request goes out.
        activeTransfers.add(webRequest)
        setSyncState(ConnectionState.downloading)
        webRequest.get("downloadFile", params)
    }

    /**
     * Frees the request's transfer slot and starts the next waiting request. When no request at
     * all is left, the sync is reported idle and finished.
     */
    private fun releaseTransfer(webRequest: WebRequest) {
        activeTransfers.remove(webRequest)
        processWaitingRequests()
        if (webRequests.size == 0) {
            setSyncState(ConnectionState.idle)
            App.instance.clearKeepScreenOn(App.instance.mainView)
            syncListener?.onSyncFinished()
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The base gets a trailing
     * separator so that "/music" does not match "/music2/a.pdf". An IOException gives false.
     */
    private fun isInDirectory(dir: String, file: File): Boolean {
        return try {
            val base = File(dir).canonicalPath
            val prefix = if (base.endsWith(File.separator)) base else base + File.separator
            file.canonicalPath.startsWith(prefix)
        } catch (e: IOException) {
            false
        }
    }

    companion object

    /**
     * Callbacks for sync progress. Each has an empty default, so an implementer overrides only
     * what it needs.
     */
    interface SyncListener {
        fun onItemsReceived(items: java.util.ArrayList<HistoryItem>) {}

        fun onSyncFinished() {}

        fun onSyncStarted() {}
    }

    /**
     * Invisible fragment that receives the answer from the conflict dialog and hands it back to
     * the manager through the parent reference. The lint suppression covers the constructor that
     * takes that reference.
     */
    @SuppressLint("ValidFragment")
    class SyncConflictDialog(private var parent: SyncManager) : ImportPickerFragment() {

        override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
            // Only answers to the conflict dialog are handled. Any other request code is ignored.
            if (requestCode == ViewUtils.toUnsignedShort(R.id.syncConflict)) {
                if (parent.conflicts.keys.size > 0) {
                    val itemId = parent.conflicts.keys.first()
                    val historyItemId = parent.conflicts.values.first()
                    // 1 keeps the local change, otherwise the incoming change wins
                    if (resultCode == 1) {
                        // Finds where the conflicting incoming item sits. resolveNextConflict only
                        // shows the dialog after finding that item, so it is expected to be
                        // present.
                        var index = 0
                        for (item in parent.incomingItems) {
                            if (item.itemId == itemId) {
                                break
                            }
                            index++
                        }
                        // The incoming change is discarded. The local history row stays and is
                        // uploaded later.
                        parent.incomingItems.removeAt(index)
                    }
                    else {
                        // The local history row is deleted, so the incoming change is applied and
                        // the local one is never uploaded.
                        App.instance.database.removeRecord(TableName.history, historyItemId)
                    }
                    // The answered conflict is removed before the next one is asked. When none
                    // remain, resolveNextConflict moves on to uploading.
                    parent.conflicts.remove(itemId)
                    parent.resolveNextConflict()
                }
            }
        }
    }
}
