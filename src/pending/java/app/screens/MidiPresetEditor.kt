package app.screens

import app.table.ItemEditFragment
import com.lanritor.bandhelper.superclasses.ListItem

class MidiPresetEditor : ItemEditFragment() {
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
