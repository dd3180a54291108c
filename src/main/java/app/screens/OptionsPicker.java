/*
 * Lists the records of one data store table as checkable options, lets the user toggle them and
 * returns the picked ids to the popup that hosts it. setTable must be called before loadData or
 * confirm, since getTable throws while the table is unset. loadData reads ids in sort order, keeps
 * those that still have a record, and builds one selection row per id whose tap goes through
 * SelectAction. confirm packs the picked ids and the table into an Intent for the popup.
 */
package app.screens;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import app.table.PickerFragment;
import app.table.SectionData;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.subclasses.ALActivity;
import com.lanritor.bandhelper.subclasses.ALPopup;
import com.lanritor.bandhelper.superclasses.ListItem;

import kotlin.jvm.internal.Intrinsics;

import app.util.DefaultValueMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

// A listChoice controller that picks from the table options.
public final class OptionsPicker
    extends PickerFragment
{
    /**
     * Null until setTable runs; getTable throws in that state instead of returning null.
     */
    public BandDataStore.TableName table;


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        Intrinsics.checkNotNullParameter(inflater, "inflater");

        // This controller does not need to search.
        super.onCreateOptionsMenu(menu, inflater);
        // Runs after the parent has built the menu; if there is no search item, nothing is hidden.
        MenuItem searchItem = this.getSearchItem();
        if (searchItem != null) {
            searchItem.setVisible(false);
        }
    }


    public final BandDataStore.TableName getTable() {
        BandDataStore.TableName table = this.table;
        if (table != null) {
            return table;
        }
        else {
            // Throws Kotlin's uninitialized-property exception, so the return after it is never
            // reached.
            Intrinsics.throwUninitializedPropertyAccessException("table");
            return null;
        }
    }


    public final void setTable(BandDataStore.TableName table) {
        Intrinsics.checkNotNullParameter(table, "<set-?>");
        this.table = table;
    }


    // Load the list view.
    @Override
    public void loadData() {
        addSection(new SectionData(""));

        ArrayList<String> items = App.Companion.getInstance().getDatabase().listIds(this.getTable(), "sortOrder", false, false);
        // Both lists are cleared before refilling, so a reload never duplicates entries.
        getAllItems().clear();
        getFilteredIds().clear();

        Iterator<String> iterator;
        String item;
        for (iterator = items.iterator(); iterator.hasNext();) {
            item = iterator.next();
            // Ids without a record are dropped, so neither list holds an id that has no data.
            if (App.Companion.getInstance().getDatabase().getRecord(this.getTable(), item) != null) {
                getAllItems().add(item);
                getFilteredIds().add(item);
            }
        }

        for (iterator = getFilteredIds().iterator(); iterator.hasNext();) {
            item = iterator.next();

            DefaultValueMap itemData = App.Companion.getInstance().getDatabase().getRecord(this.getTable(), item);
            // A record that disappears between the two passes is skipped instead of producing an
            // empty row.
            if (itemData == null) {
                continue;
            }

            // Picked ids start checked, and restored ids stay enabled but cannot be tapped; for
            // example, an id in both lists shows as checked and cannot be changed.
            boolean isPicked  = getPickedItems().contains(item);
            boolean isEnabled = !getRestoredItems().contains(item);

            // Add the option to the list.
            Intrinsics.checkNotNullExpressionValue(item, "id");
            ListItem listItem = new ListItem(item);
            listItem.setItemType(ListItem.ItemType.selection);
            // The row title is the record's name field, which is null if the record has no name.
            String value = (String) ((HashMap) itemData).get("name");
            listItem.setTitle(value);
            listItem.setAction(new SelectAction(this));
            listItem.setChecked(isPicked);
            listItem.setEnabled(true);
            listItem.setClickable(isEnabled);
            addCell(getSectionCount(), listItem);
        }
    }


    @Override
    public void updateTitle() {
        String title = getContext().getString(R.string.CHOOSE_OPTIONS);
        Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(R.string.CHOOSE_OPTIONS)");
        setPickerTitle(title);
    }


    @Override
    public void confirm() {
        ALPopup popup = null;
        ALActivity activity = getActivity();

        if (activity instanceof ALPopup) {
            popup = (ALPopup) activity;
        }

        Intent resultData = new Intent();
        resultData.putExtra("itemsPicked", getPickedItems());
        resultData.putExtra("table", this.getTable());

        // Outside a popup activity the Intent is built but nothing is returned.
        if (popup != null) {
            popup.finishWithResult(resultData);
        }
    }
}
