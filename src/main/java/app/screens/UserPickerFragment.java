/*
 * Presents users from the database as a selectable picker list. loadData first filters the
 * candidate ids into the filtered and visible lists, then builds one selection cell per visible
 * id. Each cell's click toggles that id through UserSelectRef into togglePick. Adding new entries
 * is turned off. In multiple-select mode an "all" option is allowed, and the title shows a count.
 */
package app.screens;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.table.PickerFragment;
import app.table.SectionData;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.superclasses.ListItem;

import app.util.DefaultValueMap;
import app.util.TextHelper;

import java.util.ArrayList;

final public class UserPickerFragment extends PickerFragment {

    /**
     * create
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so these flags override whatever the base class set during
        // creation.
        setAddAllowed(false);
        if (isMultipleSelect()) {
            setAllowAll(true);
        }
    }

    /**
     * load data
     */
    @Override
    public void loadData() {
        @Nullable DefaultValueMap item;
        @Nullable String name, role;
        @Nullable CharSequence username;
        @Nullable ArrayList<String> list;
        boolean show, selected, enabled;
        addSection(new SectionData(""));

        // now build our displayed items
        list = TextHelper.helpers.split(getProjects(), ",");
        // The comma-split ids from getProjects are ordered through listSortedIds on the users
        // table by "sortOrder"; the loop then walks them in that order.
        list = App.Companion.getInstance().getDatabase().listSortedIds(BandDataStore.TableName.users, "sortOrder", list, null, false, false);

        // Both lists are cleared so a repeat loadData rebuilds them instead of appending
        // duplicates.
        getFilteredItems().clear();
        getVisibleItems().clear();
        for (String s : list) {
            item = App.Companion.getInstance().getDatabase().getRecord(BandDataStore.TableName.users, s);
            if (item == null) continue;
            // Ids already present in getAllItems are skipped, as are ids with no record or an
            // empty username.
            if (getAllItems().contains(s)) continue;
            username = item.get("username");
            if (username == null || username.length() == 0) continue;
            selected = getPickedItems().contains(s);
            // Inactive users stay listed only while picked, so a current pick does not vanish from
            // the list.
            show = TextHelper.helpers.isTruthy(item.get("active")) || selected;
            if (!show) continue;
            getFilteredItems().add(s);
            getVisibleItems().add(s);
        }
        // Grouping starts above 25 rows. For example, 26 visible users are grouped, while 25 are
        // not.
        setGrouped(getVisibleItems().size() > 25);
        ListItem cell;
        for (String s : getVisibleItems()) {
            item = App.Companion.getInstance().getDatabase().getRecord(BandDataStore.TableName.users, s);
            if (item == null) continue;

            name = item.get("name");
            // Falls back to username when name is null or empty; the first pass ensured the
            // username is non-empty.
            if (name == null || name.length() == 0) name = item.get("username");
            role = item.get("role");
            selected = getPickedItems().contains(s);
            // Ids in the restored items are shown but disabled.
            enabled = !getRestoredItems().contains(s);

            cell = new ListItem(s);
            cell.setType(ListItem.ItemType.selection);
            cell.setLabel(name);
            cell.setRole(role);
            cell.setClickListener(new UserSelectRef(this));
            cell.setSelected(selected);
            cell.setShowArrow(true);
            cell.setEnabled(enabled);
            addCell(getSectionCount(), cell);
        }
    }

    /**
     * update title
     */
    @Override
    public void updateTitle() {
        @NonNull String text;
        text = isMultipleSelect() ? getContext().getString(R.string.CHOOSE_USERS) : getContext().getString(R.string.CHOOSE_A_USER);
        // Multiple select shows the title with a count; single select uses the plain title.
        if (isMultipleSelect()) {
            setTitleWithCount(text);
        } else {
            setTitle(text);
        }
    }

}
