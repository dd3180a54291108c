/*
 * Builds a pick list of tags for the picker's projects and lets the user toggle which tags are
 * picked. loadData keeps the tags that are active or already picked, and shows an empty-list
 * message through onAddClicked when none remain. It makes each kept tag a selectable cell whose
 * click calls togglePick through TagPickerFragmentSelect. onAddPressed opens a TagEditFragment
 * popup for a new tag linked back to this picker.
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

/**
 * Table view of tags for picking - subclass of Picker
 */
public final class TagPickerFragment extends PickerFragment {

    /**
     * Hide the search menu for a simple list
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        MenuItem menuItem = this.getSearchItem();
        // The search action is hidden only when getSearchItem returns one.
        if (menuItem != null) menuItem.setVisible(false);
    }

    /**
     * List the items
     */
    @Override
    public void loadData() {
        this.addSection(new SectionData(""));

        // get data from database
        ArrayList<String> tokens = TextHelper.helpers.split(this.getProjects(), ",");
        // Tags are filtered by the comma-split projects and ordered by sort order.
        ArrayList<String> ids = App.Companion.getInstance().getDatabase().listSortedIds(BandDataStore.TableName.tags, "sortOrder", tokens, null, false, false);

        // convert to cells for the list view
        this.getMatchingItems().clear();
        // Clearing both lists first makes a reload replace the previous result rather than extend
        // it.
        this.getShownItems().clear();

        Iterator it = ids.iterator();

        // The outer loop body runs once: it collects ids, builds cells, then returns.
        while(true) {
            DefaultValueMap values;
            String id;
            boolean selected;
            while(it.hasNext()) {
                id = (String)it.next();
                App app = App.Companion.getInstance();
                values = app.getDatabase().getRecord(BandDataStore.TableName.tags, id);
                if (values != null) {
                    selected = this.getPickedItems().contains(id);
                    // Inactive tags are kept only if already picked, so a picked tag can still be
                    // unpicked.
                    if (TextHelper.helpers.isTruthy((String) values.get("active")) || selected) {
                        this.getMatchingItems().add(id);
                        this.getShownItems().add(id);
                    }
                }
            }

            // tell the user when there is nothing to pick
            if (this.getMatchingItems().size() == 0) {
                onAddClicked();
            }

            // Grouping turns on above 50 cells: 51 tags are grouped, 50 stay flat.
            this.setGrouped(this.getShownItems().size() > 50);

            it = this.getShownItems().iterator();

            while(it.hasNext()) {
                id = (String)it.next();
                App app = App.Companion.getInstance();
                values = app.getDatabase().getRecord(BandDataStore.TableName.tags, id);
                if (values == null) {
                    continue;
                }

                selected = this.getPickedItems().contains(id);
                // Active here means not in getRestoredItems; the record's active field is not
                // consulted for the cell.
                boolean active = !this.getRestoredItems().contains(id);

                ListItem item = new ListItem(id);
                item.setItemType(ListItem.ItemType.selection);
                item.setTitle((String)values.get("name"));
                // Each cell gets a function reference that calls togglePick with the String it
                // receives.
                item.setClickListener(new TagPickerFragmentSelect(this));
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
        ItemEditFragment detail = new TagEditFragment();
        detail.setEditDialog(this);
        detail.setNewItem(true);
        // The new-item form is tied to this picker through setEditDialog and opens in the small
        // popup size.
        App.Companion.getInstance().openPopup(this, detail, R.id.popupSizeSmall, LayoutUtilsKt.utils.toUnsignedShort(R.id.tagEdit));
    }

    @Override
    public void updateTitle() {
        // Uses setTitle with CHOOSE_TAGS, where the note picker uses setPickerTitle.
        setTitle(this.getContext().getString(R.string.CHOOSE_TAGS));
    }

    /**
     * Tell the user there are no tags to pick.
     */
    @Override
    public void onAddClicked() {
        Bundle args = new Bundle();
        InputDialogFragment dialog = new InputDialogFragment();
        args.putString("title", "");
        args.putString("message", this.getContext().getString(R.string.ERROR_TAG_EMPTY_LIST));
        args.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
        dialog.setArguments(args);
        // The dialog has an empty title and one OK button, this fragment as its target with
        // request code 0, and it is shown under the tag emptyList.
        dialog.setTargetFragment(this, 0);
        dialog.show(this.getParentFragmentManager(), "emptyList");
    }
}
