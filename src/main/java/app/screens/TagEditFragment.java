/*
 * Edits one tag record: its name, sort order, assigned projects and active switch. loadData builds
 * four cells from the stored values, and onFieldChanged marks any change as unsaved. resetEditor
 * checks and writes the fields only when a save is pending; if a check fails it shows a dialog and
 * returns false. completePicking loads the project selection before refreshing the table.
 * deleteItem strips the tag's id from every song before removing the tag record, and when the
 * editor was opened from a picker, the saved tag is toggled in that picker.
 */
package app.screens;

import android.os.Bundle;

import app.base.InputDialogFragment;
import app.table.ItemEditFragment;
import app.table.PickerFragment;
import app.table.SectionData;
import app.table.TableFragment;
import app.util.TextHelper;
import app.util.ViewUtils;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.helpers.BandDataStore.TableName;
import com.lanritor.bandhelper.superclasses.ListItem;
import com.lanritor.bandhelper.superclasses.ListItem.Capitalization;
import com.lanritor.bandhelper.superclasses.ListItem.ItemType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.TypeIntrinsics;

import org.jetbrains.annotations.NotNull;

public final class TagEditFragment extends ItemEditFragment {
   @Override
   public void onPickerHidden() {
      // A new tag shows a fixed title; an existing one shows its stored name.
      String title =
         this.getNewItem()
            ? this.getContext().getString(R.string.NEW_TAG)
            : App.Companion.getInstance().getDatabase().getRecordField(TableName.tags, this.getItemId(), "name");
      Intrinsics.checkNotNullExpressionValue(title, "if (this.isNew) this.con\u2026me.tags, this.id, \"name\")");
      this.setPickerTitle(title);
   }

   @Override
   public void loadData() {
      this.addSection(new SectionData(""));
      ListItem name = new ListItem("name");
      name.setType(ItemType.textInput);
      String label = this.getContext().getString(R.string.NAME);
      Intrinsics.checkNotNullExpressionValue(label, "this.context.getString(R.string.NAME)");
      name.setLabel(label);
      // The name field capitalizes words.
      name.setCapitalization(Capitalization.words);
      App.Companion app = App.Companion;
      String nameValue = app.getInstance().getDatabase().getRecordField(TableName.tags, this.getItemId(), "name");
      name.setValue(nameValue);
      this.addCell(this.getSectionCount(), name);
      ListItem sort = new ListItem("sortOrder");
      sort.setType(ItemType.numberInput);
      label = this.getContext().getString(R.string.SORT_ORDER);
      Intrinsics.checkNotNullExpressionValue(label, "this.context.getString(R.string.SORT_ORDER)");
      sort.setLabel(label);
      app = App.Companion;
      String sortValue = app.getInstance().getDatabase().getRecordField(TableName.tags, this.getItemId(), "sortOrder");
      sort.setValue(sortValue);
      this.addCell(this.getSectionCount(), sort);
      ListItem projects = new ListItem("projects");
      projects.setType(ItemType.button);
      label = this.getContext().getString(R.string.PROJECTS);
      Intrinsics.checkNotNullExpressionValue(label, "this.context.getString(R.string.PROJECTS)");
      projects.setLabel(label);
      // The cell shows the selected projects after formatProjectNames, and tapping it calls
      // ProjectPickerRef.
      projects.setValue(this.formatProjectNames(this.getSelectedProjects()));
      projects.setListener(new ProjectPickerRef(this));
      projects.setShowArrow(true);
      this.addCell(this.getSectionCount(), projects);
      ListItem active = new ListItem("active");
      active.setType(ItemType.switchInput);
      label = this.getContext().getString(R.string.ACTIVE);
      Intrinsics.checkNotNullExpressionValue(label, "this.context.getString(R.string.ACTIVE)");
      active.setLabel(label);
      // A new tag starts as active ("1"); an existing one shows its stored value.
      if (!this.getNewItem()) {
         app = App.Companion;
         label = app.getInstance().getDatabase().getRecordField(TableName.tags, this.getItemId(), "active");
      } else {
         label = "1";
      }

      active.setValue(label);
      this.addCell(this.getSectionCount(), active);
   }

