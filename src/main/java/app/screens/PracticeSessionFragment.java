/*
 * Edits one practice session record: its date, the minutes spent on each of the selected user's
 * practice goals, and notes. Goal minutes live in session fields named goal_ plus the goal id. A
 * goal gets a minute picker only when its status is 1 or the session already holds a nonzero count
 * for it; if no goal qualifies, a dialog reports the empty list. Any edit sets the save-needed
 * flag. resetEditor then checks the date, writes every field, saves and syncs, while deleteItem
 * removes stored sessions.
 */
package app.screens;

import android.os.Bundle;

import app.base.InputDialogFragment;
import app.table.ItemEditFragment;
import app.table.SectionData;
import app.table.TableFragment;
import app.util.FormatHelper;
import app.util.LayoutUtilsKt;
import app.util.TextHelper;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.superclasses.ListItem;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import java.util.Arrays;
import java.util.Iterator;

public final class PracticeSessionFragment extends ItemEditFragment {
    @Override
    public void onPickerHidden() {
        // New items show the new-session string; existing ones show their stored date field,
        // formatted with the flags true, false, false.
        String formatDate = isNew() ? getContext().getString(R.string.NEW_SESSION) : FormatHelper.Formatter.formatParsedDate(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.practiceSessions, getItemId(), "date"), true, false, false);
        Intrinsics.checkNotNullExpressionValue(formatDate, "if (this.isNew) this.con\u2026te\"), true, false, false)");
        setPickerTitle(formatDate);
    }

    @Override
    public void loadData() {
        boolean z;
        addSection(new SectionData(""));
        ListItem listItem = new ListItem("date");
        listItem.setItemType(ListItem.ItemType.datePicker);
        String string = getContext().getString(R.string.DATE);
        Intrinsics.checkNotNullExpressionValue(string, "this.context.getString(R.string.DATE)");
        listItem.setTitle(string);
        listItem.setValue(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.practiceSessions, getItemId(), "date"));
        listItem.setSelectable(true);
        addCell(getSectionCount(), listItem);
        addSection(new SectionData(""));
        // Used as a flag: it becomes 1 once any goal row is added, so the empty-goals dialog
        // appears only when none was.
        int i = 0;
        // Goals are walked in sortOrder, and only those whose user field equals the selected user
        // are considered.
        for (String str : App.Companion.getInstance().getDatabase().listIds(BandDataStore.TableName.practiceGoals, "sortOrder", false, false)) {
            if (Intrinsics.areEqual(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.practiceGoals, str, "user"), App.Companion.getInstance().getSelectedUser())) {
                StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
                // Session fields for goal minutes are keyed goal_ plus the goal id, e.g. goal id 7
                // gives goal_7.
                String format = String.format("goal_%s", Arrays.copyOf(new Object[]{str}, 1));
                Intrinsics.checkNotNullExpressionValue(format, "java.lang.String.format(format, *args)");
                String recordField = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.practiceSessions, getItemId(), format);
                String recordField2 = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.practiceGoals, str, "status");
                // A goal whose status is not 1 still gets a row when this session's field has a
                // nonzero leading integer; e.g. status 0 with a stored 30 shows, status 0 with a
                // stored 0 does not.
                if (Intrinsics.areEqual(recordField2, "1") || TextHelper.helpers.parseLeadingInt(recordField) != 0) {
                    z = true;
                } else {
                    z = false;
                }
                if (z) {
                    ListItem listItem2 = new ListItem(format);
                    listItem2.setItemType(ListItem.ItemType.numberPicker);
                    listItem2.setTitle(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.practiceGoals, str, "name"));
                    // Minutes range from 0 to 480 in steps of 5, shown with a space and the
                    // minutes word as a suffix.
                    listItem2.setMin(0.0);
                    listItem2.setMax(480.0);
                    listItem2.setStep(5.0);
                    listItem2.setSuffix(Intrinsics.stringPlus(" ", getContext().getString(R.string.MINUTES)));
                    listItem2.setValue(recordField);
                    listItem2.setSelectable(true);
                    addCell(getSectionCount(), listItem2);
                    i = 1;
                }
            }
        }
        // Shown from loadData itself, so it appears each time the form loads with no qualifying
        // goal; the notes section is still built afterwards.
        if (i == 0) {
            InputDialogFragment inputDialogFragment = new InputDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("title", "");
            bundle.putString("message", getContext().getString(R.string.ERROR_PRACTICE_GOAL_EMPTY_LIST));
            bundle.putString("button1Text", getContext().getString(R.string.BUTTON_OK));
            inputDialogFragment.setArguments(bundle);
            inputDialogFragment.setTargetFragment(this, 0);
            inputDialogFragment.show(getFragmentManager(), "validateName");
        }
        addSection(new SectionData(""));
        ListItem listItem3 = new ListItem("notes");
        listItem3.setItemType(ListItem.ItemType.textInputMultiline);
        String string2 = getContext().getString(R.string.NOTES);
        Intrinsics.checkNotNullExpressionValue(string2, "this.context.getString(R.string.NOTES)");
        listItem3.setTitle(string2);
        listItem3.setLines(6);
        listItem3.setValue(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.practiceSessions, getItemId(), "notes"));
        addCell(getSectionCount(), listItem3);
    }

    @Override
    public boolean resetEditor() {
        // With no changes pending it returns true without writing anything.
        if (!getSaveNeeded()) {
            return true;
        }
        // An empty date blocks the save: a dialog shows the date message filled with the
        // lowercased session word, the session row is selected in SessionList, and false is
        // returned before any field is written.
        if (getRawFieldValue("date").length() == 0) {
            InputDialogFragment inputDialogFragment = new InputDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("title", "");
            StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
            String string = getContext().getString(R.string.VALIDATE_DATE);
            Intrinsics.checkNotNullExpressionValue(string, "this.context.getString(R.string.VALIDATE_DATE)");
            Object[] objArr = new Object[1];
            TextHelper.Helpers helpers = TextHelper.helpers;
            String string2 = getContext().getString(R.string.SESSION);
            Intrinsics.checkNotNullExpressionValue(string2, "this.context.getString(R.string.SESSION)");
            objArr[0] = helpers.toLowerCaseLocale(string2);
            String format = String.format(string, Arrays.copyOf(objArr, 1));
            Intrinsics.checkNotNullExpressionValue(format, "java.lang.String.format(format, *args)");
            bundle.putString("message", format);
            bundle.putString("button1Text", getContext().getString(R.string.BUTTON_OK));
            inputDialogFragment.setArguments(bundle);
            inputDialogFragment.setTargetFragment(this, 0);
            inputDialogFragment.show(getFragmentManager(), "validateName");
            selectRowInTable(getItemId(), "SessionList");
            return false;
        }
        // The date is written first and the id writeField returns replaces the item id, so every
        // later write in this method targets that returned id.
        setItemId(App.Companion.getInstance().getDatabase().writeField(BandDataStore.TableName.practiceSessions, getItemId(), "date", getDateString("date")));
        // Goals here come from filterRowsByField on user rather than the sortOrder list, but the
        // same status-or-nonzero rule as loadData decides which goal fields are written.
        Iterator<String> it = App.Companion.getInstance().getDatabase().filterRowsByField(BandDataStore.TableName.practiceGoals, "user", App.Companion.getInstance().getSelectedUser()).keySet().iterator();
        while (it.hasNext()) {
            String goalId = it.next();
            StringCompanionObject stringCompanion2 = StringCompanionObject.INSTANCE;
            String format2 = String.format("goal_%s", Arrays.copyOf(new Object[]{goalId}, 1));
            Intrinsics.checkNotNullExpressionValue(format2, "java.lang.String.format(format, *args)");
            String recordField = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.practiceSessions, getItemId(), format2);
            String recordField2 = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.practiceGoals, goalId, "status");
            if (Intrinsics.areEqual(recordField2, "1") || TextHelper.helpers.parseLeadingInt(recordField) != 0) {
                // Negative picker values are clamped by coerceAtLeast before being stored as text,
                // e.g. -5 is written as 0.
                App.Companion.getInstance().getDatabase().writeField(BandDataStore.TableName.practiceSessions, getItemId(), format2, String.valueOf(kotlin.ranges.RangesKt.coerceAtLeast(getIntValue(format2), 0)));
            }
        }
        App.Companion.getInstance().getDatabase().writeField(BandDataStore.TableName.practiceSessions, getItemId(), "notes", getTextInputValue("notes"));
        App.Companion.getInstance().getDatabase().writeField(BandDataStore.TableName.practiceSessions, getItemId(), "user", App.Companion.getInstance().getSelectedUser());
        // Saving and syncing happen only after every field is written, and the base reset runs
        // last.
        App.Companion.getInstance().saveAndSync(true, true);
        super.resetEditor();
        return true;
    }

    @Override
    public void deleteItem() {
        // For a new session nothing is removed from the database; only the base deletion runs.
        if (isNew()) {
            super.deleteItem();
            return;
        }
        App.Companion appCompanion = App.Companion;
        appCompanion.getInstance().getDatabase().removeRecord(BandDataStore.TableName.practiceSessions, getItemId(), true);
        appCompanion.getInstance().saveAndSync(true, true);
        super.deleteItem();
    }

    @Override
    public void onDeleteClicked() {
        // The confirmation is skipped only for a new, unchanged session. Otherwise a dialog asks
        // first, with the confirmDelete id passed through toUnsignedShort as the request code.
        if (isNew() && !getSaveNeeded()) {
            super.deleteItem();
        } else {
            InputDialogFragment inputDialogFragment = new InputDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("title", getContext().getString(R.string.DELETE_SESSION));
            bundle.putString("message", getContext().getString(R.string.CONFIRM_DELETE_SESSION));
            bundle.putString("button1Text", getContext().getString(R.string.BUTTON_DELETE));
            bundle.putString("button2Text", getContext().getString(R.string.BUTTON_CANCEL));
            inputDialogFragment.setArguments(bundle);
            inputDialogFragment.setTargetFragment(this, LayoutUtilsKt.utils.toUnsignedShort(R.id.confirmDelete));
            inputDialogFragment.show(getFragmentManager(), "confirmDelete");
        }
    }

    @Override
    public void completePicking() {
        // While edits are unsaved the whole picking step is skipped, so the form is not reloaded
        // over pending changes.
        if (getSaveNeeded()) {
            return;
        }
        super.completePicking();
        this.reload(true, false);
        this.setupToolbar(true, false);
        onPickerHidden();
    }

    @Override
    public void onFieldChanged(Object sender) {
        Intrinsics.checkNotNullParameter(sender, "sender");
        // Any field change marks the form dirty, which makes resetEditor write and makes
        // onDeleteClicked and completePicking treat the session as edited.
        setSaveNeeded(true);
        updateButtons();
    }
}
