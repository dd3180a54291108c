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

class BandDataStore(context: Context) {

    companion object {
        val sharedLock = Any()
    }

    private var context = context

    private var accountKey: String = ""
    private var tables = HashMap<String, HashMap<String, DefaultValueMap>>()
    private var backupTables = HashMap<String, HashMap<String, DefaultValueMap>>()
    private var lock: Any? = null
    private var inMemory = false

    init {
        populateOptionMaps()
    }

    private fun sortMapByValue(map: HashMap<String, Any>): LinkedHashMap<String, Any> {
        val entries = LinkedList(map.entries)
        // All values in the map must have the same type, either all Int or all String, because
        // mixing them fails the cast.
        entries.sortWith { a, b ->
            if (a.value is Int) {
                (a.value as Comparable<Int>).compareTo(b.value as Int)
            } else {
                (a.value as Comparable<String>).compareTo(b.value as String)
            }
        }
        val sortedMap = LinkedHashMap<String, Any>()
        for (entry in entries) {
            sortedMap[entry.key] = entry.value
        }
        return sortedMap
    }

    fun getTableData(table: TableName): HashMap<String, DefaultValueMap> {
        var tableData = tables.get(table.toString())
        if (tableData == null) {
            // The backup tables are checked only when the live tables have no entry for this name.
            tableData = backupTables.get(table.toString())
        }

        if (tableData == null) {
            Log.d("getTableData", "WARNING: unknown table " + table)
        }

        // A table that is missing from both maps gives an empty map, so callers never receive
        // null.
        return tableData ?: HashMap()
    }

    fun filterRowsByField(table: TableName, key: String, filterValue: String?): HashMap<String, DefaultValueMap> {

        if (filterValue == null) {
            // A null filter value matches no rows, not all rows.
            return HashMap()
        } else {
            val keepers = HashMap<String, DefaultValueMap>()
            val tableData = getTableData(table)
            for (id in tableData.keys) {
                var row = tableData.get(id)
                if (row == null) {
                    // A null row is compared as an empty map, so it matches only if that key's
                    // default value equals filterValue.
                    row = DefaultValueMap()
                }
                if (row[key] == filterValue) {
                    keepers[id] = row
                }
            }
            return keepers
        }
    }