   @Override
   public boolean resetEditor() {
      // With no pending change, nothing is checked or written, and true lets the editor close.
      if (!this.getSaveNeeded()) {
         return true;
      } else {
         // Three checks run in order: empty name, no projects, then duplicate name. The first one
         // to fail shows an OK dialog, selects this tag again in the TagList table and returns
         // false, so nothing is written.
         String value = this.getFieldValue("name");
         boolean isEmpty = value.length() == 0;
         if (isEmpty) {
            InputDialogFragment dialog = new InputDialogFragment();
            Bundle controller = new Bundle();
            controller.putString("title", "");
            String message = this.getContext().getString(R.string.VALIDATE_NAME);
            // The message is filled in with the localized word for a tag, in lower case.
            message = String.format(message, Arrays.copyOf(new Object[]{TextHelper.helpers.toLowerCaseLocale(this.getContext().getString(R.string.TAG))}, 1));
            Intrinsics.checkNotNullExpressionValue(message, "java.lang.String.format(format, *args)");
            controller.putString("message", message);
            message = this.getContext().getString(R.string.BUTTON_OK);
            controller.putString("button1Text", message);
            dialog.setArguments(controller);
            dialog.setTargetFragment(this, 0);
            dialog.show(this.getFragmentManager(), "validateName");
            this.selectRowInTable(this.getItemId(), "TagList");
            return false;
         } else {
            isEmpty = this.getSelectedProjects().length() == 0;
            if (isEmpty) {
               InputDialogFragment dialog = new InputDialogFragment();
               Bundle controller = new Bundle();
               controller.putString("title", "");
               String message = this.getContext().getString(R.string.VALIDATE_PROJECTS);
               message = String.format(message, Arrays.copyOf(new Object[]{TextHelper.helpers.toLowerCaseLocale(this.getContext().getString(R.string.TAG))}, 1));
               Intrinsics.checkNotNullExpressionValue(message, "java.lang.String.format(format, *args)");
               controller.putString("message", message);
               message = this.getContext().getString(R.string.BUTTON_OK);
               controller.putString("button1Text", message);
               dialog.setArguments(controller);
               dialog.setTargetFragment(this, 0);
               dialog.show(this.getFragmentManager(), "validateProjects");
               this.selectRowInTable(this.getItemId(), "TagList");
               return false;
            } else {
               // For an existing tag, the stored name is compared with the entered one, so keeping
               // the same name skips the duplicate search; a new tag compares against "", so any
               // entered name is searched.
               String returnValue = this.getNewItem()
                  ? ""
                  : App.Companion.getInstance().getDatabase().getRecordField(TableName.tags, this.getItemId(), "name");
               String name = this.getFieldValue("name");
               boolean isStandalone = false;
               if (!Intrinsics.areEqual(name, returnValue)) {
                  // Looks for another tag with this name, leaving out this tag's id; a non-empty
                  // result means the name is taken.
                  returnValue = App.Companion.getInstance().getDatabase().findIdExcluding(TableName.tags, "name", name, true, this.getItemId());
                  if (!Intrinsics.areEqual(returnValue, "")) {
                     InputDialogFragment dialog = new InputDialogFragment();
                     Bundle controller = new Bundle();
                     controller.putString("title", "");
                     String message = this.getContext().getString(R.string.VALIDATE_NAME_DUPLICATE);
                     // This message takes two arguments: the word for a tag and the entered name.
                     message = String.format(message, Arrays.copyOf(new Object[]{TextHelper.helpers.toLowerCaseLocale(this.getContext().getString(R.string.TAG)), name}, 2));
                     Intrinsics.checkNotNullExpressionValue(message, "java.lang.String.format(format, *args)");
                     controller.putString("message", message);
                     message = this.getContext().getString(R.string.BUTTON_OK);
                     controller.putString("button1Text", message);
                     dialog.setArguments(controller);
                     dialog.setTargetFragment(this, 0);
                     dialog.show(this.getFragmentManager(), "validateName");
                     this.selectRowInTable(this.getItemId(), "TagList");
                     return false;
                  }
               }

               App.Companion app = App.Companion;
               // The name is written first, and writeField's return value becomes the item id, so
               // the later writes go to that id.
               this.setItemId(app.getInstance().getDatabase().writeField(TableName.tags, this.getItemId(), "name", this.getFieldValue("name")));
               // Every saved tag is marked as belonging to the songs table, under that table's
               // database name.
               app.getInstance().getDatabase().writeField(TableName.tags, this.getItemId(), "table", app.getInstance().getDatabase().toDbTableName(TableName.songs));
               app.getInstance().getDatabase().writeField(TableName.tags, this.getItemId(), "sortOrder", this.getNumericValue("sortOrder"));
               app.getInstance().getDatabase().writeField(TableName.tags, this.getItemId(), "projects", this.getSelectedProjects());
               app.getInstance().getDatabase().writeField(TableName.tags, this.getItemId(), "active", this.getSwitchString("active"));
               // addedUser is set to the selected user for a new tag, or when getEdited is true.
               if (this.getNewItem() || this.getEdited()) {
                  app.getInstance().getDatabase().writeField(TableName.tags, this.getItemId(), "addedUser", app.getInstance().getSelectedUser());
               }

               // isStandalone is true only when there is no edit dialog, and it becomes the first
               // argument of saveAndSync.
               if (this.getEditDialog() == null) {
                  isStandalone = true;
               }

               app.getInstance().saveAndSync(isStandalone, true);
               super.resetEditor();
               // togglePick runs after super.resetEditor and uses the id returned by the name
               // write.
               if (this.getEditDialog() != null) {
                  String itemId = this.getItemId();
                  if (itemId != null) {
                     PickerFragment fragment = this.getEditDialog();
                     if (fragment != null) {
                        fragment.togglePick(itemId);
                     }
                  }
               }

               return true;
            }
         }
      }
   }

