package com.lanritor.bandhelper.helpers

import android.util.Log
import com.lanritor.bandhelper.App
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import app.screens.SongEditor
import app.util.DefaultValueMap
import util.PrefUtils
import java.io.File
import java.util.ArrayList
import java.util.HashMap

/* Helper for in-memory storage of table records, including loading them from files */
class BandDataStore {

    private var inMemory: Boolean = false

    private var lock: Any? = null

    /**
     * Returns a copy of the stored record, with personal settings, the selected user's rating, the
     * selected project's columns and the parent's values applied in that order; null when the id
     * is null or not in the table.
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

        // While a SongEditor holds the lock, the editor sees and saves the shared values, not the
        // user's personal ones.
        if (lock !is SongEditor) {  //if editing a song, don't apply the personal settings

            // A record counts as a song when it comes from the songs table or has an artist or
            // lyrics field.
            if (dstable == TableName.songs || record.containsKey("artist") || record.containsKey("lyrics")) {
                if (PrefUtils.isTruthy(App.instance.getSetting("personalSyncColor"))) {
                    record["color"] = record["personalColor"]
                }

                // A personal pitch of "0" counts as unset, so the shared pitch stays.
                if (PrefUtils.isTruthy(App.instance.getSetting("personalSyncPitch")) && !record["personalPitch"].isEmpty()!! && record["personalPitch"] != "0") {
                    record["pitch"] = record["personalPitch"]
                }

                if (PrefUtils.isTruthy(App.instance.getSetting("personalSyncLyrics")) && !record["personalLyrics"].isEmpty()) {
                    record["lyrics"] = record["personalLyrics"]
                }

                if (PrefUtils.isTruthy(App.instance.getSetting("personalSyncLyrics")) && !record["personalLyricsPresentation"].isEmpty()!! && record["personalLyricsPresentation"] != "0") {
                    record["lyricsPresentation"] = record["personalLyricsPresentation"]
                }

                if (PrefUtils.isTruthy(App.instance.getSetting("personalSyncLyricsFontSize")) && !record["personalLyricsFontSize"].isEmpty()!!) {
                    record["lyricsFontSize"] = record["personalLyricsFontSize"]
                }

                if (PrefUtils.isTruthy(App.instance.getSetting("personalSyncChords")) && !record["personalChords"].isEmpty()!!) {
                    record["chords"] = record["personalChords"]
                }

                if (PrefUtils.isTruthy(App.instance.getSetting("personalSyncChordsFontSize")) && !record["personalChordsFontSize"].isEmpty()!!) {
                    record["chordsFontSize"] = record["personalChordsFontSize"]
                }

                if (PrefUtils.isTruthy(App.instance.getSetting("personalSyncNotes")) && !record["personalNotes"].isEmpty()!!) {
                    record["notes"] = record["personalNotes"]
                }

                if (PrefUtils.isTruthy(App.instance.getSetting("personalSyncNotesFontSize")) && !record["personalNotesFontSize"].isEmpty()!!) {
                    record["notesFontSize"] = record["personalNotesFontSize"]
                }

                // Color, MIDI and automation are copied even when the personal value is empty.
                if (PrefUtils.isTruthy(App.instance.getSetting("personalSyncMidi"))) {
                    record["midiSong"] = record["personalMidiSong"]
                }


                if (PrefUtils.isTruthy(App.instance.getSetting("personalSyncAutomation"))) {
                    record["automation"] = record["personalAutomation"]
                }

            }

            if (dstable == TableName.documents) {

                if (PrefUtils.isTruthy(App.instance.getSetting("personalSyncDocumentZoomPositions")) && !record["personalZoomPosition"].isEmpty()!!) {
                    record["zoomPosition"] = record["personalZoomPosition"]
                }

                if (PrefUtils.isTruthy(App.instance.getSetting("personalSyncDocumentAnnotations")) && !record["personalAnnotations"].isEmpty()!!) {
                    record["annotations"] = record["personalAnnotations"]
                }
            }

        }
        //points to the rating for the selected user
        if (dstable == TableName.songs || record.containsKey("artist") || record.containsKey("lyrics")) {
            // With selected user 7 this reads "rating_7".
            record["rating"] = record["rating_" + App.instance.getSelectedUser()]
        }



        //depending on selected project, set the setLists, events, eventsCount, lastEventDate
        //fields to contain the appropriate data
        if (App.instance.getSelectedProject() != null && (dstable == TableName.songs || record.containsKey("artist") || record.containsKey(
                "lyrics"
            ))
        ) {
            // With selected project 3 these read "setLists_3", "events_3" and so on.
            val setListsColName = "setLists_" + App.instance.getSelectedProject()
            val eventsColName = "events_" + App.instance.getSelectedProject()
            val eventCountColName = "eventsCount_" + App.instance.getSelectedProject()
            val lastEventDateColName = "lastEventDate_" + App.instance.getSelectedProject()
            val secondToLastEventDateColName =
                "secondToLastEventDate_" + App.instance.getSelectedProject()

            record["setLists"] = record[setListsColName]
            record["events"] = record[eventsColName]
            record["eventsCount"] = record[eventCountColName]
            record["lastEventDate"] = record[lastEventDateColName]
            record["secondToLastEventDate"] = record[secondToLastEventDateColName]
        }


        //do inheritence
        var parentId = record["parent"]!!
        // A record listing itself as parent would recurse forever, so it is returned as is.
        if (parentId.length == 0 || parentId == id) {  //can't inherit from itself
            return record
        }

        /**
         * A child record takes the parent's value of a field when its own value is blank
         * (or only made of 0 and .) and the parent's value is not blank.
         */


