package com.lanritor.bandhelper.helpers

import android.content.Context
import android.os.Bundle
import android.util.Log
import app.base.InputDialogFragment
import app.base.ItemIdComparator
import app.screens.SongEditor
import app.screens.SongListFragment
import app.util.DefaultValueMap
import app.util.FormatHelper
import app.util.SyncManager
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore.TableName
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import java.io.File
import java.util.Collections
import java.util.Date

class DataHelper {
    private lateinit var context: Context

    private lateinit var accountKey: String

    private var inMemory = false
    private var lock: Any? = null

    private var tables = HashMap<String, HashMap<String, DefaultValueMap>>()
    private var backupTables = HashMap<String, HashMap<String, DefaultValueMap>>()

    companion object {
        private val lock2 = Any()
    }

    /**
     * Replaces the whole temp table rather than merging into it.
     */
    fun putTempTable(tableData: HashMap<String, DefaultValueMap>) {
        tables[TableName.temp.toString()] = tableData
    }

    fun open(id: String): Boolean {
        accountKey = getFilePath(id)

        // A successful load of the main file overwrites the .bak copy, so the backup always holds
        // the last file that loaded.
        var success: Boolean = loadFromFile(accountKey)
        if (success) {
            // Save the last known good database as a backup copy
            App.instance!!.copyFile(accountKey, "$accountKey.bak")
        } else {
            // The main database file could not be loaded, attempt to load the backup file
            success = loadFromFile("$accountKey.bak")
            if (success) {
                // Pop up a message letting the user know their database file was corrupted and a backup was loaded
                val dialog = InputDialogFragment()
                val arguments = Bundle()
                arguments.putString("title",
                    context.getString(R.string.ERROR_OPEN_DATABASE_FILE_TITLE))
                arguments.putString("message",
                    String.format(context.getString(R.string.ERROR_OPEN_DATABASE_FILE_BACKUP), id))
                arguments.putString("button1Text", context.getString(R.string.BUTTON_OK))
                dialog.setArguments(arguments)
                dialog.setTargetFragment(App.instance!!.mainView.bandSetIndex, 0)
                dialog.show(App.instance!!.mainView.dialogFragmentManager, "openDatabaseError")
            }
        }

        // When both files fail, the session runs on empty tables with inMemory set, and
        // saveDatabase refuses to write. This keeps the unreadable file and its backup from being
        // overwritten.
        if (!success) {
            // Both attempts to open the database failed, fall back to an in-memory database
            tables = HashMap()
            inMemory = true

            // Pop up a message letting the user know their database file was not able to be loaded
            val dialog = InputDialogFragment()
            val arguments = Bundle()
            arguments.putString("title", context.getString(R.string.ERROR_OPEN_DATABASE_FILE_TITLE))
            arguments.putString("message", String.format(context.getString(R.string.ERROR_OPEN_DATABASE_FILE), id))
            arguments.putString("button1Text", context.getString(R.string.BUTTON_OK))
            dialog.setArguments(arguments)
            dialog.setTargetFragment(App.instance!!.mainView.bandSetIndex, 0)
            dialog.show(App.instance!!.mainView.dialogFragmentManager, "openDatabaseError")
        } else {
            inMemory = false
        }

        return success
    }

    // Links every song to every project
    fun linkAllSongsToProjects() {
        val projectIds = getTableData(TableName.projects).keys
        for (projectId in projectIds) {
            val songIds = getTableData(TableName.songs).keys
            for (songId in songIds) {
                this.updateSongSetListCounts(songId, projectId)
            }
        }
    }

    /**
     * Removing a field from a record that doesn't exist still creates that record and logs an
     * "insert" through writeValue.
     */
    fun removeField(table: TableName, id: String, field: String) {
        // Just call the writeValue with an empty string
        this.writeField(table, id, field, "")

        // Then remove the key itself
        this.getTableData(table)[id]?.remove(field)
    }

    fun removeRecord(table: TableName, id: String?, historyLog: Boolean) {
        if (id == null) {
            return
        }

        // Removing an id that isn't present still logs a "delete" when historyLog is true.
        getTableData(table).remove(id)
        if (historyLog) {
            this.recordHistory(table, id, "delete", null, null)
        }
    }

    /**
     * Renaming moves the record's map under the new id and overwrites any record already there. No
     * history is recorded.
     */
    fun renameRecord(table: TableName, oldId: String, newId: String) {
        val tableData = getTableData(table)
        val data = tableData[oldId]
        if (data != null) {
            tableData[newId] = data
            tableData.remove(oldId)
        }
    }

