/*
 * Keeps an account's data in memory as nested maps (table name, then record id, then a
 * DefaultValueMap of string fields), loads and saves it as one JSON file through Jackson, and
 * builds built-in option tables that lookups fall back to. open or initializeAccount must run
 * before saveDatabase, because they set accountKey, the file path every save writes to;
 * migrateToLatest then upgrades loaded data according to the version kept in the meta table. Reads
 * go through getTableData and getRecord, which hands out a new map with personal, per-user,
 * per-project and parent values laid over the stored fields, and the searches and the sort in
 * listSortedIds are built on them. Writes go through writeValue, which creates ids, redirects
 * certain song and document fields to personal, per-user or per-project keys, and appends a record
 * to the history table through recordHistory. The object handed to setSyncer decides, by its type,
 * whether those personal redirections apply on reads and writes.
 */
package com.lanritor.bandhelper.helpers

import android.content.Context
import android.util.Log
import com.lanritor.bandhelper.App
import app.base.FallbackComparator
import app.base.ItemIdComparator
import sorting.ValueComparator
import app.util.DefaultValueMap
import app.util.FormatHelper
import app.util.TextHelper
import java.util.LinkedList
import java.util.Locale
import kotlin.math.floor
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import app.screens.SongEditor
import app.util.PrefUtils
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import com.lanritor.bandhelper.R
import app.util.LayoutUtils
import app.util.HistoryItem
import app.model.SetListEntry
import android.os.Bundle
import app.base.InputDialogFragment
import app.screens.SongListFragment
import app.util.SyncManager
import com.fasterxml.jackson.databind.SerializationFeature
import java.util.Collections
import java.util.Date

/** The option tables (interface languages, colours, sounds, ...) are tables of the data store too. */
typealias OptionCategory = BandDataStore.TableName

/* Helper for in-memory storage of table records, including loading them from files */
class BandDataStore(context: Context) {

    /**
     * These locks belong to the class, not to an instance, so every BandDataStore shares them.
     * Inside the companion the name lock refers to the Object below, not to the instance field of
     * the same name that setSyncer sets.
     */
    companion object {
        val sharedLock = Any()

        /**
         * loadFromFile and saveDatabase both synchronize on this object, so parsing the database
         * file and the write, delete and rename sequence of a save never overlap, even when two
         * instances point at the same file.
         */
        private val lock2 = Any()

        private val lock = Object()

        /**
         * Returns the companion's Object lock as a common monitor for callers; it is neither the
         * instance field set by setSyncer nor the lock2 that guards file access.
         */
        fun getLock(): Any {
            return lock
        }
    }

    /**
     * Used for string resources, which populateOptionMaps and refreshPitchNames resolve in the
     * locale current when they run, for filesDir in getFilePath, and for the dp conversion in
     * migrateToLatest.
     */
    private var context = context

    /**
     * Holds the full file path built by getFilePath, not the bare account id; getCurrentUser
     * returns this path. open and initializeAccount set it, and saveDatabase writes to it and to
     * it plus ".tmp".
     */
    private var accountKey: String = ""
    /**
     * Account data keyed by TableName.toString(), then by record id. loadFromFile,
     * initializeAccount, setTables and a failed open replace the whole map rather than merging
     * into it, and saveDatabase serializes exactly this map, including a temp table if
     * putTempTable stored one.
     */
    private var tables = HashMap<String, HashMap<String, DefaultValueMap>>()
    /**
     * Option tables built by populateOptionMaps. getTableData consults them only when tables has
     * no entry of the same name, so a loaded table with an option name hides the built-in one;
     * saveDatabase never writes this map to the file.
     */
    private var backupTables = HashMap<String, HashMap<String, DefaultValueMap>>()
    /**
     * The object given to setSyncer. getRecord skips the personal overlays when it is a
     * SongEditor, and writeValue skips the personal field redirection when it is a SongEditor,
     * SongListFragment or SyncManager; null or any other object leaves both active.
     */
    private var lock: Any? = null
    /**
     * Set by open when neither the file nor its .bak copy could be parsed; while true,
     * saveDatabase returns false without touching the file, so the empty replacement data is never
     * written over the unreadable file.
     */
    private var inMemory = false

    /**
     * Option tables are built at construction, so option lookups such as the colour and status
     * sort keys work before any database file is loaded.
     */
    init {
        populateOptionMaps()
    }

    /**
     * Orders the ids of one sort group by their sub value: entries are copied into a list, sorted
     * by value, and re-inserted into a LinkedHashMap whose key order is the result. The left
     * value's type decides the comparison: Int values compare numerically, anything else is cast
     * to String. Example: {"k1": "verse k1", "k2": "intro k2"} yields k2, then k1.
     */
    private fun sortMapByValue(map: HashMap<String, Any>): LinkedHashMap<String, Any> {
        val entries = LinkedList(map.entries)
        entries.sortWith { a, b ->
            if (a.value is Int) {
                (a.value as Comparable<Int>).compareTo(b.value as Int)
            } else {
                (a.value as Comparable<String>).compareTo(b.value as String)
            }
        }
        // A LinkedHashMap keeps insertion order, which is what carries the sorted order back to
        // the caller through its keys.
        val sortedMap = LinkedHashMap<String, Any>()
        for (entry in entries) {
            sortedMap[entry.key] = entry.value
        }
        return sortedMap
    }

    /**
     * Returns the live map for a table, so callers that add, remove or clear entries change the
     * store directly. tables wins over backupTables when both hold the name. For a name found in
     * neither, a warning is logged and a new empty map is returned that is not stored anywhere, so
     * changes to it are lost unless the caller stores it, as writeValue does.
     */
    fun getTableData(table: TableName): HashMap<String, DefaultValueMap> {
        var tableData = tables.get(table.toString())
        if (tableData == null) {
            tableData = backupTables.get(table.toString())
        }

        if (tableData == null) {
            Log.d("getTableData", "WARNING: unknown table " + table)
        }

        return tableData ?: HashMap()
    }

    /**
     * Compares the raw stored field with filterValue, so none of getRecord's personal, rating,
     * per-project or inherited values take part. A null filterValue gives an empty result, not
     * every row. The returned map holds the stored record objects themselves, so changing them
     * changes the store.
     */
    fun filterRowsByField(table: TableName, key: String, filterValue: String?): HashMap<String, DefaultValueMap> {

        if (filterValue == null) {
            return HashMap()
        } else {
            val keepers = HashMap<String, DefaultValueMap>()
            val tableData = getTableData(table)
            for (id in tableData.keys) {
                var row = tableData.get(id)
                if (row == null) {
                    row = DefaultValueMap()
                }
                if (row[key] == filterValue) {
                    keepers[id] = row
                }
            }
            return keepers
        }
    }

    /**
     * Returns the ids of a table, filtered and ordered by one field. Each surviving id gets a sort
     * value (a String, Int or Double chosen by the field's branch) and a sub value that breaks
     * ties; ids with equal sort values share one group in values. The distinct sort values are
     * sorted, reversed when desc, and each group is expanded in ascending sub value order, so desc
     * flips the groups but not the order inside a group. For songs, children are finally moved to
     * sit right after their parent.
     */
    fun listSortedIds(table: TableName, field: String?, projectFilter: ArrayList<String>? = null, userFilter: ArrayList<String>? = null, caseSensitive: Boolean, desc: Boolean): ArrayList<String> {
        val dataList = getTableData(table)
        // An empty table skips the filters and the sort entirely.
        if (dataList.isEmpty()) return ArrayList()

        var sortField = field
        var sortValue: Any
        var sortsLikeN = false
        var subValue: Any


        // Most branches keep ValueComparator; the final else swaps in FallbackComparator, and
        // since this one variable serves the whole loop, that comparator then sorts every distinct
        // value of the call.
        var customComparator: Comparator<Any> = ValueComparator()
        // With no sort field the ids are ordered by ItemIdComparator alone, and the project and
        // user filters are not applied on this path.
        if (sortField == null || sortField == "") {
            // without a sort field the ids themselves are sorted
            val sortedIds = ArrayList(dataList.keys)
            sortedIds.sortWith(ItemIdComparator())
            if (desc) sortedIds.reverse()
            return sortedIds
        }

        // A field named custom_ followed by a custom field id sorts numerically when that custom
        // field's numeric flag is truthy. Example: "custom_x9" reads the numeric field of
        // customFields record "x9". The flag only matters in the sortsLikeN branch, which is
        // reached after all the named special cases.
        if (sortField.startsWith("custom_")) {
            val customFieldId = sortField.replace("custom_", "")
            sortsLikeN = TextHelper.isTruthy(getRecordField(TableName.customFields, customFieldId, "numeric"))
        }


        // Maps each sort value to the ids that produced it and their sub values; grouping means
        // the outer sort handles each distinct value once.
        val values = HashMap<Any, HashMap<String, Any>>()
        for (id in dataList.keys) {
            // filter the records from dataList that have projectFilter in their projects and/or userFilter in their users array
            if (projectFilter != null) {
                // A record passes the project filter only when its comma-separated projects share
                // at least one id with projectFilter; unlike the user filter below, there is no
                // exception for an empty projects field.
                val projects = getRecordField(table, id, "projects")
                if (!App.instance.hasCommonElement(TextHelper.split(projects, ","), projectFilter)) continue
            }
            if (userFilter != null) {
                // A record with an empty users field passes the user filter whatever userFilter
                // holds; otherwise it needs at least one user in common.
                val users = getRecordField(table, id, "users")
                if (users != "" && !App.instance.hasCommonElement(TextHelper.split(users, ","), userFilter)) continue
            }

            // Values come from getRecordField, so personal overlays, per-project fields and values
            // inherited from a parent are what gets sorted. rawSortValue keeps the original case
            // because several branches use it as an id into another table.
            sortValue = getRecordField(table, id, sortField)
            val rawSortValue = sortValue as String
            if (!caseSensitive) {
                // Lowercasing only lasts for branches that keep the string; the numeric branches
                // below overwrite it.
                sortValue = sortValue.lowercase(Locale.getDefault())
            }
            subValue = ""

            if (sortField == "tags") {
                // Tags sort by the tag record's sortOrder, zero-padded so the keys order
                // numerically as strings, then by tag name. Example: a tag with sortOrder 7 named
                // "Rock" gives "007 Rock"; a set tag without a sortOrder gives "000 Rock" and
                // sorts ahead of ordered tags; no tag, or "0", gives "999", which sorts after
                // both. The whole field is used as one tag id.
                if (TextHelper.parseLeadingInt(getRecordField(TableName.tags, rawSortValue, "sortOrder")) > 0) sortValue = String.format("%03d %s", TextHelper.parseLeadingInt(getRecordField(TableName.tags, rawSortValue, "sortOrder")), getRecordField(TableName.tags, rawSortValue, "name")) else if (rawSortValue != "" && rawSortValue != "0") sortValue = String.format("000 %s", getRecordField(TableName.tags, rawSortValue, "name")) else sortValue = "999"
            } else if (sortField == "color") {
                // Colour sorts by the textColors sortOrder rather than by id; no colour, or "0",
                // gives 0 and sorts first. With the built-in table, colour "3" (green) gives 4 and
                // colour "7" (yellow) gives 3, so yellow precedes green.
                sortValue = if (rawSortValue != "" && rawSortValue != "0") TextHelper.parseLeadingInt(getRecordField(TableName.textColors, rawSortValue, "sortOrder")) else 0
            } else if (sortField == "rating") {
                val record = getRecord(table, id)
                // Rating sorts by App.instance.averageRating for the record and the selected
                // project; the field string read above is not used.
                sortValue = App.instance.averageRating(record, App.instance.selectedProject)
            } else if (sortField == "status") {
                // Status sorts by the practiceStatuses sortOrder, with no status or "0" giving 0,
                // so unset records come first ascending.
                sortValue = if (rawSortValue != "" && rawSortValue != "0") TextHelper.parseLeadingInt(getRecordField(TableName.practiceStatuses, rawSortValue, "sortOrder")) else 0
            } else if (sortField == "tempo" || sortField == "duration"
                || sortField == "channel" || sortField == "midiSong"
            ) {
                // Empty values become 999 so they follow real values ascending; "0" also becomes
                // 999 except for midiSong, where 0 is a real value. Otherwise the leading integer
                // is used, so "120.5" sorts as 120. Example: tempos "", "90", "0" give 999, 90,
                // 999.
                sortValue = if (sortValue == "") 999 else if (sortField != "midiSong" && sortValue == "0") 999 else TextHelper.parseLeadingInt(sortValue as String)
                // Channel sorts by the port field first; the parsed channel becomes an Int sub
                // value, which is neither replaced by the name nor given the id suffix below, so
                // ids on the same port order by channel number.
                if (sortField == "channel") {
                    subValue = sortValue
                    sortValue = getRecordField(table, id, "port")
                }
            } else if (sortField == "midiProgram") {
                // Program values have three pipe-separated parts; each is zero-padded to three
                // digits so string order equals numeric order part by part. Example: "1|0|12"
                // gives "001|000|012". Empty, "||" or a value without exactly three parts gives
                // "999|999|999", which sorts last.
                sortValue = if (rawSortValue != "" && rawSortValue != "||") {
                    val programPieces = TextHelper.split((sortValue).toString(), "|")
                    if (programPieces.size == 3) {
                        String.format(
                            "%03d|%03d|%03d",
                            TextHelper.parseLeadingInt(programPieces[0]),
                            TextHelper.parseLeadingInt(programPieces[1]),
                            TextHelper.parseLeadingInt(programPieces[2])
                        )
                    } else "999|999|999"
                } else "999|999|999"
            } else if (sortField == "date" || sortField == "dateSortable" || sortField == "added" || sortField == "dateUpdated" || sortField == "lastEventDate" || sortField == "lastEventDateTemp") {
                // An empty date becomes "0000-00-00", so undated records sort before dated ones
                // ascending and after them descending.
                if (sortValue == "") sortValue = "0000-00-00"
            } else if (sortField == "dateStart" || sortField == "dateEnd") {
                // An event with no end date sorts by its start date. The start time, normalized by
                // toTimeWithSeconds, becomes the sub value so events on the same day order by
                // time.
                if (sortField == "dateEnd" && (rawSortValue == "" || rawSortValue == "0000-00-00")) sortValue = getRecordField(table, id, "dateStart")
                val timeStart = FormatHelper.toTimeWithSeconds(getRecordField(table, id, "timeStart"))
                subValue = timeStart
                // Because desc only reverses the groups, the time is inverted here so same-day
                // events still come out latest first. Example: "18:30:00" becomes "05:29:59"
                // (23-18, 59-30); an empty time becomes "23:59:59", so it comes last within its
                // day. Only hours and minutes are inverted; the seconds are fixed at 59.
                if (desc) {
                    // reverse order of time
                    if (timeStart != "") {
                        val timePieces = TextHelper.split(timeStart, ":")
                        if (timePieces.size >= 2) {
                            subValue = String.format("%02d:%02d:59", 23 - TextHelper.parseLeadingInt(timePieces[0]), 59 - TextHelper.parseLeadingInt(timePieces[1]))
                        }
                    } else {
                        subValue = "23:59:59"
                    }
                }
            } else if (table == TableName.transactionCategories && sortField == "sortOrder") {
                // Transaction categories group by type before their own sortOrder: type 2 with
                // sortOrder 5 gives 2005, placing it after every type 1 category as long as
                // sortOrders stay below 1000.
                sortValue = TextHelper.parseLeadingInt(getRecordField(table, id, "type")) * 1000 + TextHelper.parseLeadingInt(rawSortValue)
            } else if (sortField == "documentsCount" || sortField == "recordingsCount" || sortField == "midiPresetsCount" || sortField == "midiProgramsCount" || sortField == "contactsCount") {
                // The list field is the sort field without "Count", so documentsCount reads
                // documents. An empty field counts 0. For documents one "0" entry is not counted:
                // "4,0,7" gives 2; only one is subtracted, however many "0" entries there are.
                var docs = getRecordField(table, id, sortField.replace("Count", ""))
                val docsBits = if (docs != "") TextHelper.split(docs, ",") else ArrayList()
                val count = docsBits.size
                if (sortField == "documentsCount" && docsBits.contains("0")) {
                    sortValue = count - 1
                } else {
                    sortValue = count
                }
            } else if (sortField == "songsCount") {
                // The songs count comes from App.instance.countSongs on the split list, not from
                // the raw number of entries.
                val songs = TextHelper.split(getRecordField(table, id, "songs"), ",")
                sortValue = App.instance.countSongs(songs)
            } else if (sortField == "midiRawSize") {
                // Sorts by the character length of the midiRaw field.
                sortValue = getRecordField(table, id, sortField.replace("Size", "")).length
            } else if (table == TableName.layouts && sortField == "size") {
                // Layout size sorts by width, then height, each padded to four digits: 1280 by 800
                // gives "1280x0800", which orders correctly against "1024x0768" as strings.
                sortValue = String.format("%04d", TextHelper.parseLeadingInt(getRecordField(table, id, "width"))) + "x" + String.format("%04d", TextHelper.parseLeadingInt(getRecordField(table, id, "height")))
            } else if (table == TableName.actions && sortField == "contact") {
                // Action contacts sort by the contact's name looked up by the stored contact id,
                // so renaming a contact changes the order.
                sortValue = getRecordField(TableName.contacts, rawSortValue, "name")
            } else if (sortsLikeN) {
                // Numeric custom fields parse their leading integer. An empty value becomes 0 when
                // desc and 999 otherwise, so after the reverse it lands at the end in both
                // directions, as long as real values stay between 1 and 998.
                sortValue = if (rawSortValue == "") (if (desc) 0 else 999) else TextHelper.parseLeadingInt(rawSortValue)
            } else if (sortField == "notes") {
                // Records with notes get "1" and sort before those without ("2"); the notes text
                // itself does not affect the order.
                sortValue = if (sortValue != "") "1" else "2"
            } else if (sortField == "sortOrder" || sortField == "filesize" || sortField == "eventsCount" || sortField == "eventsCountTemp") {
                // An unset or "0" sortOrder becomes 0 when desc and 999 otherwise, putting
                // unordered records last in both directions; the other three fields just parse
                // their leading integer with no such substitution.
                sortValue = if (sortField == "sortOrder" && (rawSortValue == "" || rawSortValue == "0")) (if (desc) 0 else 999) else TextHelper.parseLeadingInt(rawSortValue)
            } else if (sortField == "active" || sortField == "public" || sortField == "confirmed") {
                // Flags parse to integers, so they group numerically rather than as text.
                sortValue = TextHelper.parseLeadingInt((sortValue).toString())
            } else if (sortField == "id") {
                // Ids parse to their leading integer, so "12" follows "9"; an empty id gives 0.
                sortValue = if (rawSortValue != "") TextHelper.parseLeadingInt((sortValue).toString()) else 0
            } else if (sortField == "random") {
                // A fresh random key per record gives a new shuffle on every call; the rare equal
                // keys fall back to the name tie-break.
                sortValue = floor(Math.random() * 1000000)
            } else {
                // Any other field sorts by its string, lowercased unless caseSensitive, through
                // FallbackComparator.
                customComparator = FallbackComparator()
            }

            // in case there is a tie sort on the "name"
            if (subValue == "") {
                // Branches that left the sub value empty tie-break on the name, lowercased when
                // the sort ignores case.
                subValue = getRecordField(table, id, "name")
                if (!caseSensitive) subValue = subValue.lowercase(Locale.getDefault())
            }

            // Appending the id makes every string sub value distinct, so equal names still order
            // the same way on every call. Example: name "intro" for id "k3j9x2" becomes "intro
            // k3j9x2".
            if ((subValue) is String) subValue = subValue + " " + id  // make each sub value unique by adding the id

            // Records with an equal sort value are collected under one key, unordered until
            // sortMapByValue runs.
            if (values[sortValue] == null) values[sortValue] = HashMap()
            values[sortValue]?.set(id, (subValue))
        }
        // sort by sort field, then name, then id
        val sortedData = ArrayList<Any>()
        // Only the distinct sort values are sorted; both branches sort them the same way with the
        // comparator chosen above.
        if (values.keys.size > 0 && values.keys.first() is String) {
            val sorter = ArrayList<Any>()
            sorter.addAll(values.keys)
            sorter.sortWith(customComparator)
            sortedData.addAll(sorter)
        } else {
            val sorter = ArrayList<Any>()
            sorter.addAll(values.keys)
            sorter.sortWith(customComparator)
            sortedData.addAll(sorter)
        }
        // Reversing here flips the order of groups only; ids inside a group still come out in
        // ascending sub value order below.
        if (desc) sortedData.reverse()
        val sortedList = ArrayList<String>()
        var subArray: HashMap<String, Any>?
        for (value in sortedData) {
            subArray = values[value]
            if (subArray != null) {
                // A single-id group needs no inner sort.
                if (subArray.size == 1) sortedList.addAll(subArray.keys) else sortedList.addAll(ArrayList(sortMapByValue(subArray).keys))
            }
        }

        // Songs are reordered so each child directly follows its parent; sortedList supplies the
        // sorted order for both passes.
        if (table == TableName.songs) {
            val sortedList2 = ArrayList<String>()
            val parentedSongs = HashMap<String,ArrayList<String>>()
            for (listID in sortedList) {
                val parent = getRecordField(TableName.songs, listID, "parent")
                // A song whose parent is missing from the list, or left out by its filters, is kept
                // in the main list as if it had no parent.
                if (parent != "" && sortedList.contains(parent)) {
                    // Children are collected per parent in their sorted order and stay out of
                    // sortedList2 until their parent has been placed.
                    if (!parentedSongs.containsKey(parent)) {
                        parentedSongs[parent] = arrayListOf(listID)
                    } else {
                        parentedSongs[parent]?.add(listID)
                    }
                } else {
                    sortedList2.add(listID)
                }
            }
            // now properly space out the songs with parents
            // Parents are placed by their number of ancestors, songs without a parent first, so a
            // child that is itself a parent is already in the list when its own children follow it.
            for (parentID in parentedSongs.keys.sortedBy { generateSequence(it) { id -> getRecordField(TableName.songs, id, "parent").ifEmpty { null } }.count() }) {
                // The ancestor count starts at the parent itself: a top-level parent P counts 1,
                // its child Q counts 2. Inserting in that order means P's children go in first, so
                // Q is in sortedList2 by the time its own children are placed. Example: P with
                // children Q and R, and Q with child S, gives P, Q, R and then P, Q, S, R.
                var parentIndex = sortedList2.indexOf(parentID)
                // The children go in as one block right after the parent, keeping their sorted
                // order and pushing later entries down.
                parentedSongs[parentID]?.let { sortedList2.addAll(parentIndex + 1, it) }
            }
            return ArrayList(sortedList2)
        } else {
            return ArrayList(sortedList)
        }
    }

