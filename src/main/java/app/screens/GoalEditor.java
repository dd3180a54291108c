/*
 * Edits one practice goal record. loadData fills the name, notes, status and sort order cells from
 * the stored record, and any field change marks the editor dirty. resetEditor then validates the
 * edits and writes the record back before the editor may be left. Deleting checks the practice
 * sessions for a reference to the goal and either refuses with a notice or asks for confirmation.
 * refresh is skipped while edits are unsaved.
 */
package app.screens;

import android.os.Bundle;

import app.base.InputDialogFragment;
import app.table.ItemEditFragment;
import app.table.SectionData;
import app.table.TableFragment;
import app.util.TextHelper;
import app.util.LayoutUtilsKt;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.superclasses.ListItem;

import java.util.Arrays;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

public final class GoalEditor extends ItemEditFragment {
   @Override
   public void onPickerHidden() {
      // Also run at the end of refresh: a new goal shows the new-goal text as header, and a saved
      // goal shows its stored name.
      String title;
      if (this.getNewItem()) {
         title = this.getContext().getString(R.string.NEW_GOAL);
      } else {
         title = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.practiceGoals, this.getItemId(), "name");
      }

      this.setHeaderTitle(title);
   }

   @Override
   public void loadData() {
      this.addSection(new SectionData(""));
      ListItem nameItem = new ListItem("name");
      nameItem.setType(ListItem.ItemType.textInput);
      String label = this.getContext().getString(R.string.NAME);
      nameItem.setLabel(label);
      nameItem.setCapitalization(ListItem.Capitalization.words);
      App.Companion app = App.Companion;
      BandDataStore database = app.getInstance().getDatabase();
      BandDataStore.TableName practiceGoals = BandDataStore.TableName.practiceGoals;
      nameItem.setValue(database.getRecordField(practiceGoals, this.getItemId(), "name"));
      this.addCell(this.getLastSectionIndex(), nameItem);
      ListItem notesItem = new ListItem("notes");
      notesItem.setType(ListItem.ItemType.textInputMultiline);
      label = this.getContext().getString(R.string.NOTES);
      notesItem.setLabel(label);
      notesItem.setLines(6);
      notesItem.setValue(app.getInstance().getDatabase().getRecordField(practiceGoals, this.getItemId(), "notes"));
      this.addCell(this.getLastSectionIndex(), notesItem);
      ListItem statusItem = new ListItem("status");
      statusItem.setType(ListItem.ItemType.picker);
      label = this.getContext().getString(R.string.STATUS);
      statusItem.setLabel(label);
      // The picker options are the whole practice statuses table. The cell holds a status key, and
      // findKeyForName("status") reads the chosen key back when saving.
      statusItem.setOptions(app.getInstance().getDatabase().getTableData(BandDataStore.TableName.practiceStatuses));
      String status;
      if (this.getNewItem()) {
         // A new goal starts with status key "1" preselected; a saved goal shows its stored key.
         status = "1";
      } else {
         status = app.getInstance().getDatabase().getRecordField(practiceGoals, this.getItemId(), "status");
      }

      statusItem.setValue(status);
      statusItem.setSelectable(true);
      this.addCell(this.getLastSectionIndex(), statusItem);
      ListItem sortOrderItem = new ListItem("sortOrder");
      sortOrderItem.setType(ListItem.ItemType.numberInput);
      label = this.getContext().getString(R.string.SORT_ORDER);
      sortOrderItem.setLabel(label);
      sortOrderItem.setValue(app.getInstance().getDatabase().getRecordField(practiceGoals, this.getItemId(), "sortOrder"));
      this.addCell(this.getLastSectionIndex(), sortOrderItem);
   }

   @Override
   public boolean resetEditor() {
      // Returns true when the editor may be left, and at once when there is nothing to save.
      // Otherwise three checks run in order: empty name, no status, duplicate name. The first one
      // that fails shows a one-button notice, reselects this record in "GoalList" and returns
      // false, so the edits stay.
      if (!this.getSaveNeeded()) {
         return true;
      } else if (this.getEditTextValue("name").length() == 0) {
         InputDialogFragment dialog = new InputDialogFragment();
         Bundle args = new Bundle();
         args.putString("title", "");
         String message = this.getContext().getString(R.string.VALIDATE_NAME);
         // The message template receives the goal word, localized and lower-cased; Arrays.copyOf
         // passes the array as the format arguments.
         Object[] formatArgs = new Object[]{TextHelper.Helpers.toLowerCaseLocale(this.getContext().getString(R.string.GOAL))};
         message = String.format(message, Arrays.copyOf(formatArgs, formatArgs.length));
         args.putString("message", message);
         args.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
         dialog.setArguments(args);
         dialog.setTargetFragment(this, 0);
         dialog.show(this.getFragmentManager(), "validateName");
         this.reselectRecord(this.getItemId(), "GoalList");
         return false;
      } else if (this.findKeyForName("status").length() == 0) {
         InputDialogFragment dialog = new InputDialogFragment();
         Bundle args = new Bundle();
         args.putString("title", "");
         String message = this.getContext().getString(R.string.VALIDATE_STATUS);
         Object[] formatArgs = new Object[]{TextHelper.Helpers.toLowerCaseLocale(this.getContext().getString(R.string.GOAL))};
         message = String.format(message, Arrays.copyOf(formatArgs, formatArgs.length));
         args.putString("message", message);
         args.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
         dialog.setArguments(args);
         dialog.setTargetFragment(this, 0);
         dialog.show(this.getFragmentManager(), "validateStatus");
         this.reselectRecord(this.getItemId(), "GoalList");
         return false;
      } else {
         String name = this.getEditTextValue("name");
         boolean isNew = this.getNewItem();
         // A new goal is compared against an empty name, so any non-empty name goes on to the
         // duplicate lookup.
         String originalName = "";
         if (!isNew) {
            originalName = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.practiceGoals, this.getItemId(), "name");
         }

         // The lookup runs only when the name differs from the stored one, and it excludes this
         // record's own id; a non-empty result means another goal already uses the name. For
         // example, renaming "Scales" to "Chords" while another goal is called "Chords" shows the
         // duplicate notice and keeps the editor open.
         if (!Intrinsics.areEqual(name, originalName) && !Intrinsics.areEqual(App.Companion.getInstance().getDatabase().findIdExcluding(BandDataStore.TableName.practiceGoals, "name", name, true, this.getItemId()), "")) {
            InputDialogFragment dialog = new InputDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", "");
            String message = this.getContext().getString(R.string.VALIDATE_NAME_DUPLICATE);
            Object[] formatArgs = new Object[]{TextHelper.Helpers.toLowerCaseLocale(this.getContext().getString(R.string.GOAL)), name};
            message = String.format(message, Arrays.copyOf(formatArgs, formatArgs.length));
            args.putString("message", message);
            args.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
            dialog.setArguments(args);
            dialog.setTargetFragment(this, 0);
            dialog.show(this.getFragmentManager(), "validateName");
            this.reselectRecord(this.getItemId(), "GoalList");
            return false;
         } else {
            App.Companion app = App.Companion;
            BandDataStore database = app.getInstance().getDatabase();
            BandDataStore.TableName practiceGoals = BandDataStore.TableName.practiceGoals;
            // The name is written first and the id it returns replaces the item id, so the later
            // writes target that id; writing another field first would send it to the previous id.
            this.setItemId(database.writeField(practiceGoals, this.getItemId(), "name", this.getEditTextValue("name")));
            app.getInstance().getDatabase().writeField(practiceGoals, this.getItemId(), "notes", this.getTextInputValue("notes"));
            app.getInstance().getDatabase().writeField(practiceGoals, this.getItemId(), "status", this.findKeyForName("status"));
            app.getInstance().getDatabase().writeField(practiceGoals, this.getItemId(), "sortOrder", this.getNumericValue("sortOrder"));
            // The goal is tagged with the currently selected user.
            app.getInstance().getDatabase().writeField(practiceGoals, this.getItemId(), "user", app.getInstance().getSelectedUser());
            // saveAndSync runs only after all the fields are written, and then the base class
            // resets the editor.
            app.getInstance().saveAndSync(true, true);
            super.resetEditor();
            return true;
         }
      }
   }

   @Override
   public void deleteItem() {
      // A new goal goes straight to the base deletion; a saved goal is first removed from practice
      // goals and saved and synced.
      if (this.getNewItem()) {
         super.deleteItem();
      } else {
         App.Companion app = App.Companion;
         app.getInstance().getDatabase().removeRecord(BandDataStore.TableName.practiceGoals, this.getItemId(), true);
         app.getInstance().saveAndSync(true, true);
         super.deleteItem();
      }
   }

   @Override
   public void onDeleteClicked() {
      // A new goal with no unsaved edits is discarded at once, without any dialog.
      if (this.getNewItem() && !this.getSaveNeeded()) {
         super.deleteItem();
      } else {
         // practice sessions refer to a goal through a "goal_<id>" field
         String goalField = Intrinsics.stringPlus("goal_", this.getItemId());
         // Scans the practice sessions until one holds a leading integer above zero in this goal's
         // field. For example, goal "7" is in use when any session's "goal_7" holds "2", while "0"
         // does not count.
         Iterator<String> sessionIds = App.Companion.getInstance().getDatabase().getTableData(BandDataStore.TableName.practiceSessions).keySet().iterator();
         boolean inUse;
         while (true) {
            if (!sessionIds.hasNext()) {
               inUse = false;
               break;
            }

            String sessionId = sessionIds.next();
            String value = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.practiceSessions, sessionId, goalField);
            if (TextHelper.Helpers.parseLeadingInt(value) > 0) {
               inUse = true;
               break;
            }
         }

         // A goal in use is not deleted here: the notice has one button and uses request code 0.
         if (inUse) {
            InputDialogFragment dialog = new InputDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", "");
            args.putString("message", this.getContext().getString(R.string.VALIDATE_DELETE_GOAL));
            args.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
            dialog.setArguments(args);
            dialog.setTargetFragment(this, 0);
            dialog.show(this.getFragmentManager(), "validateDelete");
         } else {
            InputDialogFragment dialog = new InputDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", this.getContext().getString(R.string.DELETE_GOAL));
            args.putString("message", this.getContext().getString(R.string.CONFIRM_DELETE_GOAL));
            args.putString("button1Text", this.getContext().getString(R.string.BUTTON_DELETE));
            args.putString("button2Text", this.getContext().getString(R.string.BUTTON_CANCEL));
            dialog.setArguments(args);
            // Unlike the notices, which use request code 0, this dialog carries a code made from
            // R.id.confirmDelete, so its answer can be told apart from theirs.
            dialog.setTargetFragment(this, LayoutUtilsKt.utils.toUnsignedShort(R.id.confirmDelete));
            dialog.show(this.getFragmentManager(), "confirmDelete");
         }
      }
   }

   @Override
   public void completePicking() {
      super.completePicking();
      this.refresh();
   }

   @Override
   public void refresh() {
      // Skipped while edits are unsaved, because loadData rebuilds the cells from the stored
      // record and would replace what the user typed.
      if (this.getSaveNeeded()) {
         return;
      }

      super.refresh();
      this.reloadTable(true, false);
      this.onPickerHidden();
   }

   @Override
   public void onFieldChanged(Object sender) {
      // Any field change marks the goal dirty, so that resetEditor validates and saves it, and
      // then the buttons are updated.
      this.setSaveNeeded(true);
      this.updateButtons();
   }
}
