/*
 * Lists the selected project's tags in sort order, one cell per tag, and a click opens a tag
 * editor through TagsFragmentEdit. Edit rights are worked out per tag from the editAccess setting
 * and from who added the tag. edit reuses the TagEditFragment already shown in split view or opens
 * a new one, and completePicking reloads and retitles.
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

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

/**
 * Table view of tags.
 */
public final class TagsFragment extends Screen {

    /**
     * List the items
     */
    @Override
    public void loadData() {

        // get data from database
        addSection(new SectionData(""));
        App app = App.Companion.getInstance();
        ArrayList<String> ids = app.getDatabase().listSortedIds(BandDataStore.TableName.tags, "sortOrder", kotlin.collections.CollectionsKt.arrayListOf(new String[]{app.getSelectedProject()}), null, false, false);

        // convert to cells for the list view
        getMatchingItems().clear();
        getShownItems().clear();

        for (String id : ids) {
            // Every id is added without a record check, so an id with no record still counts as
            // matching but gets no cell below.
            getMatchingItems().add(id);
            getShownItems().add(id);
        }

        for (String id : getShownItems()) {
            DefaultValueMap values = app.getDatabase().getRecord(BandDataStore.TableName.tags, id);
            if (values == null) continue;

            // A tag is editable with full access, or with added-only access when its addedUser
            // equals the selected user; for example, added-only access and another user's tag give
            // a plain, non-editable cell.
            boolean canEdit =
                    TextHelper.helpers.parseLeadingInt(app.getSetting("editAccess")) == EditAccess.all.ordinal() ||
                            (TextHelper.helpers.parseLeadingInt(app.getSetting("editAccess")) == EditAccess.addedOnly.ordinal() &&
                                    Intrinsics.areEqual(values.get("addedUser"), app.getSelectedUser()));
            // Navigation cells appear only when the tag is editable and the screen is not split.
            ListItem.ItemType itemType = canEdit && !app.getMainView().isSplitView() ? ListItem.ItemType.navigation : ListItem.ItemType.plain;

            ListItem item = new ListItem(id);
            item.setItemType(itemType);

            item.setTitle((String) values.get("name"));
            item.setClickListener(new TagsFragmentEdit(this));

            // No active flag is set here, unlike the notes list.
            item.setEditable(canEdit);

            addCell(getSectionCount(), item);
        }
    }

    /**
     * Open the detail editor, reusing the one already shown in the popup
     * @param id of the detail to open
     */
    @Override
    public void edit(String id) {

        App app = App.Companion.getInstance();
        // In split view with a tag editor already current, the id is loaded into that editor
        // instead of opening another.
        if (app.getMainView().isSplitView() && app.getMainView().getCurrentFragment() instanceof TagEditFragment) {
            reuseEditor(id, (TagEditFragment) app.getDetailViewController());
        }
        else {
            openEditor(id, new TagEditFragment());
        }
    }


    @Override
    public void updateTitle() {
        setTitle(this.getContext().getString(TextHelper.helpers.localizeHeading(this.getContext(), R.string.TAGS)));
    }

    @Override
    public void completePicking() {
        super.completePicking();

        // second argument is left to its default
        this.reload(true, false);
        this.updateTitle();
    }
}
