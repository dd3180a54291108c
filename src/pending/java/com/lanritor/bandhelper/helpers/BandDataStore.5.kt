package com.lanritor.bandhelper.helpers

import android.content.Context
import app.util.DefaultValueMap
import app.util.FormatHelper
import app.util.HistoryItem
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import model.SetListEntry
import java.io.File
import java.util.Locale

// This file is one part of the BandDataStore class. It holds the table and field name
// conversions, item value formatting, set list song and event counting, and the record
// lookup, search and clearing helpers. It uses these members declared elsewhere in the class:
// fun getTableData(table: TableName): HashMap<String, DefaultValueMap>
// fun getRecord(table: TableName, id: String): DefaultValueMap?
// fun getRecordField(table: TableName, id: String, field: String): String
// fun getColumnForKeys(table: TableName, field: String, keys: ArrayList<String>): ArrayList<String>
// fun writeField(table: TableName, id: String?, field: String, value: String): String
// fun writeValue(table: TableName, id: String, field: String, value: String, flag: Boolean): String
class BandDataStore private constructor() {

    /**
     * One shared lock object for every instance. getLock exposes it so callers outside this class
     * can synchronize on the same monitor.
     */
    companion object {
        private val lock = Object()

        fun getLock(): Any {
            return lock
        }
    }

    private lateinit var context: Context
    private var accountKey: String? = null
    private lateinit var tables: HashMap<String, HashMap<String, DefaultValueMap>>
    private var inMemory: Boolean = false
    private var storedObject: Any? = null

    private lateinit var backupTables: HashMap<String, HashMap<String, DefaultValueMap>>

    /**
     * Maps each synced table to its singular snake_case web name, the inverse of tableFromName.
     * Local-only tables such as history, temp or textColors fall through to their camelCase enum
     * name.
     */
    fun toDbTableName(tableName: TableName): String {
        var result = tableName.toString()
        if (tableName == TableName.account) {
            result = "account"
        } else if (tableName == TableName.projects) {
            result = "project"
        } else if (tableName == TableName.users) {
            result = "user"
        } else if (tableName == TableName.layouts) {
            result = "layout"
        } else if (tableName == TableName.notifications) {
            result = "notification"
        } else if (tableName == TableName.setLists) {
            result = "set_list"
        } else if (tableName == TableName.smartLists) {
            result = "smart_list"
        } else if (tableName == TableName.songs) {
            result = "song"
        } else if (tableName == TableName.documents) {
            result = "document"
        } else if (tableName == TableName.recordings) {
            result = "recording"
        } else if (tableName == TableName.midiDevices) {
            result = "midi_device"
        } else if (tableName == TableName.midiPresets) {
            result = "midi_preset"
        } else if (tableName == TableName.customFields) {
            result = "custom_field"
        } else if (tableName == TableName.tags) {
            result = "tag"
        } else if (tableName == TableName.setNames) {
            result = "set_list_set_name"
        } else if (tableName == TableName.pauseNames) {
            result = "set_list_pause_name"
        } else if (tableName == TableName.apps) {
            result = "app"
        } else if (tableName == TableName.events) {
            result = "event"
        } else if (tableName == TableName.eventCategories) {
            result = "event_category"
        } else if (tableName == TableName.transactions) {
            result = "transaction"
        } else if (tableName == TableName.transactionCategories) {
            result = "transaction_category"
        } else if (tableName == TableName.funds) {
            result = "fund"
        } else if (tableName == TableName.contacts) {
            result = "contact"
        } else if (tableName == TableName.contactCategories) {
            result = "contact_category"
        } else if (tableName == TableName.actions) {
            result = "action"
        } else if (tableName == TableName.checklists) {
            result = "checklist"
        } else if (tableName == TableName.checklistItems) {
            result = "checklist_item"
        } else if (tableName == TableName.checklistCategories) {
            result = "checklist_category"
        } else if (tableName == TableName.stagePlots) {
            result = "stage_plot"
        } else if (tableName == TableName.notes) {
            result = "note"
        } else if (tableName == TableName.files) {
            result = "file"
        } else if (tableName == TableName.fileCategories) {
            result = "file_category"
        } else if (tableName == TableName.practiceSessions) {
            result = "practice_session"
        } else if (tableName == TableName.practiceGoals) {
            result = "practice_goal"
        }
        return result
    }