    fun saveDatabase(id: String): Boolean {
        var success = false

        // Don't save the changes if this is an in-memory cache
        if (inMemory) {
            return false
        }

        val jacksonMapper = ObjectMapper()
        try {
            synchronized(lock2) {
                val myObj = File(this.currentUser)
                val tempFile = File(this.currentUser + ".tmp")
                jacksonMapper.enable(SerializationFeature.INDENT_OUTPUT)
                jacksonMapper.writeValue(tempFile, this.cache)

                // Remove the old file so the temp file can take its place
                myObj.delete()

                // Convert the temp file to a real file
                val renameSuccessful = tempFile.renameTo(myObj)
                success = renameSuccessful
            }
        } catch (e: Exception) {
            // The temp file is written before the old file is deleted, so a serialization failure
            // leaves the previous database file in place. A failed rename after the delete returns
            // false, and the next open() then falls back to the .bak copy.
            success = false
            Log.e("Database", "error serializing data: " + e)
            e.printStackTrace()
        }

        // Notify the backup manager of the change
        if (success == true) {
            App.instance!!.backupManager.dataChanged()
        }

        if (success == false) {
            // Pop up a error message if the save failed
            val dialog = InputDialogFragment()
            val arguments = Bundle()
            arguments.putString("title",
                context.getString(R.string.ERROR_SAVE_DATABASE_FILE_TITLE))
            arguments.putString("message",
                context.getString(R.string.ERROR_SAVE_DATABASE_FILE))
            arguments.putString("button1Text", context.getString(R.string.BUTTON_OK))
            dialog.setArguments(arguments)
            dialog.setTargetFragment(App.instance!!.navigationController, 0)
            dialog.show(App.instance!!.navigationController.hostFragmentManager,
                "saveDatabaseError")
        }

        return success
    }

    fun setTables(t: HashMap<String, HashMap<String, DefaultValueMap>>) {
        tables = t
    }

    fun setSyncer(syncer: Any?) {
        lock = syncer
    }

    fun setBackupTables(t: HashMap<String, HashMap<String, DefaultValueMap>>) {
        backupTables = t
    }

    fun writeField(table: TableName, id: String?, field: String, value: String?): String? {
        return writeValue(table, id, field, value, true)
    }

