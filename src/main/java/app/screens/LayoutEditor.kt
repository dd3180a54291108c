/*
 * Edits one record of the layouts table as a table of cells, and copies, imports, exports or
 * emails it. loadData builds the cells from the stored record fields, plus the midiPresets list
 * kept in memory. Edits set saveNeeded, and resetEditor validates the input and writes every field
 * back to the record. actionCode and actionsForTrigger convert between the seven stored
 * per-trigger action lists and one trigger code per action picker. A copy runs in a set order:
 * onCopyClicked captures the items (scaling them if asked), a dialog result reaches
 * onActivityResult, and resetEditor writes the new record. pendingAccount marks an import into
 * another account, which changes what resetEditor writes and how it finishes.
 */
package app.screens

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.content.FileProvider
import android.util.Log
import android.widget.Toast
import app.base.InputDialogFragment
import app.table.ItemEditFragment
import app.table.SectionData
import app.table.TableIndex
import app.util.FormatHelper
import app.util.DefaultValueMap
import app.util.TextHelper
import app.util.ViewUtils
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.EditAccess
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.superclasses.ListItem
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * A layout editor screen built on ItemEditFragment. The plain fields hold state that has to last
 * between dialog round trips, because each dialog's answer comes back later through
 * onActivityResult rather than as a return value.
 */
class LayoutEditor : ItemEditFragment() {
    /**
     * Maps an action name to the trigger code of the first stored trigger list that contains it.
     * The checks run in a fixed order: songSelectionActions is 1, songSecondSelectionActions 2,
     * twoFingeredTapActions 3, threeFingeredTapActions 4, leftSwipeActions 5, rightSwipeActions 6
     * and songCompletionActions 7. If an action is stored under several triggers, only the
     * earliest one is reported. For example, "nextSong" stored in both leftSwipeActions and
     * songCompletionActions gives "5". An action stored nowhere gives "", which is the value the
     * picker cells start from.
     */
    fun actionCode(action: String): String{
        if (TextHelper.split(App.instance.database.getRecordField(BandDataStore.TableName.layouts, itemId, "songSelectionActions"), ",").contains(action)) {
            return "1"
        }
        if (TextHelper.split(App.instance.database.getRecordField(BandDataStore.TableName.layouts, itemId, "songSecondSelectionActions"), ",").contains(action)) {
            return "2"
        }
        if (TextHelper.split(App.instance.database.getRecordField(BandDataStore.TableName.layouts, itemId, "twoFingeredTapActions"), ",").contains(action)) {
            return "3"
        }
        if (TextHelper.split(App.instance.database.getRecordField(BandDataStore.TableName.layouts, itemId, "threeFingeredTapActions"), ",").contains(action)) {
            return "4"
        }
        if (TextHelper.split(App.instance.database.getRecordField(BandDataStore.TableName.layouts, itemId, "leftSwipeActions"), ",").contains(action)) {
            return "5"
        }
        if (TextHelper.split(App.instance.database.getRecordField(BandDataStore.TableName.layouts, itemId, "rightSwipeActions"), ",").contains(action)) {
            return "6"
        }
        if (TextHelper.split(App.instance.database.getRecordField(BandDataStore.TableName.layouts, itemId, "songCompletionActions"), ",").contains(action)) {
            return "7"
        }
        return ""
    }

    /**
     * Set by onActivityResult from the scale dialog just before onCopyClicked runs. When true,
     * onCopyClicked rescales each item's numeric fields to the current window.
     */
    private var scaleToScreen = false
    /**
     * Items JSON captured by onCopyClicked, possibly scaled, and written into the new record by
     * resetEditor when the record is a copy or an import.
     */
    private var itemsJson: String = ""
    private var toolbarItemsJson: String = ""
    private var layoutWidth: String = ""
    private var layoutHeight: String = ""
    /**
     * Set to false by loadData when the stored size differs from the current window. While false,
     * resetEditor searches for an existing same-named layout of this size before it saves a copy
     * or an import.
     */
    private var copyEnabled2: Boolean = true
    /**
     * Id of an existing layout that the user agreed to replace. resetEditor detaches or removes
     * that record on its next run and then clears this field. It is also cleared when the user
     * chooses rename.
     */
    private var pendingReplaceId: String = ""
    /**
     * Midi preset ids in the same order as the rows of the midiPresets section. onCellMoved and
     * removeRow use row numbers directly as indexes into this list, so it must stay aligned with
     * the table.
     */
    private var midiPresets = ArrayList<String>()

    /**
     * Field choices for the speakTextField picker, keyed by "name", "custom_<id>", "lyrics" and
     * "notes". Each entry holds a display name, a sortOrder and, for custom fields, an active
     * flag.
     */
    private var sections: HashMap<String,DefaultValueMap> = HashMap()

    /** The last section, which addCell fills. */
    private val index get() = sectionCount

    /**
     * Turns on copy, email and export, then fills sections. Custom fields come from the songs
     * table for the selected user's projects.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCopyEnabled(true)
        emailEnabled = true
        exportEnabled = true

        val nameSection = DefaultValueMap()
        nameSection["name"] = context.getString(R.string.TITLE)
        nameSection["sortOrder"] = "1"
        sections["name"] = nameSection
        for (id: String in App.instance.getCustomFieldsForTable(BandDataStore.TableName.songs, App.instance.database.getRecordField(BandDataStore.TableName.users, App.instance.selectedUser, "projects"))) {
            val customSection = DefaultValueMap()
            val key = String.format("custom_%s", id)
            val name = App.instance.database.getRecordField(BandDataStore.TableName.customFields, id, "name")
            // A custom field counts as active ("1") when its projects list shares at least one
            // project with this layout's projects list.
            val active = if (App.instance.hasCommonElement(TextHelper.split(App.instance.database.getRecordField(BandDataStore.TableName.customFields, id, "projects"), ","), TextHelper.split(App.instance.database.getRecordField(BandDataStore.TableName.layouts, itemId, "projects"), ","))) "1" else "0"
            val sortOrder = TextHelper.parseLeadingInt(App.instance.database.getRecordField(BandDataStore.TableName.customFields, id, "sortOrder"))
            customSection["name"] = name
            // Custom fields are shifted by 100 so they sort after the title entry (1) and before
            // lyrics (1020). For example, a stored sortOrder of 5 becomes 105. This ordering holds
            // only while stored values stay below 920.
            customSection["sortOrder"] = (sortOrder + 100).toString()
            customSection["active"] = active
            sections[key] = customSection
        }

        val lyricsSection = DefaultValueMap()
        lyricsSection["name"] = context.getString(R.string.LYRICS)
        lyricsSection["sortOrder"] = "1020"
        sections["lyrics"] = lyricsSection
        val notesSection = DefaultValueMap()
        notesSection["name"] = context.getString(R.string.NOTES)
        notesSection["sortOrder"] = "1050"
        sections["notes"] = notesSection
    }

    /**
     * Title shown above the picker: a fixed string for a new layout, otherwise the stored name.
     */
    override fun onPickerHidden() {
        var title: String
        if (newItem) {
            title = context.getString(R.string.NEW_LAYOUT)
        }
        else{
            title = App.instance.database.getRecordField(BandDataStore.TableName.layouts, itemId, "name")
        }
        setPickerTitle(title)
    }

    /**
     * When a preset row is dragged, the same move is applied to midiPresets and to the midiPresets
     * section, so that the ids saved later keep the order shown on screen. Every move then marks
     * the editor dirty and refreshes the buttons.
     */
    override fun onCellMoved(cellId: String, fromSection: Int, fromRow: Int, toSection: Int, toRow: Int) {
        if (cellId.startsWith("midiPreset")) {
            val item: String = midiPresets[fromRow]
            midiPresets.removeAt(fromRow)
            midiPresets.add(toRow, item)
            moveCell("midiPresets", fromRow, toRow)
        }

        reload(false)
        saveNeeded = true
        updateButtons()
    }

    /**
     * Appends each picked preset id to midiPresets and adds a movable, deletable row for it to the
     * midiPresets section. The editor is marked dirty and reloaded even when nothing was picked.
     */
    fun addMidiPresets(midiPresetsPicked: ArrayList<String>){
        if (midiPresetsPicked.size > 0) {
            val n3 = indexOfSection("midiPresets")
            for (id in midiPresetsPicked) {
                midiPresets.add(id)
                val itemId: String = "midiPreset_" + midiPresets.size
                val label: String = App.instance.database.getRecordField(BandDataStore.TableName.midiPresets, id, "name")
                val cell = ListItem(itemId)
                cell.itemType = ListItem.ItemType.plain
                cell.label = label
                cell.canMove = true
                cell.canEdit = true
                cell.canDelete = true
                addCell(n3 + 1, cell)
            }
        }
        saveNeeded = true
        updateButtons()
        reload(false)
    }

    /**
     * Opens the multi-select preset picker, pre-checked with a copy of the current list. Its
     * answer comes back in onActivityResult under the midiPresetPicker request code, with the ids
     * under "itemsPicked".
     */
    fun showMidiPresetPicker() {
        val frag = MidiPresetPicker()
        frag.setPickedItems(ArrayList(midiPresets))
        frag.setMultipleSelect(true)
        frag.setRestoring(true)
        frag.projects = selectedProjects
        App.instance.openPopup(this, frag, R.id.popupSizeSmall, ViewUtils.toUnsignedShort(R.id.midiPresetPicker))
    }