    fun normalizeFieldName(fieldName: String): String {
        var result = fieldName
        if (result.isNotEmpty()) {
            // The web name is singular but the internal field is plural, so it gets its own
            // mapping instead of plain camel-casing.
            if (result == "tempo_subdivision") result = "tempoSubdivisions"
            else {
                // Custom, rating and goal fields end in record IDs or keys that must keep their
                // underscores, so they are never camel-cased. For example, "custom_12" stays as it
                // is, while "last_event_date" becomes camel case.
                if (!result.startsWith("custom_") && !result.startsWith("rating_") && !result.startsWith(
                        "goal_"
                    )
                ) {
                    if (result.contains("_")) result = FormatHelper.toCamelCase(result)
                }
            }
        }
        return result
    }

    fun tableFromName(tableName: String): TableName {
        val result: TableName = when (tableName) {
            "account" -> TableName.account
            "project" -> TableName.projects
            "user" -> TableName.users
            "layout" -> TableName.layouts
            "notification" -> TableName.notifications
            "set_list" -> TableName.setLists
            "smart_list" -> TableName.smartLists
            "song" -> TableName.songs
            "document" -> TableName.documents
            "recording" -> TableName.recordings
            "midi_device" -> TableName.midiDevices
            "midi_preset" -> TableName.midiPresets
            "custom_field" -> TableName.customFields
            "tag" -> TableName.tags
            "set_list_set_name" -> TableName.setNames
            "set_list_pause_name" -> TableName.pauseNames
            "app" -> TableName.apps
            "event" -> TableName.events
            "event_category" -> TableName.eventCategories
            "transaction" -> TableName.transactions
            "transaction_category" -> TableName.transactionCategories
            "fund" -> TableName.funds
            "contact" -> TableName.contacts
            "contact_category" -> TableName.contactCategories
            "action" -> TableName.actions
            "checklist" -> TableName.checklists
            "checklist_item" -> TableName.checklistItems
            "checklist_category" -> TableName.checklistCategories
            "stage_plot" -> TableName.stagePlots
            "note" -> TableName.notes
            "file" -> TableName.files
            "file_category" -> TableName.fileCategories
            "practice_session" -> TableName.practiceSessions
            "practice_goal" -> TableName.practiceGoals
            else -> TableName.none
        }

        // An unknown web name maps to none rather than throwing, and getFragmentStack is called
        // with the table name in its message. Callers then get none-table lookups.
        if (result == TableName.none) {
            App.getInstance().getDefaultPlayer().getFragmentStack("Converting web table name $tableName")
        }
        return result
    }

    /**
     * Recounts, for each comma-separated project, the set lists and events that include the song.
     * A blank projects string writes nothing if TextHelper.split returns no items.
     */
    fun updateSongSetListCounts(songId: String, projects: String) {
        val projectList = TextHelper.split(projects, ",")
        for (project in projectList) {
            val plotHalfsByName: ArrayList<SetListEntry> = App.getInstance().getSetListsByName()
            val setListsForSong = ArrayList<String>()
            var setListProjects: ArrayList<String>
            val eventsForSong = ArrayList<String>()
            var eventProjects: ArrayList<String>
            var lastEventDate = ""
            var secondToLastEventDate = ""
            var eventCount = 0

            for (setList in plotHalfsByName) {
                val setListId = setList.getId()
                setListProjects = TextHelper.split(
                    getRecordField(
                        TableName.setLists,
                        setListId,
                        "projects"
                    ), ","
                )
                if (setListProjects.contains(project)) {
                    val songs = TextHelper.split(
                        getRecordField(
                            TableName.setLists,
                            setListId,
                            "songs"
                        ), ","
                    )
                    val completedSongs = TextHelper.split(
                        getRecordField(
                            TableName.setLists,
                            setListId,
                            "completedSongs"
                        ), ","
                    )
                    if (songs.contains(songId)) {
                        var j = 0
                        val songCount = songs.size
                        j = 0
                        while (j <= songCount - 1) {
                            if (songs[j] == songId) {
                                // A song appearing several times in one list is checked per
                                // position, so the set list ID and event can be added once per
                                // matching position. When completedSongs has no "1" or is shorter
                                // than songs, every position counts; otherwise only positions
                                // marked truthy in completedSongs count.
                                if (!completedSongs.contains("1") || completedSongs.size < songs.size || TextHelper.isTruthy(
                                        completedSongs[j]
                                    )
                                ) {
                                    setListsForSong.add(setListId)
                                    val eventId: String = setList.getEventId()
                                    eventProjects = TextHelper.split(
                                        getRecordField(
                                            TableName.events,
                                            eventId,
                                            "projects"
                                        ), ","
                                    )
                                    // Event ID "0" means the set list has no linked event, so it
                                    // adds no event count or date even if the projects field
                                    // happens to match.
                                    if (eventProjects.contains(project) && eventId != "0") {
                                        // Only the first two matching events set the dates, so
                                        // these hold the dates of the first and second matches in
                                        // the order getSetListsByName returns. For example, three
                                        // matching lists dated in that order A, B, C give
                                        // lastEventDate A and secondToLastEventDate B.
                                        if (eventCount == 0) lastEventDate = setList.getDate()
                                        if (eventCount == 1) secondToLastEventDate = setList.getDate()
                                        eventCount += 1
                                        eventsForSong.add(eventId)
                                    }
                                }
                            }
                            j += 1
                        }
                    }
                }
            }

            // The five per-project fields are always written, even when empty or zero, so a song
            // dropped from every list has its older counts overwritten with "", "" and "0".
            writeValue(
                TableName.songs,
                songId,
                "setLists_$project",
                TextHelper.join(setListsForSong, ","),
                false
            )
            writeValue(
                TableName.songs,
                songId,
                "events_$project",
                TextHelper.join(eventsForSong, ","),
                false
            )
            writeValue(
                TableName.songs,
                songId,
                "eventsCount_$project",
                String.format("%d", eventCount),
                false
            )
            writeValue(
                TableName.songs,
                songId,
                "lastEventDate_$project",
                lastEventDate,
                false
            )
            writeValue(
                TableName.songs,
                songId,
                "secondToLastEventDate_$project",
                secondToLastEventDate,
                false
            )
        }
    }

