/*
 * Edit screen for one note record. loadData builds a single untitled section holding a multiline
 * text cell, a projects button that opens a project picker, and an active switch, each filled from
 * the notes table for the current item id. Any edit sets the save-needed flag through
 * onFieldChanged, and resetEditor later checks, writes and syncs the fields. Deletion asks for
 * confirmation unless the note is new and untouched. completePicking does nothing while unsaved
 * edits exist; otherwise it reloads the selected projects and rebuilds the table.
 */
package app.screens;

import android.os.Bundle;

import app.table.ItemEditFragment;
import app.table.PickerFragment;
import app.table.SectionData;
import app.table.TableFragment;
import app.base.InputDialogFragment;
import app.util.LayoutUtilsKt;
import app.util.TextHelper;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.superclasses.ListItem;

public final class NoteEditForm extends ItemEditFragment {

   @Override
   public void onPickerHidden() {
      setPickerTitle(isNew() ? getContext().getString(R.string.NEW_NOTE) : getContext().getString(R.string.NOTE));
   }

   @Override
   public void loadData() {
      addSection(new SectionData(""));

      ListItem set = new ListItem("text");
      set.setType(ListItem.ItemType.textInputMultiline);
      set.setMaxLines(6);
      set.setTitle(getContext().getString(R.string.TEXT));
      set.setValue(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.notes, getItemId(), "text"));
      // Each cell is added at the current section count, which places all three in the one section
      // created above.
      addCell(getSectionCount(), set);

      set = new ListItem("projects");
      set.setType(ListItem.ItemType.button);
      set.setTitle(getContext().getString(R.string.PROJECTS));
      set.setValue(formatProjectNames(getSelectedProjects()));
      // Tapping the button calls openProjectPicker through the OpenProjectPicker reference.
      set.setOnChange(new OpenProjectPicker(this));
      set.setImmediate(true);
      addCell(getSectionCount(), set);

      set = new ListItem("active");
      set.setType(ListItem.ItemType.switchInput);
      set.setTitle(getContext().getString(R.string.ACTIVE));
      // A new note starts switched on ("1"); an existing one shows its stored active value.
      set.setValue(isNew() ? "1" : App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.notes, getItemId(), "active"));
      addCell(getSectionCount(), set);
   }

   @Override
   public boolean resetEditor() {
      // Returning true lets the editor close; when no field changed, nothing is written.
      if (!getSaveNeeded()) {
         return true;
      }

      // An empty text skips every write, yet the editor still closes.
      if (getTextInputValue("text").length() == 0) {
         return true;
      }

      // A note needs at least one project. Otherwise a one-button alert shows VALIDATE_PROJECTS
      // with the lower-cased note word inserted, the row is reselected in the NoteList table, and
      // false keeps the editor open.
      if (getSelectedProjects().length() == 0) {
         InputDialogFragment dialog = new InputDialogFragment();
         Bundle args = new Bundle();
         args.putString("title", "");
         args.putString("message", String.format(getContext().getString(R.string.VALIDATE_PROJECTS), TextHelper.Helpers.toLowerCaseLocale(getContext().getString(R.string.NOTE))));
         args.putString("button1Text", getContext().getString(R.string.BUTTON_OK));
         dialog.setArguments(args);
         dialog.setTargetFragment(this, 0);
         dialog.show(getFragmentManager(), "validateProjects");

         selectRowInTable(getItemId(), "NoteList");
         return false;
      }

      // Text is written first because the id returned by this write replaces the current item id,
      // and the remaining writes use it.
      setItemId(App.Companion.getInstance().getDatabase().writeField(BandDataStore.TableName.notes, getItemId(), "text", getTextInputValue("text")));
      // The owning table comes from the NotePickerFragment when that is the edit dialog; otherwise
      // stage plots is stored.
      App.Companion.getInstance().getDatabase().writeField(BandDataStore.TableName.notes, getItemId(), "table", App.Companion.getInstance().getDatabase().toDbTableName(getEditDialog() instanceof NotePickerFragment ? ((NotePickerFragment) getEditDialog()).getTable() : BandDataStore.TableName.stagePlots));
      App.Companion.getInstance().getDatabase().writeField(BandDataStore.TableName.notes, getItemId(), "projects", getSelectedProjects());
      App.Companion.getInstance().getDatabase().writeField(BandDataStore.TableName.notes, getItemId(), "active", getSwitchString("active"));
      // The first flag is true only when no edit dialog is attached.
      App.Companion.getInstance().saveAndSync(getEditDialog() == null, true);
      super.resetEditor();
      // When the editor was opened from a picker, the saved note is toggled there by its id; a
      // null id or dialog skips this.
      if (getEditDialog() != null) {
         String itemId = getItemId();
         if (itemId != null) {
            PickerFragment dlg = getEditDialog();
            if (dlg != null) {
               dlg.togglePick(itemId);
            }
         }
      }

      return true;
   }

   @Override
   public void deleteItem() {
      // For a new note, the database removal and sync are skipped and only the base deletion runs.
      if (isNew()) {
         super.deleteItem();
         return;
      }

      // mask 4: the flag argument takes its default value
      App.Companion.getInstance().getDatabase().removeRecord(BandDataStore.TableName.notes, getItemId(), true);
      App.Companion.getInstance().saveAndSync(true, true);
      super.deleteItem();
   }

   @Override
   public void onDeleteClicked() {
      // A new note with no edits is discarded without a confirmation dialog.
      if (isNew() && !getSaveNeeded()) {
         super.deleteItem();
         return;
      }

      InputDialogFragment dialog = new InputDialogFragment();
      Bundle args = new Bundle();
      args.putString("title", getContext().getString(R.string.DELETE_NOTE));
      args.putString("message", getContext().getString(R.string.CONFIRM_DELETE_NOTE));
      args.putString("button1Text", getContext().getString(R.string.BUTTON_DELETE));
      args.putString("button2Text", getContext().getString(R.string.BUTTON_CANCEL));
      dialog.setArguments(args);
      // The confirmDelete id, passed through toUnsignedShort, becomes the dialog's target request
      // code.
      dialog.setTargetFragment(this, LayoutUtilsKt.utils.toUnsignedShort(R.id.confirmDelete));
      dialog.show(getFragmentManager(), "confirmDelete");
   }

   @Override
   public void completePicking() {
      // Pending edits make this return before the base completePicking runs.
      if (getSaveNeeded()) {
         return;
      }

      super.completePicking();

      // Projects are read from the stored record, but a new note takes the app's currently
      // selected project instead.
      setSelectedProjects(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.notes, getItemId(), "projects"));
      if (isNew()) {
         setSelectedProjects(App.Companion.getInstance().getSelectedProject());
      }

      // mask 2: the second flag takes its default value
      this.reload(true, false);
      // Restores the new-or-existing title after the table has been rebuilt.
      onPickerHidden();
   }

   @Override
   public void onFieldChanged(Object sender) {
      // Any field change marks the note dirty, which is what resetEditor and completePicking
      // check.
      setSaveNeeded(true);
      updateButtons();
   }
}
