/*
 * Lists the custom field definitions that belong to one record table and opens an editor for the
 * one picked. loadData first filters the project's sorted field ids by table into the shared id
 * lists. It then turns each kept record into a cell whose editability comes from the edit-access
 * setting and the personal-only settings. Selecting a cell goes through edit, which either
 * retargets the split-view editor or opens a new one. The table must be set through setTable
 * before loading or editing, because getTable throws while it is unset.
 */
package app.screens;

import java.util.ArrayList;
import java.util.HashMap;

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

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class CustomFieldsFragment extends Screen {
    public BandDataStore.TableName table;

    @Override
    public void loadData() {
        addSection(new SectionData(""));

        // z is true only in personal-only mode for this table: events with schedulePersonalOnly
        // truthy, or transactions with financePersonalOnly truthy; any other table leaves it
        // false.
        boolean z = true;
        if ((getTable() != BandDataStore.TableName.events || !TextHelper.Helpers.isTruthy(App.Companion.getInstance().getSetting("schedulePersonalOnly")))) {
            if (getTable() != BandDataStore.TableName.transactions || !TextHelper.Helpers.isTruthy(App.Companion.getInstance().getSetting("financePersonalOnly"))) {
                z = false;
            }
        }
        // Ids come back ordered by sortOrder, with the selected project passed as the one filter
        // value.
        ArrayList<String> listSortedIds = App.Companion.getInstance().getDatabase().listSortedIds(BandDataStore.TableName.customFields, "sortOrder", kotlin.collections.CollectionsKt.arrayListOf(new String[]{App.Companion.getInstance().getSelectedProject()}), null, false, false);
        // Both lists are emptied before refilling so a reload does not add the same ids twice.
        getAllIds().clear();
        getShownItems().clear();
        for (String str : listSortedIds) {
            DefaultValueMap record = App.Companion.getInstance().getDatabase().getRecord(BandDataStore.TableName.customFields, str);
            if (record != null) {
                boolean z2 = true;
                // z2 records whether the field names a table at all.
                if (((CharSequence) ((HashMap) record).get("table")).length() == 0) {
                    z2 = false;
                }
                // Fields without a table are listed for songs
                if (z2 || getTable() != BandDataStore.TableName.songs) {
                    // Otherwise the stored table name must equal toDbTableName of the current
                    // table, so a field stored for events is skipped on the transactions screen.
                    if (!Intrinsics.areEqual(((HashMap) record).get("table"), App.Companion.getInstance().getDatabase().toDbTableName(getTable()))) {
                        continue;
                    }
                }
                getAllIds().add(str);
                getShownItems().add(str);
            }
        }
        for (String fieldId : getShownItems()) {
            DefaultValueMap record2 = App.Companion.getInstance().getDatabase().getRecord(BandDataStore.TableName.customFields, fieldId);
            if (record2 != null) {
                // Editable when access is all and personal-only is off, or when access is
                // addedOnly or personal-only is on and the field was added by the selected user.
                // Example: personal-only on with access all fails the first test, so only the
                // user's own fields are editable.
                boolean z3 = (TextHelper.Helpers.parseLeadingInt(App.Companion.getInstance().getSetting("editAccess")) == EditAccess.all.ordinal() && !z) || ((TextHelper.Helpers.parseLeadingInt(App.Companion.getInstance().getSetting("editAccess")) == EditAccess.addedOnly.ordinal() || z) && Intrinsics.areEqual(((HashMap) record2).get("addedUser"), App.Companion.getInstance().getSelectedUser()));
                ListItem listItem = new ListItem(fieldId);
                // Only editable cells use navigation style, and never in split view, where picking
                // a cell goes to the detail pane.
                listItem.setItemType((!z3 || App.Companion.getInstance().getMainView().isSplitView()) ? ListItem.ItemType.plain : ListItem.ItemType.navigation);
                listItem.setTitle((String) ((HashMap) record2).get("name"));
                listItem.setOnSelected(new Function1<String, Unit>() {
                    @Override
                    public Unit invoke(String str) {
                        edit(str);
                        return Unit.INSTANCE;
                    }
                });
                listItem.setEditable(z3);
                listItem.setActive(TextHelper.Helpers.isTruthy((String) ((HashMap) record2).get("active")));
                addCell(getSectionCount(), listItem);
            }
        }
    }

    @Override
    public void edit(String str) {
        Intrinsics.checkNotNullParameter(str, "id");
        // Reuse the open editor in split view
        if (App.Companion.getInstance().getMainView().isSplitView() && (App.Companion.getInstance().getMainView().getDetailController() instanceof CustomFieldFragment)) {
            CustomFieldFragment detailViewController = (CustomFieldFragment) App.Companion.getInstance().getDetailViewController();
            // The reused editor gets this screen's table before reuseEditor hands it the new id.
            detailViewController.setTable(getTable());
            reuseEditor(str, detailViewController);
            return;
        }
        CustomFieldFragment customFieldFragment = new CustomFieldFragment();
        customFieldFragment.setTable(getTable());
        openEditor(str, customFieldFragment);
    }

    @Override
    public void updateTitle() {
        String string = getContext().getString(TextHelper.Helpers.localizeHeading(getContext(), R.string.CUSTOM_FIELDS));
        Intrinsics.checkNotNullExpressionValue(string, "this.context.getString(S… R.string.CUSTOM_FIELDS))");
        setListTitle(string);
    }

    @Override
    public void completePicking() {
        // The base class finishes picking first; the list is then reloaded and the toolbar and
        // title refreshed.
        super.completePicking();
        this.reload(true, false);
        this.updateToolbar(true, false);
        updateTitle();
    }

    /**
     * Throws an uninitialized-property exception when no table was set; the null return after it
     * is never reached.
     */
    public final BandDataStore.TableName getTable() {
        BandDataStore.TableName tableName = this.table;
        if (tableName != null) {
            return tableName;
        }
        Intrinsics.throwUninitializedPropertyAccessException("table");
        return null;
    }

    public final void setTable(BandDataStore.TableName tableName) {
        // Null tables are rejected, so a table set through this setter is always non-null.
        Intrinsics.checkNotNullParameter(tableName, "<set-?>");
        this.table = tableName;
    }
}
