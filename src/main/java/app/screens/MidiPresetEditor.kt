package app.screens

import app.table.ItemEditFragment
import app.util.ViewUtils
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore.TableName
import com.lanritor.bandhelper.superclasses.ListItem
import java.util.ArrayList

/** Editor of one MIDI preset; in learn mode it takes the raw MIDI from the messages the app receives. */
class MidiPresetEditor : ItemEditFragment(), App.ActionListener {
  private var learningMidi = false

  /** True while incoming MIDI is written into the preset's raw MIDI field. */
  fun isLearningMidi() = learningMidi

  /** Starts or stops taking the preset's raw MIDI from the messages the app receives. */
  fun toggleMidiLearn(cellId: String) {
    learningMidi = !learningMidi
    App.instance.actionListener = if (learningMidi) this else null
  }

  override fun onMidiMessage(values: ArrayList<Int>, port: String) {
    if (!learningMidi) return
    val bytes = values.joinToString(" ") { String.format("%02X", it) }
    val raw = getFieldValue("midiRaw")
    setFieldValue("midiRaw", if (raw == "") bytes else "$raw $bytes")
  }

  /** Opens the linked preset of this cell in its own editor; no id adds a new preset. */
  fun openMidiPresetEdit(cellId: String?) {
    val editor = MidiPresetEditor()
    editor.itemId = cellId ?: ""
    editor.newItem = cellId == null
    App.instance.openPopup(this, editor, R.id.popupSizeSmall, ViewUtils.toUnsignedShort(R.id.midiPresetEdit))
  }

  /** Opens the recording of this cell in the recording editor, returning to this preset. */
  fun openRecordingEdit(cellId: String) {
    val editor = RecordingEditorFragment()
    editor.table = TableName.midiPresets
    editor.itemId = cellId
    editor.returnItem = itemId
    App.instance.openPopup(this, editor, R.id.popupSizeSmall, ViewUtils.toUnsignedShort(R.id.recordingEdit))
  }

  /**
   * Each Ref class wraps one editor method as an (Any?) -> Unit callback. The argument is cast to
   * String, so a non-String argument throws ClassCastException, and so does null where the
   * parameter is non-null.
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
   * This method accepts a null argument, because the cast is to String? and openMidiPresetEdit
   * takes String?.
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
  /**
   * This behaves the same as MidiPresetEditRef and MidiPresetEditRefC; all three call
   * openMidiPresetEdit.
   */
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
   * Each LabelPropertyRef object gives indexed get and set access to ListItem.label. The four
   * objects are identical.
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