    /**
     * Removes every entry beginning with "custom_" from a JSON array of item strings, which is the
     * same prefix onCreate uses for custom-field keys. If reading or writing the JSON fails, the
     * input is returned unchanged, so the caller always gets something it can store.
     */
    fun stripCustomItems(items: String): String {
        var itemsArray: ArrayList<String> = ArrayList()
        try {
            itemsArray = ObjectMapper().readValue(items, object : TypeReference<ArrayList<String>>() {})
        } catch (e: Exception) {
            Log.e("loadLayout", "error unserializing data: $e")
            e.printStackTrace()
            return items
        }
        val toRemove = ArrayList<String>()
        for (item in itemsArray) if (item.startsWith("custom_")) toRemove.add(item)
        itemsArray.removeAll(toRemove)
        try {
            return ObjectMapper().writeValueAsString(itemsArray)
        } catch (e: Exception) {
            Log.e("saveLayout", "error serializing data: $e")
            e.printStackTrace()
            return items
        }
    }

    /**
     * Drops the matching midiPresets entry before the base class removes the row. The row number
     * is used as the list index, which works because loadData puts the preset rows first in their
     * section, in list order.
     */
    override fun removeRow(indexPath: TableIndex) {
        val a1 = indexPath.row
        val cellId = cellIdAt(indexPath)
        if (cellId.startsWith("midiPreset")) {
            midiPresets.removeAt(a1)
        }
        super.removeRow(indexPath)
        saveNeeded = true
        updateButtons()
    }

    /**
     * Comma-list version of stripCustomItems. For example, "a,custom_7,b" becomes "a,b".
     */
    fun stripCustomToolbarItems(toolbarItems: String): String{
        val itemsArray = TextHelper.split(toolbarItems, ",")
        val toRemove = ArrayList<String>()
        for (item in itemsArray)
            if (item.startsWith("custom_"))
                toRemove.add(item)

        itemsArray.removeAll(toRemove)
        return TextHelper.join2(itemsArray, ",")
    }

    /**
     * Stores this layout's id as the value of the setting named by songLayoutName and commits it.
     * The button is then disabled so the layout that is already the default can't be set again.
     */
    fun setAsDefault(cellId: String) {
        val id = itemId
        if (id != null) {
            App.instance.putSetting(App.instance.songLayoutName, id)
            App.instance.commitEdits()
            updateCell("setDefault", ListItem::buttonState, ListItem.ButtonState.disabled)
        }
    }

    /**
     * Only the add row of the midiPresets section has an action: it opens the preset picker.
     */
    override fun onCellAdded(cellId: String, sectionOffset: Int, label: String){
        when (cellId) {
            "add_midi_preset" -> showMidiPresetPicker()
        }
    }