    fun listSortedIds(table: TableName, field: String?, projectFilter: ArrayList<String>? = null, userFilter: ArrayList<String>? = null, caseSensitive: Boolean, desc: Boolean): ArrayList<String> {
        val dataList = getTableData(table)
        // An empty or unknown table gives an empty list before any sorting starts.
        if (dataList.isEmpty()) return ArrayList()

        var sortField = field
        var sortValue: Any
        var sortsLikeN = false
        var subValue: Any


        var customComparator: Comparator<Any> = ValueComparator()
        if (sortField == null || sortField == "") {
            // without a sort field the ids themselves are sorted
            val sortedIds = ArrayList(dataList.keys)
            sortedIds.sortWith(ItemIdComparator())
            if (desc) sortedIds.reverse()
            return sortedIds
        }

        if (sortField.startsWith("custom_")) {
            val customFieldId = sortField.replace("custom_", "")
            sortsLikeN = TextHelper.isTruthy(getRecordField(TableName.customFields, customFieldId, "numeric"))
        }


        val values = HashMap<Any, HashMap<String, Any>>()
        for (id in dataList.keys) {
            // filter the records from dataList that have projectFilter in their projects and/or userFilter in their users array
            if (projectFilter != null) {
                val projects = getRecordField(table, id, "projects")
                // A record is skipped when none of its projects are in projectFilter.
                if (!App.instance.hasCommonElement(TextHelper.split(projects, ","), projectFilter)) continue
            }
            if (userFilter != null) {
                val users = getRecordField(table, id, "users")
                // A record with an empty users field always passes the user filter; only a
                // non-empty users list has to match userFilter.
                if (users != "" && !App.instance.hasCommonElement(TextHelper.split(users, ","), userFilter)) continue
            }

            sortValue = getRecordField(table, id, sortField)
            // The unmodified field value is kept because later lookups use it as a record id, and
            // lowercasing it would break those lookups.
            val rawSortValue = sortValue as String
            if (!caseSensitive) {
                sortValue = sortValue.lowercase(Locale.getDefault())
            }
            subValue = ""

            if (sortField == "tags") {
                // Tags with a positive sortOrder become "NNN name" with the number zero-padded to
                // three digits, so string comparison matches numeric order; unordered tags use
                // "000 name" and records with no tag use "999".
                if (TextHelper.parseLeadingInt(getRecordField(TableName.tags, rawSortValue, "sortOrder")) > 0) sortValue = String.format("%03d %s", TextHelper.parseLeadingInt(getRecordField(TableName.tags, rawSortValue, "sortOrder")), getRecordField(TableName.tags, rawSortValue, "name")) else if (rawSortValue != "" && rawSortValue != "0") sortValue = String.format("000 %s", getRecordField(TableName.tags, rawSortValue, "name")) else sortValue = "999"
            } else if (sortField == "color") {
                sortValue = if (rawSortValue != "" && rawSortValue != "0") TextHelper.parseLeadingInt(getRecordField(TableName.textColors, rawSortValue, "sortOrder")) else 0
            } else if (sortField == "rating") {
                val record = getRecord(table, id)
                sortValue = App.instance.averageRating(record, App.instance.getSelectedProject())
            } else if (sortField == "status") {
                sortValue = if (rawSortValue != "" && rawSortValue != "0") TextHelper.parseLeadingInt(getRecordField(TableName.practiceStatuses, rawSortValue, "sortOrder")) else 0
            } else if (sortField == "tempo" || sortField == "duration"
                || sortField == "channel" || sortField == "midiSong"
            ) {
                // An empty tempo, duration or channel sorts as 999 so it falls after real values;
                // a "0" also counts as empty except for midiSong, where 0 is a real value.
                sortValue = if (sortValue == "") 999 else if (sortField != "midiSong" && sortValue == "0") 999 else TextHelper.parseLeadingInt(sortValue as String)
                if (sortField == "channel") {
                    subValue = sortValue
                    // For channel the port becomes the main key and the parsed channel becomes the
                    // tie breaker, so records are ordered by port first, then by channel.
                    sortValue = getRecordField(table, id, "port")
                }
            } else if (sortField == "midiProgram") {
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
                if (sortValue == "") sortValue = "0000-00-00"
            } else if (sortField == "dateStart" || sortField == "dateEnd") {
                if (sortField == "dateEnd" && (rawSortValue == "" || rawSortValue == "0000-00-00")) sortValue = getRecordField(table, id, "dateStart")
                val timeStart = FormatHelper.formatTime(getRecordField(table, id, "timeStart"))
                subValue = timeStart
                if (desc) {
                    // reverse order of time
                    if (timeStart != "") {
                        val timePieces = TextHelper.split(timeStart, ":")
                        if (timePieces.size >= 2) {
                            // For descending date sorts the start time is inverted so that, after
                            // the buckets are reversed, earlier times on the same day still come
                            // first; for example 09:15 becomes 14:44:59.
                            subValue = String.format("%02d:%02d:59", 23 - TextHelper.parseLeadingInt(timePieces[0]), 59 - TextHelper.parseLeadingInt(timePieces[1]))
                        }
                    } else {
                        // A missing start time becomes the latest possible value, so untimed
                        // events sort after timed ones within the same date.
                        subValue = "23:59:59"
                    }
                }
            } else if (table == TableName.transactionCategories && sortField == "sortOrder") {
                // Categories are grouped by type before sortOrder; type 2 with sortOrder 5 gives
                // 2005, so any sortOrder below 1000 never crosses into another type.
                sortValue = TextHelper.parseLeadingInt(getRecordField(table, id, "type")) * 1000 + TextHelper.parseLeadingInt(rawSortValue)
            } else if (sortField == "documentsCount" || sortField == "recordingsCount" || sortField == "midiPresetsCount" || sortField == "midiProgramsCount" || sortField == "contactsCount") {
                var docs = getRecordField(table, id, sortField.replace("Count", ""))
                val docsBits = if (docs != "") TextHelper.split(docs, ",") else ArrayList()
                val count = docsBits.size
                if (sortField == "documentsCount" && docsBits.contains("0")) {
                    // For documentsCount an entry of "0" is not counted, so "0,14,22" counts as 2.
                    sortValue = count - 1
                } else {
                    sortValue = count
                }
            } else if (sortField == "songsCount") {
                val songs = TextHelper.split(getRecordField(table, id, "songs"), ",")
                sortValue = App.instance.countSongs(songs)
            } else if (sortField == "midiRawSize") {
                sortValue = getRecordField(table, id, sortField.replace("Size", "")).length
            } else if (table == TableName.layouts && sortField == "size") {
                sortValue = String.format("%04d", TextHelper.parseLeadingInt(getRecordField(table, id, "width"))) + "x" + String.format("%04d", TextHelper.parseLeadingInt(getRecordField(table, id, "height")))
            } else if (table == TableName.actions && sortField == "contact") {
                sortValue = getRecordField(TableName.contacts, rawSortValue, "name")
            } else if (sortsLikeN) {
                // An empty numeric custom field goes to the end in both directions: 999 when
                // ascending, and 0 when descending, which is then reversed to the end.
                sortValue = if (rawSortValue == "") (if (desc) 0 else 999) else TextHelper.parseLeadingInt(rawSortValue)
            } else if (sortField == "notes") {
                // A record with notes gets "1" and one without gets "2", so records with notes
                // come first when ascending.
                sortValue = if (sortValue != "") "1" else "2"
            } else if (sortField == "sortOrder" || sortField == "filesize" || sortField == "eventsCount" || sortField == "eventsCountTemp") {
                // An empty or zero sortOrder is pushed to the end in the same way: 999 when
                // ascending, and 0 when descending.
                sortValue = if (sortField == "sortOrder" && (rawSortValue == "" || rawSortValue == "0")) (if (desc) 0 else 999) else TextHelper.parseLeadingInt(rawSortValue)
            } else if (sortField == "active" || sortField == "public" || sortField == "confirmed") {
                sortValue = TextHelper.parseLeadingInt((sortValue).toString())
            } else if (sortField == "id") {
                sortValue = if (rawSortValue != "") TextHelper.parseLeadingInt((sortValue).toString()) else 0
            } else if (sortField == "random") {
                sortValue = floor(Math.random() * 1000000)
            } else {
                // An unrecognized field keeps its raw string value and is compared with
                // FallbackComparator.
                customComparator = FallbackComparator()
            }

            // in case there is a tie sort on the "name"
            if (subValue == "") {
                subValue = getRecordField(table, id, "name")
                if (!caseSensitive) subValue = subValue.lowercase(Locale.getDefault())
            }

            // Appending the id makes each sub value unique, so no two ids in a bucket ever compare
            // equal and the order inside a tie is stable.
            if ((subValue) is String) subValue = subValue + " " + id  // make each sub value unique by adding the id

            // Records are grouped by their sort value, and every id with the same sort value goes
            // into one bucket keyed by id.
            if (values[sortValue] == null) values[sortValue] = HashMap()
            values[sortValue]?.set(id, (subValue))
        }
        // sort by sort field, then name, then id
        val sortedData = ArrayList<Any>()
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
        // Reversing the sorted keys flips only the bucket order; the order inside each bucket
        // still comes from the sub values and stays ascending.
        if (desc) sortedData.reverse()
        val sortedList = ArrayList<String>()
        var subArray: HashMap<String, Any>?
        for (value in sortedData) {
            subArray = values[value]
            if (subArray != null) {
                // A bucket with several ids is ordered by its sub values, for example a tie at
                // tempo 120 is ordered by the lowercased name plus id, so "anthem 12" comes before
                // "blues 7".
                if (subArray.size == 1) sortedList.addAll(subArray.keys) else sortedList.addAll(ArrayList(sortMapByValue(subArray).keys))
            }
        }

        if (table == TableName.songs) {
            val sortedList2 = ArrayList<String>()
            val parentedSongs = HashMap<String,ArrayList<String>>()
            for (listID in sortedList) {
                val parent = getRecordField(TableName.songs, listID, "parent")
                // A song whose parent is missing from the table is kept in the main list as if it
                // had no parent.
                if (parent != "" && getRecord(TableName.songs, parent) != null) {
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
            for (parentID in parentedSongs.keys) {
                var parentIndex = sortedList2.indexOf(parentID)
                // Child songs are inserted right after their parent, in their own sorted order.
                parentedSongs[parentID]?.let { sortedList2.addAll(parentIndex + 1, it) }
            }
            return ArrayList(sortedList2)
        } else {
            return ArrayList(sortedList)
        }
    }

    fun listIds(table: TableName, field: String?, caseSensitive: Boolean = false, desc: Boolean = false): ArrayList<String> {
        return listSortedIds(table, field, null, null, caseSensitive, desc)
    }

}
