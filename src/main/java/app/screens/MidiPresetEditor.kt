/*
 * Edits one record of the midiPresets table. loadData builds one section of cells from the stored
 * fields, resetEditor checks the name and writes every field back, and completePicking reloads the
 * project and user selections from the record or from defaults for a new preset. MIDI learn
 * registers the editor as the app's actionListener so onMidiMessage receives incoming messages and
 * appends their bytes as hex to the raw MIDI field. The nested Ref classes are function objects
 * that cast their single argument and forward it to one editor method, for use as cell callbacks
 * such as setOnPick.
 */
package app.screens

import android.os.Bundle
import app.base.InputDialogFragment
import app.table.ItemEditFragment
import app.table.SectionData
import app.util.ViewUtils
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore.TableName
import com.lanritor.bandhelper.superclasses.ListItem
import java.util.ArrayList

/** Editor of one MIDI preset; in learn mode it takes the raw MIDI from the messages the app receives. */
class MidiPresetEditor : ItemEditFragment(), App.ActionListener {
  /**
   * Changed only by toggleMidiLearn; while false, onMidiMessage ignores every message.
   */
  private var learningMidi = false

  /** True while incoming MIDI is written into the preset's raw MIDI field. */
  fun isLearningMidi() = learningMidi

  /** Starts or stops taking the preset's raw MIDI from the messages the app receives. */
  fun toggleMidiLearn(cellId: String) {
    learningMidi = !learningMidi
    // Setting the listener to this replaces any listener registered before, and turning learn off
    // sets it to null.
    App.instance.actionListener = if (learningMidi) this else null
  }

  override fun onMidiMessage(values: ArrayList<Int>, port: String) {
    if (!learningMidi) return
    // Each value becomes two uppercase hex digits, joined by spaces. Example: [144, 60, 100] gives
    // "90 3C 64".
    val bytes = values.joinToString(" ") { String.format("%02X", it) }
    val raw = getFieldValue("midiRaw")
    // New bytes are appended after a space, so messages accumulate. Example: "90 3C 64" followed
    // by [128, 60, 0] gives "90 3C 64 80 3C 00".
    setFieldValue("midiRaw", if (raw == "") bytes else "$raw $bytes")
  }

  override fun loadData() {
    addSection(SectionData(""))
    val db = App.instance.database
    val name = ListItem("name")
    name.itemType = ListItem.ItemType.textInput
    name.label = context.getString(R.string.NAME)
    name.capitalization = ListItem.Capitalization.words
    name.value = db.getRecordField(TableName.midiPresets, itemId, "name")
    addCell(lastSectionIndex(), name)
    val raw = ListItem("midiRaw")
    raw.itemType = ListItem.ItemType.textInputMultiline
    raw.label = context.getString(R.string.RAW_MIDI)
    raw.value = db.getRecordField(TableName.midiPresets, itemId, "midiRaw")
    addCell(lastSectionIndex(), raw)
    val notes = ListItem("notes")
    notes.itemType = ListItem.ItemType.textInputMultiline
    notes.label = context.getString(R.string.NOTES)
    notes.value = db.getRecordField(TableName.midiPresets, itemId, "notes")
    addCell(lastSectionIndex(), notes)
    // The projects and users cells are buttons showing the formatted names of the current
    // selections; picking goes through ProjectPickerRef and UserPickerRef.
    val projects = ListItem("projects")
    projects.itemType = ListItem.ItemType.button
    projects.label = context.getString(R.string.PROJECTS)
    projects.value = formatProjectNames(selectedProjects)
    projects.setOnPick(ProjectPickerRef(this))
    addCell(lastSectionIndex(), projects)
    val users = ListItem("users")
    users.itemType = ListItem.ItemType.button
    users.label = context.getString(R.string.USERS)
    users.value = formatUserNames(selectedUsers)
    users.setOnPick(UserPickerRef(this))
    addCell(lastSectionIndex(), users)
    val active = ListItem("active")
    active.itemType = ListItem.ItemType.switchInput
    active.label = context.getString(R.string.ACTIVE)
    // A new preset starts active ("1"); an existing one shows its stored value.
    active.value = if (newItem) "1" else db.getRecordField(TableName.midiPresets, itemId, "active")
    addCell(lastSectionIndex(), active)
  }

