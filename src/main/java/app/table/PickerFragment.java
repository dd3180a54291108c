/*
 * Picker screen that keeps a list of picked item ids and returns it to the hosting ALPopup in a
 * result intent. In multi-select mode, togglePick, selectAll and clearPicked edit the list,
 * retitle with the count and reload, and togglePick also updates the item's selected flag. In
 * single-select mode, togglePick replaces the list and confirms at once. The configuration flags
 * must be set before onCreateOptionsMenu, which hides menu entries based on them, and restoring
 * must be set before onCreate. pendingId lets one id be toggled after the next completePicking.
 */
package app.table;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import app.util.LayoutUtilsKt;
import app.util.ViewUtils;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.subclasses.ALActivity;
import com.lanritor.bandhelper.subclasses.ALPopup;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public class PickerFragment extends Screen {
    private MenuItem addItem;
    private ArrayList<String> allItems = new ArrayList<>();
    private MenuItem searchItem;
    /**
     * Defaults to true; false turns every toggle into pick-or-clear followed by an immediate
     * confirm.
     */
    private boolean multipleSelect = true;
    /**
     * Defaults to false, which hides the select-all and select-none entries.
     */
    private boolean allowAll;
    private boolean addAllowed = true;
    private boolean restoring;
    private boolean finished;
    /**
     * Ids in the order picked, kept free of duplicates by togglePick and selectAll, and sent back
     * as the itemsPicked extra.
     */
    private ArrayList<String> pickedItems = new ArrayList<>();
    private String title = "";
    /**
     * Id toggled once at the end of the next completePicking, then cleared.
     */
    private String pendingId;
    private MenuItem selectAllItem;
    private MenuItem deselectAllItem;
    private MenuItem saveItem;
    private MenuItem cancelItem;
    /**
     * On a restoring onCreate, this receives the ids that were picked, while pickedItems starts
     * empty.
     */
    private ArrayList<String> restoredItems = new ArrayList<>();
    public final MenuItem getAddItem() {
        return this.addItem;
    }

    public final ArrayList<String> getAllItems() {
        return this.allItems;
    }

    public final void setAllItems(ArrayList<String> allItems) {
        Intrinsics.checkNotNullParameter(allItems, "<set-?>");
        this.allItems = allItems;
    }

    public final ArrayList<String> getPickedItems() {
        return this.pickedItems;
    }

    public final void setPickedItems(ArrayList<String> pickedItems) {
        Intrinsics.checkNotNullParameter(pickedItems, "<set-?>");
        this.pickedItems = pickedItems;
    }

    public final ArrayList<String> getRestoredItems() {
        return this.restoredItems;
    }

    public final boolean isMultipleSelect() {
        return this.multipleSelect;
    }

    public final void setMultipleSelect(boolean multipleSelect) {
        this.multipleSelect = multipleSelect;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // Inflated first so that the findItem lookups below find these entries.
        inflater.inflate(R.menu.picker, menu);
        super.onCreateOptionsMenu(menu, inflater);
        this.addItem = menu.findItem(R.id.add_button);
        this.searchItem = menu.findItem(R.id.search_button);
        this.selectAllItem = menu.findItem(R.id.all_button);
        this.deselectAllItem = menu.findItem(R.id.none_button);
        this.saveItem = menu.findItem(R.id.save_button);
        this.cancelItem = menu.findItem(R.id.cancel_button);
        ViewUtils.Companion viewUtils = LayoutUtilsKt.utils;
        Context context = this.getContext();
        MenuItem allItem = this.selectAllItem;
        App.Companion companion = App.Companion;
        // The select-all, select-none, add and search icons are tinted with the value of App's
        // getSpan.
        viewUtils.tintMenuIcon(context, allItem, companion.getInstance().getSpan());
        viewUtils.tintMenuIcon(this.getContext(), this.deselectAllItem, companion.getInstance().getSpan());
        viewUtils.tintMenuIcon(this.getContext(), this.addItem, companion.getInstance().getSpan());
        viewUtils.tintMenuIcon(this.getContext(), this.searchItem, companion.getInstance().getSpan());
        // Import is always hidden here; findItem returns null when the menu lacks an entry, hence
        // the null checks.
        MenuItem item = menu.findItem(R.id.import_button);
        if (item != null) {
            item.setVisible(false);
        }

        // Save is hidden in single-select mode because togglePick already confirms.
        if (!this.multipleSelect) {
            MenuItem save = this.saveItem;
            if (save != null) {
                save.setVisible(false);
            }
        }

        // Search needs a sort filter to toggle.
        if (this.getSortFilter() == null) {
            MenuItem search = this.searchItem;
            if (search != null) {
                search.setVisible(false);
            }
        }

        if (!this.addAllowed) {
            MenuItem add = this.addItem;
            if (add != null) {
                add.setVisible(false);
            }
        }

        if (!this.allowAll) {
            if (this.selectAllItem != null) {
                this.selectAllItem.setVisible(false);
            }

            if (this.deselectAllItem != null) {
                this.deselectAllItem.setVisible(false);
            }
        }

    }

    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(String title) {
        Intrinsics.checkNotNullParameter(title, "<set-?>");
        this.title = title;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        // Each handled entry returns true so the event is consumed; other ids go to the base
        // class.
        switch (item.getItemId()) {
            case R.id.add_button:
                this.onAddPressed();
                return true;
            case R.id.all_button:
                this.selectAll();
                return true;
            case R.id.cancel_button:
                this.cancel();
                return true;
            case R.id.none_button:
                this.clearPicked();
                return true;
            case R.id.save_button:
                this.confirm();
                return true;
            case R.id.search_button:
                SortFilterFragment sortFilter = this.getSortFilter();
                if (sortFilter != null) {
                    sortFilter.handleToggleClick();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void setTitleWithCount(String baseName) {
        Intrinsics.checkNotNullParameter(baseName, "baseName");
        String titleWithCount;
        // Example: base "Songs" with three picked ids gives "Songs (3)"; with none picked, the
        // base name is used alone.
        if (!this.pickedItems.isEmpty()) {
            titleWithCount = baseName + " (" + this.pickedItems.size() + ')';
            this.setPickerTitle(titleWithCount);
        } else {
            this.setPickerTitle(baseName);
        }
    }

    @Override
    public void completePicking() {
        // The list reloads and the title updates before the pending id is toggled, and the id is
        // then cleared so a later call does not toggle it back.
        super.completePicking();
        this.reload(true, false);
        this.updateTitle();
        String id = this.pendingId;
        if (id != null) {
            this.togglePick(id);
            this.setPendingId(null);
        }
    }

    public final void setRestoring(boolean restoring) {
        this.restoring = restoring;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        // Picked ids passed in before creation move to restoredItems, so the screen starts with
        // nothing picked.
        if (this.restoring) {
            this.restoredItems = new ArrayList<>(this.pickedItems);
            this.pickedItems.clear();
        }

        new ArrayList<>(pickedItems);
    }

    public final void selectAll() {
        // Appends each id from getItemIds that is not already picked and keeps the existing order;
        // item selected flags are not set here.
        Iterator iterator = this.getItemIds().iterator();

        while(iterator.hasNext()) {
            String element = (String)iterator.next();
            if (!this.pickedItems.contains(element)) {
                String item = element;
                this.pickedItems.add(item);
            }
        }

        this.updateTitle();
        this.reload(true, false);
    }

    /**
     * The host must be an ALPopup; it is finished with a null result intent.
     */
    public final void cancel() {
        ((ALPopup)this.getActivity()).finishWithResult((Intent)null);
    }

    @Override
    public void onAddPressed() {
    }

    public void onAddClicked() {
    }

    /**
     * Tells that there is nothing to pick; pickers that can be empty show their own message.
     */
    public void showEmptyListDialog() {
    }

    public final void clearPicked() {
        this.pickedItems.clear();
        this.updateTitle();
        this.reload(true, false);
    }

    public void confirm() {
        // Once finished is set, no result is sent.
        if (!this.finished) {
            ALActivity activity = this.getActivity();
            ALPopup popup;
            // With a host that is not an ALPopup, the intent is built but not delivered.
            if (activity instanceof ALPopup) {
                popup = (ALPopup)activity;
            } else {
                popup = null;
            }

            Intent intent = new Intent();
            // An ArrayList goes in through the Serializable overload, so the receiver reads it
            // back as a serializable extra.
            intent.putExtra("itemsPicked", this.pickedItems);
            intent.putExtra("multipleSelect", this.multipleSelect);
            if (popup != null) {
                popup.finishWithResult(intent);
            }
        }
    }

    public void togglePick(String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        // Single-select example: with [a] picked, toggling b gives a fresh list [b], while
        // toggling a gives an empty list. Either way confirm runs at once, so the picker closes
        // with the result.
        if (!this.multipleSelect) {
            if (!this.pickedItems.contains(id)) {
                // A new list object replaces the field, so a list obtained earlier from
                // getPickedItems no longer reflects the picks.
                this.pickedItems = CollectionsKt.arrayListOf(new String[]{id});
            } else {
                this.pickedItems.clear();
            }

            this.confirm();
        } else {
            // Multi-select also sets the matching item's selected flag through the property
            // reference, then retitles and reloads.
            if (!this.pickedItems.contains(id)) {
                this.pickedItems.add(id);
                this.setItemProperty(id, SelectedProperty.INSTANCE, Boolean.TRUE);
            } else {
                this.pickedItems.remove(id);
                this.setItemProperty(id, DeselectedProperty.INSTANCE, Boolean.FALSE);
            }

            this.updateTitle();
            this.reload(true, false);
        }

    }

    public final void setPendingId(String pendingId) {
        this.pendingId = pendingId;
    }

    public final void setAddAllowed(boolean addAllowed) {
        this.addAllowed = addAllowed;
    }

    public final void setAllowAll(boolean allowAll) {
        this.allowAll = allowAll;
    }

    public final MenuItem getSaveItem() {
        return this.saveItem;
    }

    public final MenuItem getSearchItem() {
        return this.searchItem;
    }

    /**
     * Comma-separated ids of the projects whose items the picker offers, as the opening editor set them.
     */
    private String projects = "";

    public final String getProjects() {
        return this.projects;
    }

    public final void setProjects(String projects) {
        this.projects = projects;
    }

    /**
     * An item made with the picker's add button is picked at once.
     */
    public void onItemCreated(String id) {
        // In single-select mode this also confirms and closes the picker; an id that is already
        // picked would be unpicked.
        this.togglePick(id);
    }
}
