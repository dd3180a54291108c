/*
 * Shows a short menu for one layout: a details entry plus four entries that open the layout's
 * screen on a chosen panel. The layoutName field drives the choices. When it is null, the four
 * panel entries are disabled, the details editor opens as a new item and the toolbar title falls
 * back to a new-layout string. The details action goes to the split view's detail pane or to a
 * separately shown fragment, depending on split mode. editLayout stores the chosen layout as a
 * setting and commits it before showing the screen.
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
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.superclasses.ListItem;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

public final class LayoutEditFragment extends TableFragment {
    /**
     * Used as a record id, not a display name: completePicking looks the displayed name up in the
     * layouts table by it, and null stands for a layout without a record.
     */
    private String layoutName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setUseBackgroundImage(true);
        setShowShortcuts(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void loadData() {
        boolean isPopout;
        ListItem.ItemType cellType;
        boolean isShown;
        boolean isEditable;

        // Split view uses plain cells and single-pane view uses navigation cells; nothing else in
        // the menu depends on it.
        isPopout = App.Companion.getInstance().getMainView().isSplitView();
        cellType = (isPopout ? ListItem.ItemType.plain : ListItem.ItemType.navigation);
        // Both flags come down to layoutName being non-null, so the panel entries are enabled and
        // deletable only for a layout that has an id.
        isShown = (this.layoutName != null);
        isEditable = (isShown && this.layoutName != null);

        addSection(new SectionData(""));
        ListItem listItem = new ListItem("details");
        listItem.setItemType(cellType);
        String context = getContext().getString(com.lanritor.bandhelper.R.string.EDIT_DETAILS);
        Intrinsics.checkNotNullExpressionValue(context, "this.context.getString(R.string.EDIT_DETAILS)");
        listItem.setTitle(context);
        listItem.setAction(cellId -> {
            editDetails(cellId);
            return Unit.INSTANCE;
        });
        listItem.setEnabled(true);
        addCell(getSectionCount(), listItem);

        // An empty spacer section separates the details entry from the four panel entries, which
        // all go into this section.
        addSection(new SectionData("spacer"));

        ListItem listItem2 = new ListItem("songList");
        listItem2.setItemType(cellType);
        String context2 = getContext().getString(com.lanritor.bandhelper.R.string.EDIT_SONG_LIST);
        Intrinsics.checkNotNullExpressionValue(context2, "this.context.getString(R.string.EDIT_SONG_LIST)");
        listItem2.setTitle(context2);
        // The four panel entries share editLayout. Their cell ids (songList, buttonsAndFields,
        // documentViewer, backgrounds) are looked up there as PanelType constant names, so
        // renaming one means renaming the constant too.
        listItem2.setAction(cellId -> {
            editLayout(cellId);
            return Unit.INSTANCE;
        });
        listItem2.setEnabled(isShown);
        listItem2.setDeletable(isEditable);
        addCell(getSectionCount(), listItem2);

        ListItem listItem3 = new ListItem("buttonsAndFields");
        listItem3.setItemType(cellType);
        String context3 = getContext().getString(com.lanritor.bandhelper.R.string.EDIT_BUTTONS_AND_FIELDS);
        Intrinsics.checkNotNullExpressionValue(context3, "this.context.getString(R….EDIT_BUTTONS_AND_FIELDS)");
        listItem3.setTitle(context3);
        listItem3.setAction(cellId -> {
            editLayout(cellId);
            return Unit.INSTANCE;
        });
        listItem3.setEnabled(isShown);
        listItem3.setDeletable(isEditable);
        addCell(getSectionCount(), listItem3);

        ListItem listItem4 = new ListItem("documentViewer");
        listItem4.setItemType(cellType);
        String context4 = getContext().getString(com.lanritor.bandhelper.R.string.EDIT_DOCUMENT_VIEWER);
        Intrinsics.checkNotNullExpressionValue(context4, "this.context.getString(R…ing.EDIT_DOCUMENT_VIEWER)");
        listItem4.setTitle(context4);
        listItem4.setAction(cellId -> {
            editLayout(cellId);
            return Unit.INSTANCE;
        });
        listItem4.setEnabled(isShown);
        listItem4.setDeletable(isEditable);
        addCell(getSectionCount(), listItem4);

        ListItem listItem5 = new ListItem("backgrounds");
        listItem5.setItemType(cellType);
        String context5 = getContext().getString(com.lanritor.bandhelper.R.string.EDIT_BACKGROUNDS);
        Intrinsics.checkNotNullExpressionValue(context5, "this.context.getString(R.string.EDIT_BACKGROUNDS)");
        listItem5.setTitle(context5);
        listItem5.setAction(cellId -> {
            editLayout(cellId);
            return Unit.INSTANCE;
        });
        listItem5.setEnabled(isShown);
        listItem5.setDeletable(isEditable);
        addCell(getSectionCount(), listItem5);
    }

    /**
     * Opens the details editor. A new LayoutEditor is created unless split view already shows one
     * in its detail pane; in that case the existing editor is pointed at this layout instead.
     */
    public final void editDetails(String cellId) {
        ImportPickerFragment detailVC;
        ItemEditFragment itemEditFragment;
        ItemEditFragment editFragment;
        ListView listView;
        Intrinsics.checkNotNullParameter(cellId, "cellId");
        App instances = App.Companion.getInstance();
        // The new-editor path runs outside split view or when the detail pane holds something
        // else. A null layoutName marks the editor as a new item.
        if (!instances.getMainView().isSplitView() || !(instances.getMainView().getDetailController() instanceof LayoutEditor)) {
            editFragment = new LayoutEditor();
            editFragment.setItemId(this.layoutName);
            editFragment.setNewItem(this.layoutName == null);
            if (instances.getMainView().isSplitView()) {
                instances.getMainView().setDetailController(editFragment);
                return;
            } else {
                instances.showFragment(getActivity(), editFragment, false);
                return;
            }
        }
        // reuse the layout editor already shown in the detail pane
        detailVC = instances.getDetailViewController();
        // The reuse path gives up if the pane holds no ItemEditFragment or if its resetEditor
        // returns false, leaving the pane as it was.
        if (detailVC instanceof ItemEditFragment) {
            itemEditFragment = (ItemEditFragment) detailVC;
        } else {
            itemEditFragment = null;
        }
        if (itemEditFragment == null) {
            return;
        }
        if (!itemEditFragment.resetEditor()) {
            return;
        }
        // The reused editor gets this layout's id and has its flags cleared, then completePicking
        // refreshes it. Finally its list is scrolled back to the first row.
        itemEditFragment.setItemId(this.layoutName);
        itemEditFragment.resetFlags();
        itemEditFragment.completePicking();
        TableListFragment tableListFragment = itemEditFragment.getTableAdapter();
        // A missing adapter or list view skips only the scroll.
        if (tableListFragment == null || (listView = tableListFragment.getListView()) == null) {
            return;
        }
        listView.setSelection(0);
    }

    /**
     * Opens the layout screen on the panel named by the cell id. Pending edits in a detail-pane
     * LayoutEditor are applied first, so a null layoutName stops only after that save.
     */
    public final void editLayout(String cellId) {
        ImportPickerFragment detailVC;
        LayoutEditor detailVC2;
        String layoutName2;
        App instances = App.Companion.getInstance();
        detailVC = instances.getDetailViewController();
        if ((detailVC instanceof LayoutEditor ? (LayoutEditor)detailVC : null) != null) {
            detailVC2 = (LayoutEditor) detailVC;
            if (detailVC2.getSaveNeeded() == true) {
                detailVC2.resetEditor();
            }
        }
        if ((layoutName2 = this.layoutName) == null) {
            return;
        } else {
            // The layout id is stored under the song-layout setting key and committed before the
            // screen is shown.
            instances.putSetting(instances.getSongLayoutName(), layoutName2);
            instances.commitEdits();
            MainScreen songScreen = new MainScreen();
            songScreen.setLayoutName(layoutName2);
            // cellId must match a PanelType constant name. A null cellId maps to the constant
            // named none, and any other unknown id makes valueOf throw IllegalArgumentException.
            songScreen.setInitialPanel(PanelType.valueOf(cellId != null ? cellId : "none"));
            instances.showFragment(getActivity(), songScreen, false);
        }
    }

    public final String getLayoutName() {
        return this.layoutName;
    }

    public final void setLayoutName(String layoutName) {
        this.layoutName = layoutName;
    }

    @Override
    public void completePicking() {
        String title;
        this.setupToolbar(true, false);
        if (getActive()) {
            if (this.layoutName != null) {
                title = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.layouts, this.layoutName, "name");
            } else {
                title = getContext().getString(com.lanritor.bandhelper.R.string.NEW_LAYOUT);
                Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(R.string.NEW_LAYOUT)");
            }
            setPickerTitle(title);
        }
        super.completePicking();
    }
}
