package app.screens;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.base.ImportPickerFragment;
import app.base.InputDialogFragment;
import app.table.ItemEditFragment;
import app.table.Screen;
import app.table.SectionData;
import app.table.TableFragment;
import app.table.TableListFragment;
import app.util.DefaultValueMap;
import app.util.LayoutUtilsKt;
import app.util.TextHelper;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.EditAccess;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.superclasses.ListItem;

import java.util.ArrayList;

/**
 * Menu screen for one set list or smart list: choose a song layout, edit the list, or share it.
 * listName null or empty means no saved list.
 */
public final class LayoutPickerFragment extends Screen {
    private String listName;
    private String secondaryName;
    private boolean smartList;
    private boolean showingMoreLayouts;

    @Override
    public void B0(Bundle bundle) {
        setMenuStyle(true);
        setRetainsState(true);
        super.B0(bundle);
    }

    /**
     * Saves the layout as the current song layout setting and commits it, then opens the list with
     * it. With no listName the setting is saved but no screen opens.
     */
    public final void select(String layout) {
        u0.k_2.f(layout, "layout");
        App.Companion companion = App.Companion;
        ImportPickerFragment detailViewController = companion.getInstance2().getDetailViewController();
        SetListEditor setListEditor;
        if (detailViewController instanceof SetListEditor) {
            setListEditor = (SetListEditor) detailViewController;
        } else {
            setListEditor = null;
        }
        // An open set list editor is closed first so its pending edits are not left behind the
        // setting commit and the new screen.
        if (setListEditor != null && setListEditor.isEditing()) {
            setListEditor.endEditing();
        }
        // The setting key comes from getSongLayoutName(), so the choice is kept per that key, not
        // per list.
        companion.getInstance2().putSetting(companion.getInstance2().getSongLayoutName(), layout);
        companion.getInstance2().commitEdits();
        String str = this.listName;
        if (str == null) {
            return;
        }
        MainScreen mainScreen = new MainScreen();
        mainScreen.setListId(str);
        mainScreen.setSecondaryName(this.secondaryName);
        mainScreen.setSmartList(this.smartList);
        if (this.smartList) {
            mainScreen.setSmartListId(this.listName);
        } else {
            mainScreen.setSetListId(this.listName);
        }
        mainScreen.setLayoutId(layout);
        App.pushScreen$default(companion.getInstance2(), V1(), mainScreen, false, 4, null);
        // The one second delay lets the pushed screen appear before the list collapses under it.
        if (this.showingMoreLayouts) {
            // collapse the full layout list again after a layout was picked from it
            companion.getInstance2().getTimerHandler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    LayoutPickerFragment.collapseLayouts(LayoutPickerFragment.this);
                }
            }, 1000L);
        }
    }

    /**
     * Always passes an empty cellId, because toggleLayouts ignores its argument apart from the
     * null check.
     */
    private static final void collapseLayouts(LayoutPickerFragment this$0) {
        u0.k_2.f(this$0, "this$0");
        this$0.toggleLayouts("");
    }

    /**
     * Flips between the single current-layout row and the full list of valid layouts, then
     * rebuilds the table.
     */
    public final void toggleLayouts(String cellId) {
        u0.k_2.f(cellId, "cellId");
        this.showingMoreLayouts = !this.showingMoreLayouts;
        TableFragment.reloadTable$default(this, true, false, 2, null);
    }

    public final void shareSetList(String cellId) {
        u0.k_2.f(cellId, "cellId");
        String str = this.listName;
        if (str == null) {
            return;
        }
        SetListShareSettings setListShareSettings = new SetListShareSettings();
        setListShareSettings.setRecordId(str);
        setListShareSettings.setSecondaryName(this.secondaryName);
        setListShareSettings.setSmartList(this.smartList);
        App.pushScreen$default(App.Companion.getInstance2(), V1(), setListShareSettings, false, 4, null);
    }

    public final void shareSongs(String cellId) {
        u0.k_2.f(cellId, "cellId");
        String str = this.listName;
        if (str == null) {
            return;
        }
        SetListShareFragment2 setListShareFragment2 = new SetListShareFragment2();
        setListShareFragment2.setRecordId(str);
        setListShareFragment2.setSecondaryName(this.secondaryName);
        setListShareFragment2.setSmartList(this.smartList);
        App.pushScreen$default(App.Companion.getInstance2(), V1(), setListShareFragment2, false, 4, null);
    }

    /**
     * On a split view with a SetListEditor already shown, the list is loaded into that editor
     * instead of a new screen being pushed. A null listName is passed as "".
     */
    public final void editDetails(String cellId) {
        u0.k_2.f(cellId, "cellId");
        App.Companion companion = App.Companion;
        String str = "";
        if (companion.getInstance2().getMainView().isSplitView() && (companion.getInstance2().getMainView().getDetailFragment() instanceof SetListEditor)) {
            SetListEditor detailViewController = (SetListEditor) companion.getInstance2().getDetailViewController();
            String str2 = this.listName;
            if (str2 != null) {
                str = str2;
            }
            loadEditor(str, detailViewController);
        } else if (!this.smartList) {
            SetListEditor setListEditor = new SetListEditor();
            String str3 = this.listName;
            if (str3 != null) {
                str = str3;
            }
            openEditor(str, setListEditor);
        } else {
            ItemEditFragment smartListEditor = new SmartListEditor();
            smartListEditor.setRecordId(this.listName);
            App.pushScreen$default(companion.getInstance2(), V1(), smartListEditor, false, 4, null);
        }
    }

    /**
     * Does nothing without a listName. A split-view SetListEditFragment is reused only if
     * canLoadList() allows it, and it scrolls back to the first row.
     */
    public final void editSongs(String cellId) {
        u0.k_2.f(cellId, "cellId");
        SetListEditFragment setListEditFragment;
        String str = this.listName;
        if (str == null) {
            return;
        }
        App.Companion companion = App.Companion;
        if (companion.getInstance2().getMainView().isSplitView() && (companion.getInstance2().getMainView().getDetailFragment() instanceof SetListEditFragment)) {
            ImportPickerFragment detailViewController = companion.getInstance2().getDetailViewController();
            if (detailViewController instanceof SetListEditFragment) {
                setListEditFragment = (SetListEditFragment) detailViewController;
            } else {
                setListEditFragment = null;
            }
            if (setListEditFragment == null || !setListEditFragment.canLoadList()) {
                return;
            }
            setListEditFragment.setSetListId(str);
            setListEditFragment.updateTitle();
            TableListFragment listFragment = setListEditFragment.getListFragment();
            if (listFragment != null) {
                ListView listView = listFragment.getListView();
                if (listView != null) {
                    listView.setSelection(0);
                }
            }
        } else {
            ImportPickerFragment detailViewController2 = companion.getInstance2().getDetailViewController();
            SetListEditor setListEditor = null;
            if (detailViewController2 instanceof SetListEditor) {
                setListEditor = (SetListEditor) detailViewController2;
            }
            // Ends editing in a detail SetListEditor before it is replaced, as select() does.
            if (setListEditor != null && setListEditor.isEditing()) {
                setListEditor.endEditing();
            }
            SetListEditFragment setListEditFragment2 = new SetListEditFragment();
            setListEditFragment2.setSetListId(str);
            if (companion.getInstance2().getMainView().isSplitView()) {
                companion.getInstance2().getMainView().showDetailFragment(setListEditFragment2);
            } else {
                App.pushScreen$default(companion.getInstance2(), V1(), setListEditFragment2, false, 4, null);
            }
        }
    }

    /**
     * Builds three sections: layouts, edit actions if the user has access, and sharing.
     */
    @Override
    public void buildMenu() {
        App.Companion companion = App.Companion;
        ListItem.ItemType itemType;
        if (companion.getInstance2().getMainView().isSplitView()) {
            itemType = ListItem.ItemType.plain;
        } else {
            itemType = ListItem.ItemType.navigation;
        }
        CharSequence charSequence = this.listName;
        // Gates only the Edit Songs row; a new list can still be described but has no songs to
        // edit.
        boolean hasListName = !(charSequence == null || charSequence.length() == 0);
        boolean z;
        String str = this.listName;
        // z is true when the list exists and, for a set list, its "songs" field is not empty.
        // Smart lists skip the songs check. z enables layout and share rows.
        if (!(str == null || str.length() == 0) && (this.smartList || !u0.k_2.b(companion.getInstance2().getDatabase().getRecordField(BandDataStore.TableName.setLists, this.listName, "songs"), ""))) {
            z = true;
        } else {
            z = false;
        }
        BandDataStore.TableName tableName;
        if (this.smartList) {
            tableName = BandDataStore.TableName.smartLists;
        } else {
            tableName = BandDataStore.TableName.setLists;
        }
        String recordField = companion.getInstance2().getDatabase().getRecordField(tableName, this.listName, "addedUser");
        TextHelper.Helpers helpers = TextHelper.helpers;
        String str2 = this.listName;
        int i4;
        // i4 is 1 for a new list, for editAccess "all", or for "addedOnly" when the selected user
        // added the record; otherwise 0 and the edit section is left out.
        if (!(str2 == null || str2.length() == 0) && helpers.parseLeadingInt(companion.getInstance2().getSetting("editAccess")) != EditAccess.all.ordinal() && (helpers.parseLeadingInt(companion.getInstance2().getSetting("editAccess")) != EditAccess.addedOnly.ordinal() || !u0.k_2.b(recordField, companion.getInstance2().getSelectedUser()))) {
            i4 = 0;
        } else {
            i4 = 1;
        }
        LayoutUtilsKt.ViewUtils viewUtils = LayoutUtilsKt.utils;
        Rect windowRect = viewUtils.getWindowRect(V1());
        int floatPxToDp = viewUtils.floatPxToDp(O(), windowRect.width());
        int floatPxToDp2 = viewUtils.floatPxToDp(O(), windowRect.height());
        // i8 is 1 for landscape or square. For example 800x600 dp gives 1 and 600x800 dp gives 0.
        int i8 = (floatPxToDp >= floatPxToDp2 ? 1 : 0);
        String setting = companion.getInstance2().getSetting(companion.getInstance2().getSongLayoutName());
        BandDataStore database = companion.getInstance2().getDatabase();
        BandDataStore.TableName tableName2 = BandDataStore.TableName.layouts;
        // A stored layout id with no record is treated as having no current layout.
        if (database.getRecord(tableName2, setting) == null) {
            setting = "";
        }
        // a fixed-size layout only counts as current when it matches the screen size
        if (!helpers.isTruthy(companion.getInstance2().getDatabase().getRecordField(tableName2, setting, "scalable"))) {
            int width = helpers.parseLeadingInt(companion.getInstance2().getDatabase().getRecordField(tableName2, setting, "width"));
            int height = helpers.parseLeadingInt(companion.getInstance2().getDatabase().getRecordField(tableName2, setting, "height"));
            if (width != floatPxToDp || height != floatPxToDp2) {
                setting = "";
            }
        }
        // With no usable current layout the full list is forced open, and the toggle row below is
        // left out so it cannot be collapsed.
        if (u0.k_2.b(setting, "")) {
            this.showingMoreLayouts = true;
        }
        // layout that gets a help tip once the list is shown
        final u0.v_2 recommendedLayout = new u0.v_2<>();
        addSection(new SectionData(""));
        if (!this.showingMoreLayouts) {
            ListItem listItem2 = new ListItem(setting);
            listItem2.setItemType(ListItem.ItemType.navigation);
            String string3 = O().getString(R.string.BUTTON_VIEW);
            u0.k_2.e(string3, "this.context.getString(R.string.BUTTON_VIEW)");
            listItem2.setText(string3);
            listItem2.setDetailText(companion.getInstance2().getDatabase().getRecordField(tableName2, setting, "name"));
            listItem2.setOnSelect(new SelectLayoutRef(this));
            listItem2.setEnabled(z);
            listItem2.setSelectable(z);
            addItem(currentSection(), listItem2);
        }
        setAllLayouts(companion.getInstance2().getDatabase().getSortedIds(tableName2, "sortOrder", m0.l_2.c(new String[]{companion.getInstance2().getSelectedProject()}), m0.l_2.c(new String[]{companion.getInstance2().getSelectedUser()}), false, false));
        setValidLayouts(new ArrayList<>());
        // A valid layout is active and either scalable with the same orientation as the window, or
        // fixed with exactly the window's dp width and height.
        for (String next : getAllLayouts()) {
            DefaultValueMap record = App.Companion.getInstance2().getDatabase().getRecord(BandDataStore.TableName.layouts, next);
            if (record == null) {
                continue;
            }
            TextHelper.Helpers helpers2 = TextHelper.helpers;
            if (!helpers2.isTruthy(record.get("active"))) {
                continue;
            }
            int parseLeadingInt2 = helpers2.parseLeadingInt(record.get("width"));
            int parseLeadingInt3 = helpers2.parseLeadingInt(record.get("height"));
            int i9 = (parseLeadingInt2 >= parseLeadingInt3 ? 1 : 0);
            if (helpers2.isTruthy(record.get("scalable"))) {
                if (i9 != i8) {
                    continue;
                }
            } else if (parseLeadingInt2 != floatPxToDp || parseLeadingInt3 != floatPxToDp2) {
                continue;
            }
            getValidLayouts().add(next);
        }
        if (this.showingMoreLayouts) {
            for (String layoutId : getValidLayouts()) {
                DefaultValueMap record2 = App.Companion.getInstance2().getDatabase().getRecord(BandDataStore.TableName.layouts, layoutId);
                if (record2 == null) {
                    continue;
                }
                String str3 = record2.get("name");
                // The tip target is only set while l0() is true and a layout's name equals the
                // LAYOUT_MORE_BUTTONS string. If several match, the last one wins.
                if (l0() && u0.k_2.b(str3, O().getString(R.string.LAYOUT_MORE_BUTTONS))) {
                    recommendedLayout.a = layoutId;
                }
                // Marks the current layout with a leading bullet.
                if (u0.k_2.b(layoutId, setting)) {
                    str3 = u0.k_2.n("• ", str3);
                }
                u0.k_2.e(layoutId, "layout");
                ListItem listItem3 = new ListItem(layoutId);
                listItem3.setItemType(ListItem.ItemType.navigation);
                listItem3.setText(str3);
                listItem3.setOnSelect(new SelectRecommendedRef(this));
                listItem3.setEnabled(z);
                listItem3.setSelectable(z);
                addItem(currentSection(), listItem3);
            }
        }
        if (!u0.k_2.b(setting, "")) {
            ListItem listItem4 = new ListItem("toggleLayouts");
            listItem4.setItemType(ListItem.ItemType.plain);
            String string;
            String checkMessage;
            if (this.showingMoreLayouts) {
                string = O().getString(R.string.FEWER_LAYOUT_OPTIONS);
                checkMessage = "this.context.getString(R…ing.FEWER_LAYOUT_OPTIONS)";
            } else {
                string = O().getString(R.string.MORE_LAYOUT_OPTIONS);
                checkMessage = "this.context.getString(R…ring.MORE_LAYOUT_OPTIONS)";
            }
            u0.k_2.e(string, checkMessage);
            listItem4.setText(string);
            listItem4.setTextColorId(2131100114);
            listItem4.setSelectedIndex(App.Companion.getInstance2().getSelectedIndex());
            listItem4.setOnSelect(new ToggleLayoutsRef(this));
            listItem4.setEnabled(z);
            listItem4.setSelectable(z);
            listItem4.setCentered(true);
            addItem(currentSection(), listItem4);
        }
        if (i4 != 0) {
            addSection(new SectionData(""));
            if (!this.smartList) {
                ListItem listItem5 = new ListItem("editDetails");
                listItem5.setItemType(itemType);
                String string4 = O().getString(R.string.EDIT_DETAILS);
                u0.k_2.e(string4, "this.context.getString(R.string.EDIT_DETAILS)");
                listItem5.setText(string4);
                listItem5.setOnSelect(new EditDetailsRef(this));
                listItem5.setEnabled(true);
                addItem(currentSection(), listItem5);
                ListItem listItem6 = new ListItem("editLayout");
                listItem6.setItemType(itemType);
                String string5 = O().getString(R.string.EDIT_SONGS);
                u0.k_2.e(string5, "this.context.getString(R.string.EDIT_SONGS)");
                listItem6.setText(string5);
                listItem6.setOnSelect(new EditSongsRef(this));
                listItem6.setEnabled(hasListName);
                listItem6.setSelectable(hasListName);
                addItem(currentSection(), listItem6);
            } else {
                ListItem listItem7 = new ListItem("editDetails");
                listItem7.setItemType(itemType);
                String string6 = O().getString(R.string.EDIT);
                u0.k_2.e(string6, "this.context.getString(R.string.EDIT)");
                listItem7.setText(string6);
                listItem7.setOnSelect(new EditButtonRef(this));
                listItem7.setEnabled(true);
                addItem(currentSection(), listItem7);
            }
        }
        addSection(new SectionData(""));
        ListItem listItem8 = new ListItem("shareSetList");
        ListItem.ItemType itemType3 = ListItem.ItemType.navigation;
        listItem8.setItemType(itemType3);
        String string7 = O().getString(R.string.SHARE_SET_LIST);
        u0.k_2.e(string7, "this.context.getString(R.string.SHARE_SET_LIST)");
        listItem8.setText(string7);
        listItem8.setOnSelect(new ShareSetListRef(this));
        listItem8.setEnabled(z);
        listItem8.setSelectable(z);
        addItem(currentSection(), listItem8);
        if (Build.VERSION.SDK_INT >= 19) {
            ListItem listItem9 = new ListItem("shareSongs");
            listItem9.setItemType(itemType3);
            String string8 = O().getString(R.string.SHARE_SONGS);
            u0.k_2.e(string8, "this.context.getString(R.string.SHARE_SONGS)");
            listItem9.setText(string8);
            listItem9.setOnSelect(new ShareSongsRef(this));
            listItem9.setEnabled(z);
            listItem9.setSelectable(z);
            addItem(currentSection(), listItem9);
        }
        // The tip is delayed one second so the row view exists when findItemView looks it up.
        if (this.showingMoreLayouts && recommendedLayout.a != null && z) {
            App.Companion.getInstance2().postDelayedOnMain(V1(), new Runnable() {
                @Override
                public final void run() {
                    LayoutPickerFragment.showSelectLayoutTip(LayoutPickerFragment.this, recommendedLayout);
                }
            }, 1000);
        }
    }

    /**
     * Shows no tip if the row view is not found, for example when the table has changed since
     * then.
     */
    private static final void showSelectLayoutTip(LayoutPickerFragment this$0, u0.v_2 recommendedLayout) {
        u0.k_2.f(this$0, "this$0");
        u0.k_2.f(recommendedLayout, "$recommendedLayout");
        View view = this$0.findItemView((String) recommendedLayout.a);
        if (view != null) {
            App.Companion.getInstance2().showHelpTip("selectLayout", view);
        }
    }

    public final String getListName() {
        return this.listName;
    }

    public final void setListName(String str) {
        this.listName = str;
    }

    public final void setSecondaryName(String str) {
        this.secondaryName = str;
    }

    public final void setSmartList(boolean z) {
        this.smartList = z;
    }

    /**
     * Result of the empty-layout dialog: button code 1 creates the default layouts, and any other
     * code closes the dialog with no action.
     */
    @Override
    public void w0(int i, int i2, Intent resultData) {
        u0.k_2.f(resultData, "resultData");
        if (i == LayoutUtilsKt.utils.toUnsignedShort(R.id.emptyList)) {
            if (i2 == 1) {
                App.Companion.getInstance2().createDefaultLayouts();
                return;
            }
            return;
        }
        super.w0(i, i2, resultData);
    }

    /**
     * The table is reloaded before the empty check, because buildMenu fills validLayouts during
     * the reload.
     */
    @Override
    public void updateTitle() {
        TableFragment.reloadTable$default(this, true, false, 2, null);
        if (W1()) {
            if (this.smartList) {
                CharSequence charSequence = this.listName;
                String string;
                if (!(charSequence == null || charSequence.length() == 0)) {
                    string = App.Companion.getInstance2().getDatabase().getRecordField(BandDataStore.TableName.smartLists, this.listName, "name");
                } else {
                    string = O().getString(R.string.NEW_SMART_LIST);
                    u0.k_2.e(string, "this.context.getString(R.string.NEW_SMART_LIST)");
                }
                setScreenTitle(string);
            } else {
                CharSequence charSequence = this.listName;
                String string;
                if (!(charSequence == null || charSequence.length() == 0)) {
                    string = App.Companion.getInstance2().getDatabase().getRecordField(BandDataStore.TableName.setLists, this.listName, "name");
                } else {
                    string = O().getString(R.string.NEW_SET_LIST);
                    u0.k_2.e(string, "this.context.getString(R.string.NEW_SET_LIST)");
                }
                setScreenTitle(string);
            }
        }
        // Shown after every title update while no layout fits this window, not only once.
        if (getValidLayouts().size() == 0) {
            showEmptyLayoutError();
        }
        super.updateTitle();
    }

    /**
     * The request code ties the dialog result back to w0, so both must use the same
     * toUnsignedShort(R.id.emptyList) value.
     */
    public final void showEmptyLayoutError() {
        InputDialogFragment inputDialogFragment = new InputDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", "");
        bundle.putString("message", O().getString(R.string.ERROR_LAYOUT_EMPTY_LIST));
        bundle.putString("button1Text", O().getString(R.string.BUTTON_OK));
        bundle.putString("button2Text", O().getString(R.string.BUTTON_CANCEL));
        inputDialogFragment.C1(bundle);
        inputDialogFragment.K1(this, LayoutUtilsKt.utils.toUnsignedShort(R.id.emptyList));
        inputDialogFragment.Y1(T(), "emptyList");
    }
}