  override fun completePicking() {
    // While there are unsaved changes nothing is reloaded, so selections made in this session are
    // kept.
    if (saveNeeded) return
    super.completePicking()
    val db = App.instance.database
    // A new preset starts with the selected project and no users; an existing one reads both from
    // its record.
    selectedProjects = if (newItem) App.instance.selectedProject else db.getRecordField(TableName.midiPresets, itemId, "projects")
    selectedUsers = if (newItem) "" else db.getRecordField(TableName.midiPresets, itemId, "users")
    reload(true, false)
  }

  /** Saves the preset; a preset without a name is refused and the editor stays open. */
  override fun resetEditor(): Boolean {
    // Nothing to save counts as success, so the editor may close.
    if (!saveNeeded) return true
    // An empty name shows a validation dialog and returns false, leaving every field unwritten.
    if (getEditTextValue("name") == "") {
      val dialog = InputDialogFragment()
      val bundle = Bundle()
      bundle.putString("title", "")
      bundle.putString("message", String.format(context.getString(R.string.VALIDATE_NAME), context.getString(R.string.MIDI_PRESET).lowercase()))
      bundle.putString("button1Text", context.getString(R.string.BUTTON_OK))
      dialog.arguments = bundle
      dialog.setTargetFragment(this, 0)
      dialog.show(fragmentManager, "validateName")
      return false
    }
    val db = App.instance.database
    // The id returned by the first write replaces itemId, so a new preset, whose itemId is "", has
    // its remaining fields written to the same record.
    itemId = db.writeField(TableName.midiPresets, itemId, "name", getEditTextValue("name"))
    db.writeField(TableName.midiPresets, itemId, "midiRaw", getTextInputValue("midiRaw"))
    db.writeField(TableName.midiPresets, itemId, "notes", getTextInputValue("notes"))
    db.writeField(TableName.midiPresets, itemId, "projects", selectedProjects)
    db.writeField(TableName.midiPresets, itemId, "users", selectedUsers)
    db.writeField(TableName.midiPresets, itemId, "active", getSwitchString("active"))
    // addedUser is set to the current user only for a new or edited preset.
    if (newItem || edited) db.writeField(TableName.midiPresets, itemId, "addedUser", App.instance.selectedUser)
    // One save and sync runs after all fields are written, before the base class resets the
    // editor.
    App.instance.saveAndSync(true, true)
    return super.resetEditor()
  }

  /** Opens the linked preset of this cell in its own editor; no id adds a new preset. */
  fun openMidiPresetEdit(cellId: String?) {
    val editor = MidiPresetEditor()
    // A null cell id opens an empty editor with itemId "" and newItem true.
    editor.itemId = cellId ?: ""
    editor.newItem = cellId == null
    App.instance.openPopup(this, editor, R.id.popupSizeSmall, ViewUtils.toUnsignedShort(R.id.midiPresetEdit))
  }

  /** Opens the recording of this cell in the recording editor, returning to this preset. */
  fun openRecordingEdit(cellId: String) {
    val editor = RecordingEditorFragment()
    editor.table = TableName.midiPresets
    editor.itemId = cellId
    // returnItem carries this preset's id, which the recording editor is given for its return to
    // this preset.
    editor.returnItem = itemId
    App.instance.openPopup(this, editor, R.id.popupSizeSmall, ViewUtils.toUnsignedShort(R.id.recordingEdit))
  }

