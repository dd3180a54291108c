/*
 * Builds and runs the song edit form. loadItem settles access rules, creates the players and, for
 * a smart copy, reads the parent song's values; it then reloads the table, and loadData lays out
 * each section from the stored song record. The documents, recordings, midiPresets and tags lists
 * hold attached ids in the same order as their rows, and the add, move and remove paths update the
 * list and the table together. resetEditor checks the input and writes each field through
 * saveFieldValue, so a smart copy stores only what differs from its parent; it then tidies
 * orphaned files, project links and set lists. The delete and copy flows go through dialogs whose
 * results come back in onActivityResult.
 */
package app.screens;

import app.base.InputDialogFragment;

import app.model.SetListEntry;

import app.table.ItemEditFragment;
import app.table.PickerFragment;
import app.table.SectionData;
import app.table.TableFragment;
import app.table.TableIndex;
import app.table.TableListFragment;

import app.util.DefaultValueMap;
import app.util.FormatHelper;
import app.util.MidiPresetSender;
import app.util.RecordingPlayer;
import app.util.SoundPlayer;
import app.util.TempoPlayer;
import app.util.TextHelper;
import app.util.ViewUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.EditAccess;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.buttons.DocumentButton;
import com.lanritor.bandhelper.buttons.MidiButton;
import com.lanritor.bandhelper.buttons.PitchButton;
import com.lanritor.bandhelper.buttons.RecordingButton;
import com.lanritor.bandhelper.buttons.TempoButton;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.helpers.BandDataStore.TableName;
import com.lanritor.bandhelper.helpers.TextInputToolbar;
import com.lanritor.bandhelper.subclasses.ALActivity;
import com.lanritor.bandhelper.subclasses.ALPopup;
import com.lanritor.bandhelper.superclasses.ListItem;
import com.lanritor.bandhelper.superclasses.ListItem.Capitalization;
import com.lanritor.bandhelper.superclasses.ListItem.ItemType;
import com.lanritor.bandhelper.superclasses.ListItem.RowOrientation;
import com.lanritor.bandhelper.superclasses.TableListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

public final class SongEditor extends ItemEditFragment {
   /**
    * The shared lyrics and chords row built by loadData. It is kept here so
    * updateLyricsPlaceholder can relabel it and add it back to the documents section later without
    * rebuilding the form.
    */
   private ListItem lyricsPlaceholderRow;
   /**
    * Plays attached recordings and is passed to each RecordingButton. loadItem creates it once the
    * list view exists and stops it on later loads, and onPickerDismissed releases it when the song
    * list goes away.
    */
   private RecordingPlayer recordingPlayer;
   /**
    * Sends MIDI presets for the preset buttons. loadItem creates it next to the recording player,
    * and each MidiButton built in loadData or addMidiPresets receives it.
    */
   private MidiPresetSender midiOutput;
   /**
    * Drives the tempo button. When the tempoSendBeatBuddyOnSongSelection setting is on, it also
    * receives the song's tempo as soon as loadData runs.
    */
   private TempoPlayer beatBuddy;
   /**
    * Plays the starting pitch for both pitch buttons. loadItem creates a new one on every load,
    * and onPickerDismissed releases it when the song list goes away.
    */
   private SoundPlayer pitchPlayer;
   /**
    * Accessory buttons of the tempo, pitch and personal pitch rows. They stay null in preview-only
    * mode, which is why onFieldChanged checks each one before use.
    */
   private TempoButton tempoButton;
   private PitchButton pitchButton;
   private PitchButton personalPitchButton;
   /**
    * Set once the long-chords warning has been shown, so later saves in the same editor skip it.
    * The warning never blocks the save.
    */
   private boolean chordsLengthWarned;
   /**
    * Returned as the audioEdited extra when the popup closes. A recording editor result sets it,
    * and so does any change to the tempo field.
    */
   private boolean audioEdited;
   /**
    * Attached document ids in row order. The id "0" stands for the song's own lyrics and chords
    * and is shown as the lyricsPlaceholder row at the same position.
    */
   private ArrayList<String> documents;
   /**
    * Attached recording ids. Entry i always pairs with the row recording_i as loadData builds
    * them.
    */
   private ArrayList<String> recordings;
   /**
    * Attached MIDI preset ids. Entry i pairs with the row midiPreset_i.
    */
   private ArrayList<String> midiPresets;
   /**
    * Selected tag ids. resetEditor joins them with commas for the tags field.
    */
   private ArrayList<String> tags;
   /**
    * Filled by showCopyDialog from the source record. resetEditor writes them onto a plain copy or
    * a copy to another account, because no form row holds these four values.
    */
   private String automation;
   private String lyricsFontSize;
   private String chordsFontSize;
   private String notesFontSize;

   public SongEditor() {
      // Starting from empty lists and strings lets resetEditor join and write these values even if
      // no record was loaded; loadItem then replaces the lists with the stored ones.
      this.documents = new ArrayList<>();
      this.recordings = new ArrayList<>();
      this.midiPresets = new ArrayList<>();
      this.tags = new ArrayList<>();
      this.automation = "";
      this.lyricsFontSize = "";
      this.chordsFontSize = "";
      this.notesFontSize = "";
   }