    /**
     * Same as listSortedIds without project or user filters; by default it sorts ascending and
     * ignores case.
     */
    fun listIds(table: TableName, field: String?, caseSensitive: Boolean = false, desc: Boolean = false): ArrayList<String> {
        return listSortedIds(table, field, null, null, caseSensitive, desc)
    }


    /**
     * Returns null for a null or unknown id; otherwise a new DefaultValueMap built from the stored
     * record, which the steps below change. Layers apply in order: personal values over shared
     * ones, the selected user's rating, the selected project's set-list and event fields, and
     * last, blank fields filled from the parent record. The parent comes from getRecord itself, so
     * it arrives with its own layers and its own inheritance, and a chain of parents resolves from
     * the top down.
     */
    fun getRecord(dstable: TableName, id: String?): DefaultValueMap? {
        if (id == null) {
            return null
        }

        val table = getTableData(dstable)

        var record = table[id]
        if (record == null) {
            return null
        }
        else {
            //create a copy
            record = DefaultValueMap(record)
        }

        // In the song editor the shared values are shown unchanged, matching writeValue, which
        // also writes shared fields while a SongEditor is the syncer.
        if (lock !is SongEditor) {  //if editing a song, don't apply the personal settings

            // Song-like records are recognised by table or by holding an artist or lyrics key, so
            // the personal layer also applies to such records kept in other tables.
            if (dstable == TableName.songs || record.containsKey("artist") || record.containsKey("lyrics")) {
                // Colour, and below MIDI song and automation, are replaced whenever their setting
                // is on, even by an empty personal value; the other fields switch only when the
                // personal value is non-empty.
                if (PrefUtils.isTruthy(App.instance.getSetting("personalSyncColor"))) {
                    record["color"] = record["personalColor"]
                }

                // Pitch also stays shared when the personal pitch is "0".
                if (PrefUtils.isTruthy(App.instance.getSetting("personalSyncPitch")) && !record["personalPitch"]!!.isEmpty() && record["personalPitch"] != "0") {
                    record["pitch"] = record["personalPitch"]
                }

                if (PrefUtils.isTruthy(App.instance.getSetting("personalSyncLyrics")) && !record["personalLyrics"]!!.isEmpty()) {
                    record["lyrics"] = record["personalLyrics"]
                }

                // Presentation follows the personalSyncLyrics setting, the same one as the lyrics
                // text, and keeps the shared value when the personal one is "0".
                if (PrefUtils.isTruthy(App.instance.getSetting("personalSyncLyrics")) && !record["personalLyricsPresentation"]!!.isEmpty() && record["personalLyricsPresentation"] != "0") {
                    record["lyricsPresentation"] = record["personalLyricsPresentation"]
                }

                if (PrefUtils.isTruthy(App.instance.getSetting("personalSyncLyricsFontSize")) && !record["personalLyricsFontSize"]!!.isEmpty()) {
                    record["lyricsFontSize"] = record["personalLyricsFontSize"]
                }

                if (PrefUtils.isTruthy(App.instance.getSetting("personalSyncChords")) && !record["personalChords"]!!.isEmpty()) {
                    record["chords"] = record["personalChords"]
                }

                if (PrefUtils.isTruthy(App.instance.getSetting("personalSyncChordsFontSize")) && !record["personalChordsFontSize"]!!.isEmpty()) {
                    record["chordsFontSize"] = record["personalChordsFontSize"]
                }

                if (PrefUtils.isTruthy(App.instance.getSetting("personalSyncNotes")) && !record["personalNotes"]!!.isEmpty()) {
                    record["notes"] = record["personalNotes"]
                }

                if (PrefUtils.isTruthy(App.instance.getSetting("personalSyncNotesFontSize")) && !record["personalNotesFontSize"]!!.isEmpty()) {
                    record["notesFontSize"] = record["personalNotesFontSize"]
                }

                if (PrefUtils.isTruthy(App.instance.getSetting("personalSyncMidi"))) {
                    record["midiSong"] = record["personalMidiSong"]
                }


                if (PrefUtils.isTruthy(App.instance.getSetting("personalSyncAutomation"))) {
                    record["automation"] = record["personalAutomation"]
                }

            }

            // Documents have their own personal layer for zoom position and annotations, each
            // switched by its own setting and applied only when the personal value is non-empty.
            if (dstable == TableName.documents) {

                if (PrefUtils.isTruthy(App.instance.getSetting("personalSyncDocumentZoomPositions")) && !record["personalZoomPosition"]!!.isEmpty()) {
                    record["zoomPosition"] = record["personalZoomPosition"]
                }

                if (PrefUtils.isTruthy(App.instance.getSetting("personalSyncDocumentAnnotations")) && !record["personalAnnotations"]!!.isEmpty()) {
                    record["annotations"] = record["personalAnnotations"]
                }
            }

        }
        //points to the rating for the selected user
        if (dstable == TableName.songs || record.containsKey("artist") || record.containsKey("lyrics")) {
            // This runs outside the SongEditor check, so even the editor sees the selected user's
            // rating. Example: with selected user "u7", rating_u7 is copied into rating.
            record["rating"] = record["rating_" + App.instance.selectedUser]
        }



        //depending on selected project, set the setLists, events, eventsCount, lastEventDate
        //fields to contain the appropriate data
        if (App.instance.selectedProject != null && (dstable == TableName.songs || record.containsKey("artist") || record.containsKey(
                "lyrics"
            ))
        ) {
            // Project-scoped fields are stored with the project id as suffix, such as setLists_p1
            // for project "p1", and copied to the plain names here; nothing is copied when no
            // project is selected.
            val setListsColName = "setLists_" + App.instance.selectedProject
            val eventsColName = "events_" + App.instance.selectedProject
            val eventCountColName = "eventsCount_" + App.instance.selectedProject
            val lastEventDateColName = "lastEventDate_" + App.instance.selectedProject
            val secondToLastEventDateColName =
                "secondToLastEventDate_" + App.instance.selectedProject

            record["setLists"] = record[setListsColName]
            record["events"] = record[eventsColName]
            record["eventsCount"] = record[eventCountColName]
            record["lastEventDate"] = record[lastEventDateColName]
            record["secondToLastEventDate"] = record[secondToLastEventDateColName]
        }


        //do inheritence
        var parentId = record["parent"]!!
        // A record naming itself as parent is returned without inheritance, since the getRecord
        // call below would otherwise fetch the same record again and again.
        if (parentId.length == 0 || parentId == id) {  //can't inherit from itself
            return record
        }

        /**
         * A child record takes the parent's value of a field when its own value is blank
         * (or only made of 0 and .) and the parent's value is not blank.
         */


        var parentArr: DefaultValueMap? = getRecord(dstable, parentId)

        // A dangling parent id leaves the record with only its own and overlaid values.
        if (parentArr == null) { //parent is no longer available, just return the record as is
            return record
        }

        // Only keys present in the parent are candidates, and the parent's values already include
        // its own inheritance and overlays.
        val keys: MutableSet<String> = parentArr.keys
        for (field: String in keys) {
            var openedVal: String? = record[field]
            val parentVal: String? = parentArr[field]

            //the documents field of songs is checked as is
            if (dstable != TableName.songs || field != TableName.documents.toString()) {
                //replace 0 and . with blank for checking for blank
                openedVal = openedVal!!.replace("0", "").replace(".", "")
            }

            // The blank test strips every "0" and "." from a copy of the child's value, so "0",
            // "0.0" and "00" count as blank while "100" does not; the child's value itself is not
            // altered. Example: child tempo "0" with parent tempo "120" yields "120". A song's
            // documents field is tested unstripped, so "0" there blocks inheritance.
            if (openedVal == "" && parentVal != "") {
                record[field] = parentVal
            }
        }



        return record
    }

    /**
     * Field values therefore carry all of getRecord's layers; a null id or an unknown record gives
     * "", as does a missing field through getOrEmpty.
     */
    fun getRecordField(dstable: TableName, id: String?, field: String): String {
        if (id == null) {
            return ""
        }

        val record = getRecord(dstable, id) ?: return ""
        return record.getOrEmpty(field)

    }

    /**
     * Alias of getRecordField.
     */
    fun getValue(dstable: TableName, id: String?, field: String) = getRecordField(dstable, id, field)

    /**
     * One value per stored id, in the table map's iteration order, each obtained through
     * getRecord, so every value carries the overlays and inheritance and each one builds a record
     * copy.
     */
    fun getColumn(dstable: TableName, column: String): ArrayList<String?> {
        val tableData = getTableData(dstable)
        val ids = tableData.keys
        val out: ArrayList<String?> = arrayListOf()
        for (id in ids) {
            out.add(getRecordField(dstable, id, column))
        }
        return out
    }

    /**
     * Values follow the order of keys; an unknown id contributes "".
     */
    fun getColumnForKeys(
        dstable: TableName,
        column: String,
        keys: ArrayList<String>
    ): ArrayList<String?> {
        val out: ArrayList<String?> = arrayListOf()
        for (id in keys) {
            out.add(getRecordField(dstable, id, column))
        }
        return out
    }

    /**
     * Parses the whole file into the nested map and replaces tables only when parsing succeeds; on
     * any exception the error is logged, false is returned and the current tables stay as they
     * were. open calls it for the main file and then for the .bak copy.
     */
    fun loadFromFile(path: String): Boolean {
        try {

            val dbFile = File(path)
            synchronized(lock2) {
                val mapper = ObjectMapper()
                // A TypeReference keeps the full generic type at runtime, so Jackson builds the
                // inner maps as DefaultValueMap instead of plain maps.
                val typeRef = NestedMapTypeReference()
                val items: HashMap<String, HashMap<String, DefaultValueMap>> =
                    mapper.readValue(dbFile, typeRef)

                // The parsed map replaces the old one wholesale; nothing from earlier data is
                // merged in.
                tables = items
            }
            return true
        } catch (e: Exception) {
            Log.e("Database", "error unserializing data: " + e)
            e.printStackTrace()
            return false
        }
    }

    //used for jackson deserialization
    class NestedMapTypeReference :
        TypeReference<HashMap<String, HashMap<String, DefaultValueMap>>>()