    /**
     * Builds every section from scratch. The first section holds the name, source, size and flags,
     * for new items too. A new item gets a single continue button. A saved layout also gets a
     * default or copy button (unless embedded), the toolbar switches, the action pickers and the
     * preset list. Each addSection must come before the addCell calls for that section, because
     * index always points at the newest section.
     */
    override fun loadData() {
        val rect = ViewUtils.getWindowRect(activity)
        val screenWidth = ViewUtils.dpToPx(context, rect.width())
        val screenHeight = ViewUtils.dpToPx(context, rect.height())

        // New items, copies and imports show the current window's size and this device's model,
        // because resetEditor saves those values for them. Saved layouts show their stored width,
        // height and source.
        val width = (
            if (newItem || newCopy || pendingAccount != null)
                screenWidth
            else
                TextHelper.parseLeadingInt(App.instance.database.getRecordField(BandDataStore.TableName.layouts, itemId, "width"))
        )

        val height = (
            if (newItem || newCopy || pendingAccount != null)
                screenHeight
            else
                TextHelper.parseLeadingInt(App.instance.database.getRecordField(BandDataStore.TableName.layouts, itemId, "height"))
        )

        val source = (
                if (newItem || newCopy || pendingAccount != null)
                    Build.MODEL
                else
                    App.instance.database.getRecordField(BandDataStore.TableName.layouts, itemId, "source")
                )

        addSection(SectionData(""))
        var cell: ListItem
        cell = ListItem("name")
        cell.itemType = ListItem.ItemType.textInput
        cell.label = context.getString(R.string.NAME)
        cell.capitalization = ListItem.Capitalization.words
        cell.value = App.instance.database.getRecordField(BandDataStore.TableName.layouts, itemId, "name")
        addCell(index, cell)

        cell = ListItem("source")
        cell.itemType = ListItem.ItemType.textDisplay
        cell.label = context.getString(R.string.LAYOUT_SOURCE)
        cell.value = source
        addCell(index, cell)

        cell = ListItem("size")
        cell.itemType = ListItem.ItemType.textDisplay
        cell.label = context.getString(R.string.LAYOUT_SIZE)
        cell.value = width.toString() + "x" + height.toString()
        addCell(index, cell)

        cell = ListItem("scalable")
        cell.itemType = ListItem.ItemType.switchInput
        cell.label = context.getString(R.string.SCALABLE)
        cell.value = (if (TextHelper.isTruthy(App.instance.database.getRecordField(BandDataStore.TableName.layouts, itemId, "scalable"))) "1" else "0")
        addCell(index, cell)

        cell = ListItem("sortOrder")
        cell.itemType = ListItem.ItemType.numberInput
        cell.label = context.getString(R.string.SORT_ORDER)
        cell.value = App.instance.database.getRecordField(BandDataStore.TableName.layouts, itemId, "sortOrder")
        addCell(index, cell)

        cell = ListItem("projects")
        cell.itemType = ListItem.ItemType.button
        cell.label = context.getString(R.string.PROJECTS)
        cell.value = formatProjectNames(selectedProjects)
        cell.onClick = OpenProjectPickerCallback(this)
        cell.selectable = true
        addCell(index, cell)

        cell = ListItem("users")
        cell.itemType = ListItem.ItemType.button
        cell.label = context.getString(R.string.USERS)
        cell.value = formatUserNames(selectedUsers)
        cell.onClick = OpenUserPickerCallback(this)
        cell.selectable = true
        addCell(index, cell)

        cell = ListItem("active")
        cell.itemType = ListItem.ItemType.switchInput
        cell.label = context.getString(R.string.ACTIVE)
        // A new layout starts active. A saved one shows its stored flag.
        cell.value = (if (!newItem) App.instance.database.getRecordField(BandDataStore.TableName.layouts, itemId, "active") else "1")
        addCell(index, cell)

        // A new layout only offers continue. Saving it through that button lets resetEditor write
        // the default items, after which the editor reloads as a saved layout with the full set of
        // sections.
        if (newItem) {
            addSection(SectionData("continue"))
            cell = ListItem("continue")
            cell.itemType = ListItem.ItemType.cellButton
            cell.label = context.getString(R.string.BUTTON_CONTINUE)
            cell.onClick = SaveCellCallback(this)
            cell.selectable = true
            addCell(index, cell)
        }
        else{
            if (!isEmbedded) {
                addSection(SectionData(""))

                // True only for a layout already saved in this account. It enables the default and
                // copy buttons below.
                val existingItem = (!newItem && !newCopy && pendingAccount == null)
                // The layout is treated as made for this device when its stored size equals the
                // current window size. Only then can it become the default. Any other size offers
                // copyForDevice instead.
                val matchingDevice = (width == screenWidth && height == screenHeight)

                if (matchingDevice) {
                    val currentLayout = App.instance.getSetting(App.instance.songLayoutName)
                    cell = ListItem("setDefault")
                    cell.itemType = ListItem.ItemType.cellButton
                    // Disabled when this layout is already the default, or when it isn't a saved
                    // record.
                    cell.buttonState = (if (itemId != currentLayout && existingItem) ListItem.ButtonState.plain else ListItem.ButtonState.disabled)
                    cell.label = context.getString(R.string.SET_AS_DEFAULT)
                    cell.onClick = (if (itemId != currentLayout && existingItem) SetDefaultCallback(this) else null)
                    cell.selectable = true
                    addCell(index, cell)
                } else {
                    cell = ListItem("copyForDevice")
                    cell.itemType = ListItem.ItemType.cellButton
                    cell.buttonState = (if (existingItem) ListItem.ButtonState.plain else ListItem.ButtonState.disabled)
                    cell.label = context.getString(R.string.COPY_FOR_THIS_DEVICE)
                    cell.onClick = (if (existingItem) CopyForDeviceCallback(this) else null)
                    cell.selectable = true
                    addCell(index, cell)
                    // Marks the layout as belonging to another size. resetEditor reads this flag
                    // to check for an existing same-named layout before saving a copy.
                    copyEnabled2 = false
                }
                addSection(SectionData(""))
            }
            var section: SectionData
            section = SectionData("toolbarButtons")
            section.title = context.getString(R.string.TOP_TOOLBAR_BUTTONS)
            addSection(section)
            // The stored list is comma-separated. Each switch below is on only when its token
            // appears in the list, and resetEditor rebuilds the list from the switches in the same
            // order.
            val buttons = TextHelper.split(App.instance.database.getRecordField(BandDataStore.TableName.layouts, itemId, "toolbarButtons"), ",")
            cell = ListItem("toolbarButtonsSetListNotes")
            cell.itemType = ListItem.ItemType.switchInput
            cell.label = context.getString(R.string.SET_LIST_NOTES)
            cell.value = (if (buttons.contains("setListNotes")) "1" else "0")
            addCell(index, cell)

            cell = ListItem("toolbarButtonsJumpToSection")
            cell.itemType = ListItem.ItemType.switchInput
            cell.label = context.getString(R.string.JUMP_TO_SECTION)
            cell.value = (if (buttons.contains("jumpToSection")) "1" else "0")
            addCell(index, cell)

            cell = ListItem("toolbarButtonsSwitchLayout")
            cell.itemType = ListItem.ItemType.switchInput
            cell.label = context.getString(R.string.SWITCH_LAYOUT)
            cell.value = (if (buttons.contains("switchLayout")) "1" else "0")
            addCell(index, cell)

            cell = ListItem("toolbarButtonsEditLayout")
            cell.itemType = ListItem.ItemType.switchInput
            cell.label = context.getString(R.string.EDIT_LAYOUT)
            cell.value = (if (buttons.contains("editLayout")) "1" else "0")
            addCell(index, cell)

            cell = ListItem("toolbarButtonsEditSong")
            cell.itemType = ListItem.ItemType.switchInput
            cell.label = context.getString(R.string.EDIT_SONG)
            cell.value = (if (buttons.contains("editSong")) "1" else "0")
            addCell(index, cell)

            cell = ListItem("toolbarButtonsQuickAdd")
            cell.itemType = ListItem.ItemType.switchInput
            cell.label = context.getString(R.string.BUTTON_QUICK_ADD)
            cell.value = (if (buttons.contains("quickAdd")) "1" else "0")
            addCell(index, cell)

            cell = ListItem("toolbarButtonsRandomSong")
            cell.itemType = ListItem.ItemType.switchInput
            cell.label = context.getString(R.string.BUTTON_RANDOM_SONG)
            cell.value = (if (buttons.contains("randomSong")) "1" else "0")
            addCell(index, cell)

            section = SectionData("actions")
            section.title = context.getString(R.string.LAYOUT_ACTIONS)
            addSection(section)

            cell = ListItem("toggleAutomation")
            cell.itemType = ListItem.ItemType.picker
            cell.label = context.getString(R.string.TOGGLE_AUTOMATION)
            cell.triggers = App.instance.database.getTableData(BandDataStore.TableName.layoutActionTriggers)
            cell.triggerFilter = "1,2,3,4"
            // Every action picker below follows this pattern. The value comes from actionCode, and
            // the filter lists the allowed codes in actionCode's numbering. For example, "3,4,6"
            // allows the two tap triggers and rightSwipeActions. Each id must also appear in
            // actionsForTrigger, or its choice is lost on save.
            cell.value = actionCode("toggleAutomation")
            cell.selectable = true
            addCell(index, cell)

            cell = ListItem("toggleAutoScroll")
            cell.itemType = ListItem.ItemType.picker
            cell.label = context.getString(R.string.TOGGLE_AUTO_SCROLL)
            cell.triggers = App.instance.database.getTableData(BandDataStore.TableName.layoutActionTriggers)
            cell.triggerFilter = "1,2,3,4"
            cell.value = actionCode("toggleAutoScroll")
            cell.selectable = true
            addCell(index, cell)

            cell = ListItem("sendMidi")
            cell.itemType = ListItem.ItemType.picker
            cell.label = context.getString(R.string.SEND_MIDI)
            cell.triggers = App.instance.database.getTableData(BandDataStore.TableName.layoutActionTriggers)
            cell.triggerFilter = "1,2,3,4"
            cell.value = actionCode("sendMidi")
            cell.selectable = true
            addCell(index, cell)

            cell = ListItem("sendLayoutMidi")
            cell.itemType = ListItem.ItemType.picker
            cell.label = context.getString(R.string.SEND_LAYOUT_MIDI)
            cell.triggers = App.instance.database.getTableData(BandDataStore.TableName.layoutActionTriggers)
            cell.triggerFilter = "1,2,3,4,7"
            cell.value = actionCode("sendLayoutMidi")
            cell.selectable = true
            addCell(index, cell)

            cell = ListItem("previousMidiPreset")
            cell.itemType = ListItem.ItemType.picker
            cell.label = context.getString(R.string.PREVIOUS_MIDI_PRESET)
            cell.triggers = App.instance.database.getTableData(BandDataStore.TableName.layoutActionTriggers)
            cell.triggerFilter = "3,4,6"
            cell.value = actionCode("previousMidiPreset")
            cell.selectable = true
            addCell(index, cell)

            cell = ListItem("nextMidiPreset")
            cell.itemType = ListItem.ItemType.picker
            cell.label = context.getString(R.string.NEXT_MIDI_PRESET)
            cell.triggers = App.instance.database.getTableData(BandDataStore.TableName.layoutActionTriggers)
            cell.triggerFilter = "3,4,5"
            cell.value = actionCode("nextMidiPreset")
            cell.selectable = true
            addCell(index, cell)

            // The string resource contains a " %1$d" placeholder. It is cut out here so the label
            // shows no number.
            var toggleRecording = context.getString(R.string.TOGGLE_RECORDING)
            toggleRecording = toggleRecording.replace(" %1\$d", " ")

            cell = ListItem("toggleRecording")
            cell.itemType = ListItem.ItemType.picker
            cell.label = toggleRecording
            cell.triggers = App.instance.database.getTableData(BandDataStore.TableName.layoutActionTriggers)
            cell.triggerFilter = "1,2,3,4"
            cell.value = actionCode("toggleRecording")
            cell.selectable = true
            addCell(index, cell)

            cell = ListItem("startRecording")
            cell.itemType = ListItem.ItemType.picker
            cell.label = context.getString(R.string.START_RECORDING)
            cell.triggers = App.instance.database.getTableData(BandDataStore.TableName.layoutActionTriggers)
            cell.triggerFilter = "1,2,3,4"
            cell.value = actionCode("startRecording")
            cell.selectable = true
            addCell(index, cell)

            cell = ListItem("previousRecording")
            cell.itemType = ListItem.ItemType.picker
            cell.label = context.getString(R.string.PREVIOUS_RECORDING)
            cell.triggers = App.instance.database.getTableData(BandDataStore.TableName.layoutActionTriggers)
            cell.triggerFilter = "3,4,6"
            cell.value = actionCode("previousRecording")
            cell.selectable = true
            addCell(index, cell)

            cell = ListItem("nextRecording")
            cell.itemType = ListItem.ItemType.picker
            cell.label = context.getString(R.string.NEXT_RECORDING)
            cell.triggers = App.instance.database.getTableData(BandDataStore.TableName.layoutActionTriggers)
            cell.triggerFilter = "3,4,5"
            cell.value = actionCode("nextRecording")
            cell.selectable = true
            addCell(index, cell)

            cell = ListItem("stopRecording")
            cell.itemType = ListItem.ItemType.picker
            cell.label = context.getString(R.string.STOP_RECORDING)
            cell.triggers = App.instance.database.getTableData(BandDataStore.TableName.layoutActionTriggers)
            cell.triggerFilter = "2,3,4"
            cell.value = actionCode("stopRecording")
            cell.selectable = true
            addCell(index, cell)

            cell = ListItem("toggleVideo")
            cell.itemType = ListItem.ItemType.picker
            cell.label = context.getString(R.string.TOGGLE_VIDEO)
            cell.triggers = App.instance.database.getTableData(BandDataStore.TableName.layoutActionTriggers)
            cell.triggerFilter = "1,2,3,4"
            cell.value = actionCode("toggleVideo")
            cell.selectable = true
            addCell(index, cell)

            cell = ListItem("toggleTempo")
            cell.itemType = ListItem.ItemType.picker
            cell.label = context.getString(R.string.TOGGLE_TEMPO)
            cell.triggers = App.instance.database.getTableData(BandDataStore.TableName.layoutActionTriggers)
            cell.triggerFilter = "1,2,3,4"
            cell.value = actionCode("toggleTempo")
            cell.selectable = true
            addCell(index, cell)

            cell = ListItem("startTempo")
            cell.itemType = ListItem.ItemType.picker
            cell.label = context.getString(R.string.START_TEMPO)
            cell.triggers = App.instance.database.getTableData(BandDataStore.TableName.layoutActionTriggers)
            cell.triggerFilter = "1,2,3,4"
            cell.value = actionCode("startTempo")
            cell.selectable = true
            addCell(index, cell)

            cell = ListItem("stopTempo")
            cell.itemType = ListItem.ItemType.picker
            cell.label = context.getString(R.string.STOP_TEMPO)
            cell.triggers = App.instance.database.getTableData(BandDataStore.TableName.layoutActionTriggers)
            cell.triggerFilter = "2,3,4,7"
            cell.value = actionCode("stopTempo")
            cell.selectable = true
            addCell(index, cell)

            cell = ListItem("playPitch")
            cell.itemType = ListItem.ItemType.picker
            cell.label = context.getString(R.string.PLAY_PITCH)
            cell.triggers = App.instance.database.getTableData(BandDataStore.TableName.layoutActionTriggers)
            cell.triggerFilter = "1,2,3,4"
            cell.value = actionCode("playPitch")
            cell.selectable = true
            addCell(index, cell)

            cell = ListItem("speakText")
            cell.itemType = ListItem.ItemType.picker
            cell.label = context.getString(R.string.SPEAK_TEXT)
            cell.triggers = App.instance.database.getTableData(BandDataStore.TableName.layoutActionTriggers)
            cell.triggerFilter = "1,2,3,4"
            cell.value = actionCode("speakText")
            cell.selectable = true
            addCell(index, cell)

            cell = ListItem("speakTextField")
            cell.itemType = ListItem.ItemType.picker
            cell.label = "..." + context.getString(R.string.FROM_FIELD)
            // Unlike the other pickers, this one chooses from the field map built in onCreate
            // rather than from the trigger table. resetEditor saves the chosen key through
            // findKeyForName.
            cell.triggers = sections
            cell.value = App.instance.database.getRecordField(BandDataStore.TableName.layouts, itemId, "speakTextField")
            cell.selectable = true
            addCell(index, cell)

            cell = ListItem("toggleChords")
            cell.itemType = ListItem.ItemType.picker
            cell.label = context.getString(R.string.TOGGLE_CHORDS_FIELD)
            cell.triggers = App.instance.database.getTableData(BandDataStore.TableName.layoutActionTriggers)
            cell.triggerFilter = "3,4"
            cell.value = actionCode("toggleChords")
            cell.selectable = true
            addCell(index, cell)

            cell = ListItem("showChords")
            cell.itemType = ListItem.ItemType.picker
            cell.label = context.getString(R.string.SHOW_CHORDS_FIELD)
            cell.triggers = App.instance.database.getTableData(BandDataStore.TableName.layoutActionTriggers)
            cell.triggerFilter = "1"
            cell.value = actionCode("showChords")
            cell.selectable = true
            addCell(index, cell)

            cell = ListItem("hideChords")
            cell.itemType = ListItem.ItemType.picker
            cell.label = context.getString(R.string.HIDE_CHORDS_FIELD)
            cell.triggers = App.instance.database.getTableData(BandDataStore.TableName.layoutActionTriggers)
            cell.triggerFilter = "1,2"
            cell.value = actionCode("hideChords")
            cell.selectable = true
            addCell(index, cell)

            cell = ListItem("previousDocument")
            cell.itemType = ListItem.ItemType.picker
            cell.label = context.getString(R.string.PREVIOUS_DOCUMENT)
            cell.triggers = App.instance.database.getTableData(BandDataStore.TableName.layoutActionTriggers)
            cell.triggerFilter = "3,4,6"
            cell.value = actionCode("previousDocument")
            cell.selectable = true
            addCell(index, cell)

            cell = ListItem("nextDocument")
            cell.itemType = ListItem.ItemType.picker
            cell.label = context.getString(R.string.NEXT_DOCUMENT)
            cell.triggers = App.instance.database.getTableData(BandDataStore.TableName.layoutActionTriggers)
            cell.triggerFilter = "3,4,5"
            cell.value = actionCode("nextDocument")
            cell.selectable = true
            addCell(index, cell)

            cell = ListItem("toggleFullscreen")
            cell.itemType = ListItem.ItemType.picker
            cell.label = context.getString(R.string.TOGGLE_DOCUMENT_FULLSCREEN)
            cell.triggers = App.instance.database.getTableData(BandDataStore.TableName.layoutActionTriggers)
            cell.triggerFilter = "1,2,3,4"
            cell.selectable = true
            cell.value = actionCode("toggleFullscreen")
            cell.locked = true
            addCell(index, cell)

            cell = ListItem("openFullscreen")
            cell.itemType = ListItem.ItemType.picker
            cell.label = context.getString(R.string.OPEN_DOCUMENT_FULLSCREEN)
            cell.triggers = App.instance.database.getTableData(BandDataStore.TableName.layoutActionTriggers)
            cell.triggerFilter = "1,2,3,4"
            cell.value = actionCode("openFullscreen")
            cell.selectable = true
            cell.locked = true
            addCell(index, cell)

            cell = ListItem("closeFullscreen")
            cell.itemType = ListItem.ItemType.picker
            cell.label = context.getString(R.string.CLOSE_DOCUMENT_FULLSCREEN)
            cell.triggers = App.instance.database.getTableData(BandDataStore.TableName.layoutActionTriggers)
            cell.triggerFilter = "3,4,7"
            cell.value = actionCode("closeFullscreen")
            cell.selectable = true
            cell.locked = true
            addCell(index, cell)

            cell = ListItem("toggleDocument")
            cell.itemType = ListItem.ItemType.picker
            cell.label = context.getString(R.string.TOGGLE_DOCUMENT)
            cell.triggers = App.instance.database.getTableData(BandDataStore.TableName.layoutActionTriggers)
            cell.triggerFilter = "1,2,3,4"
            cell.value = actionCode("toggleDocument")
            cell.selectable = true
            addCell(index, cell)

            cell = ListItem("openDocument")
            cell.itemType = ListItem.ItemType.picker
            cell.label = context.getString(R.string.OPEN_DOCUMENT)
            cell.triggers = App.instance.database.getTableData(BandDataStore.TableName.layoutActionTriggers)
            cell.triggerFilter = "1,2,3,4"
            cell.value = actionCode("openDocument")
            cell.selectable = true
            addCell(index, cell)

            cell = ListItem("closeDocument")
            cell.itemType = ListItem.ItemType.picker
            cell.label = context.getString(R.string.CLOSE_DOCUMENT)
            cell.triggers = App.instance.database.getTableData(BandDataStore.TableName.layoutActionTriggers)
            cell.triggerFilter = "1,2,3,4,7"
            cell.value = actionCode("closeDocument")
            cell.selectable = true
            addCell(index, cell)

            cell = ListItem("toggleSongList")
            cell.itemType = ListItem.ItemType.picker
            cell.label = context.getString(R.string.TOGGLE_SONG_LIST)
            cell.triggers = App.instance.database.getTableData(BandDataStore.TableName.layoutActionTriggers)
            cell.triggerFilter = "1,2,3,4"
            cell.value = actionCode("toggleSongList")
            cell.selectable = true
            addCell(index, cell)

            cell = ListItem("openSongList")
            cell.itemType = ListItem.ItemType.picker
            cell.label = context.getString(R.string.OPEN_SONG_LIST)
            cell.triggers = App.instance.database.getTableData(BandDataStore.TableName.layoutActionTriggers)
            cell.triggerFilter = "3,4,7"
            cell.value = actionCode("openSongList")
            cell.selectable = true
            addCell(index, cell)

            cell = ListItem("closeSongList")
            cell.itemType = ListItem.ItemType.picker
            cell.label = context.getString(R.string.CLOSE_SONG_LIST)
            cell.triggers = App.instance.database.getTableData(BandDataStore.TableName.layoutActionTriggers)
            cell.triggerFilter = "1,2,3,4"
            cell.value = actionCode("closeSongList")
            cell.selectable = true
            addCell(index, cell)

            cell = ListItem("previousLayout")
            cell.itemType = ListItem.ItemType.picker
            cell.label = context.getString(R.string.PREVIOUS_LAYOUT)
            cell.triggers = App.instance.database.getTableData(BandDataStore.TableName.layoutActionTriggers)
            cell.triggerFilter = "3,4,6"
            cell.value = actionCode("previousLayout")
            cell.selectable = true
            addCell(index, cell)

            cell = ListItem("nextLayout")
            cell.itemType = ListItem.ItemType.picker
            cell.label = context.getString(R.string.NEXT_LAYOUT)
            cell.triggers = App.instance.database.getTableData(BandDataStore.TableName.layoutActionTriggers)
            cell.triggerFilter = "3,4,5"
            cell.value = actionCode("nextLayout")
            cell.selectable = true
            addCell(index, cell)

            cell = ListItem("previousSong")
            cell.itemType = ListItem.ItemType.picker
            cell.label = context.getString(R.string.PREVIOUS_SONG)
            cell.triggers = App.instance.database.getTableData(BandDataStore.TableName.layoutActionTriggers)
            cell.triggerFilter = "3,4,6"
            cell.value = actionCode("previousSong")
            cell.selectable = true
            addCell(index, cell)

            cell = ListItem("nextSong")
            cell.itemType = ListItem.ItemType.picker
            cell.label = context.getString(R.string.NEXT_SONG)
            cell.triggers = App.instance.database.getTableData(BandDataStore.TableName.layoutActionTriggers)
            cell.triggerFilter = "3,4,5,7"
            cell.value = actionCode("nextSong")
            cell.selectable = true
            addCell(index, cell)

            cell = ListItem("ignoreTimeBetweenSongs")
            cell.itemType = ListItem.ItemType.switchInput
            cell.label = context.getString(R.string.IGNORE_TIME_BETWEEN_SONGS)
            cell.value = App.instance.database.getRecordField(BandDataStore.TableName.layouts, itemId, "ignoreTimeBetweenSongs")
            addCell(index, cell)

            cell = ListItem("reselectCurrentSong")
            cell.itemType = ListItem.ItemType.picker
            cell.label = context.getString(R.string.RESELECT_CURRENT_SONG)
            cell.triggers = App.instance.database.getTableData(BandDataStore.TableName.layoutActionTriggers)
            cell.triggerFilter = "3,4,5,6"
            cell.value = actionCode("reselectCurrentSong")
            cell.selectable = true
            addCell(index, cell)

            section = SectionData("midiPresets")
            section.title = context.getString(TextHelper.localizeHeading(activity, R.string.MIDI_PRESETS))
            addSection(section)

            // Rebuilds one row per stored preset id, with row ids "midiPreset_<position>". Each
            // label is read from the midiPresets table.
            var index1 = midiPresets.size - 1
            var i = 0
            while (i <= index1) {
                val itemId: String = "midiPreset_$i"
                val label: String = App.instance.database.getRecordField(BandDataStore.TableName.midiPresets, midiPresets[i], "name")
                val addedUser: String = App.instance.database.getRecordField(BandDataStore.TableName.midiPresets, midiPresets[i], "addedUser")
                // Editing is allowed when the editAccess setting is "all", or when it is
                // "addedOnly" and this preset's addedUser is the selected user. Any other setting
                // blocks editing, deleting and removing for the row, but the row can still be
                // moved.
                val canEdit: Boolean = !(TextHelper.parseLeadingInt(App.instance.getSetting("editAccess")) != EditAccess.all.ordinal && (TextHelper.parseLeadingInt(App.instance.getSetting("editAccess")) != EditAccess.addedOnly.ordinal || addedUser != App.instance.selectedUser))
                cell = ListItem(itemId)
                cell.itemType = ListItem.ItemType.plain
                cell.label = label
                cell.canMove = true
                cell.canEdit = canEdit
                cell.canDelete = canEdit
                cell.canRemove = canEdit
                addCell(index, cell)
                i++
            }

            // The trailing add row always comes after the preset rows. This keeps row numbers
            // equal to midiPresets indexes.
            cell = ListItem("add_midi_preset")
            cell.itemType = ListItem.ItemType.plain
            cell.label = context.getString(R.string.ADD_MIDI_PRESETS)
            cell.canAdd = true
            addCell(index, cell)
        }
    }