   public final void updateDocument(String documentId) {
      // Receives the id returned by the document editor. An id that is already attached only gets
      // its row relabelled, and a new id is appended as a new row. A null id changes nothing, but
      // the table is still reloaded.
      int section = this.indexOfSection("documents");
      if (documentId != null && this.documents.contains(documentId)) {
         // documents and the section's rows share one order, so the list index of the id is also
         // its row number inside the documents section.
         int row = this.documents.indexOf(documentId);
         TableIndex indexPath = new TableIndex();
         indexPath.setSection(section);
         indexPath.setRow(row);
         String oldName = (String) this.getCellValueAt(indexPath, LabelPropertySecond.INSTANCE);
         String newName = App.Companion.getInstance().getDatabase().getRecordField(TableName.documents, documentId, "name");
         // Only a real name change sets the save-needed flag. Closing the document editor without
         // renaming the document leaves the song unchanged.
         if (!Objects.equals(oldName, newName)) {
            this.updateCellAt(indexPath, LabelPropertyFirst.INSTANCE, newName);
            this.markChanged();
         }
      }

      if (documentId != null && !this.documents.contains(documentId)) {
         this.documents.add(documentId);
         // The new cell id uses the index the document has just taken. For example, a third
         // attachment becomes document_2, matching the document_<i> ids that loadData gives.
         String cellId = "document_" + (this.documents.size() - 1);
         String name = App.Companion.getInstance().getDatabase().getRecordField(TableName.documents, documentId, "name");
         DocumentButton button;
         // Preview-only editors get no accessory button, so the row is built with a null accessory
         // view.
         if (!this.isPreviewOnly()) {
            button = new DocumentButton(this, documentId, this.getItemId(), null, false, 0);
            button.setCellId(cellId);
         } else {
            button = null;
         }

         ListItem row = new ListItem(cellId);
         row.setItemType(ItemType.plain);
         row.setLabel(name);
         row.setDeletable(true);
         row.setActionListener(new DocumentEditSelect(this));
         row.setClickable(true);
         row.setEditable(true);
         row.setVisible(true);
         row.setAccessoryView(button);
         row.setOrientation(RowOrientation.horizontal);
         // addCell takes indexOfSection's result plus one, the same numbering loadData gets from
         // getSectionCount. The overridden addCell then applies the editor's deletable and movable
         // flags to the row.
         this.addCell(section + 1, row);
         this.markChanged();
      }

      // The reload runs on every path, so the table shows current labels even when nothing was
      // added.
      this.reloadData(false, false);
   }

   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      // Edit mode is switched on as soon as the fragment is created, before any data is loaded.
      this.setEditMode(true);
   }

   @Override
   public void onPickerHidden() {
      String title;
      // A new song shows the new-song title. An existing song shows its name through lookupValue,
      // which for a smart copy with an empty name falls back to the parent's name.
      if (this.isNewItem()) {
         title = this.getContext().getString(R.string.NEW_SONG);
      } else {
         title = this.lookupValue(TableName.songs, this.getItemId(), "name");
      }

      this.setScreenTitle(title);
   }

   @Override
   public void onCellMoved(String cellId, int fromSection, int fromRow, int toSection, int toRow) {
      // The lyricsPlaceholder row sits in the documents section, and its "0" entry sits in
      // documents at the same index, so it moves with the document ids. The list is updated by
      // removing and then inserting at toRow: moving row 0 to 2 in [a,b,c] gives [b,c,a].
      if (cellId.startsWith("document") || cellId.equals("lyricsPlaceholder")) {
         String document = this.documents.get(fromRow);
         this.documents.remove(fromRow);
         this.documents.add(toRow, document);
         // moveCell keeps the table's own row order in step with the list before reloadData
         // redraws it; otherwise later index lookups would map rows to the wrong ids.
         this.moveCell("documents", fromRow, toRow);
      }

      if (cellId.startsWith("recording")) {
         String recording = this.recordings.get(fromRow);
         this.recordings.remove(fromRow);
         this.recordings.add(toRow, recording);
         this.moveCell("recordings", fromRow, toRow);
      }

      if (cellId.startsWith("midiPreset")) {
         String midiPreset = this.midiPresets.get(fromRow);
         this.midiPresets.remove(fromRow);
         this.midiPresets.add(toRow, midiPreset);
         this.moveCell("midiPresets", fromRow, toRow);
      }

      // Any move counts as an unsaved change, so the save-needed flag is set and the buttons are
      // refreshed after the redraw.
      this.reloadData(false, false);
      this.setSaveNeeded(true);
      this.updateButtons();
   }

   // Dims the cells whose values still match the parent song of a smart copy.
   public final void updateChangedIndicators() {
      // Only a smart copy, which carries a snapshot id, has parent values to compare against. For
      // any other song, nothing is dimmed or marked.
      if (this.getSnapshotId() != null) {
         // Each field that loadItem read from the parent is checked in turn. The current value is
         // read largely as resetEditor reads it for saving, so the comparison reflects what would
         // be stored.
         for (String field : this.getPendingValues().keySet()) {
            String value;
            if (field.equals("tags")) {
               value = TextHelper.Helpers.join(this.tags, ",");
            } else if (field.equals("documents")) {
               value = TextHelper.Helpers.join(this.documents, ",");
            } else if (field.equals("recordings")) {
               value = TextHelper.Helpers.join(this.recordings, ",");
            } else if (field.equals("midiPresets")) {
               value = TextHelper.Helpers.join(this.midiPresets, ",");
            } else if (field.equals("midiProgram")) {
               value = this.getMidiProgramValue();
            } else if (field.equals("color") || field.equals("personalColor") || field.equals("rating") || field.equals("pitch") || field.equals("personalPitch") || field.equals("tempoSubdivisions")) {
               value = this.findKeyForName(field);
            } else if (field.equals("duration") || field.equals("autoScrollPreRoll") || field.equals("autoScrollDuration")) {
               value = this.getIntegerValue(field);
            } else if (field.equals("lyrics") || field.equals("personalLyrics") || field.equals("chords") || field.equals("personalChords") || field.equals("notes") || field.equals("personalNotes")) {
               value = this.getAutocompleteValue(field);
            } else if (field.equals("lyricsPresentation") || field.equals("personalLyricsPresentation")) {
               // The segmented control counts from 1 and the record counts from 0, so segment "1"
               // is compared as the stored value "0".
               value = String.valueOf(TextHelper.Helpers.parseLeadingInt(this.getRadioValue(field)) - 1);
            } else if (field.equals("personalTranspose")) {
               value = String.valueOf(this.getIntValue(field));
            } else if (field.equals("personalTransposeEnharmonics")) {
               value = this.getRadioValue(field);
            } else {
               // A field whose view can't be found in the form is skipped rather than compared
               // against the parent.
               if (this.getFieldView(field) == null) {
                  continue;
               }

               value = this.getEditTextValue(field);
            }

            // A parent field that comes back null is compared as empty.
            String parentValue = (String) this.getPendingValues().get(field);
            if (parentValue == null) {
               parentValue = "";
            }

            // A list field maps to one cell per attached item, and all those cells share the
            // result of the list-wide comparison. The program group is marked on its MSB cell
            // only.
            ArrayList<String> cellIds = new ArrayList<>();
            switch (field) {
               case "recordings":
                  // An empty list adds no cell ids, so nothing is marked for that field.
                  for (int i = 0; i <= this.recordings.size() - 1; i++) {
                     cellIds.add("recording_" + i);
                  }
                  break;
               case "documents":
                  for (int i = 0; i <= this.documents.size() - 1; i++) {
                     cellIds.add("document_" + i);
                  }
                  break;
               case "midiPresets":
                  for (int i = 0; i <= this.midiPresets.size() - 1; i++) {
                     cellIds.add("midiPreset_" + i);
                  }
                  break;
               case "midiProgram":
                  cellIds.add("midiProgramMSB");
                  break;
               default:
                  cellIds.add(field);
                  break;
            }

            for (String cellId : cellIds) {
               View cell = this.findCellView(cellId);
               View cellInner;
               if (cell == null) {
                  cellInner = null;
               } else {
                  cellInner = cell.findViewById(R.id.table_cell_inner);
               }

               // Text fields are compared after stripChordSymbols and after removing all
               // whitespace. For example, "a  b\n" and "ab" count as equal to the parent.
               switch (cellId) {
                  case "chords":
                  case "lyrics":
                  case "personalChords":
                  case "notes":
                  case "personalLyrics":
                  case "personalNotes":
                     value = App.Companion.getInstance().stripChordSymbols(value).replaceAll("\\s", "");
                     parentValue = App.Companion.getInstance().stripChordSymbols(parentValue).replaceAll("\\s", "");
                     break;
                  default:
                     break;
               }

               // A cell matching the parent is faded to 30% opacity. A differing cell is restored
               // to full opacity, so the look follows each edit.
               if (Objects.equals(value, parentValue)) {
                  if (cellInner != null) {
                     cellInner.setAlpha(0.3F);
                  }

                  this.updateCell(cellId, ActivePropertyFirst.INSTANCE, Boolean.FALSE);
                  continue;
               }

               if (cellInner != null) {
                  cellInner.setAlpha(1.0F);
               }

               this.updateCell(cellId, ActivePropertySecond.INSTANCE, Boolean.TRUE);
            }
         }
      }
   }

   public final String formatTagNames(ArrayList<String> tagIds) {
      ArrayList<String> names = new ArrayList<>();
      // Each tag name is read from the tags table one id at a time. The names are then joined with
      // a comma and space, so two tags read "Rock, Covers".
      for (String tagId : tagIds) {
         names.add(App.Companion.getInstance().getDatabase().getRecordField(TableName.tags, tagId, "name"));
      }

      return TextHelper.Helpers.join(names, ", ");
   }

   public final void updateMidiPreset(String midiPresetId) {
      // An id that is already attached only gets its row relabelled. Unlike updateDocument, no new
      // row is added here; new presets arrive through addMidiPresets.
      int section = this.indexOfSection("midiPresets");
      if (midiPresetId != null && this.midiPresets.contains(midiPresetId)) {
         int row = this.midiPresets.indexOf(midiPresetId);
         TableIndex indexPath = new TableIndex();
         indexPath.setSection(section);
         indexPath.setRow(row);
         String oldName = (String) this.getCellValueAt(indexPath, LabelPropertyFourth.INSTANCE);
         String newName = App.Companion.getInstance().getDatabase().getRecordField(TableName.midiPresets, midiPresetId, "name");
         if (!Objects.equals(oldName, newName)) {
            this.updateCellAt(indexPath, LabelPropertyThird.INSTANCE, newName);
            this.markChanged();
         }
      }

      this.reloadData(false, false);
   }

   @Override
   public void removeRow(TableIndex indexPath) {
      // The matching list entry is removed before super.removeRow drops the cell. The row index
      // inside the section serves as the list index, which keeps rows and lists aligned.
      int row = indexPath.getRow();
      String cellId = this.cellIdAt(indexPath);
      if (cellId.startsWith("document")) {
         this.documents.remove(row);
      }

      if (cellId.startsWith("recording")) {
         this.recordings.remove(row);
      }

      if (cellId.startsWith("midiPreset")) {
         this.midiPresets.remove(row);
      }

      super.removeRow(indexPath);
      // Removing a row marks the song as needing a save. Files of a removed document or recording
      // are only cleaned up when resetEditor compares the old and new lists.
      this.setSaveNeeded(true);
      this.updateButtons();
   }

   public final void addMidiPresets(ArrayList<String> midiPresetsPicked) {
      // Each picked id is appended with a new midiPreset_<n> row, where n is its position in
      // midiPresets after the append. An empty pick adds no rows.
      if (midiPresetsPicked.size() > 0) {
         int section = this.indexOfSection("midiPresets");
         for (String midiPreset : midiPresetsPicked) {
            this.midiPresets.add(midiPreset);
            String cellId = "midiPreset_" + (this.midiPresets.size() - 1);
            String name = App.Companion.getInstance().getDatabase().getRecordField(TableName.midiPresets, midiPreset, "name");
            MidiButton button;
            if (!this.isPreviewOnly()) {
               // The MIDI song number currently typed in the form, saved or not, is what the new
               // preset button sends with.
               String midiSong = this.getEditTextValue("midiSong");
               button = new MidiButton(this, midiPreset, midiSong, this.midiOutput, false, 0);
               button.setCellId(cellId);
            } else {
               button = null;
            }

            ListItem row = new ListItem(cellId);
            row.setItemType(ItemType.plain);
            row.setLabel(name);
            row.setDeletable(true);
            row.setActionListener(new MidiPresetEditSelect(this));
            row.setClickable(true);
            row.setEditable(true);
            row.setVisible(true);
            row.setAccessoryView(button);
            row.setOrientation(RowOrientation.horizontal);
            this.addCell(section + 1, row);
         }
      }

      // A song that still has no title takes the name of the first picked preset. The text is set
      // through setTextAndNotify.
      if (TextHelper.Helpers.isNullOrEmpty(this.getEditTextValue("name")) && midiPresetsPicked.size() > 0) {
         this.setTextAndNotify("name", App.Companion.getInstance().getDatabase().getRecordField(TableName.midiPresets, midiPresetsPicked.get(0), "name"));
      }

      this.setSaveNeeded(true);
      this.updateButtons();
      this.reloadData(false, false);
   }

   public final void openDocumentEditor(String cellId) {
      String documentId;
      // An empty cell id, as onCellAdded passes for the add row, opens the editor for a new
      // document.
      if (cellId.length() != 0) {
         // The cell's position among the documents section's cells equals the document's index in
         // documents. This holds as long as moves and removals update both together.
         int index = this.getCellIds("documents").indexOf(cellId);
         documentId = this.documents.get(index);
      } else {
         documentId = null;
      }

      DocumentEditor editor = new DocumentEditor();
      editor.setTable(TableName.songs);
      editor.setItemId(documentId);
      // A null id marks the editor as new. The song's own id is handed over through setSnapshotId.
      editor.setNewItem(documentId == null);
      editor.setSnapshotId(this.getItemId());
      // The request code from toUnsignedShort(R.id.documentEdit) is the one onActivityResult
      // checks before passing the returned id to updateDocument.
      App.Companion.getInstance().openPopup(this, editor, R.id.popupSizeSmall, ViewUtils.Companion.toUnsignedShort(R.id.documentEdit));
   }

   public final void openMidiPresetEditor(String cellId) {
      String midiPresetId;
      // An empty cell id opens the editor with a null id. Otherwise the cell's position in the
      // section gives the preset's index in midiPresets.
      if (cellId.length() != 0) {
         int index = this.getCellIds("midiPresets").indexOf(cellId);
         midiPresetId = this.midiPresets.get(index);
      } else {
         midiPresetId = null;
      }

      ItemEditFragment editor = new MidiPresetEditor();
      editor.setItemId(midiPresetId);
      App.Companion.getInstance().openPopup(this, editor, R.id.popupSizeSmall, ViewUtils.Companion.toUnsignedShort(R.id.midiPresetEdit));
   }

   public final void openMidiPresetPicker() {
      PickerFragment picker = new MidiPresetPicker();
      // The picker gets a copy of the current ids, so changes to its selection can't alter this
      // list directly. Its result arrives in onActivityResult and goes to addMidiPresets.
      picker.setPickedItems(new ArrayList<>(this.midiPresets));
      picker.setMultipleSelect(true);
      picker.setRestoring(true);
      picker.setProjects(this.getSelectedProjects());
      App.Companion.getInstance().openPopup(this, picker, R.id.popupSizeSmall, ViewUtils.Companion.toUnsignedShort(R.id.midiPresetPicker));
   }

   @Override
   public void onCellAdded(String cellId, int section, String label) {
      // The add rows of the three attachment sections each open a new-item editor or the preset
      // picker. Any other added cell is ignored.
      switch (cellId) {
         case "add_document":
            this.openDocumentEditor("");
            break;
         case "add_midi_preset":
            this.openMidiPresetPicker();
            break;
         case "add_recording":
            this.openRecordingEditor("");
            break;
         default:
            break;
      }
   }

   @Override
   public void saveEdits() {
      boolean wasNew = this.isNewItem();
      // isNewItem is read before resetEditor, because saving gives the song an id. A successful
      // first save then reloads fully, replacing the save-first notes with the attachment add
      // rows.
      boolean saved = this.resetEditor();
      if (wasNew && saved) {
         this.reloadData(true, false);
      }
   }

   public final void openRecordingEditor(String cellId) {
      String recordingId;
      // An empty cell id creates a new recording. Otherwise the row's position in the recordings
      // section is its index in recordings.
      if (cellId.length() != 0) {
         int index = this.getCellIds("recordings").indexOf(cellId);
         recordingId = this.recordings.get(index);
      } else {
         recordingId = null;
      }

      RecordingEditorFragment editor = new RecordingEditorFragment();
      editor.setTable(TableName.songs);
      editor.setItemId(recordingId);
      editor.setNewItem(recordingId == null);
      // The song's id is passed as the return item, and the result comes back to updateRecording
      // through the recordingEdit request code.
      editor.setReturnItem(this.getItemId());
      App.Companion.getInstance().openPopup(this, editor, R.id.popupSizeSmall, ViewUtils.Companion.toUnsignedShort(R.id.recordingEdit));
   }

   public final void openTagPicker(String cellId) {
      PickerFragment picker = new TagPickerFragment();
      // The picker starts from a copy of the current tag ids. Its result goes to setPickedTags
      // through onActivityResult.
      picker.setPickedItems(new ArrayList<>(this.tags));
      picker.setMultipleSelect(true);
      picker.setRestoring(false);
      picker.setProjects(this.getSelectedProjects());
      App.Companion.getInstance().openPopup(this, picker, R.id.popupSizeSmall, ViewUtils.Companion.toUnsignedShort(R.id.tagPicker));
   }

   @Override
   public void onKeyboardShown() {
      super.onKeyboardShown();
      EditText text = this.getFocusedEditText();
      if (text != null) {
         String field = this.findFieldId(text);
         // Field ids containing lyrics, chords or notes, including the personal ones, get the
         // chord symbol toolbar. Other fields such as name don't get it.
         if (field.contains("lyrics") || field.contains("chords") || field.contains("notes")) {
            this.attachTextInput(text);
         }
      }
   }

   public final void showCopyDialog() {
      // These four values are cached now from the stored record, so resetEditor can write them to
      // the new song. No form row holds them.
      this.automation = App.Companion.getInstance().getDatabase().getRecordField(TableName.songs, this.getItemId(), "automation");
      this.lyricsFontSize = App.Companion.getInstance().getDatabase().getRecordField(TableName.songs, this.getItemId(), "lyricsFontSize");
      this.chordsFontSize = App.Companion.getInstance().getDatabase().getRecordField(TableName.songs, this.getItemId(), "chordsFontSize");
      this.notesFontSize = App.Companion.getInstance().getDatabase().getRecordField(TableName.songs, this.getItemId(), "notesFontSize");
      InputDialogFragment dialog = new InputDialogFragment();
      Bundle arguments = new Bundle();
      arguments.putString("title", this.getContext().getString(R.string.COPY_SONG));
      arguments.putString("message", "");
      // onActivityResult maps result 1 on the realCopy request to copyItem, which copies within
      // this account, and result 2 to showAccountPicker; any other result does nothing.
      arguments.putString("button1Text", this.getContext().getString(R.string.BUTTON_COPY_THIS_ACCOUNT));
      arguments.putString("button2Text", this.getContext().getString(R.string.BUTTON_COPY_OTHER_ACCOUNT));
      arguments.putString("button3Text", this.getContext().getString(R.string.BUTTON_CANCEL));
      dialog.setArguments(arguments);
      dialog.setTargetFragment(this, ViewUtils.Companion.toUnsignedShort(R.id.realCopy));
      dialog.show(this.getFragmentManager(), "copy");
   }

   @Override
   public void onKeyboardHidden() {
      super.onKeyboardHidden();
      LinearLayout toolbar = this.getTextInputToolbar();
      // The toolbar is hidden only when it was shown, which also detaches it from the text field
      // it was editing.
      if (toolbar != null && toolbar.getVisibility() == View.VISIBLE) {
         this.hideTextInput();
      }
   }

   public final void updateRecording(String recordingId, boolean audioEdited) {
      int section = this.indexOfSection("recordings");
      // An attached id only gets its row relabelled when its name changed. A new id gets a
      // recording_<n> row appended, built like the rows in loadData.
      if (recordingId != null && this.recordings.contains(recordingId)) {
         int row = this.recordings.indexOf(recordingId);
         TableIndex indexPath = new TableIndex();
         indexPath.setSection(section);
         indexPath.setRow(row);
         String oldName = (String) this.getCellValueAt(indexPath, LabelPropertySixth.INSTANCE);
         String newName = App.Companion.getInstance().getDatabase().getRecordField(TableName.recordings, recordingId, "name");
         if (!Objects.equals(oldName, newName)) {
            this.updateCellAt(indexPath, LabelPropertyFifth.INSTANCE, newName);
            this.markChanged();
         }
      }

      if (recordingId != null && !this.recordings.contains(recordingId)) {
         this.recordings.add(recordingId);
         String cellId = "recording_" + (this.recordings.size() - 1);
         String name = App.Companion.getInstance().getDatabase().getRecordField(TableName.recordings, recordingId, "name");
         RecordingButton button;
         if (!this.isPreviewOnly()) {
            button = new RecordingButton(this, recordingId, this.getItemId(), this.recordingPlayer, false, 0);
            button.setCellId(cellId);
         } else {
            button = null;
         }

         ListItem row = new ListItem(cellId);
         row.setItemType(ItemType.plain);
         row.setLabel(name);
         row.setDeletable(true);
         row.setActionListener(new RecordingEditSelect(this));
         row.setClickable(true);
         row.setEditable(true);
         row.setVisible(true);
         row.setAccessoryView(button);
         row.setOrientation(RowOrientation.horizontal);
         this.addCell(section + 1, row);
         this.markChanged();
      }

      // The flag from the recording editor replaces the earlier value instead of adding to it. A
      // later result without audio edits therefore clears it.
      this.audioEdited = audioEdited;
      this.reloadData(false, false);
   }

   @Override
   public void loadData() {
      // The database syncer is this editor while the rows are read, and it is set back to null
      // near the end of loadData.
      App.Companion.getInstance().getDatabase().setSyncer(this);
      // Sections are added in a fixed order, and each addCell targets the newest section through
      // getSectionCount. The order is: title block, key and tempo block, documents, recordings,
      // MIDI presets, web search, lyrics, chords, notes, then a smart copy button or a footer.
      this.addSection(new SectionData(""));
      ListItem nameRow = new ListItem("name");
      // Read-only or locked songs get display rows instead of inputs. The same test decides the
      // type of most shared rows below.
      nameRow.setItemType(!this.isReadOnly() && !this.isLocked() ? ItemType.textInput : ItemType.textDisplay);
      nameRow.setLabel(this.getContext().getString(R.string.TITLE));
      nameRow.setRequired(true);
      nameRow.setCapitalization(Capitalization.words);
      nameRow.setValue(this.lookupValue(TableName.songs, this.getItemId(), "name"));
      nameRow.setSaveable(true);
      this.addCell(this.getSectionCount(), nameRow);
      ListItem artistRow = new ListItem("artist");
      artistRow.setItemType(!this.isReadOnly() && !this.isLocked() ? ItemType.textInput : ItemType.textDisplay);
      artistRow.setLabel(this.getContext().getString(R.string.ARTIST));
      artistRow.setRequired(true);
      artistRow.setCapitalization(Capitalization.words);
      artistRow.setSuggestions(Collections.singletonList(TableName.songs));
      artistRow.setAutocompleteField("artist");
      artistRow.setValue(this.lookupValue(TableName.songs, this.getItemId(), "artist"));
      artistRow.setSaveable(true);
      this.addCell(this.getSectionCount(), artistRow);

      // Each custom field of the selected project becomes a row with id custom_<id>. The user who
      // added the field may still edit it in a read-only song, but a locked editor makes every
      // custom field read-only.
      for (String customFieldId : App.Companion.getInstance().getCustomFieldsForTable(TableName.songs, App.Companion.getInstance().getSelectedProject())) {
         String fieldId = String.format("custom_%s", customFieldId);
         Capitalization capitalization = TextHelper.Helpers.isTruthy(App.Companion.getInstance().getDatabase().getRecordField(TableName.customFields, customFieldId, "capitalization")) ? Capitalization.words : Capitalization.none;
         boolean multiline = TextHelper.Helpers.isTruthy(App.Companion.getInstance().getDatabase().getRecordField(TableName.customFields, customFieldId, "multiline"));
         String addedUser = App.Companion.getInstance().getDatabase().getRecordField(TableName.customFields, customFieldId, "addedUser");
         boolean editable = false;
         if (!this.isLocked() && (!this.isReadOnly() || Objects.equals(addedUser, App.Companion.getInstance().getSelectedUser()))) {
            editable = true;
         }

         // Autocomplete is keyed by the row's own field id only when the field enables it;
         // otherwise the empty string is passed.
         String autocompleteField = TextHelper.Helpers.isTruthy(App.Companion.getInstance().getDatabase().getRecordField(TableName.customFields, customFieldId, "autocomplete")) ? fieldId : "";
         ListItem row = new ListItem(fieldId);
         if (multiline) {
            row.setItemType(editable ? ItemType.textInputMultiline : ItemType.textViewMultiline);
         } else {
            row.setItemType(editable ? ItemType.textInput : ItemType.textDisplay);
         }

         // Four lines are set for every custom row, whether it is single-line or multiline.
         row.setLines(4);
         row.setLabel(App.Companion.getInstance().getDatabase().getRecordField(TableName.customFields, customFieldId, "name"));
         row.setCapitalization(capitalization);
         row.setRequired(true);
         row.setSuggestions(Collections.singletonList(TableName.songs));
         row.setAutocompleteField(autocompleteField);
         row.setValue(this.lookupValue(TableName.songs, this.getItemId(), fieldId));
         row.setReadOnly(!editable);
         row.setSaveable(true);
         this.addCell(this.getSectionCount(), row);
      }

      ListItem tagsRow = new ListItem("tags");
      tagsRow.setItemType(!this.isReadOnly() && !this.isLocked() ? ItemType.button : ItemType.textDisplay);
      Context context = this.getContext();
      tagsRow.setLabel(context.getString(TextHelper.Helpers.localizeHeading(this.getContext(), R.string.TAGS)));
      // tags was filled by loadItem before this reload, so the row shows the names of the
      // currently chosen tags.
      tagsRow.setValue(this.formatTagNames(this.tags));
      tagsRow.setClickable(true);
      tagsRow.setActionListener(new TagPickerSelect(this));
      tagsRow.setSaveable(true);
      this.addCell(this.getSectionCount(), tagsRow);
      ListItem colorRow = new ListItem("color");
      colorRow.setItemType(!this.isReadOnly() && !this.isLocked() ? ItemType.picker : ItemType.textDisplay);
      String colorLabel;
      // With the personalSyncColor setting on, the shared color row is labelled as shared and a
      // personal color row follows, unless the editor is locked.
      if (TextHelper.Helpers.isTruthy(App.Companion.getInstance().getSetting("personalSyncColor"))) {
         colorLabel = this.getContext().getString(R.string.SHARED_COLOR);
      } else {
         colorLabel = this.getContext().getString(R.string.COLOR);
      }

      colorRow.setLabel(colorLabel);
      colorRow.setOptions(App.Companion.getInstance().getDatabase().getTableData(TableName.textColors));
      // The personal color row below uses the same option value list, so both pickers store keys
      // from one set.
      colorRow.setOptionValues("1,2,7,3,4,8,5,12,6,9,13");
      colorRow.setValue(this.lookupValue(TableName.songs, this.getItemId(), "color"));
      colorRow.setClickable(true);
      colorRow.setSaveable(true);
      this.addCell(this.getSectionCount(), colorRow);
      if (TextHelper.Helpers.isTruthy(App.Companion.getInstance().getSetting("personalSyncColor")) && !this.isLocked()) {
         ListItem personalColorRow = new ListItem("personalColor");
         personalColorRow.setItemType(ItemType.picker);
         personalColorRow.setLabel(this.getContext().getString(R.string.PERSONAL_COLOR));
         personalColorRow.setOptions(App.Companion.getInstance().getDatabase().getTableData(TableName.textColors));
         personalColorRow.setOptionValues("1,2,7,3,4,8,5,12,6,9,13");
         personalColorRow.setValue(this.lookupValue(TableName.songs, this.getItemId(), "personalColor"));
         personalColorRow.setClickable(true);
         personalColorRow.setSaveable(true);
         this.addCell(this.getSectionCount(), personalColorRow);
      }

      // Rating depends only on the lock, not on read-only. A user who can't edit the shared fields
      // can still rate the song.
      if (!this.isLocked()) {
         ListItem ratingRow = new ListItem("rating");
         ratingRow.setItemType(ItemType.picker);
         ratingRow.setLabel(this.getContext().getString(R.string.RATING));
         ratingRow.setOptions(App.Companion.getInstance().getDatabase().getTableData(TableName.ratingValues));
         // The rating is read straight from the record rather than through lookupValue, so a smart
         // copy never shows its parent's rating here.
         ratingRow.setValue(App.Companion.getInstance().getDatabase().getRecordField(TableName.songs, this.getItemId(), "rating"));
         ratingRow.setClickable(true);
         ratingRow.setSaveable(true);
         this.addCell(this.getSectionCount(), ratingRow);
      }

      this.addSection(new SectionData(""));
      ListItem keyRow = new ListItem("key");
      keyRow.setItemType(!this.isReadOnly() && !this.isLocked() ? ItemType.textInput : ItemType.textDisplay);
      keyRow.setLabel(this.getContext().getString(R.string.KEY));
      keyRow.setRequired(true);
      keyRow.setNoSuggestions(true);
      keyRow.setCapitalization(Capitalization.words);
      keyRow.setValue(this.lookupValue(TableName.songs, this.getItemId(), "key"));
      this.addCell(this.getSectionCount(), keyRow);
      if (!this.isLocked()) {
         String personalTranspose = this.lookupValue(TableName.songs, this.getItemId(), "personalTranspose");
         // An unset transpose shows as 0 half steps. The picker allows -11 to 11 in steps of 1.
         String transposeValue = "".equals(personalTranspose) ? "0" : personalTranspose;
         ListItem transposeRow = new ListItem("personalTranspose");
         transposeRow.setItemType(ItemType.numberPicker);
         transposeRow.setLabel(this.getContext().getString(R.string.PERSONAL_TRANSPOSE));
         transposeRow.setMinValue(-11.0);
         transposeRow.setMaxValue(11.0);
         transposeRow.setStep(1.0);
         transposeRow.setSuffix(" " + this.getContext().getString(R.string.HALF_STEPS));
         transposeRow.setValue(transposeValue);
         transposeRow.setClickable(true);
         this.addCell(this.getSectionCount(), transposeRow);
         ListItem enharmonicsRow = new ListItem("personalTransposeEnharmonics");
         enharmonicsRow.setItemType(ItemType.segmentedButton);
         enharmonicsRow.setLabel(this.getContext().getString(R.string.PERSONAL_TRANSPOSE_ENHARMONICS));
         // The two segments are flat and sharp. With no stored value, the default "1" selects the
         // first segment.
         enharmonicsRow.setSegments(Arrays.asList("\u266d", "\u266f"));
         enharmonicsRow.setValue(this.lookupValue(TableName.songs, this.getItemId(), "personalTransposeEnharmonics"));
         enharmonicsRow.setDefaultValue("1");
         this.addCell(this.getSectionCount(), enharmonicsRow);
      }

      if (!this.isPreviewOnly()) {
         // The button is built only when not preview-only. A negative 10 dp right margin pulls it
         // toward the row edge, and the personal pitch button below repeats this.
         PitchButton button = new PitchButton(this, this.lookupValue(TableName.songs, this.getItemId(), "pitch"), this.pitchPlayer);
         LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(button.getWidth(), button.getHeight());
         params.setMargins(0, 0, ViewUtils.Companion.floatDpToPx(this.getContext(), -10.0F), 0);
         button.setLayoutParams(params);
         this.pitchButton = button;
      }

      ListItem pitchRow = new ListItem("pitch");
      // Like color, the pitch label switches to the shared wording when personalSyncPitch is on,
      // and a personal pitch row then follows unless the editor is locked.
      pitchRow.setItemType(!this.isReadOnly() && !this.isLocked() ? ItemType.picker : ItemType.textDisplay);
      String pitchLabel;
      if (TextHelper.Helpers.isTruthy(App.Companion.getInstance().getSetting("personalSyncPitch"))) {
         pitchLabel = this.getContext().getString(R.string.SHARED_STARTING_PITCH);
      } else {
         pitchLabel = this.getContext().getString(R.string.STARTING_PITCH);
      }

      pitchRow.setLabel(pitchLabel);
      pitchRow.setOptions(App.Companion.getInstance().getDatabase().getTableData(TableName.pitchSounds));
      pitchRow.setValue(this.lookupValue(TableName.songs, this.getItemId(), "pitch"));
      pitchRow.setClickable(true);
      pitchRow.setAccessoryView(this.pitchButton);
      pitchRow.setOrientation(RowOrientation.horizontal);
      this.addCell(this.getSectionCount(), pitchRow);
      if (TextHelper.Helpers.isTruthy(App.Companion.getInstance().getSetting("personalSyncPitch")) && !this.isLocked()) {
         if (!this.isPreviewOnly()) {
            PitchButton button = new PitchButton(this, this.lookupValue(TableName.songs, this.getItemId(), "personalPitch"), this.pitchPlayer);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(button.getWidth(), button.getHeight());
            params.setMargins(0, 0, ViewUtils.Companion.floatDpToPx(this.getContext(), -10.0F), 0);
            button.setLayoutParams(params);
            this.personalPitchButton = button;
         }

         ListItem personalPitchRow = new ListItem("personalPitch");
         personalPitchRow.setItemType(ItemType.picker);
         personalPitchRow.setLabel(this.getContext().getString(R.string.PERSONAL_STARTING_PITCH));
         personalPitchRow.setOptions(App.Companion.getInstance().getDatabase().getTableData(TableName.pitchSounds));
         personalPitchRow.setValue(this.lookupValue(TableName.songs, this.getItemId(), "personalPitch"));
         personalPitchRow.setClickable(true);
         personalPitchRow.setAccessoryView(this.personalPitchButton);
         personalPitchRow.setOrientation(RowOrientation.horizontal);
         this.addCell(this.getSectionCount(), personalPitchRow);
      }

      ListItem timeSignatureRow = new ListItem("timeSignature");
      timeSignatureRow.setItemType(!this.isReadOnly() && !this.isLocked() ? ItemType.timeSignatureInput : ItemType.textDisplay);
      timeSignatureRow.setLabel(this.getContext().getString(R.string.TIME_SIGNATURE));
      timeSignatureRow.setValue(this.lookupValue(TableName.songs, this.getItemId(), "timeSignature"));
      timeSignatureRow.setRequired(true);
      timeSignatureRow.setNoSuggestions(true);
      this.addCell(this.getSectionCount(), timeSignatureRow);
      // The tempo is read once and used for the button, the optional send below and the row value,
      // so all three start from the same text.
      String tempo = this.lookupValue(TableName.songs, this.getItemId(), "tempo");
      if (!this.isPreviewOnly()) {
         this.tempoButton = new TempoButton(this, TextHelper.Helpers.parseLeadingDouble(tempo), this.lookupValue(TableName.songs, this.getItemId(), "timeSignature"), this.lookupValue(TableName.songs, this.getItemId(), "tempoSubdivisions"), 0, this.beatBuddy);
      }

      // When the setting is on and the tempo parses to more than 0, the tempo is sent to the tempo
      // player as the form loads. A missing player skips the send.
      if (TextHelper.Helpers.isTruthy(App.Companion.getInstance().getSetting("tempoSendBeatBuddyOnSongSelection")) && TextHelper.Helpers.parseLeadingFloat(tempo) > 0.0F) {
         TempoPlayer player = this.beatBuddy;
         if (player != null) {
            player.sendTempo(TextHelper.Helpers.parseLeadingDouble(tempo));
         }
      }

      ListItem tempoRow = new ListItem("tempo");
      tempoRow.setItemType(!this.isReadOnly() && !this.isLocked() ? ItemType.tempoInput : ItemType.textDisplay);
      tempoRow.setLabel(this.getContext().getString(R.string.TEMPO));
      tempoRow.setValue(tempo);
      tempoRow.setAccessoryView(this.tempoButton);
      tempoRow.setOrientation(RowOrientation.horizontal);
      this.addCell(this.getSectionCount(), tempoRow);
      // The subdivision picker appears only in editable forms. Its value is still saved and
      // compared through findKeyForName.
      if (!this.isLocked() && !this.isReadOnly()) {
         ListItem subdivisionsRow = new ListItem("tempoSubdivisions");
         subdivisionsRow.setItemType(ItemType.picker);
         subdivisionsRow.setLabel(this.getContext().getString(R.string.TEMPO_SUBDIVISIONS));
         subdivisionsRow.setOptions(App.Companion.getInstance().getDatabase().getTableData(TableName.tempoSubdivisions));
         subdivisionsRow.setOptionValues("1,2,3,5");
         subdivisionsRow.setValue(this.lookupValue(TableName.songs, this.getItemId(), "tempoSubdivisions"));
         subdivisionsRow.setClickable(true);
         this.addCell(this.getSectionCount(), subdivisionsRow);
      }

      ListItem durationRow = new ListItem("duration");
      durationRow.setItemType(!this.isReadOnly() && !this.isLocked() ? ItemType.minutesSecondsPicker : ItemType.textDisplay);
      durationRow.setLabel(this.getContext().getString(R.string.DURATION));
      // Editable rows keep the stored number for the minutes-and-seconds picker. Display rows show
      // the number formatted by formatDuration.
      durationRow.setValue(!this.isReadOnly() && !this.isLocked() ? this.lookupValue(TableName.songs, this.getItemId(), "duration") : FormatHelper.Formatter.formatDuration(TextHelper.Helpers.parseLeadingInt(this.lookupValue(TableName.songs, this.getItemId(), "duration"))));
      durationRow.setClickable(true);
      this.addCell(this.getSectionCount(), durationRow);
      // The auto scroll rows exist only when the autoScrollCalculation setting equals "2".
      // resetEditor saves the two fields under the same condition.
      if ("2".equals(App.Companion.getInstance().getSetting("autoScrollCalculation"))) {
         ListItem preRollRow = new ListItem("autoScrollPreRoll");
         preRollRow.setItemType(!this.isReadOnly() && !this.isLocked() ? ItemType.minutesSecondsPicker : ItemType.textDisplay);
         preRollRow.setLabel(this.getContext().getString(R.string.AUTO_SCROLL_PRE_ROLL));
         preRollRow.setValue(!this.isReadOnly() && !this.isLocked() ? this.lookupValue(TableName.songs, this.getItemId(), "autoScrollPreRoll") : FormatHelper.Formatter.formatDuration(TextHelper.Helpers.parseLeadingInt(this.lookupValue(TableName.songs, this.getItemId(), "autoScrollPreRoll"))));
         preRollRow.setClickable(true);
         this.addCell(this.getSectionCount(), preRollRow);
         ListItem autoScrollDurationRow = new ListItem("autoScrollDuration");
         autoScrollDurationRow.setItemType(!this.isReadOnly() && !this.isLocked() ? ItemType.minutesSecondsPicker : ItemType.textDisplay);
         autoScrollDurationRow.setLabel(this.getContext().getString(R.string.AUTO_SCROLL_DURATION));
         autoScrollDurationRow.setValue(!this.isReadOnly() && !this.isLocked() ? this.lookupValue(TableName.songs, this.getItemId(), "autoScrollDuration") : FormatHelper.Formatter.formatDuration(TextHelper.Helpers.parseLeadingInt(this.lookupValue(TableName.songs, this.getItemId(), "autoScrollDuration"))));
         autoScrollDurationRow.setClickable(true);
         this.addCell(this.getSectionCount(), autoScrollDurationRow);
      }

      ListItem midiSongRow = new ListItem("midiSong");
      // With personalSyncMidi on, the shared MIDI song label is used and a personal MIDI song row
      // follows unless the editor is locked.
      midiSongRow.setItemType(!this.isReadOnly() && !this.isLocked() ? ItemType.numberInput : ItemType.textDisplay);
      String midiSongLabel;
      if (TextHelper.Helpers.isTruthy(App.Companion.getInstance().getSetting("personalSyncMidi"))) {
         midiSongLabel = this.getContext().getString(R.string.SHARED_MIDI_SONG_NUMBER);
      } else {
         midiSongLabel = this.getContext().getString(R.string.MIDI_SONG_NUMBER);
      }

      midiSongRow.setLabel(midiSongLabel);
      midiSongRow.setValue(this.lookupValue(TableName.songs, this.getItemId(), "midiSong"));
      this.addCell(this.getSectionCount(), midiSongRow);
      if (TextHelper.Helpers.isTruthy(App.Companion.getInstance().getSetting("personalSyncMidi")) && !this.isLocked()) {
         ListItem personalMidiSongRow = new ListItem("personalMidiSong");
         personalMidiSongRow.setItemType(ItemType.numberInput);
         personalMidiSongRow.setLabel(this.getContext().getString(R.string.PERSONAL_MIDI_SONG_NUMBER));
         personalMidiSongRow.setValue(this.lookupValue(TableName.songs, this.getItemId(), "personalMidiSong"));
         this.addCell(this.getSectionCount(), personalMidiSongRow);
      }

      if ("36".equals(App.Companion.getInstance().getSetting("midiInputProgramChange"))) {
         String midiProgram = this.lookupValue(TableName.songs, this.getItemId(), "midiProgram");
         // An empty program value is replaced by "||", so the split still supplies the parts read
         // at indexes 0, 1 and 2. The three rows share the group key midiProgram, and
         // getMidiProgramValue joins them back.
         ArrayList<String> midiProgramParts = TextHelper.Helpers.split(midiProgram.length() == 0 ? "||" : midiProgram, "|");
         ListItem msbRow = new ListItem("midiProgramMSB");
         msbRow.setItemType(!this.isReadOnly() && !this.isLocked() ? ItemType.numberInput : ItemType.textDisplay);
         msbRow.setLabel(this.getContext().getString(R.string.PROGRAM));
         msbRow.setHint(this.getString(R.string.MIDI_PROGRAM_NUMBER));
         msbRow.setHelpText(this.getContext().getString(R.string.MIDI_PROGRAM_NUMBER_DETAIL));
         msbRow.setGroupKey("midiProgram");
         msbRow.setValue(midiProgramParts.get(0));
         this.addCell(this.getSectionCount(), msbRow);
         ListItem lsbRow = new ListItem("midiProgramLSB");
         lsbRow.setItemType(!this.isReadOnly() && !this.isLocked() ? ItemType.numberInput : ItemType.textDisplay);
         lsbRow.setLabel(this.getContext().getString(R.string.MIDI_PROGRAM_NUMBER));
         lsbRow.setGroupKey("midiProgram");
         lsbRow.setValue(midiProgramParts.get(1));
         this.addCell(this.getSectionCount(), lsbRow);
         ListItem programRow = new ListItem("midiProgram");
         programRow.setItemType(!this.isReadOnly() && !this.isLocked() ? ItemType.numberInput : ItemType.textDisplay);
         programRow.setLabel(this.getContext().getString(R.string.MIDI_PROGRAM_NUMBER));
         programRow.setGroupKey("midiProgram");
         programRow.setValue(midiProgramParts.get(2));
         this.addCell(this.getSectionCount(), programRow);
      }

      // The projects row is offered only for an editable song that is not a smart copy. A smart
      // copy never writes projects in resetEditor.
      if (this.getSnapshotId() == null && !this.isLocked() && !this.isReadOnly()) {
         ListItem projectsRow = new ListItem("projects");
         projectsRow.setItemType(ItemType.button);
         projectsRow.setLabel(this.getContext().getString(R.string.PROJECTS));
         projectsRow.setValue(this.formatProjectNames(this.getSelectedProjects()));
         projectsRow.setActionListener(new ProjectPickerSelect(this));
         projectsRow.setClickable(true);
         this.addCell(this.getSectionCount(), projectsRow);
      }

      ListItem activeRow = new ListItem("active");
      activeRow.setItemType(!this.isReadOnly() && !this.isLocked() ? ItemType.switchInput : ItemType.textDisplay);
      activeRow.setLabel(this.getContext().getString(R.string.ACTIVE));
      if (!this.isReadOnly() && !this.isLocked()) {
         // A new song starts active. A read-only or locked form shows the stored flag as a
         // localized yes or no.
         activeRow.setValue(!this.isNewItem() ? App.Companion.getInstance().getDatabase().getRecordField(TableName.songs, this.getItemId(), "active") : "1");
      } else {
         String activeText;
         if (TextHelper.Helpers.isTruthy(App.Companion.getInstance().getDatabase().getRecordField(TableName.songs, this.getItemId(), "active"))) {
            activeText = this.getContext().getString(R.string.YES);
         } else {
            activeText = this.getContext().getString(R.string.NO);
         }

         activeRow.setValue(activeText);
      }

      this.addCell(this.getSectionCount(), activeRow);
      SectionData documentsSection = new SectionData("documents");
      documentsSection.setTitle(this.getContext().getString(TextHelper.Helpers.localizeHeading(this.getContext(), R.string.DOCUMENTS)));
      this.addSection(documentsSection);
      DocumentButton placeholderButton;
      // The placeholder button gets the id "0" and the cell id lyricsPlaceholder, matching the "0"
      // entry in documents.
      if (!this.isPreviewOnly()) {
         placeholderButton = new DocumentButton(this, "0", this.getItemId(), null, false, 0);
         placeholderButton.setCellId("lyricsPlaceholder");
         placeholderButton.setLayoutParams(this.createButtonLayoutParams(placeholderButton, false, false, false, false, false));
      } else {
         placeholderButton = null;
      }

      // Two rows share the lyricsPlaceholder id. lyricsRow is labelled by content and kept for
      // updateLyricsPlaceholder; emptyLyricsRow is used when the song has no lyrics or chords text
      // at all.
      ListItem lyricsRow = new ListItem("lyricsPlaceholder");
      lyricsRow.setItemType(ItemType.plain);
      lyricsRow.setLabel(this.getLyricsPlaceholderLabel());
      lyricsRow.setVisible(!this.isLocked());
      lyricsRow.setInline(true);
      lyricsRow.setAccessoryView(placeholderButton);
      lyricsRow.setOrientation(RowOrientation.horizontal);
      this.lyricsPlaceholderRow = lyricsRow;
      ListItem emptyLyricsRow = new ListItem("lyricsPlaceholder");
      emptyLyricsRow.setItemType(ItemType.plain);
      emptyLyricsRow.setLabel(this.getContext().getString(R.string.LYRIC));
      emptyLyricsRow.setVisible(!this.isLocked());
      emptyLyricsRow.setInline(false);
      // A new song has no id to attach files to, so only a note asking the user to save first is
      // shown. The add row appears after saveEdits reloads the form.
      if (this.isNewItem()) {
         ListItem noteRow = new ListItem("documentAddNote");
         noteRow.setItemType(ItemType.plain);
         String format = this.getContext().getString(R.string.SAVE_BEFORE_ATTACHING);
         String documentWord = TextHelper.Helpers.toLowerCaseLocale(this.getContext().getString(R.string.DOCUMENT));
         String songWord = TextHelper.Helpers.toLowerCaseLocale(this.getContext().getString(R.string.SONG));
         noteRow.setLabel(String.format(format, documentWord, songWord));
         noteRow.setEmphasis(true);
         this.addCell(this.getSectionCount(), noteRow);
      } else {
         // The button receives every attached id joined by commas, and its documents list is
         // walked. This gives document_<i> rows in stored order.
         DocumentButton availableDocumentsButton = new DocumentButton(this, TextHelper.Helpers.join(this.documents, ","), this.getItemId(), null, false, 0);
         if (availableDocumentsButton.getHasDocuments()) {
            int lastIndex = availableDocumentsButton.getDocuments().size() - 1;
            for (int i = 0; i <= lastIndex; i++) {
               String cellId = "document_" + i;
               String documentId = (String) availableDocumentsButton.getDocuments().get(i);
               // The "0" entry becomes one of the two placeholder rows. Any non-blank shared or
               // personal lyrics or chords text selects the labelled row.
               if ("0".equals(documentId)) {
                  String lyrics = this.lookupValue(TableName.songs, this.getItemId(), "lyrics");
                  String personalLyrics = this.lookupValue(TableName.songs, this.getItemId(), "personalLyrics");
                  String chords = this.lookupValue(TableName.songs, this.getItemId(), "chords");
                  String personalChords = this.lookupValue(TableName.songs, this.getItemId(), "personalChords");
                  boolean hasLyrics = !lyrics.trim().equals("");
                  boolean hasPersonalLyrics = !personalLyrics.trim().equals("");
                  boolean hasChords = !chords.trim().equals("");
                  boolean hasPersonalChords = !personalChords.trim().equals("");
                  ListItem placeholderRow = !hasLyrics && !hasPersonalLyrics && !hasChords && !hasPersonalChords ? emptyLyricsRow : lyricsRow;
                  this.addCell(this.getSectionCount(), placeholderRow);
               } else {
                  String name = App.Companion.getInstance().getDatabase().getRecordField(TableName.documents, documentId, "name");
                  String addedUser = App.Companion.getInstance().getDatabase().getRecordField(TableName.documents, documentId, "addedUser");
                  boolean editable;
                  // A document is editable when the editor isn't locked and either the song is
                  // writable or the current user added that document.
                  if (!this.isLocked() && (!this.isReadOnly() || Objects.equals(addedUser, App.Companion.getInstance().getSelectedUser()))) {
                     editable = true;
                  } else {
                     editable = false;
                  }

                  DocumentButton button;
                  if (!this.isPreviewOnly()) {
                     button = new DocumentButton(this, documentId, this.getItemId(), null, false, 0);
                     button.setCellId(cellId);
                     button.setLayoutParams(this.createButtonLayoutParams(button, editable, !editable && !this.isLocked(), false, false, false));
                  } else {
                     button = null;
                  }

                  ListItem row = new ListItem(cellId);
                  row.setItemType(ItemType.plain);
                  row.setLabel(name);
                  row.setDeletable(true);
                  row.setActionListener(new DocumentEditSelectAlt(this));
                  row.setClickable(editable);
                  row.setEditable(editable);
                  // Clickable, editable and visible all follow the computed flag. A locked editor
                  // then forces editable to true, so setInline gets true for each of its rows.
                  row.setVisible(editable);
                  if (this.isLocked()) {
                     editable = true;
                  }

                  row.setInline(editable);
                  row.setAccessoryView(button);
                  row.setOrientation(RowOrientation.horizontal);
                  this.addCell(this.getSectionCount(), row);
               }
            }
         }

         if (!this.isLocked()) {
            ListItem addRow = new ListItem("add_document");
            addRow.setItemType(ItemType.plain);
            addRow.setLabel(this.getContext().getString(R.string.ADD_A_DOCUMENT));
            addRow.setAddItem(true);
            this.addCell(this.getSectionCount(), addRow);
         }
      }

      SectionData recordingsSection = new SectionData("recordings");
      recordingsSection.setTitle(this.getContext().getString(TextHelper.Helpers.localizeHeading(this.getContext(), R.string.RECORDINGS)));
      this.addSection(recordingsSection);
      // New songs again show only the save-first note. Saved songs list their recordings the same
      // way as their documents.
      if (this.isNewItem()) {
         ListItem noteRow = new ListItem("recordingAddNote");
         noteRow.setItemType(ItemType.plain);
         String format = this.getContext().getString(R.string.SAVE_BEFORE_ATTACHING);
         String recordingWord = TextHelper.Helpers.toLowerCaseLocale(this.getContext().getString(R.string.RECORDING));
         String songWord = TextHelper.Helpers.toLowerCaseLocale(this.getContext().getString(R.string.SONG));
         noteRow.setLabel(String.format(format, recordingWord, songWord));
         noteRow.setEmphasis(true);
         this.addCell(this.getSectionCount(), noteRow);
      } else {
         // The joined ids go through the button, and its recordings list gives the rows
         // recording_0 onward.
         RecordingButton availableRecordingsButton = new RecordingButton(this, TextHelper.Helpers.join(this.recordings, ","), this.getItemId(), null, false, 0);
         if (availableRecordingsButton.hasRecordings) {
            int lastIndex = availableRecordingsButton.getRecordings().size() - 1;
            for (int i = 0; i <= lastIndex; i++) {
               String cellId = "recording_" + i;
               String recordingId = (String) availableRecordingsButton.getRecordings().get(i);
               String name = App.Companion.getInstance().getDatabase().getRecordField(TableName.recordings, recordingId, "name");
               String addedUser = App.Companion.getInstance().getDatabase().getRecordField(TableName.recordings, recordingId, "addedUser");
               boolean editable;
               // A recording is editable under the same rule as a document: not locked, and either
               // a writable song or a recording the current user added.
               if (!this.isLocked() && (!this.isReadOnly() || Objects.equals(addedUser, App.Companion.getInstance().getSelectedUser()))) {
                  editable = true;
               } else {
                  editable = false;
               }

               RecordingButton button;
               if (!this.isPreviewOnly()) {
                  button = new RecordingButton(this, recordingId, this.getItemId(), this.recordingPlayer, false, 0);
                  button.setCellId(cellId);
                  button.setLayoutParams(this.createButtonLayoutParams(button, editable, !editable && !this.isLocked(), false, false, false));
               } else {
                  button = null;
               }

               ListItem row = new ListItem(cellId);
               row.setItemType(ItemType.plain);
               row.setLabel(name);
               row.setDeletable(true);
               row.setActionListener(new RecordingEditSelectAlt(this));
               row.setClickable(editable);
               row.setEditable(editable);
               row.setVisible(editable);
               if (this.isLocked()) {
                  editable = true;
               }

               row.setInline(editable);
               row.setAccessoryView(button);
               row.setOrientation(RowOrientation.horizontal);
               this.addCell(this.getSectionCount(), row);
            }
         }

         if (!this.isLocked()) {
            ListItem addRow = new ListItem("add_recording");
            addRow.setItemType(ItemType.plain);
            addRow.setLabel(this.getContext().getString(R.string.ADD_A_RECORDING));
            addRow.setAddItem(true);
            this.addCell(this.getSectionCount(), addRow);
         }
      }

      SectionData midiPresetsSection = new SectionData("midiPresets");
      midiPresetsSection.setTitle(this.getContext().getString(TextHelper.Helpers.localizeHeading(this.getContext(), R.string.MIDI_PRESETS)));
      this.addSection(midiPresetsSection);
      // Unlike the other two sections, the MIDI presets section has no save-first note. Its rows
      // come from the button's midiPresets list when the button is interactive.
      MidiButton availableMidiPresetsButton = new MidiButton(this, TextHelper.Helpers.join(this.midiPresets, ","), "", null, false, 0);
      if (availableMidiPresetsButton.interactive) {
         int lastIndex = availableMidiPresetsButton.getMidiPresets().size() - 1;
         for (int i = 0; i <= lastIndex; i++) {
            String cellId = "midiPreset_" + i;
            String midiPresetId = (String) availableMidiPresetsButton.getMidiPresets().get(i);
            String name = App.Companion.getInstance().getDatabase().getRecordField(TableName.midiPresets, midiPresetId, "name");
            String addedUser = App.Companion.getInstance().getDatabase().getRecordField(TableName.midiPresets, midiPresetId, "addedUser");
            boolean editable;
            if (!this.isLocked() && (!this.isReadOnly() || Objects.equals(addedUser, App.Companion.getInstance().getSelectedUser()))) {
               editable = true;
            } else {
               editable = false;
            }

            MidiButton button;
            if (!this.isPreviewOnly()) {
               // Read-only editors use the stored MIDI song number. Otherwise the personal number
               // typed in the form takes priority over the shared one, and if both are empty the
               // value is "".
               String midiSong = this.isReadOnly() ? this.lookupValue(TableName.songs, this.getItemId(), "midiSong")
                       : !"".equals(this.getEditTextValue("personalMidiSong")) ? this.getEditTextValue("personalMidiSong")
                       : !"".equals(this.getEditTextValue("midiSong")) ? this.getEditTextValue("midiSong") : "";
               button = new MidiButton(this, midiPresetId, midiSong, this.midiOutput, false, 0);
               button.setCellId(cellId);
               button.setLayoutParams(this.createButtonLayoutParams(button, editable, !editable && !this.isLocked(), false, false, false));
            } else {
               button = null;
            }

            ListItem row = new ListItem(cellId);
            row.setItemType(ItemType.plain);
            row.setLabel(name);
            row.setDeletable(true);
            row.setActionListener(new MidiPresetEditSelectAlt(this));
            row.setClickable(editable);
            row.setEditable(editable);
            row.setVisible(editable);
            if (this.isLocked()) {
               editable = true;
            }

            row.setInline(editable);
            row.setAccessoryView(button);
            row.setOrientation(RowOrientation.horizontal);
            this.addCell(this.getSectionCount(), row);
         }
      }

      // The add row appears even for a new song, because presets are ids saved with the song
      // rather than files attached to it.
      if (!this.isLocked()) {
         ListItem addRow = new ListItem("add_midi_preset");
         addRow.setItemType(ItemType.plain);
         addRow.setLabel(this.getContext().getString(R.string.ADD_MIDI_PRESETS));
         addRow.setAddItem(true);
         this.addCell(this.getSectionCount(), addRow);
      }

      // The web search rows appear when the editor isn't locked and either the song is writable or
      // any personal lyrics, chords or notes sync setting is on.
      if (!this.isLocked() && (!this.isReadOnly()
              || TextHelper.Helpers.isTruthy(App.Companion.getInstance().getSetting("personalSyncLyrics"))
              || TextHelper.Helpers.isTruthy(App.Companion.getInstance().getSetting("personalSyncChords"))
              || TextHelper.Helpers.isTruthy(App.Companion.getInstance().getSetting("personalSyncNotes")))) {
         this.addSection(new SectionData(""));
         ListItem searchLyricsRow = new ListItem("webSearchLyrics");
         searchLyricsRow.setItemType(ItemType.navigation);
         searchLyricsRow.setLabel(this.getContext().getString(R.string.SEARCH_FOR_LYRICS));
         searchLyricsRow.setActionListener(new WebSearchSelectFirst(this));
         searchLyricsRow.setClickable(true);
         this.addCell(this.getSectionCount(), searchLyricsRow);
         ListItem searchChordsRow = new ListItem("webSearchChords");
         searchChordsRow.setItemType(ItemType.navigation);
         searchChordsRow.setLabel(this.getContext().getString(R.string.SEARCH_FOR_CHORDS));
         searchChordsRow.setActionListener(new WebSearchSelectSecond(this));
         searchChordsRow.setClickable(true);
         this.addCell(this.getSectionCount(), searchChordsRow);
         ListItem searchFactsRow = new ListItem("webSearchFacts");
         searchFactsRow.setItemType(ItemType.navigation);
         searchFactsRow.setLabel(this.getContext().getString(R.string.SEARCH_FOR_FACTS));
         searchFactsRow.setActionListener(new WebSearchSelectThird(this));
         searchFactsRow.setClickable(true);
         this.addCell(this.getSectionCount(), searchFactsRow);
      }

      this.addSection(new SectionData(""));
      int lyricsLines;
      // Wide layouts give lyrics 9 lines and chords and notes 6. Narrow layouts give 7 and 4.
      if (App.Companion.getInstance().getMainView().isWideLayout()) {
         lyricsLines = 9;
      } else {
         lyricsLines = 7;
      }

      int otherLines;
      if (App.Companion.getInstance().getMainView().isWideLayout()) {
         otherLines = 6;
      } else {
         otherLines = 4;
      }

      ListItem lyricsInputRow = new ListItem("lyrics");
      lyricsInputRow.setItemType(!this.isReadOnly() && !this.isLocked() ? ItemType.textInputMultiline : ItemType.textViewMultiline);
      lyricsInputRow.setLines(lyricsLines);
      String lyricsLabel;
      if (TextHelper.Helpers.isTruthy(App.Companion.getInstance().getSetting("personalSyncLyrics")) && !this.isLocked()) {
         lyricsLabel = this.getContext().getString(R.string.SHARED_LYRIC);
      } else {
         lyricsLabel = this.getContext().getString(R.string.LYRIC);
      }

      lyricsInputRow.setLabel(lyricsLabel);
      lyricsInputRow.setValue(this.lookupValue(TableName.songs, this.getItemId(), "lyrics"));
      lyricsInputRow.setCapitalization(Capitalization.sentences);
      lyricsInputRow.setScrollable(true);
      lyricsInputRow.setWrapText(true);
      lyricsInputRow.setSaveable(true);
      this.addCell(this.getSectionCount(), lyricsInputRow);
      ListItem presentationRow = new ListItem("lyricsPresentation");
      presentationRow.setItemType(ItemType.segmentedButton);
      presentationRow.setLabel(this.getContext().getString(R.string.DOCUMENT_PRESENTATION));
      presentationRow.setSegments(App.Companion.getInstance().getDocumentPresentationLabels());
      // The stored presentation is 0-based and the segments are 1-based, so a stored "0" selects
      // segment "1". resetEditor subtracts 1 again on save.
      presentationRow.setValue(String.valueOf(TextHelper.Helpers.parseLeadingInt(this.lookupValue(TableName.songs, this.getItemId(), "lyricsPresentation")) + 1));
      presentationRow.setDefaultValue("1");
      this.addCell(this.getSectionCount(), presentationRow);
      // Each personal text field gets its own section after its shared field, and only when its
      // sync setting is on and the editor isn't locked.
      if (TextHelper.Helpers.isTruthy(App.Companion.getInstance().getSetting("personalSyncLyrics")) && !this.isLocked()) {
         this.addSection(new SectionData(""));
         ListItem personalLyricsRow = new ListItem("personalLyrics");
         personalLyricsRow.setItemType(ItemType.textInputMultiline);
         personalLyricsRow.setLines(lyricsLines);
         personalLyricsRow.setLabel(this.getContext().getString(R.string.PERSONAL_LYRIC));
         personalLyricsRow.setValue(this.lookupValue(TableName.songs, this.getItemId(), "personalLyrics"));
         personalLyricsRow.setCapitalization(Capitalization.sentences);
         personalLyricsRow.setScrollable(true);
         personalLyricsRow.setWrapText(true);
         personalLyricsRow.setSaveable(true);
         this.addCell(this.getSectionCount(), personalLyricsRow);
         ListItem personalPresentationRow = new ListItem("personalLyricsPresentation");
         personalPresentationRow.setItemType(ItemType.segmentedButton);
         personalPresentationRow.setLabel(this.getContext().getString(R.string.DOCUMENT_PRESENTATION));
         personalPresentationRow.setSegments(App.Companion.getInstance().getDocumentPresentationLabels());
         personalPresentationRow.setValue(String.valueOf(TextHelper.Helpers.parseLeadingInt(this.lookupValue(TableName.songs, this.getItemId(), "personalLyricsPresentation")) + 1));
         personalPresentationRow.setDefaultValue("1");
         this.addCell(this.getSectionCount(), personalPresentationRow);
      }

      this.addSection(new SectionData(""));
      ListItem chordsRow = new ListItem("chords");
      chordsRow.setItemType(!this.isReadOnly() && !this.isLocked() ? ItemType.textInputMultiline : ItemType.textViewMultiline);
      chordsRow.setLines(otherLines);
      String chordsLabel;
      if (TextHelper.Helpers.isTruthy(App.Companion.getInstance().getSetting("personalSyncChords")) && !this.isLocked()) {
         chordsLabel = this.getContext().getString(R.string.SHARED_CHORDS);
      } else {
         chordsLabel = this.getContext().getString(R.string.CHORDS);
      }

      chordsRow.setLabel(chordsLabel);
      chordsRow.setValue(this.lookupValue(TableName.songs, this.getItemId(), "chords"));
      chordsRow.setCapitalization(Capitalization.words);
      chordsRow.setScrollable(true);
      chordsRow.setWrapText(true);
      chordsRow.setSaveable(true);
      this.addCell(this.getSectionCount(), chordsRow);
      if (TextHelper.Helpers.isTruthy(App.Companion.getInstance().getSetting("personalSyncChords")) && !this.isLocked()) {
         this.addSection(new SectionData(""));
         ListItem personalChordsRow = new ListItem("personalChords");
         personalChordsRow.setItemType(ItemType.textInputMultiline);
         personalChordsRow.setLines(otherLines);
         personalChordsRow.setLabel(this.getContext().getString(R.string.PERSONAL_CHORDS));
         personalChordsRow.setValue(this.lookupValue(TableName.songs, this.getItemId(), "personalChords"));
         personalChordsRow.setCapitalization(Capitalization.words);
         personalChordsRow.setScrollable(true);
         personalChordsRow.setWrapText(true);
         personalChordsRow.setSaveable(true);
         this.addCell(this.getSectionCount(), personalChordsRow);
      }

      this.addSection(new SectionData(""));
      ListItem notesRow = new ListItem("notes");
      notesRow.setItemType(!this.isReadOnly() && !this.isLocked() ? ItemType.textInputMultiline : ItemType.textViewMultiline);
      notesRow.setLines(otherLines);
      String notesLabel;
      if (TextHelper.Helpers.isTruthy(App.Companion.getInstance().getSetting("personalSyncNotes")) && !this.isLocked()) {
         notesLabel = this.getContext().getString(R.string.SHARED_NOTES);
      } else {
         notesLabel = this.getContext().getString(R.string.NOTES);
      }

      notesRow.setLabel(notesLabel);
      notesRow.setValue(this.lookupValue(TableName.songs, this.getItemId(), "notes"));
      notesRow.setScrollable(true);
      notesRow.setSaveable(true);
      this.addCell(this.getSectionCount(), notesRow);
      if (TextHelper.Helpers.isTruthy(App.Companion.getInstance().getSetting("personalSyncNotes")) && !this.isLocked()) {
         this.addSection(new SectionData(""));
         ListItem personalNotesRow = new ListItem("personalNotes");
         personalNotesRow.setItemType(ItemType.textInputMultiline);
         personalNotesRow.setLines(otherLines);
         personalNotesRow.setLabel(this.getContext().getString(R.string.PERSONAL_NOTES));
         personalNotesRow.setValue(this.lookupValue(TableName.songs, this.getItemId(), "personalNotes"));
         personalNotesRow.setScrollable(true);
         personalNotesRow.setSaveable(true);
         this.addCell(this.getSectionCount(), personalNotesRow);
      }

      // An editable preview on the main screen gets a smart copy button. Every other form gets a
      // footer listing the set lists that include the song.
      if (!this.isReadOnly() && !this.isLocked() && this.isPreviewOnly() && App.Companion.getInstance().getNavigationController() instanceof MainScreen) {
         this.addSection(new SectionData("smartCopy"));
         ListItem smartCopyRow = new ListItem("smartCopy");
         smartCopyRow.setItemType(ItemType.cellButton);
         smartCopyRow.setLabel(this.getContext().getString(R.string.BUTTON_SMART_COPY));
         smartCopyRow.setActionListener(new SmartCopyFromCellSelect(this));
         smartCopyRow.setClickable(true);
         this.addCell(this.getSectionCount(), smartCopyRow);
      } else {
         ArrayList<String> setListNames = this.getIncludedSetLists(this.getItemId());
         String footer;
         if (setListNames.size() > 0) {
            // The footer reads as a heading line followed by one set list per line, or as a single
            // not-included line.
            footer = String.format("%s\n%s", this.getContext().getString(R.string.SONG_INCLUDED), TextHelper.Helpers.join(setListNames, "\n"));
         } else {
            footer = String.format("%s", this.getContext().getString(R.string.SONG_NOT_INCLUDED));
         }

         // Only admin users also see the song's ratings under the set lists, separated by a blank
         // line.
         if (TextHelper.Helpers.isTruthy(App.Companion.getInstance().getDatabase().getRecordField(TableName.users, App.Companion.getInstance().getSelectedUser(), "admin"))) {
            String footerStart = footer + "\n\n";
            ArrayList<String> ratingLines = this.getRatingLines(this.getItemId());
            if (ratingLines.size() > 0) {
               footer = footerStart + String.format("%s\n%s", this.getContext().getString(R.string.RATINGS), TextHelper.Helpers.join(ratingLines, "\n"));
            } else {
               footer = footerStart + String.format("%s", this.getContext().getString(R.string.SONG_NOT_RATED));
            }
         }

         SectionData footerSection = new SectionData("footer");
         footerSection.setFooter(footer);
         this.addSection(footerSection);
      }

      // The syncer is cleared before the dimming pass, which runs last once every row has been
      // added.
      App.Companion.getInstance().getDatabase().setSyncer(null);
      this.updateChangedIndicators();
   }

   public final void setRecordingPlayer(RecordingPlayer recordingPlayer) {
      this.recordingPlayer = recordingPlayer;
   }

   public final void setPickedTags(ArrayList<String> tagsPicked) {
      // The picker's list replaces tags directly, and the tags row is relabelled from it.
      this.tags = tagsPicked;
      this.updateFieldValue("tags", this.formatTagNames(tagsPicked));
      this.setSaveNeeded(true);
      this.updateButtons();
   }

   // Shows or hides the lyrics/chords placeholder row among the documents.
   public final void updateLyricsPlaceholder() {
      // Read-only editors never add or remove the placeholder.
      if (this.isReadOnly()) {
         return;
      }

      int section = this.indexOfSection("documents");
      // The label reflects the current lyrics and chords text. It is pushed to the kept row even
      // when nothing is added or removed.
      String label = this.getLyricsPlaceholderLabel();
      ListItem placeholderRow = this.lyricsPlaceholderRow;
      if (placeholderRow != null) {
         placeholderRow.setLabel(label);
      }

      // A non-empty label adds "0" to documents and the row to the section when they are missing.
      // An empty label removes both. Any other case leaves changed false, so no reload happens.
      boolean changed = true;
      if (!label.equals("")) {
         // For example, typing the first chord line gives the label CHORDS, so "0" is appended and
         // the placeholder row is added. Clearing all lyrics and chords later removes both again.
         if (!this.documents.contains("0")) {
            this.documents.add("0");
            ListItem row = this.lyricsPlaceholderRow;
            if (row != null) {
               // Without a kept row, "0" is still added to documents but no cell is added and no
               // reload follows.
               this.addCell(section + 1, row);
            } else {
               changed = false;
            }
         } else {
            changed = false;
         }
      } else if (this.documents.contains("0")) {
         this.documents.remove("0");
         this.removeCellById("lyricsPlaceholder", section + 1);
      } else {
         changed = false;
      }

      if (changed) {
         this.reloadData(false, false);
      }
   }

   public void closePopup() {
      // Only a popup activity can be finished with a result. In any other host the intent is built
      // and then dropped.
      ALActivity activity = this.getActivity();
      ALPopup popup;
      if (activity instanceof ALPopup) {
         popup = (ALPopup) activity;
      } else {
         popup = null;
      }

      Intent intent = new Intent();
      // The audioEdited flag travels back to the opener as an extra, whether or not anything was
      // saved.
      intent.putExtra("audioEdited", this.audioEdited);
      if (popup != null) {
         popup.finishWithResult(intent);
      }
   }

   public final void webSearch(String cellId) {
      // The query is built from the name and artist as currently typed, plus a lowercased word
      // chosen by the row that was tapped.
      String name = this.getEditTextValue("name");
      String artist = this.getEditTextValue("artist");
      String searchTerm;
      if ("webSearchLyrics".equals(cellId)) {
         searchTerm = this.getContext().getString(R.string.LYRIC).toLowerCase(Locale.ROOT);
      } else {
         searchTerm = "";
      }

      // Later checks override the default: a facts row replaces the empty term, and an unknown
      // cell id keeps the empty term.
      if ("webSearchChords".equals(cellId)) {
         searchTerm = this.getContext().getString(R.string.CHORDS).toLowerCase(Locale.ROOT);
      }

      if ("webSearchFacts".equals(cellId)) {
         searchTerm = this.getContext().getString(R.string.SONG_FACTS).toLowerCase(Locale.ROOT);
      }

      String query = name + " " + artist + " " + searchTerm;
      String encodedQuery;
      try {
         // URLEncoder turns spaces into plus signs, so "My Song Band lyrics" becomes
         // "My+Song+Band+lyrics".
         encodedQuery = URLEncoder.encode(query, "UTF-8");
      } catch (UnsupportedEncodingException e) {
         // If UTF-8 isn't available, only the spaces are replaced, leaving other characters as
         // typed.
         encodedQuery = query.replace(" ", "+");
      }

      // The encoded query is appended to a Google search address and opened through App.openUrl.
      String url = "https://www.google.com/search?q=" + encodedQuery;
      App.Companion.getInstance().openUrl(url, this.getContext());
   }

   @Override
   public void prepareEdit() {
      // The editor is marked as a copy so that resetEditor saves under a new id. Documents and
      // recordings are cleared so the copy starts without files, while MIDI presets and tags are
      // kept.
      this.setCopy(true);
      this.documents.clear();
      this.recordings.clear();
      // The form is rebuilt with the cleared lists before the custom fields are reset, so their
      // rows exist to receive the empty text.
      this.reloadData(true, false);
      for (String customFieldId : App.Companion.getInstance().getCustomFieldsForTable(TableName.songs, App.Companion.getInstance().getSelectedProject())) {
         // A custom field whose copyValues flag is off starts empty in the copy.
         if (!TextHelper.Helpers.isTruthy(App.Companion.getInstance().getDatabase().getRecordField(TableName.customFields, customFieldId, "copyValues"))) {
            String fieldId = String.format("custom_%s", customFieldId);
            this.setTextAndNotify(fieldId, "");
         }
      }
   }

   @Override
   public void onCopyClicked() {
      InputDialogFragment dialog = new InputDialogFragment();
      Bundle arguments = new Bundle();
      arguments.putString("title", this.getContext().getString(R.string.COPY_SONG));
      arguments.putString("message", "");
      // A song that isn't a smart copy offers smart copy (result 1, which calls takeSnapshot) and
      // plain copy (result 2, which calls showCopyDialog). A smart copy only offers plain copy as
      // its first button.
      if (this.getSnapshotId() == null) {
         arguments.putString("button1Text", this.getContext().getString(R.string.BUTTON_SMART_COPY));
         arguments.putString("button2Text", this.getContext().getString(R.string.BUTTON_COPY));
         arguments.putString("button3Text", this.getContext().getString(R.string.BUTTON_CANCEL));
      } else {
         arguments.putString("button1Text", this.getContext().getString(R.string.BUTTON_COPY));
         arguments.putString("button2Text", this.getContext().getString(R.string.BUTTON_CANCEL));
      }

      dialog.setArguments(arguments);
      dialog.setTargetFragment(this, ViewUtils.Companion.toUnsignedShort(R.id.copy));
      dialog.show(this.getFragmentManager(), "copy");
   }

   // Validates the fields, then writes the song and its attachments to the database.
   @Override
   public boolean resetEditor() {
      // With nothing unsaved the method reports success without writing. This lets saveAndClose
      // close at once.
      if (!this.getSaveNeeded()) {
         return true;
      }

      // Validation runs only for writable songs. Each failing check shows one dialog, reselects
      // the record in the song list and returns false before anything is written.
      if (!this.isReadOnly()) {
         // The name is required unless a smart copy is being shown, because an empty name there
         // falls back to the parent's.
         if (this.getEditTextValue("name").length() == 0 && !this.getShowingSnapshot()) {
            InputDialogFragment dialog = new InputDialogFragment();
            Bundle arguments = new Bundle();
            arguments.putString("title", "");
            String format = this.getContext().getString(R.string.VALIDATE_NAME);
            String message = String.format(format, TextHelper.Helpers.toLowerCaseLocale(this.getContext().getString(R.string.SONG)));
            arguments.putString("message", message);
            arguments.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
            dialog.setArguments(arguments);
            dialog.setTargetFragment(this, 0);
            dialog.show(this.getFragmentManager(), "validateName");
            this.reselectRecord(this.getItemId(), "SongList");
            return false;
         }

         // At least one project is required, except when copying to another account or saving a
         // shown smart copy.
         if (this.getTargetAccount() == null && !this.getShowingSnapshot() && this.getSelectedProjects().length() == 0) {
            InputDialogFragment dialog = new InputDialogFragment();
            Bundle arguments = new Bundle();
            arguments.putString("title", "");
            String format = this.getContext().getString(R.string.VALIDATE_PROJECTS);
            String message = String.format(format, TextHelper.Helpers.toLowerCaseLocale(this.getContext().getString(R.string.SONG)));
            arguments.putString("message", message);
            arguments.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
            dialog.setArguments(arguments);
            dialog.setTargetFragment(this, 0);
            dialog.show(this.getFragmentManager(), "validateProjects");
            this.reselectRecord(this.getItemId(), "SongList");
            return false;
         }

         // The chosen subdivision's subdivisionsPerBeat value is looked up, and 0 or a missing
         // value counts as 1 so the tempo is compared as it is.
         int subdivisionsPerBeat = TextHelper.Helpers.parseLeadingInt(App.Companion.getInstance().getDatabase().getRecordField(TableName.tempoSubdivisions, this.findKeyForName("tempoSubdivisions"), "subdivisionsPerBeat"));
         if (subdivisionsPerBeat == 0) {
            subdivisionsPerBeat = 1;
         }

         // The tempo times subdivisions may not exceed 600. For example, 320 with 2 per beat gives
         // 640, so the limit is reported as 300.
         if (TextHelper.Helpers.parseLeadingInt(this.getNumericValue("tempo")) * subdivisionsPerBeat > 600) {
            String subdivisionName = App.Companion.getInstance().getDatabase().getRecordField(TableName.tempoSubdivisions, this.findKeyForName("tempoSubdivisions"), "name");
            String message;
            // A subdivision count outside 1 to 4 leaves message null. No dialog is shown and
            // validation continues.
            switch (subdivisionsPerBeat) {
               case 1:
                  message = String.format(this.getContext().getString(R.string.VALIDATE_MAX_TEMPO), 600);
                  break;
               case 2:
                  message = String.format(this.getContext().getString(R.string.VALIDATE_MAX_TEMPO_SUBDIVISIONS), subdivisionName, 300);
                  break;
               case 3:
                  message = String.format(this.getContext().getString(R.string.VALIDATE_MAX_TEMPO_SUBDIVISIONS), subdivisionName, 200);
                  break;
               case 4:
                  message = String.format(this.getContext().getString(R.string.VALIDATE_MAX_TEMPO_SUBDIVISIONS), subdivisionName, 150);
                  break;
               default:
                  message = null;
                  break;
            }

            if (message != null) {
               InputDialogFragment dialog = new InputDialogFragment();
               Bundle arguments = new Bundle();
               arguments.putString("title", "");
               arguments.putString("message", message);
               arguments.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
               dialog.setArguments(arguments);
               dialog.setTargetFragment(this, 0);
               dialog.show(this.getFragmentManager(), "validateFastTempo");
               this.reselectRecord(this.getItemId(), "SongList");
               return false;
            }
         } else if (TextHelper.Helpers.parseLeadingInt(this.getNumericValue("tempo")) > 0 && TextHelper.Helpers.parseLeadingInt(this.getNumericValue("tempo")) < 15) {
            InputDialogFragment dialog = new InputDialogFragment();
            Bundle arguments = new Bundle();
            arguments.putString("title", "");
            String message = String.format(this.getContext().getString(R.string.VALIDATE_MIN_TEMPO), 15);
            arguments.putString("message", message);
            arguments.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
            dialog.setArguments(arguments);
            dialog.setTargetFragment(this, 0);
            dialog.show(this.getFragmentManager(), "validateSlowTempo");
            this.reselectRecord(this.getItemId(), "SongList");
            return false;
         }

         // A pre-roll longer than the auto scroll duration is rejected. Both values are read the
         // same way they are saved.
         if (TextHelper.Helpers.parseLeadingInt(this.getIntegerValue("autoScrollPreRoll")) > TextHelper.Helpers.parseLeadingInt(this.getIntegerValue("autoScrollDuration"))) {
            InputDialogFragment dialog = new InputDialogFragment();
            Bundle arguments = new Bundle();
            arguments.putString("title", "");
            arguments.putString("message", this.getContext().getString(R.string.VALIDATE_MAX_PREROLL));
            arguments.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
            dialog.setArguments(arguments);
            dialog.setTargetFragment(this, 0);
            dialog.show(this.getFragmentManager(), "validateSlowTempo");
            this.reselectRecord(this.getItemId(), "SongList");
            return false;
         }

         // More than 14 lines in the shared or personal chords shows a warning once. The save
         // still goes on.
         if (!this.chordsLengthWarned) {
            int chordsLines = TextHelper.Helpers.split(this.getTextValue("chords"), "\n").size();
            int personalChordsLines = TextHelper.Helpers.split(this.getTextValue("personalChords"), "\n").size();
            if (chordsLines > 14 || personalChordsLines > 14) {
               InputDialogFragment dialog = new InputDialogFragment();
               Bundle arguments = new Bundle();
               arguments.putString("title", "");
               arguments.putString("message", this.getContext().getString(R.string.VALIDATE_CHORDS_LENGTH));
               arguments.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
               dialog.setArguments(arguments);
               dialog.setTargetFragment(this, 0);
               dialog.show(this.getFragmentManager(), "validateChordsLength");
               this.chordsLengthWarned = true;
            }
         }

         String midiSong = this.getEditTextValue("midiSong");
         // A MIDI song number must be digits only and between 0 and 127. "12a" fails because "a"
         // remains after removing the digits, and "128" fails the range.
         boolean validMidiSong = midiSong.replaceAll("\\d+", "").equals("") && TextHelper.Helpers.parseLeadingInt(midiSong) >= 0 && TextHelper.Helpers.parseLeadingInt(midiSong) <= 127;
         // With personalSyncMidi on, the personal number must pass the same test, and one dialog
         // covers both fields.
         if (TextHelper.Helpers.isTruthy(App.Companion.getInstance().getSetting("personalSyncMidi"))) {
            String personalMidiSong = this.getEditTextValue("personalMidiSong");
            if (!personalMidiSong.replaceAll("\\d+", "").equals("") || TextHelper.Helpers.parseLeadingInt(personalMidiSong) < 0 || TextHelper.Helpers.parseLeadingInt(personalMidiSong) > 127) {
               validMidiSong = false;
            }
         }

         if (!validMidiSong) {
            InputDialogFragment dialog = new InputDialogFragment();
            Bundle arguments = new Bundle();
            arguments.putString("title", "");
            String format = this.getContext().getString(R.string.VALIDATE_MIDI_SONG_NUMBER);
            String message = String.format(format, TextHelper.Helpers.toLowerCaseLocale(this.getContext().getString(R.string.SONG)));
            arguments.putString("message", message);
            arguments.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
            dialog.setArguments(arguments);
            dialog.setTargetFragment(this, 0);
            dialog.show(this.getFragmentManager(), "validateMidiSong");
            this.reselectRecord(this.getItemId(), "SongList");
            return false;
         }
      }

      // The old values are captured before the item id can be cleared. For a new song, oldProjects
      // defaults to the selected project and there are no old attachments.
      String oldProjects = App.Companion.getInstance().getSelectedProject();
      String oldDocuments;
      String oldRecordings;
      if (!this.isNewItem()) {
         oldDocuments = this.lookupValue(TableName.songs, this.getItemId(), "documents");
         oldRecordings = this.lookupValue(TableName.songs, this.getItemId(), "recordings");
         oldProjects = this.lookupValue(TableName.songs, this.getItemId(), "projects");
      } else {
         oldDocuments = "";
         oldRecordings = "";
      }

      // A copy, a copy to another account and a shown smart copy each save under a fresh id, so
      // the source record isn't overwritten.
      if (this.isCopy() || this.getTargetAccount() != null || this.getShowingSnapshot()) {
         this.setItemId(null);
      }

      // The placeholder is synced first, so the "0" entry in documents matches the lyrics and
      // chords text about to be saved.
      this.updateLyricsPlaceholder();
      App.Companion.getInstance().getDatabase().setSyncer(this);
      // The record before the writes is kept so that dateUpdated is set only when something really
      // changed.
      DefaultValueMap oldRecord = App.Companion.getInstance().getDatabase().getRecord(TableName.songs, this.getItemId());
      if (!this.isReadOnly()) {
         if (this.isNewItem() || this.isCopy() || this.getTargetAccount() != null || this.getShowingSnapshot()) {
            // For a new song or any copy, the id returned by writing the added timestamp becomes
            // the item id, and every later write uses it.
            this.setItemId(App.Companion.getInstance().getDatabase().writeField(TableName.songs, this.getItemId(), "added", FormatHelper.Formatter.formatSqlDateTime(new Date(), true)));
         }

         if (this.isCopy() || this.getShowingSnapshot()) {
            // A plain copy and a shown smart copy both record the snapshot id as their parent.
            App.Companion.getInstance().getDatabase().writeField(TableName.songs, this.getItemId(), "parent", this.getSnapshotId());
         }

         this.saveFieldValue(TableName.songs, this.getItemId(), "name", this.getEditTextValue("name"));
         this.saveFieldValue(TableName.songs, this.getItemId(), "artist", this.getEditTextValue("artist"));
         // A copy to another account is placed in all active projects found there. A smart copy
         // has no projects written, and any other song gets the selected ones.
         if (this.getTargetAccount() != null) {
            ArrayList<String> activeProjects = new ArrayList<>(App.Companion.getInstance().getDatabase().filterRowsByField(TableName.projects, "active", "1").keySet());
            App.Companion.getInstance().getDatabase().writeField(TableName.songs, this.getItemId(), "projects", TextHelper.Helpers.join(activeProjects, ","));
         } else if (this.getSnapshotId() == null) {
            App.Companion.getInstance().getDatabase().writeField(TableName.songs, this.getItemId(), "projects", this.getSelectedProjects());
         }

         // The active switch is stored as "1" or "0" with writeField, so it is written even when
         // it equals the parent's value.
         String active = this.isSwitchChecked("active") ? "1" : "0";
         App.Companion.getInstance().getDatabase().writeField(TableName.songs, this.getItemId(), "active", active);
         // Tags are left out of a copy to another account.
         if (this.getTargetAccount() == null) {
            this.saveFieldValue(TableName.songs, this.getItemId(), "tags", TextHelper.Helpers.join(this.tags, ","));
         }

         this.saveFieldValue(TableName.songs, this.getItemId(), "color", this.findKeyForName("color"));
         this.saveFieldValue(TableName.songs, this.getItemId(), "midiSong", this.getNumericValue("midiSong"));
         if ("36".equals(App.Companion.getInstance().getSetting("midiInputProgramChange"))) {
            this.saveFieldValue(TableName.songs, this.getItemId(), "midiProgram", this.getMidiProgramValue());
         }

         this.saveFieldValue(TableName.songs, this.getItemId(), "key", this.getEditTextValue("key"));
         this.saveFieldValue(TableName.songs, this.getItemId(), "personalTranspose", String.valueOf(this.getIntValue("personalTranspose")));
         this.saveFieldValue(TableName.songs, this.getItemId(), "personalTransposeEnharmonics", this.getRadioValue("personalTransposeEnharmonics"));
         this.saveFieldValue(TableName.songs, this.getItemId(), "pitch", this.findKeyForName("pitch"));
         this.saveFieldValue(TableName.songs, this.getItemId(), "timeSignature", this.getEditTextValue("timeSignature"));
         String tempo = this.getNumericValue("tempo");
         // A tempo with a decimal point or comma is reformatted through the shared number format,
         // with the minimum fraction digits lowered to 0 and then put back to 2 so other users of
         // that format are unaffected.
         if (tempo.contains(".") || tempo.contains(",")) {
            App.Companion.getInstance().getNumberFormat().setMinimumFractionDigits(0);
            tempo = App.Companion.getInstance().getNumberFormat().format(Float.valueOf(TextHelper.Helpers.parseLeadingFloat(tempo)));
            App.Companion.getInstance().getNumberFormat().setMinimumFractionDigits(2);
         }

         this.saveFieldValue(TableName.songs, this.getItemId(), "tempo", tempo);
         this.saveFieldValue(TableName.songs, this.getItemId(), "tempoSubdivisions", this.findKeyForName("tempoSubdivisions"));
         this.saveFieldValue(TableName.songs, this.getItemId(), "duration", this.getIntegerValue("duration"));
         if ("2".equals(App.Companion.getInstance().getSetting("autoScrollCalculation"))) {
            this.saveFieldValue(TableName.songs, this.getItemId(), "autoScrollPreRoll", this.getIntegerValue("autoScrollPreRoll"));
            this.saveFieldValue(TableName.songs, this.getItemId(), "autoScrollDuration", this.getIntegerValue("autoScrollDuration"));
         }

         this.saveFieldValue(TableName.songs, this.getItemId(), "lyrics", this.getAutocompleteValue("lyrics"));
         this.saveFieldValue(TableName.songs, this.getItemId(), "lyricsPresentation", String.valueOf(TextHelper.Helpers.parseLeadingInt(this.getRadioValue("lyricsPresentation")) - 1));
         this.saveFieldValue(TableName.songs, this.getItemId(), "chords", this.getAutocompleteValue("chords"));
         this.saveFieldValue(TableName.songs, this.getItemId(), "notes", this.getAutocompleteValue("notes"));
         // The creator is recorded only when a new record was made, which later governs read-only
         // access in loadItem.
         if (this.isNewItem() || this.isCopy() || this.getTargetAccount() != null || this.getShowingSnapshot()) {
            App.Companion.getInstance().getDatabase().writeField(TableName.songs, this.getItemId(), "addedUser", App.Companion.getInstance().getSelectedUser());
         }
      }

      // Custom fields are saved only for this account, and only those the user may edit under the
      // same rule loadData uses.
      if (this.getTargetAccount() == null) {
         for (String customFieldId : App.Companion.getInstance().getCustomFieldsForTable(TableName.songs, App.Companion.getInstance().getSelectedProject())) {
            String fieldId = String.format("custom_%s", customFieldId);
            String addedUser = App.Companion.getInstance().getDatabase().getRecordField(TableName.customFields, customFieldId, "addedUser");
            if (!this.isLocked() && (!this.isReadOnly() || Objects.equals(addedUser, App.Companion.getInstance().getSelectedUser()))) {
               this.saveFieldValue(TableName.songs, this.getItemId(), fieldId, this.getEditTextValue(fieldId));
            }
         }
      }

      // Rating and personal values are saved unless the editor is locked, each only when its sync
      // setting is on.
      if (!this.isLocked()) {
         this.saveFieldValue(TableName.songs, this.getItemId(), "rating", this.findKeyForName("rating"));
         if (TextHelper.Helpers.isTruthy(App.Companion.getInstance().getSetting("personalSyncColor"))) {
            this.saveFieldValue(TableName.songs, this.getItemId(), "personalColor", this.findKeyForName("personalColor"));
         }

         if (TextHelper.Helpers.isTruthy(App.Companion.getInstance().getSetting("personalSyncMidi"))) {
            this.saveFieldValue(TableName.songs, this.getItemId(), "personalMidiSong", this.getNumericValue("personalMidiSong"));
         }

         if (TextHelper.Helpers.isTruthy(App.Companion.getInstance().getSetting("personalSyncPitch"))) {
            this.saveFieldValue(TableName.songs, this.getItemId(), "personalPitch", this.findKeyForName("personalPitch"));
         }

         if (TextHelper.Helpers.isTruthy(App.Companion.getInstance().getSetting("personalSyncLyrics"))) {
            this.saveFieldValue(TableName.songs, this.getItemId(), "personalLyrics", this.getAutocompleteValue("personalLyrics"));
            this.saveFieldValue(TableName.songs, this.getItemId(), "personalLyricsPresentation", String.valueOf(TextHelper.Helpers.parseLeadingInt(this.getRadioValue("personalLyricsPresentation")) - 1));
         }

         if (TextHelper.Helpers.isTruthy(App.Companion.getInstance().getSetting("personalSyncChords"))) {
            this.saveFieldValue(TableName.songs, this.getItemId(), "personalChords", this.getAutocompleteValue("personalChords"));
         }

         if (TextHelper.Helpers.isTruthy(App.Companion.getInstance().getSetting("personalSyncNotes"))) {
            this.saveFieldValue(TableName.songs, this.getItemId(), "personalNotes", this.getAutocompleteValue("personalNotes"));
         }
      }

      // Attachments are saved as comma-joined ids. A copy to another account keeps only the lyrics
      // entry "0", and only when the song had any documents.
      if (this.getTargetAccount() == null) {
         this.saveFieldValue(TableName.songs, this.getItemId(), "documents", TextHelper.Helpers.join(this.documents, ","));
         this.saveFieldValue(TableName.songs, this.getItemId(), "recordings", TextHelper.Helpers.join(this.recordings, ","));
         this.saveFieldValue(TableName.songs, this.getItemId(), "midiPresets", TextHelper.Helpers.join(this.midiPresets, ","));
      } else if (this.documents.size() > 0) {
         this.saveFieldValue(TableName.songs, this.getItemId(), "documents", "0");
      }

      DefaultValueMap newRecord = App.Companion.getInstance().getDatabase().getRecord(TableName.songs, this.getItemId());
      // A missing old record, as for a new song, always counts as a change.
      if (oldRecord == null || !oldRecord.equals(newRecord)) {
         App.Companion.getInstance().getDatabase().writeField(TableName.songs, this.getItemId(), "dateUpdated", FormatHelper.Formatter.formatSqlDateTime(new Date(), true));
      }

      App.Companion.getInstance().getDatabase().setSyncer(null);
      // The cached automation and font sizes are written after the syncer has been cleared, and
      // only for a plain copy or a copy to another account.
      if (this.isCopy() || this.getTargetAccount() != null) {
         this.saveFieldValue(TableName.songs, this.getItemId(), "automation", this.automation);
         this.saveFieldValue(TableName.songs, this.getItemId(), "lyricsFontSize", this.lyricsFontSize);
         this.saveFieldValue(TableName.songs, this.getItemId(), "chordsFontSize", this.chordsFontSize);
         this.saveFieldValue(TableName.songs, this.getItemId(), "notesFontSize", this.notesFontSize);
      }

      if (this.getTargetAccount() == null) {
         // Ids that were in the old list but are no longer attached go to deleteOrphanedFiles. Old
         // "4,7,9" with current [4,9] passes "7".
         if (!oldDocuments.equals("")) {
            ArrayList<String> removedDocuments = TextHelper.Helpers.split(oldDocuments, ",");
            removedDocuments.removeAll(this.documents);
            if (removedDocuments.size() > 0) {
               App.Companion.getInstance().deleteOrphanedFiles(TextHelper.Helpers.join(removedDocuments, ","), TableName.documents, TableName.songs, this.getItemId());
            }
         }

         if (!oldRecordings.equals("")) {
            ArrayList<String> removedRecordings = TextHelper.Helpers.split(oldRecordings, ",");
            removedRecordings.removeAll(this.recordings);
            if (removedRecordings.size() > 0) {
               App.Companion.getInstance().deleteOrphanedFiles(TextHelper.Helpers.join(removedRecordings, ","), TableName.recordings, TableName.songs, this.getItemId());
            }
         }
      }

      // When an existing, ordinary song's projects change, the file projects of its documents and
      // recordings are updated, along with those of each smart copy whose parent is this song.
      if (!this.isNewItem() && this.getTargetAccount() == null && this.getSnapshotId() == null && !Objects.equals(oldProjects, this.getSelectedProjects())) {
         App app = App.Companion.getInstance();
         app.updateFileProjects(TextHelper.Helpers.join(this.documents, ","), TableName.documents, TableName.songs);
         App.Companion.getInstance().updateFileProjects(TextHelper.Helpers.join(this.recordings, ","), TableName.recordings, TableName.songs);
         for (String songId : App.Companion.getInstance().getDatabase().getTableData(TableName.songs).keySet()) {
            if (Objects.equals(App.Companion.getInstance().getDatabase().getRecordField(TableName.songs, songId, "parent"), this.getItemId())) {
               App.Companion.getInstance().updateFileProjects(App.Companion.getInstance().getDatabase().getRecordField(TableName.songs, songId, "documents"), TableName.documents, TableName.songs);
               App.Companion.getInstance().updateFileProjects(App.Companion.getInstance().getDatabase().getRecordField(TableName.songs, songId, "recordings"), TableName.recordings, TableName.songs);
            }
         }
      }

      // After a copy to another account, the previous account's database is reopened and the
      // editor's account state is restored.
      if (this.getTargetAccount() != null) {
         String previousAccountId = this.getSavedAccount();
         if (previousAccountId != null) {
            App.Companion.getInstance().getDatabase().open(previousAccountId);
         }

         this.restoreAccount();
      } else {
         // A smart copy saved from a main screen preview takes the place of its parent in the
         // current set list, at the selected song index.
         if (this.getShowingSnapshot() && this.isPreviewOnly()) {
            if (App.Companion.getInstance().getNavigationController() instanceof MainScreen) {
               MainScreen mainScreen = (MainScreen) App.Companion.getInstance().getNavigationController();
               String setListId = mainScreen.getSetListId();
               int songIndex = mainScreen.getSelectedSongIndex();
               String setListSongsValue = App.Companion.getInstance().getDatabase().getRecordField(TableName.setLists, setListId, "songs");
               ArrayList<String> setListSongs = TextHelper.Helpers.split(setListSongsValue, ",");
               String songId = this.getItemId();
               // If no id is set, the entry already in the set list is kept.
               if (songId == null) {
                  songId = setListSongs.get(songIndex);
               }

               setListSongs.set(songIndex, songId);
               String newSetListSongs = TextHelper.Helpers.join(setListSongs, ",");
               App.Companion.getInstance().getDatabase().writeField(TableName.setLists, setListId, "songs", newSetListSongs);
               mainScreen.setSelectedSongId(this.getItemId());
               mainScreen.getSetListFragment().setSongIds(setListSongs);
               mainScreen.getSetListFragment().setSongNames(App.Companion.getInstance().getSongNames(setListSongs));
            }
         }

         // A sync is requested only when the editor wasn't opened from a picker.
         boolean sync = this.getEditDialog() == null;
         App.Companion.getInstance().saveAndSync(sync, true);
         super.resetEditor();
         // A picker that opened this editor is told the id of the saved song.
         if (this.getEditDialog() != null) {
            String itemId = this.getItemId();
            if (itemId != null) {
               PickerFragment pickerParent = this.getEditDialog();
               if (pickerParent != null) {
                  pickerParent.onItemCreated(itemId);
               }
            }
         }
      }

      super.resetEditor();
      return true;
   }

   @Override
   public void saveAndClose() {
      // The popup closes only if the save succeeded or nothing needed saving. A failed validation
      // leaves the editor open with its dialog.
      if (this.resetEditor()) {
         ALActivity activity = this.getActivity();
         ALPopup popup;
         if (activity instanceof ALPopup) {
            popup = (ALPopup) activity;
         } else {
            popup = null;
         }

         Intent intent = new Intent();
         intent.putExtra("audioEdited", this.audioEdited);
         if (popup != null) {
            popup.finishWithResult(intent);
         }
      }
   }

   @Override
   public void deleteItem() {
      // Only a saved song that is neither a copy nor a shown smart copy deletes records. Any other
      // case falls through to the base deleteItem.
      if (!this.isNewItem() && !this.isCopy() && !this.getShowingSnapshot()) {
         String itemId = this.getItemId();
         if (itemId == null) {
            return;
         }

         ArrayList<String> deleteIds = new ArrayList<>(Arrays.asList(itemId));
         String parentId = this.getSnapshotId();
         // Deleting an ordinary song also deletes every smart copy whose parent is that song.
         if (parentId == null) {
            for (String songId : App.Companion.getInstance().getDatabase().getTableData(TableName.songs).keySet()) {
               if (Objects.equals(App.Companion.getInstance().getDatabase().getRecordField(TableName.songs, songId, "parent"), this.getItemId())) {
                  deleteIds.add(songId);
               }
            }
         }

         for (String deleteId : deleteIds) {
            // Ids starting with "-" or "~" skip the set list update but are still removed from the
            // songs table.
            if (!deleteId.startsWith("-") && !deleteId.startsWith("~")) {
               for (String setListId : App.Companion.getInstance().getDatabase().getTableData(TableName.setLists).keySet()) {
                  String setListSongsValue = App.Companion.getInstance().getDatabase().getRecordField(TableName.setLists, setListId, "songs");
                  ArrayList<String> setListSongs = TextHelper.Helpers.split(setListSongsValue, ",");
                  // Each occurrence in a set list is handled in turn. A deleted smart copy is
                  // replaced by its parent; a deleted song is removed, along with its entry in
                  // completedSongs at the same index when that entry exists.
                  while (setListSongs.contains(deleteId)) {
                     int index = setListSongs.indexOf(deleteId);
                     if (parentId != null) {
                        setListSongs.set(index, parentId);
                     } else {
                        setListSongs.remove(index);
                     }

                     String newSetListSongs = TextHelper.Helpers.join(setListSongs, ",");
                     String completedSongs = App.Companion.getInstance().getDatabase().getRecordField(TableName.setLists, setListId, "completedSongs");
                     ArrayList<String> completedSongList = TextHelper.Helpers.split(completedSongs, ",");
                     if (parentId == null && completedSongList.size() > index) {
                        completedSongList.remove(index);
                        completedSongs = TextHelper.Helpers.join(completedSongList, ",");
                     }

                     App.Companion.getInstance().getDatabase().writeField(TableName.setLists, setListId, "songs", newSetListSongs);
                     App.Companion.getInstance().getDatabase().writeField(TableName.setLists, setListId, "completedSongs", completedSongs);
                  }
               }
            }

            // This editor's document and recording ids are offered for orphan cleanup for each
            // deleted id.
            if (this.documents.size() > 0) {
               App.Companion.getInstance().deleteOrphanedFiles(TextHelper.Helpers.join(this.documents, ","), TableName.documents, TableName.songs, deleteId);
            }

            if (this.recordings.size() > 0) {
               App.Companion.getInstance().deleteOrphanedFiles(TextHelper.Helpers.join(this.recordings, ","), TableName.recordings, TableName.songs, deleteId);
            }

            App.Companion.getInstance().getDatabase().removeRecord(TableName.songs, deleteId, true);
         }

         // One save and sync follows all the removals, and only then does the base class finish
         // the delete.
         App.Companion.getInstance().saveAndSync(true, true);
         super.deleteItem();
         return;
      }

      super.deleteItem();
   }

   @Override
   public void onDeleteClicked() {
      // Confirmation is asked for a saved ordinary song, or for any song with unsaved changes.
      // Otherwise the base delete runs at once.
      if (!this.isNewItem() && !this.isCopy() && !this.getShowingSnapshot() || this.getSaveNeeded()) {
         Context context;
         int messageId;
         // A smart copy gets the smart copy wording. The dialog's result returns under the
         // confirmDelete request code.
         if (this.getSnapshotId() != null) {
            context = this.getContext();
            messageId = R.string.CONFIRM_DELETE_SONG_SMART_COPY;
         } else {
            context = this.getContext();
            messageId = R.string.CONFIRM_DELETE_SONG;
         }

         String message = context.getString(messageId);
         InputDialogFragment dialog = new InputDialogFragment();
         Bundle arguments = new Bundle();
         arguments.putString("title", this.getContext().getString(R.string.DELETE_SONG));
         arguments.putString("message", message);
         arguments.putString("button1Text", this.getContext().getString(R.string.BUTTON_DELETE));
         arguments.putString("button2Text", this.getContext().getString(R.string.BUTTON_CANCEL));
         dialog.setArguments(arguments);
         dialog.setTargetFragment(this, ViewUtils.Companion.toUnsignedShort(R.id.confirmDelete));
         dialog.show(this.getFragmentManager(), "confirmDelete");
         return;
      }

      super.deleteItem();
   }

   @Override
   public void onPickerDismissed(android.support.v4.app.Fragment fragment) {
      super.onPickerDismissed(fragment);
      // Closing any picker stops playback. Dismissing the song list also releases all three
      // players, and loadItem recreates them later.
      if (!this.isPreviewOnly()) {
         RecordingPlayer player = this.recordingPlayer;
         if (player != null) {
            player.stopIfPlaying(null);
         }

         TempoPlayer tempoPlayer = this.beatBuddy;
         if (tempoPlayer != null) {
            tempoPlayer.stop(null);
         }

         if (fragment instanceof SongListFragment) {
            RecordingPlayer releasedPlayer = this.recordingPlayer;
            if (releasedPlayer != null) {
               releasedPlayer.releaseAll();
            }

            TempoPlayer releasedTempoPlayer = this.beatBuddy;
            if (releasedTempoPlayer != null) {
               releasedTempoPlayer.release();
            }

            SoundPlayer soundPlayer = this.pitchPlayer;
            if (soundPlayer != null) {
               soundPlayer.release();
            }
         }
      }
   }

   @Override
   public void loadItem() {
      // An editor with unsaved changes isn't reloaded, so a pending edit is never overwritten.
      // takeSnapshot relies on this by marking the change only after loading.
      if (this.getSaveNeeded()) {
         return;
      }

      // A fragment that isn't attached has no context to build rows with, so nothing is loaded.
      if (!this.isAdded()) {
         return;
      }

      App.Companion.getInstance().updateEditAccess();
      // The first load creates the players. Later loads only stop recording and tempo playback.
      if (!this.isPreviewOnly()) {
         RecordingPlayer player = this.recordingPlayer;
         if (player == null) {
            TableListFragment listFragment = this.getTableAdapter();
            if (listFragment != null) {
               TableListView listView = listFragment.getListView();
               if (listView != null) {
                  this.setRecordingPlayer(new RecordingPlayer(this, false, listView));
               }
            }

            this.midiOutput = new MidiPresetSender(this);
            this.beatBuddy = new TempoPlayer(this);
         } else {
            player.stopIfPlaying(null);
            TempoPlayer tempoPlayer = this.beatBuddy;
            if (tempoPlayer != null) {
               tempoPlayer.stop(null);
            }
         }
      }

      this.pitchPlayer = new SoundPlayer(this);
      String addedUser = App.Companion.getInstance().getDatabase().getRecordField(TableName.songs, this.getItemId(), "addedUser");
      // The song is read-only when the editAccess setting is addedOnly and the current user didn't
      // add it. A new song is never read-only.
      this.setReadOnly(!this.isNewItem() && TextHelper.Helpers.parseLeadingInt(App.Companion.getInstance().getSetting("editAccess")) == EditAccess.addedOnly.ordinal()
              && !Objects.equals(addedUser, App.Companion.getInstance().getSelectedUser()));
      // editAccess set to none locks the editor. A locked editor isn't editable and gets no chord
      // symbol toolbar.
      this.setLocked(TextHelper.Helpers.parseLeadingInt(App.Companion.getInstance().getSetting("editAccess")) == EditAccess.none.ordinal());
      if (this.isLocked()) {
         this.setEditable(false);
      } else if (!this.isPreviewOnly()) {
         this.createTextInputToolbar();
      }

      super.loadItem();
      // The snapshot id comes from the record's parent field, and an empty value means the song
      // isn't a smart copy. A shown smart copy keeps the id that takeSnapshot set.
      if (!this.isNewItem() && !this.getShowingSnapshot()) {
         this.setSnapshotId(App.Companion.getInstance().getDatabase().getRecordField(TableName.songs, this.getItemId(), "parent"));
         if ("".equals(this.getSnapshotId())) {
            this.setSnapshotId(null);
         }
      }

      // A new song starts with only the selected project.
      this.setSelectedProjects(App.Companion.getInstance().getDatabase().getRecordField(TableName.songs, this.getItemId(), "projects"));
      if (this.isNewItem()) {
         this.setSelectedProjects(App.Companion.getInstance().getSelectedProject());
      }

      // For a smart copy, every compared field is read from the parent into pendingValues.
      // Personal fields are read only when their sync settings are on.
      if (this.getSnapshotId() != null) {
         App.Companion.getInstance().getDatabase().setSyncer(this);
         this.loadParentValue(TableName.songs, this.getSnapshotId(), "name");
         this.loadParentValue(TableName.songs, this.getSnapshotId(), "artist");
         for (String customFieldId : App.Companion.getInstance().getCustomFieldsForTable(TableName.songs, App.Companion.getInstance().getSelectedProject())) {
            String fieldId = String.format("custom_%s", customFieldId);
            this.loadParentValue(TableName.songs, this.getSnapshotId(), fieldId);
         }

         this.loadParentValue(TableName.songs, this.getSnapshotId(), "tags");
         this.loadParentValue(TableName.songs, this.getSnapshotId(), "color");
         if (TextHelper.Helpers.isTruthy(App.Companion.getInstance().getSetting("personalSyncColor"))) {
            this.loadParentValue(TableName.songs, this.getSnapshotId(), "personalColor");
         }

         this.loadParentValue(TableName.songs, this.getSnapshotId(), "rating");
         this.loadParentValue(TableName.songs, this.getSnapshotId(), "midiSong");
         if (TextHelper.Helpers.isTruthy(App.Companion.getInstance().getSetting("personalSyncMidi"))) {
            this.loadParentValue(TableName.songs, this.getSnapshotId(), "personalMidiSong");
         }

         if ("36".equals(App.Companion.getInstance().getSetting("midiInputProgramChange"))) {
            this.loadParentValue(TableName.songs, this.getSnapshotId(), "midiProgram");
            // An empty program is stored as "||", but getMidiProgramValue returns "" for that
            // case. It is therefore normalised here so an empty program compares as equal.
            if ("||".equals(this.getPendingValues().get("midiProgram"))) {
               this.getPendingValues().put("midiProgram", "");
            }
         }

         this.loadParentValue(TableName.songs, this.getSnapshotId(), "key");
         this.loadParentValue(TableName.songs, this.getSnapshotId(), "personalTranspose");
         this.loadParentValue(TableName.songs, this.getSnapshotId(), "personalTransposeEnharmonics");
         this.loadParentValue(TableName.songs, this.getSnapshotId(), "pitch");
         if (TextHelper.Helpers.isTruthy(App.Companion.getInstance().getSetting("personalSyncPitch"))) {
            this.loadParentValue(TableName.songs, this.getSnapshotId(), "personalPitch");
         }

         this.loadParentValue(TableName.songs, this.getSnapshotId(), "timeSignature");
         this.loadParentValue(TableName.songs, this.getSnapshotId(), "tempo");
         this.loadParentValue(TableName.songs, this.getSnapshotId(), "tempoSubdivisions");
         this.loadParentValue(TableName.songs, this.getSnapshotId(), "duration");
         this.loadParentValue(TableName.songs, this.getSnapshotId(), "autoScrollPreRoll");
         this.loadParentValue(TableName.songs, this.getSnapshotId(), "autoScrollDuration");
         this.loadParentValue(TableName.songs, this.getSnapshotId(), "documents");
         this.loadParentValue(TableName.songs, this.getSnapshotId(), "recordings");
         this.loadParentValue(TableName.songs, this.getSnapshotId(), "midiPresets");
         this.loadParentValue(TableName.songs, this.getSnapshotId(), "lyrics");
         this.loadParentValue(TableName.songs, this.getSnapshotId(), "lyricsPresentation");
         if (TextHelper.Helpers.isTruthy(App.Companion.getInstance().getSetting("personalSyncLyrics"))) {
            this.loadParentValue(TableName.songs, this.getSnapshotId(), "personalLyrics");
            this.loadParentValue(TableName.songs, this.getSnapshotId(), "personalLyricsPresentation");
         }

         this.loadParentValue(TableName.songs, this.getSnapshotId(), "chords");
         if (TextHelper.Helpers.isTruthy(App.Companion.getInstance().getSetting("personalSyncChords"))) {
            this.loadParentValue(TableName.songs, this.getSnapshotId(), "personalChords");
         }

         this.loadParentValue(TableName.songs, this.getSnapshotId(), "notes");
         if (TextHelper.Helpers.isTruthy(App.Companion.getInstance().getSetting("personalSyncNotes"))) {
            this.loadParentValue(TableName.songs, this.getSnapshotId(), "personalNotes");
         }

         App.Companion.getInstance().getDatabase().setSyncer(null);
      }

      // The attachment and tag lists come from lookupValue, so an empty list in a smart copy shows
      // the parent's ids.
      String documentIds = this.lookupValue(TableName.songs, this.getItemId(), "documents");
      this.documents = TextHelper.Helpers.split(documentIds, ",");
      this.recordings = TextHelper.Helpers.split(this.lookupValue(TableName.songs, this.getItemId(), "recordings"), ",");
      this.midiPresets = TextHelper.Helpers.split(this.lookupValue(TableName.songs, this.getItemId(), "midiPresets"), ",");
      this.tags = TextHelper.Helpers.split(this.lookupValue(TableName.songs, this.getItemId(), "tags"), ",");
      // Row flags are set before the reload, so the overridden addCell can apply them to the
      // attachment rows it adds.
      this.setRowsDeletable(!this.isLocked());
      this.setRowsMovable(!this.isLocked());
      this.reloadData(true, false);
      // The title is refreshed last, once the record and snapshot id are settled.
      this.onPickerHidden();
   }

   @Override
   public void onFieldChanged(Object sender) {
      // Any field change marks the save as needed before the sender is resolved. The sender can be
      // a field id string or a view.
      this.setSaveNeeded(true);
      this.updateButtons();
      String field;
      if (sender instanceof String) {
         field = (String) sender;
      } else if (sender instanceof View) {
         field = this.findFieldId((View) sender);
      } else {
         field = "";
      }

      // The dimming is redone on every change, so a smart copy's cells show at once whether they
      // still match the parent.
      this.updateChangedIndicators();
      if (!this.isPreviewOnly()) {
         // The pitch, tempo, time signature and subdivision buttons are given the new value, so
         // they play what the form shows.
         if (field.equals("pitch")) {
            PitchButton button = this.pitchButton;
            if (button != null) {
               button.setPitch(this.findKeyForName("pitch"));
            }

            PitchButton refreshedButton = this.pitchButton;
            if (refreshedButton != null) {
               refreshedButton.refreshState();
            }
         }

         if (field.equals("personalPitch")) {
            PitchButton button = this.personalPitchButton;
            if (button != null) {
               button.setPitch(this.findKeyForName("personalPitch"));
            }

            PitchButton refreshedButton = this.personalPitchButton;
            if (refreshedButton != null) {
               refreshedButton.refreshState();
            }
         }

         if (field.equals("tempo")) {
            TempoButton button = this.tempoButton;
            if (button != null) {
               button.setTempo(TextHelper.Helpers.parseLeadingDouble(this.getNumericValue("tempo")));
            }

            TempoButton refreshedButton = this.tempoButton;
            if (refreshedButton != null) {
               refreshedButton.updateEnabledState();
            }
         }

         if (field.equals("timeSignature")) {
            TempoButton button = this.tempoButton;
            if (button != null) {
               button.setTimeSignature(this.getEditTextValue("timeSignature"));
            }
         }

         if (field.equals("tempoSubdivisions")) {
            TempoButton button = this.tempoButton;
            if (button != null) {
               button.setSubdivisions(this.findKeyForName("tempoSubdivisions"));
            }
         }
      }

      // A tempo change counts as an audio edit for the result sent back when the popup closes.
      if (field.equals("tempo")) {
         this.audioEdited = true;
      }

      // Only shared or personal lyrics and chords can change the placeholder, so every other field
      // returns here. Notes don't affect it.
      switch (field) {
         case "chords":
         case "lyrics":
         case "personalChords":
         case "personalLyrics":
            break;
         default:
            return;
      }

      this.updateLyricsPlaceholder();
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
      // Result code 1 is treated as success for the pickers and editors, and their extras carry
      // the picked ids or the saved id.
      if (requestCode == ViewUtils.Companion.toUnsignedShort(R.id.tagPicker) && resultCode == 1) {
         ArrayList<String> itemsPicked = resultData.getStringArrayListExtra("itemsPicked");
         if (itemsPicked != null) {
            this.setPickedTags(itemsPicked);
         }
      } else if (requestCode == ViewUtils.Companion.toUnsignedShort(R.id.documentEdit) && resultCode == 1) {
         this.updateDocument(resultData.getStringExtra("id"));
      } else if (requestCode == ViewUtils.Companion.toUnsignedShort(R.id.recordingEdit) && resultCode == 1) {
         this.updateRecording(resultData.getStringExtra("id"), resultData.getBooleanExtra("audioEdited", false));
      } else if (requestCode == ViewUtils.Companion.toUnsignedShort(R.id.midiPresetEdit) && resultCode == 1) {
         this.updateMidiPreset(resultData.getStringExtra("id"));
      } else if (requestCode == ViewUtils.Companion.toUnsignedShort(R.id.midiPresetPicker) && resultCode == 1) {
         ArrayList<String> itemsPicked = resultData.getStringArrayListExtra("itemsPicked");
         if (itemsPicked != null) {
            this.addMidiPresets(itemsPicked);
         }
      } else if (requestCode == ViewUtils.Companion.toUnsignedShort(R.id.copy)) {
         // For a smart copy, result 1 opens the real copy dialog. Otherwise result 1 takes a
         // snapshot and result 2 opens the real copy dialog.
         if (this.getSnapshotId() != null) {
            if (resultCode == 1) {
               this.showCopyDialog();
            }
         } else if (resultCode != 1) {
            if (resultCode == 2) {
               this.showCopyDialog();
            }
         } else {
            this.takeSnapshot();
         }
      } else if (requestCode == ViewUtils.Companion.toUnsignedShort(R.id.realCopy)) {
         // Result 1 copies within this account and result 2 shows the account picker.
         if (resultCode != 1) {
            if (resultCode == 2) {
               this.showAccountPicker();
            }
         } else {
            this.copyItem(TableName.songs);
         }
      } else {
         super.onActivityResult(requestCode, resultCode, resultData);
      }
   }

   public final String getLyricsPlaceholderLabel() {
      View view = this.getFieldView("lyrics");
      String label = "";
      String lyrics;
      String personalLyrics;
      String chords;
      String personalChords;
      // When the form exists, the typed text is used. In a read-only form, only the personal
      // fields count, because the shared lyrics and chords are treated as empty.
      if (view != null) {
         if (!this.isReadOnly()) {
            lyrics = this.getEditTextValue("lyrics");
         } else {
            lyrics = "";
         }

         if (TextHelper.Helpers.isTruthy(App.Companion.getInstance().getSetting("personalSyncLyrics"))) {
            personalLyrics = this.getEditTextValue("personalLyrics");
         } else {
            personalLyrics = "";
         }

         if (!this.isReadOnly()) {
            chords = this.getEditTextValue("chords");
         } else {
            chords = "";
         }

         if (TextHelper.Helpers.isTruthy(App.Companion.getInstance().getSetting("personalSyncChords"))) {
            personalChords = this.getEditTextValue("personalChords");
         } else {
            personalChords = "";
         }
      } else {
         // Without a form, the stored values are used, falling back to the parent's for a smart
         // copy.
         lyrics = this.lookupValue(TableName.songs, this.getItemId(), "lyrics");
         personalLyrics = this.lookupValue(TableName.songs, this.getItemId(), "personalLyrics");
         chords = this.lookupValue(TableName.songs, this.getItemId(), "chords");
         personalChords = this.lookupValue(TableName.songs, this.getItemId(), "personalChords");
      }

      boolean hasLyrics = !lyrics.trim().equals("");
      boolean hasPersonalLyrics = !personalLyrics.trim().equals("");
      boolean hasChords = !chords.trim().equals("");
      boolean hasPersonalChords = !personalChords.trim().equals("");
      // Both lyrics and chords present give "Lyrics & Chords"; only lyrics give Lyrics; only
      // chords give Chords; neither gives "". Each kind counts whether its text is shared or
      // personal.
      if (!hasLyrics && !hasPersonalLyrics || !hasChords && !hasPersonalChords) {
         if (!hasLyrics && !hasPersonalLyrics) {
            if (hasChords || hasPersonalChords) {
               label = this.getContext().getString(R.string.CHORDS);
            }
         } else {
            label = this.getContext().getString(R.string.LYRIC);
         }
      } else {
         label = String.format("%s & %s", this.getContext().getString(R.string.LYRIC), this.getContext().getString(R.string.CHORDS));
      }

      return label;
   }

   // Combines the bank MSB, bank LSB and program number as "msb|lsb|program".
   public final String getMidiProgramValue() {
      String program = this.getNumericValue("midiProgram");
      String defaultValue;
      // A program number makes the bank fields default to "0". Program 5 with empty banks gives
      // "0|0|5".
      if ("".equals(program)) {
         defaultValue = "";
      } else {
         defaultValue = "0";
      }

      String msb = "".equals(this.getNumericValue("midiProgramMSB")) ? defaultValue : this.getNumericValue("midiProgramMSB");
      String lsb = !"".equals(this.getNumericValue("midiProgramLSB")) ? this.getNumericValue("midiProgramLSB") : defaultValue;
      String value = String.format("%s|%s|%s", msb, lsb, program);
      // All three fields empty give "||", which is returned as "". Banks without a program keep
      // their values, so MSB 3 alone gives "3||".
      return !value.equals("||") ? value : "";
   }

   public final ArrayList<String> getRatingLines(String songId) {
      ArrayList<String> lines = new ArrayList<>();
      // The record is read once. Each user's rating is its own field, named rating_<userId>.
      DefaultValueMap record = App.Companion.getInstance().getDatabase().getRecord(TableName.songs, this.getItemId());
      int ratingCount = 0;
      int ratingTotal = 0;
      // Users are taken in sortOrder. Only active users in the selected project who have a rating
      // are listed.
      for (String userId : App.Companion.getInstance().getDatabase().listIds(TableName.users, "sortOrder", false, false)) {
         String rating;
         if (record == null || (rating = (String) ((HashMap) record).get("rating_" + userId)) == null) {
            rating = "";
         }

         if (!rating.equals("")) {
            ArrayList<String> userProjects = TextHelper.Helpers.split(App.Companion.getInstance().getDatabase().getRecordField(TableName.users, userId, "projects"), ",");
            boolean active = TextHelper.Helpers.isTruthy(App.Companion.getInstance().getDatabase().getRecordField(TableName.users, userId, "active"));
            if (userProjects.contains(App.Companion.getInstance().getSelectedProject()) && active) {
               String name = App.Companion.getInstance().getDatabase().getRecordField(TableName.users, userId, "name");
               if ("".equals(name)) {
                  name = App.Companion.getInstance().getDatabase().getRecordField(TableName.users, userId, "username");
               }

               lines.add(name + ": " + rating);
               ratingTotal += TextHelper.Helpers.parseLeadingInt(rating);
               ratingCount++;
            }
         }
      }

      // The average is the sum divided by the count, so ratings 4 and 5 give 4.5. With no ratings
      // it is 0, and an Average line is always appended.
      float average = ratingCount > 0 ? (float) ratingTotal / ratingCount : 0.0F;
      String averageText = App.Companion.getInstance().getNumberFormat().format(average);
      lines.add(this.getString(R.string.AVERAGE) + ": " + averageText);
      return lines;
   }

   public final ArrayList<String> getIncludedSetLists(String songId) {
      ArrayList<String> names = new ArrayList<>();
      // Set list entries are built by date for the selected project. Each entry is then checked
      // again against the set list's own projects.
      ArrayList<SetListEntry> entries = App.Companion.getInstance().buildSetList("date", true, new ArrayList<>(Arrays.asList(App.Companion.getInstance().getSelectedProject())), null, null);
      boolean personalOnly = TextHelper.Helpers.isTruthy(App.Companion.getInstance().getSetting("schedulePersonalOnly"));
      for (SetListEntry entry : entries) {
         String setListId = entry.getSetListId();
         if (!TextHelper.Helpers.split(App.Companion.getInstance().getDatabase().getRecordField(TableName.setLists, setListId, "projects"), ",").contains(App.Companion.getInstance().getSelectedProject())) {
            continue;
         }

         ArrayList<String> setListUsers = TextHelper.Helpers.split(App.Companion.getInstance().getDatabase().getRecordField(TableName.setLists, setListId, "users"), ",");
         // A set list limited to other users, or one that doesn't contain the song, is skipped.
         if (!setListUsers.isEmpty() && !setListUsers.contains(App.Companion.getInstance().getSelectedUser())
                 || !TextHelper.Helpers.split(App.Companion.getInstance().getDatabase().getRecordField(TableName.setLists, setListId, "songs"), ",").contains(songId)) {
            continue;
         }

         String eventId = entry.getEventId();
         // Event id "0" means the set list has no event, so only its name is listed.
         if ("0".equals(eventId)) {
            names.add(App.Companion.getInstance().getDatabase().getRecordField(TableName.setLists, setListId, "name"));
            continue;
         }

         ArrayList<String> eventUsers = TextHelper.Helpers.split(App.Companion.getInstance().getDatabase().getRecordField(TableName.events, eventId, "users"), ",");
         // With schedulePersonalOnly on, events that don't include the current user are skipped.
         // Listed events show their name and formatted date.
         if (personalOnly && !eventUsers.contains(App.Companion.getInstance().getSelectedUser())) {
            continue;
         }

         names.add(App.Companion.getInstance().getDatabase().getRecordField(TableName.events, eventId, "name") + ", " + FormatHelper.Formatter.formatDateFromString(entry.getDate(), true, false));
      }

      return names;
   }

   // A smart copy keeps its parent song's id as the snapshot id and stores only the fields that
   // differ from the parent; its empty fields show the parent's values.
   private final HashMap<String, String> pendingValues = new HashMap<>();
   private boolean showingSnapshot;
   /**
    * Created once by createTextInputToolbar. It stays null for a locked or preview-only editor,
    * and every use checks for that.
    */
   private TextInputToolbar textInputToolbar;
   /**
    * Both flags start true and are set from the lock state in loadItem before the reload that adds
    * the attachment rows.
    */
   private boolean rowsDeletable = true;
   private boolean rowsMovable = true;

   // The parent song's values by field, as loadParentValue read them.
   public final HashMap<String, String> getPendingValues() {
      return this.pendingValues;
   }

   // True while the shown song is the unsaved smart copy made by takeSnapshot.
   public final boolean getShowingSnapshot() {
      return this.showingSnapshot;
   }

   public final void loadParentValue(TableName table, String parentId, String field) {
      // Parent values are stored as read, and an empty string counts as a parent value.
      this.pendingValues.put(field, App.Companion.getInstance().getDatabase().getRecordField(table, parentId, field));
   }

   public final String lookupValue(TableName table, String id, String field) {
      String value = App.Companion.getInstance().getDatabase().getRecordField(table, id, field);
      // An empty own value falls back to the parent's, so a smart copy with no stored key shows
      // its parent's key.
      if (value.length() == 0 && !TextHelper.Helpers.isNullOrEmpty(this.getSnapshotId())) {
         value = App.Companion.getInstance().getDatabase().getRecordField(table, this.getSnapshotId(), field);
      }

      return value;
   }

   // A smart copy stores "" for a value equal to its parent's, so that field goes on following the parent.
   public final void saveFieldValue(TableName table, String id, String field, String value) {
      // Comparing with pendingValues means each field checked here must have been loaded by
      // loadParentValue to be cleared when equal.
      if (!TextHelper.Helpers.isNullOrEmpty(this.getSnapshotId()) && Objects.equals(this.pendingValues.get(field), value)) {
         value = "";
      }

      App.Companion.getInstance().getDatabase().writeField(table, id, field, value);
   }

   // Turns the shown song into an unsaved smart copy of itself, saved as a new song with it as parent.
   public final void takeSnapshot() {
      // The snapshot id is set before loadItem, so the reload reads the parent values.
      // showingSnapshot stops loadItem from resetting the id from the parent field.
      this.setSnapshotId(this.getItemId());
      this.showingSnapshot = true;
      this.loadItem();
      // The change is marked only after loadItem, because loadItem returns early while a save is
      // needed.
      this.markChanged();
   }

   // The smart copy button of a preview.
   public final void smartCopyFromCellButton(String cellId) {
      this.takeSnapshot();
   }

   public final void markChanged() {
      this.setSaveNeeded(true);
      this.updateButtons();
   }

   // The chord symbol toolbar is added hidden below the form and shown while lyrics, chords or
   // notes are typed.
   public final void createTextInputToolbar() {
      View view = this.getView();
      // Only one toolbar is added. It needs the fragment's view to be a ViewGroup to be appended
      // to.
      if (this.textInputToolbar == null && view instanceof ViewGroup) {
         this.textInputToolbar = (TextInputToolbar) LayoutInflater.from(this.getContext()).inflate(R.layout.text_input_toolbar, (ViewGroup) view, false);
         this.textInputToolbar.setVisibility(View.GONE);
         ((ViewGroup) view).addView(this.textInputToolbar);
      }
   }

   public final LinearLayout getTextInputToolbar() {
      return this.textInputToolbar;
   }

   public final void attachTextInput(EditText text) {
      if (this.textInputToolbar != null) {
         // The toolbar is pointed at the focused field before it is shown.
         this.textInputToolbar.setTextView(text);
         this.textInputToolbar.setVisibility(View.VISIBLE);
      }
   }

   public final void hideTextInput() {
      if (this.textInputToolbar != null) {
         this.textInputToolbar.setVisibility(View.GONE);
         // Hiding also detaches the field, so toolbar input can't reach a field that lost focus.
         this.textInputToolbar.setTextView(null);
      }
   }

   public final void setRowsDeletable(boolean flag) {
      this.rowsDeletable = flag;
   }

   public final void setRowsMovable(boolean flag) {
      this.rowsMovable = flag;
   }

   // The document, recording and MIDI preset rows can be removed and moved only as the editor allows.
   @Override
   public void addCell(int sectionIndex, ListItem cellData) {
      // Only rows whose ids use the document_, recording_ or midiPreset_ prefixes get the flags.
      // The placeholder and add rows keep their own settings.
      if (cellData.cellId.startsWith("document_") || cellData.cellId.startsWith("recording_") || cellData.cellId.startsWith("midiPreset_")) {
         cellData.setDeletable(this.rowsDeletable);
         cellData.setMovable(this.rowsMovable);
      }

      super.addCell(sectionIndex, cellData);
   }
}