    fun deleteFile(id: String): Boolean {
        val filePath = getFilePath(id)
        // Returns false when the file is missing or cannot be deleted. No table record is changed.
        return File(filePath).delete()
    }

    fun toDisplayLabel(fieldName: String): String {
        var result = fieldName

        if (result.isNotEmpty()) {
            if (result.startsWith("custom_")) {
                // Drops the 7-character "custom_" prefix and shows the custom field's own name in
                // lower case, so "custom_42" shows the name of custom field 42.
                result = getRecordField(
                    TableName.customFields,
                    result.substring(7),
                    "name"
                ).lowercase(Locale.getDefault())
            } else if (result.startsWith("goal_")) {
                // Drops the 5-character "goal_" prefix and looks up the practice goal's name the
                // same way.
                result = getRecordField(
                    TableName.practiceGoals,
                    result.substring(5),
                    "name"
                ).lowercase(Locale.getDefault())
            } else {
                result = FormatHelper.splitCamel(result, " ")
                result = result.replace("_", " ")
            }
        }

        return result
    }

    // Returns a string that identifies the history item: the value of the record's name field, or the record ID if the name is empty.
    fun getItemName(item: HistoryItem): String {
        var result: String

        val table = tableFromName(item.getTable())
        val record = item.getRecord()
        result = getRecordField(table, record, "name")
        if (result == "") result = record

        return result
    }

