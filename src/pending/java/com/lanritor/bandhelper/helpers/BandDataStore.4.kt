package com.lanritor.bandhelper.helpers

import android.content.Context
import app.util.DefaultValueMap
import app.util.FormatHelper
import app.util.LayoutUtils
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import java.util.Locale

class BandDataStore {

    private lateinit var context: Context
    private var accountKey: String? = null
    private lateinit var tables: HashMap<String, HashMap<String, DefaultValueMap>>
    private lateinit var backupTables: HashMap<String, HashMap<String, DefaultValueMap>>

    fun migrateToLatest() {
        val accountId = App.instance.getAccountId() ?: return
        val tempTables = tables
        val meta = tempTables[OptionCategory.meta.toString()] ?: HashMap()
        if (meta["version"] == null) {
            meta["version"] = DefaultValueMap()
            tempTables[OptionCategory.meta.toString()] = meta
        }

        var metaData = meta["version"] ?: DefaultValueMap()
        if (metaData["version"] == null) {
            metaData["version"] = ""
        }
        var dbVersion = (metaData["version"] ?: "") as String

        // Each block runs only when the stored version is below its target, then stamps that
        // version and persists, so an interrupted upgrade resumes at the first unfinished step.
        // Blocks must stay in ascending version order because each reads data left by the one
        // before.
        if (!TextHelper.isVersionAtLeast(dbVersion, "3.0.3")) {
            // reformat song tempos that contain a decimal separator
            App.instance.numberFormat.minimumFractionDigits = 0
            for (songId in getTableData(OptionCategory.songs).keys) {
                val songData = getRecord(OptionCategory.songs, songId) ?: DefaultValueMap()
                // This cast throws if a song record has no tempo, because a missing key reads as
                // null, not as a string.
                val tempo = songData["tempo"] as String
                if (tempo.contains(".") || tempo.contains(",")) {
                    // Only the leading number is kept, so "96.5 bpm" is reformatted from 96.5 and
                    // the trailing text is dropped.
                    val newTempo = App.instance.numberFormat.format(TextHelper.parseLeadingDouble(tempo))
                    writeField(OptionCategory.songs, songId, "tempo", newTempo)
                }
            }
            App.instance.numberFormat.minimumFractionDigits = 2

            // update version
            metaData["version"] = "3.0.3"
            meta["version"] = metaData
            tables[OptionCategory.meta.toString()] = meta
            persistAccount(accountId)
            // The local version is advanced too, so the later checks in this same call compare
            // against the new value instead of the one read at the start.
            dbVersion = "3.0.3"
        }

        if (!TextHelper.isVersionAtLeast(dbVersion, "3.1")) {
            val layouts = getTableData(OptionCategory.layouts)

            // replace "cycleLayouts" with "nextLayout"
            for (layoutId in layouts.keys) {
                val layoutData = getRecord(OptionCategory.layouts, layoutId) ?: DefaultValueMap()
                // Every comparison below reads the snapshot taken before any write, so each rename
                // is decided from the original values of the record.
                if (layoutData["twoFingeredTapActions"] == "cycleLayouts") writeValue(OptionCategory.layouts, layoutId, "twoFingeredTapActions", "nextLayout", false)
                if (layoutData["threeFingeredTapActions"] == "cycleLayouts") writeValue(OptionCategory.layouts, layoutId, "threeFingeredTapActions", "nextLayout", false)
                if (layoutData["twoFingeredTapActions"] == "selectNextSong") writeValue(OptionCategory.layouts, layoutId, "twoFingeredTapActions", "nextSong", false)
                if (layoutData["threeFingeredTapActions"] == "selectNextSong") writeValue(OptionCategory.layouts, layoutId, "threeFingeredTapActions", "nextSong", false)
                if (layoutData["songCompletionActions"] == "selectNextSong") writeValue(OptionCategory.layouts, layoutId, "songCompletionActions", "nextSong", false)
            }

            // set proper swipe values
            for (layoutId in layouts.keys) {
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
                for (recordId in getTableData(table).keys) {
                    val recordData = getRecord(table, recordId) ?: continue
                    // The old value is copied even when it is null, so records without
                    // addToShortcuts get a null favorite before the old field is removed.
                    writeValue(table, recordId, "favorite", recordData["addToShortcuts"] as String?, false)
                    removeField(table, recordId, "addToShortcuts")
                }
            }

            // move requireAcceptance ad sendAcceptanceReminders values to requireResponse and sendResponseReminders
            for (recordId in getTableData(OptionCategory.events).keys) {
                val eventData = getRecord(OptionCategory.events, recordId) ?: continue
                // Each old value is read from the snapshot taken before removal; the write must
                // come before the remove or the value would be lost.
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
                for (recordId in getTableData(table).keys) {
                    val recordData = getRecord(table, recordId) ?: continue
                    // Notes get an active flag even without a name; records that already carry an
                    // active value are left as they are.
                    if ((!recordData.containsKey("name") && table != OptionCategory.notes) || recordData.containsKey("active")) continue
                    // Unlike the other writes in this migration, this one passes true for its last
                    // argument.
                    writeValue(table, recordId, "active", "1", true)
                }
            }

            // update version
            metaData["version"] = "3.1"
            meta["version"] = metaData
            tables[OptionCategory.meta.toString()] = meta
            persistAccount(accountId)
            dbVersion = "3.1"
        }

        if (!TextHelper.isVersionAtLeast(dbVersion, "3.1.2")) {
            // update swipe field names
            val layouts = getTableData(OptionCategory.layouts)
            for (layoutId in layouts.keys) {
                val layoutData = getRecord(OptionCategory.layouts, layoutId) ?: continue
                var value = (layoutData["leftSwipe"] ?: null) as String?
                if (value != null) {
                    writeField(OptionCategory.layouts, layoutId, "leftSwipeActions", value)
                    removeField(OptionCategory.layouts, layoutId, "leftSwipe")
                }
                // A layout with no rightSwipe skips to the next record here, after any leftSwipe
                // rename above has already been written.
                value = (layoutData["rightSwipe"] ?: null) as String? ?: continue
                writeField(OptionCategory.layouts, layoutId, "rightSwipeActions", value)
                removeField(OptionCategory.layouts, layoutId, "rightSwipe")
            }

            // update version
            metaData["version"] = "3.1.2"
            meta["version"] = metaData
            tables[OptionCategory.meta.toString()] = meta
            persistAccount(accountId)
            dbVersion = "3.1.2"
        }

        if (!TextHelper.isVersionAtLeast(dbVersion, "3.2.9")) {
            // update sort reverse field
            val listFilters = getTableData(OptionCategory.listFilters)
            for (filterId in listFilters.keys) {
                val listFilterData = getRecord(OptionCategory.listFilters, filterId) ?: DefaultValueMap()
                if (listFilterData.keys.contains("sortReverse")) {
                    // A direction is written only when a sort field is set: reverse "1" becomes
                    // direction "2", anything else becomes "1". The old flag is removed in every
                    // case.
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
            persistAccount(accountId)
            dbVersion = "3.2.9"
        }

        if (!TextHelper.isVersionAtLeast(dbVersion, "3.3")) {
            // merge split and full song list toggles and add the document viewer
            var anySetListNotes = false
            for (setListId in getTableData(OptionCategory.setLists).keys) {
                val setListData = getRecord(OptionCategory.setLists, setListId) ?: DefaultValueMap()
                // One set list with non-empty notes is enough to add the notes button to every
                // matching layout, so the scan stops at the first hit.
                if (setListData["notes"] != "") {
                    anySetListNotes = true
                    break
                }
            }

            val window = LayoutUtils.getWindowRect(App.instance.mainView)
            val landscapeWidth = LayoutUtils.pxToDp(context, window.width()).toString()
            val landscapeHeight = LayoutUtils.pxToDp(context, window.height()).toString()
            val layouts = getTableData(OptionCategory.layouts)
            for (layoutId in layouts.keys) {
                val layoutData = getRecord(OptionCategory.layouts, layoutId) ?: DefaultValueMap()
                // Only layouts whose saved size equals the current window in either orientation
                // are migrated; a layout stored as 1024x768 matches a 768x1024 window as well.
                if ((layoutData["width"] != landscapeWidth || layoutData["height"] != landscapeHeight) &&
                    (layoutData["height"] != landscapeWidth || layoutData["width"] != landscapeHeight)) continue

                var changes = false
                // These casts throw if a matching layout lacks any of the action or items fields.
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
                    // A usable height that is missing or parses to 0 becomes -1 and is stored as
                    // the item height, while the centre y is clamped to 0.
                    val itemHeight = TextHelper.parseLeadingDouble((layoutData["usableHeight"] as String?).orEmpty()).takeIf { it != 0.0 } ?: -1.0
                    // Locale.US keeps the decimal point fixed so the stored item string parses the
                    // same on every device; a width of 800 and height of 600 gives
                    // "documentViewer,400.00,300.00,800.00,600.00,,,,0,1".
                    val documentViewer = "documentViewer," + String.format(Locale.US, "%.2f,%.2f,%.2f,%.2f,,,,0,1", itemWidth / 2, itemHeight.coerceAtLeast(0.0) / 2, itemWidth, itemHeight)
                    // The new item is spliced in before the closing bracket of the stored list,
                    // which assumes the items string ends with a single "]".
                    itemsString = itemsString.replace("]", ",\"" + documentViewer + "\"]")
                    changes = true
                    // Once a document viewer exists, every action that targeted the fullscreen
                    // view is pointed at the document view instead.
                    btn1Actions = btn1Actions.replace("Fullscreen", "Document")
                    btn2Actions = btn2Actions.replace("Fullscreen", "Document")
                    twoTapActions = twoTapActions.replace("Fullscreen", "Document")
                    threeTapActions = threeTapActions.replace("Fullscreen", "Document")
                    songCompletionActions = songCompletionActions.replace("Fullscreen", "Document")
                }

                // All fields are rewritten together even if only one changed, using the values
                // computed above.
                if (changes) {
                    writeField(OptionCategory.layouts, layoutId, "items", itemsString)
                    writeField(OptionCategory.layouts, layoutId, "songSelectionActions", btn1Actions)
                    writeField(OptionCategory.layouts, layoutId, "songSecondSelectionActions", btn2Actions)
                    writeField(OptionCategory.layouts, layoutId, "twoFingeredTapActions", twoTapActions)
                    writeField(OptionCategory.layouts, layoutId, "threeFingeredTapActions", threeTapActions)
                    writeField(OptionCategory.layouts, layoutId, "songCompletionActions", songCompletionActions)
                    writeField(OptionCategory.layouts, layoutId, "toolbarButtons", TextHelper.join(toolbarButtons, ","))
                    // Each changed layout is persisted right away, before the version stamp is
                    // saved after the loop.
                    persistAccount(accountId)
                }
            }

            // update version
            metaData["version"] = "3.3"
            meta["version"] = metaData
            tables[OptionCategory.meta.toString()] = meta
            persistAccount(accountId)
        }
    }

    fun refreshPitchNames() {
        // Entries "11" and "12" of the backup pitch table get localized names; "12" becomes "H"
        // when German chord names are turned on. Missing entries are skipped without error.
        val countName = FormatHelper.localizeNoteName(context, context.getString(R.string.PITCH_SOUND_As))
        val countName2 = if (TextHelper.isTruthy(App.instance.getSetting("germanChordNames"))) "H" else context.getString(R.string.PITCH_SOUND_B)
        val backupTableData = backupTables
        val backupTableData2 = backupTableData[OptionCategory.pitchSounds.toString()] ?: return
        backupTableData2["11"]?.set("name", countName)
        backupTableData2["12"]?.set("name", countName2)
        backupTableData[OptionCategory.pitchSounds.toString()] = backupTableData2
        backupTables = backupTableData
    }

    fun initializeAccount(id: String): Boolean {
        // add account table
        val newAccount = DefaultValueMap()
        val newAccountWrapper = hashMapOf(Pair(id, newAccount))
        val newTables = hashMapOf(Pair("account", newAccountWrapper))

        // add default empty tables
        newTables["projects"] = hashMapOf()
        newTables["users"] = hashMapOf()
        newTables["layouts"] = hashMapOf()
        newTables["notifications"] = hashMapOf()
        newTables["listFilters"] = hashMapOf()
        newTables["fieldSizes"] = hashMapOf()
        newTables["history"] = hashMapOf()
        // This empty meta table is replaced below by one holding the version record.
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
        // New accounts are stamped with a version above every migration step, so migrateToLatest
        // makes no changes to them.
        versionObj["version"] = "3.3.7"
        val versionWrapper = hashMapOf(Pair("version", versionObj))
        newTables["meta"] = versionWrapper

        // save
        tables = newTables
        accountKey = getFilePath(id)
        persistAccount(id)
        return true
    }

    fun toStoredFieldName(fieldName: String): String {
        // An empty name is returned unchanged.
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

    fun ensureRecord(table: OptionCategory, id: String, setRecord: Boolean) {
        val tableData = getTableData(table)
        // A record is created only when the id is absent, and history is recorded only for that
        // insert when setRecord is true, so repeated calls add no duplicate history entries.
        if (tableData[id] == null) {
            tableData[id] = DefaultValueMap()
            if (setRecord) {
                recordHistory(table, id, "insert", null, null)
            }
        }
    }

}
