/*
 * Lists set names for picking, taking candidate ids from the comma-separated title, ordering them
 * by sortOrder in the set names table and hiding inactive ones unless already picked. loadData
 * refills the filtered id list and shows an empty-list dialog when no id qualifies. It then adds a
 * selection cell for each visible id, marking picked ones selected and restored ones disabled. The
 * add action opens a set name editor for a new item in a small popup.
 */
package app.screens;

import android.os.Bundle;
import android.app.FragmentTransaction;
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

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.HashMap;

public final class SetNamePickerFragment extends PickerFragment {
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        super.onCreateOptionsMenu(menu, inflater);

        // Runs after super builds the menu, so the search item exists by the time it is hidden;
        // this picker never shows search.
        MenuItem searchItem = this.getSearchItem();
        if (searchItem != null) {
            searchItem.setVisible(false);
        }
    }

    @Override
    public void loadData() {
        this.addSection(new SectionData(""));
        // The picker title is split on commas into the id list passed to listSortedIds, which
        // orders the set name ids by sortOrder.
        ArrayList<String> sets = TextHelper.helpers.split(this.getTitle(), ",");
        ArrayList<String> setNames = App.Companion.getInstance().getDatabase().listSortedIds(BandDataStore.TableName.setNames, "sortOrder", sets, null, false, false);
        // Both lists are cleared first so a reload does not keep ids from the previous pass.
        this.getFilteredIds().clear();
        this.getVisibleItems().clear();

        for (String id : setNames) {
            DefaultValueMap record = App.Companion.getInstance().getDatabase().getRecord(BandDataStore.TableName.setNames, id);
            // Ids with no record are skipped.
            if (record == null) {
                continue;
            }
            boolean isPicked = this.getPickedItems().contains(id);
            // inactive set names are only listed when they are already picked
            if (!TextHelper.helpers.isTruthy((String) ((HashMap) record).get("active")) && !isPicked) {
                continue;
            }
            this.getFilteredIds().add(id);
        }

        // When no id qualifies, the empty-list dialog is shown, but the cell loop below still
        // runs.
        if (this.getFilteredIds().size() == 0) {
            this.showEmptyListDialog();
        }

        // More than 50 visible items switch the list to grouped display; 50 or fewer stay
        // ungrouped.
        this.setGrouped(this.getVisibleItems().size() > 50);

        for (String id : this.getVisibleItems()) {
            DefaultValueMap record = App.Companion.getInstance().getDatabase().getRecord(BandDataStore.TableName.setNames, id);
            if (record == null) {
                continue;
            }
            boolean isActive = this.getPickedItems().contains(id);
            // Each cell is required, selected when its id is already picked, and disabled when the
            // id is among the restored items.
            boolean enabled = !this.getRestoredItems().contains(id);
            ListItem item = new ListItem(id);
            item.setItemType(ListItem.ItemType.selection);
            item.setTitle((String) ((HashMap) record).get("name"));
            // Taps on the cell go to a SelectFunction bound to this picker.
            item.setOnSelect(new SelectFunction(this));
            item.setSelected(isActive);
            item.setRequired(true);
            item.setEnabled(enabled);
            this.addCell(this.getSectionCount(), item);
        }
    }

    @Override
    public void onAddPressed() {
        // Opens a set name editor in new-item mode with this picker as its edit dialog, using the
        // small popup size and the setNameEdit id passed through toUnsignedShort.
        ItemEditFragment sheetFragment = new SetNameEditFragment();
        (sheetFragment).setEditDialog(this);
        sheetFragment.setNewItem(true);
        App.Companion.getInstance().openPopup(this, sheetFragment, R.id.popupSizeSmall, LayoutUtilsKt.utils.toUnsignedShort(R.id.setNameEdit));
    }

    @Override
    public void updateTitle() {
        String title = this.getContext().getString(R.string.CHOOSE_SET_NAME);
        Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(R.string.CHOOSE_SET_NAME)");
        this.setPickerTitle(title);
    }

    @Override
    public void showEmptyListDialog() {
        // The dialog is added through this picker's fragment manager under the tag "emptyList", with
        // this fragment as its target.
        InputDialogFragment sheetFragment = new InputDialogFragment();
        final Bundle args = new Bundle();
        args.putString("title", "");
        args.putString("message", this.getContext().getString(R.string.ERROR_SET_NAME_EMPTY_LIST));
        args.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
        sheetFragment.setArguments(args);
        sheetFragment.setTargetFragment(this, 0);
        FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
        Intrinsics.checkNotNullExpressionValue(fragmentTransaction, "this.childFragmentManager.beginTransaction()");
        fragmentTransaction.add(sheetFragment, "emptyList");
        fragmentTransaction.commit();
    }
}