    /**
     * Captures the record's items, toolbar items and size for the copy that resetEditor will
     * write, then asks whether to copy within this account or to another one. The answer returns
     * under the copy request code.
     */
    override fun onCopyClicked() {
        itemsJson = App.instance.database.getRecordField(BandDataStore.TableName.layouts, itemId, "items")
        toolbarItemsJson = App.instance.database.getRecordField(BandDataStore.TableName.layouts, itemId, "toolbarItems")
        layoutWidth = App.instance.database.getRecordField(BandDataStore.TableName.layouts, itemId, "width")
        layoutHeight = App.instance.database.getRecordField(BandDataStore.TableName.layouts, itemId, "height")

        // Scaling uses a single ratio for both axes. The available height is the window height
        // minus the unexplained constant 25 dp, the toolbar height and the difference between the
        // window and screen heights.
        if (scaleToScreen) {
            val rect1 = ViewUtils.getWindowRect(activity)
            val rect2 = ViewUtils.getScreenRect(activity)
            val w1: Double = ViewUtils.intPxToDpDouble(context, rect1.width())
            val h1: Double = ViewUtils.intPxToDpDouble(context, rect1.height())
            val topBar = h1 - ViewUtils.intPxToDpDouble(context, rect2.height())
            val statusBarHeight = (h1 - 25.0 - ViewUtils.doublePxToDpExact(context, (App.instance.mainView.currentFragment?.activity?.toolbarHeight?.toDouble()
                    ?: 0.0)) - topBar).roundToInt()

            val sourceWidth = TextHelper.parseLeadingDouble(layoutWidth)
            val usableHeight = TextHelper.parseLeadingDouble(App.instance.database.getRecordField(BandDataStore.TableName.layouts, itemId, "usableHeight"))
            // Layouts with a stored usableHeight are scaled against it. Otherwise their full
            // stored height is used.
            val sourceHeight = (if (usableHeight == 0.0) TextHelper.parseLeadingDouble(layoutHeight) else usableHeight)
            // scale by whichever dimension fits the screen first
            val ratio = (w1 / sourceWidth).coerceAtMost(statusBarHeight.toDouble() / sourceHeight)
            var itemsArray: ArrayList<String> = ArrayList()

            if (itemsJson != "") {
                try{
                    itemsArray = ObjectMapper().readValue(itemsJson, object : TypeReference<ArrayList<String>>() {})
                }
                catch (e: Exception){
                    Log.e("loadLayout", "error unserializing data: $e")
                    e.printStackTrace()
                }
            }
            var i = 0
            val j = itemsArray.size - 1
            while (i <= j) {
                // Each item is a comma list whose fields 1 to 4 are numbers, and the code expects
                // at least five fields. With ratio 0.5, "songList,160,300,320,600" becomes
                // "songList,80.00,150.00,160.00,300.00".
                var itemArray = TextHelper.split(itemsArray[i], ",")
                var fieldIndex = 1
                while (fieldIndex <= 4) {
                    val n = TextHelper.parseLeadingDouble(itemArray[fieldIndex]) * ratio
                    // Locale.US forces a decimal point. A locale with a decimal comma would add
                    // extra fields to the comma-separated item.
                    itemArray[fieldIndex] = String.format(Locale.US, "%.2f", n)
                    fieldIndex++
                }
                itemsArray[i] = TextHelper.join2(itemArray, ",")
                i++
            }
            try{
                itemsJson = ObjectMapper().writeValueAsString(itemsArray)
            }
            catch (e: Exception){
                Log.e("saveLayout", "error serializing data: $e")
                e.printStackTrace()
            }
        }
        val inputDialog = InputDialogFragment()
        val args = Bundle()
        args.putString("title", context.getString(R.string.COPY_LAYOUT))
        args.putString("message", "")
        args.putString("button1Text", context.getString(R.string.BUTTON_COPY_THIS_ACCOUNT))
        args.putString("button2Text", context.getString(R.string.BUTTON_COPY_OTHER_ACCOUNT))
        args.putString("button3Text", context.getString(R.string.BUTTON_CANCEL))
        inputDialog.arguments = args
        inputDialog.setTargetFragment(this, ViewUtils.toUnsignedShort(R.id.copy))
        inputDialog.show(fragmentManager, "copy")
    }

