/*
 * Edits one record of the customFields table, which defines an extra field for the target table
 * set through setTable. loadData builds one section of input cells from the stored record.
 * completePicking seeds the selected projects and users and then refreshes the table. resetEditor
 * checks the name and the projects, writes every cell back and calls saveAndSync. Deleting a saved
 * field also removes its custom_<id> value from each record of the target table. The table
 * property must be set before any method that reads it, because getTable throws while it is unset.
 */
package app.screens;

import android.os.Bundle;

import app.base.InputDialogFragment;
import app.table.ItemEditFragment;
import app.table.SectionData;
import app.table.TableFragment;
import app.util.LayoutUtilsKt;
import app.util.TextHelper;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.superclasses.ListItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

public final class CustomFieldFragment extends ItemEditFragment {
   /**
    * Target table whose records carry this custom field. It decides whether the public switch
    * appears and which records lose their values on delete. It is read through getTable, which
    * throws while the field is still null.
    */
   public BandDataStore.TableName table;

   @Override
   public void onPickerHidden() {
      String title;
      if (this.getNewItem()) {
         title = this.getContext().getString(R.string.NEW_CUSTOM_FIELD);
      } else {
         title = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.customFields, this.getItemId(), "name");
      }

      // Fails fast if either branch produced null, instead of passing null on to setPickerTitle.
      Intrinsics.checkNotNullExpressionValue(title, "if (this.isNew) this.con…mFields, this.id, \"name\")");
      this.setPickerTitle(title);
   }

   @Override
   public void loadData() {
      this.addSection(new SectionData(""));
      ListItem item = new ListItem("name");
      item.setItemType(ListItem.ItemType.textInput);
      String title = this.getContext().getString(R.string.NAME);
      Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(R.string.NAME)");
      item.setTitle(title);
      item.setCapitalization(ListItem.Capitalization.words);
      App.Companion app = App.Companion;
      item.setValue(app.getInstance().getDatabase().getRecordField(BandDataStore.TableName.customFields, this.getItemId(), "name"));
      // The section index passed is the current section count, which is 1 after the single
      // addSection above, so every cell lands in that section.
      this.addCell(this.getSectionCount(), item);
      item = new ListItem("sortOrder");
      item.setItemType(ListItem.ItemType.numberInput);
      title = this.getContext().getString(R.string.SORT_ORDER);
      Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(R.string.SORT_ORDER)");
      item.setTitle(title);
      item.setValue(app.getInstance().getDatabase().getRecordField(BandDataStore.TableName.customFields, this.getItemId(), "sortOrder"));
      this.addCell(this.getSectionCount(), item);
      item = new ListItem("capitalization");
      item.setItemType(ListItem.ItemType.switchInput);
      title = this.getContext().getString(R.string.AUTO_CAPITALIZE);
      Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(R.string.AUTO_CAPITALIZE)");
      item.setTitle(title);
      item.setValue(app.getInstance().getDatabase().getRecordField(BandDataStore.TableName.customFields, this.getItemId(), "capitalization"));
      this.addCell(this.getSectionCount(), item);
      item = new ListItem("numeric");
      item.setItemType(ListItem.ItemType.switchInput);
      title = this.getContext().getString(R.string.NUMERIC);
      Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(R.string.NUMERIC)");
      item.setTitle(title);
      item.setValue(app.getInstance().getDatabase().getRecordField(BandDataStore.TableName.customFields, this.getItemId(), "numeric"));
      this.addCell(this.getSectionCount(), item);
      item = new ListItem("multiline");
      item.setItemType(ListItem.ItemType.switchInput);
      title = this.getContext().getString(R.string.MULTI_LINE);
      Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(R.string.MULTI_LINE)");
      item.setTitle(title);
      item.setValue(app.getInstance().getDatabase().getRecordField(BandDataStore.TableName.customFields, this.getItemId(), "multiline"));
      this.addCell(this.getSectionCount(), item);
      item = new ListItem("autocomplete");
      item.setItemType(ListItem.ItemType.switchInput);
      title = this.getContext().getString(R.string.USE_AUTOCOMPLETE);
      Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(R.string.USE_AUTOCOMPLETE)");
      item.setTitle(title);
      item.setValue(app.getInstance().getDatabase().getRecordField(BandDataStore.TableName.customFields, this.getItemId(), "autocomplete"));
      this.addCell(this.getSectionCount(), item);
      item = new ListItem("copyValues");
      item.setItemType(ListItem.ItemType.switchInput);
      title = this.getContext().getString(R.string.COPY_VALUES);
      Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(R.string.COPY_VALUES)");
      item.setTitle(title);
      item.setValue(app.getInstance().getDatabase().getRecordField(BandDataStore.TableName.customFields, this.getItemId(), "copyValues"));
      this.addCell(this.getSectionCount(), item);
      // The public switch is offered only for event fields; resetEditor writes it under the same
      // test, so this screen stores public only for events.
      if (this.getTable() == BandDataStore.TableName.events) {
         item = new ListItem("public");
         item.setItemType(ListItem.ItemType.switchInput);
         title = this.getContext().getString(R.string.PUBLIC);
         Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(R.string.PUBLIC)");
         item.setTitle(title);
         item.setValue(app.getInstance().getDatabase().getRecordField(BandDataStore.TableName.customFields, this.getItemId(), "public"));
         this.addCell(this.getSectionCount(), item);
      }

      // Project and user cells are buttons that show formatted names of the current selection
      // rather than a stored column value. A click opens a multi-select picker through an adapter
      // bound to this fragment.
      item = new ListItem("projects");
      item.setItemType(ListItem.ItemType.button);
      title = this.getContext().getString(R.string.PROJECTS);
      Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(R.string.PROJECTS)");
      item.setTitle(title);
      item.setValue(this.formatProjectNames(this.getSelectedProjects()));
      item.setOnPickerClick(new ProjectPickerAdapter(this));
      item.setMultiSelect(true);
      this.addCell(this.getSectionCount(), item);
      item = new ListItem("users");
      item.setItemType(ListItem.ItemType.button);
      title = this.getContext().getString(R.string.USERS);
      Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(R.string.USERS)");
      item.setTitle(title);
      // formatUserNames below shows the ALL label when at least as many users are selected as
      // there are active users in the selected projects.
      item.setValue(this.formatUserNames(this.getSelectedUsers()));
      item.setOnPickerClick(new UserPickerAdapter(this));
      item.setMultiSelect(true);
      this.addCell(this.getSectionCount(), item);
      item = new ListItem("active");
      item.setItemType(ListItem.ItemType.switchInput);
      title = this.getContext().getString(R.string.ACTIVE);
      Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(R.string.ACTIVE)");
      item.setTitle(title);
      String activeValue;
      // A new field starts as active ("1"); an existing one shows its stored value.
      if (this.getNewItem()) {
         activeValue = "1";
      } else {
         activeValue = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.customFields, this.getItemId(), "active");
      }

      item.setValue(activeValue);
      this.addCell(this.getSectionCount(), item);
   }

   @Override
   public boolean resetEditor() {
      if (!this.getSaveNeeded()) {
         return true;
      } else {
         InputDialogFragment dialog;
         Bundle args;
         String message;
         Object[] formatArgs;
         // Checks run in a fixed order and only the first failure is shown: empty name, then no
         // projects, then a duplicate name.
         if (this.getEditTextValue("name").length() == 0) {
            dialog = new InputDialogFragment();
            args = new Bundle();
            args.putString("title", "");
            message = this.getContext().getString(R.string.VALIDATE_NAME);
            Intrinsics.checkNotNullExpressionValue(message, "this.context.getString(R.string.VALIDATE_NAME)");
            Object[] nameArgs = new Object[1];
            // The format string takes one argument, the lower-cased custom field label.
            nameArgs[0] = TextHelper.Helpers.toLowerCaseLocale(this.getContext().getString(R.string.CUSTOM_FIELD));
            formatArgs = Arrays.copyOf(nameArgs, 1);
            message = String.format(message, formatArgs);
            Intrinsics.checkNotNullExpressionValue(message, "java.lang.String.format(format, *args)");
            args.putString("message", message);
            args.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
            dialog.setArguments(args);
            dialog.setTargetFragment(this, 0);
            dialog.show(this.getFragmentManager(), "validateName");
            this.selectRowInTable(this.getItemId(), "CustomFieldList");
            return false;
         } else if (this.getSelectedProjects().length() == 0) {
            dialog = new InputDialogFragment();
            args = new Bundle();
            args.putString("title", "");
            message = this.getContext().getString(R.string.VALIDATE_PROJECTS);
            Intrinsics.checkNotNullExpressionValue(message, "this.context.getString(R.string.VALIDATE_PROJECTS)");
            formatArgs = new Object[1];
            formatArgs[0] = TextHelper.Helpers.toLowerCaseLocale(this.getContext().getString(R.string.CUSTOM_FIELD));
            message = String.format(message, formatArgs);
            Intrinsics.checkNotNullExpressionValue(message, "java.lang.String.format(format, *args)");
            args.putString("message", message);
            args.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
            dialog.setArguments(args);
            dialog.setTargetFragment(this, 0);
            dialog.show(this.getFragmentManager(), "validateProjects");
            this.selectRowInTable(this.getItemId(), "CustomFieldList");
            return false;
         } else {
            // message is reused to hold the entered name for the duplicate check, the dialog text
            // and the write below.
            message = this.getEditTextValue("name");
            String storedValue;
            // A new item has no stored name. Comparing against an empty string therefore always
            // triggers the duplicate lookup, since the name is non-empty at this point.
            if (!this.getNewItem()) {
               storedValue = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.customFields, this.getItemId(), "name");
            } else {
               storedValue = "";
            }

            // The name counts as a duplicate only if it differs from the stored name and
            // findIdExcluding returns a non-empty id for another record. For example, renaming a
            // field from Tempo to Key fails if another record is already named Key, while saving
            // Tempo unchanged skips the lookup.
            if (!Intrinsics.areEqual(message, storedValue) && !Intrinsics.areEqual(App.Companion.getInstance().getDatabase().findIdExcluding(BandDataStore.TableName.customFields, "name", message, true, this.getItemId()), "")) {
               dialog = new InputDialogFragment();
               args = new Bundle();
               args.putString("title", "");
               String duplicateMessage = this.getContext().getString(R.string.VALIDATE_NAME_DUPLICATE);
               Intrinsics.checkNotNullExpressionValue(duplicateMessage, "this.context.getString(R….VALIDATE_NAME_DUPLICATE)");
               // This format takes two arguments: the lower-cased field label and the rejected
               // name.
               Object[] duplicateArgs = new Object[2];
               duplicateArgs[0] = TextHelper.Helpers.toLowerCaseLocale(this.getContext().getString(R.string.CUSTOM_FIELD));
               duplicateArgs[1] = message;
               duplicateMessage = String.format(duplicateMessage, Arrays.copyOf(duplicateArgs, 2));
               Intrinsics.checkNotNullExpressionValue(duplicateMessage, "java.lang.String.format(format, *args)");
               args.putString("message", duplicateMessage);
               args.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
               dialog.setArguments(args);
               dialog.setTargetFragment(this, 0);
               dialog.show(this.getFragmentManager(), "validateName");
               this.selectRowInTable(this.getItemId(), "CustomFieldList");
               return false;
            } else {
               App.Companion app = App.Companion;
               BandDataStore database = app.getInstance().getDatabase();
               BandDataStore.TableName customFields = BandDataStore.TableName.customFields;
               // The name is written first and writeField's result becomes the item id, so every
               // later write in this block targets the id it returned.
               this.setItemId(database.writeField(customFields, this.getItemId(), "name", this.getEditTextValue("name")));
               // The target table is stored under its database name from toDbTableName, which ties
               // this definition to that table.
               app.getInstance().getDatabase().writeField(customFields, this.getItemId(), "table", app.getInstance().getDatabase().toDbTableName(this.getTable()));
               app.getInstance().getDatabase().writeField(customFields, this.getItemId(), "sortOrder", this.getNumericValue("sortOrder"));
               app.getInstance().getDatabase().writeField(customFields, this.getItemId(), "capitalization", this.getSwitchString("capitalization"));
               app.getInstance().getDatabase().writeField(customFields, this.getItemId(), "numeric", this.getSwitchString("numeric"));
               app.getInstance().getDatabase().writeField(customFields, this.getItemId(), "multiline", this.getSwitchString("multiline"));
               app.getInstance().getDatabase().writeField(customFields, this.getItemId(), "autocomplete", this.getSwitchString("autocomplete"));
               app.getInstance().getDatabase().writeField(customFields, this.getItemId(), "copyValues", this.getSwitchString("copyValues"));
               if (this.getTable() == BandDataStore.TableName.events) {
                  app.getInstance().getDatabase().writeField(customFields, this.getItemId(), "public", this.getSwitchString("public"));
               }

               // Projects are stored as the selection string that passed the emptiness check
               // above.
               app.getInstance().getDatabase().writeField(customFields, this.getItemId(), "projects", this.getSelectedProjects());
               // an empty users value means all active users of the selected projects
               if (TextHelper.Helpers.split(this.getSelectedUsers(), ",").size() < app.getInstance().findActiveUsers(this.getSelectedProjects()).size()) {
                  // Worked case: the selected projects have 4 active users. Picking 3 stores those
                  // 3 ids. Picking all 4 takes the else branch and stores an empty string.
                  storedValue = this.getSelectedUsers();
               } else {
                  storedValue = "";
               }

               app.getInstance().getDatabase().writeField(customFields, this.getItemId(), "users", storedValue);
               app.getInstance().getDatabase().writeField(customFields, this.getItemId(), "active", this.getSwitchString("active"));
               // The current selected user is recorded as addedUser only when the item is new or
               // getEdited is true.
               if (this.getNewItem() || this.getEdited()) {
                  app.getInstance().getDatabase().writeField(customFields, this.getItemId(), "addedUser", app.getInstance().getSelectedUser());
               }

               // One saveAndSync runs after all the writes. The base reset follows, and returning
               // true lets the caller leave the editor.
               app.getInstance().saveAndSync(true, true);
               super.resetEditor();
               return true;
            }
         }
      }
   }

   @Override
   public void deleteItem() {
      if (this.getNewItem()) {
         super.deleteItem();
      } else {
         // Key under which target records hold this field's value; item id 17 gives custom_17.
         String fieldKey = String.format("custom_%s", Arrays.copyOf(new Object[]{this.getItemId()}, 1));
         Intrinsics.checkNotNullExpressionValue(fieldKey, "java.lang.String.format(format, *args)");
         // Each record of the target table drops this field's value before the definition itself
         // is removed, so no record keeps a value for a field that no longer exists.
         Iterator iterator = App.Companion.getInstance().getDatabase().getTableData(this.getTable()).keySet().iterator();

         while(iterator.hasNext()) {
            String recordId = (String)iterator.next();
            BandDataStore database = App.Companion.getInstance().getDatabase();
            BandDataStore.TableName recordTable = this.getTable();
            Intrinsics.checkNotNullExpressionValue(recordId, "id");
            database.removeField(recordTable, recordId, fieldKey);
         }

         App.Companion app = App.Companion;
         // Removal of the definition happens after the loop, and saveAndSync runs once before the
         // base deletion closes the editor.
         app.getInstance().getDatabase().removeRecord(BandDataStore.TableName.customFields, this.getItemId(), true);
         app.getInstance().saveAndSync(true, true);
         super.deleteItem();
      }
   }

   @Override
   public void onDeleteClicked() {
      if (this.getNewItem() && !this.getSaveNeeded()) {
         super.deleteItem();
      } else {
         String tableLabel;
         if (this.getTable() == BandDataStore.TableName.songs) {
            tableLabel = TextHelper.Helpers.toLowerCaseLocale(this.getContext().getString(R.string.SONGS));
         } else if (this.getTable() == BandDataStore.TableName.events) {
            tableLabel = TextHelper.Helpers.toLowerCaseLocale(this.getContext().getString(R.string.EVENTS));
         } else if (this.getTable() == BandDataStore.TableName.transactions) {
            tableLabel = TextHelper.Helpers.toLowerCaseLocale(this.getContext().getString(R.string.TRANSACTIONS));
         } else if (this.getTable() == BandDataStore.TableName.contacts) {
            tableLabel = TextHelper.Helpers.toLowerCaseLocale(this.getContext().getString(R.string.CONTACTS));
         } else {
            // Tables other than songs, events, transactions and contacts put an empty label into
            // the message.
            tableLabel = "";
         }

         InputDialogFragment dialog = new InputDialogFragment();
         Bundle args = new Bundle();
         args.putString("title", this.getContext().getString(R.string.DELETE_CUSTOM_FIELD));
         String format = this.getContext().getString(R.string.CONFIRM_DELETE_CUSTOM_FIELD);
         Intrinsics.checkNotNullExpressionValue(format, "this.context.getString(R…FIRM_DELETE_CUSTOM_FIELD)");
         tableLabel = String.format(format, Arrays.copyOf(new Object[]{tableLabel}, 1));
         Intrinsics.checkNotNullExpressionValue(tableLabel, "java.lang.String.format(format, *args)");
         args.putString("message", tableLabel);
         args.putString("button1Text", this.getContext().getString(R.string.BUTTON_DELETE));
         args.putString("button2Text", this.getContext().getString(R.string.BUTTON_CANCEL));
         dialog.setArguments(args);
         // The request code is the confirmDelete resource id passed through toUnsignedShort.
         dialog.setTargetFragment(this, LayoutUtilsKt.utils.toUnsignedShort(R.id.confirmDelete));
         dialog.show(this.getFragmentManager(), "confirmDelete");
      }
   }

   @Override
   public String formatUserNames(String users) {
      Intrinsics.checkNotNullParameter(users, "users");
      if (TextHelper.Helpers.split(users, ",").size() >= App.Companion.getInstance().findActiveUsers(this.getSelectedProjects()).size()) {
         String all = this.getContext().getString(R.string.ALL);
         Intrinsics.checkNotNullExpressionValue(all, "this.context.getString(R.string.ALL)");
         return all;
      }

      return super.formatUserNames(users);
   }

   @Override
   public void completePicking() {
      if (!this.getSaveNeeded()) {
         super.completePicking();
         App.Companion app = App.Companion;
         this.setSelectedProjects(app.getInstance().getDatabase().getRecordField(BandDataStore.TableName.customFields, this.getItemId(), "projects"));
         this.setSelectedUsers(app.getInstance().getDatabase().getRecordField(BandDataStore.TableName.customFields, this.getItemId(), "users"));
         if (this.getNewItem()) {
            // A new item instead starts with the app's currently selected project.
            this.setSelectedProjects(app.getInstance().getSelectedProject());
         }

         // An empty stored users value means everyone, so it expands to the ids of all active
         // users of the selected projects. That makes the cell show ALL.
         if (Intrinsics.areEqual(this.getSelectedUsers(), "")) {
            TextHelper.Helpers textHelper = TextHelper.Helpers;
            App.Companion appCompanion = App.Companion;
            this.setSelectedUsers(textHelper.join2(appCompanion.getInstance().findActiveUsers(this.getSelectedProjects()), ","));
         }

         // The table is refreshed before the title is reset, so the cells reflect the reloaded
         // selection.
         this.refreshTable(true, false);
         this.onPickerHidden();
      }
   }

   @Override
   public void onFieldChanged(Object sender) {
      Intrinsics.checkNotNullParameter(sender, "sender");
      this.setSaveNeeded(true);
      this.updateButtons();
   }

   @Override
   public void onUsersPicked(ArrayList<String> usersPicked) {
      Intrinsics.checkNotNullParameter(usersPicked, "usersPicked");
      super.onUsersPicked(usersPicked);
      if (Intrinsics.areEqual(this.getSelectedUsers(), "")) {
         TextHelper.Helpers textHelper = TextHelper.Helpers;
         App.Companion appCompanion = App.Companion;
         this.setSelectedUsers(textHelper.join2(appCompanion.getInstance().findActiveUsers(this.getSelectedProjects()), ","));
         this.updateFieldValue("users", this.formatUserNames(this.getSelectedUsers()));
      }

   }

   public final BandDataStore.TableName getTable() {
      // Throws UninitializedPropertyAccessException until setTable has run; the null return after
      // the throw is never reached.
      BandDataStore.TableName tableName = this.table;
      if (tableName != null) {
         return tableName;
      } else {
         Intrinsics.throwUninitializedPropertyAccessException("table");
         return null;
      }
   }

   public final void setTable(BandDataStore.TableName tableName) {
      // Null is rejected here, although the field itself is public and can be assigned directly.
      Intrinsics.checkNotNullParameter(tableName, "<set-?>");
      this.table = tableName;
   }
}
