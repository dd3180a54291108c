/*
 * Edits one record of the pauseNames table through a form of name, details, duration, projects and
 * active fields, all read and written through the shared App instance's database. loadData fills
 * the cells from the stored record. Each field edit marks the form dirty, and resetEditor then
 * validates the input and writes it back; when validation fails it shows a dialog, reselects the
 * record and returns false. Deletion asks for confirmation unless the record is new and unchanged.
 * completePicking reloads the form only when no save is pending, and the selected-projects string
 * is held by the superclass.
 */
package app.screens;

import android.os.Bundle;

import app.base.InputDialogFragment;
import app.table.ItemEditFragment;
import app.table.ItemListFragment;
import app.table.SectionData;
import app.table.TableFragment;
import app.util.LayoutUtilsKt;
import app.util.TextHelper;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.helpers.BandDataStore.TableName;
import com.lanritor.bandhelper.superclasses.ListItem;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

public final class PauseNameEditor extends ItemEditFragment {
   @Override
   public void onPickerHidden() {
      // A new record has no stored name, so the localized new-pause-name text is used; otherwise
      // the stored name becomes the picker title.
      String pickerTitle = this.isNew()?this.getContext().getString(R.string.NEW_PAUSE_NAME):App.Companion.getInstance().getDatabase().getRecordField(TableName.pauseNames, this.getItemId(), "name");
      Intrinsics.checkNotNullExpressionValue(pickerTitle, "if (this.isNew) this.con\u2026e.pauseNames, id, \"name\")");
      this.setPickerTitle(pickerTitle);
   }

   @Override
   public void loadData() {
      // One untitled section holds every field. Each cell id matches the column it is saved to,
      // and all but projects are also read from that column.
      this.addSection(new SectionData(""));
      ListItem item = new ListItem("name");
      item.setType(ListItem.ItemType.textInput);
      String title = this.getContext().getString(R.string.NAME);
      Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(R.string.NAME)");
      item.setTitle(title);
      item.setCapitalization(ListItem.Capitalization.words);
      App.Companion companion = App.Companion;
      item.setValue(companion.getInstance().getDatabase().getRecordField(TableName.pauseNames, this.getItemId(), "name"));
      this.addCell(this.getLastSection(), item);
      item = new ListItem("details");
      item.setType(ListItem.ItemType.textInputMultiline);
      title = this.getContext().getString(R.string.DETAILS);
      Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(R.string.DETAILS)");
      item.setTitle(title);
      item.setLineCount(10);
      item.setValue(companion.getInstance().getDatabase().getRecordField(TableName.pauseNames, this.getItemId(), "details"));
      this.addCell(this.getLastSection(), item);
      item = new ListItem("duration");
      item.setType(ListItem.ItemType.minutesSecondsPicker);
      title = this.getContext().getString(R.string.DURATION);
      Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(R.string.DURATION)");
      item.setTitle(title);
      // Duration is read as a stored string, shown by a minutes-seconds picker and saved back
      // through getDurationValue.
      item.setValue(companion.getInstance().getDatabase().getRecordField(TableName.pauseNames, this.getItemId(), "duration"));
      item.setShowsChevron(true);
      this.addCell(this.getLastSection(), item);
      item = new ListItem("projects");
      item.setType(ListItem.ItemType.button);
      title = this.getContext().getString(R.string.PROJECTS);
      Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(R.string.PROJECTS)");
      item.setTitle(title);
      // The value is formatted from the superclass's selected-projects string rather than the
      // stored column; a click passes the cell id to openProjectPicker.
      item.setValue(formatProjectNames(this.getSelectedProjects()));
      item.setOnClick(new OpenProjectPickerListener(this));
      item.setShowsChevron(true);
      this.addCell(this.getLastSection(), item);
      item = new ListItem("active");
      item.setType(ListItem.ItemType.switchInput);
      title = this.getContext().getString(R.string.ACTIVE);
      Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(R.string.ACTIVE)");
      item.setTitle(title);
      String active;
      // New records start active, using the string "1" for the switch.
      if(this.isNew()) {
         active = "1";
      } else {
         active = companion.getInstance().getDatabase().getRecordField(TableName.pauseNames, this.getItemId(), "active");
      }

      item.setValue(active);
      this.addCell(this.getLastSection(), item);
   }