    /**
     * Saves the editor's contents. It returns true when there was nothing to save or the save
     * finished. It returns false when a dialog was shown instead: a validation message, or a
     * replace confirmation whose answer calls this method again. Copies and imports clear itemId,
     * so a new record is written rather than the source being overwritten.
     */
    override fun resetEditor(): Boolean{
        if (!saveNeeded)
            return true

        // The name is required in every case. The projects check below is skipped for imports,
        // because an import assigns all active projects itself.
        if (getEditText("name").isEmpty()) {
            val inputDialog = InputDialogFragment()
            val args = Bundle()
            args.putString("title", "")
            args.putString("message", String.format(context.getString(R.string.VALIDATE_NAME), TextHelper.toLowerCaseLocale(context.getString(R.string.LAYOUT))))
            args.putString("button1Text", context.getString(R.string.BUTTON_OK))
            inputDialog.arguments = args
            inputDialog.setTargetFragment(this, 0)
            inputDialog.show(fragmentManager, "validateName")
            return false
        }
        if (pendingAccount == null) {
            if (TextHelper.isNullOrEmpty(selectedProjects)) {
                val inputDialog = InputDialogFragment()
                val args = Bundle()
                args.putString("title", "")
                args.putString("message", String.format(context.getString(R.string.VALIDATE_PROJECTS), TextHelper.toLowerCaseLocale(context.getString(R.string.LAYOUT))))
                args.putString("button1Text", context.getString(R.string.BUTTON_OK))
                inputDialog.arguments = args
                inputDialog.setTargetFragment(this, 0)
                inputDialog.show(fragmentManager, "validateProjects")
                return false
            }
        }

        // Clearing itemId keeps the source layout from being overwritten. The first writeField
        // below returns the id that every later write uses.
        if (newCopy || pendingAccount != null)
            itemId = ""

        // A confirmed replace from an earlier run. An empty users field means everyone in the
        // layout's projects, so the list is expanded from active users first.
        if (pendingReplaceId != "") {
            val users = App.instance.database.getRecordField(BandDataStore.TableName.layouts, pendingReplaceId, "users")
            val userArray = TextHelper.split(if (users == "") TextHelper.join2(App.instance.findActiveUsers(App.instance.database.getRecordField(BandDataStore.TableName.layouts, pendingReplaceId, "projects")), ",") else users, ",")
            // If others share the old layout, only the selected user is taken off it. For example,
            // users "a,b" with "a" selected becomes "b". A layout used by one person or fewer is
            // removed outright.
            if (userArray.size > 1) {
                userArray.remove(App.instance.selectedUser)
                App.instance.database.writeField(BandDataStore.TableName.layouts, pendingReplaceId, "users", TextHelper.join2(userArray, ","))
                val inputDialog = InputDialogFragment()
                val args = Bundle()
                args.putString("title", "")
                args.putString("message", context.getString(R.string.CONFIRM_LAYOUT_REPLACE_PARTIAL))
                args.putString("button1Text", context.getString(R.string.BUTTON_OK))
                inputDialog.arguments = args
                inputDialog.setTargetFragment(this, 0)
                inputDialog.show(fragmentManager, "confirmReplacePartial")
            }
            else
                App.instance.database.removeRecord(BandDataStore.TableName.layouts, pendingReplaceId)

            pendingReplaceId = ""
        }

        if (newCopy || pendingAccount != null) {
            // Runs only for a layout from another size. It finds a layout in the selected project
            // that the selected user can see and that has the same name and the current window
            // size. Because a replaced record has been removed or detached from the user by the
            // time this runs again, the second pass after confirmation finds no match and goes on
            // to save.
            if (!copyEnabled2) {
                val rect = ViewUtils.getWindowRect(activity)
                val width = ViewUtils.dpToPx(context, rect.width())
                val height = ViewUtils.dpToPx(context, rect.height())
                val name = getEditText("name")
                var id: String = ""
                for (idKey in App.instance.database.getTableData(BandDataStore.TableName.layouts).keys) {
                    val values = App.instance.database.getRecord(BandDataStore.TableName.layouts, idKey)
                    if (values != null && (values["name"] == name) && (TextHelper.parseLeadingInt(values["width"]) == width) && (TextHelper.parseLeadingInt(values["height"]) == height)) {
                        val projects = TextHelper.split(values["projects"], ",")
                        if (projects.contains(App.instance.selectedProject) && (values["users"] == "" || TextHelper.split(values["users"], ",").contains(App.instance.selectedUser))) {
                            id = idKey
                            break
                        }
                    }
                }

                if (id != "") {
                    val inputDialog = InputDialogFragment()
                    val args = Bundle()
                    args.putString("title", context.getString(R.string.CONFIRM_LAYOUT_REPLACE_TITLE))
                    args.putString("message", String.format(context.getString(R.string.CONFIRM_LAYOUT_REPLACE), name))
                    args.putString("button1Text", context.getString(R.string.CONFIRM_FILE_REPLACE_YES))
                    args.putString("button2Text", context.getString(R.string.BUTTON_RENAME))
                    inputDialog.arguments = args
                    inputDialog.setTargetFragment(this, ViewUtils.toUnsignedShort(R.id.confirmReplace))
                    inputDialog.show(fragmentManager, "confirmReplace")
                    // Stored so that, when the user confirms and onActivityResult calls
                    // resetEditor again, the steps above deal with the old record before the new
                    // one is saved.
                    pendingReplaceId = id

                    reselectRecord(itemId ?: "", "LayoutList")
                    return false
                }
            }
        }

        // The first write fixes itemId for all later writes in this method.
        itemId = App.instance.database.writeField(BandDataStore.TableName.layouts, itemId, "name", getEditText("name"))
        App.instance.database.writeField(BandDataStore.TableName.layouts, itemId, "sortOrder", getNumericValue("sortOrder"))
        App.instance.database.writeField(BandDataStore.TableName.layouts, itemId, "scalable", getSwitchString("scalable"))

        // Imports are attached to every active project in the target account. Otherwise the user's
        // selected projects are stored.
        if (pendingAccount != null)
            App.instance.database.writeField(BandDataStore.TableName.layouts, itemId, "projects", TextHelper.join2(ArrayList(App.instance.database.filterRowsByField(BandDataStore.TableName.projects, "active", "1").keys), ","))
        else
            App.instance.database.writeField(BandDataStore.TableName.layouts, itemId, "projects", selectedProjects)
        val projects = App.instance.findActiveUsers(selectedProjects)
        // Stores "" (meaning all users) when the selection covers at least as many users as the
        // projects have active users. For example, 3 of 3 selected stores "", while 2 of 3 stores
        // the list.
        App.instance.database.writeField(BandDataStore.TableName.layouts, itemId, "users", (if (TextHelper.split(selectedUsers, ",").size >= projects.size) "" else selectedUsers))

        // Imports keep whatever preset list the copied record already carries, instead of this
        // editor's list.
        if (pendingAccount == null)
            App.instance.database.writeField(BandDataStore.TableName.layouts, itemId, "midiPresets", TextHelper.join2(midiPresets, ","))

        App.instance.database.writeField(BandDataStore.TableName.layouts, itemId, "active", getSwitchString("active"))

        if (newItem || newCopy) {
            App.instance.database.writeField(BandDataStore.TableName.layouts, itemId, "addedUser", App.instance.selectedUser)
        }

        // Toolbar, trigger and speak settings exist as cells only on a saved layout's editor. A
        // new layout gets its defaults further down instead.
        if (!newItem) {
            val toolbarButtons = ArrayList<String>()
            if (isSwitchChecked("toolbarButtonsSetListNotes"))
                toolbarButtons.add("setListNotes")
            if (isSwitchChecked("toolbarButtonsJumpToSection"))
                toolbarButtons.add("jumpToSection")
            if (isSwitchChecked("toolbarButtonsSwitchLayout"))
                toolbarButtons.add("switchLayout")
            if (isSwitchChecked("toolbarButtonsEditLayout"))
                toolbarButtons.add("editLayout")
            if (isSwitchChecked("toolbarButtonsEditSong"))
                toolbarButtons.add("editSong")
            if (isSwitchChecked("toolbarButtonsQuickAdd"))
                toolbarButtons.add("quickAdd")
            if (isSwitchChecked("toolbarButtonsRandomSong"))
                toolbarButtons.add("randomSong")

            App.instance.database.writeField(BandDataStore.TableName.layouts, itemId, "toolbarButtons", TextHelper.join2(toolbarButtons, ","))

            // Inverse of actionCode. Each trigger field gets the comma list of actions whose
            // picker is set to that trigger's code.
            App.instance.database.writeField(BandDataStore.TableName.layouts, itemId, "songSelectionActions", actionsForTrigger("1"))
            App.instance.database.writeField(BandDataStore.TableName.layouts, itemId, "songSecondSelectionActions", actionsForTrigger("2"))
            App.instance.database.writeField(BandDataStore.TableName.layouts, itemId, "twoFingeredTapActions", actionsForTrigger("3"))
            App.instance.database.writeField(BandDataStore.TableName.layouts, itemId, "threeFingeredTapActions", actionsForTrigger("4"))
            App.instance.database.writeField(BandDataStore.TableName.layouts, itemId, "leftSwipeActions", actionsForTrigger("5"))
            App.instance.database.writeField(BandDataStore.TableName.layouts, itemId, "rightSwipeActions", actionsForTrigger("6"))
            App.instance.database.writeField(BandDataStore.TableName.layouts, itemId, "songCompletionActions", actionsForTrigger("7"))
            App.instance.database.writeField(BandDataStore.TableName.layouts, itemId, "ignoreTimeBetweenSongs", getSwitchString("ignoreTimeBetweenSongs"))

            App.instance.database.writeField(BandDataStore.TableName.layouts, itemId, "speakTextField", findKeyForName("speakTextField"))
        }

        // New records and copies take the current window size in rounded dp and this device's
        // model. Imports keep the source's width and height.
        if (newItem || newCopy || pendingAccount != null) {
            val rect = ViewUtils.getWindowRect(activity)

            val screenWidth = ViewUtils.intPxToDpDouble(context, rect.width())
            val screenHeight = ViewUtils.intPxToDpDouble(context, rect.height())

            if (pendingAccount != null) {
                App.instance.database.writeField(BandDataStore.TableName.layouts, itemId, "width", layoutWidth)
                App.instance.database.writeField(BandDataStore.TableName.layouts, itemId, "height", layoutHeight)
            }
            else {
                App.instance.database.writeField(BandDataStore.TableName.layouts, itemId, "width", screenWidth.roundToInt().toString())
                App.instance.database.writeField(BandDataStore.TableName.layouts, itemId, "height", screenHeight.roundToInt().toString())
            }

            App.instance.database.writeField(BandDataStore.TableName.layouts, itemId, "source", Build.MODEL)
            App.instance.database.writeField(BandDataStore.TableName.layouts, itemId, "added", FormatHelper.formatDate(Date(), true))
        }

        // usableHeight is filled in once, and only when the stored height equals the current
        // window height. The same formula as in onCopyClicked is used, so layouts from other sizes
        // keep 0.
        if (TextHelper.parseLeadingInt(App.instance.database.getRecordField(BandDataStore.TableName.layouts, itemId, "usableHeight")) == 0) {
            val rect1 = ViewUtils.getWindowRect(activity)
            val screenHeight = ViewUtils.intPxToDp(context, rect1.height())
            val recordHeight = TextHelper.parseLeadingInt(App.instance.database.getRecordField(BandDataStore.TableName.layouts, itemId, "height"))
            if (recordHeight == screenHeight) {
                val rect2 = ViewUtils.getScreenRect(activity)
                val screenHeight2: Double = ViewUtils.intPxToDpDouble(context, rect2.height())
                val topBar: Double = screenHeight.toDouble() - screenHeight2
                val statusBarHeight = (screenHeight.toDouble() - 25.0 - ViewUtils.doublePxToDpExact(context, (App.instance.mainView.currentFragment?.activity?.toolbarHeight?.toDouble() ?: 0.0)) - topBar).roundToInt()
                App.instance.database.writeField(BandDataStore.TableName.layouts, itemId, "usableHeight", statusBarHeight.toString())
            }
        }

        if (newItem) {
            val width = TextHelper.parseLeadingDouble(App.instance.database.getRecordField(BandDataStore.TableName.layouts, itemId, "width"))
            val height = TextHelper.parseLeadingDouble(App.instance.database.getRecordField(BandDataStore.TableName.layouts, itemId, "usableHeight"))
            // Default items for a new layout. For example, width 1000 and usableHeight 600 give
            // colWidth 320, docWidth 1000 − 320 − 96 = 584 and rowHeight 300. The list is placed
            // at x 160 and the viewer at 320 + 96 + 292 = 708.
            val colWidth = (if (width > height) 320.0 else 280.0)
            val docWidth = width - colWidth - 96.0
            val rowHeight = height / 2
            // item positions are stored as center coordinates
            val topCell = String.format(Locale.US, "songList,%.2f,%.2f,%.2f,%.2f,80,80,80,100,100,0,0,1,,key|timeSignature|tempo|duration", colWidth / 2, rowHeight, colWidth, height)
            val bottomCell = String.format(Locale.US, "documentViewer,%.2f,%.2f,%.2f,%.2f", colWidth + 96.0 + docWidth / 2, rowHeight, docWidth, height)
            App.instance.database.writeField(BandDataStore.TableName.layouts, itemId, "items", "[\"$topCell\",\"$bottomCell\"]")
            App.instance.database.writeField(BandDataStore.TableName.layouts, itemId, "toolbarItems", "")
            App.instance.database.writeField(BandDataStore.TableName.layouts, itemId, "toolbarButtons", "switchLayout,editLayout,editSong,quickAdd")
            App.instance.database.writeField(BandDataStore.TableName.layouts, itemId, "leftSwipeActions", "nextSong")
            App.instance.database.writeField(BandDataStore.TableName.layouts, itemId, "rightSwipeActions", "previousSong")
        }

        if (newCopy || pendingAccount != null) {
            // Only imports drop the custom_ entries. A copy within the same account keeps the
            // items exactly as onCopyClicked captured them.
            val items = if (pendingAccount != null) stripCustomItems(itemsJson) else itemsJson
            val toolbarItems = if (pendingAccount != null) stripCustomToolbarItems(toolbarItemsJson) else toolbarItemsJson
            App.instance.database.writeField(BandDataStore.TableName.layouts, itemId, "items", items)
            App.instance.database.writeField(BandDataStore.TableName.layouts, itemId, "toolbarItems", toolbarItems)
        }

        // Hands the saved id to the open layout page, if one exists, and tells it to refresh.
        if (newItem || newCopy) {
            val layoutFragment: LayoutEditFragment? = App.instance.findPage(activity, LayoutEditFragment::class.java) as LayoutEditFragment?
            layoutFragment?.layoutName = itemId
            layoutFragment?.completePicking()
        }

        // An account import deletes the saved account's file and switches back to that account,
        // instead of running the normal save and sync.
        if (pendingAccount != null) {
            val accountId = savedAccount
            if (accountId != null)
                App.instance.database.deleteFile(accountId)
            restoreAccount()
        }
        else
            App.instance.saveAndSync(true, true)

        // New items, copies and imports also re-run completePicking. saveNeeded is expected to be
        // cleared by super.resetEditor at this point, because completePicking returns at once
        // while it is set.
        if (newItem || newCopy || pendingAccount != null) {
            super.resetEditor()
            completePicking()
        }
        else {
            super.resetEditor()
        }
        return true
    }

