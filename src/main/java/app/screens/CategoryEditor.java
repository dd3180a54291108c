/*
 * Edits one record in a category table (event, transaction, contact or file categories among those
 * handled here): it builds form cells from the stored fields, validates them, writes them back,
 * and guards deletion. The table field must be set before anything else runs, because every
 * database read and write goes through getTable. loadData fills a single section whose cells
 * depend on the table. resetEditor either keeps the editor open behind a validation dialog or
 * writes each field and syncs. onDeleteClicked blocks deletion while related records still use the
 * category.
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
import com.lanritor.bandhelper.helpers.BandDataStore.TableName;
import com.lanritor.bandhelper.superclasses.ListItem;

import java.util.Arrays;
import java.util.Iterator;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

public final class CategoryEditor extends ItemEditFragment {

  /**
   * Holds null until setTable is called; read it only through getTable.
   */
  public BandDataStore.TableName table;

  /**
   * Throws an uninitialized-property exception when the table was never set, so loadData,
   * resetEditor and the delete paths all fail before setTable.
   */
  public final BandDataStore.TableName getTable() {
    BandDataStore.TableName table = this.table;
    if (table == null) {
      Intrinsics.throwUninitializedPropertyAccessException("table");
    }

    return table;
  }

  /**
   * Rejects null through checkNotNullParameter, so once set the table can never become null again.
   */
  public final void setTable(BandDataStore.TableName table) {
    Intrinsics.checkNotNullParameter(table, "<set-?>");
    this.table = table;
  }

  @Override
  public void onPickerHidden() {
    String title;
    if (this.getNewItem()) {
      title = this.getContext().getString(R.string.NEW_CATEGORY);
    } else {
      title = App.Companion.getInstance().getDatabase().getRecordField(this.getTable(), this.getItemId(), "name");
    }
    Intrinsics.checkNotNullExpressionValue(title, "if (this.isNew) this.con…s.table, this.id, \"name\")");
    setPickerTitle(title);
  }

  @Override
  public void loadData() {
    // Only one untitled section is added, so every addCell call passes getSectionCount, which is 1
    // here, to append to that same section.
    this.addSection(new SectionData(""));

    ListItem item;
    // The type picker appears only for transaction categories; its options come from the
    // transactionTypes table and the stored type preselects one.
    if (getTable() == TableName.transactionCategories) {
      item = new ListItem("type");
      item.setItemType(ListItem.ItemType.picker);
      item.setTitle(this.getContext().getString(R.string.TYPE));
      item.setOptions(App.Companion.getInstance().getDatabase().getTableData(TableName.transactionTypes));
      item.setValue(App.Companion.getInstance().getDatabase().getRecordField(this.getTable(), this.getItemId(), "type"));
      item.setEditable(true);
      this.addCell(this.getSectionCount(), item);
    }

    item = new ListItem("name");
    item.setItemType(ListItem.ItemType.textInput);
    item.setTitle(this.getContext().getString(R.string.NAME));
    item.setCapitalization(ListItem.Capitalization.words);
    item.setValue(App.Companion.getInstance().getDatabase().getRecordField(this.getTable(), this.getItemId(), "name"));
    this.addCell(this.getSectionCount(), item);
    item = new ListItem("color");
    item.setItemType(ListItem.ItemType.picker);
    item.setTitle(this.getContext().getString(R.string.COLOR));
    item.setOptions(App.Companion.getInstance().getDatabase().getTableData(TableName.textColors));
    // A fixed key order string controls how the color options are listed; the keys are passed
    // through unchanged.
    item.setOptionsOrder("1,2,7,3,4,8,5,12,6,9,13");
    item.setValue(App.Companion.getInstance().getDatabase().getRecordField(this.getTable(), this.getItemId(), "color"));
    item.setEditable(true);
    this.addCell(this.getSectionCount(), item);
    // The ical switch appears only for event categories, which matches the conditional write in
    // resetEditor.
    if (getTable() == TableName.eventCategories) {
      item = new ListItem("ical");
      item.setItemType(ListItem.ItemType.switchInput);
      item.setTitle(this.getContext().getString(R.string.ICALENDAR_INCLUDE_IN_FEED));
      item.setValue(App.Companion.getInstance().getDatabase().getRecordField(this.getTable(), this.getItemId(), "ical"));
      this.addCell(this.getSectionCount(), item);
    }

    item = new ListItem("sortOrder");
    item.setItemType(ListItem.ItemType.numberInput);
    item.setTitle(this.getContext().getString(R.string.SORT_ORDER));
    item.setValue(App.Companion.getInstance().getDatabase().getRecordField(this.getTable(), this.getItemId(), "sortOrder"));
    this.addCell(this.getSectionCount(), item);
    item = new ListItem("projects");
    item.setItemType(ListItem.ItemType.button);
    item.setTitle(this.getContext().getString(R.string.PROJECTS));
    // The button shows the formatted in-memory project selection, not the stored field, so it
    // reflects picker changes before saving. A click forwards the cell name to openProjectPicker.
    item.setValue(formatProjectNames(this.getSelectedProjects()));
    item.setOnClick((Function1)((Function1)(new CategoryEditor.OpenProjectPickerRef((ItemEditFragment)this))));
    item.setEditable(true);
    this.addCell(this.getSectionCount(), item);
    item = new ListItem("active");
    item.setItemType(ListItem.ItemType.switchInput);
    item.setTitle(this.getContext().getString(R.string.ACTIVE));
    // new categories start out active
    item.setValue(!this.getNewItem() ? App.Companion.getInstance().getDatabase().getRecordField(this.getTable(), this.getItemId(), "active") : "1");
    this.addCell(this.getSectionCount(), item);
  }

  @Override
  public boolean resetEditor() {
    if (!this.getSaveNeeded()) {
      return true;
    } else if (this.getEditTextValue("name").length() == 0) {
      InputDialogFragment dialog = new InputDialogFragment();
      Bundle args = new Bundle();
      args.putString("title", "");
      String format = this.getContext().getString(R.string.VALIDATE_NAME);
      Intrinsics.checkNotNullExpressionValue(format, "this.context.getString(R.string.VALIDATE_NAME)");
      Object[] formatArgs = new Object[]{TextHelper.Helpers.toLowerCaseLocale(this.getContext().getString(R.string.CATEGORY))};
      String message = String.format(format, Arrays.copyOf(formatArgs, formatArgs.length));
      Intrinsics.checkNotNullExpressionValue(message, "java.lang.String.format(format, *args)");
      args.putString("message", message);
      args.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
      dialog.setArguments(args);
      dialog.setTargetFragment(this, 0);
      dialog.show(this.getFragmentManager(), "validateName");
      this.selectRowInTable(this.getItemId(), "CategoryList");
      return false;
    } else if (this.getSelectedProjects().length() == 0) {
      InputDialogFragment dialog = new InputDialogFragment();
      Bundle args = new Bundle();
      args.putString("title", "");
      String format = this.getContext().getString(R.string.VALIDATE_PROJECTS);
      Intrinsics.checkNotNullExpressionValue(format, "this.context.getString(R.string.VALIDATE_PROJECTS)");
      Object[] formatArgs = new Object[]{TextHelper.Helpers.toLowerCaseLocale(this.getContext().getString(R.string.CATEGORY))};
      String message = String.format(format, Arrays.copyOf(formatArgs, formatArgs.length));
      Intrinsics.checkNotNullExpressionValue(message, "java.lang.String.format(format, *args)");
      args.putString("message", message);
      args.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
      dialog.setArguments(args);
      dialog.setTargetFragment(this, 0);
      dialog.show(this.getFragmentManager(), "validateProjects");
      this.selectRowInTable(this.getItemId(), "CategoryList");
      return false;
    } else {
      String name = this.getEditTextValue("name");
      String currentName;
      if (this.getNewItem()) {
        currentName = "";
      } else {
        currentName = App.Companion.getInstance().getDatabase().getRecordField(this.getTable(), this.getItemId(), "name");
      }

      // The duplicate check is skipped when the name equals the stored one, so saving an unchanged
      // name never conflicts with itself. A new item compares against an empty current name.
      // Otherwise findIdExcluding searches the name column while excluding this id, and any
      // non-empty id means another record already uses the name. Example: renaming "Gigs" to
      // "Rehearsals" while another record is named "Rehearsals" shows the dialog.
      if (!Intrinsics.areEqual(name, currentName) && !Intrinsics.areEqual(App.Companion.getInstance().getDatabase().findIdExcluding(this.getTable(), "name", name, true, this.getItemId()), "")) {
        InputDialogFragment dialog = new InputDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", "");
        String format = this.getContext().getString(R.string.VALIDATE_NAME_DUPLICATE);
        Intrinsics.checkNotNullExpressionValue(format, "this.context.getString(R….VALIDATE_NAME_DUPLICATE)");
        Object[] formatArgs = new Object[]{TextHelper.Helpers.toLowerCaseLocale(this.getContext().getString(R.string.CATEGORY)), name};
        String message = String.format(format, Arrays.copyOf(formatArgs, formatArgs.length));
        Intrinsics.checkNotNullExpressionValue(message, "java.lang.String.format(format, *args)");
        args.putString("message", message);
        args.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
        dialog.setArguments(args);
        dialog.setTargetFragment(this, 0);
        dialog.show(this.getFragmentManager(), "validateName");
        this.selectRowInTable(this.getItemId(), "CategoryList");
        return false;
      } else {
        App.Companion app = App.Companion;
        // The name is written first because writeField's return value replaces the item id. For a
        // new item, every later write then targets the id that came back here.
        this.setItemId(app.getInstance().getDatabase().writeField(this.getTable(), this.getItemId(), "name", this.getEditTextValue("name")));
        if (this.getTable() == TableName.transactionCategories) {
          app.getInstance().getDatabase().writeField(this.getTable(), this.getItemId(), "type", this.findKeyForName("type"));
        }

        app.getInstance().getDatabase().writeField(this.getTable(), this.getItemId(), "color", this.findKeyForName("color"));
        if (this.getTable() == TableName.eventCategories) {
          app.getInstance().getDatabase().writeField(this.getTable(), this.getItemId(), "ical", this.getSwitchString("ical"));
        }

        app.getInstance().getDatabase().writeField(this.getTable(), this.getItemId(), "sortOrder", this.getNumericValue("sortOrder"));
        app.getInstance().getDatabase().writeField(this.getTable(), this.getItemId(), "projects", this.getSelectedProjects());
        app.getInstance().getDatabase().writeField(this.getTable(), this.getItemId(), "active", this.getSwitchString("active"));
        // Sync runs once, after all fields are written. The base reset runs only on this
        // successful path.
        app.getInstance().saveAndSync(true, true);
        super.resetEditor();
        return true;
      }
    }
  }

  @Override
  public void deleteItem() {
    if (this.getNewItem()) {
      super.deleteItem();
    } else {
      App.Companion.getInstance().getDatabase().removeRecord(this.getTable(), this.getItemId(), true);
      App.Companion.getInstance().saveAndSync(true, true);
      super.deleteItem();
    }
  }

  @Override
  public void onDeleteClicked() {
    // A new item with no edits is discarded directly, with no dialog and no usage check.
    if (this.getNewItem() && !this.getSaveNeeded()) {
      super.deleteItem();
    } else {
      String message;
      TableName relatedTable;
      if (this.getTable() == TableName.eventCategories) {
        relatedTable = TableName.events;
        message = this.getContext().getString(R.string.VALIDATE_DELETE_EVENT_CATEGORY);
        Intrinsics.checkNotNullExpressionValue(message, "this.context.getString(R…TE_DELETE_EVENT_CATEGORY)");
      } else if (this.getTable() == TableName.transactionCategories) {
        relatedTable = TableName.transactions;
        message = this.getContext().getString(R.string.VALIDATE_DELETE_TRANSACTION_CATEGORY);
        Intrinsics.checkNotNullExpressionValue(message, "this.context.getString(R…ETE_TRANSACTION_CATEGORY)");
      } else if (this.getTable() == TableName.contactCategories) {
        relatedTable = TableName.contacts;
        message = this.getContext().getString(R.string.VALIDATE_DELETE_CONTACT_CATEGORY);
        Intrinsics.checkNotNullExpressionValue(message, "this.context.getString(R…_DELETE_CONTACT_CATEGORY)");
      } else {
        // For any table outside the four handled here the method returns without showing a dialog.
        if (this.getTable() != TableName.fileCategories) {
          return;
        }

        relatedTable = TableName.files;
        message = this.getContext().getString(R.string.VALIDATE_DELETE_FILE_CATEGORY);
        Intrinsics.checkNotNullExpressionValue(message, "this.context.getString(R…ATE_DELETE_FILE_CATEGORY)");
      }

      // a category still used by records of the related table cannot be deleted
      Iterator iterator = App.Companion.getInstance().getDatabase().getTableData(relatedTable).keySet().iterator();

      // Walks the record ids of the related table and stops at the first record whose category
      // field equals this item's id. An empty table, or one with no match, leaves inUse false.
      boolean inUse;
      while (true) {
        if (iterator.hasNext()) {
          String recordId = (String)iterator.next();
          if (!Intrinsics.areEqual(App.Companion.getInstance().getDatabase().getRecordField(relatedTable, recordId, "category"), this.getItemId())) {
            continue;
          }

          inUse = true;
          break;
        }

        inUse = false;
        break;
      }

      InputDialogFragment dialog;
      // An in-use category gets an OK-only message with request code 0. Otherwise a delete/cancel
      // confirmation is shown with a request code derived from R.id.confirmDelete through
      // toUnsignedShort, so its result can be told apart from the validation dialogs. No record is
      // removed in this method.
      if (inUse) {
        dialog = new InputDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", "");
        args.putString("message", message);
        args.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
        dialog.setArguments(args);
        dialog.setTargetFragment(this, 0);
        dialog.show(this.getFragmentManager(), "validateDelete");
      } else {
        dialog = new InputDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", this.getContext().getString(R.string.DELETE_CATEGORY));
        args.putString("message", this.getContext().getString(R.string.CONFIRM_DELETE_CATEGORY));
        args.putString("button1Text", this.getContext().getString(R.string.BUTTON_DELETE));
        args.putString("button2Text", this.getContext().getString(R.string.BUTTON_CANCEL));
        dialog.setArguments(args);
        dialog.setTargetFragment(this, LayoutUtilsKt.utils.toUnsignedShort(R.id.confirmDelete));
        dialog.show(this.getFragmentManager(), "confirmDelete");
      }

    }
  }

  @Override
  public void completePicking() {
    // Returns early while edits are pending so reopening the picker does not overwrite the unsaved
    // project selection.
    if (this.getSaveNeeded()) {
      return;
    }

    // Existing items load their stored projects. A new item instead starts with the app's
    // currently selected project, replacing whatever was just loaded.
    this.setSelectedProjects(App.Companion.getInstance().getDatabase().getRecordField(this.getTable(), this.getItemId(), "projects"));
    if (this.getNewItem()) {
      this.setSelectedProjects(App.Companion.getInstance().getSelectedProject());
    }

    // The table is refreshed after the base call so the cells show the reloaded selection, and the
    // title is reset last.
    super.completePicking();
    this.refreshTable(true, false);
    this.onPickerHidden();
  }

  @Override
  public void onFieldChanged(Object sender) {
    // Any field change marks the editor dirty and refreshes the buttons, which is what makes
    // resetEditor validate and write instead of returning early.
    Intrinsics.checkNotNullParameter(sender, "sender");
    this.setSaveNeeded(true);
    this.updateButtons();
  }

  /**
   * A one-argument function object bound to a CategoryEditor receiver, used as the projects cell's
   * click handler.
   */
  static final class OpenProjectPickerRef extends FunctionReferenceImpl implements Function1 {
    public final void openPicker(String cellName) {
      Intrinsics.checkNotNullParameter(cellName, "p0");
      ((CategoryEditor) this.receiver).openProjectPicker(cellName);
    }

    @Override
    public Object invoke(Object value) {
      this.openPicker((String)value);
      return Unit.INSTANCE;
    }

    OpenProjectPickerRef(Object receiver) {
      // Passes the arity of 1, the bound receiver, the owning class, the method name and its JVM
      // signature, which takes a String and returns void.
      super(1, receiver, CategoryEditor.class, "openProjectPicker", "openProjectPicker(Ljava/lang/String;)V", 0);
    }
  }
}
