/*
 * Lists MIDI presets the user can add as checkable cells, with a PresetListScreen as its filter
 * panel. loadData drops presets that are already included, inactive and not picked, or (under
 * added-only edit access) added by someone else. It keeps the rest as visibleItems, then narrows
 * them by the filter's search terms and user into matchingItems, which become the cells. The add
 * button opens a MidiPresetEditor popup whose editDialog points back here.
 */
package app.screens

import android.os.Bundle
import app.base.InputDialogFragment
import app.table.PickerFragment
import app.table.SectionData
import app.util.LayoutUtils
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.EditAccess
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore.TableName
import com.lanritor.bandhelper.superclasses.ListItem
import java.util.Locale

class MidiPresetPicker : PickerFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created after super.onCreate; loadData reads its sort key, direction, search terms and
        // user filter, and completePicking its sections.
        filterFragment = PresetListScreen()
    }

    override fun loadData() {
        addSection(SectionData(""))

        val filterScreen = this.filterFragment as PresetListScreen?
        val users = TextHelper.helpers.split(projects, ",")
        // Sorted by the filter's sort key, or "name" without a filter fragment, and descending
        // only when its direction is "2"; the third argument is the comma-split projects value.
        val presetKeys = App.instance!!.database.listSortedIds(TableName.midiPresets, this.filterFragment?.currentSortKey ?: "name", users, null, false, filterScreen?.currentSortDirection == "2")
        // Both lists are rebuilt from scratch on every load.
        visibleItems.clear()
        matchingItems.clear()

        presetIterator@ for (key in presetKeys!!) {
            val preset = App.instance!!.database.getRecord(TableName.midiPresets, key)
            if (preset == null || allItems.contains(key)) {
                continue
            }
            val selected = pickedItems.contains(key)
            if (!(TextHelper.helpers.isTruthy(preset["active"]) || selected)) {
                continue
            }
            // Under addedOnly edit access a preset shows only when its addedUser equals the
            // selected user; a missing addedUser hides it.
            if (TextHelper.helpers.parseLeadingInt(App.instance!!.getSetting("editAccess")) == EditAccess.addedOnly.ordinal &&
                (preset["addedUser"] == null || preset["addedUser"] != App.instance!!.selectedUser)) {
                continue
            }
            // visibleItems is filled before the search and user filters, so it holds every
            // pickable preset; matchingItems holds only those that also pass the filters.
            visibleItems.add(key)
            if (filterScreen != null) {
                if (filterScreen.searchTerms!!.size > 0) {
                    // every search term must appear somewhere in the preset's values
                    val listString = TextHelper.helpers.join2(preset.values, "|").lowercase(Locale.ROOT)
                    for (term in filterScreen.searchTerms!!) {
                        if (!listString.contains(term)) {
                            // The labelled continue drops the whole preset as soon as one term is
                            // missing; terms "pad" and "warm" both have to occur in the joined
                            // text.
                            continue@presetIterator
                        }
                    }
                }
                if (filterScreen.userFilter != "" && !TextHelper.helpers.split(preset["users"], ",").contains(filterScreen.userFilter)) {
                    continue
                }
            }
            matchingItems.add(key)
        }
        // The dialog depends on visibleItems, so filters that hide every preset just leave the
        // list empty without it.
        if (visibleItems.size == 0) {
            showEmptyListDialog()
        }
        grouped = matchingItems.size > 50

        var item: ListItem
        var key: String
        val itemIterator = matchingItems.iterator()
        while (itemIterator.hasNext()) {
            key = itemIterator.next()
            // A null record is skipped here too.
            val preset = App.instance!!.database.getRecord(TableName.midiPresets, key) ?: continue
            item = ListItem(key)
            item.type = ListItem.ItemType.selection
            item.title = preset["name"]
            item.onChange = { it -> this.togglePick(it) }
            item.isChecked = pickedItems.contains(key)
            item.isRequired = true
            // Restored items are shown checked or unchecked but cannot be toggled.
            item.isEnabled = !restoredItems.contains(key)
            this.addCell(sectionCount, item)
        }
    }

    override fun onAddPressed() {
        val screen = MidiPresetEditor()
        screen.editDialog = this
        screen.newItem = true
        App.instance!!.openPopup(this, screen, R.id.popupSizeLarge, LayoutUtils.utils.toUnsignedShort(R.id.tagEdit))
    }

    override fun updateTitle() {
        title = context.getString(R.string.ADD_MIDI_PRESETS)
    }

    override fun completePicking() {
        // Picking completes only when a filter fragment exists and has sections.
        if (this.filterFragment?.getSections() == null) {
            return
        }
        super.completePicking()
    }

    override fun showEmptyListDialog() {
        val dialog = InputDialogFragment()
        val args = Bundle()
        args.putString("title", "")
        args.putString("message", context.getString(R.string.ERROR_MIDI_PRESET_EMPTY_LIST))
        args.putString("button1Text", context.getString(R.string.BUTTON_OK))
        dialog.arguments = args
        dialog.setTargetFragment(this, 0)
        dialog.show(parentFragmentManager, "emptyList")
    }
}