    /**
     * Marks the editor as a new copy before reloading, so loadData shows the current window size
     * and this device's model, which are the values resetEditor will save for the copy.
     */
    fun copyRecord(table: BandDataStore.TableName, selectAccount: Boolean){
        newCopy = true
        reload(true, false)
        copyItem(table)
    }

    /**
     * The editor is reloaded before the base class loads the account.
     */
    override fun loadAccount(){
        reload(true, false)
        super.loadAccount()
    }

    /**
     * Permanently deletes layout
     */
    override fun deleteItem(){
        // A saved layout is removed and synced, then the screens above it are closed: one screen
        // in split view, two otherwise. An unsaved new item or copy only runs the base deletion.
        if (!newItem && !newCopy) {
            App.instance.database.removeRecord(BandDataStore.TableName.layouts, itemId)
            App.instance.saveAndSync(true, true)
            super.deleteItem()
            App.instance.popFragments(activity, (if (App.instance.mainView.isSplitView) 1 else 2), true)
            return
        }
        super.deleteItem()
    }

    /**
     * A confirmation is needed for saved layouts and for unsaved work. The answer returns under
     * the confirmDelete request code. A new, untouched item is discarded without asking.
     */
    override fun onDeleteClicked(){
        if (!newItem && !newCopy || saveNeeded) {
            val inputDialog = InputDialogFragment()
            val args = Bundle()
            args.putString("title", context.getString(R.string.DELETE_LAYOUT))
            args.putString("message", context.getString(R.string.CONFIRM_DELETE_LAYOUT))
            args.putString("button1Text", context.getString(R.string.BUTTON_DELETE))
            args.putString("button2Text", context.getString(R.string.BUTTON_CANCEL))
            inputDialog.arguments = args
            inputDialog.setTargetFragment(this, ViewUtils.toUnsignedShort(R.id.confirmDelete))
            inputDialog.show(fragmentManager, "confirmDelete")
        }
        else {
            super.deleteItem()
        }
    }

