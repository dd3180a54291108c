/*
 * Lists pause-name records for picking as selection cells sorted by name, and opens a pause-name
 * editor to add one. loadData first filters ids into the filtered and matching lists, then builds
 * a cell for each match whose action toggles the pick. A filter that leaves nothing shows an
 * alert. Inactive names stay listed only while picked, and restored items are shown but disabled.
 */
package app.screens;

import android.os.Bundle;
import android.app.FragmentTransaction;
import android.app.Fragment;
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
import java.util.HashMap;

/**
 * Picker over pause-name records, with search hidden; the title is read as a comma-separated id
 * list; updateTitle shows the picker's own title apart from it.
 */
public final class PauseNamePickerFragment extends PickerFragment {

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The search item is hidden after the superclass builds the menu; when there is none,
        // nothing changes.
        MenuItem it = this.getSearchItem();
        if (it != null) {
            it.setVisible(false);
        }
    }

    @Override
    public void loadData() {
        addSection(new SectionData(""));
        // The comma-split title and the name sort field go to listSortedIds, whose result order
        // becomes the row order.
        ArrayList<String> ids = TextHelper.helpers.split(getTitle(), ",");
        ArrayList<String> allIds = App.Companion.getInstance().getDatabase().listSortedIds(BandDataStore.TableName.pauseNames, "name", ids, null, false, false);
        // Both lists are cleared first so a repeat load does not append duplicates; afterwards
        // they receive the same ids.
        this.getFilteredIds().clear();
        this.getMatchingItems().clear();
        for (String id : allIds) {
            DefaultValueMap data = App.Companion.getInstance().getDatabase().getRecord(BandDataStore.TableName.pauseNames, id);
            // Ids whose record is missing are skipped here and again in the cell loop below.
            if (data == null) {
                continue;
            }
            boolean isPicked = this.getPickedItems().contains(id);
            // Inactive pause names are only listed when they are already picked.
            if (!TextHelper.helpers.isTruthy((String) ((HashMap) data).get("active")) && !isPicked) {
                continue;
            }
            this.getFilteredIds().add(id);
            this.getMatchingItems().add(id);
        }

        // The alert fires when nothing survives the filter, but the section added above still
        // stays in place.
        if (this.getFilteredIds().size() == 0) {
            this.showEmptyListDialog();
        }

        // Grouping starts above 50 matches: 51 names are grouped, 50 are not.
        this.setGrouped(this.getMatchingItems().size() > 50);
        for (String id : this.getMatchingItems()) {
            DefaultValueMap data = App.Companion.getInstance().getDatabase().getRecord(BandDataStore.TableName.pauseNames, id);
            if (data == null) {
                continue;
            }
            boolean isPicked = this.getPickedItems().contains(id);
            // Restored ids still show, selected or not, but cannot be tapped.
            boolean enabled = !this.getRestoredItems().contains(id);
            ListItem cell = new ListItem(id);
            cell.setItemType(ListItem.ItemType.selection);
            cell.setTitle((String) ((HashMap) data).get("name"));
            // Each cell gets its own PauseNameSelectAction bound to this picker, which passes the
            // cell id to togglePick.
            cell.setAction(new PauseNameSelectAction(this));
            cell.setSelected(isPicked);
            cell.setSelectable(true);
            cell.setEnabled(enabled);
            this.addCell(this.getSectionCount(), cell);
        }
    }

    @Override
    public void onAddPressed() {
        ItemEditFragment editor = new PauseNameEditor();
        // The editor is told this picker is its dialog and that it creates a new record, then
        // opens in a small popup tagged with the pauseNameEdit id after toUnsignedShort.
        editor.setEditDialog(this);
        editor.setNewItem(true);
        App.Companion.getInstance().openPopup(this, editor, R.id.popupSizeSmall, LayoutUtilsKt.utils.toUnsignedShort(R.id.pauseNameEdit));
    }

    @Override
    public void updateTitle() {
        String title = this.getContext().getString(R.string.CHOOSE_PAUSE_NAME);
        this.setPickerTitle(title);
    }

    @Override
    public void showEmptyListDialog() {
        // One-button alert with an empty title; it is added beside this picker, tagged "emptyList"
        // with this picker as its target.
        Fragment dialog = new InputDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", "");
        args.putString("message", this.getContext().getString(R.string.ERROR_PAUSE_NAME_EMPTY_LIST));
        args.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
        dialog.setArguments(args);
        dialog.setTargetFragment(this, 0);
        FragmentTransaction manager = this.getFragmentManager().beginTransaction();
        manager.add(dialog, "emptyList");
        manager.commit();
    }
}
