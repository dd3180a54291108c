/*
 * Edits one checklist record. loadData builds a form of name, category, events, favorite and
 * project cells, completePicking reloads the selected projects and event ids from the stored
 * record, and resetEditor validates the input and writes the fields back. The event ids live in
 * eventIds, which the event picker popup, applyEvents and the save path all share. When
 * getEdited() is true, saving writes a fresh checklist and duplicates the original's items onto
 * it, moving their due dates by the gap between the first original event and the first new event.
 * Deleting removes the checklist's items before the checklist itself, then saves, syncs and pops
 * the screen.
 */
package app.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.base.InputDialogFragment;
import app.table.ItemEditFragment;
import app.table.PickerFragment;
import app.table.SectionData;
import app.table.TableFragment;
import app.util.FormatHelper;
import app.util.LayoutUtilsKt;
import app.util.TextHelper;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.helpers.BandDataStore.TableName;
import com.lanritor.bandhelper.superclasses.ListItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;
import kotlin.math.MathKt;

public final class ChecklistEditFragment2 extends ItemEditFragment {
    /**
     * Ids of the events linked to this checklist, in picker order. The first one anchors the
     * due-date shift when a copy is saved, and the whole list is replaced by completePicking,
     * setEvents and applyEvents.
     */
    private ArrayList<String> eventIds = new ArrayList<>();
    /**
     * First event id captured by onCopyClicked before the events are cleared. While it stays
     * empty, the copied items get no due-date shift.
     */
    private String originalEventId = "";

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Turns on editable mode right after the base setup has run.
        setEditable(true);
    }

    @Override
    public void onPickerHidden() {
        // A new checklist has no stored name yet, so the generic title is used; otherwise the
        // title is the name field of the stored checklist record.
        String title = getNewItem() ? getContext().getString(R.string.NEW_CHECKLIST) : App.Companion.getInstance().getDatabase().getRecordField(TableName.checklists, this.getItemId(), "name");
        Intrinsics.checkNotNullExpressionValue(title, "if (this.isNew) this.con\u2026cklists, this.id, \"name\")");
        this.setPickerTitle(title);
    }

    @Override
    public void openProjectPicker(String cellId) {
        Intrinsics.checkNotNullParameter(cellId, "cellId");
        super.showProjectPicker(cellId, false);
    }

    @Override
    public void loadData() {
        // Project ids come from the comma-joined selection string, so "p1,p3" gives [p1, p3], and
        // they decide which categories are offered.
        ArrayList<String> selectedProjects = TextHelper.Helpers.split(this.getSelectedProjects(), ",");
        ArrayList<String> categoryIds = App.Companion.getInstance().getDatabase().listIds(TableName.checklistCategories, "sortOrder", false, false);
        ArrayList<String> visibleCategoryIds = new ArrayList<>();

        // only offer categories that share a project with this checklist
        for (String categoryId : categoryIds) {
            ArrayList<String> categoryProjects = TextHelper.Helpers.split(App.Companion.getInstance().getDatabase().getRecordField(TableName.checklistCategories, categoryId, "projects"), ",");
            // Example: a category stored with projects "p2,p3" is kept for a selection of p1 and
            // p3 because p3 is shared, but it is dropped for p1 alone.
            if (App.Companion.getInstance().hasCommonElement(categoryProjects, selectedProjects)) {
                visibleCategoryIds.add(categoryId);
            }
        }

        this.addSection(new SectionData(""));
        ListItem name = new ListItem("name");
        name.setType(ListItem.ItemType.textInput);
        String label = this.getContext().getString(R.string.NAME);
        Intrinsics.checkNotNullExpressionValue(label, "this.context.getString(R.string.NAME)");
        name.setLabel(label);
        name.setRequired(true);
        name.setCapitalization(ListItem.Capitalization.words);
        name.setValue(App.Companion.getInstance().getDatabase().getRecordField(TableName.checklists, this.getItemId(), "name"));
        this.addCell(this.getSectionCount(), name);

        ListItem category = new ListItem("category");
        category.setType(ListItem.ItemType.picker);
        label = this.getContext().getString(R.string.CATEGORY);
        Intrinsics.checkNotNullExpressionValue(label, "this.context.getString(R.string.CATEGORY)");
        category.setLabel(label);
        // The options hold the whole category table, while the option values list only the visible
        // ids, joined as "c1,c4"; the empty message set below covers the case where no category
        // qualifies.
        category.setOptions(App.Companion.getInstance().getDatabase().getTableData(TableName.checklistCategories));
        category.setOptionValues(TextHelper.Helpers.join2(visibleCategoryIds, ","));
        label = this.getContext().getString(R.string.ERROR_CHECKLIST_CATEGORY_EMPTY_LIST);
        Intrinsics.checkNotNullExpressionValue(label, "this.context.getString(R\u2026LIST_CATEGORY_EMPTY_LIST)");
        category.setEmptyMessage(label);
        category.setValue(App.Companion.getInstance().getDatabase().getRecordField(TableName.checklists, this.getItemId(), "category"));
        category.setEnabled(true);
        this.addCell(this.getSectionCount(), category);

        ListItem events = new ListItem("events");
        // When the schedulePersonalOnly setting is truthy, the events cell becomes read-only text
        // and is disabled; otherwise it is a button that opens the event picker. Its value starts
        // empty, and applyEvents fills in the names.
        events.setType(!TextHelper.Helpers.isTruthy(App.Companion.getInstance().getSetting("schedulePersonalOnly")) ? ListItem.ItemType.button : ListItem.ItemType.textDisplay);
        label = this.getContext().getString(R.string.EVENTS);
        Intrinsics.checkNotNullExpressionValue(label, "this.context.getString(R.string.EVENTS)");
        events.setLabel(label);
        events.setValue("");
        events.setEnabled(!TextHelper.Helpers.isTruthy(App.Companion.getInstance().getSetting("schedulePersonalOnly")));
        events.setOnClick(new EventPickerRef(this));
        this.addCell(this.getSectionCount(), events);

        ListItem favorite = new ListItem("favorite");
        favorite.setType(ListItem.ItemType.switchInput);
        label = this.getContext().getString(R.string.FAVORITE);
        Intrinsics.checkNotNullExpressionValue(label, "this.context.getString(R.string.FAVORITE)");
        favorite.setLabel(label);
        favorite.setValue(App.Companion.getInstance().getDatabase().getRecordField(TableName.checklists, this.getItemId(), "favorite"));
        this.addCell(this.getSectionCount(), favorite);

        this.addSection(new SectionData(""));
        ListItem projects = new ListItem("projects");
        projects.setType(ListItem.ItemType.button);
        label = this.getContext().getString(R.string.PROJECT);
        Intrinsics.checkNotNullExpressionValue(label, "this.context.getString(R.string.PROJECT)");
        projects.setLabel(label);
        // Shows the selected project ids as names through formatProjectNames.
        projects.setValue(this.formatProjectNames(this.getSelectedProjects()));
        projects.setOnClick(new ProjectPickerRef(this));
        projects.setEnabled(true);
        this.addCell(this.getSectionCount(), projects);

        // The continue button appears only for a new checklist outside split view, and its click
        // saves through the cell button handler.
        if (this.getNewItem() && !App.Companion.getInstance().getMainView().isSplitView()) {
            this.addSection(new SectionData("continue"));
            ListItem continueButton = new ListItem("continue");
            continueButton.setType(ListItem.ItemType.cellButton);
            label = this.getContext().getString(R.string.BUTTON_CONTINUE);
            Intrinsics.checkNotNullExpressionValue(label, "this.context.getString(R.string.BUTTON_CONTINUE)");
            continueButton.setLabel(label);
            continueButton.setOnClick(new SaveFromCellRef(this));
            continueButton.setEnabled(true);
            this.addCell(this.getSectionCount(), continueButton);
        }

    }

    @Override
    public void onCopyClicked() {
        // copyItem runs first. The source's events are then dropped so the copy starts with none,
        // and the first one is remembered in originalEventId for the due-date shift at save time.
        super.copyItem(TableName.checklists);
        String firstEventId;
        if (this.eventIds.size() > 0) {
            Object firstEvent = this.eventIds.get(0);
            Intrinsics.checkNotNullExpressionValue(firstEvent, "this.events[0]");
            firstEventId = (String)firstEvent;
        } else {
            firstEventId = "";
        }

        this.originalEventId = firstEventId;
        this.eventIds.clear();
        // Passing fromPicker as false keeps the save-needed state as it was before the events cell
        // was cleared.
        this.applyEvents(this.eventIds, false);
    }

    @Override
    public boolean resetEditor() {
        // Returns true when nothing needs saving or the save succeeded, and false when a
        // validation dialog was shown instead.
        if (!this.getSaveNeeded()) {
            return true;
        } else {
            Bundle bundle;
            String format;
            // The name is checked before the projects, so at most one validation dialog is shown
            // per attempt.
            if (this.getEditTextValue("name").length() == 0) {
                InputDialogFragment dialog = new InputDialogFragment();
                bundle = new Bundle();
                bundle.putString("title", "");
                StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
                format = this.getContext().getString(R.string.VALIDATE_NAME);
                Intrinsics.checkNotNullExpressionValue(format, "this.context.getString(R.string.VALIDATE_NAME)");
                // The message format receives the localized word for checklist, in lower case, as
                // its only argument.
                Object[] formatArgs = new Object[]{TextHelper.Helpers.toLowerCaseLocale(this.getContext().getString(R.string.CHECKLIST))};
                String message = String.format(format, Arrays.copyOf(formatArgs, formatArgs.length));
                Intrinsics.checkNotNullExpressionValue(message, "java.lang.String.format(format, *args)");
                bundle.putString("message", message);
                bundle.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
                dialog.setArguments(bundle);
                // The dialog reports back to this fragment with request code 0.
                dialog.setTargetFragment(this, 0);
                dialog.show(this.getFragmentManager(), "validateName");
                return false;
            } else if (this.getSelectedProjects().length() == 0) {
                InputDialogFragment dialog = new InputDialogFragment();
                bundle = new Bundle();
                bundle.putString("title", "");
                StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
                format = this.getContext().getString(R.string.VALIDATE_PROJECTS);
                Intrinsics.checkNotNullExpressionValue(format, "this.context.getString(R.string.VALIDATE_PROJECTS)");
                Object[] formatArgs = new Object[]{TextHelper.Helpers.toLowerCaseLocale(this.getContext().getString(R.string.CHECKLIST))};
                String message = String.format(format, Arrays.copyOf(formatArgs, formatArgs.length));
                Intrinsics.checkNotNullExpressionValue(message, "java.lang.String.format(format, *args)");
                bundle.putString("message", message);
                bundle.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
                dialog.setArguments(bundle);
                dialog.setTargetFragment(this, 0);
                dialog.show(this.getFragmentManager(), "validateProjects");
                return false;
            } else {
                // The current id is kept so the items of the source checklist can still be read
                // after the item id is replaced.
                String originalId = this.getItemId();
                Calendar calendar = null;
                if (this.getEdited()) {
                    // With the id cleared, the first writeField below is made with a null id, and
                    // the id it returns becomes the item id for every later write.
                    this.setItemId((String)null);
                }

                this.setItemId(App.Companion.getInstance().getDatabase().writeField(TableName.checklists, this.getItemId(), "name", this.getEditTextValue("name")));
                App.Companion.getInstance().getDatabase().writeField(TableName.checklists, this.getItemId(), "category", this.findKeyForName("category"));
                App.Companion.getInstance().getDatabase().writeField(TableName.checklists, this.getItemId(), "events", TextHelper.Helpers.join2(this.eventIds, ","));
                App.Companion.getInstance().getDatabase().writeField(TableName.checklists, this.getItemId(), "favorite", this.getSwitchString("favorite"));
                // Projects are stored exactly as the comma-joined selection string that passed
                // validation.
                App.Companion.getInstance().getDatabase().writeField(TableName.checklists, this.getItemId(), "projects", this.getSelectedProjects());
                if (this.getNewItem() || this.getEdited()) {
                    // The selected user is recorded only for a new checklist or a copy.
                    App.Companion.getInstance().getDatabase().writeField(TableName.checklists, this.getItemId(), "addedUser", App.Companion.getInstance().getSelectedUser());
                }

                if (this.getEdited()) {
                    // copy the items of the original checklist, shifting due dates by the time between the original and the new event
                    ArrayList<String> itemIds = TextHelper.Helpers.split(App.Companion.getInstance().getDatabase().getRecordField(TableName.checklists, originalId, "items"), ",");
                    ArrayList<String> newItemIds = new ArrayList<>();
                    HashMap<String, String> newIdsByOldId = new HashMap<>();
                    ArrayList<String> childItemIds = new ArrayList<>();
                    String newEventId;
                    if (this.eventIds.size() > 0) {
                        newEventId = this.eventIds.get(0);
                    } else {
                        newEventId = "";
                    }

                    Intrinsics.checkNotNullExpressionValue(newEventId, "if (this.events.size > 0) this.events[0] else \"\"");
                    int secondsAdjustment;
                    if (!Intrinsics.areEqual(this.originalEventId, "") && !Intrinsics.areEqual(newEventId, "")) {
                        String newEventDate = App.Companion.getInstance().getDatabase().getRecordField(TableName.events, newEventId, "dateStart");
                        String originalEventDate = App.Companion.getInstance().getDatabase().getRecordField(TableName.events, this.originalEventId, "dateStart");
                        // Gives the shift in whole seconds between the two start dates. Example: a
                        // new event starting two days after the original gives 172800000 ms / 1000
                        // = 172800 seconds.
                        secondsAdjustment = MathKt.roundToInt((FormatHelper.Formatter.parseSqlDate(newEventDate, false).getTime() - FormatHelper.Formatter.parseSqlDate(originalEventDate, false).getTime()) / 1000.0F);
                        // A calendar exists only when both event ids are set, so a null calendar
                        // below also means there is no shift.
                        calendar = Calendar.getInstance();
                    } else {
                        secondsAdjustment = 0;
                    }

                    for (String itemId : itemIds) {
                        // The due date is read from the source item before copying so it can be
                        // shifted and written onto the copy.
                        String currentDueDate = App.Companion.getInstance().getDatabase().getRecordField(TableName.checklistItems, itemId, "due");
                        String id = App.Companion.getInstance().getDatabase().copyRecord(TableName.checklistItems, itemId);
                        // An item that copyRecord cannot copy is reported and skipped, so it is
                        // left out of the copy's item list.
                        if (id == null) {
                            this.showUnexpectedNullDialog("Copying checklist item " + itemId);
                            continue;
                        }

                        // The copy gets progress 1 and is attached to the new checklist id.
                        App.Companion.getInstance().getDatabase().writeField(TableName.checklistItems, id, "progress", "1");
                        App.Companion.getInstance().getDatabase().writeField(TableName.checklistItems, id, "checklist", this.getItemId());
                        String dueDate;
                        // A due date is carried over only when the source had one and the shift is
                        // positive. It is moved by secondsAdjustment seconds and written back as
                        // an SQL timestamp; in every other case the copy's due date is written as
                        // empty.
                        if (!Intrinsics.areEqual(currentDueDate, "") && secondsAdjustment > 0 && calendar != null) {
                            calendar.setTime(FormatHelper.Formatter.parseSqlDate(currentDueDate, false));
                            calendar.add(Calendar.SECOND, secondsAdjustment);
                            dueDate = FormatHelper.Formatter.formatSqlTimestamp(calendar.getTime(), false, false);
                        } else {
                            dueDate = "";
                        }

                        App.Companion.getInstance().getDatabase().writeField(TableName.checklistItems, id, "due", dueDate);
                        newItemIds.add(id);
                        // The old-to-new id map lets the second pass find each child's copied
                        // parent.
                        newIdsByOldId.put(itemId, id);
                        // Items whose source has a non-empty parentItem are collected by their new
                        // id so they can be relinked.
                        if (!Intrinsics.areEqual(App.Companion.getInstance().getDatabase().getRecordField(TableName.checklistItems, itemId, "parentItem"), "")) {
                            childItemIds.add(id);
                        }
                    }

                    // The new checklist's item list holds only the copies that succeeded, in
                    // source order.
                    App.Companion.getInstance().getDatabase().writeField(TableName.checklists, this.getItemId(), "items", TextHelper.Helpers.join2(newItemIds, ","));

                    // point the copied child items at the copies of their parents
                    for (String childId : childItemIds) {
                        // The parentItem read here is the copy's stored parent, an old id, and it
                        // is swapped for that parent's new id from the map. Example: source items
                        // A and B, with B under A, become A2 and B2, and B2's parent is rewritten
                        // from A to A2.
                        String parentItemId = newIdsByOldId.get(App.Companion.getInstance().getDatabase().getRecordField(TableName.checklistItems, childId, "parentItem"));
                        App.Companion.getInstance().getDatabase().writeField(TableName.checklistItems, childId, "parentItem", parentItemId);
                    }
                }

                if (this.getNewItem() || this.getEdited()) {
                    // For a new checklist or a copy, an open ChecklistEditor page is pointed at
                    // the saved id and told to finish picking.
                    ChecklistEditor page = (ChecklistEditor)App.Companion.getInstance().findPage(this.getActivity(), ChecklistEditor.class);
                    if (page != null) {
                        page.setChecklistId(this.getItemId());
                    }

                    if (page != null) {
                        page.completePicking();
                    }
                }

                App.Companion.getInstance().saveAndSync(true, true);
                // A new checklist also goes through completePicking after the base reset; that
                // method reloads only when no save is still pending.
                if (this.getNewItem()) {
                    super.resetEditor();
                    this.completePicking();
                } else {
                    super.resetEditor();
                }

                return true;
            }
        }
    }

    @Override
    public void deleteItem() {
        // Stored data is removed only for an existing checklist that is not a copy; new items and
        // copies just go through the base deletion.
        if (!this.getNewItem() && !this.getEdited()) {
            String checklistItems = App.Companion.getInstance().getDatabase().getRecordField(TableName.checklists, this.getItemId(), "items");
            // Items are removed first, while the checklist's items field can still be read.
            for (String id : TextHelper.Helpers.split(checklistItems, ",")) {
                App.Companion.getInstance().getDatabase().removeRecord(TableName.checklistItems, id, true);
            }

            App.Companion.getInstance().getDatabase().removeRecord(TableName.checklists, this.getItemId(), true);
            App.Companion.getInstance().saveAndSync(true, true);
            super.deleteItem();
            // popFragments receives 2 in split view and 1 otherwise.
            int dataType = App.Companion.getInstance().getMainView().isSplitView() ? 2 : 1;
            App.Companion.getInstance().popFragments(this.getActivity(), dataType, false);
        } else {
            super.deleteItem();
        }

    }

    @Override
    public void onDeleteClicked() {
        // Confirmation is asked for a stored checklist that is not a copy, or for any editor with
        // unsaved changes; a clean new item or copy is deleted at once.
        if (!this.getNewItem() && !this.getEdited() || this.getSaveNeeded()) {
            InputDialogFragment dialog = new InputDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("title", this.getContext().getString(R.string.DELETE_CHECKLIST));
            bundle.putString("message", this.getContext().getString(R.string.CONFIRM_DELETE_CHECKLIST));
            bundle.putString("button1Text", this.getContext().getString(R.string.BUTTON_DELETE));
            bundle.putString("button2Text", this.getContext().getString(R.string.BUTTON_CANCEL));
            dialog.setArguments(bundle);
            // The request code is R.id.confirmDelete narrowed to an unsigned short, the same
            // narrowing used for the event picker.
            dialog.setTargetFragment(this, LayoutUtilsKt.utils.toUnsignedShort(R.id.confirmDelete));
            dialog.show(this.getFragmentManager(), "confirmDelete");
        } else {
            super.deleteItem();
        }

    }

    @Override
    public void completePicking() {
        // Reloads only when there are no unsaved changes, so pending edits are not overwritten by
        // the stored record.
        if (!this.getSaveNeeded()) {
            super.completePicking();
            this.setSelectedProjects(App.Companion.getInstance().getDatabase().getRecordField(TableName.checklists, this.getItemId(), "projects"));
            if (this.getNewItem()) {
                // A new checklist has no stored projects, so the app's selected project replaces
                // the value read above.
                this.setSelectedProjects(App.Companion.getInstance().getSelectedProject());
            }

            String eventString = App.Companion.getInstance().getDatabase().getRecordField(TableName.checklists, this.getItemId(), "events");
            // Event ids are read from the record's comma-joined events field.
            this.eventIds = TextHelper.Helpers.split(eventString, ",");
            this.refreshTable(true, false);
            // The events cell is built with an empty value, so the names are filled in after the
            // table refresh; fromPicker false keeps the save-needed state of this reload.
            this.applyEvents(this.eventIds, false);
            // Resets the picker title to match the reloaded record.
            this.onPickerHidden();
        }

    }

    @Override
    public void onFieldChanged(Object sender) {
        Intrinsics.checkNotNullParameter(sender, "sender");
        // Any change marks the editor dirty and refreshes the buttons before the sender is
        // identified.
        this.setSaveNeeded(true);
        this.updateButtons();
        String fieldID;
        // The sender is either a field id string or a view that is mapped back to its field id;
        // anything else yields an empty id.
        if (sender instanceof String) {
            fieldID = (String)sender;
        } else if (sender instanceof View) {
            fieldID = this.findFieldId((View)sender);
        } else {
            fieldID = "";
        }

        // An empty name is filled from the events field. For example, picking events named Gig and
        // Rehearsal while the name is blank sets the name to "Gig, Rehearsal".
        if (Intrinsics.areEqual(fieldID, "events") && Intrinsics.areEqual(this.getEditTextValue("name"), "")) {
            this.setTextAndNotify("name", this.getFieldValue("events"));
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        Intrinsics.checkNotNullParameter(resultData, "resultData");
        // This matches the request code that openEventPicker passes to openPopup. Only result code
        // 1 with a non-null itemsPicked list updates the events; other requests go to the base
        // class.
        if (requestCode == LayoutUtilsKt.utils.toUnsignedShort(R.id.eventPicker) && resultCode == 1) {
            ArrayList<String> values = resultData.getStringArrayListExtra("itemsPicked");
            if (values != null) {
                this.setEvents(values);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, resultData);
        }

    }

    public final void setEvents(ArrayList<String> eventsPicked) {
        Intrinsics.checkNotNullParameter(eventsPicked, "eventsPicked");
        // The picked list itself becomes eventIds, and fromPicker true leaves the editor marked as
        // changed.
        this.eventIds = eventsPicked;
        this.applyEvents(eventsPicked, true);
    }

    public final void applyEvents(ArrayList<String> ids, boolean fromPicker) {
        Intrinsics.checkNotNullParameter(ids, "ids");
        // The save-needed flag is captured before the events cell is written.
        boolean currentEdit = this.getSaveNeeded();
        this.eventIds = ids;
        ArrayList<String> eventNames = new ArrayList<>();

        for (String id : ids) {
            // Each id is looked up in the events table, so the names keep the order of the ids.
            // For example, ids [e1, e2] named Gig and Rehearsal give "Gig, Rehearsal".
            eventNames.add(App.Companion.getInstance().getDatabase().getRecordField(TableName.events, id, "name"));
        }

        String allNames = TextHelper.Helpers.join2(eventNames, ", ");
        // The write call follows the cell type chosen in loadData: a value update for the button
        // cell and a text update for the read-only display.
        if (!TextHelper.Helpers.isTruthy(App.Companion.getInstance().getSetting("schedulePersonalOnly"))) {
            this.updateFieldValue("events", allNames);
        } else {
            this.setTextValue("events", allNames);
        }

        // setting the field marks the editor as changed, so restore the previous state unless the user picked the events
        if (!fromPicker) {
            this.setSaveNeeded(currentEdit);
            this.updateButtons();
        }

    }

    public final void openEventPicker(String cellId) {
        Intrinsics.checkNotNullParameter(cellId, "cellId");
        PickerFragment picker = new EventSelectFragment();
        // The picker gets a copy of the current ids, so its selection does not touch eventIds
        // until the result arrives through onActivityResult.
        picker.setPickedItems(new ArrayList<>(this.eventIds));
        picker.setMultipleSelect(true);
        picker.setRestoring(false);
        ArrayList<String> checklistEvents = App.Companion.getInstance().getDatabase().getColumn(TableName.checklists, "events");
        // Joining every checklist's events field and splitting again flattens them into one id
        // list. For example, fields "e1,e2" and "e3" give [e1, e2, e3].
        ArrayList<String> allEvents = TextHelper.Helpers.split(TextHelper.Helpers.join2(checklistEvents, ","), ",");
        // The ids already picked for this checklist are removed from that list before it becomes
        // the picker's full item set.
        allEvents.removeAll(this.eventIds);
        picker.setAllItems(allEvents);
        // The request code is R.id.eventPicker narrowed to an unsigned short, which
        // onActivityResult checks.
        App.Companion.getInstance().openPopup(this, picker, R.id.popupSizeSmall, LayoutUtilsKt.utils.toUnsignedShort(R.id.eventPicker));
    }
}
