/*
 * Shows the options for one set list or smart list: open it with a song layout, edit it, or share
 * it. loadData rebuilds the grouped table, choosing between one View row for the current layout
 * and a row for every layout that fits the window. Each row gets a function object that calls
 * select, toggleLayouts, editDetails, editSongs, shareSetList or shareSongs with the row id.
 * showingMoreLayouts is shared state: toggleLayouts flips it, loadData may force it on, and select
 * schedules a flip back. updateTitle reloads the table and, when no layout fits, opens a dialog
 * whose result reaches onActivityResult.
 */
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
import app.util.ViewUtils;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.EditAccess;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.superclasses.ListItem;

import java.util.ArrayList;

public final class LayoutPickerFragment extends Screen {
    /**
     * Record id of the list in the setLists or smartLists table. Null or empty stands for a list
     * that has no record yet, which disables the view, share and edit-songs rows.
     */
    private String listName;
    /**
     * Passed on as the secondary name to MainScreen and as the event id to both share screens.
     */
    private String secondaryName;
    /**
     * Chooses the smartLists table over setLists and switches the edit section and editors to
     * their smart-list forms.
     */
    private boolean smartList;
    /**
     * True shows every valid layout as its own row instead of a single View row. loadData forces
     * it true when no current layout applies.
     */
    private boolean showingMoreLayouts;
    /** Every layout of the selected project and user, and those of them that fit this window. */
    private ArrayList<String> allLayouts = new ArrayList<>();
    /**
     * Rebuilt on every loadData. updateTitle reads its size right after the reload to decide
     * whether to show the empty-layout dialog.
     */
    private ArrayList<String> validLayouts = new ArrayList<>();

    @Override
    public void onCreate(Bundle bundle) {
        setGrouped(true);
        // Keeps this fragment instance across configuration changes such as rotation, so the list
        // fields and showingMoreLayouts survive.
        setRetainInstance(true);
        super.onCreate(bundle);
    }