    // Returns value that can be displayed to a human, translating any raw database references to human-understandable values.
    fun formatItemValue(item: HistoryItem): String {
        var result = item.getValue()

        var table =
            tableFromName(item.getTable())// Converts the web table name to the internal TableName enum
        var field = normalizeFieldName(item.getField())
        var lookupTable = TableName.none // This will change if we have to look up a value in another table to get the label to display

        if (field == "color") {
            lookupTable = TableName.textColors
        } else if (field == "tempoSubdivisions") {
            lookupTable = TableName.tempoSubdivisions
        } else if (field == "pitch") {
            lookupTable = TableName.pitchSounds
        } else if (table == TableName.events && field == "category") {
            lookupTable = TableName.eventCategories
        } else if (table == TableName.transactions && field == "category") {
            lookupTable = TableName.transactionCategories
        } else if (table == TableName.contacts && field == "category") {
            lookupTable = TableName.contactCategories
        } else if (table == TableName.checklists && field == "category") {
            lookupTable = TableName.checklistCategories
        } else if (table == TableName.files && field == "category") {
            lookupTable = TableName.fileCategories
        } else if (field == "handler") {
            lookupTable = TableName.users
        }

        if (lookupTable != TableName.none) {
            val subField =
                if (lookupTable == TableName.users) "username" else "name"
            // An ID with no matching row shows as whatever getRecordField returns for a missing
            // record, not as the raw ID.
            result = getRecordField(lookupTable, result, subField)
        } else if (field == "songs") {
            val songs = TextHelper.split(result, ",")
            result = String.format(
                "(%d %s)", App.getInstance().countSongs(songs),
                context.getString(R.string.SONGS)
            )
        } else if (field == "completedSongs") {
            val completedSongs = TextHelper.split(result, ",")
            var countCompleted = 0
            for (song in completedSongs) {
                // Only the exact string "1" counts as completed here, while
                // updateSongSetListCounts uses isTruthy on each entry, so the two counts can
                // differ for other truthy values.
                if (song == "1") countCompleted++
            }
            result = String.format(
                "(%d %s)",
                countCompleted,
                context.getString(R.string.SONGS)
            )
        } else if (field == "midiPresets") {
            val presets = TextHelper.split(result, ",")
            result = TextHelper.join(
                getColumnForKeys(
                    TableName.midiPresets,
                    "name",
                    presets
                ), ", "
            )
        } else if (field == "tags") {
            val tags = TextHelper.split(result, ",")
            result = TextHelper.join(getColumnForKeys(TableName.tags, "name", tags), ", ")
        } else if (field == "duration") {
            result = FormatHelper.formatDuration(TextHelper.parseLeadingInt(result))
        } else if (field == "orientation") {
            // Stored orientation values start at 1, and 0 or an unparseable value falls back to 1,
            // so index 0 of the labels is used. A value above the label count throws an index
            // error.
            if (TextHelper.parseLeadingInt(result) == 0) result = "1"
            result =
                App.getInstance().getPrintOrientationLabels()[TextHelper.parseLeadingInt(result) - 1]
        }

        return result
    }

    fun singularize(tableName: String): String {
        var result = tableName

        if (result.isNotEmpty()) {
            result = FormatHelper.splitCamel(result, " ")
            result = result.replace("_", " ")
            // Despite its name this holds the last character, so one trailing "s" is dropped. For
            // example, "setLists" becomes "set List" and "actions" becomes "action".
            var firstChar = result.substring(result.length - 1)
            if (firstChar == "s") result = result.substring(0, result.length - 1)
        }

        return result
    }

    /**
     * Returns null when the record is missing or all its values are null. The first non-null
     * field's writeField result becomes the ID that later fields are written under.
     */
    fun getFirstFieldValue(table: TableName, id: String): String? {
        var result: String? = null

        val recordDict = getRecord(table, id)
        if (recordDict != null) {
            for (key in recordDict.keys) {
                val value = recordDict[key]
                if (value == null) continue
                if (result == null) result = writeField(table, null, key, value)
                else {
                    writeField(table, result, key, value)
                }
            }
        }

        return result
    }

    /**
     * Only data tables are emptied. The account, temp, meta and fixed label tables such as
     * textColors are left untouched.
     */
    fun clearAllTables() {
        clearTable(TableName.projects)
        clearTable(TableName.users)
        clearTable(TableName.layouts)
        clearTable(TableName.notifications)
        clearTable(TableName.listFilters)
        clearTable(TableName.fieldSizes)
        clearTable(TableName.history)
        clearTable(TableName.setLists)
        clearTable(TableName.smartLists)
        clearTable(TableName.songs)
        clearTable(TableName.documents)
        clearTable(TableName.recordings)
        clearTable(TableName.midiDevices)
        clearTable(TableName.midiPresets)
        clearTable(TableName.customFields)
        clearTable(TableName.setNames)
        clearTable(TableName.pauseNames)
        clearTable(TableName.tags)
        clearTable(TableName.events)
        clearTable(TableName.eventCategories)
        clearTable(TableName.transactions)
        clearTable(TableName.transactionCategories)
        clearTable(TableName.funds)
        clearTable(TableName.contacts)
        clearTable(TableName.contactCategories)
        clearTable(TableName.actions)
        clearTable(TableName.checklists)
        clearTable(TableName.checklistItems)
        clearTable(TableName.checklistCategories)
        clearTable(TableName.stagePlots)
        clearTable(TableName.notes)
        clearTable(TableName.files)
        clearTable(TableName.fileCategories)
        clearTable(TableName.practiceSessions)
        clearTable(TableName.practiceGoals)
    }

    fun clearTable(table: TableName) {
        // Clears the map in place, so any holder of the map from getTableData or getCache sees it
        // emptied.
        getTableData(table).clear()
    }

