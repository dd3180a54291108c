/*
 * Builds the app list for a table screen and sends a tap on a row to an editor. loadData reads app
 * ids from the database by sortOrder, fetches each record and adds one cell per app to a single
 * untitled section. The editAccess setting decides whether a row can be selected and whether it
 * shows as navigation. Selecting a row calls edit through AppListEditFunction, which reuses the
 * split-view editor when one is showing and otherwise opens a new one. updateTitle appends the app
 * count to the heading, and onResume sets up the toolbar and the title.
 */
package app.screens;

import app.table.ButtonTableFragment;
import app.table.SectionData;
import app.table.TableFragment;
import app.util.DefaultValueMap;
import app.util.TextHelper;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.EditAccess;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.superclasses.ListItem;

import kotlin.jvm.internal.Intrinsics;

public final class AppListFragment extends ButtonTableFragment {
    @Override
    public void loadData() {
        // get apps, sorted by sort order
        this.addSection(new SectionData(""));
        // The two false flags are passed to listIds as given; the ids are requested by the
        // sortOrder column.
        this.setItemIds(App.Companion.getInstance().getDatabase().listIds(BandDataStore.TableName.apps, "sortOrder", false, false));
        // No filter is applied, so the filtered list starts as the full id list and drives the
        // loop below.
        this.setFilteredIds(this.getItemIds());

        for (String appId : this.getFilteredIds()) {
            DefaultValueMap data = App.Companion.getInstance().getDatabase().getRecord(BandDataStore.TableName.apps, appId);
            // An id whose record can't be read is skipped, so the list can show fewer rows than
            // there are ids.
            if (data == null) {
                continue;
            }

            // Edit rights come from comparing the editAccess setting with EditAccess ordinals.
            // With all, anyone can edit; with addedOnly, only when the record's addedUser equals
            // the selected user; any other value gives no rights.
            boolean hasPermission = TextHelper.Helpers.parseLeadingInt(App.Companion.getInstance().getSetting("editAccess")) == EditAccess.all.ordinal() || (TextHelper.Helpers.parseLeadingInt(App.Companion.getInstance().getSetting("editAccess")) == EditAccess.addedOnly.ordinal() && Intrinsics.areEqual(data.get("addedUser"), App.Companion.getInstance().getSelectedUser()));
            ListItem.ItemType cellType;
            // In split view, rows stay plain even when they can be edited.
            if (hasPermission && !App.Companion.getInstance().getMainView().isSplitView()) {
                cellType = ListItem.ItemType.navigation;
            } else {
                cellType = ListItem.ItemType.plain;
            }

            String appPackage = (String)data.get("package");
            ListItem cell = new ListItem(appId);

            cell.setType(cellType);
            cell.setLabel((String)data.get("name"));
            cell.setSubtitle(appPackage);
            cell.setOnSelect(new AppListEditFunction(this));
            // A row without edit rights can't be selected, so its edit callback is not reached by
            // a tap.
            cell.setSelectable(hasPermission);
            cell.setActive(TextHelper.Helpers.isTruthy((String)data.get("active")));
            this.addCell(this.getSectionCount(), cell);
        }
    }

    @Override
    public void edit(String id) {
        // reuse the editor already shown in split view, otherwise open a new one
        if (App.Companion.getInstance().getMainView().isSplitView() && App.Companion.getInstance().getMainView().getDetailController() instanceof AppEditor) {
            this.reuseEditor(id, (AppEditor)App.Companion.getInstance().getDetailViewController());
        } else {
            this.openEditor(id, new AppEditor());
        }

    }

    @Override
    public void updateTitle() {
        String basePageName = this.getContext().getString(TextHelper.Helpers.localizeHeading(this.getContext(), R.string.APPS));
        // The count covers every row in the apps table, including records that loadData skipped,
        // and is left off the title when it is zero.
        int localApps = App.Companion.getInstance().getDatabase().countRows(BandDataStore.TableName.apps);
        if (localApps > 0) {
            this.setPageTitle(basePageName + " (" + localApps + ")");
        } else {
            this.setPageTitle(basePageName);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        this.setupToolbar(true, false);
        this.updateTitle();
    }
}