    /**
     * Emails the serialized layout as an attachment. It stops early if the storage permission is
     * still being requested or the record is missing.
     */
    override fun onEmailClicked(){
        if (!activity.requestPermissionIfNeeded(Manifest.permission.WRITE_EXTERNAL_STORAGE, ViewUtils.toUnsignedShort(R.id.permissionsWriteFiles)))
            return

        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "message/rfc822"

        val record = App.instance.database.getRecord(BandDataStore.TableName.layouts, itemId) ?: return

        var subject = String.format("%s %s", getEditText("name"), TextHelper.toLowerCaseLocale(context.getString(R.string.LAYOUT)))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        var body = String.format(context.getString(R.string.EMAIL_LAYOUT_TAGLINE), TextHelper.parseLeadingInt(record["width"]), TextHelper.parseLeadingInt(record["height"]))
        intent.putExtra(Intent.EXTRA_TEXT, body)

        val fileData = serializeLayout()
        // Slashes become "-" and question marks are dropped, so the name can be used as a file
        // name.
        val fileName = record["name"].replace("/", "-").replace("?", "")
        saveTempFile(fileData.toByteArray(Charsets.UTF_8), fileName, "layout.txt")

        // No attachment path means the temp file wasn't saved, so nothing is sent.
        val filePath = savedTempPath ?: return

        // The authority must match the FileProvider declared for this package with the ".provider"
        // suffix.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, App.instance.packageName + ".provider", File(filePath)))
        startActivity(Intent.createChooser(intent, null))
    }