  /**
   * Casts the picked value to String and passes it to openProjectPicker; a non-String value throws
   * ClassCastException.
   */
  class ProjectPickerRef(private val receiver: MidiPresetEditor) : (Any?) -> Unit
   {
     fun invokeOpenProjectPicker(p0: String) {
        receiver.openProjectPicker(p0)
      }
      override fun invoke(p1: Any?) {
        invokeOpenProjectPicker(p1 as String)
      }
  }
  class UserPickerRef(private val receiver: MidiPresetEditor) : (Any?) -> Unit
   {
     fun invokeOpenUserPicker(p0: String) {
        receiver.openUserPicker(p0)
      }
      override fun invoke(p1: Any?) {
        invokeOpenUserPicker(p1 as String)
      }
  }
  /**
   * Forwards its argument, cast to String, to toggleMidiLearn, which turns learn mode on or off.
   */
  class MidiLearnRef(private val receiver: MidiPresetEditor) : (Any?) -> Unit
   {
     fun invokeToggleMidiLearn(p0: String) {
        receiver.toggleMidiLearn(p0)
      }
      override fun invoke(p1: Any?) {
        invokeToggleMidiLearn(p1 as String)
      }
  }
  class RecordingEditRef(private val receiver: MidiPresetEditor) : (Any?) -> Unit
   {
     fun invokeOpenRecordingEdit(p0: String) {
        receiver.openRecordingEdit(p0)
      }
      override fun invoke(p1: Any?) {
        invokeOpenRecordingEdit(p1 as String)
      }
  }
  /**
   * Casts to a nullable String, so a null argument reaches openMidiPresetEdit and opens a new
   * preset.
   */
  class MidiPresetEditRef(private val receiver: MidiPresetEditor) : (Any?) -> Unit
   {
     fun invokeOpenMidiPresetEdit(s: String?) {
        receiver.openMidiPresetEdit(s)
      }
      override fun invoke(p1: Any?) {
        invokeOpenMidiPresetEdit(p1 as String?)
      }
  }
  class MidiPresetEditAltRef(private val receiver: MidiPresetEditor) : (Any?) -> Unit
   {
     fun invokeOpenMidiPresetEdit(s: String?) {
        receiver.openMidiPresetEdit(s)
      }
      override fun invoke(p1: Any?) {
        invokeOpenMidiPresetEdit(p1 as String?)
      }
  }
  /**
   * Reads and writes a ListItem's label through get and set operators.
   */
  private object LabelPropertyRef {
    operator fun get(receiver: ListItem): String {
      return receiver.label
    }
    operator fun set(receiver: ListItem, value: String) {
      receiver.label = value
    }
  }
  private object LabelPropertyRefB {
    operator fun get(receiver: ListItem): String {
      return receiver.label
    }
    operator fun set(receiver: ListItem, value: String) {
      receiver.label = value
    }
  }
  class MidiPresetEditRefC(private val receiver: MidiPresetEditor) : (Any?) -> Unit
   {
     fun invokeOpenMidiPresetEdit(s: String?) {
        receiver.openMidiPresetEdit(s)
      }
      override fun invoke(p1: Any?) {
        invokeOpenMidiPresetEdit(p1 as String?)
      }
  }
  private object LabelPropertyRefC {
    operator fun get(receiver: ListItem): String {
      return receiver.label
    }
    operator fun set(receiver: ListItem, value: String) {
      receiver.label = value
    }
  }
  class RecordingEditRefB(private val receiver: MidiPresetEditor) : (Any?) -> Unit
   {
     fun invokeOpenRecordingEdit(p0: String) {
        receiver.openRecordingEdit(p0)
      }
      override fun invoke(p1: Any?) {
        invokeOpenRecordingEdit(p1 as String)
      }
  }
  private object LabelPropertyRefD {
    operator fun get(receiver: ListItem): String {
      return receiver.label
    }
    operator fun set(receiver: ListItem, value: String) {
      receiver.label = value
    }
  }
}
