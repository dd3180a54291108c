/*
 * Builds a one-section menu for a stage plot, keyed by name, with one cell to edit the plot's
 * details and one to open its layout. Each cell's action calls back into editDetails or editLayout
 * through the handler objects. editDetails either opens a fresh editor, in the detail pane on
 * split view or as a pushed screen otherwise, or retargets an editor already in the detail pane.
 * completePicking sets the title from the stored record, or a new-plot label when name is empty,
 * before the base class finishes.
 */
package app.screens;

import android.os.Bundle;
import android.widget.ListView;

import app.base.ImportPickerFragment;

import app.table.ItemEditFragment;
import app.table.SectionData;
import app.table.TableFragment;
import app.table.TableListFragment;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.superclasses.ListItem;

import kotlin.jvm.internal.Intrinsics;

public final class StagePlotFragment2 extends TableFragment {
    /**
     * Stage plot record key. When it is null or empty, the layout cell is hidden and the editor is
     * marked as new.
     */
    private String name;

    @Override
    public void onCreate(Bundle bundle) {
        setUseBackgroundImage(true);
        setShowShortcuts(true);
        super.onCreate(bundle);
    }

    @Override
    public void loadData() {
        ListItem.ItemType itemType;
        boolean z = true;
        // Split view gets plain cells and single view gets navigation cells; both cells use this
        // same type.
        if (App.Companion.getInstance().getMainView().isSplitView()) {
            itemType = ListItem.ItemType.plain;
        } else {
            itemType = ListItem.ItemType.navigation;
        }
        // The layout cell is only usable once the plot has been saved
        boolean z2 = this.name != null && this.name.length() != 0;
        // z2 and z3 make the same test, so the layout cell is enabled and visible together, while
        // the details cell stays enabled through z.
        boolean z3 = this.name != null && this.name.length() != 0;
        addSection(new SectionData(""));
        ListItem listItem = new ListItem("editDetails");
        listItem.setItemType(itemType);
        String string = this.getContext().getString(R.string.EDIT_DETAILS);
        Intrinsics.checkNotNullExpressionValue(string, "this.context.getString(R.string.EDIT_DETAILS)");
        listItem.setTitle(string);
        listItem.setAction(new DetailsClickHandler(this));
        listItem.setEnabled(z);
        addCell(getSectionCount(), listItem);
        ListItem listItem2 = new ListItem("editLayout");
        listItem2.setItemType(itemType);
        String string2 = this.getContext().getString(R.string.EDIT_LAYOUT);
        Intrinsics.checkNotNullExpressionValue(string2, "this.context.getString(R.string.EDIT_LAYOUT)");
        listItem2.setTitle(string2);
        listItem2.setAction(new LayoutClickHandler(this));
        listItem2.setEnabled(z2);
        listItem2.setVisible(z3);
        addCell(getSectionCount(), listItem2);
    }

    public final void editDetails(String cellId) {
        ItemEditFragment fragment;
        Intrinsics.checkNotNullParameter(cellId, "cellId");
        App.Companion companion = App.Companion;
        // A new editor opens unless split view already has a StagePlotEditFragment on top; single
        // view always takes this branch.
        if (!companion.getInstance().getMainView().isSplitView() || !(companion.getInstance().getMainView().getTopFragment() instanceof StagePlotEditFragment)) {
            ItemEditFragment stagePlotEditFragment = new StagePlotEditFragment();
            stagePlotEditFragment.setItemId(this.name);
            // A null or empty name marks the editor as creating a new plot, and name is passed as
            // the id even when null.
            stagePlotEditFragment.setNewItem(this.name == null || this.name.length() == 0);
            ItemEditFragment itemEditFragment = stagePlotEditFragment;
            if (companion.getInstance().getMainView().isSplitView()) {
                companion.getInstance().getMainView().setDetailController(itemEditFragment);
            } else {
                companion.getInstance().showFragment(getActivity(), itemEditFragment, false);
            }
        } else {
            // An editor is already showing in the detail pane: reuse it for this plot
            ImportPickerFragment detailViewController = companion.getInstance().getDetailViewController();
            if (detailViewController instanceof ItemEditFragment) {
                fragment = (ItemEditFragment) detailViewController;
            } else {
                fragment = null;
            }
            ItemEditFragment itemEditFragment2 = fragment;
            // The open editor is retargeted only if resetEditor returns true; otherwise it is left
            // as it is. Retargeting sets the id, resets flags, completes picking and scrolls the
            // list to its first row.
            if (itemEditFragment2 != null && itemEditFragment2.resetEditor()) {
                itemEditFragment2.setItemId(this.name);
                itemEditFragment2.resetFlags();
                itemEditFragment2.completePicking();
                TableListFragment tableAdapter = itemEditFragment2.getTableAdapter();
                if (tableAdapter != null) {
                    ListView listView = tableAdapter.getListView();
                    if (listView != null) {
                        listView.setSelection(0);
                    }
                }
            }
        }
    }

    public final void editLayout(String str) {
        StagePlotEditFragment stagePlotEditFragment;
        App.Companion companion = App.Companion;
        ImportPickerFragment detailViewController = companion.getInstance().getDetailViewController();
        if (detailViewController instanceof StagePlotEditFragment) {
            stagePlotEditFragment = (StagePlotEditFragment) detailViewController;
        } else {
            stagePlotEditFragment = null;
        }
        // Let an open editor with pending edits reset itself before the layout opens
        if (stagePlotEditFragment != null && stagePlotEditFragment.getEdited()) {
            stagePlotEditFragment.resetEditor();
        }
        String plotId = this.name;
        // Only a null name returns here; an empty name goes on to open the layout screen, after
        // any reset above has already run.
        if (plotId == null) {
            return;
        }
        StagePlotFragment stagePlotFragment = new StagePlotFragment();
        stagePlotFragment.setPlotId(plotId);
        // Unlike editDetails, this always pushes the screen, even in split view.
        companion.getInstance().showFragment(getActivity(), stagePlotFragment, false);
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String str) {
        this.name = str;
    }

    @Override
    public void completePicking() {
        String str;
        boolean z = false;
        // Busy is set on every call, even when inactive; the title is refreshed only while active.
        this.setBusy(true);
        if (getActive()) {
            String plotId = this.name;
            if (plotId == null || plotId.length() == 0) {
                z = true;
            }
            if (z) {
                str = this.getContext().getString(R.string.NEW_STAGE_PLOT);
                Intrinsics.checkNotNullExpressionValue(str, "this.context.getString(R.string.NEW_STAGE_PLOT)");
            } else {
                BandDataStore database = App.Companion.getInstance().getDatabase();
                BandDataStore.TableName tableName = BandDataStore.TableName.stagePlots;
                // The title comes from the name field of the stagePlots record keyed by this.name.
                str = database.getRecordField(tableName, this.name, "name");
            }
            setPickerTitle(str);
        }
        // Base completePicking runs after the title is set, and the toolbar is set up last.
        super.completePicking();
        setupToolbar(true, false);
    }
}