    /**
     * Stores the chosen layout id in the setting named by getSongLayoutName and commits it. Then,
     * when a list is set, it pushes a MainScreen for that list using the chosen layout.
     */
    public final void select(String layout) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(layout, "layout");
        App.Companion companion = App.Companion;
        ImportPickerFragment detailViewController = companion.getInstance().getDetailViewController();
        SetListEditor setListEditor;
        if (detailViewController instanceof SetListEditor) {
            setListEditor = (SetListEditor) detailViewController;
        } else {
            setListEditor = null;
        }
        if (setListEditor != null && setListEditor.getSaveNeeded()) {
            setListEditor.resetEditor();
        }
        // The setting is saved and committed before the listName check, so a pick made without a
        // list still changes the stored layout.
        companion.getInstance().putSetting(companion.getInstance().getSongLayoutName(), layout);
        companion.getInstance().commitEdits();
        String str = this.listName;
        if (str == null) {
            return;
        }
        MainScreen mainScreen = new MainScreen();
        mainScreen.setListId(str);
        mainScreen.setSecondaryName(this.secondaryName);
        mainScreen.setSmartList(this.smartList);
        // The same id is also stored as the smart-list id or the set-list id, depending on
        // smartList.
        if (this.smartList) {
            mainScreen.setSmartListId(this.listName);
        } else {
            mainScreen.setSetListId(this.listName);
        }
        mainScreen.setLayoutId(layout);
        companion.getInstance().showFragment(getActivity(), mainScreen, false);
        // The flip runs 1000 ms later on the timer handler, after MainScreen has already been
        // shown.
        if (this.showingMoreLayouts) {
            // collapse the full layout list again after a layout was picked from it
            companion.getInstance().getTimerHandler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    LayoutPickerFragment.collapseLayouts(LayoutPickerFragment.this);
                }
            }, 1000L);
        }
    }

    /**
     * Passes an empty cell id because toggleLayouts uses the id only for its null check. The call
     * flips the flag rather than clearing it.
     */
    private static final void collapseLayouts(LayoutPickerFragment this$0) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.toggleLayouts("");
    }

    /**
     * Inverts showingMoreLayouts and rebuilds the table, so loadData switches between the single
     * View row and the full layout list.
     */
    public final void toggleLayouts(String cellId) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(cellId, "cellId");
        this.showingMoreLayouts = !this.showingMoreLayouts;
        this.reloadTable(true, false);
    }

    /**
     * Does nothing without a list. Otherwise it opens SetListShareSettings for the list, with
     * secondaryName as the event id and the smart-list flag.
     */
    public final void shareSetList(String cellId) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(cellId, "cellId");
        String str = this.listName;
        if (str == null) {
            return;
        }
        SetListShareSettings setListShareSettings = new SetListShareSettings();
        setListShareSettings.setItemId(str);
        setListShareSettings.setEventId(this.secondaryName);
        setListShareSettings.setSmartList(this.smartList);
        App.Companion.getInstance().showFragment(getActivity(), setListShareSettings, false);
    }

    /**
     * Same guard and arguments as shareSetList, but opens SetListShareFragment2.
     */
    public final void shareSongs(String cellId) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(cellId, "cellId");
        String str = this.listName;
        if (str == null) {
            return;
        }
        SetListShareFragment2 setListShareFragment2 = new SetListShareFragment2();
        setListShareFragment2.setItemId(str);
        setListShareFragment2.setEventId(this.secondaryName);
        setListShareFragment2.setSmartList(this.smartList);
        App.Companion.getInstance().showFragment(getActivity(), setListShareFragment2, false);
    }

    /**
     * On a split view with a SetListEditor already shown, a set list is loaded into that editor
     * instead of a new screen being pushed. A null listName is passed as "".
     */
    public final void editDetails(String cellId) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(cellId, "cellId");
        App.Companion companion = App.Companion;
        String str = "";
        // The open editor is reused only for set lists, only in split view, and only when the
        // detail controller is already a SetListEditor.
        if (!this.smartList && companion.getInstance().getMainView().isSplitView() && (companion.getInstance().getMainView().getDetailController() instanceof SetListEditor)) {
            SetListEditor detailViewController = (SetListEditor) companion.getInstance().getDetailViewController();
            String listId = this.listName;
            if (listId != null) {
                str = listId;
            }
            reuseEditor(str, detailViewController);
        } else if (!this.smartList) {
            SetListEditor setListEditor = new SetListEditor();
            String listId = this.listName;
            if (listId != null) {
                str = listId;
            }
            openEditor(str, setListEditor);
        } else {
            // Smart lists always get a fresh SmartListEditor, marked as a new item when listName
            // is null or empty.
            ItemEditFragment smartListEditor = new SmartListEditor();
            smartListEditor.setItemId(this.listName != null ? this.listName : "");
            smartListEditor.setNewItem(this.listName == null || this.listName.isEmpty());
            companion.getInstance().showFragment(getActivity(), smartListEditor, false);
        }
    }

    /**
     * Needs a list id; with none it returns before touching any editor.
     */
    public final void editSongs(String cellId) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(cellId, "cellId");
        SetListEditFragment setListEditFragment;
        String str = this.listName;
        if (str == null) {
            return;
        }
        App.Companion companion = App.Companion;
        // In split view with a SetListEditFragment already in the detail pane, that fragment is
        // reused instead of a new one being created.
        if (companion.getInstance().getMainView().isSplitView() && (companion.getInstance().getMainView().getDetailController() instanceof SetListEditFragment)) {
            ImportPickerFragment detailViewController = companion.getInstance().getDetailViewController();
            if (detailViewController instanceof SetListEditFragment) {
                setListEditFragment = (SetListEditFragment) detailViewController;
            } else {
                setListEditFragment = null;
            }
            // When resetEditor returns false, the fragment keeps its current list and nothing else
            // happens.
            if (setListEditFragment == null || !setListEditFragment.resetEditor()) {
                return;
            }
            // After the new list is loaded, the title is refreshed and the list scrolls back to
            // its first row.
            setListEditFragment.setSetList(str);
            setListEditFragment.updateTitle();
            TableListFragment listFragment = setListEditFragment.getTableAdapter();
            if (listFragment != null) {
                ListView listView = listFragment.getListView();
                if (listView != null) {
                    listView.setSelection(0);
                }
            }
        } else {
            ImportPickerFragment detailViewController2 = companion.getInstance().getDetailViewController();
            SetListEditor setListEditor = null;
            if (detailViewController2 instanceof SetListEditor) {
                setListEditor = (SetListEditor) detailViewController2;
            }
            // A SetListEditor in the detail pane that still needs a save is reset before it is
            // replaced.
            if (setListEditor != null && setListEditor.getSaveNeeded()) {
                setListEditor.resetEditor();
            }
            SetListEditFragment setListEditFragment2 = new SetListEditFragment();
            setListEditFragment2.setSetList(str);
            // In split view the new fragment goes into the detail pane; otherwise it is pushed as
            // a full screen.
            if (companion.getInstance().getMainView().isSplitView()) {
                companion.getInstance().getMainView().setDetailController(setListEditFragment2);
            } else {
                companion.getInstance().showFragment(getActivity(), setListEditFragment2, false);
            }
        }
    }

    @Override
    public void loadData() {
        App.Companion companion = App.Companion;
        ListItem.ItemType itemType;
        // Edit rows use the plain type in split view and the navigation type otherwise. The other
        // rows set their own type.
        if (companion.getInstance().getMainView().isSplitView()) {
            itemType = ListItem.ItemType.plain;
        } else {
            itemType = ListItem.ItemType.navigation;
        }
        CharSequence charSequence = this.listName;
        // True only for a non-empty listName; it gates the edit-songs row.
        boolean hasListName = !(charSequence == null || charSequence.length() == 0);
        boolean z;
        String str = this.listName;
        // z is true when listName is non-empty and the list is either a smart list or a set list
        // whose songs field is not "". For example, a set list with an empty songs field gives
        // false, which disables the view, layout, toggle and share rows.
        if (!(str == null || str.length() == 0) && (this.smartList || !kotlin.jvm.internal.Intrinsics.areEqual(companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.setLists, this.listName, "songs"), ""))) {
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
        // addedUser is read from the table that matches smartList, then compared with the selected
        // user in the canEdit check.
        String recordField = companion.getInstance().getDatabase().getRecordField(tableName, this.listName, "addedUser");
        TextHelper.Helpers helpers = TextHelper.Helpers;
        String listId = this.listName;
        int canEdit;
        // canEdit is 1 for a new list, for editAccess "all", or for "addedOnly" when the selected user
        // added the record; otherwise 0 and the edit section is left out.
        if (!(listId == null || listId.length() == 0) && helpers.parseLeadingInt(companion.getInstance().getSetting("editAccess")) != EditAccess.all.ordinal() && (helpers.parseLeadingInt(companion.getInstance().getSetting("editAccess")) != EditAccess.addedOnly.ordinal() || !kotlin.jvm.internal.Intrinsics.areEqual(recordField, companion.getInstance().getSelectedUser()))) {
            canEdit = 0;
        } else {
            canEdit = 1;
        }
        ViewUtils.Companion viewUtils = LayoutUtilsKt.utils;
        // The window's width and height are converted to dp, so they can be compared directly with
        // the width and height fields of layout records.
        Rect windowRect = viewUtils.getWindowRect(requireActivity());
        int floatPxToDp = viewUtils.floatPxToDp(getContext(), windowRect.width());
        int floatPxToDp2 = viewUtils.floatPxToDp(getContext(), windowRect.height());
        // windowLandscape is 1 for landscape or square. For example 800x600 dp gives 1 and 600x800 dp gives 0.
        int windowLandscape = (floatPxToDp >= floatPxToDp2 ? 1 : 0);
        // The current layout id comes from the setting named by getSongLayoutName. An id with no
        // layout record is cleared to "".
        String setting = companion.getInstance().getSetting(companion.getInstance().getSongLayoutName());
        BandDataStore database = companion.getInstance().getDatabase();
        BandDataStore.TableName tableName2 = BandDataStore.TableName.layouts;
        if (database.getRecord(tableName2, setting) == null) {
            setting = "";
        }
        // a fixed-size layout only counts as current when it matches the screen size
        if (!helpers.isTruthy(companion.getInstance().getDatabase().getRecordField(tableName2, setting, "scalable"))) {
            int width = helpers.parseLeadingInt(companion.getInstance().getDatabase().getRecordField(tableName2, setting, "width"));
            int height = helpers.parseLeadingInt(companion.getInstance().getDatabase().getRecordField(tableName2, setting, "height"));
            if (width != floatPxToDp || height != floatPxToDp2) {
                setting = "";
            }
        }
        // With no usable current layout, the expanded list is forced. Because the toggle row is
        // added only for a non-empty setting, it then cannot be collapsed.
        if (kotlin.jvm.internal.Intrinsics.areEqual(setting, "")) {
            this.showingMoreLayouts = true;
        }
        // layout that gets a help tip once the list is shown
        final kotlin.jvm.internal.Ref.ObjectRef recommendedLayout = new kotlin.jvm.internal.Ref.ObjectRef<>();
        addSection(new SectionData(""));
        // In collapsed mode there is a single View row whose id is the current layout id and whose
        // detail text is that layout's name.
        if (!this.showingMoreLayouts) {
            ListItem listItem2 = new ListItem(setting);
            listItem2.setItemType(ListItem.ItemType.navigation);
            String string3 = getContext().getString(R.string.BUTTON_VIEW);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(string3, "this.context.getString(R.string.BUTTON_VIEW)");
            listItem2.setText(string3);
            listItem2.setDetailText(companion.getInstance().getDatabase().getRecordField(tableName2, setting, "name"));
            listItem2.setOnSelect(new SelectLayoutRef(this));
            listItem2.setEnabled(z);
            listItem2.setSelectable(z);
            addItem(currentSection(), listItem2);
        }
        // allLayouts is replaced with the layout ids that listSortedIds returns for the selected
        // project and user, ordered by sortOrder.
        setAllLayouts(companion.getInstance().getDatabase().listSortedIds(tableName2, "sortOrder", kotlin.collections.CollectionsKt.arrayListOf(new String[]{companion.getInstance().getSelectedProject()}), kotlin.collections.CollectionsKt.arrayListOf(new String[]{companion.getInstance().getSelectedUser()}), false, false));
        setValidLayouts(new ArrayList<>());
        // A layout is valid when it has a record, is active, and is either scalable with the
        // window's orientation or fixed with width and height equal to the window's dp size. With
        // an 800x600 dp window, scalable 1280x720 and fixed 800x600 pass, while scalable 600x1024
        // and fixed 1024x768 fail.
        for (String next : getAllLayouts()) {
            DefaultValueMap record = App.Companion.getInstance().getDatabase().getRecord(BandDataStore.TableName.layouts, next);
            if (record == null) {
                continue;
            }
            TextHelper.Helpers helpers2 = TextHelper.Helpers;
            if (!helpers2.isTruthy(record.get("active"))) {
                continue;
            }
            int parseLeadingInt2 = helpers2.parseLeadingInt(record.get("width"));
            int parseLeadingInt3 = helpers2.parseLeadingInt(record.get("height"));
            int layoutLandscape = (parseLeadingInt2 >= parseLeadingInt3 ? 1 : 0);
            if (helpers2.isTruthy(record.get("scalable"))) {
                if (layoutLandscape != windowLandscape) {
                    continue;
                }
            } else if (parseLeadingInt2 != floatPxToDp || parseLeadingInt3 != floatPxToDp2) {
                continue;
            }
            getValidLayouts().add(next);
        }
        // Expanded mode adds one row per valid layout in allLayouts order, and the current
        // layout's name gets a bullet prefix.
        if (this.showingMoreLayouts) {
            for (String layoutId : getValidLayouts()) {
                DefaultValueMap record2 = App.Companion.getInstance().getDatabase().getRecord(BandDataStore.TableName.layouts, layoutId);
                if (record2 == null) {
                    continue;
                }
                String layoutName = record2.get("name");
                // The tip target is only set while isVisible() is true and a layout's name equals the
                // LAYOUT_MORE_BUTTONS string. If several match, the last one wins.
                if (isVisible() && kotlin.jvm.internal.Intrinsics.areEqual(layoutName, getContext().getString(R.string.LAYOUT_MORE_BUTTONS))) {
                    recommendedLayout.element = layoutId;
                }
                if (kotlin.jvm.internal.Intrinsics.areEqual(layoutId, setting)) {
                    layoutName = kotlin.jvm.internal.Intrinsics.stringPlus("• ", layoutName);
                }
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(layoutId, "layout");
                ListItem listItem3 = new ListItem(layoutId);
                listItem3.setItemType(ListItem.ItemType.navigation);
                listItem3.setText(layoutName);
                listItem3.setOnSelect(new SelectRecommendedRef(this));
                listItem3.setEnabled(z);
                listItem3.setSelectable(z);
                addItem(currentSection(), listItem3);
            }
        }
        // The toggle row reads FEWER_LAYOUT_OPTIONS while expanded and MORE_LAYOUT_OPTIONS while
        // collapsed.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(setting, "")) {
            ListItem listItem4 = new ListItem("toggleLayouts");
            listItem4.setItemType(ListItem.ItemType.plain);
            String string;
            String checkMessage;
            if (this.showingMoreLayouts) {
                string = getContext().getString(R.string.FEWER_LAYOUT_OPTIONS);
                checkMessage = "this.context.getString(R…ing.FEWER_LAYOUT_OPTIONS)";
            } else {
                string = getContext().getString(R.string.MORE_LAYOUT_OPTIONS);
                checkMessage = "this.context.getString(R…ring.MORE_LAYOUT_OPTIONS)";
            }
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(string, checkMessage);
            listItem4.setText(string);
            listItem4.setTextColorId(2131100114);
            listItem4.setSelectedIndex(App.Companion.getInstance().getSelectedIndex());
            listItem4.setOnSelect(new ToggleLayoutsRef(this));
            listItem4.setEnabled(z);
            listItem4.setSelectable(z);
            listItem4.setCentered(true);
            addItem(currentSection(), listItem4);
        }
        // Set lists get separate Edit details and Edit songs rows; smart lists get one Edit row.
        // These rows stay enabled even when z is false, except Edit songs, which needs
        // hasListName.
        if (canEdit != 0) {
            addSection(new SectionData(""));
            if (!this.smartList) {
                ListItem listItem5 = new ListItem("editDetails");
                listItem5.setItemType(itemType);
                String string4 = getContext().getString(R.string.EDIT_DETAILS);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(string4, "this.context.getString(R.string.EDIT_DETAILS)");
                listItem5.setText(string4);
                listItem5.setOnSelect(new EditDetailsRef(this));
                listItem5.setEnabled(true);
                addItem(currentSection(), listItem5);
                ListItem listItem6 = new ListItem("editLayout");
                listItem6.setItemType(itemType);
                String string5 = getContext().getString(R.string.EDIT_SONGS);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(string5, "this.context.getString(R.string.EDIT_SONGS)");
                listItem6.setText(string5);
                listItem6.setOnSelect(new EditSongsRef(this));
                listItem6.setEnabled(hasListName);
                listItem6.setSelectable(hasListName);
                addItem(currentSection(), listItem6);
            } else {
                ListItem listItem7 = new ListItem("editDetails");
                listItem7.setItemType(itemType);
                String string6 = getContext().getString(R.string.EDIT);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(string6, "this.context.getString(R.string.EDIT)");
                listItem7.setText(string6);
                listItem7.setOnSelect(new EditButtonRef(this));
                listItem7.setEnabled(true);
                addItem(currentSection(), listItem7);
            }
        }
        // The share section is always added. Both of its rows follow z, and the songs row exists
        // only from API level 19.
        addSection(new SectionData(""));
        ListItem listItem8 = new ListItem("shareSetList");
        ListItem.ItemType itemType3 = ListItem.ItemType.navigation;
        listItem8.setItemType(itemType3);
        String string7 = getContext().getString(R.string.SHARE_SET_LIST);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(string7, "this.context.getString(R.string.SHARE_SET_LIST)");
        listItem8.setText(string7);
        listItem8.setOnSelect(new ShareSetListRef(this));
        listItem8.setEnabled(z);
        listItem8.setSelectable(z);
        addItem(currentSection(), listItem8);
        if (Build.VERSION.SDK_INT >= 19) {
            ListItem listItem9 = new ListItem("shareSongs");
            listItem9.setItemType(itemType3);
            String string8 = getContext().getString(R.string.SHARE_SONGS);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(string8, "this.context.getString(R.string.SHARE_SONGS)");
            listItem9.setText(string8);
            listItem9.setOnSelect(new ShareSongsRef(this));
            listItem9.setEnabled(z);
            listItem9.setSelectable(z);
            addItem(currentSection(), listItem9);
        }
        // The help tip is scheduled 1000 ms later on the UI thread, and only in expanded mode,
        // with a target found and the rows enabled.
        if (this.showingMoreLayouts && recommendedLayout.element != null && z) {
            App.Companion.getInstance().runOnUiThreadDelayed(requireActivity(), new Runnable() {
                @Override
                public final void run() {
                    LayoutPickerFragment.showSelectLayoutTip(LayoutPickerFragment.this, recommendedLayout);
                }
            }, 1000);
        }
    }

    /**
     * Finds the row view for the recommended layout id and shows the selectLayout tip on it.
     * Nothing happens when findCellView returns null.
     */
    private static final void showSelectLayoutTip(LayoutPickerFragment this$0, kotlin.jvm.internal.Ref.ObjectRef recommendedLayout) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(this$0, "this$0");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(recommendedLayout, "$recommendedLayout");
        View view = this$0.findCellView((String) recommendedLayout.element);
        if (view != null) {
            App.Companion.getInstance().showHelpTip("selectLayout", view);
        }
    }

    public final ArrayList<String> getAllLayouts() {
        return allLayouts;
    }

    public final void setAllLayouts(ArrayList<String> layouts) {
        allLayouts = layouts;
    }

    public final ArrayList<String> getValidLayouts() {
        return validLayouts;
    }

    public final void setValidLayouts(ArrayList<String> layouts) {
        validLayouts = layouts;
    }

    public final String getListName() {
        return this.listName;
    }

    /**
     * Read again by loadData, updateTitle and every row action, so a change takes effect on their
     * next call.
     */
    public final void setListName(String str) {
        this.listName = str;
    }

    public final void setSecondaryName(String str) {
        this.secondaryName = str;
    }

    public final void setSmartList(boolean z) {
        this.smartList = z;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(resultData, "resultData");
        if (requestCode == LayoutUtilsKt.utils.toUnsignedShort(R.id.emptyList)) {
            if (resultCode == 1) {
                App.Companion.getInstance().createDefaultLayouts();
                return;
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * The table is reloaded before the empty check, because loadData fills validLayouts during
     * the reload.
     */
    @Override
    public void updateTitle() {
        this.reloadTable(true, false);
        // The title needs getContext(), so it is set only while the fragment is added. A null or
        // empty listName shows the new-list string for the matching kind of list.
        if (isAdded()) {
            if (this.smartList) {
                CharSequence charSequence = this.listName;
                String string;
                if (!(charSequence == null || charSequence.length() == 0)) {
                    string = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.smartLists, this.listName, "name");
                } else {
                    string = getContext().getString(R.string.NEW_SMART_LIST);
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(string, "this.context.getString(R.string.NEW_SMART_LIST)");
                }
                setScreenTitle(string);
            } else {
                CharSequence charSequence = this.listName;
                String string;
                if (!(charSequence == null || charSequence.length() == 0)) {
                    string = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.setLists, this.listName, "name");
                } else {
                    string = getContext().getString(R.string.NEW_SET_LIST);
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(string, "this.context.getString(R.string.NEW_SET_LIST)");
                }
                setScreenTitle(string);
            }
        }
        // The dialog opens on every updateTitle call for as long as no layout fits the window.
        if (getValidLayouts().size() == 0) {
            showEmptyLayoutError();
        }
        super.updateTitle();
    }

    /**
     * The request code ties the dialog result back to onActivityResult, so both must use the same
     * toUnsignedShort(R.id.emptyList) value.
     */
    public final void showEmptyLayoutError() {
        // Uses getContext() and getFragmentManager(), so it is meant to run while the fragment is
        // attached.
        InputDialogFragment inputDialogFragment = new InputDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", "");
        bundle.putString("message", getContext().getString(R.string.ERROR_LAYOUT_EMPTY_LIST));
        bundle.putString("button1Text", getContext().getString(R.string.BUTTON_OK));
        bundle.putString("button2Text", getContext().getString(R.string.BUTTON_CANCEL));
        inputDialogFragment.setArguments(bundle);
        inputDialogFragment.setTargetFragment(this, LayoutUtilsKt.utils.toUnsignedShort(R.id.emptyList));
        inputDialogFragment.show(getFragmentManager(), "emptyList");
    }
}