   @Override
   public boolean resetEditor() {
      // With no pending edits it returns true at once, skipping validation, storage and the
      // superclass reset.
      if(!this.getSaveNeeded()) {
         return true;
      } else {
         Bundle args;
         String message;
         // Checks run in order: empty name, then no selected projects, then a name clash. The
         // first one that fails shows a one-button dialog, reselects this record in PauseNameList
         // and returns false, so nothing is written.
         if(this.getEditTextValue("name").length() == 0) {
            InputDialogFragment dialog = new InputDialogFragment();
            args = new Bundle();
            args.putString("title", "");
            StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
            String format = this.getContext().getString(R.string.VALIDATE_NAME);
            Intrinsics.checkNotNullExpressionValue(format, "this.context.getString(R.string.VALIDATE_NAME)");
            message = this.getContext().getString(R.string.PAUSE_NAME);
            Intrinsics.checkNotNullExpressionValue(message, "this.context.getString(R.string.PAUSE_NAME)");
            // The format gets one argument: the PAUSE_NAME label, lower-cased for the current
            // locale.
            message = String.format(format, Arrays.copyOf(new Object[]{TextHelper.Helpers.toLowerCaseLocale(message)}, 1));
            Intrinsics.checkNotNullExpressionValue(message, "java.lang.String.format(format, *args)");
            args.putString("message", message);
            args.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
            dialog.setArguments(args);
            dialog.setTargetFragment(this, 0);
            dialog.show(this.getFragmentManager(), "validateName");
            this.reselectRecord(this.getItemId(), "PauseNameList");
            return false;
         } else if(this.getSelectedProjects().length() == 0) {
            InputDialogFragment dialog = new InputDialogFragment();
            args = new Bundle();
            args.putString("title", "");
            StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
            String format = this.getContext().getString(R.string.VALIDATE_PROJECTS);
            Intrinsics.checkNotNullExpressionValue(format, "this.context.getString(R.string.VALIDATE_PROJECTS)");
            message = this.getContext().getString(R.string.PAUSE_NAME);
            Intrinsics.checkNotNullExpressionValue(message, "this.context.getString(R.string.PAUSE_NAME)");
            message = String.format(format, Arrays.copyOf(new Object[]{TextHelper.Helpers.toLowerCaseLocale(message)}, 1));
            Intrinsics.checkNotNullExpressionValue(message, "java.lang.String.format(format, *args)");
            args.putString("message", message);
            args.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
            dialog.setArguments(args);
            dialog.setTargetFragment(this, 0);
            dialog.show(this.getFragmentManager(), "validateProjects");
            this.reselectRecord(this.getItemId(), "PauseNameList");
            return false;
         } else {
            String name = this.getEditTextValue("name");
            String originalName;
            // A new record compares against an empty original name, and the name is known to be
            // non-empty by now, so it always goes on to the duplicate lookup.
            if(this.isNew()) {
               originalName = "";
            } else {
               originalName = App.Companion.getInstance().getDatabase().getRecordField(TableName.pauseNames, this.getItemId(), "name");
            }

            // a changed name must not match another pause name
            if(!Intrinsics.areEqual(name, originalName) && !Intrinsics.areEqual(App.Companion.getInstance().getDatabase().findIdExcluding(TableName.pauseNames, "name", name, true, this.getItemId()), "")) {
               // A non-empty id from findIdExcluding means another record holds the name. The
               // format here takes two arguments, the lower-cased label and the entered name, and
               // originalName is reused to hold the label.
               InputDialogFragment dialog = new InputDialogFragment();
               Bundle duplicateArgs = new Bundle();
               duplicateArgs.putString("title", "");
               StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
               String format = this.getContext().getString(R.string.VALIDATE_NAME_DUPLICATE);
               Intrinsics.checkNotNullExpressionValue(format, "this.context.getString(R\u2026.VALIDATE_NAME_DUPLICATE)");
               originalName = this.getContext().getString(R.string.PAUSE_NAME);
               Intrinsics.checkNotNullExpressionValue(originalName, "this.context.getString(R.string.PAUSE_NAME)");
               message = String.format(format, Arrays.copyOf(new Object[]{TextHelper.Helpers.toLowerCaseLocale(originalName), name}, 2));
               Intrinsics.checkNotNullExpressionValue(message, "java.lang.String.format(format, *args)");
               duplicateArgs.putString("message", message);
               duplicateArgs.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
               dialog.setArguments(duplicateArgs);
               dialog.setTargetFragment(this, 0);
               dialog.show(this.getFragmentManager(), "validateName");
               this.reselectRecord(this.getItemId(), "PauseNameList");
               return false;
            }

            App.Companion companion = App.Companion;
            BandDataStore database = companion.getInstance().getDatabase();
            // setRecordField's return value becomes the item id, so this write must come first;
            // the four writes after it reach the row through getItemId.
            this.setItemId(database.setRecordField(TableName.pauseNames, this.getItemId(), "name", this.getEditTextValue("name")));
            companion.getInstance().getDatabase().setRecordField(TableName.pauseNames, this.getItemId(), "details", this.getTextValue("details"));
            companion.getInstance().getDatabase().setRecordField(TableName.pauseNames, this.getItemId(), "duration", this.getDurationValue("duration"));
            companion.getInstance().getDatabase().setRecordField(TableName.pauseNames, this.getItemId(), "projects", this.getSelectedProjects());
            companion.getInstance().getDatabase().setRecordField(TableName.pauseNames, this.getItemId(), "active", this.getSwitchString("active"));
            // The first sync flag is true only when no list fragment is attached; the second is
            // always true here.
            companion.getInstance().saveAndSync(this.getListFragment() == null, true);
            super.resetEditor();
            // After the superclass reset, the list fragment, if there is one, selects the saved
            // item by the id set above.
            if(this.getListFragment() != null) {
               String itemId = this.getItemId();
               if(itemId != null) {
                  ItemListFragment listFragment = this.getListFragment();
                  if(listFragment != null) {
                     listFragment.selectItem(itemId);
                  }
               }
            }

            return true;
         }
      }
   }