        var parentArr: DefaultValueMap? = getRecord(dstable, parentId)

        if (parentArr == null) { //parent is no longer available, just return the record as is
            return record
        }

        val keys: MutableSet<String> = parentArr.keys
        for (field: String in keys) {
            var openedVal: String? = record[field]
            val parentVal: String? = parentArr[field]

            //the documents field of songs is checked as is
            if (dstable != TableName.songs || field != tableNameToString(TableName.documents)) {
                //replace 0 and . with blank for checking for blank
                openedVal = openedVal!!.replace("0", "").replace(".", "")
            }

            // A blank parent value never replaces the child's value.
            if (openedVal == "" && parentVal != "") {
                record[field] = parentVal
            }
        }



        return record
    }

    /**
     * Returns "" when the id is null or no record has that id.
     */
    fun getRecordField(dstable: TableName, id: String?, field: String): String? {
        if (id == null) {
            return ""
        }

        val record = getRecord(dstable, id) ?: return ""
        return record[field]

    }

    /**
     * Each value goes through getRecord, so it reflects personal settings and inheritance; the
     * order follows the table's key iteration.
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
     * Returns false on any read or parse failure; the tables are replaced only after the whole
     * file parsed.
     */
    fun loadFromFile(path: String): Boolean {
        try {

            val dbFile = File(path)
            // lock2 lives in the companion object, so loads from every instance run one at a time.
            synchronized(lock2) {
                val mapper = ObjectMapper()
                val typeRef = NestedMapTypeReference()
                val items: HashMap<String, HashMap<String, DefaultValueMap>> =
                    mapper.readValue(dbFile, typeRef)

                setTables(items)
            }
            return true
        } catch (e: Exception) {
            Log.e("Database", "error unserializing data: " + e)
            e.printStackTrace()
            return false
        }
    }


    companion object {
        /**
         * Shared by all instances so that concurrent loads cannot interleave their setTables
         * calls.
         */
        private val lock2 = Any()
    }

    //used for jackson deserialization
    class NestedMapTypeReference :
        TypeReference<HashMap<String, HashMap<String, DefaultValueMap>>>()
}