    /**
     * Saves pending edits first, so that the exported record includes them. The file is then
     * written later, from onActivityResult, once a location has been chosen.
     */
    override fun onExportClicked() {
        resetEditor()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !TextHelper.isTruthy(App.instance.getSetting("useOldFilePicker"))) {
            var fileName = getEditText("name")
            // The characters / \ : | ? * < > are replaced with "_". For example, "Live/Set"
            // becomes "Live_Set.layout".
            val disallowedCharacters = ".*[\\/\\\\:\\|\\?\\*<>].*".toRegex()
            if (fileName.matches(disallowedCharacters))
                fileName = fileName.replace("[\\/\\\\:\\|\\?\\*<>]".toRegex(), "_")
            fileName += ".layout"

            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TITLE, fileName)
            startActivityForResult(intent, ViewUtils.toUnsignedShort(R.id.documentDirectoryPicker))
            // save happens in onActivityResult()
        } else {
            // Fallback for older Android versions or when the old picker is turned on: a directory
            // is chosen in the app's own browser, starting at the last export path.
            val fileBrowser = FileBrowserFragment()
            fileBrowser.windowTitle = R.string.SELECT_DIRECTORY
            fileBrowser.directoriesOnly = true
            fileBrowser.currentPath = App.instance.getSetting("exportPath")
            App.instance.openPopup(this, fileBrowser, R.id.popupSizeSmall, ViewUtils.toUnsignedShort(R.id.documentDirectoryPicker))
        }
    }

    /**
     * Shows "all" when the list covers at least as many users as the selected projects have active
     * users, matching the rule resetEditor uses to store "".
     */
    override fun formatUserNames(users: String): String{
        if (TextHelper.split(users, ",").size >= App.instance.findActiveUsers(selectedProjects).size)
            return context.getString(R.string.ALL)
        return super.formatUserNames(users)
    }

    override fun completePicking(){
        // Does nothing while edits are unsaved, so reloading can't discard them.
        if (saveNeeded) return
        super.completePicking()
        selectedProjects = App.instance.database.getRecordField(BandDataStore.TableName.layouts, itemId, "projects")
        selectedUsers = App.instance.database.getRecordField(BandDataStore.TableName.layouts, itemId, "users")
        // A new layout starts with the current project and user instead of the empty record's
        // values.
        if (newItem) {
            selectedProjects = App.instance.selectedProject
            selectedUsers = App.instance.selectedUser
        }
        // An empty stored user list means everyone, so it is expanded to the active users. This
        // keeps counts and display consistent.
        if (selectedUsers == "")
            selectedUsers = TextHelper.join2(App.instance.findActiveUsers(selectedProjects), ",")
        val tempMidiPresets = App.instance.database.getRecordField(BandDataStore.TableName.layouts, itemId, "midiPresets")
        // Loads the stored preset order before reload, because loadData builds the preset rows
        // from this list.
        midiPresets = TextHelper.split(tempMidiPresets, ",")
        setLoading(true)
        setShowShortcuts(true)
        reload(true)
        onPickerHidden()
    }

    override fun onFieldChanged(sender: Any){
        saveNeeded = true
        updateButtons()
    }

    /**
     * Dims the copy button when the stored size doesn't match the current window. The button's
     * alpha is not set back here.
     */
    override fun updateButtons(){
        super.updateButtons()

        val rect = ViewUtils.getWindowRect(activity)
        val width = ViewUtils.dpToPx(context, rect.width())
        val height = ViewUtils.dpToPx(context, rect.height())
        val originalWidth = TextHelper.parseLeadingInt(App.instance.database.getRecordField(BandDataStore.TableName.layouts, itemId, "width"))
        val originalHeight = TextHelper.parseLeadingInt(App.instance.database.getRecordField(BandDataStore.TableName.layouts, itemId, "height"))

        val isOrientationDifferent = (width != originalWidth || height != originalHeight)

        if (isOrientationDifferent) {
            val imageButton = this.copyButton
            imageButton?.alpha = 0.3F
        }
    }

    override fun onUsersPicked(usersPicked: ArrayList<String>){
        super.onUsersPicked(usersPicked)
        // empty string means all
        if (selectedUsers == ""){
            val projects = App.instance.findActiveUsers(selectedProjects)
            selectedUsers = TextHelper.join2(projects, ",")
            updateFieldValue("users", formatUserNames(selectedUsers))
        }
    }

    /**
     * Dispatches the answers to the dialogs and pickers opened by this editor, by request code. A
     * result code of 0 or an unknown code falls through to the base class.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        if (requestCode == ViewUtils.toUnsignedShort(R.id.midiPresetPicker) && resultCode == 1) {
            val result = resultData?.getStringArrayListExtra("itemsPicked")
            if (result != null) {
                addMidiPresets(result)
            }
        } else if (requestCode == ViewUtils.toUnsignedShort(R.id.copyForDevice)) {
            if (resultCode == 1) {
                scaleToScreen = true
                onCopyClicked()
            } else if (resultCode == 2) {
                scaleToScreen = false
                onCopyClicked()
            }
        } else if (requestCode == ViewUtils.toUnsignedShort(R.id.copy)) {
            if (resultCode == 1)
                copyRecord(BandDataStore.TableName.layouts, copyEnabled2)
            else if (resultCode == 2)
                showAccountPicker()
        } else if (requestCode == ViewUtils.toUnsignedShort(R.id.confirmReplace)) {
            if (resultCode == 1)
                resetEditor()
            else if (resultCode == 2) {
                pendingReplaceId = ""
                focusField("name")
            }
        } else if (requestCode == ViewUtils.toUnsignedShort(R.id.documentDirectoryPicker) && resultCode != 0) {
            // The same checks as in onExportClicked decide the form of the result: a document uri
            // from the system picker, or a directory path from the app's browser.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !TextHelper.isTruthy(App.instance.getSetting("useOldFilePicker"))) {
                val uri = resultData?.data
                if (uri != null)
                    saveExport(null, uri)
            }
            else {
                val directoryPicked = resultData?.getStringExtra("directoryPicked")
                if (directoryPicked != null)
                    saveExport(directoryPicked, null)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, resultData)
        }
    }

    /**
     * Converts the layout record to JSON for export and email. The record is tagged with this
     * account's id, and the id, project, user, order, scalable, added and active fields are
     * removed. It returns "" if the record is missing or can't be serialized.
     */
    fun serializeLayout(): String{
        var fileData = ""
        val record = App.instance.database.getRecord(BandDataStore.TableName.layouts, itemId) ?: return ""

        record["account"] = App.instance.accountId
        record.remove("ID")
        record.remove("projects")
        record.remove("users")
        record.remove("sortOrder")
        record.remove("scalable")
        record.remove("added")
        record.remove("active")

        try {
            fileData = ObjectMapper().writeValueAsString(record)
        } catch (e: Exception) {
            Log.e("Database", "error serializing layout: $e")
            e.printStackTrace()
        }

        return fileData
    }

    /**
     * Asks whether a copy for this device should be scaled to the screen or keep its original
     * size. The answer returns under the copyForDevice request code.
     */
    fun showScaleOptions(cellId: String){
        val inputDialog = InputDialogFragment()
        val args = Bundle()
        args.putString("title", context.getString(R.string.LAYOUT_SCALE_OPTIONS))
        args.putString("message", "")
        args.putString("button1Text", context.getString(R.string.LAYOUT_SCALE_TO_SCREEN))
        args.putString("button2Text", context.getString(R.string.LAYOUT_KEEP_ORIGINAL_SIZE))
        args.putString("button3Text", context.getString(R.string.BUTTON_CANCEL))
        inputDialog.arguments = args
        inputDialog.setTargetFragment(this, ViewUtils.toUnsignedShort(R.id.copyForDevice))
        inputDialog.show(fragmentManager, "copy")
    }

    /**
     * Writes the serialized layout either to a file in a chosen directory, which is also
     * remembered as the next export path, or to a document uri. A confirmation toast follows
     * unless the file write throws.
     */
    fun saveExport(directory: String?, uri: Uri?) {
        val data = serializeLayout()
        if (directory != null) {
            App.instance.putSetting("exportPath", directory)
            App.instance.commitEdits()

            val name = getEditText("name")
            val disallowedCharacters = ".*[\\/\\\\:\\|\\?\\*<>].*".toRegex()
            val fileName = if (name.matches(disallowedCharacters)) name.replace("[\\/\\\\:\\|\\?\\*<>]".toRegex(), "_") else name
            // Builds the path from the setting just saved, which is the same value as directory.
            val filePath = App.instance.getSetting("exportPath") + File.separator + fileName + ".layout"

            try {
                val saveFile = FileOutputStream(filePath, false)
                saveFile.write(data.toByteArray(Charsets.UTF_8))
                saveFile.close()
            } catch (e: IOException) {
                Log.e("exportContinue", "export failed: $e")
                return
            }
        }
        else if (uri != null) {
            App.instance.writeBytesToUri(data.toByteArray(Charsets.UTF_8), uri)
        }
        Toast.makeText(context, String.format(context.getString(R.string.CONFIRM_SHARE_SAVE), TextHelper.toLowerCaseLocale(context.getString(R.string.LAYOUT))), Toast.LENGTH_SHORT).show()
    }

    /**
     * Collects the actions whose picker is set to the given trigger code, keeping the order of
     * this list. For example, if previousLayout and nextSong are both set to "5", this returns
     * "previousLayout,nextSong". The list must match the picker ids created in loadData.
     */
    fun actionsForTrigger(trigger: String): String {
        val actions = arrayListOf(
                "toggleAutomation",
                "toggleAutoScroll",
                "sendMidi",
                "sendLayoutMidi",
                "previousMidiPreset",
                "nextMidiPreset",
                "toggleRecording",
                "startRecording",
                "previousRecording",
                "nextRecording",
                "stopRecording",
                "toggleVideo",
                "toggleTempo",
                "startTempo",
                "stopTempo",
                "playPitch",
                "speakText",
                "toggleChords",
                "showChords",
                "hideChords",
                "previousDocument",
                "nextDocument",
                "toggleFullscreen",
                "openFullscreen",
                "closeFullscreen",
                "toggleDocument",
                "openDocument",
                "closeDocument",
                "toggleSongList",
                "openSongList",
                "closeSongList",
                "previousLayout",
                "nextLayout",
                "previousSong",
                "nextSong",
                "reselectCurrentSong"
        )
        val localActions  = ArrayList<String>()
        for (action in actions){
            // findKeyForName returns the key currently chosen in the named picker cell, which is
            // compared with the trigger code.
            if (findKeyForName(action) == trigger)
                localActions.add(action)
        }
        return TextHelper.join2(localActions, ",")
    }
}
