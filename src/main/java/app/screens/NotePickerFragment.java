/*
 * Builds a pick list of notes for one table and lets the user toggle which notes are picked.
 * loadData queries note ids sorted by text for the comma-separated title tokens. It keeps notes
 * not already listed, belonging to the table set through setTable, and either active or already
 * picked, then makes each a selectable cell whose click calls togglePick through
 * NotePickerFragmentSelect. When nothing matches, onAddClicked shows a message, and onAddPressed
 * opens a NoteEditForm popup for a new note linked back to this picker.
 */
package app.screens;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import app.base.InputDialogFragment;
import app.table.ItemEditFragment;
import app.table.PickerFragment;
import app.table.SectionData;
import app.util.DefaultValueMap;
import app.util.LayoutUtilsKt;
import app.util.TextHelper;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.superclasses.ListItem;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

/**
 * Table view of notes for picking - subclass of Picker.
 */
public final class NotePickerFragment extends PickerFragment {
    /**
     * Table whose notes are offered; it stays null until setTable is called, and the setter
     * rejects null.
     */
    public BandDataStore.TableName table;

    /**
     * Hide the search menu for a simple list
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        MenuItem menuItem = this.getSearchItem();
        // getSearchItem may return null, so the search action is hidden only when it exists.
        if (menuItem != null) menuItem.setVisible(false);
    }

    public final BandDataStore.TableName getTable() {
        return this.table;
    }

    public final void setTable(BandDataStore.TableName value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.table = value;
    }

    /**
     * List the items
     */
    @Override
    public void loadData() {
        this.addSection(new SectionData(""));

        // get data from database
        ArrayList<String> tokens = TextHelper.helpers.split(this.getTitle(), ",");
        ArrayList<String> ids = App.Companion.getInstance().getDatabase().listSortedIds(BandDataStore.TableName.notes, "text", tokens, null, false, false);

        // convert to cells for the list view
        this.getMatchingItems().clear();
        // Both lists are cleared first so that a reload replaces the previous result rather than
        // appending to it.
        this.getShownItems().clear();

        Iterator it = ids.iterator();

        DefaultValueMap values;
        String id;
        App app;

        // The outer loop body runs once: the first inner loop collects ids, the second builds
        // cells, then the method returns.
        while(true) {
            while(it.hasNext()) {
                id = (String)it.next();
                app = App.Companion.getInstance();
                values = app.getDatabase().getRecord(BandDataStore.TableName.notes, id);
                if (values != null) {
                    // Ids already held in getAllItems are skipped, so notes already present are
                    // not offered again.
                    if (this.getAllItems().contains(id)) {
                        continue;
                    }

                    // Only notes whose stored table field equals the database name of getTable()
                    // are kept; for example, a note attached to another table drops out here.
                    if (!Intrinsics.areEqual(values.get("table"), app.getDatabase().toDbTableName(this.getTable()))) {
                        continue;
                    }

                    boolean selected = this.getPickedItems().contains(id);
                    // Inactive notes are dropped unless already picked, so a picked note stays
                    // visible and can still be unpicked after it is deactivated.
                    if (!TextHelper.helpers.isTruthy((String) values.get("active")) && !selected) continue;

                    this.getMatchingItems().add(id);
                    this.getShownItems().add(id);
                }
            }

            // tell the user when there is nothing to pick
            if (this.getMatchingItems().size() == 0) {
                onAddClicked();
            }

            // Grouping turns on above 50 cells: 50 shown ids stay flat, and 51 are grouped.
            this.setGrouped(this.getShownItems().size() > 50);

            it = this.getShownItems().iterator();

            while(it.hasNext()) {
                id = (String)it.next();
                app = App.Companion.getInstance();
                values = app.getDatabase().getRecord(BandDataStore.TableName.notes, id);
                if (values == null) {
                    continue;
                }

                boolean selected = this.getPickedItems().contains(id);
                // The cell's active flag comes from getRestoredItems membership, not from the
                // record's active field.
                boolean active = !this.getRestoredItems().contains(id);

                ListItem item = new ListItem(id);
                item.setItemType(ListItem.ItemType.selection);
                item.setTitle((String)values.get("text"));
                // Each cell gets its own function reference, so a click calls togglePick on this
                // fragment with the String it receives.
                item.setClickListener(new NotePickerFragmentSelect(this));
                item.setSelected(selected);
                item.setEditable(true);
                item.setActive(active);
                this.addCell(this.getSectionCount(), item);
            }

            return;
        }
    }

    /**
     * Detail in dialog
     */
    @Override
    public void onAddPressed() {
        ItemEditFragment detail = new NoteEditForm();
        detail.setEditDialog(this);
        detail.setNewItem(true);
        // setEditDialog(this) links the form back to this picker and setNewItem(true) marks it as
        // a new item; the form opens in the small popup size.
        App.Companion.getInstance().openPopup(this, detail, R.id.popupSizeSmall, LayoutUtilsKt.utils.toUnsignedShort(R.id.noteEdit));
    }

    @Override
    public void updateTitle() {
        setPickerTitle(this.getContext().getString(R.string.ADD_NOTES));
    }

    /**
     * Tell the user there are no notes to pick.
     */
    @Override
    public void onAddClicked() {
        Bundle args = new Bundle();
        InputDialogFragment dialog = new InputDialogFragment();
        args.putString("title", "");
        args.putString("message", this.getContext().getString(R.string.ERROR_NOTE_EMPTY_LIST));
        args.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
        dialog.setArguments(args);
        // The dialog has an empty title and a single OK button, this fragment as its target with
        // request code 0, and it is shown under the tag emptyList.
        dialog.setTargetFragment(this, 0);
        dialog.show(this.getParentFragmentManager(), "emptyList");
    }
}