    fun getCache(): HashMap<String, HashMap<String, DefaultValueMap>> {
        return tables
    }

    fun getCurrentUser(): String? {
        return accountKey
    }

    fun isReady(): Boolean {
        return inMemory
    }

    fun getFilePath(id: String): String {
        return context.filesDir.toString() + File.separator + id
    }

    fun findIdByValue(
        table: TableName,
        field: String,
        value: String
    ): String {
        return findId(table, field, value, true)
    }

    fun findId(table: TableName, field: String, value: String, caseSensitive: Boolean): String {
        return findIdExcluding(table, field, value, caseSensitive, null)
    }

    /**
     * Returns the first key that matches in HashMap order, which is unspecified, so duplicate
     * values give an arbitrary match. An empty string means none was found.
     */
    fun findIdExcluding(
        table: TableName,
        field: String,
        value: String,
        caseSensitive: Boolean,
        excludeId: String?
    ): String {
        val tableData = getTableData(table)
        var result = ""
        var rowField: String
        var checkValue: String

        for (key in tableData.keys) {
            if (excludeId != null && excludeId == key) {
                continue
            }
            if (caseSensitive) rowField = getRecordField(table, key, field)
            else rowField = getRecordField(table, key, field).lowercase(Locale.getDefault())
            checkValue = value
            // Both sides are lower-cased with the device locale, so case-insensitive matches
            // follow that locale's case rules.
            if (!caseSensitive) checkValue = checkValue.lowercase(Locale.getDefault())
            if (rowField == checkValue) {
                result = key
                break
            }
        }

        return result
    }

    fun findIdByFields(
        table: TableName,
        fields: List<String>,
        values: List<String>
    ): String {
        val tableData = getTableData(table)
        var result = ""
        var checkMatch: Boolean

        for (key in tableData.keys) {
            checkMatch = true
            // Fields and values are matched by index, so values must be at least as long as
            // fields. Empty fields match the first row of the table, and no rows returns "".
            for (i in 0..fields.size - 1) {
                if (getRecordField(table, key, fields[i]) != values[i]) checkMatch = false
            }
            if (checkMatch) {
                result = key
                break
            }
        }

        return result
    }

    fun getTempCache(): HashMap<String, HashMap<String, DefaultValueMap>> {
        return backupTables
    }

    // Returns the number of active rows in the specified table. Rows that have an "active" field set to false are not counted.
    fun countRows(table: TableName): Int {
        return countRowsFiltered(table, true)
    }

    // Returns the number of active or inactive rows for the specified table.
    fun countRowsFiltered(table: TableName, activeOnly: Boolean): Int {
        val rows = getTableData(table)
        var result: Int
        if (!activeOnly) result = rows.size
        else {
            result = 0
            for (row in rows.values) {
                // A row with no "active" key counts as active, and only a present, non-truthy
                // value excludes it.
                if (row.containsKey("active") && !TextHelper.isTruthy(row["active"])) {
                    continue
                }
                result++
            }
        }
        return result
    }

    // There are different ways of referring to table name(s) used by the database, based on what is easiest in context.
    // - camelCase plural as in TableName.songs or TableName.customFields, internally
    // - snake_case singular as in song or custom_field is used for web table names
    // - toString() returns camelCase plural as in songs or customFields
    enum class TableName {
        account,
        projects,
        users,
        layouts,
        notifications,
        history,
        listFilters,
        fieldSizes,
        temp,
        meta,
        setLists,
        smartLists,
        songs,
        documents,
        recordings,
        midiDevices,
        apps,
        midiPresets,
        customFields,
        tags,
        setNames,
        pauseNames,
        events,
        eventCategories,
        transactions,
        transactionCategories,
        funds,
        contacts,
        contactCategories,
        actions,
        checklists,
        checklistItems,
        checklistCategories,
        stagePlots,
        notes,
        files,
        fileCategories,
        practiceSessions,
        practiceGoals,
        interfaceLanguages,
        textColors,
        backgroundColors,
        lyricsFontLabels,
        midiPresetContentsLabels,
        layoutActionTriggers,
        remoteControlActions,
        remoteControlTriggers,
        tempoSubdivisions,
        clickSounds,
        downbeatSounds,
        pitchSounds,
        filterOperators,
        smartListFilterFields,
        transactionTypes,
        practiceStatuses,
        repeatOptions,
        weekDays,
        monthWeeks,
        monthDays,
        alternatingOptions,
        ratingValues,
        none
    }
}
