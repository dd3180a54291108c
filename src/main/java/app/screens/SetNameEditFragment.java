/*
 * Edit form for one record of the setNames table, built on the table-based item editor. loadData
 * fills a single section with six inputs from the stored record, and each edit goes through
 * onFieldChanged, which sets the save-needed flag. resetEditor checks that flag and then validates
 * three things in turn: a non-empty name, a non-empty project selection, and a name no other
 * record uses. On the first failure it shows an OK dialog and returns false; otherwise it writes
 * every field and calls saveAndSync. Deletion asks for confirmation unless the record is new and
 * unedited, and only records that are not new are removed from the store.
 */
package app.screens;

import android.os.Bundle;

import app.base.InputDialogFragment;
import app.table.ItemEditFragment;
import app.table.PickerFragment;
import app.table.SectionData;
import app.table.TableFragment;
import app.util.TextHelper;
import app.util.LayoutUtilsKt;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.superclasses.ListItem;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

// SetNameEditFragment - Show form for editing a Set Name record
public final class SetNameEditFragment extends ItemEditFragment {

    /**
     * Titles the picker with the localized new-record label for new items, and with the stored
     * name for all others.
     */
    @Override
    public void onPickerHidden() {
        String label;
        if (getNewItem()) {
            label = getContext().getString(R.string.NEW_SET_NAME);
        } else {
            label = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.setNames, getItemId(), "name");
        }
        // Throws if the label is null, so a record with no stored name stops here.
        Intrinsics.checkNotNullExpressionValue(label, "if (this.isNew) this.con…etNames, this.id, \"name\")");
        setPickerTitle(label);
    }

    @Override
    public void loadData() {

        // Only this one untitled section is added, so every cell below passes the same
        // getSectionCount() value.
        addSection(new SectionData(""));
        ListItem nameItem = new ListItem("name");
        nameItem.setInputType(ListItem.ItemType.textInput);
        String nameLabel = getContext().getString(R.string.NAME);
        Intrinsics.checkNotNullExpressionValue(nameLabel, "this.context.getString(R.string.NAME)");
        nameItem.setLabel(nameLabel);
        nameItem.setCapitalization(ListItem.Capitalization.words);
        App.Companion app = App.Companion;
        // This is read from the store even for a new item, using whatever id the base class holds
        // at that point.
        nameItem.setValue(app.getInstance().getDatabase().getRecordField(BandDataStore.TableName.setNames, getItemId(), "name"));
        addCell(getSectionCount(), nameItem);
        ListItem sortOrderItem = new ListItem("sortOrder");
        sortOrderItem.setInputType(ListItem.ItemType.numberInput);
        String sortOrderLabel = getContext().getString(R.string.SORT_ORDER);
        Intrinsics.checkNotNullExpressionValue(sortOrderLabel, "this.context.getString(R.string.SORT_ORDER)");
        sortOrderItem.setLabel(sortOrderLabel);
        sortOrderItem.setValue(app.getInstance().getDatabase().getRecordField(BandDataStore.TableName.setNames, getItemId(), "sortOrder"));
        addCell(getSectionCount(), sortOrderItem);
        ListItem breakDurationItem = new ListItem("breakDuration");
        breakDurationItem.setInputType(ListItem.ItemType.minutesSecondsPicker);
        String breakDurationLabel = getContext().getString(R.string.PRECEDING_BREAK_DURATION);
        Intrinsics.checkNotNullExpressionValue(breakDurationLabel, "this.context.getString(R…PRECEDING_BREAK_DURATION)");
        breakDurationItem.setLabel(breakDurationLabel);
        breakDurationItem.setValue(app.getInstance().getDatabase().getRecordField(BandDataStore.TableName.setNames, getItemId(), "breakDuration"));
        // Break duration and projects are the only cells flagged as required.
        breakDurationItem.setRequired(true);
        addCell(getSectionCount(), breakDurationItem);
        ListItem excludeDurationItem = new ListItem("excludeDuration");
        excludeDurationItem.setInputType(ListItem.ItemType.switchInput);
        String excludeDurationLabel = getContext().getString(R.string.SET_NAME_EXCLUDE_DURATION);
        Intrinsics.checkNotNullExpressionValue(excludeDurationLabel, "this.context.getString(R…ET_NAME_EXCLUDE_DURATION)");
        excludeDurationItem.setLabel(excludeDurationLabel);
        excludeDurationItem.setValue(app.getInstance().getDatabase().getRecordField(BandDataStore.TableName.setNames, getItemId(), "excludeDuration"));
        addCell(getSectionCount(), excludeDurationItem);
        ListItem projectsItem = new ListItem("projects");
        projectsItem.setInputType(ListItem.ItemType.button);
        String projectsLabel = getContext().getString(R.string.PROJECTS);
        Intrinsics.checkNotNullExpressionValue(projectsLabel, "this.context.getString(R.string.PROJECTS)");
        projectsItem.setLabel(projectsLabel);
        // The text comes from the in-memory project selection, not the record, so it reflects
        // picks that are not yet saved; completePicking reloads it from the store.
        String selectedProjectsText = this.formatProjectNames(getSelectedProjects());
        projectsItem.setValue(selectedProjectsText);
        projectsItem.setActionListener(new ProjectPickerRef(this));
        projectsItem.setRequired(true);
        addCell(getSectionCount(), projectsItem);
        ListItem activeItem = new ListItem("active");
        activeItem.setInputType(ListItem.ItemType.switchInput);
        String activeLabel = getContext().getString(R.string.ACTIVE);
        Intrinsics.checkNotNullExpressionValue(activeLabel, "this.context.getString(R.string.ACTIVE)");
        activeItem.setLabel(activeLabel);
        // New records default to active ("1"); existing records show their stored flag.
        activeItem.setValue(!getNewItem() ? app.getInstance().getDatabase().getRecordField(BandDataStore.TableName.setNames, getItemId(), "active") : "1");
        addCell(getSectionCount(), activeItem);
    }

    // Validates the form and, if valid, writes all fields of the record
    @Override
    public boolean resetEditor() {
        // With no pending edits, this returns true at once and writes nothing.
        if (!getSaveNeeded()) {
            return true;
        } else if (getEditTextValue("name").length() == 0) {
            InputDialogFragment dialog = new InputDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("title", "");
            String noNameMessage = getContext().getString(R.string.VALIDATE_NAME);
            Intrinsics.checkNotNullExpressionValue(noNameMessage, "this.context.getString(R.string.VALIDATE_NAME)");
            // The message is formatted with one argument, the lower-cased "set name" label.
            String format = String.format(noNameMessage, Arrays.copyOf(new Object[]{TextHelper.helpers.toLowerCaseLocale(getContext().getString(R.string.SET_NAME))}, 1));
            Intrinsics.checkNotNullExpressionValue(format, "java.lang.String.format(format, *args)");
            bundle.putString("message", format);
            bundle.putString("button1Text", getContext().getString(R.string.BUTTON_OK));
            dialog.setArguments(bundle);
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), "validateName");
            // Each failed check reselects this record's row in SetNameList before returning false.
            selectRowInTable(getItemId(), "SetNameList");
            return false;
        }
        // An empty selection string means no project is chosen.
        if (getSelectedProjects().length() == 0) {
            InputDialogFragment dialog2 = new InputDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("title", "");
            String noProjectsMessage = getContext().getString(R.string.VALIDATE_PROJECTS);
            Intrinsics.checkNotNullExpressionValue(noProjectsMessage, "this.context.getString(R.string.VALIDATE_PROJECTS)");
            String format2 = String.format(noProjectsMessage, Arrays.copyOf(new Object[]{TextHelper.helpers.toLowerCaseLocale(getContext().getString(R.string.SET_NAME))}, 1));
            Intrinsics.checkNotNullExpressionValue(format2, "java.lang.String.format(format, *args)");
            bundle.putString("message", format2);
            bundle.putString("button1Text", getContext().getString(R.string.BUTTON_OK));
            dialog2.setArguments(bundle);
            dialog2.setTargetFragment(this, 0);
            dialog2.show(getFragmentManager(), "validateProjects");
            selectRowInTable(getItemId(), "SetNameList");
            return false;
        } else {
            App.Companion app = App.Companion;
            String newName = getEditTextValue("name");
            // A new item compares against "", so any name it has is checked for duplicates; an
            // existing record that keeps its name skips the lookup.
            String oldName = getNewItem() ? "" : app.getInstance().getDatabase().getRecordField(BandDataStore.TableName.setNames, getItemId(), "name");
            // A non-empty id from findIdExcluding means another record, other than this id,
            // already has the name. For example, renaming a set to "Encore" while another record
            // is called "Encore" returns that record's id, and the dialog is shown.
            if (!Intrinsics.areEqual(newName, oldName) && !Intrinsics.areEqual(app.getInstance().getDatabase().findIdExcluding(BandDataStore.TableName.setNames, "name", newName, true, getItemId()), "")) {
                InputDialogFragment dialog3 = new InputDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putString("title", "");
                String nameExistsMessage = getContext().getString(R.string.VALIDATE_NAME_DUPLICATE);
                Intrinsics.checkNotNullExpressionValue(nameExistsMessage, "this.context.getString(R….VALIDATE_NAME_DUPLICATE)");
                // The duplicate message takes two arguments: the lower-cased label and the
                // rejected name.
                String format3 = String.format(nameExistsMessage, Arrays.copyOf(new Object[]{TextHelper.helpers.toLowerCaseLocale(getContext().getString(R.string.SET_NAME)), newName}, 2));
                Intrinsics.checkNotNullExpressionValue(format3, "java.lang.String.format(format, *args)");
                bundle.putString("message", format3);
                bundle.putString("button1Text", getContext().getString(R.string.BUTTON_OK));
                dialog3.setArguments(bundle);
                dialog3.setTargetFragment(this, 0);
                dialog3.show(getFragmentManager(), "validateName");
                selectRowInTable(getItemId(), "SetNameList");
                return false;
            }
            // The name is written first, and the id it returns replaces the current id. Every
            // later write reads getItemId(), so the writes must come after setItemId.
            String newId = app.getInstance().getDatabase().writeField(BandDataStore.TableName.setNames, getItemId(), "name", getEditTextValue("name"));
            setItemId(newId);
            app.getInstance().getDatabase().writeField(BandDataStore.TableName.setNames, getItemId(), "sortOrder", getNumericValue("sortOrder"));
            app.getInstance().getDatabase().writeField(BandDataStore.TableName.setNames, getItemId(), "projects", getSelectedProjects());
            BandDataStore database = app.getInstance().getDatabase();
            BandDataStore.TableName tableName = BandDataStore.TableName.setNames;
            String id = getItemId();
            // The duration field gives its value as a string through getDurationValue before it is
            // stored.
            String durationValue = getDurationValue("breakDuration");
            database.writeField(tableName, id, "breakDuration", durationValue);
            app.getInstance().getDatabase().writeField(BandDataStore.TableName.setNames, getItemId(), "excludeDuration", getSwitchString("excludeDuration"));
            app.getInstance().getDatabase().writeField(BandDataStore.TableName.setNames, getItemId(), "active", getSwitchString("active"));
            // The first argument is true only when no picker dialog is attached to this editor.
            app.getInstance().saveAndSync(getEditDialog() == null, true);
            // The base reset runs after all writes are done, and its result is ignored.
            super.resetEditor();
            if (getEditDialog() == null) {
                return true;
            }
            // When opened from a picker, the saved id is handed back through onItemCreated. Each
            // null along the way still ends in true, because the save has already happened.
            String itemId = getItemId();
            if (itemId == null) {
                return true;
            }
            PickerFragment editDialog = getEditDialog();
            if (editDialog == null) {
                return true;
            }
            editDialog.onItemCreated(itemId);
            return true;
        }
    }

    @Override
    public void deleteItem() {
        // A new item has nothing stored yet, so only the base deletion runs.
        if (getNewItem()) {
            super.deleteItem();
            return;
        }
        App.Companion app = App.Companion;
        // The stored record is removed, and saveAndSync is always called with both flags true
        // here.
        app.getInstance().getDatabase().removeRecord(BandDataStore.TableName.setNames, getItemId(), true);
        app.getInstance().saveAndSync(true, true);
        super.deleteItem();
    }

    @Override
    public void onDeleteClicked() {
        // A new item with no edits is dropped right away, with no confirmation dialog.
        if (getNewItem() && !getSaveNeeded()) {
            super.deleteItem();
            return;
        }
        InputDialogFragment dialog = new InputDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", getContext().getString(R.string.DELETE_SET_NAME));
        bundle.putString("message", getContext().getString(R.string.CONFIRM_DELETE_SET_NAME));
        bundle.putString("button1Text", getContext().getString(R.string.BUTTON_DELETE));
        bundle.putString("button2Text", getContext().getString(R.string.BUTTON_CANCEL));
        dialog.setArguments(bundle);
        // The request code is the confirmDelete id as an unsigned short, so the dialog's answer
        // comes back to this fragment under that code.
        dialog.setTargetFragment(this, LayoutUtilsKt.utils.toUnsignedShort(com.lanritor.bandhelper.R.id.confirmDelete));
        dialog.show(getFragmentManager(), "confirmDelete");
    }

    @Override
    public void completePicking() {
        // While edits are pending, this returns early so the stored values do not overwrite the
        // unsaved selection.
        if (getSaveNeeded()) return;
        super.completePicking();
        App.Companion app = App.Companion;
        // The selection is reloaded from the record. A new item then has it replaced with the
        // app's current project id.
        String projects = app.getInstance().getDatabase().getRecordField(BandDataStore.TableName.setNames, getItemId(), "projects");
        setSelectedProjects(projects);
        if (getNewItem()) {
            setSelectedProjects(app.getInstance().getProjectId());
        }
        // After the refresh, the picker title is reset through onPickerHidden.
        this.refreshTable(true, false);
        onPickerHidden();
    }

    @Override
    public void onFieldChanged(Object sender) {
        Intrinsics.checkNotNullParameter(sender, "sender");
        // Any change marks the form dirty, which lets resetEditor save and makes completePicking
        // skip its reload.
        setSaveNeeded(true);
        updateButtons();
    }
}