	/**
	 * Fills backupTables with one fixed option table per OptionCategory. Every getString call resolves against
	 * the current locale of context, so the labels are fixed at call time. Calling this again
	 * replaces each category's table with a newly built one.
	 */
	fun populateOptionMaps() {
		/**
		 * One variable serves every table; each block assigns a new HashMap before filling it, so
		 * tables already stored in backupTables are not touched.
		 */
		var table: HashMap<String, DefaultValueMap>

		table = HashMap()
		/**
		 * Language names are fixed text in their own language rather than resources, and code
		 * holds the language code. Ids and sortOrder differ, so a list ordered by sortOrder
		 * differs from the id order.
		 */
		table["1"] = DefaultValueMap("name" to "English", "code" to "en", "sortOrder" to "1")
		table["2"] = DefaultValueMap("name" to "Deutsch", "code" to "de", "sortOrder" to "2")
		table["3"] = DefaultValueMap("name" to "Dansk", "code" to "da", "sortOrder" to "4")
		table["4"] = DefaultValueMap("name" to "Nederlands", "code" to "nl", "sortOrder" to "3")
		table["5"] = DefaultValueMap("name" to "Français", "code" to "fr", "sortOrder" to "9")
		table["6"] = DefaultValueMap("name" to "Italiano", "code" to "it", "sortOrder" to "10")
		table["7"] = DefaultValueMap("name" to "Svenska", "code" to "sv", "sortOrder" to "5")
		table["8"] = DefaultValueMap("name" to "Español", "code" to "es", "sortOrder" to "8")
		table["9"] = DefaultValueMap("name" to "Čeština", "code" to "cs", "sortOrder" to "12")
		table["10"] = DefaultValueMap("name" to "Suomi", "code" to "fi", "sortOrder" to "7")
		table["11"] = DefaultValueMap("name" to "Norsk", "code" to "nb", "sortOrder" to "6")
		table["12"] = DefaultValueMap("name" to "Português", "code" to "pt", "sortOrder" to "11")
		backupTables[OptionCategory.interfaceLanguages.toString()] = table

		table = HashMap()
		/**
		 * The colour sort in listSortedIds reads sortOrder from this table, and formatItemValue
		 * shows its name for a stored colour id; hex holds six hexadecimal digits without a
		 * leading mark.
		 */
		table["1"] = DefaultValueMap("name" to context.getString(R.string.COLOR_RED), "cssName" to "red", "hex" to "BB2833", "sortOrder" to "1")
		table["2"] = DefaultValueMap("name" to context.getString(R.string.COLOR_ORANGE), "cssName" to "orange", "hex" to "FB912E", "sortOrder" to "2")
		table["3"] = DefaultValueMap("name" to context.getString(R.string.COLOR_GREEN), "cssName" to "green", "hex" to "91C34E", "sortOrder" to "4")
		table["4"] = DefaultValueMap("name" to context.getString(R.string.COLOR_BLUE), "cssName" to "blue", "hex" to "32C1F1", "sortOrder" to "5")
		table["5"] = DefaultValueMap("name" to context.getString(R.string.COLOR_PURPLE), "cssName" to "purple", "hex" to "8D22FF", "sortOrder" to "7")
		table["6"] = DefaultValueMap("name" to context.getString(R.string.COLOR_GRAY), "cssName" to "gray", "hex" to "999999", "sortOrder" to "9")
		table["7"] = DefaultValueMap("name" to context.getString(R.string.COLOR_YELLOW), "cssName" to "yellow", "hex" to "FBC703", "sortOrder" to "3")
		table["8"] = DefaultValueMap("name" to context.getString(R.string.COLOR_DARK_BLUE), "cssName" to "darkblue", "hex" to "247CBF", "sortOrder" to "6")
		table["9"] = DefaultValueMap("name" to context.getString(R.string.COLOR_DARK_GRAY), "cssName" to "darkgray", "hex" to "595959", "sortOrder" to "10")
		table["10"] = DefaultValueMap("name" to context.getString(R.string.COLOR_BLACK), "cssName" to "black", "hex" to "000000", "sortOrder" to "12")
		table["11"] = DefaultValueMap("name" to context.getString(R.string.COLOR_WHITE), "cssName" to "white", "hex" to "FFFFFF", "sortOrder" to "13")
		table["12"] = DefaultValueMap("name" to context.getString(R.string.COLOR_PINK), "cssName" to "pink", "hex" to "FF6EC7", "sortOrder" to "8")
		table["13"] = DefaultValueMap("name" to context.getString(R.string.COLOR_BROWN), "cssName" to "brown", "hex" to "874B12", "sortOrder" to "11")
		backupTables[OptionCategory.textColors.toString()] = table

		table = HashMap()
		/**
		 * Background colours carry both hex and lightHex; for the first five entries the two are
		 * equal.
		 */
		table["1"] = DefaultValueMap("name" to context.getString(R.string.COLOR_RED), "cssName" to "red", "hex" to "F15A24", "lightHex" to "F15A24", "sortOrder" to "1")
		table["2"] = DefaultValueMap("name" to context.getString(R.string.COLOR_ORANGE), "cssName" to "orange", "hex" to "FF931E", "lightHex" to "FF931E", "sortOrder" to "2")
		table["3"] = DefaultValueMap("name" to context.getString(R.string.COLOR_GREEN), "cssName" to "green", "hex" to "7AC943", "lightHex" to "7AC943", "sortOrder" to "3")
		table["4"] = DefaultValueMap("name" to context.getString(R.string.COLOR_BLUE), "cssName" to "blue", "hex" to "3FA9F5", "lightHex" to "3FA9F5", "sortOrder" to "4")
		table["5"] = DefaultValueMap("name" to context.getString(R.string.COLOR_DARK_BLUE), "cssName" to "darkBlue", "hex" to "1D76BB", "lightHex" to "4285B1", "sortOrder" to "5")
		table["6"] = DefaultValueMap("name" to "${context.getString(R.string.COLOR_BLUE)}/${context.getString(R.string.COLOR_GRAY)}", "cssName" to "blueGray", "hex" to "16598C", "lightHex" to "A5C8E4", "sortOrder" to "6")
		table["7"] = DefaultValueMap("name" to context.getString(R.string.COLOR_GRAY), "cssName" to "gray", "hex" to "3A3A3A", "lightHex" to "F0F0F0", "sortOrder" to "7")
		backupTables[OptionCategory.backgroundColors.toString()] = table

		table = HashMap()
		/**
		 * The two monospace entries have their sortOrder values swapped relative to their ids.
		 */
		table["1"] = DefaultValueMap("name" to context.getString(R.string.LYRICS_FONT_PROPORTIONAL_SANS), "sortOrder" to "1")
		table["2"] = DefaultValueMap("name" to context.getString(R.string.LYRICS_FONT_PROPORTIONAL_SERIF), "sortOrder" to "2")
		table["3"] = DefaultValueMap("name" to context.getString(R.string.LYRICS_FONT_MONOSPACE_SERIF), "sortOrder" to "4")
		table["4"] = DefaultValueMap("name" to context.getString(R.string.LYRICS_FONT_MONOSPACE_SANS), "sortOrder" to "3")
		backupTables[OptionCategory.lyricsFontLabels.toString()] = table

		table = HashMap()
		/**
		 * Keys are inserted out of numeric order; sortOrder gives the display order, independent
		 * of the id.
		 */
		table["1"] = DefaultValueMap("name" to context.getString(R.string.PROGRAM_CHANGES), "sortOrder" to "1")
		table["4"] = DefaultValueMap("name" to context.getString(R.string.CONTROL_CHANGES), "sortOrder" to "2")
		table["2"] = DefaultValueMap("name" to context.getString(R.string.RAW_MIDI), "sortOrder" to "3")
		table["3"] = DefaultValueMap("name" to context.getString(R.string.ATTACHED_PRESETS), "sortOrder" to "4")
		table["5"] = DefaultValueMap("name" to context.getString(R.string.STANDARD_MIDI_FILE), "sortOrder" to "5")
		backupTables[OptionCategory.midiPresetContentsLabels.toString()] = table

		table = HashMap()
		/**
		 * Ids and sortOrder coincide for these triggers.
		 */
		table["1"] = DefaultValueMap("name" to context.getString(R.string.SONG_SELECTION), "sortOrder" to "1")
		table["2"] = DefaultValueMap("name" to context.getString(R.string.SONG_SECOND_SELECTION), "sortOrder" to "2")
		table["3"] = DefaultValueMap("name" to context.getString(R.string.TWO_FINGERED_TAP), "sortOrder" to "3")
		table["4"] = DefaultValueMap("name" to context.getString(R.string.THREE_FINGERED_TAP), "sortOrder" to "4")
		table["5"] = DefaultValueMap("name" to context.getString(R.string.LEFT_SWIPE), "sortOrder" to "5")
		table["6"] = DefaultValueMap("name" to context.getString(R.string.RIGHT_SWIPE), "sortOrder" to "6")
		table["7"] = DefaultValueMap("name" to context.getString(R.string.SONG_COMPLETION), "sortOrder" to "7")
		backupTables[OptionCategory.layoutActionTriggers.toString()] = table

		// Sort order follows the order in which the actions are added
		table = HashMap()
		/**
		 * sortOrder is the table size plus one before each insert, so it equals the insertion
		 * position as long as every key is new. Example: "64" is the ninth key added, so its
		 * sortOrder is "9". An action inserted anywhere in the sequence renumbers the ones after
		 * it without further edits.
		 */
		table["1"] = DefaultValueMap("name" to context.getString(R.string.PREVIOUS_SCREEN), "sortOrder" to (table.size + 1).toString())
		table["2"] = DefaultValueMap("name" to context.getString(R.string.NEXT_SCREEN), "sortOrder" to (table.size + 1).toString())
		table["3"] = DefaultValueMap("name" to context.getString(R.string.PREVIOUS_PAGE), "sortOrder" to (table.size + 1).toString())
		table["4"] = DefaultValueMap("name" to context.getString(R.string.NEXT_PAGE), "sortOrder" to (table.size + 1).toString())
		table["5"] = DefaultValueMap("name" to context.getString(R.string.PREVIOUS_SONG), "sortOrder" to (table.size + 1).toString())
		table["6"] = DefaultValueMap("name" to context.getString(R.string.NEXT_SONG), "sortOrder" to (table.size + 1).toString())
		table["7"] = DefaultValueMap("name" to context.getString(R.string.PREVIOUS_SCREEN_OR_SONG), "sortOrder" to (table.size + 1).toString())
		table["8"] = DefaultValueMap("name" to context.getString(R.string.NEXT_SCREEN_OR_SONG), "sortOrder" to (table.size + 1).toString())
		table["64"] = DefaultValueMap("name" to context.getString(R.string.NEXT_SCREEN_OR_CLOSE), "sortOrder" to (table.size + 1).toString())
		table["9"] = DefaultValueMap("name" to context.getString(R.string.PREVIOUS_PAGE_OR_SONG), "sortOrder" to (table.size + 1).toString())
		table["10"] = DefaultValueMap("name" to context.getString(R.string.NEXT_PAGE_OR_SONG), "sortOrder" to (table.size + 1).toString())
		table["65"] = DefaultValueMap("name" to context.getString(R.string.NEXT_PAGE_OR_CLOSE), "sortOrder" to (table.size + 1).toString())
		table["11"] = DefaultValueMap("name" to context.getString(R.string.SCROLL_DOCUMENT_UP), "sortOrder" to (table.size + 1).toString())
		table["12"] = DefaultValueMap("name" to context.getString(R.string.SCROLL_DOCUMENT_DOWN), "sortOrder" to (table.size + 1).toString())
		// Generic entry: the number placeholder is removed from the label
		table["96"] = DefaultValueMap("name" to context.getString(R.string.VIEW_DOCUMENT).replace(" %1\$d", " "), "sortOrder" to (table.size + 1).toString())
		/**
		 * The generic entry before this takes the numbered label and replaces " %1$d" with a
		 * single space, leaving the number out; the numbered entries fill the same placeholder
		 * with 1 to 10 through String.format. Their ids are not contiguous, so the number in the
		 * label cannot be derived from the id.
		 */
		table["13"] = DefaultValueMap("name" to String.format(context.getString(R.string.VIEW_DOCUMENT), 1), "sortOrder" to (table.size + 1).toString())
		table["21"] = DefaultValueMap("name" to String.format(context.getString(R.string.VIEW_DOCUMENT), 2), "sortOrder" to (table.size + 1).toString())
		table["22"] = DefaultValueMap("name" to String.format(context.getString(R.string.VIEW_DOCUMENT), 3), "sortOrder" to (table.size + 1).toString())
		table["23"] = DefaultValueMap("name" to String.format(context.getString(R.string.VIEW_DOCUMENT), 4), "sortOrder" to (table.size + 1).toString())
		table["24"] = DefaultValueMap("name" to String.format(context.getString(R.string.VIEW_DOCUMENT), 5), "sortOrder" to (table.size + 1).toString())
		table["49"] = DefaultValueMap("name" to String.format(context.getString(R.string.VIEW_DOCUMENT), 6), "sortOrder" to (table.size + 1).toString())
		table["50"] = DefaultValueMap("name" to String.format(context.getString(R.string.VIEW_DOCUMENT), 7), "sortOrder" to (table.size + 1).toString())
		table["51"] = DefaultValueMap("name" to String.format(context.getString(R.string.VIEW_DOCUMENT), 8), "sortOrder" to (table.size + 1).toString())
		table["52"] = DefaultValueMap("name" to String.format(context.getString(R.string.VIEW_DOCUMENT), 9), "sortOrder" to (table.size + 1).toString())
		table["53"] = DefaultValueMap("name" to String.format(context.getString(R.string.VIEW_DOCUMENT), 10), "sortOrder" to (table.size + 1).toString())
		table["39"] = DefaultValueMap("name" to context.getString(R.string.PREVIOUS_DOCUMENT), "sortOrder" to (table.size + 1).toString())
		table["40"] = DefaultValueMap("name" to context.getString(R.string.NEXT_DOCUMENT), "sortOrder" to (table.size + 1).toString())
		table["47"] = DefaultValueMap("name" to context.getString(R.string.TOGGLE_DOCUMENT_FULLSCREEN), "sortOrder" to (table.size + 1).toString())
		table["77"] = DefaultValueMap("name" to context.getString(R.string.TOGGLE_DOCUMENT), "sortOrder" to (table.size + 1).toString())
		table["105"] = DefaultValueMap("name" to context.getString(R.string.OPEN_DOCUMENT), "sortOrder" to (table.size + 1).toString())
		table["106"] = DefaultValueMap("name" to context.getString(R.string.CLOSE_DOCUMENT), "sortOrder" to (table.size + 1).toString())
		table["100"] = DefaultValueMap("name" to context.getString(R.string.TOGGLE_CHORDS_FIELD), "sortOrder" to (table.size + 1).toString())
		table["107"] = DefaultValueMap("name" to context.getString(R.string.SHOW_CHORDS_FIELD), "sortOrder" to (table.size + 1).toString())
		table["108"] = DefaultValueMap("name" to context.getString(R.string.HIDE_CHORDS_FIELD), "sortOrder" to (table.size + 1).toString())
		table["19"] = DefaultValueMap("name" to context.getString(R.string.TOGGLE_NOTES), "sortOrder" to (table.size + 1).toString())
		table["97"] = DefaultValueMap("name" to context.getString(R.string.TOGGLE_RECORDING).replace(" %1\$d", " "), "sortOrder" to (table.size + 1).toString())
		table["14"] = DefaultValueMap("name" to String.format(context.getString(R.string.TOGGLE_RECORDING), 1), "sortOrder" to (table.size + 1).toString())
		table["25"] = DefaultValueMap("name" to String.format(context.getString(R.string.TOGGLE_RECORDING), 2), "sortOrder" to (table.size + 1).toString())
		table["26"] = DefaultValueMap("name" to String.format(context.getString(R.string.TOGGLE_RECORDING), 3), "sortOrder" to (table.size + 1).toString())
		table["27"] = DefaultValueMap("name" to String.format(context.getString(R.string.TOGGLE_RECORDING), 4), "sortOrder" to (table.size + 1).toString())
		table["28"] = DefaultValueMap("name" to String.format(context.getString(R.string.TOGGLE_RECORDING), 5), "sortOrder" to (table.size + 1).toString())
		table["54"] = DefaultValueMap("name" to String.format(context.getString(R.string.TOGGLE_RECORDING), 6), "sortOrder" to (table.size + 1).toString())
		table["55"] = DefaultValueMap("name" to String.format(context.getString(R.string.TOGGLE_RECORDING), 7), "sortOrder" to (table.size + 1).toString())
		table["56"] = DefaultValueMap("name" to String.format(context.getString(R.string.TOGGLE_RECORDING), 8), "sortOrder" to (table.size + 1).toString())
		table["57"] = DefaultValueMap("name" to String.format(context.getString(R.string.TOGGLE_RECORDING), 9), "sortOrder" to (table.size + 1).toString())
		table["58"] = DefaultValueMap("name" to String.format(context.getString(R.string.TOGGLE_RECORDING), 10), "sortOrder" to (table.size + 1).toString())
		table["42"] = DefaultValueMap("name" to context.getString(R.string.PREVIOUS_RECORDING), "sortOrder" to (table.size + 1).toString())
		table["43"] = DefaultValueMap("name" to context.getString(R.string.NEXT_RECORDING), "sortOrder" to (table.size + 1).toString())
		table["109"] = DefaultValueMap("name" to context.getString(R.string.START_RECORDING), "sortOrder" to (table.size + 1).toString())
		table["44"] = DefaultValueMap("name" to context.getString(R.string.STOP_RECORDING), "sortOrder" to (table.size + 1).toString())
		table["78"] = DefaultValueMap("name" to context.getString(R.string.TOGGLE_VIDEO), "sortOrder" to (table.size + 1).toString())
		table["110"] = DefaultValueMap("name" to context.getString(R.string.START_VIDEO), "sortOrder" to (table.size + 1).toString())
		table["111"] = DefaultValueMap("name" to context.getString(R.string.STOP_VIDEO), "sortOrder" to (table.size + 1).toString())
		table["15"] = DefaultValueMap("name" to context.getString(R.string.TOGGLE_TEMPO), "sortOrder" to (table.size + 1).toString())
		table["112"] = DefaultValueMap("name" to context.getString(R.string.START_TEMPO), "sortOrder" to (table.size + 1).toString())
		table["113"] = DefaultValueMap("name" to context.getString(R.string.STOP_TEMPO), "sortOrder" to (table.size + 1).toString())
		table["104"] = DefaultValueMap("name" to context.getString(R.string.MUTE_TEMPO), "sortOrder" to (table.size + 1).toString())
		table["20"] = DefaultValueMap("name" to context.getString(R.string.TOGGLE_AUTO_SCROLL), "sortOrder" to (table.size + 1).toString())
		table["114"] = DefaultValueMap("name" to context.getString(R.string.START_AUTO_SCROLL), "sortOrder" to (table.size + 1).toString())
		table["115"] = DefaultValueMap("name" to context.getString(R.string.STOP_AUTO_SCROLL), "sortOrder" to (table.size + 1).toString())
		table["16"] = DefaultValueMap("name" to context.getString(R.string.PITCH_PLAY), "sortOrder" to (table.size + 1).toString())
		table["98"] = DefaultValueMap("name" to context.getString(R.string.MIDI_SEND).replace(" %1\$d", " "), "sortOrder" to (table.size + 1).toString())
		table["29"] = DefaultValueMap("name" to String.format(context.getString(R.string.MIDI_SEND), 1), "sortOrder" to (table.size + 1).toString())
		table["30"] = DefaultValueMap("name" to String.format(context.getString(R.string.MIDI_SEND), 2), "sortOrder" to (table.size + 1).toString())
		table["31"] = DefaultValueMap("name" to String.format(context.getString(R.string.MIDI_SEND), 3), "sortOrder" to (table.size + 1).toString())
		table["32"] = DefaultValueMap("name" to String.format(context.getString(R.string.MIDI_SEND), 4), "sortOrder" to (table.size + 1).toString())
		table["33"] = DefaultValueMap("name" to String.format(context.getString(R.string.MIDI_SEND), 5), "sortOrder" to (table.size + 1).toString())
		table["59"] = DefaultValueMap("name" to String.format(context.getString(R.string.MIDI_SEND), 6), "sortOrder" to (table.size + 1).toString())
		table["60"] = DefaultValueMap("name" to String.format(context.getString(R.string.MIDI_SEND), 7), "sortOrder" to (table.size + 1).toString())
		table["61"] = DefaultValueMap("name" to String.format(context.getString(R.string.MIDI_SEND), 8), "sortOrder" to (table.size + 1).toString())
		table["62"] = DefaultValueMap("name" to String.format(context.getString(R.string.MIDI_SEND), 9), "sortOrder" to (table.size + 1).toString())
		table["63"] = DefaultValueMap("name" to String.format(context.getString(R.string.MIDI_SEND), 10), "sortOrder" to (table.size + 1).toString())
		table["99"] = DefaultValueMap("name" to context.getString(R.string.LAYOUT_MIDI_SEND).replace(" %1\$d", " "), "sortOrder" to (table.size + 1).toString())
		table["84"] = DefaultValueMap("name" to String.format(context.getString(R.string.LAYOUT_MIDI_SEND), 1), "sortOrder" to (table.size + 1).toString())
		table["85"] = DefaultValueMap("name" to String.format(context.getString(R.string.LAYOUT_MIDI_SEND), 2), "sortOrder" to (table.size + 1).toString())
		table["86"] = DefaultValueMap("name" to String.format(context.getString(R.string.LAYOUT_MIDI_SEND), 3), "sortOrder" to (table.size + 1).toString())
		table["87"] = DefaultValueMap("name" to String.format(context.getString(R.string.LAYOUT_MIDI_SEND), 4), "sortOrder" to (table.size + 1).toString())
		table["88"] = DefaultValueMap("name" to String.format(context.getString(R.string.LAYOUT_MIDI_SEND), 5), "sortOrder" to (table.size + 1).toString())
		table["89"] = DefaultValueMap("name" to String.format(context.getString(R.string.LAYOUT_MIDI_SEND), 6), "sortOrder" to (table.size + 1).toString())
		table["90"] = DefaultValueMap("name" to String.format(context.getString(R.string.LAYOUT_MIDI_SEND), 7), "sortOrder" to (table.size + 1).toString())
		table["91"] = DefaultValueMap("name" to String.format(context.getString(R.string.LAYOUT_MIDI_SEND), 8), "sortOrder" to (table.size + 1).toString())
		table["92"] = DefaultValueMap("name" to String.format(context.getString(R.string.LAYOUT_MIDI_SEND), 9), "sortOrder" to (table.size + 1).toString())
		table["93"] = DefaultValueMap("name" to String.format(context.getString(R.string.LAYOUT_MIDI_SEND), 10), "sortOrder" to (table.size + 1).toString())
		table["45"] = DefaultValueMap("name" to context.getString(R.string.PREVIOUS_MIDI_PRESET), "sortOrder" to (table.size + 1).toString())
		table["46"] = DefaultValueMap("name" to context.getString(R.string.NEXT_MIDI_PRESET), "sortOrder" to (table.size + 1).toString())
		table["80"] = DefaultValueMap("name" to context.getString(R.string.PREVIOUS_MIDI_PRESET_OR_SONG), "sortOrder" to (table.size + 1).toString())
		table["81"] = DefaultValueMap("name" to context.getString(R.string.NEXT_MIDI_PRESET_OR_SONG), "sortOrder" to (table.size + 1).toString())
		table["38"] = DefaultValueMap("name" to context.getString(R.string.TOGGLE_AUTOMATION), "sortOrder" to (table.size + 1).toString())
		table["116"] = DefaultValueMap("name" to context.getString(R.string.START_AUTOMATION), "sortOrder" to (table.size + 1).toString())
		table["117"] = DefaultValueMap("name" to context.getString(R.string.STOP_AUTOMATION), "sortOrder" to (table.size + 1).toString())
		table["66"] = DefaultValueMap("name" to String.format(context.getString(R.string.OPEN_APP_NUMBER), 1), "sortOrder" to (table.size + 1).toString())
		table["67"] = DefaultValueMap("name" to String.format(context.getString(R.string.OPEN_APP_NUMBER), 2), "sortOrder" to (table.size + 1).toString())
		table["68"] = DefaultValueMap("name" to String.format(context.getString(R.string.OPEN_APP_NUMBER), 3), "sortOrder" to (table.size + 1).toString())
		table["69"] = DefaultValueMap("name" to String.format(context.getString(R.string.OPEN_APP_NUMBER), 4), "sortOrder" to (table.size + 1).toString())
		table["70"] = DefaultValueMap("name" to String.format(context.getString(R.string.OPEN_APP_NUMBER), 5), "sortOrder" to (table.size + 1).toString())
		table["71"] = DefaultValueMap("name" to String.format(context.getString(R.string.OPEN_APP_NUMBER), 6), "sortOrder" to (table.size + 1).toString())
		table["72"] = DefaultValueMap("name" to String.format(context.getString(R.string.OPEN_APP_NUMBER), 7), "sortOrder" to (table.size + 1).toString())
		table["73"] = DefaultValueMap("name" to String.format(context.getString(R.string.OPEN_APP_NUMBER), 8), "sortOrder" to (table.size + 1).toString())
		table["74"] = DefaultValueMap("name" to String.format(context.getString(R.string.OPEN_APP_NUMBER), 9), "sortOrder" to (table.size + 1).toString())
		table["75"] = DefaultValueMap("name" to String.format(context.getString(R.string.OPEN_APP_NUMBER), 10), "sortOrder" to (table.size + 1).toString())
		table["34"] = DefaultValueMap("name" to context.getString(R.string.VOLUME_UP), "sortOrder" to (table.size + 1).toString())
		table["35"] = DefaultValueMap("name" to context.getString(R.string.VOLUME_DOWN), "sortOrder" to (table.size + 1).toString())
		table["17"] = DefaultValueMap("name" to context.getString(R.string.PAGE_NUMBER), "sortOrder" to (table.size + 1).toString())
		table["18"] = DefaultValueMap("name" to context.getString(R.string.MIDI_SONG_NUMBER), "sortOrder" to (table.size + 1).toString())
		table["36"] = DefaultValueMap("name" to context.getString(R.string.MIDI_PROGRAM_NUMBER), "sortOrder" to (table.size + 1).toString())
		table["37"] = DefaultValueMap("name" to context.getString(R.string.SONG_NUMBER_IN_SET_LIST), "sortOrder" to (table.size + 1).toString())
		table["82"] = DefaultValueMap("name" to context.getString(R.string.SCROLL_SONG_LIST_UP), "sortOrder" to (table.size + 1).toString())
		table["83"] = DefaultValueMap("name" to context.getString(R.string.SCROLL_SONG_LIST_DOWN), "sortOrder" to (table.size + 1).toString())
		table["101"] = DefaultValueMap("name" to context.getString(R.string.SCROLL_SONG_LIST_UP_AND_SELECT), "sortOrder" to (table.size + 1).toString())
		table["102"] = DefaultValueMap("name" to context.getString(R.string.SCROLL_SONG_LIST_DOWN_AND_SELECT), "sortOrder" to (table.size + 1).toString())
		table["41"] = DefaultValueMap("name" to context.getString(R.string.TOGGLE_SONG_LIST), "sortOrder" to (table.size + 1).toString())
		table["118"] = DefaultValueMap("name" to context.getString(R.string.SHOW_SONG_LIST), "sortOrder" to (table.size + 1).toString())
		table["119"] = DefaultValueMap("name" to context.getString(R.string.HIDE_SONG_LIST), "sortOrder" to (table.size + 1).toString())
		table["103"] = DefaultValueMap("name" to context.getString(R.string.PREVIOUS_LAYOUT), "sortOrder" to (table.size + 1).toString())
		table["48"] = DefaultValueMap("name" to context.getString(R.string.NEXT_LAYOUT), "sortOrder" to (table.size + 1).toString())
		table["76"] = DefaultValueMap("name" to context.getString(R.string.RESELECT_CURRENT_SONG), "sortOrder" to (table.size + 1).toString())
		table["95"] = DefaultValueMap("name" to context.getString(R.string.SELECT_RANDOM_SONG), "sortOrder" to (table.size + 1).toString())
		backupTables[OptionCategory.remoteControlActions.toString()] = table

		table = HashMap()
		/**
		 * Trigger ids here are strings of a running counter that starts at 1.
		 */
		var sortCount = 1
		// Keyboard labels are looked up by resource name
		for (keyName in arrayListOf("Up", "Down", "Left", "Right", "Space", "Enter", "1", "2", "3", "4", "5", "6", "7", "8", "9", "0")) {
			// Labels come from a resource named BLUETOOTH_KEYBOARD_ plus the upper-cased key name,
			// found through LayoutUtils.getResourceId, and key is built from the same name: "Up"
			// gives key "bluetoothInputUp". The sixteen keys get ids "1" to "16", with sortOrder
			// equal to the id.
			val key = String.format("bluetoothInput%s", keyName)
			table[String.format("%d", sortCount++)] = DefaultValueMap("name" to context.getString(LayoutUtils.getResourceId(context, String.format("BLUETOOTH_KEYBOARD_%s", keyName.uppercase()), "string")), "key" to key, "category" to "keyboard", "sortOrder" to (table.size + 1).toString())
		}
		/**
		 * MIDI system, program and controller triggers follow with fixed ids 17 to 30, continuing
		 * the same sortOrder sequence.
		 */
		table["17"] = DefaultValueMap("name" to context.getString(R.string.MIDI_START), "key" to "midiInputStart", "category" to "midiSystem", "sortOrder" to (table.size + 1).toString())
		table["18"] = DefaultValueMap("name" to context.getString(R.string.MIDI_STOP), "key" to "midiInputStop", "category" to "midiSystem", "sortOrder" to (table.size + 1).toString())
		table["19"] = DefaultValueMap("name" to context.getString(R.string.MIDI_SONG_SELECT), "key" to "midiInputSongSelect", "category" to "midiSystem", "sortOrder" to (table.size + 1).toString())
		table["20"] = DefaultValueMap("name" to context.getString(R.string.MIDI_PROGRAM_CHANGE), "key" to "midiInputProgramChange", "category" to "midiProgram", "sortOrder" to (table.size + 1).toString())
		/**
		 * Button labels combine the resource text, the button number and the controller number
		 * given here.
		 */
		table["21"] = DefaultValueMap("name" to String.format("%s %d (CC %d)", context.getString(R.string.MIDI_GENERAL_PURPOSE_BUTTON), 1, 80), "key" to "midiInputButton1", "category" to "midiController", "sortOrder" to (table.size + 1).toString())
		table["22"] = DefaultValueMap("name" to String.format("%s %d (CC %d)", context.getString(R.string.MIDI_GENERAL_PURPOSE_BUTTON), 2, 81), "key" to "midiInputButton2", "category" to "midiController", "sortOrder" to (table.size + 1).toString())
		table["23"] = DefaultValueMap("name" to String.format("%s %d (CC %d)", context.getString(R.string.MIDI_GENERAL_PURPOSE_BUTTON), 3, 82), "key" to "midiInputButton3", "category" to "midiController", "sortOrder" to (table.size + 1).toString())
		table["24"] = DefaultValueMap("name" to String.format("%s %d (CC %d)", context.getString(R.string.MIDI_GENERAL_PURPOSE_BUTTON), 4, 83), "key" to "midiInputButton4", "category" to "midiController", "sortOrder" to (table.size + 1).toString())
		table["25"] = DefaultValueMap("name" to context.getString(R.string.MIDI_DAMPER_PEDAL), "key" to "midiInputDamper", "category" to "midiController", "sortOrder" to (table.size + 1).toString())
		table["26"] = DefaultValueMap("name" to context.getString(R.string.MIDI_PORTAMENTO_PEDAL), "key" to "midiInputPortamento", "category" to "midiController", "sortOrder" to (table.size + 1).toString())
		table["27"] = DefaultValueMap("name" to context.getString(R.string.MIDI_SOSTENUTO_PEDAL), "key" to "midiInputSostenuto", "category" to "midiController", "sortOrder" to (table.size + 1).toString())
		table["28"] = DefaultValueMap("name" to context.getString(R.string.MIDI_SOFT_PEDAL), "key" to "midiInputSoft", "category" to "midiController", "sortOrder" to (table.size + 1).toString())
		table["29"] = DefaultValueMap("name" to context.getString(R.string.MIDI_LEGATO_PEDAL), "key" to "midiInputLegato", "category" to "midiController", "sortOrder" to (table.size + 1).toString())
		table["30"] = DefaultValueMap("name" to context.getString(R.string.MIDI_HOLD2_PEDAL), "key" to "midiInputHold2", "category" to "midiController", "sortOrder" to (table.size + 1).toString())
		/**
		 * The note loop restarts its counter at 31, right after the fixed entries.
		 */
		sortCount = 31
		// One trigger for each MIDI note number
		for (noteNumber in 0..127) {
			// Each MIDI note 0 to 127 gets id and sortOrder 31 plus the note number and key
			// midiInputNote plus the number; note 0 is "31" and note 127 is "158".
			table[String.format("%d", sortCount++)] = DefaultValueMap("name" to String.format("%s %d", context.getString(R.string.MIDI_NOTE), noteNumber), "key" to String.format("midiInputNote%s", String.format("%d", noteNumber)), "category" to "midiNote", "sortOrder" to (table.size + 1).toString())
		}
		backupTables[OptionCategory.remoteControlTriggers.toString()] = table

		table = HashMap()
		/**
		 * subdivisionsPerBeat is stored as text and can be fractional, as "1.5" shows.
		 */
		table["1"] = DefaultValueMap("name" to context.getString(R.string.TEMPO_SUBDIVISION_QUARTER), "subdivisionsPerBeat" to "1", "sortOrder" to "1")
		table["2"] = DefaultValueMap("name" to context.getString(R.string.TEMPO_SUBDIVISION_EIGHTH), "subdivisionsPerBeat" to "2", "sortOrder" to "2")
		table["3"] = DefaultValueMap("name" to context.getString(R.string.TEMPO_SUBDIVISION_SIXTEENTH), "subdivisionsPerBeat" to "4", "sortOrder" to "3")
		table["4"] = DefaultValueMap("name" to context.getString(R.string.TEMPO_SUBDIVISION_QUARTER_TRIPLET), "subdivisionsPerBeat" to "1.5", "sortOrder" to "4")
		table["5"] = DefaultValueMap("name" to context.getString(R.string.TEMPO_SUBDIVISION_EIGHTH_TRIPLET), "subdivisionsPerBeat" to "3", "sortOrder" to "5")
		backupTables[OptionCategory.tempoSubdivisions.toString()] = table

		table = HashMap()
		/**
		 * filename names a sound resource; sortOrder orders the menu independently of the ids.
		 */
		table["1"] = DefaultValueMap("name" to context.getString(R.string.CLICK_SOUND_BONGO), "filename" to "bongo", "sortOrder" to "1")
		table["2"] = DefaultValueMap("name" to context.getString(R.string.CLICK_SOUND_CLAVE), "filename" to "clave", "sortOrder" to "2")
		table["3"] = DefaultValueMap("name" to context.getString(R.string.CLICK_SOUND_HI_HAT), "filename" to "hi_hat", "sortOrder" to "4")
		table["4"] = DefaultValueMap("name" to context.getString(R.string.CLICK_SOUND_SHAKER), "filename" to "shaker", "sortOrder" to "6")
		table["5"] = DefaultValueMap("name" to context.getString(R.string.CLICK_SOUND_TAMBOURINE), "filename" to "tambourine", "sortOrder" to "8")
		table["6"] = DefaultValueMap("name" to context.getString(R.string.CLICK_SOUND_TONE), "filename" to "tone", "sortOrder" to "9")
		table["7"] = DefaultValueMap("name" to context.getString(R.string.CLICK_SOUND_COWBELL), "filename" to "cowbell", "sortOrder" to "3")
		table["8"] = DefaultValueMap("name" to context.getString(R.string.DOWNBEAT_SOUND_BEEP_HIGH), "filename" to "beep_high", "sortOrder" to "10")
		table["9"] = DefaultValueMap("name" to context.getString(R.string.DOWNBEAT_SOUND_BEEP_LOW), "filename" to "beep_low", "sortOrder" to "11")
		table["10"] = DefaultValueMap("name" to context.getString(R.string.CLICK_SOUND_SIDE_STICK), "filename" to "side_stick", "sortOrder" to "7")
		table["11"] = DefaultValueMap("name" to context.getString(R.string.CLICK_SOUND_RIM_SHOT), "filename" to "rim_shot", "sortOrder" to "5")
		backupTables[OptionCategory.clickSounds.toString()] = table

		table = HashMap()
		/**
		 * The downbeat table reuses click sounds under different ids and puts the bell first by
		 * sortOrder.
		 */
		table["1"] = DefaultValueMap("name" to context.getString(R.string.DOWNBEAT_SOUND_BEEP_HIGH), "filename" to "beep_high", "sortOrder" to "2")
		table["2"] = DefaultValueMap("name" to context.getString(R.string.DOWNBEAT_SOUND_BEEP_LOW), "filename" to "beep_low", "sortOrder" to "3")
		table["3"] = DefaultValueMap("name" to context.getString(R.string.DOWNBEAT_SOUND_BELL), "filename" to "bell", "sortOrder" to "1")
		table["4"] = DefaultValueMap("name" to context.getString(R.string.CLICK_SOUND_TONE), "filename" to "tone", "sortOrder" to "4")
		table["5"] = DefaultValueMap("name" to context.getString(R.string.CLICK_SOUND_BONGO), "filename" to "bongo", "sortOrder" to "5")
		table["6"] = DefaultValueMap("name" to context.getString(R.string.CLICK_SOUND_CLAVE), "filename" to "clave", "sortOrder" to "6")
		table["7"] = DefaultValueMap("name" to context.getString(R.string.CLICK_SOUND_COWBELL), "filename" to "cowbell", "sortOrder" to "7")
		table["8"] = DefaultValueMap("name" to context.getString(R.string.CLICK_SOUND_HI_HAT), "filename" to "hi_hat", "sortOrder" to "8")
		table["9"] = DefaultValueMap("name" to context.getString(R.string.CLICK_SOUND_RIM_SHOT), "filename" to "rim_shot", "sortOrder" to "9")
		table["10"] = DefaultValueMap("name" to context.getString(R.string.CLICK_SOUND_SHAKER), "filename" to "shaker", "sortOrder" to "10")
		table["11"] = DefaultValueMap("name" to context.getString(R.string.CLICK_SOUND_SIDE_STICK), "filename" to "side_stick", "sortOrder" to "11")
		table["12"] = DefaultValueMap("name" to context.getString(R.string.CLICK_SOUND_TAMBOURINE), "filename" to "tambourine", "sortOrder" to "12")
		backupTables[OptionCategory.downbeatSounds.toString()] = table

		table = HashMap()
		table["1"] = DefaultValueMap("name" to context.getString(R.string.PITCH_SOUND_C), "filename" to "c", "sortOrder" to "1")
		/**
		 * Sharp note names go through FormatHelper.localizeNoteName; refreshPitchNames rewrites
		 * the names of ids "11" and "12" afterwards.
		 */
		table["2"] = DefaultValueMap("name" to FormatHelper.localizeNoteName(context, context.getString(R.string.PITCH_SOUND_Cs)), "filename" to "cs", "sortOrder" to "2")
		table["3"] = DefaultValueMap("name" to context.getString(R.string.PITCH_SOUND_D), "filename" to "d", "sortOrder" to "3")
		table["4"] = DefaultValueMap("name" to FormatHelper.localizeNoteName(context, context.getString(R.string.PITCH_SOUND_Ds)), "filename" to "ds", "sortOrder" to "4")
		table["5"] = DefaultValueMap("name" to context.getString(R.string.PITCH_SOUND_E), "filename" to "e", "sortOrder" to "5")
		table["6"] = DefaultValueMap("name" to context.getString(R.string.PITCH_SOUND_F), "filename" to "f", "sortOrder" to "6")
		table["7"] = DefaultValueMap("name" to FormatHelper.localizeNoteName(context, context.getString(R.string.PITCH_SOUND_Fs)), "filename" to "fs", "sortOrder" to "7")
		table["8"] = DefaultValueMap("name" to context.getString(R.string.PITCH_SOUND_G), "filename" to "g", "sortOrder" to "8")
		table["9"] = DefaultValueMap("name" to FormatHelper.localizeNoteName(context, context.getString(R.string.PITCH_SOUND_Gs)), "filename" to "gs", "sortOrder" to "9")
		table["10"] = DefaultValueMap("name" to context.getString(R.string.PITCH_SOUND_A), "filename" to "a", "sortOrder" to "10")
		table["11"] = DefaultValueMap("name" to FormatHelper.localizeNoteName(context, context.getString(R.string.PITCH_SOUND_As)), "filename" to "as", "sortOrder" to "11")
		table["12"] = DefaultValueMap("name" to context.getString(R.string.PITCH_SOUND_B), "filename" to "b", "sortOrder" to "12")
		backupTables[OptionCategory.pitchSounds.toString()] = table

		table = HashMap()
		/**
		 * Filter operators carry only a name and sortOrder; callers refer to them by id.
		 */
		table["1"] = DefaultValueMap("name" to context.getString(R.string.FILTER_OPERATOR_CONTAINS), "sortOrder" to "1")
		table["2"] = DefaultValueMap("name" to context.getString(R.string.FILTER_OPERATOR_NOT_CONTAINS), "sortOrder" to "2")
		table["3"] = DefaultValueMap("name" to context.getString(R.string.FILTER_OPERATOR_EQUALS), "sortOrder" to "3")
		table["4"] = DefaultValueMap("name" to context.getString(R.string.FILTER_OPERATOR_NOT_EQUALS), "sortOrder" to "4")
		table["5"] = DefaultValueMap("name" to context.getString(R.string.FILTER_OPERATOR_GREATER_THAN), "sortOrder" to "5")
		table["6"] = DefaultValueMap("name" to context.getString(R.string.FILTER_OPERATOR_LESS_THAN), "sortOrder" to "6")
		table["7"] = DefaultValueMap("name" to context.getString(R.string.FILTER_OPERATOR_INCLUDED_IN), "sortOrder" to "7")
		table["8"] = DefaultValueMap("name" to context.getString(R.string.FILTER_OPERATOR_NOT_INCLUDED_IN), "sortOrder" to "8")
		backupTables[OptionCategory.filterOperators.toString()] = table

		table = HashMap()
		/**
		 * Each smart list filter field maps a label to a record field name kept in field;
		 * sortOrder places the first five ahead of the rest.
		 */
		table["1"] = DefaultValueMap("name" to context.getString(R.string.TITLE), "field" to "name", "sortOrder" to "1")
		table["2"] = DefaultValueMap("name" to context.getString(R.string.ARTIST), "field" to "artist", "sortOrder" to "2")
		table["4"] = DefaultValueMap("name" to context.getString(R.string.TAGS), "field" to "tags", "sortOrder" to "3")
		table["3"] = DefaultValueMap("name" to context.getString(R.string.COLOR), "field" to "color", "sortOrder" to "4")
		table["24"] = DefaultValueMap("name" to context.getString(R.string.RATING), "field" to "rating", "sortOrder" to "5")
		table["5"] = DefaultValueMap("name" to context.getString(R.string.KEY), "field" to "key", "sortOrder" to "205")
		table["23"] = DefaultValueMap("name" to context.getString(R.string.TIME_SIGNATURE), "field" to "timeSignature", "sortOrder" to "206")
		table["6"] = DefaultValueMap("name" to context.getString(R.string.TEMPO), "field" to "tempo", "sortOrder" to "207")
		table["7"] = DefaultValueMap("name" to context.getString(R.string.DURATION), "field" to "duration", "sortOrder" to "208")
		table["17"] = DefaultValueMap("name" to context.getString(R.string.LYRICS), "field" to "lyrics", "sortOrder" to "209")
		table["18"] = DefaultValueMap("name" to context.getString(R.string.CHORDS), "field" to "chords", "sortOrder" to "210")
		table["19"] = DefaultValueMap("name" to context.getString(R.string.NOTES), "field" to "notes", "sortOrder" to "211")
		table["8"] = DefaultValueMap("name" to context.getString(R.string.MIDI_SONG_NUMBER), "midiSong" to "name", "sortOrder" to "212")
		table["9"] = DefaultValueMap("name" to context.getString(R.string.MIDI_PROGRAM_NUMBER), "midiProgram" to "name", "sortOrder" to "213")
		table["10"] = DefaultValueMap("name" to context.getString(R.string.DATE_ADDED), "field" to "added", "sortOrder" to "214")
		table["21"] = DefaultValueMap("name" to context.getString(R.string.DATE_UPDATED), "field" to "dateUpdated", "sortOrder" to "215")
		table["11"] = DefaultValueMap("name" to context.getString(R.string.LAST_PERFORMED), "field" to "lastEventDate", "sortOrder" to "216")
		table["12"] = DefaultValueMap("name" to context.getString(R.string.FREQUENCY_PERFORMED), "field" to "eventsCount", "sortOrder" to "217")
		table["13"] = DefaultValueMap("name" to context.getString(R.string.DOCUMENTS_COUNT), "field" to "documentsCount", "sortOrder" to "218")
		table["14"] = DefaultValueMap("name" to context.getString(R.string.RECORDINGS_COUNT), "field" to "recordingsCount", "sortOrder" to "219")
		table["15"] = DefaultValueMap("name" to context.getString(R.string.MIDI_PRESETS_COUNT), "field" to "midiPresetsCount", "sortOrder" to "220")
		table["16"] = DefaultValueMap("name" to context.getString(R.string.ACTIVE), "field" to "active", "sortOrder" to "221")
		table["20"] = DefaultValueMap("name" to context.getString(R.string.RANDOM), "field" to "random", "sortOrder" to "222")
		table["22"] = DefaultValueMap("name" to context.getString(R.string.SONG), "field" to "song", "sortOrder" to "223")
		backupTables[OptionCategory.smartListFilterFields.toString()] = table

		table = HashMap()
		/**
		 * Transaction types have ids 1 to 5, equal to their sortOrder.
		 */
		table["1"] = DefaultValueMap("name" to context.getString(R.string.TRANSACTION_TYPE_INCOME), "sortOrder" to "1")
		table["2"] = DefaultValueMap("name" to context.getString(R.string.TRANSACTION_TYPE_EXPENSE), "sortOrder" to "2")
		table["3"] = DefaultValueMap("name" to context.getString(R.string.TRANSACTION_TYPE_DISTRIBUTION), "sortOrder" to "3")
		table["4"] = DefaultValueMap("name" to context.getString(R.string.TRANSACTION_TYPE_DEPOSIT), "sortOrder" to "4")
		table["5"] = DefaultValueMap("name" to context.getString(R.string.TRANSACTION_TYPE_WITHDRAWAL), "sortOrder" to "5")
		backupTables[OptionCategory.transactionTypes.toString()] = table

		table = HashMap()
		/**
		 * Status ids here are what the status sort in listSortedIds looks up for its sortOrder.
		 */
		table["1"] = DefaultValueMap("name" to context.getString(R.string.PRACTICE_STATUS_CURRENT), "sortOrder" to "1")
		table["2"] = DefaultValueMap("name" to context.getString(R.string.PRACTICE_STATUS_COMPLETED), "sortOrder" to "2")
		table["3"] = DefaultValueMap("name" to context.getString(R.string.PRACTICE_STATUS_PAUSED), "sortOrder" to "3")
		table["4"] = DefaultValueMap("name" to context.getString(R.string.PRACTICE_STATUS_CANCELLED), "sortOrder" to "4")
		backupTables[OptionCategory.practiceStatuses.toString()] = table

		table = HashMap()
		/**
		 * Repeat options, with ids and sortOrder equal.
		 */
		table["1"] = DefaultValueMap("name" to context.getString(R.string.REPEAT_NEVER), "sortOrder" to "1")
		table["2"] = DefaultValueMap("name" to context.getString(R.string.REPEAT_WEEKLY), "sortOrder" to "2")
		table["3"] = DefaultValueMap("name" to context.getString(R.string.REPEAT_WEEKS_MONTHLY), "sortOrder" to "3")
		table["4"] = DefaultValueMap("name" to context.getString(R.string.REPEAT_DAYS_MONTHLY), "sortOrder" to "4")
		table["5"] = DefaultValueMap("name" to context.getString(R.string.REPEAT_YEARLY), "sortOrder" to "5")
		backupTables[OptionCategory.repeatOptions.toString()] = table

		table = HashMap()
		/**
		 * Week day, month week and month day names are resource strings in id order, with ids and
		 * sortOrder equal.
		 */
		table["1"] = DefaultValueMap("name" to context.getString(R.string.DAY_NAME_1), "sortOrder" to "1")
		table["2"] = DefaultValueMap("name" to context.getString(R.string.DAY_NAME_2), "sortOrder" to "2")
		table["3"] = DefaultValueMap("name" to context.getString(R.string.DAY_NAME_3), "sortOrder" to "3")
		table["4"] = DefaultValueMap("name" to context.getString(R.string.DAY_NAME_4), "sortOrder" to "4")
		table["5"] = DefaultValueMap("name" to context.getString(R.string.DAY_NAME_5), "sortOrder" to "5")
		table["6"] = DefaultValueMap("name" to context.getString(R.string.DAY_NAME_6), "sortOrder" to "6")
		table["7"] = DefaultValueMap("name" to context.getString(R.string.DAY_NAME_7), "sortOrder" to "7")
		backupTables[OptionCategory.weekDays.toString()] = table

		table = HashMap()
		table["1"] = DefaultValueMap("name" to context.getString(R.string.MONTH_WEEK_NAME_1), "sortOrder" to "1")
		table["2"] = DefaultValueMap("name" to context.getString(R.string.MONTH_WEEK_NAME_2), "sortOrder" to "2")
		table["3"] = DefaultValueMap("name" to context.getString(R.string.MONTH_WEEK_NAME_3), "sortOrder" to "3")
		table["4"] = DefaultValueMap("name" to context.getString(R.string.MONTH_WEEK_NAME_4), "sortOrder" to "4")
		table["5"] = DefaultValueMap("name" to context.getString(R.string.MONTH_WEEK_NAME_5), "sortOrder" to "5")
		backupTables[OptionCategory.monthWeeks.toString()] = table

		table = HashMap()
		table["1"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_1), "sortOrder" to "1")
		table["2"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_2), "sortOrder" to "2")
		table["3"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_3), "sortOrder" to "3")
		table["4"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_4), "sortOrder" to "4")
		table["5"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_5), "sortOrder" to "5")
		table["6"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_6), "sortOrder" to "6")
		table["7"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_7), "sortOrder" to "7")
		table["8"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_8), "sortOrder" to "8")
		table["9"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_9), "sortOrder" to "9")
		table["10"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_10), "sortOrder" to "10")
		table["11"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_11), "sortOrder" to "11")
		table["12"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_12), "sortOrder" to "12")
		table["13"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_13), "sortOrder" to "13")
		table["14"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_14), "sortOrder" to "14")
		table["15"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_15), "sortOrder" to "15")
		table["16"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_16), "sortOrder" to "16")
		table["17"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_17), "sortOrder" to "17")
		table["18"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_18), "sortOrder" to "18")
		table["19"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_19), "sortOrder" to "19")
		table["20"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_20), "sortOrder" to "20")
		table["21"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_21), "sortOrder" to "21")
		table["22"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_22), "sortOrder" to "22")
		table["23"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_23), "sortOrder" to "23")
		table["24"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_24), "sortOrder" to "24")
		table["25"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_25), "sortOrder" to "25")
		table["26"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_26), "sortOrder" to "26")
		table["27"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_27), "sortOrder" to "27")
		table["28"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_28), "sortOrder" to "28")
		table["29"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_29), "sortOrder" to "29")
		table["30"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_30), "sortOrder" to "30")
		table["31"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_31), "sortOrder" to "31")
		backupTables[OptionCategory.monthDays.toString()] = table

		table = HashMap()
		/**
		 * Alternating options, with ids and sortOrder equal.
		 */
		table["1"] = DefaultValueMap("name" to context.getString(R.string.REPEAT_ALTERNATING_1), "sortOrder" to "1")
		table["2"] = DefaultValueMap("name" to context.getString(R.string.REPEAT_ALTERNATING_2), "sortOrder" to "2")
		table["3"] = DefaultValueMap("name" to context.getString(R.string.REPEAT_ALTERNATING_3), "sortOrder" to "3")
		table["4"] = DefaultValueMap("name" to context.getString(R.string.REPEAT_ALTERNATING_4), "sortOrder" to "4")
		table["5"] = DefaultValueMap("name" to context.getString(R.string.REPEAT_ALTERNATING_5), "sortOrder" to "5")
		table["6"] = DefaultValueMap("name" to context.getString(R.string.REPEAT_ALTERNATING_6), "sortOrder" to "6")
		backupTables[OptionCategory.alternatingOptions.toString()] = table

		table = HashMap()
		/**
		 * Rating values 1 to 5 use their own numbers as names, so they are not localized.
		 */
		table["1"] = DefaultValueMap("name" to "1", "sortOrder" to "1")
		table["2"] = DefaultValueMap("name" to "2", "sortOrder" to "2")
		table["3"] = DefaultValueMap("name" to "3", "sortOrder" to "3")
		table["4"] = DefaultValueMap("name" to "4", "sortOrder" to "4")
		table["5"] = DefaultValueMap("name" to "5", "sortOrder" to "5")
		backupTables[OptionCategory.ratingValues.toString()] = table

	}


    /**
     * Upgrades loaded data step by step. Each step runs only when the stored version is below its
     * threshold, changes records through getRecord, writeValue, writeField and removeField, then
     * stores its threshold in meta and saves, so an interrupted migration resumes at the first
     * unfinished step. Nothing runs without an account id.
     */
    fun migrateToLatest() {
        val accountId = App.instance.accountId ?: return
        // tempTables is the same map as tables, not a copy, so a meta table added here is added to
        // tables.
        val tempTables = tables
        val meta = tempTables[OptionCategory.meta.toString()] ?: HashMap()
        // The version lives in the version field of the record with id "version" in the meta
        // table; missing pieces are created empty.
        if (meta["version"] == null) {
            meta["version"] = DefaultValueMap()
            tempTables[OptionCategory.meta.toString()] = meta
        }

        var metaData = meta["version"] ?: DefaultValueMap()
        if (metaData["version"] == null) {
            metaData["version"] = ""
        }
        // dbVersion is updated after each step so the following checks see the new version without
        // rereading meta.
        var dbVersion = (metaData["version"] ?: "") as String

        // Tempos with a decimal separator are reformatted through the shared
        // App.instance.numberFormat with no minimum fraction digits, so "120.50" is parsed as
        // 120.5 and written back in the formatter's own form. The formatter is set to 2 fraction
        // digits afterwards. The value comes from getRecord and goes back through writeField,
        // which logs history.
        if (!TextHelper.isVersionAtLeast(dbVersion, "3.0.3")) {
            // reformat song tempos that contain a decimal separator
            App.instance.numberFormat.minimumFractionDigits = 0
            for (songId in getTableData(OptionCategory.songs).keys) {
                val songData = getRecord(OptionCategory.songs, songId) ?: DefaultValueMap()
                val tempo = songData["tempo"] as String
                if (tempo.contains(".") || tempo.contains(",")) {
                    val newTempo = App.instance.numberFormat.format(TextHelper.parseLeadingDouble(tempo))
                    writeField(OptionCategory.songs, songId, "tempo", newTempo)
                }
            }
            App.instance.numberFormat.minimumFractionDigits = 2

            // update version
            metaData["version"] = "3.0.3"
            // The step's version is stored and saved before the next step begins.
            meta["version"] = metaData
            tables[OptionCategory.meta.toString()] = meta
            saveDatabase(accountId)
            dbVersion = "3.0.3"
        }

        if (!TextHelper.isVersionAtLeast(dbVersion, "3.1")) {
            val layouts = getTableData(OptionCategory.layouts)

            // replace "cycleLayouts" with "nextLayout"
            for (layoutId in layouts.keys) {
                // Each check reads the copy fetched before any write, so the two renames of one
                // field cannot chain; cycleLayouts becomes nextLayout and selectNextSong becomes
                // nextSong, without history entries.
                val layoutData = getRecord(OptionCategory.layouts, layoutId) ?: DefaultValueMap()
                if (layoutData["twoFingeredTapActions"] == "cycleLayouts") writeValue(OptionCategory.layouts, layoutId, "twoFingeredTapActions", "nextLayout", false)
                if (layoutData["threeFingeredTapActions"] == "cycleLayouts") writeValue(OptionCategory.layouts, layoutId, "threeFingeredTapActions", "nextLayout", false)
                if (layoutData["twoFingeredTapActions"] == "selectNextSong") writeValue(OptionCategory.layouts, layoutId, "twoFingeredTapActions", "nextSong", false)
                if (layoutData["threeFingeredTapActions"] == "selectNextSong") writeValue(OptionCategory.layouts, layoutId, "threeFingeredTapActions", "nextSong", false)
                if (layoutData["songCompletionActions"] == "selectNextSong") writeValue(OptionCategory.layouts, layoutId, "songCompletionActions", "nextSong", false)
            }

            // set proper swipe values
            for (layoutId in layouts.keys) {
                // Missing swipe fields get defaults: left swipe gets nextSong unless the
                // completion action already names a next-song action (any value containing
                // "extSong"), and right swipe always gets previousSong.
                val layoutData = getRecord(OptionCategory.layouts, layoutId) ?: continue
                val completionAction = layoutData["songCompletionActions"] as String?
                if (!layoutData.containsKey("leftSwipeActions") && !completionAction!!.contains("extSong")) {
                    writeValue(OptionCategory.layouts, layoutId, "leftSwipeActions", "nextSong", false)
                }
                if (!layoutData.containsKey("rightSwipeActions")) {
                    writeValue(OptionCategory.layouts, layoutId, "rightSwipeActions", "previousSong", false)
                }
            }

            // move addToShortcuts values to favorite
            for (table in listOf(OptionCategory.setLists, OptionCategory.smartLists, OptionCategory.checklists, OptionCategory.files, OptionCategory.stagePlots)) {
                // addToShortcuts moves to favorite without history, but removeField logs history
                // for clearing the old key when it held a value.
                for (recordId in getTableData(table).keys) {
                    val recordData = getRecord(table, recordId) ?: continue
                    writeValue(table, recordId, "favorite", recordData["addToShortcuts"] as String?, false)
                    removeField(table, recordId, "addToShortcuts")
                }
            }

            // move requireAcceptance ad sendAcceptanceReminders values to requireResponse and sendResponseReminders
            for (recordId in getTableData(OptionCategory.events).keys) {
                // The two event acceptance fields move to the response names in the same way.
                val eventData = getRecord(OptionCategory.events, recordId) ?: continue
                writeValue(OptionCategory.events, recordId, "requireResponse", eventData["requireAcceptance"] as String?, false)
                removeField(OptionCategory.events, recordId, "requireAcceptance")
                writeValue(OptionCategory.events, recordId, "sendResponseReminders", eventData["sendAcceptanceReminders"] as String?, false)
                removeField(OptionCategory.events, recordId, "sendAcceptanceReminders")
            }

            // add active value to everything that has a name and didn't already have one
            for (table in listOf(
                OptionCategory.apps, OptionCategory.contacts, OptionCategory.customFields,
                OptionCategory.documents, OptionCategory.funds, OptionCategory.layouts, OptionCategory.midiDevices,
                OptionCategory.midiPresets, OptionCategory.notes, OptionCategory.recordings, OptionCategory.pauseNames,
                OptionCategory.setNames, OptionCategory.smartLists, OptionCategory.songs, OptionCategory.stagePlots,
                OptionCategory.tags, OptionCategory.eventCategories, OptionCategory.contactCategories,
                OptionCategory.transactionCategories, OptionCategory.checklistCategories, OptionCategory.fileCategories)) {
                // active "1" is added with history, so the change is logged like a user edit.
                // Notes need no name; other records without a name are left alone. The key check
                // runs on the getRecord result, so keys that result gains from overlays count as
                // present.
                for (recordId in getTableData(table).keys) {
                    val recordData = getRecord(table, recordId) ?: continue
                    if ((!recordData.containsKey("name") && table != OptionCategory.notes) || recordData.containsKey("active")) continue
                    writeValue(table, recordId, "active", "1", true)
                }
            }

            // update version
            metaData["version"] = "3.1"
            meta["version"] = metaData
            tables[OptionCategory.meta.toString()] = meta
            saveDatabase(accountId)
            dbVersion = "3.1"
        }

        if (!TextHelper.isVersionAtLeast(dbVersion, "3.1.2")) {
            // update swipe field names
            val layouts = getTableData(OptionCategory.layouts)
            // The old leftSwipe and rightSwipe fields move to the Actions names, overwriting
            // defaults the 3.1 step may have written. A layout with no rightSwipe value ends its
            // turn at the continue after its left swipe is handled.
            for (layoutId in layouts.keys) {
                val layoutData = getRecord(OptionCategory.layouts, layoutId) ?: continue
                var value = (layoutData["leftSwipe"] ?: null) as String?
                if (value != null) {
                    writeField(OptionCategory.layouts, layoutId, "leftSwipeActions", value)
                    removeField(OptionCategory.layouts, layoutId, "leftSwipe")
                }
                value = (layoutData["rightSwipe"] ?: null) as String? ?: continue
                writeField(OptionCategory.layouts, layoutId, "rightSwipeActions", value)
                removeField(OptionCategory.layouts, layoutId, "rightSwipe")
            }

            // update version
            metaData["version"] = "3.1.2"
            meta["version"] = metaData
            tables[OptionCategory.meta.toString()] = meta
            saveDatabase(accountId)
            dbVersion = "3.1.2"
        }

        if (!TextHelper.isVersionAtLeast(dbVersion, "3.2.9")) {
            // update sort reverse field
            val listFilters = getTableData(OptionCategory.listFilters)
            // sortReverse "1" becomes sortDirection "2" and any other value "1"; no direction is
            // written for a filter with an empty sort field, but sortReverse is removed either
            // way.
            for (filterId in listFilters.keys) {
                val listFilterData = getRecord(OptionCategory.listFilters, filterId) ?: DefaultValueMap()
                if (listFilterData.keys.contains("sortReverse")) {
                    if (listFilterData["sort"] != "") {
                        val newValue = if (listFilterData["sortReverse"] == "1") "2" else "1"
                        writeValue(OptionCategory.listFilters, filterId, "sortDirection", newValue, false)
                    }
                    removeField(OptionCategory.listFilters, filterId, "sortReverse")
                }
            }

            // update version
            metaData["version"] = "3.2.9"
            meta["version"] = metaData
            tables[OptionCategory.meta.toString()] = meta
            saveDatabase(accountId)
            dbVersion = "3.2.9"
        }

        if (!TextHelper.isVersionAtLeast(dbVersion, "3.3")) {
            // merge split and full song list toggles and add the document viewer
            var anySetListNotes = false
            // One set list with non-empty notes is enough to add the set list notes button to
            // every matching layout below.
            for (setListId in getTableData(OptionCategory.setLists).keys) {
                val setListData = getRecord(OptionCategory.setLists, setListId) ?: DefaultValueMap()
                if (setListData["notes"] != "") {
                    anySetListNotes = true
                    break
                }
            }

            // Only layouts whose size equals the current window in dp, in either orientation, are
            // migrated. Example: a window that converts to 1280 by 800 dp matches layouts stored
            // as 1280x800 and as 800x1280; every other layout is skipped.
            val window = LayoutUtils.getWindowRect(App.instance.mainView)
            val landscapeWidth = LayoutUtils.intPxToDp(context, window.width()).toString()
            val landscapeHeight = LayoutUtils.intPxToDp(context, window.height()).toString()
            val layouts = getTableData(OptionCategory.layouts)
            for (layoutId in layouts.keys) {
                val layoutData = getRecord(OptionCategory.layouts, layoutId) ?: DefaultValueMap()
                if ((layoutData["width"] != landscapeWidth || layoutData["height"] != landscapeHeight) &&
                    (layoutData["height"] != landscapeWidth || layoutData["width"] != landscapeHeight)) continue

                var changes = false
                // The split and full song list variants merge into one song list item and action;
                // each of the five action fields is rewritten on its own and marks changes.
                var itemsString = layoutData["items"] as String
                if (itemsString.contains("songListSplitButton") || itemsString.contains("songListFullButton")) {
                    changes = true
                    itemsString = itemsString.replace("songListSplitButton", "songListButton").replace("songListFullButton", "songListButton")
                }

                var btn1Actions = layoutData["songSelectionActions"] as String
                if (btn1Actions.contains("toggleSongListSplit") || btn1Actions.contains("toggleSongListFull")) {
                    changes = true
                    btn1Actions = btn1Actions.replace("toggleSongListSplit", "toggleSongList").replace("toggleSongListFull", "toggleSongList")
                }

                var btn2Actions = layoutData["songSecondSelectionActions"] as String
                if (btn2Actions.contains("toggleSongListSplit") || btn2Actions.contains("toggleSongListFull")) {
                    changes = true
                    btn2Actions = btn2Actions.replace("toggleSongListSplit", "toggleSongList").replace("toggleSongListFull", "toggleSongList")
                }

                var twoTapActions = layoutData["twoFingeredTapActions"] as String
                if (twoTapActions.contains("toggleSongListSplit") || twoTapActions.contains("toggleSongListFull") || twoTapActions.contains("openSongListSplit") || twoTapActions.contains("openSongListFull")) {
                    changes = true
                    twoTapActions = twoTapActions.replace("toggleSongListSplit", "toggleSongList").replace("toggleSongListFull", "toggleSongList")
                        .replace("openSongListSplit", "openSongList").replace("openSongListFull", "openSongList")
                }

                var threeTapActions = layoutData["threeFingeredTapActions"] as String
                if (threeTapActions.contains("toggleSongListSplit") || threeTapActions.contains("toggleSongListFull") || threeTapActions.contains("openSongListSplit") || threeTapActions.contains("openSongListFull")) {
                    changes = true
                    threeTapActions = threeTapActions.replace("toggleSongListSplit", "toggleSongList").replace("toggleSongListFull", "toggleSongList")
                        .replace("openSongListSplit", "openSongList").replace("openSongListFull", "openSongList")
                }

                var songCompletionActions = layoutData["songCompletionActions"] as String
                if (songCompletionActions.contains("openSongListSplit") || songCompletionActions.contains("openSongListFull")) {
                    changes = true
                    songCompletionActions = songCompletionActions.replace("openSongListSplit", "openSongList").replace("openSongListFull", "openSongList")
                }

                // Toolbar buttons are a comma list; switchLayout is added whenever it is absent,
                // setListNotes only when some set list has notes.
                val toolbarButtons = TextHelper.split((layoutData["toolbarButtons"] as String?).orEmpty(), ",")

                // add "switch layouts" button to toolbar if it doesn't exist
                if (!toolbarButtons.contains("switchLayout")) {
                    toolbarButtons.add("switchLayout")
                    changes = true
                }

                // add "setlist notes" button to toolbar if any setlists have notes
                if (!toolbarButtons.contains("setListNotes") && anySetListNotes) {
                    toolbarButtons.add("setListNotes")
                    changes = true
                }

                if (!itemsString.contains("documentViewer")) {
                    val itemWidth = TextHelper.parseLeadingDouble((layoutData["width"] as String?).orEmpty())
                    // A missing or zero usableHeight becomes -1, and the centre y then becomes 0.
                    // Example: width 1280 and usableHeight 700 give
                    // "documentViewer,640.00,350.00,1280.00,700.00,,,,0,1"; without usableHeight
                    // the numbers become 640.00, 0.00, 1280.00, -1.00. Locale.US keeps "." as the
                    // decimal mark inside this comma-separated text.
                    val itemHeight = TextHelper.parseLeadingDouble((layoutData["usableHeight"] as String?).orEmpty()).takeIf { it != 0.0 } ?: -1.0
                    val documentViewer = "documentViewer," + String.format(Locale.US, "%.2f,%.2f,%.2f,%.2f,,,,0,1", itemWidth / 2, itemHeight.coerceAtLeast(0.0) / 2, itemWidth, itemHeight)
                    // The quoted entry goes in before each "]" of items, which for a single list
                    // is its closing bracket.
                    itemsString = itemsString.replace("]", ",\"" + documentViewer + "\"]")
                    changes = true
                    // Once a document viewer is added, actions that mentioned Fullscreen are
                    // renamed to the Document form.
                    btn1Actions = btn1Actions.replace("Fullscreen", "Document")
                    btn2Actions = btn2Actions.replace("Fullscreen", "Document")
                    twoTapActions = twoTapActions.replace("Fullscreen", "Document")
                    threeTapActions = threeTapActions.replace("Fullscreen", "Document")
                    songCompletionActions = songCompletionActions.replace("Fullscreen", "Document")
                }

                // All seven fields are written with history, but writeValue ignores unchanged
                // values, so only real changes are logged; the file is saved after each changed
                // layout.
                if (changes) {
                    writeField(OptionCategory.layouts, layoutId, "items", itemsString)
                    writeField(OptionCategory.layouts, layoutId, "songSelectionActions", btn1Actions)
                    writeField(OptionCategory.layouts, layoutId, "songSecondSelectionActions", btn2Actions)
                    writeField(OptionCategory.layouts, layoutId, "twoFingeredTapActions", twoTapActions)
                    writeField(OptionCategory.layouts, layoutId, "threeFingeredTapActions", threeTapActions)
                    writeField(OptionCategory.layouts, layoutId, "songCompletionActions", songCompletionActions)
                    writeField(OptionCategory.layouts, layoutId, "toolbarButtons", TextHelper.join(toolbarButtons, ","))
                    saveDatabase(accountId)
                }
            }

            // update version
            metaData["version"] = "3.3"
            // The last step does not update dbVersion because no later check reads it.
            meta["version"] = metaData
            tables[OptionCategory.meta.toString()] = meta
            saveDatabase(accountId)
        }
    }

    /**
     * Rebuilds the names of pitch ids "11" and "12" in the built-in pitchSounds table: 11 from the
     * localized sharp name, 12 as "H" when the germanChordNames setting is truthy and the B
     * resource string otherwise. The records are changed in place and the reassignments put back
     * the same maps. It returns early when backupTables has no pitchSounds table, and a
     * pitchSounds table in tables would hide these names from getTableData.
     */
    fun refreshPitchNames() {
        val countName = FormatHelper.localizeNoteName(context, context.getString(R.string.PITCH_SOUND_As))
        val countName2 = if (TextHelper.isTruthy(App.instance.getSetting("germanChordNames"))) "H" else context.getString(R.string.PITCH_SOUND_B)
        val backupTableData = backupTables
        val backupTableData2 = backupTableData[OptionCategory.pitchSounds.toString()] ?: return
        backupTableData2["11"]?.set("name", countName)
        backupTableData2["12"]?.set("name", countName2)
        backupTableData[OptionCategory.pitchSounds.toString()] = backupTableData2
        backupTables = backupTableData
    }

    /**
     * Starts a fresh account: a new tables map with the account record under id, an empty map for
     * each account table and meta.version set to "3.3.7", replacing any loaded data. accountKey is
     * set to the file path before saving, since saveDatabase writes there. The result is true
     * whatever the save returns, and inMemory keeps the value left by the last open.
     */
    fun initializeAccount(id: String): Boolean {
        // add account table
        val newAccount = DefaultValueMap()
        // The account table holds a single empty record keyed by the account id.
        val newAccountWrapper = hashMapOf(Pair(id, newAccount))
        val newTables = hashMapOf(Pair("account", newAccountWrapper))

        // add default empty tables
        newTables["projects"] = hashMapOf()
        // Tables not listed here, such as temp, are added on first write by writeValue; option
        // tables still come from backupTables.
        newTables["users"] = hashMapOf()
        newTables["layouts"] = hashMapOf()
        newTables["notifications"] = hashMapOf()
        newTables["listFilters"] = hashMapOf()
        newTables["fieldSizes"] = hashMapOf()
        newTables["history"] = hashMapOf()
        newTables["meta"] = hashMapOf()
        newTables["setLists"] = hashMapOf()
        newTables["smartLists"] = hashMapOf()
        newTables["songs"] = hashMapOf()
        newTables["documents"] = hashMapOf()
        newTables["recordings"] = hashMapOf()
        newTables["midiDevices"] = hashMapOf()
        newTables["midiPresets"] = hashMapOf()
        newTables["customFields"] = hashMapOf()
        newTables["tags"] = hashMapOf()
        newTables["setNames"] = hashMapOf()
        newTables["pauseNames"] = hashMapOf()
        newTables["apps"] = hashMapOf()
        newTables["events"] = hashMapOf()
        newTables["eventCategories"] = hashMapOf()
        newTables["transactions"] = hashMapOf()
        newTables["transactionCategories"] = hashMapOf()
        newTables["funds"] = hashMapOf()
        newTables["contacts"] = hashMapOf()
        newTables["contactCategories"] = hashMapOf()
        newTables["actions"] = hashMapOf()
        newTables["checklists"] = hashMapOf()
        newTables["checklistItems"] = hashMapOf()
        newTables["checklistCategories"] = hashMapOf()
        newTables["stagePlots"] = hashMapOf()
        newTables["notes"] = hashMapOf()
        newTables["files"] = hashMapOf()
        newTables["fileCategories"] = hashMapOf()
        newTables["practiceSessions"] = hashMapOf()
        newTables["practiceGoals"] = hashMapOf()

        // set schema version
        val versionObj = DefaultValueMap()
        // This version is higher than every threshold checked in migrateToLatest, so a new account
        // skips all upgrade steps.
        versionObj["version"] = "3.3.7"
        val versionWrapper = hashMapOf(Pair("version", versionObj))
        // Replaces the empty meta map added above.
        newTables["meta"] = versionWrapper

        // save
        tables = newTables
        // Set before saving because saveDatabase takes its path from accountKey, not from the id
        // it is given.
        accountKey = getFilePath(id)
        saveDatabase(id)
        return true
    }

    /**
     * Converts an internal field name to the form stored in history. tempoSubdivisions maps to
     * tempo_subdivision; custom_ and goal_ names keep their ids untouched; a name with any capital
     * letter goes through FormatHelper.splitCamelCase with "_"; an all-lowercase or empty name
     * comes back unchanged. normalizeFieldName converts the other way.
     */
    fun toStoredFieldName(fieldName: String): String {
        if (fieldName.isEmpty()) return fieldName
        var newName = fieldName

        // handle some conversion exceptions
        if (newName == "tempoSubdivisions") {
            newName = "tempo_subdivision"
        } else if (newName.startsWith("custom_") || newName.startsWith("goal_")) {
            // don't adjust field names for customs or goals
        } else if (newName.lowercase(Locale.getDefault()) != newName) {
            newName = FormatHelper.splitCamelCase(newName, "_")
        }

        return newName
    }

    /**
     * Creates an empty record under id when none exists, logging an insert only when setRecord is
     * true; an existing record is left as it is and nothing is logged.
     */
    fun ensureRecord(table: OptionCategory, id: String, setRecord: Boolean) {
        val tableData = getTableData(table)
        if (tableData[id] == null) {
            tableData[id] = DefaultValueMap()
            if (setRecord) {
                recordHistory(table, id, "insert", null, null)
            }
        }
    }

    private var storedObject: Any? = null

    /**
     * Maps an internal table to its singular snake_case web name, such as setNames to
     * "set_list_set_name". Tables without a web name here, such as history, meta, temp,
     * listFilters, fieldSizes and the option tables, fall back to the constant's own name.
     * tableFromName holds the reverse mapping.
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

    /**
     * Converts a stored field name back to the internal camelCase form: tempo_subdivision becomes
     * tempoSubdivisions; custom_, rating_ and goal_ names are kept so their ids survive; other
     * names containing "_" go through FormatHelper.toCamelCase, and names without one are returned
     * unchanged.
     */
    fun normalizeFieldName(fieldName: String): String {
        var result = fieldName
        if (result.isNotEmpty()) {
            if (result == "tempo_subdivision") result = "tempoSubdivisions"
            else {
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

    /**
     * Maps a singular web table name back to the enum. Only the singular forms are recognised:
     * "song" gives songs, while "songs" gives none.
     */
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

        // An unknown web name maps to none rather than throwing, and a warning is logged
        // with the table name in its message. Callers then get none-table lookups.
        if (result == TableName.none) {
            Log.d("tableFromName", "WARNING: converting web table name $tableName")
        }
        return result
    }

    /**
     * Recomputes a song's set-list and event fields for each project in the comma-separated
     * projects. Set lists tagged with the project and containing the song are scanned in the order
     * App.instance.getSetListsByName returns them; the first two counted events give lastEventDate
     * and secondToLastEventDate, so that order decides which dates are kept. Results go under
     * names with the project suffix, which writeValue stores as is, without history.
     */
    fun updateSongSetListCounts(songId: String, projects: String) {
        val projectList = TextHelper.split(projects, ",")
        for (project in projectList) {
            // The set lists are fetched again for each project.
            val plotHalfsByName: ArrayList<SetListEntry> = App.instance.getSetListsByName()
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
                // Set list projects are compared as exact ids in the comma list.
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
                        // Every position holding the song is checked, so a song listed twice can
                        // add the set list and its event twice.
                        while (j <= songCount - 1) {
                            if (songs[j] == songId) {
                                // A position counts unless the set list tracks completion for
                                // every song and this one is not completed. Example: songs "a,b,a"
                                // with completedSongs "1,0,0" counts song a once, at the first
                                // position; with completedSongs "0,0,0", which holds no "1", both
                                // positions count.
                                if (!completedSongs.contains("1") || completedSongs.size < songs.size || TextHelper.isTruthy(
                                        completedSongs[j]
                                    )
                                ) {
                                    setListsForSong.add(setListId)
                                    val eventId: String = setList.eventId
                                    eventProjects = TextHelper.split(
                                        getRecordField(
                                            TableName.events,
                                            eventId,
                                            "projects"
                                        ), ","
                                    )
                                    // An event counts only when it also belongs to the project and
                                    // its id is not "0".
                                    if (eventProjects.contains(project) && eventId != "0") {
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

            // The results replace the previous per-project values each time; when nothing matches,
            // empty lists, a count of "0" and empty dates are written.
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

    /**
     * Deletes only the main database file; the .bak and .tmp files next to it remain. The result
     * is File.delete's, false when nothing was removed.
     */
    fun deleteFile(id: String): Boolean {
        val filePath = getFilePath(id)
        return File(filePath).delete()
    }

    /**
     * Builds a readable label for a field name: custom_ and goal_ names show the lowercased name
     * of the custom field or practice goal whose id follows the prefix (after 7 and 5 characters);
     * other names are split at capitals with spaces and have underscores turned into spaces.
     */
    fun toDisplayLabel(fieldName: String): String {
        var result = fieldName

        if (result.isNotEmpty()) {
            if (result.startsWith("custom_")) {
                result = getRecordField(
                    TableName.customFields,
                    result.substring(7),
                    "name"
                ).lowercase(Locale.getDefault())
            } else if (result.startsWith("goal_")) {
                result = getRecordField(
                    TableName.practiceGoals,
                    result.substring(5),
                    "name"
                ).lowercase(Locale.getDefault())
            } else {
                result = FormatHelper.splitCamelCase(result, " ")
                result = result.replace("_", " ")
            }
        }

        return result
    }

    // Returns a string that identifies the history item: the value of the record's name field, or the record ID if the name is empty.
    fun getItemName(item: HistoryItem): String {
        var result: String

        // History stores the singular web table name, so it is converted back before the lookup;
        // the name comes with getRecord's overlays and inheritance.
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
        // History field names are in stored form, so they are normalized back to compare with the
        // internal names below.
        var field = normalizeFieldName(item.getField())
        var lookupTable = TableName.none // This will change if we have to look up a value in another table to get the label to display

        // Reference fields name the table holding their label: colour, subdivision and pitch use
        // option tables, category fields depend on the table, and handler points at users, whose
        // label is the username.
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
            // The raw history value is the id looked up; an unknown id gives "".
            result = getRecordField(lookupTable, result, subField)
        } else if (field == "songs") {
            // Songs show as a bracketed count from App.instance.countSongs followed by the
            // localized word for songs.
            val songs = TextHelper.split(result, ",")
            result = String.format(
                "(%d %s)", App.instance.countSongs(songs),
                context.getString(R.string.SONGS)
            )
        } else if (field == "completedSongs") {
            // Completed songs count only the "1" entries: "1,0,1" gives 2.
            val completedSongs = TextHelper.split(result, ",")
            var countCompleted = 0
            for (song in completedSongs) {
                if (song == "1") countCompleted++
            }
            result = String.format(
                "(%d %s)",
                countCompleted,
                context.getString(R.string.SONGS)
            )
        } else if (field == "midiPresets") {
            // Presets and tags show their names joined by ", ", with unknown ids contributing
            // empty names.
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
            // Duration is parsed as an integer and shown through FormatHelper.formatDuration.
            result = FormatHelper.formatDuration(TextHelper.parseLeadingInt(result))
        } else if (field == "orientation") {
            // Orientation values index App.instance.printOrientationLabels from 1; a value that
            // parses to 0 becomes "1". Example: "2" shows the second label.
            if (TextHelper.parseLeadingInt(result) == 0) result = "1"
            result =
                App.instance.printOrientationLabels[TextHelper.parseLeadingInt(result) - 1]
        }

        return result
    }

    /**
     * Turns a table name into a readable singular: split at capitals with spaces, underscores
     * replaced by spaces, then one trailing "s" dropped. Only that letter is removed, so a name
     * ending in "ies" keeps "ie".
     */
    fun singularize(tableName: String): String {
        var result = tableName

        if (result.isNotEmpty()) {
            result = FormatHelper.splitCamelCase(result, " ")
            result = result.replace("_", " ")
            var firstChar = result.substring(result.length - 1)
            if (firstChar == "s") result = result.substring(0, result.length - 1)
        }

        return result
    }

    /**
     * Copies a record rather than reading one value: each non-null field of the getRecord result
     * is written through writeField, the first write with a null id creating a new record, and the
     * new id is returned; null when the record is missing or every value is null. Because the
     * values include overlays and pass through writeValue's renaming, a field such as rating lands
     * under the selected user's key in the copy, and every write is logged.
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
     * Empties each account table in place; the account record, meta, temp and the option tables
     * are left alone, and nothing is saved.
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

    /**
     * Clears whichever map getTableData returns, so for an option category missing from tables it
     * empties the built-in table.
     */
    fun clearTable(table: TableName) {
        getTableData(table).clear()
    }

    /**
     * Returns the live map, which saveDatabase serializes; changes through it change the store.
     */
    fun getCache(): HashMap<String, HashMap<String, DefaultValueMap>> {
        return tables
    }

    /**
     * Returns accountKey, which holds the database file path rather than a user id.
     */
    fun getCurrentUser(): String? {
        return accountKey
    }

    fun isInMemory(): Boolean {
        return inMemory
    }

    /**
     * The database file sits directly in the app's files directory under the account id; open and
     * saveDatabase add .bak and .tmp to this path.
     */
    fun getFilePath(id: String): String {
        return context.filesDir.toString() + File.separator + id
    }

    /**
     * Case-sensitive lookup; "" when no record matches.
     */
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

    /** Copies the record under a new id and returns that id; null when there is no such record. */
    fun copyRecord(table: TableName, id: String): String? {
        // Null when the record does not exist.
        val record = getRecord(table, id) ?: return null
        var newId: String? = null
        // The first write creates the new id and later writes reuse it; values come from
        // getRecord, so overlays are copied as plain fields and writeValue may rename some, as in
        // getFirstFieldValue. A record without fields returns null.
        for ((field, value) in record) newId = writeField(table, newId, field, value)
        return newId
    }

    /**
     * Linear scan returning the first id whose field value equals value, or ""; with several
     * matches the one returned depends on HashMap iteration order. Values pass through getRecord,
     * so inherited and personal values are compared. excludeId is skipped, and a case-insensitive
     * search lowercases both sides in the default locale.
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
            if (!caseSensitive) checkValue = checkValue.lowercase(Locale.getDefault())
            if (rowField == checkValue) {
                result = key
                break
            }
        }

        return result
    }

    /**
     * An id matches when every field equals the value at the same index; values needs at least as
     * many entries as fields. An empty fields list matches the first id iterated, and "" means
     * nothing matched.
     */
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

    /**
     * Returns the live option tables map.
     */
    fun getTempCache(): HashMap<String, HashMap<String, DefaultValueMap>> {
        return backupTables
    }

    // Returns the number of active rows in the specified table. Rows that have an "active" field set to false are not counted.
    fun countRows(table: TableName): Int {
        return countRowsFiltered(table, true)
    }

    // Returns the number of active or inactive rows for the specified table.
    fun countRowsFiltered(table: TableName, activeOnly: Boolean): Int {
        // Counts raw stored rows: a row without an active key counts as active, and only an active
        // value that TextHelper.isTruthy rejects excludes it. Inheritance and overlays are not
        // applied.
        val rows = getTableData(table)
        var result: Int
        if (!activeOnly) result = rows.size
        else {
            result = 0
            for (row in rows.values) {
                if (row.containsKey("active") && !TextHelper.isTruthy(row["active"])) {
                    continue
                }
                result++
            }
        }
        return result
    }

    /**
     * The temp table lives in tables, so saveDatabase writes it to the file along with the account
     * data.
     */
    fun putTempTable(tableData: HashMap<String, DefaultValueMap>) {
        tables[TableName.temp.toString()] = tableData
    }

    /**
     * Opens an account file: a successful parse is copied to .bak, a failed one falls back to .bak
     * with a notice, and when both fail the store runs on empty in-memory tables that saveDatabase
     * will not write. accountKey keeps the main path even when the backup was loaded, so the next
     * save replaces the unreadable main file.
     */
    fun open(id: String): Boolean {
        accountKey = getFilePath(id)

        var success: Boolean = loadFromFile(accountKey)
        // The copy runs only after a successful parse, so .bak always holds a file that last
        // parsed.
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
                // The message is the backup-loaded resource with the account id filled in; the
                // dialog targets navigationController and carries the tag openDatabaseError.
                arguments.putString("message",
                    String.format(context.getString(R.string.ERROR_OPEN_DATABASE_FILE_BACKUP), id))
                arguments.putString("button1Text", context.getString(R.string.BUTTON_OK))
                dialog.setArguments(arguments)
                dialog.setTargetFragment(App.instance!!.navigationController, 0)
                dialog.show(App.instance!!.mainView.fragmentManager, "openDatabaseError")
            }
        }

        // Reached only when both loads failed; whatever tables held before the open is discarded.
        if (!success) {
            // Both attempts to open the database failed, fall back to an in-memory database
            tables = HashMap()
            // From here on saveDatabase refuses to write until a later open succeeds.
            inMemory = true

            // Pop up a message letting the user know their database file was not able to be loaded
            val dialog = InputDialogFragment()
            val arguments = Bundle()
            arguments.putString("title", context.getString(R.string.ERROR_OPEN_DATABASE_FILE_TITLE))
            arguments.putString("message", String.format(context.getString(R.string.ERROR_OPEN_DATABASE_FILE), id))
            arguments.putString("button1Text", context.getString(R.string.BUTTON_OK))
            dialog.setArguments(arguments)
            dialog.setTargetFragment(App.instance!!.navigationController, 0)
            dialog.show(App.instance!!.mainView.fragmentManager, "openDatabaseError")
        } else {
            inMemory = false
        }

        return success
    }

    // Links every song to every project
    fun linkAllSongsToProjects() {
        // Recomputes every song's per-project set-list fields once for each project id through
        // updateSongSetListCounts; the work grows with projects times songs times set lists.
        val projectIds = getTableData(TableName.projects).keys
        for (projectId in projectIds) {
            val songIds = getTableData(TableName.songs).keys
            for (songId in songIds) {
                this.updateSongSetListCounts(songId, projectId)
            }
        }
    }

    /**
     * Clears through writeField first, so history records the value going to "" when it held one,
     * then drops the key itself from the stored record.
     */
    fun removeField(table: TableName, id: String, field: String) {
        // Just call the writeValue with an empty string
        this.writeField(table, id, field, "")

        // Then remove the key itself
        this.getTableData(table)[id]?.remove(field)
    }

    /**
     * Removes the stored record and logs a delete unless historyLog is false; the delete is logged
     * even when no record had that id. A null id does nothing.
     */
    fun removeRecord(table: TableName, id: String?, historyLog: Boolean = true) {
        if (id == null) {
            return
        }

        getTableData(table).remove(id)
        if (historyLog) {
            this.recordHistory(table, id, "delete", null, null)
        }
    }

    /**
     * Moves the stored record object to newId, replacing any record already there; nothing is
     * logged, and a missing oldId changes nothing.
     */
    fun renameRecord(table: TableName, oldId: String, newId: String) {
        val tableData = getTableData(table)
        val data = tableData[oldId]
        if (data != null) {
            tableData[newId] = data
            tableData.remove(oldId)
        }
    }

    /**
     * Writes the whole tables map as indented JSON to accountKey plus ".tmp", deletes the current
     * file and renames the temp file into place, all under lock2 so a load never sees the sequence
     * half done. The file is chosen by accountKey, not by the id argument. Success notifies
     * App.instance.backupManager; failure, including a failed rename, shows an error dialog and
     * returns false.
     */
    fun saveDatabase(id: String): Boolean {
        var success = false

        // Don't save the changes if this is an in-memory cache
        if (inMemory) {
            // In-memory mode returns here, before the error dialog, so no message is shown.
            return false
        }

        val jacksonMapper = ObjectMapper()
        try {
            synchronized(lock2) {
                // Both paths come from getCurrentUser, so open or initializeAccount must have set
                // accountKey first.
                val myObj = File(this.getCurrentUser())
                val tempFile = File(this.getCurrentUser() + ".tmp")
                // Indentation only changes layout; loadFromFile parses either form.
                jacksonMapper.enable(SerializationFeature.INDENT_OUTPUT)
                // If this write throws, the existing file is untouched because the delete comes
                // after it.
                jacksonMapper.writeValue(tempFile, this.getCache())

                // Remove the old file so the temp file can take its place
                myObj.delete()

                // Convert the temp file to a real file
                val renameSuccessful = tempFile.renameTo(myObj)
                // If the rename fails after the delete, the new data remains only in the .tmp file
                // and success is false.
                success = renameSuccessful
            }
        } catch (e: Exception) {
            success = false
            Log.e("Database", "error serializing data: " + e)
            e.printStackTrace()
        }

        // Notify the backup manager of the change
        if (success == true) {
            // Called only after a completed rename, so the backup service is told of data that is
            // on disk.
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
            dialog.show(App.instance!!.navigationController.fragmentManager,
                "saveDatabaseError")
        }

        return success
    }

    /**
     * Replaces the map reference; later reads and saves use the new map directly.
     */
    fun setTables(t: HashMap<String, HashMap<String, DefaultValueMap>>) {
        tables = t
    }

    /**
     * The object's type controls personal field handling in getRecord and writeValue; null makes
     * both apply it.
     */
    fun setSyncer(syncer: Any?) {
        lock = syncer
    }

    /**
     * Replaces the option tables that getTableData falls back to; refreshPitchNames then works on
     * the new map.
     */
    fun setBackupTables(t: HashMap<String, HashMap<String, DefaultValueMap>>) {
        backupTables = t
    }

    /**
     * writeValue with history logging on; returns the id used, which is new when id was null or
     * empty.
     */
    fun writeField(table: TableName, id: String?, field: String, value: String?): String {
        return writeValue(table, id, field, value, true)
    }

    fun setRecordField(table: TableName, id: String?, field: String, value: String?) = writeField(table, id, field, value)

    /**
     * Sets one field and returns the record id. A null or empty id creates a record: none for
     * account, projects or users (returns "" and writes nothing), the next sequential id for
     * history, a random unused 6-character id elsewhere. New records log an insert; then the field
     * name may be redirected to a personal, per-user or per-project key before the value is stored
     * and an update logged. A null value is stored as "".
     */
    fun writeValue(table: TableName, id: String?, field: String, value: String?, historyLog: Boolean): String {
        var id = id
        var field = field
        var value = value

        // Value must not be null
        value = value ?: ""

        // Get the data for this table; a table missing from both maps is added, so the write is kept
        val tableData = getTableData(table)
        // A table missing from both maps is stored under its name here, so the write is not lost
        // in getTableData's unstored map. A name held only in backupTables is written there, and
        // such writes never reach the file.
        if (tables[table.toString()] == null && backupTables[table.toString()] == null) tables[table.toString()] = tableData

        // If no id was given, generate one (history ids count up, others are random)
        if (id == null || id.isEmpty()) {
            if (table == TableName.account) {
                return ""
            } else if (table == TableName.projects) {
                return ""
            } else if (table == TableName.users) {
                return ""
            } else if (table == TableName.history) {
                // The next history id is one more than the last id after sorting with
                // ItemIdComparator; an empty table yields "1".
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

                // Random ids are retried until one is unused in this table.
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
            // Stops any path that leaves the id empty by throwing a plain Exception.
            throw Exception("Trying to set a table value with no ID")
        }

        // Create the data entry if it doesn't exist
        if (!tableData.containsKey(id)) {
            // The insert is logged before the field update, so history shows the creation first.
            tableData[id] = DefaultValueMap()

            // Record the action in the history table
            if (historyLog) {
                recordHistory(table, id, "insert", null, null)
            }
        }

        // Unless called from the song editor, song list or sync manager, store certain fields as personal values
        val syncFieldName: String = field
        // Personal redirection is off for the song editor, song list and sync manager, so they
        // write the shared fields; getRecord exempts only the song editor when reading.
        if (lock !is SongEditor
                && lock !is SongListFragment
                && lock !is SyncManager) {

            // Each check compares the name as passed in (syncFieldName), so one redirection cannot
            // trigger another; lyricsPresentation follows the personalSyncLyrics setting. Example:
            // with personalSyncPitch on, writing pitch stores into personalPitch and leaves pitch
            // as it was.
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
            // Ratings are per user whatever the syncer: with user "u7", rating is stored as
            // rating_u7, which getRecord reads back into rating.
            field = "${field}_${App.instance!!.selectedUser}"
        }

        // Store event and set list info per project
        if (table == TableName.songs && field == "lastEventDate") {
            // These fields are per project: with project "p1", events is stored as events_p1.
            // Names that already carry a suffix, such as those written by updateSongSetListCounts,
            // pass through unchanged.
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
                // An unchanged value causes neither a write nor a history entry.
                data[field] = value

                // Record the action in the history table
                // If the value is empty and was not previously stored, never mind (ex. removing a field from the JSON object)
                if (historyLog && (value != "" || (oldValue != null && oldValue != ""))) {
                    // Writing "" to a field that was missing or already empty stores it without a
                    // history entry. Example: removeField on a field that never existed logs
                    // nothing.
                    recordHistory(table, id, "update", field, value)
                }
            }
        }

        return id
    }

    /**
     * Appends one history record describing a change, with the web table name and the stored field
     * name. Changes to apps, listFilters, fieldSizes and history itself are never recorded, nor is
     * anything with a null id. Every write into history passes historyLog false.
     */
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
            // Stored form via toStoredFieldName; a per-user rating field becomes plain "rating"
            // below, so the user suffix never reaches history.
            field = toStoredFieldName(field)
        }

        // Clean up some id values
        var id: String? = id
        if (tableName == "account") {
            // For the account table a "dev_" prefix is removed from the id before logging.
            id = id?.replace("dev_", "")
        }

        // Record the given values in the history table
        var historyRecord = writeValue(TableName.history, null, "table", tableName, false)
        // The first write created the history record with the next sequential id; the remaining
        // fields are added under that id.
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
                // A user's set list field list is logged with each name in stored form; the
                // comparison above uses the already converted field name.
                val fields = TextHelper.split(value, ",")
                val convertedFields = ArrayList<String>()
                for (field in fields!!) {
                    convertedFields.add(toStoredFieldName(field))
                }
                value = TextHelper.join(convertedFields, ",")
            }

            writeValue(TableName.history, historyRecord, "value", value, false)
        }
        // Each entry is stamped with the current time formatted by FormatHelper.formatDate.
        writeValue(TableName.history, historyRecord, "timestamp", FormatHelper.formatDate(Date(),
            false), false)
    }

    // There are different ways of referring to table name(s) used by the database, based on what is easiest in context.
    // - camelCase plural as in TableName.songs or TableName.customFields, internally
    // - snake_case singular as in song or custom_field is used for web table names
    // - toString() returns camelCase plural as in songs or customFields
    enum class TableName {
        /**
         * Each constant's name is the table's key in tables and backupTables and therefore its key
         * in the saved JSON.
         */
        account,
        projects,
        users,
        layouts,
        notifications,
        /**
         * Filled by recordHistory with sequential ids; changes to it are never recorded.
         */
        history,
        listFilters,
        fieldSizes,
        /**
         * Set by putTempTable; neither toDbTableName nor tableFromName has a web name for it.
         */
        temp,
        /**
         * Holds the version record read and written by migrateToLatest.
         */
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
        /**
         * From here to ratingValues, the constants name option tables that populateOptionMaps
         * builds into backupTables.
         */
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
        /**
         * tableFromName's result for unknown names; no table carries it, so lookups log a warning
         * and return empty data.
         */
        none
    }
}