    fun writeValue(table: TableName, id: String?, field: String, value: String?, historyLog: Boolean): String? {
        var id = id
        var field = field
        var value = value

        // Value must not be null
        value = value ?: ""

        // Get the data for this table
        val tableData = getTableData(table)

        // If no id was given, generate one (history ids count up, others are random)
        if (id == null || id.isEmpty()) {
            // These tables never get generated ids. An empty string is returned and nothing is
            // written.
            if (table == TableName.account) {
                return ""
            } else if (table == TableName.projects) {
                return ""
            } else if (table == TableName.users) {
                return ""
            } else if (table == TableName.history) {
                // History ids count up rather than being random. The keys are sorted with
                // ItemIdComparator and the last one is taken, so keys "2", "10" and "9" give 11,
                // provided the comparator orders them numerically. An empty table starts at "1".
                val ids = ArrayList(tableData.keys)
                Collections.sort(ids, ItemIdComparator())
                var highest = "0"
                if (ids.size > 0) {
                    highest = ids.last()
                }
                val highestInt: Int = TextHelper.parseLeadingInt(highest) + 1
                id = highestInt.toString()
            } else {
                var unique = false

                // This loop keeps drawing 6-character ids until one is unused in this table. It
                // has no retry limit.
                while (unique == false) {
                    // Generate a random 6 char ID and see if it is not already used
                    id = App.instance!!.generateRandomId(6)

                    // Look for the generated id
                    val svalue = tableData[id]
                    if (svalue == null) {
                        // The id is unused, so we can use it
                        unique = true
                    }
                }
            }
        }

        // Make sure an ID was actually specified
        if (id == null || id.isEmpty()) {
            throw Exception("Trying to set a table value with no ID")
        }

        // Create the data entry if it doesn't exist
        if (!tableData.containsKey(id)) {
            tableData[id] = DefaultValueMap()

            // Record the action in the history table
            if (historyLog) {
                recordHistory(table, id, "insert", null, null)
            }
        }

        // Unless called from the song editor, song list or sync manager, store certain fields as personal values
        val syncFieldName: String = field
        if (lock !is SongEditor
                && lock !is SongListFragment
                && lock !is SyncManager) {

            if (table == TableName.songs) {
                if (field == "color" && TextHelper.isTruthy(App.instance!!.getSetting("personalSyncColor"))) {
                    field = "personalColor"
                }
                if (syncFieldName == "pitch" && TextHelper.isTruthy(App.instance!!.getSetting("personalSyncPitch"))) {
                    field = "personalPitch"
                }
                if (syncFieldName == "lyrics" && TextHelper.isTruthy(App.instance!!.getSetting("personalSyncLyrics"))) {
                    field = "personalLyrics"
                }
                if (syncFieldName == "lyricsPresentation" && TextHelper.isTruthy(App.instance!!.getSetting("personalSyncLyrics"))) {
                    field = "personalLyricsPresentation"
                }
                if (syncFieldName == "lyricsFontSize" && TextHelper.isTruthy(App.instance!!.getSetting("personalSyncLyricsFontSize"))) {
                    field = "personalLyricsFontSize"
                }
                if (syncFieldName == "chords" && TextHelper.isTruthy(App.instance!!.getSetting("personalSyncChords"))) {
                    field = "personalChords"
                }
                if (syncFieldName == "chordsFontSize" && TextHelper.isTruthy(App.instance!!.getSetting("personalSyncChordsFontSize"))) {
                    field = "personalChordsFontSize"
                }
                if (syncFieldName == "notes" && TextHelper.isTruthy(App.instance!!.getSetting("personalSyncNotes"))) {
                    field = "personalNotes"
                }
                if (syncFieldName == "notesFontSize" && TextHelper.isTruthy(App.instance!!.getSetting("personalSyncNotesFontSize"))) {
                    field = "personalNotesFontSize"
                }
                if (syncFieldName == "midiSong" && TextHelper.isTruthy(App.instance!!.getSetting("personalSyncMidi"))) {
                    field = "personalMidiSong"
                }
                if (syncFieldName == "automation" && TextHelper.isTruthy(App.instance!!.getSetting("personalSyncAutomation"))) {
                    field = "personalAutomation"
                }
            }

            if (table == TableName.documents) {
                if (syncFieldName == "zoomPosition" && TextHelper.isTruthy(App.instance!!.getSetting("personalSyncDocumentZoomPositions"))) {
                    field = "personalZoomPosition"
                }
                if (syncFieldName == "annotations" && TextHelper.isTruthy(App.instance!!.getSetting("personalSyncDocumentAnnotations"))) {
                    field = "personalAnnotations"
                }
            }
        }

        // Store ratings per user
        if (table == TableName.songs && field == "rating") {
            field = "${field}_${App.instance!!.selectedUser}"
        }

        // Store event and set list info per project
        if (table == TableName.songs && field == "lastEventDate") {
            field = "${field}_${App.instance!!.selectedProject}"
        } else if (table == TableName.songs && field == "events") {
            field = "${field}_${App.instance!!.selectedProject}"
        } else if (table == TableName.songs && field == "secondToLastEventDate") {
            field = "${field}_${App.instance!!.selectedProject}"
        } else if (table == TableName.songs && field == "eventsCount") {
            field = "${field}_${App.instance!!.selectedProject}"
        } else if (table == TableName.songs && field == "setLists") {
            field = "${field}_${App.instance!!.selectedProject}"
        }

        // Make sure the data key exists and update the value
        val data = tableData[id]
        var oldValue: String? = null
        if (data != null) {
            // Get the old value
            if (data.containsKey(field)) {
                oldValue = data[field]
            }

            // If the new value is different, set it and record the change
            if (value != oldValue) {
                data[field] = value

                // Record the action in the history table
                // If the value is empty and was not previously stored, never mind (ex. removing a field from the JSON object)
                if (historyLog && (value != "" || (oldValue != null && oldValue != ""))) {
                    recordHistory(table, id, "update", field, value)
                }
            }
        }

        return id
    }

    fun recordHistory(table: TableName, id: String?, action: String, field: String?, value: String?) {
        var field = field
        var value = value

        // Don't record history for these tables
        if (id == null) {
            return
        } else if (table == TableName.apps) {
            return
        } else if (table == TableName.listFilters) {
            return
        } else if (table == TableName.fieldSizes) {
            return
        } else if (table == TableName.history) {
            return
        }

        // Get a string table name for the enum
        val tableName = toDbTableName(table)

        // Convert the field name to its stored form
        if (field != null) {
            field = toStoredFieldName(field)
        }

        // Clean up some id values
        var id: String? = id
        // Account ids are logged without every "dev_" substring.
        if (tableName == "account") {
            id = id?.replace("dev_", "")
        }

        // Record the given values in the history table
        var historyRecord = writeValue(TableName.history, null, "table", tableName, false)
        writeValue(TableName.history, historyRecord, "record", id, false)
        writeValue(TableName.history, historyRecord, "action", action, false)

        if (field != null) {
            // If this is a personal field for rating, just replace it with rating
            if (field.startsWith("rating_")) {
                field = "rating"
            }

            writeValue(TableName.history, historyRecord, "field", field, false)
        }

        if (value != null) {
            // If the user record is being updated with a field names list, convert each name to its stored form
            if (tableName == "user" && field == "set_list_fields" && value != "") {
                val fields = TextHelper.split(value, ",")
                val convertedFields = ArrayList<String>()
                for (field in fields!!) {
                    convertedFields.add(toStoredFieldName(field))
                }
                value = TextHelper.join(convertedFields, ",")
            }

            writeValue(TableName.history, historyRecord, "value", value, false)
        }
        writeValue(TableName.history, historyRecord, "timestamp", FormatHelper.formatDate(Date(),
            false), false)
    }

}