   @Override
   public void deleteItem() {
      // For a new tag only the base deletion runs, and nothing is removed from the database.
      if (this.getNewItem()) {
         super.deleteItem();
      } else {
         // Each song's comma-separated tags field is checked; for example, "4,7,9" with this tag's
         // id 7 becomes "4,9". Only songs whose list got shorter are rewritten.
         Iterator tagId = App.Companion.getInstance().getDatabase().getTableData(TableName.songs).keySet().iterator();

         while(tagId.hasNext()) {
            String songId = (String)tagId.next();
            String tags = App.Companion.getInstance().getDatabase().getRecordField(TableName.songs, songId, "tags");
            ArrayList tagIds = TextHelper.helpers.split(tags, ",");
            int countBefore = tagIds.size();
            TypeIntrinsics.asMutableCollection(tagIds).remove(this.getItemId());
            if (tagIds.size() < countBefore) {
               String joined = TextHelper.helpers.join2(tagIds, ",");
               App.Companion.getInstance().getDatabase().writeField(TableName.songs, songId, "tags", joined);
            }
         }

         // The tag record is removed only after the songs are cleaned, and then everything is
         // saved and synced.
         App.Companion.getInstance().getDatabase().removeRecord(TableName.tags, this.getItemId(), true);
         App.Companion.getInstance().saveAndSync(true, true);
         super.deleteItem();
      }
   }

   @Override
   public void onDeleteClicked() {
      // A new tag with no pending edits is dropped at once, with no confirmation.
      if (this.getNewItem() && !this.getSaveNeeded()) {
         super.deleteItem();
      } else {
         InputDialogFragment dialog = new InputDialogFragment();
         Bundle controller = new Bundle();
         controller.putString("title", this.getContext().getString(R.string.DELETE_TAG));
         controller.putString("message", this.getContext().getString(R.string.CONFIRM_DELETE_TAG));
         controller.putString("button1Text", this.getContext().getString(R.string.BUTTON_DELETE));
         controller.putString("button2Text", this.getContext().getString(R.string.BUTTON_CANCEL));
         dialog.setArguments(controller);
         // The confirmDelete request code tags the dialog's answer when it returns to this
         // fragment.
         dialog.setTargetFragment(this, ViewUtils.Companion.toUnsignedShort(R.id.confirmDelete));
         dialog.show(this.getFragmentManager(), "confirmDelete");
      }
   }

   @Override
   public void completePicking() {
      // This runs only when nothing is unsaved, so pending edits are not overwritten.
      if (!this.getSaveNeeded()) {
         super.completePicking();
         // The stored projects are loaded; a new tag instead defaults to the currently selected
         // project.
         String projects = App.Companion.getInstance().getDatabase().getRecordField(TableName.tags, this.getItemId(), "projects");
         this.setSelectedProjects(projects);
         if (this.getNewItem()) {
            this.setSelectedProjects(App.Companion.getInstance().getSelectedProject());
         }

         this.refreshTable(true, false);
         this.onPickerHidden();
      }
   }

   @Override
   public void onFieldChanged(@NotNull Object sender) {
      Intrinsics.checkNotNullParameter(sender, "sender");
      this.setSaveNeeded(true);
      this.updateButtons();
   }
}