   @Override
   public void deleteItem() {
      // A new record has no stored row, so only the superclass deletion runs; otherwise the row is
      // removed and saved first.
      if(this.isNew()) {
         super.deleteItem();
      } else {
         App.Companion companion = App.Companion;
         companion.getInstance().getDatabase().removeRecord(TableName.pauseNames, this.getItemId(), true);
         // Unlike resetEditor, deletion passes true for both sync flags.
         companion.getInstance().saveAndSync(true, true);
         super.deleteItem();
      }

   }

   @Override
   public void onFieldChanged(Object sender) {
      Intrinsics.checkNotNullParameter(sender, "sender");
      // Any field change marks the form dirty and refreshes the buttons, so the next resetEditor
      // call validates and saves.
      this.setSaveNeeded(true);
      this.updateButtons();
   }

   @Override
   public void completePicking() {
      // While edits are pending nothing happens here, not even the superclass call.
      if(!this.getSaveNeeded()) {
         super.completePicking();
         App.Companion companion = App.Companion;
         // Projects are restored from storage; for a new record they are then replaced by the
         // app's currently selected project.
         this.setSelectedProjects(companion.getInstance().getDatabase().getRecordField(TableName.pauseNames, this.getItemId(), "projects"));
         if(this.isNew()) {
            this.setSelectedProjects(companion.getInstance().getSelectedProject());
         }

         // The form is reloaded with the restored projects before the picker title is set again.
         this.reloadData(true, false);
         this.onPickerHidden();
      }

   }

   @Override
   public void onDeleteClicked() {
      // Stored records, and new ones with edits, need confirmation; a new, untouched record is
      // deleted at once.
      if(!this.isNew() || this.getSaveNeeded()) {
         InputDialogFragment dialog = new InputDialogFragment();
         Bundle args = new Bundle();
         args.putString("title", this.getContext().getString(R.string.DELETE_PAUSE_NAME));
         args.putString("message", this.getContext().getString(R.string.CONFIRM_DELETE_PAUSE_NAME));
         args.putString("button1Text", this.getContext().getString(R.string.BUTTON_DELETE));
         args.putString("button2Text", this.getContext().getString(R.string.BUTTON_CANCEL));
         dialog.setArguments(args);
         // The request code comes from R.id.confirmDelete via toUnsignedShort, which sets it apart
         // from the validation dialogs, which use 0.
         dialog.setTargetFragment(this, LayoutUtilsKt.utils.toUnsignedShort(R.id.confirmDelete));
         dialog.show(this.getFragmentManager(), "confirmDelete");
      } else {
         super.deleteItem();
      }

   }
}
