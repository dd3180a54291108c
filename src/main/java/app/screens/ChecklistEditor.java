/*
 * Shows the entry menu for one checklist: a View row and, for users allowed to edit, rows that
 * open the details editor and the items editor. loadData decides which rows exist and which are
 * enabled from the checklistId set beforehand, the stored items, the editAccess setting and who
 * added the checklist. Each row's action calls back into viewChecklist, editDetails or editItems.
 * These either reuse the editor already in the split view's detail pane or open a new one, beside
 * the list in split view and as a full fragment otherwise. completePicking reloads the list and
 * sets the title.
 */
package app.screens;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import app.base.ImportPickerFragment;

import app.table.ItemEditFragment;
import app.table.SectionData;
import app.table.TableFragment;
import app.table.TableListFragment;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.EditAccess;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.superclasses.ListItem;

import kotlin.jvm.internal.Intrinsics;

import app.util.LayoutUtilsKt;
import app.util.TextHelper;

// A list fragment that allows editor access to a checklist.
public final class ChecklistEditor
    extends TableFragment
{
    /**
     * Null or empty means a checklist that has not been saved yet; most methods branch on that.
     */
    private String checklistId;
    /**
     * Null, empty or "0" means no event, so the title comes from the checklist instead.
     */
    private String eventId;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        setUseBackgroundImage(true);
        setShowShortcuts(true);
        super.onCreate(savedInstanceState);
    }

    // Set up the list.
    @Override
    public void loadData() {
        App.Companion app = App.Companion;
        // In split view the rows are plain, otherwise navigation rows; this matches where the
        // actions below open their editors.
        boolean fragmentMode = app.getInstance().getMainView().isSplitView();
        ListItem.ItemType itemType = fragmentMode ? ListItem.ItemType.plain : ListItem.ItemType.navigation;

        // The items row needs a saved checklist, since editItems stops early when there is no id.
        boolean idRequired = this.checklistId != null && this.checklistId.length() != 0;
        // View is offered only when a saved checklist has a non-empty items field.
        boolean hasItems = this.checklistId != null && this.checklistId.length() != 0 &&
                                    !Intrinsics.areEqual(app.getInstance().getDatabase().getRecordField(BandDataStore.TableName.checklists, this.checklistId, "items"),
                                        "");
        String addedUser = app.getInstance().getDatabase().getRecordField(BandDataStore.TableName.checklists, this.checklistId, "addedUser");

        // A new checklist can always be edited.
        boolean canEdit;
        if (this.checklistId == null || this.checklistId.length() == 0) {
            canEdit = true;
        } else {
            // editAccess is parsed to its leading integer and compared with EditAccess ordinals:
            // all lets anyone edit, and addedOnly lets only the user in the record's addedUser
            // field edit. For example, a setting matching addedOnly's ordinal with addedUser equal
            // to the current user gives canEdit true; any other setting value gives false.
            boolean anyoneCanEdit = TextHelper.Helpers.parseLeadingInt(app.getInstance().getSetting("editAccess")) == EditAccess.all.ordinal();
            boolean canEditIfAdded = !anyoneCanEdit &&
                                        TextHelper.Helpers.parseLeadingInt(app.getInstance().getSetting("editAccess")) == EditAccess.addedOnly.ordinal() &&
                                        Intrinsics.areEqual(addedUser, app.getInstance().getCurrentUser());

            canEdit = anyoneCanEdit || canEditIfAdded;
        }

        addSection(new SectionData(""));

            ListItem listItem = new ListItem("view");
            listItem.setItemType(itemType);
            String value = getContext().getString(R.string.BUTTON_VIEW);
            Intrinsics.checkNotNullExpressionValue(value, "this.context.getString(R.string.BUTTON_VIEW)");
            listItem.setTitle(value);
            listItem.setAction(new ViewChecklistAction(this));
            // Enabled and clickable are set together, so a checklist with no items shows View
            // greyed out and ignores taps.
            listItem.setEnabled(hasItems);
            listItem.setClickable(hasItems);
            addCell(getSectionCount(), listItem);

        // Users without edit rights see only the View section.
        if (canEdit) {
            addSection(new SectionData(""));

                ListItem listItem2 = new ListItem("editDetails");
                listItem2.setItemType(itemType);
                String value2 = getContext().getString(R.string.EDIT_DETAILS);
                Intrinsics.checkNotNullExpressionValue(value2, "this.context.getString(R.string.EDIT_DETAILS)");
                listItem2.setTitle(value2);
                listItem2.setAction(new EditDetailsAction(this));
                // Edit details is always enabled, because the details editor also handles new
                // checklists through setNewItem below.
                listItem2.setEnabled(true);
                addCell(getSectionCount(), listItem2);

                ListItem listItem3 = new ListItem("editLayout");
                listItem3.setItemType(itemType);
                String value3 = getContext().getString(R.string.CHECKLIST_EDIT_ITEMS);
                Intrinsics.checkNotNullExpressionValue(value3, "this.context.getString(R…ing.CHECKLIST_EDIT_ITEMS)");
                listItem3.setTitle(value3);
                listItem3.setAction(new EditItemsAction(this));
                // Editing items stays blocked until the checklist has an id.
                listItem3.setEnabled(idRequired);
                listItem3.setClickable(idRequired);
                addCell(getSectionCount(), listItem3);
        }
    }


        // Edit the checklist details.
    public final void editDetails(String id) {
        // The id argument is checked but not otherwise used; the checklist comes from the
        // checklistId field.
        Intrinsics.checkNotNullParameter(id, "cellId");

        App.Companion appCompanion = App.Companion;

        // When the split view's top fragment is already a details editor, that editor is reused
        // rather than stacking another one.
        if (appCompanion.getInstance().getMainView().isSplitView() &&
                appCompanion.getInstance().getMainView().getTopFragment() instanceof ChecklistEditFragment2) {
            ItemEditFragment editor = null;
            ImportPickerFragment detail = appCompanion.getInstance().getDetailViewController();
            if (detail instanceof ItemEditFragment) {
                editor = (ItemEditFragment) detail;
            }

            // If the detail pane holds no ItemEditFragment, there is nothing to reuse and nothing
            // else happens.
            if (editor == null) {
                return;
            }

            // Only if resetEditor returns true is the editor pointed at this checklist, its flags
            // cleared, refreshed and scrolled to the first row.
            if (editor.resetEditor()) {
                editor.setItemId(this.checklistId);
                editor.resetFlags();
                editor.completePicking();
                TableListFragment listFragment = editor.getTableAdapter();
                if (listFragment != null) {
                    ListView listView2 = listFragment.getListView();
                    if (listView2 != null) {
                        listView2.setSelection(0);
                    }
                }
            }
        }
        else {
            ItemEditFragment editor2 = new ChecklistEditFragment2();
            editor2.setItemId(this.checklistId);
            // A missing or empty checklistId opens the details editor in new-item mode.
            editor2.setNewItem(this.checklistId == null || this.checklistId.length() == 0);

            if (appCompanion.getInstance().getMainView().isSplitView()) {
                appCompanion.getInstance().getMainView().setDetailController(editor2);
            }
            else {
                appCompanion.getInstance().showFragment(getActivity(), editor2, false);
            }
        }
    }

        // Edit the checklist items.
    public final void editItems(String id) {
        Intrinsics.checkNotNullParameter(id, "cellId");

        // A null id stops here; an empty id would pass this check, but loadData disables the items
        // row in that case.
        String itemId = this.checklistId;
        if (itemId == null) {
            return;
        }

        App.Companion appCompanion = App.Companion;

        if (appCompanion.getInstance().getMainView().isSplitView() &&
                appCompanion.getInstance().getMainView().getTopFragment() instanceof ChecklistEditFragment3) {
            ChecklistEditFragment3 editor = null;
            ImportPickerFragment detail = appCompanion.getInstance().getDetailViewController();
            if (detail instanceof ChecklistEditFragment3) {
                editor = (ChecklistEditFragment3) detail;
            }

            if (editor == null) {
                return;
            }

            if (editor.resetEditor()) {
                editor.setItemId(itemId);
                editor.completePicking();
                TableListFragment listFragment = editor.getTableAdapter();
                if (listFragment != null) {
                    ListView listView3 = listFragment.getListView();
                    if (listView3 != null) {
                        listView3.setSelection(0);
                    }
                }
            }
        }
        else {
            // Before the details editor in the detail pane is replaced, its resetEditor runs if it
            // reports edits; that result is not checked.
            ChecklistEditFragment2 detailsEditor = null;
            ImportPickerFragment detail = appCompanion.getInstance().getDetailViewController();
            if (detail instanceof ChecklistEditFragment2) {
                detailsEditor = (ChecklistEditFragment2) detail;
            }

            if (detailsEditor != null && detailsEditor.getEdited()) {
                detailsEditor.resetEditor();
            }

            ItemEditFragment editor3 = new ChecklistEditFragment3();
            editor3.setItemId(itemId);

            if (appCompanion.getInstance().getMainView().isSplitView()) {
                appCompanion.getInstance().getMainView().setDetailController(editor3);
            }
            else {
                appCompanion.getInstance().showFragment(getActivity(), editor3, false);
            }
        }
    }


    public final void setEventId(String eventId) {
        this.eventId = eventId;
    }


    public final void setChecklistId(String checklistId) {
        this.checklistId = checklistId;
    }


        // Show the checklist.
    public final void viewChecklist(String id) {
        Intrinsics.checkNotNullParameter(id, "cellId");

        App.Companion appCompanion = App.Companion;

        ChecklistEditFragment2 detailsEditor = null;
        ImportPickerFragment detail = appCompanion.getInstance().getDetailViewController();
        if (detail instanceof ChecklistEditFragment2) {
            detailsEditor = (ChecklistEditFragment2) detail;
        }

        // Same flush as in editItems: pending detail edits go through resetEditor before the pane
        // changes.
        if (detailsEditor != null) {
            if (detailsEditor.getEdited()) {
                detailsEditor.resetEditor();
            }
        }

        // Checked after the flush, so edits are handled even when there is no checklist to show.
        String itemId = this.checklistId;
        if (itemId == null) {
            return;
        }

        ChecklistEditFragment checklistEditor = new ChecklistEditFragment();
        checklistEditor.setChecklistId(itemId);
        // The event id is passed on unchanged and may be null.
        checklistEditor.setEventId(this.eventId);

        if (appCompanion.getInstance().getMainView().isSplitView()) {
            appCompanion.getInstance().getMainView().setDetailController(checklistEditor);
        }
        else {
            appCompanion.getInstance().showFragment(getActivity(), checklistEditor, false);
        }
    }


    @Override
    public void completePicking() {
        // The list is rebuilt before the title is set, so the rows reflect the current record.
        this.reload(true, false);

        // The title is set only while the fragment is attached, because getContext is needed for
        // the new-checklist string.
        if (isAdded()) {
            String title;
            // Example: an eventId of "0" or empty titles the screen with the checklist's name; any
            // other eventId uses that event's name.
            if (this.eventId == null || this.eventId.length() == 0 || Intrinsics.areEqual(this.eventId, "0")) {
                title = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.checklists,
                        this.checklistId, "name");
            }
            else {
                title = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.events,
                        this.eventId, "name");
            }

            // An unsaved checklist overrides either name with the new-checklist string.
            if (this.checklistId == null || this.checklistId.length() == 0) {
                title = getContext().getString(R.string.NEW_CHECKLIST);
                Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(R.string.NEW_CHECKLIST)");
            }

            setPickerTitle(title);
        }

        super.completePicking();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Results whose request code equals the emptyList id cut to an unsigned short are handled
        // here: result code 1 creates the default layouts and other codes do nothing. All other
        // requests go to the superclass.
        if (requestCode == LayoutUtilsKt.utils.toUnsignedShort(R.id.emptyList)) {
            if (resultCode == 1) {
                App.Companion.getInstance().createDefaultLayouts();
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, resultData);
        }
    }
}
