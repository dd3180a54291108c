/*
 * Edits one row of the apps table: loadData builds a form of name, package, sort order and active
 * cells from the stored record, onFieldChanged marks the form dirty, and resetEditor validates the
 * values and writes them back. The saveNeeded flag is the shared state that gates saving,
 * completing a pick and delete confirmation. A save rejects an empty name, or a name another app
 * already uses, by showing a dialog and returning false. Otherwise it writes the name first to get
 * the id, then writes the other fields and syncs.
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

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

public final class AppEditor extends ItemEditFragment {
    @Override
    public void updateTitle() {
        String title;
        // For a new item the title is the localized new-app string; otherwise it is the stored
        // name of the apps record with this item id.
        if (this.getNewItem()) {
            title = this.getContext().getString(R.string.NEW_APP);
            Intrinsics.checkNotNullExpressionValue(title, "if (this.isNew) this.con…me.apps, this.id, \"name\")");
        } else {
            title = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.apps, this.getItemId(), "name");
            Intrinsics.checkNotNullExpressionValue(title, "if (this.isNew) this.con…me.apps, this.id, \"name\")");
        }

        this.setPickerTitle(title);
    }

    @Override
    public void loadData() {
        // All four cells go in one untitled section, and each addCell targets getSectionCount() as
        // read after that section was added.
        this.addSection(new SectionData(""));
        ListItem cellInfo = new ListItem("name");
        cellInfo.setItemType(ListItem.ItemType.textInput);
        String label = this.getContext().getString(R.string.NAME);
        Intrinsics.checkNotNullExpressionValue(label, "this.context.getString(R.string.NAME)");
        cellInfo.setLabel(label);
        cellInfo.setCapitalization(ListItem.Capitalization.words);
        // Fields are read from the apps record for the current id even for a new item; only the
        // active switch gets a fixed default.
        cellInfo.setValue(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.apps, this.getItemId(), "name"));
        this.addCell(this.getSectionCount(), cellInfo);
        cellInfo = new ListItem("package");
        cellInfo.setItemType(ListItem.ItemType.textInput);
        label = this.getContext().getString(R.string.PACKAGE);
        Intrinsics.checkNotNullExpressionValue(label, "this.context.getString(R.string.PACKAGE)");
        cellInfo.setLabel(label);
        cellInfo.setValue(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.apps, this.getItemId(), "package"));
        this.addCell(this.getSectionCount(), cellInfo);
        cellInfo = new ListItem("sortOrder");
        // sortOrder uses a number input, and on save it is read back through getNumericValue
        // rather than getEditTextValue.
        cellInfo.setItemType(ListItem.ItemType.numberInput);
        label = this.getContext().getString(R.string.SORT_ORDER);
        Intrinsics.checkNotNullExpressionValue(label, "this.context.getString(R.string.SORT_ORDER)");
        cellInfo.setLabel(label);
        cellInfo.setValue(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.apps, this.getItemId(), "sortOrder"));
        this.addCell(this.getSectionCount(), cellInfo);
        cellInfo = new ListItem("active");
        cellInfo.setItemType(ListItem.ItemType.switchInput);
        label = this.getContext().getString(R.string.ACTIVE);
        Intrinsics.checkNotNullExpressionValue(label, "this.context.getString(R.string.ACTIVE)");
        cellInfo.setLabel(label);
        // A new app starts with the switch value "1" instead of a stored value; on save the switch
        // is written back through getSwitchString.
        cellInfo.setValue(!this.getNewItem() ? App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.apps, this.getItemId(), "active") : "1");
        this.addCell(this.getSectionCount(), cellInfo);
    }

    @Override
    public boolean resetEditor() {
        // With no pending edits there is nothing to validate or write, so the editor reports
        // success at once.
        if (!this.getSaveNeeded()) {
            return true;
        } else {
            InputDialogFragment popup;
            Bundle args;
            String format;
            String itemType;
            String message;
            Object[] formatArgs;
            // An empty name is rejected before any database access: a one-button dialog is shown,
            // the method returns false, and saveNeeded is left as it was.
            if (this.getEditTextValue("name").length() == 0) {
                popup = new InputDialogFragment();
                args = new Bundle();
                args.putString("title", "");
                format = this.getContext().getString(R.string.VALIDATE_NAME);
                Intrinsics.checkNotNullExpressionValue(format, "this.context.getString(R.string.VALIDATE_NAME)");
                StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
                formatArgs = new Object[1];
                TextHelper.Helpers helpers = TextHelper.Helpers;
                itemType = this.getContext().getString(R.string.APP);
                Intrinsics.checkNotNullExpressionValue(itemType, "this.context.getString(R.string.APP)");
                // The message format gets one argument, the lower-cased localized app type word;
                // for example, if that word were "App" the argument becomes "app".
                formatArgs[0] = helpers.toLowerCaseLocale(itemType);
                message = String.format(format, Arrays.copyOf(formatArgs, 1));
                Intrinsics.checkNotNullExpressionValue(message, "java.lang.String.format(format, *args)");
                args.putString("message", message);
                args.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
                popup.setArguments(args);
                // This editor is set as the dialog's target fragment with request code 0, unlike
                // the delete dialog, whose code comes from R.id.confirmDelete.
                popup.setTargetFragment(this, 0);
                popup.show(this.getFragmentManager(), "validateName");
                // Re-selects this item's row in the AppList table before the failed save returns
                // false.
                this.selectRowInTable(this.getItemId(), "AppList");
                return false;
            } else {
                // For an existing app this holds its stored name. For a new app it stays empty,
                // and because an empty name was rejected above, a new app's name always goes
                // through the duplicate lookup.
                String possibleDuplicate = "";
                String newName = this.getEditTextValue("name");
                if (!this.getNewItem()) {
                    possibleDuplicate = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.apps, this.getItemId(), "name");
                }

                // An unchanged name skips the lookup; for example, saving "Metronome" over a
                // stored "Metronome" never calls findIdExcluding.
                if (!Intrinsics.areEqual(newName, possibleDuplicate)) {
                    // The current id is passed as the one to exclude, and a non-empty result means
                    // another apps record already has this name.
                    String duplicateId = App.Companion.getInstance().getDatabase().findIdExcluding(BandDataStore.TableName.apps, "name", newName, true, this.getItemId());
                    if (!Intrinsics.areEqual(duplicateId, "")) {
                        popup = new InputDialogFragment();
                        args = new Bundle();
                        args.putString("title", "");
                        format = this.getContext().getString(R.string.VALIDATE_NAME_DUPLICATE);
                        Intrinsics.checkNotNullExpressionValue(format, "this.context.getString(R….VALIDATE_NAME_DUPLICATE)");
                        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
                        formatArgs = new Object[2];
                        TextHelper.Helpers helpers = TextHelper.Helpers;
                        itemType = this.getContext().getString(R.string.APP);
                        Intrinsics.checkNotNullExpressionValue(itemType, "this.context.getString(R.string.APP)");
                        formatArgs[0] = helpers.toLowerCaseLocale(itemType);
                        // The duplicate message takes two arguments: the lower-cased app type word
                        // and the rejected name.
                        formatArgs[1] = newName;
                        message = String.format(format, Arrays.copyOf(formatArgs, 2));
                        Intrinsics.checkNotNullExpressionValue(message, "java.lang.String.format(format, *args)");
                        args.putString("message", message);
                        args.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
                        popup.setArguments(args);
                        popup.setTargetFragment(this, 0);
                        popup.show(this.getFragmentManager(), "duplicateName");
                        this.selectRowInTable(this.getItemId(), "AppList");
                        return false;
                    }
                }

                // writing the name creates the record for a new item and returns its id
                this.setItemId(App.Companion.getInstance().getDatabase().writeField(BandDataStore.TableName.apps, this.getItemId(), "name", this.getEditTextValue("name")));

                // This write and the ones after it use the id just set, so they must stay after
                // the name write.
                App.Companion.getInstance().getDatabase().writeField(BandDataStore.TableName.apps, this.getItemId(), "package", this.getEditTextValue("package"));

                App.Companion.getInstance().getDatabase().writeField(BandDataStore.TableName.apps, this.getItemId(), "sortOrder", this.getNumericValue("sortOrder"));

                // The switch state is stored as a string through getSwitchString, the same form as
                // the "1" default for new apps.
                App.Companion.getInstance().getDatabase().writeField(BandDataStore.TableName.apps, this.getItemId(), "active", this.getSwitchString("active"));

                // Saving and syncing happen only after all four fields are written; the superclass
                // reset then runs and the method reports success.
                App.Companion.getInstance().saveAndSync(true, true);
                super.resetEditor();
                return true;
            }
        }
    }

    @Override
    public void deleteItem() {
        // For a new item no database record is removed and only the superclass deletion runs.
        if (this.getNewItem()) {
            super.deleteItem();
        } else {
            // For an existing app the record is removed and the data saved and synced before the
            // superclass deletion runs.
            App.Companion.getInstance().getDatabase().removeRecord(BandDataStore.TableName.apps, this.getItemId(), true);
            App.Companion.getInstance().saveAndSync(true, true);
            super.deleteItem();
        }
    }

    @Override
    public void onDeleteClicked() {
        // A new item with no edits is discarded without asking; every other case, including a new
        // item with unsaved edits, asks for confirmation first.
        if (this.getNewItem() && !this.getSaveNeeded()) {
            super.deleteItem();
        } else {
            InputDialogFragment popup = new InputDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", this.getContext().getString(R.string.DELETE_APP));
            args.putString("message", this.getContext().getString(R.string.CONFIRM_DELETE_APP));
            args.putString("button1Text", this.getContext().getString(R.string.BUTTON_DELETE));
            args.putString("button2Text", this.getContext().getString(R.string.BUTTON_CANCEL));
            popup.setArguments(args);
            // The request code is R.id.confirmDelete passed through toUnsignedShort, unlike the
            // validation dialogs, which use 0.
            popup.setTargetFragment(this, LayoutUtilsKt.utils.toUnsignedShort(R.id.confirmDelete));
            popup.show(this.getFragmentManager(), "confirmDelete");
        }
    }

    @Override
    public void completePicking() {
        // With unsaved edits this does nothing. Otherwise the superclass finishes first, then the
        // table reloads and the title is recomputed from the stored name.
        if (!this.getSaveNeeded()) {
            super.completePicking();
            this.reloadTable(true, false);
            this.updateTitle();
        }
    }

    @Override
    public void onFieldChanged(Object sender) {
        Intrinsics.checkNotNullParameter(sender, "sender");
        // Any field change marks the form dirty, which makes resetEditor validate and save, and
        // makes onDeleteClicked ask for confirmation even for a new item; the buttons are then
        // refreshed.
        this.setSaveNeeded(true);
        this.updateButtons();
    }
}
