/*
 * Builds the MIDI preset list for the selected project and opens an editor when a row is chosen.
 * The filter screen, a PresetListScreen, supplies the sort key, sort direction, search words, user
 * filter and active-only flag. loadData reads those, fills allIds with every readable preset and
 * filteredIds with those that pass, then adds one cell per kept preset. Each subtitle shows the
 * linked songs and the counts of stored MIDI messages. When picking finishes, completePicking
 * refreshes the table and title so a changed filter shows at once.
 */
package app.screens

import android.os.Bundle
import app.table.ButtonTableFragment
import app.table.SectionData
import app.util.MidiPresetSender
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.EditAccess
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.superclasses.ListItem
import java.util.ArrayList
import java.util.Locale

class MidiPresetListFragment : ButtonTableFragment()  {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The MidiPresetSender is tied to this fragment. The filter screen is attached here so
        // that loadData can cast filterFragment to PresetListScreen.
        midiSource = MidiPresetSender(this)
        setFilterFragment(PresetListScreen())
    }

    override fun loadData() {
        addSection(SectionData(""))
        // If no filter screen is attached, screen is null: the list is sorted by name, ascending,
        // and no filter is applied.
        val screen = filterFragment as PresetListScreen?

        val app = App.instance
        // display presets
        val presets = app.database.listSortedIds(BandDataStore.TableName.midiPresets, screen?.currentSortKey ?: "name", arrayListOf(app.selectedProject), null, false, desc = screen?.currentSortDirection == "2")

        // Both lists are rebuilt from scratch on every load. allIds gets every preset whose record
        // can be read, even one a filter later drops.
        allIds.clear()
        filteredIds.clear()
        for (id in presets) {
            val preset = App.instance.database.getRecord(BandDataStore.TableName.midiPresets, id) ?: continue

            allIds.add(id)

            // apply filters
            if (screen != null) {
                // text filter
                if (screen.searchTerms.size > 0) {
                    // Every field value of the preset is lowercased and joined, so a word can
                    // match any field. If the join returns null, the comparison below is never
                    // false and no word rejects the preset.
                    val allText = TextHelper.join2(preset.values, "|")?.lowercase(Locale.ROOT)
                    var found = true
                    // every search word must appear in the preset's text, otherwise skip the item
                    for (word in screen.searchTerms) {
                        if (allText?.contains(word) == false) {
                            found = false
                            break
                        }
                    }
                    if (!found) continue
                }
                // User filter
                if (screen.userFilter != "" && !TextHelper.split(preset["users"], ",").contains(screen.userFilter)) {
                    continue
                }

                // Active only
                if (screen.isActiveOnly && !TextHelper.isTruthy(preset["active"])) {
                    continue
                }
            }
            filteredIds.add(id)
        }

        // The list is grouped only when more than 50 presets remain after filtering.
        setGrouped(filteredIds.size > 50)

        // fetch songs to find the linked ones
        val songs = App.instance.database.getTableData(BandDataStore.TableName.songs)

        // add preset cells
        for (id in filteredIds) {
            // The record is read again here; a preset removed since the first pass is skipped.
            val preset = App.instance.database.getRecord(BandDataStore.TableName.midiPresets, id) ?: continue

            // Permission to edit
            var isEditAllowed = if (TextHelper.parseLeadingInt(App.instance
                    .getSetting("editAccess")) == EditAccess.all.ordinal || TextHelper.parseLeadingInt(
                    (App.instance
                        .getSetting("editAccess"))
                ) == EditAccess.addedOnly.ordinal && preset["addedUser"] == App.instance
                    .selectedUser
            ) {
                true
            } else {
                false
            }
            // Navigation rows are used only outside split view. In split view the editor opens
            // beside the list, through edit.
            val itemType =
                if (isEditAllowed && !App.instance.mainView.isSplitView) ListItem.ItemType.navigation else ListItem.ItemType.plain

            val linkedSongStrings = ArrayList<CharSequence>()
            // A song links to this preset when its comma-separated midiPresets field contains this
            // preset id.
            for (songId in songs.keys) {
                val song = songs[songId] ?: continue

                if (TextHelper.split(
                        song["midiPresets"] ?: "",
                        ","
                    )
                        .contains(id)
                ) {
                    var songName: CharSequence = song["name"] ?: ""
                    if (songName.isEmpty()) {
                        // fall back to reading the name field directly
                        songName = app.database.getRecordField(
                            BandDataStore.TableName.songs, songId, "name"
                        )
                    }
                    if (songName.isNotEmpty()) {
                        linkedSongStrings.add(songName)
                    }
                }
            }
            // Names are sorted by text, so the subtitle order stays the same from one load to the
            // next.
            linkedSongStrings.sortBy { it.toString() }

            val subtitles = ArrayList<String>()
            if ((linkedSongStrings.size) > 0) {
                subtitles.add(TextHelper.join2(linkedSongStrings, ", "))
            }
            val details = ArrayList<String>()
            // The counts come from comma-separated fields. For example, midiPrograms "0,5" and
            // midiControllers "7" give "2 PCs, 1 CCs".
            val prgCount = TextHelper.split(preset["midiPrograms"], ",").size
            val ccCount = TextHelper.split(preset["midiControllers"], ",").size
            // The raw MIDI count is the number of hex bytes in the stored midiRaw string.
            val rawCount = TextHelper.split(preset["midiRaw"]?.trim(), "\\s+").size
            if (prgCount > 0) {
                details.add("$prgCount PCs")
            }
            if (ccCount > 0) {
                details.add("$ccCount CCs")
            }
            if (rawCount > 0) {
                // For example, "F0 7E F7" gives "3 bytes" followed by the localized RAW_MIDI text.
                details.add(String.format("%d bytes %s", rawCount, context.getString(
                    R.string.RAW_MIDI)))
            }
            if (details.size > 0) {
                subtitles.add(TextHelper.join2(details, ", "))
            }

            // Create list item
            val item = ListItem(id)
            item.itemType = itemType
            item.title = preset["name"]

            // Song names and counts are joined by " - ", for example "Song A, Song B - 2 PCs".
            // Either part is left out when it is empty.
            item.subtitle = TextHelper.join2(subtitles, " - ")
            item.clickable = true
            item.key = id
            item.onSelect = this::edit
            item.isEditAllowed = isEditAllowed
            item.isActive = TextHelper.isTruthy(preset["active"])
            addCell(sectionCount, item)
        }

        // The title is updated on the activity thread; loadData itself may run elsewhere.
        App.instance.runOnActivityThread(activity) { this.updateTitle() }
    }

    override fun edit(id: String) {
        val app = App.instance
        // If this editor is already loaded, just populate it with this preset, otherwise open a new one.
        if (app.mainView.isSplitView && app.detailViewController is MidiPresetEditor) {
            // The open MidiPresetEditor is given the new id in place of a fresh editor.
            reuseEditor(id, app.detailViewController as MidiPresetEditor)
        } else {
            openEditor(id, MidiPresetEditor())
        }
    }

    override fun updateTitle() {
        setScreenTitle(context.getString(TextHelper.localizeHeading(context, R.string.MIDI_PRESETS)))
    }

    override fun completePicking() {
        // Nothing happens until the filter screen has sections. The table is then reloaded so
        // loadData reads the new filter values.
        if (filterFragment?.getSections() != null) {
            super.completePicking()
            refreshTable(true)

            updateTitle()
        }
    }
}
