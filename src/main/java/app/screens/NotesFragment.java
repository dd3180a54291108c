/*
 * Lists the notes of the selected project, sorted by text, as one section of cells whose click
 * opens a note editor through NotesFragmentEdit. loadData collects the ids whose records exist,
 * then builds a cell per id with edit rights taken from the editAccess setting. edit either reuses
 * the NoteEditForm already shown in split view or opens a new one, and completePicking reloads the
 * list and the title.
 */
package app.screens;

import app.table.Screen;
import app.table.SectionData;
import app.util.DefaultValueMap;
import app.util.TextHelper;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.EditAccess;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.superclasses.ListItem;

import java.util.ArrayList;

/**
 * Table view of notes.
 */
public final class NotesFragment extends Screen {

    /**
     * List the items
     */
    @Override
    public void loadData() {

        // get data from database
        addSection(new SectionData(""));
        App app = App.Companion.getInstance();
        ArrayList<String> ids = app.getDatabase().listSortedIds(BandDataStore.TableName.notes, "text", kotlin.collections.CollectionsKt.arrayListOf(new String[]{app.getSelectedProject()}), null, false, false);

        // convert to cells for the list view
        getMatchingItems().clear();
        getShownItems().clear();

        for (String id : ids) {
            DefaultValueMap values = app.getDatabase().getRecord(BandDataStore.TableName.notes, id);
            // Ids without a record are left out of both the matching and shown lists.
            if (values == null) continue;

            getMatchingItems().add(id);
            getShownItems().add(id);
        }

        // Only full edit access counts here: the setting's leading integer must equal the ordinal
        // of EditAccess.all.
        boolean canEdit = TextHelper.helpers.parseLeadingInt(app.getSetting("editAccess")) == EditAccess.all.ordinal();
        // Navigation cells appear only when editing is allowed and the screen is not split;
        // otherwise the cells are plain.
        ListItem.ItemType itemType = canEdit && !app.getMainView().isSplitView() ? ListItem.ItemType.navigation : ListItem.ItemType.plain;

        for (String id : getShownItems()) {
            DefaultValueMap values = app.getDatabase().getRecord(BandDataStore.TableName.notes, id);
            if (values == null) continue;

            ListItem item = new ListItem(id);
            item.setItemType(itemType);

            item.setTitle((String) values.get("text"));
            item.setClickListener(new NotesFragmentEdit(this));

            item.setEditable(canEdit);
            // Unlike the note picker, the active flag here comes from the record's active field.
            item.setActive(TextHelper.helpers.isTruthy((String) values.get("active")));

            this.addCell(this.getSectionCount(), item);
        }
    }

    /**
     * Open the detail editor, reusing the one already shown in the popup
     * @param id of the detail to open
     */
    @Override
    public void edit(String id) {

        App app = App.Companion.getInstance();
        if (app.getMainView().isSplitView() && app.getMainView().getCurrentFragment() instanceof NoteEditForm) {
            reuseEditor(id, (NoteEditForm) app.getDetailViewController());
        }
        else {
            openEditor(id, new NoteEditForm());
        }
    }

    @Override
    public void updateTitle() {
        setTitle(this.getContext().getString(TextHelper.helpers.localizeHeading(this.getContext(), R.string.NOTES)));
    }

    @Override
    public void completePicking() {
        super.completePicking();

        // Reloads with both flags true after picking completes, then refreshes the heading.
        this.reload(true, true);
        this.updateTitle();
    }
}
