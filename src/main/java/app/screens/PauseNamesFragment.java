/*
 * Lists the pause names of the selected project, sorted by name, in one section and opens an
 * editor for a chosen entry. loadData first rebuilds the shared filtered id list from the sorted
 * ids, keeping only ids whose record still exists, then adds one row per kept id titled with its
 * name field. Rows are selectable only when the leading integer of the editAccess setting equals
 * the ordinal of EditAccess.all. They show as navigation rows only when that holds and the main
 * view is not showing root. edit either reuses an open PauseNameEditor or opens a new one.
 */
package app.screens;

import app.table.Screen;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class PauseNamesFragment extends Screen {
    @Override
    public void loadData() {
        addSection(new SectionData(""));
        ArrayList<String> listSortedIds = App.Companion.getInstance().getDatabase().listSortedIds(BandDataStore.TableName.pauseNames, "name", kotlin.collections.CollectionsKt.arrayListOf(new String[]{App.Companion.getInstance().getSelectedProject()}), null, false, false);
        // Cleared before refilling, so a repeated load neither keeps ids from an earlier load nor
        // adds them twice.
        getFilteredIds().clear();
        Iterator<String> it = listSortedIds.iterator();
        while (it.hasNext()) {
            String next = it.next();
            if (App.Companion.getInstance().getDatabase().getRecord(BandDataStore.TableName.pauseNames, next) != null) {
                getFilteredIds().add(next);
            }
        }
        Iterator<String> it2 = getFilteredIds().iterator();
        while (it2.hasNext()) {
            String next2 = it2.next();
            DefaultValueMap record = App.Companion.getInstance().getDatabase().getRecord(BandDataStore.TableName.pauseNames, next2);
            if (record != null) {
                // Computed per row although it does not depend on the id; e.g. an editAccess value
                // whose leading number differs from the ordinal of all makes every row plain and
                // not selectable.
                boolean z = TextHelper.helpers.parseLeadingInt(App.Companion.getInstance().getSetting("editAccess")) == EditAccess.all.ordinal();
                ListItem.ItemType itemType = (z && !App.Companion.getInstance().getMainView().isShowingRoot()) ? ListItem.ItemType.navigation : ListItem.ItemType.plain;
                Intrinsics.checkNotNullExpressionValue(next2, "id");
                ListItem listItem = new ListItem(next2);
                listItem.setItemType(itemType);
                listItem.setTitle((String) ((HashMap) record).get("name"));
                listItem.setOnSelect(new PauseNameEditRef(this));
                listItem.setSelectable(z);
                addCell(getSectionCount(), listItem);
            }
        }
    }

    @Override
    public void edit(String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        // When the main view shows root and its current fragment is already a PauseNameEditor, the
        // detail view controller is cast and reused for the new id instead of creating another
        // editor.
        if (App.Companion.getInstance().getMainView().isShowingRoot() && (App.Companion.getInstance().getMainView().getCurrentFragment() instanceof PauseNameEditor)) {
            reuseEditor(id, (PauseNameEditor) App.Companion.getInstance().getDetailViewController());
            return;
        }
        openEditor(id, new PauseNameEditor());
    }

    @Override
    public void updateTitle() {
        String string = getContext().getString(TextHelper.helpers.localizeHeading(getContext(), R.string.PAUSE_NAMES));
        Intrinsics.checkNotNullExpressionValue(string, "this.context.getString(S\u2026t, R.string.PAUSE_NAMES))");
        setListTitle(string);
    }

    @Override
    public void completePicking() {
        super.completePicking();
        this.setupToolbar(true, false);
        // Re-sets the localized list title after the base picking step and toolbar setup.
        updateTitle();
    }
}
