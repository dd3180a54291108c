/*
 * Previews the songs that a smart list's current editor settings select, and titles the picker
 * with the list's name, song count and total duration. loadData reads the filters, match logic and
 * sort from the SmartListEditor set through setSmartListEdit, and asks the app for the matching
 * song ids. It then builds one plain cell per song, with a subtitle of its details and, when
 * grouped, a sort label. The editor must be set before loadData runs, or getSmartListEdit throws.
 * completePicking reloads the cells and then rebuilds the title from the refreshed ids.
 */
package app.screens;

import android.graphics.Color;

import app.table.SectionData;
import app.table.TableFragment;
import app.util.DefaultValueMap;
import app.util.FormatHelper;
import app.util.TextHelper;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.superclasses.ListItem;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * View list of songs in a smart list.
 */
public final class SmartListFragment extends TableFragment {
    private String smartListId;
    public SmartListEditor smartListEdit;
    /**
     * Song ids from the last loadData; onPickerHidden counts and times these, so the title
     * reflects the most recent load.
     */
    private ArrayList<String> songIds = new ArrayList();
    /**
     * Resolved sort field: a custom key as it is, otherwise the field looked up for the chosen
     * sort key.
     */
    private String sortFieldName = "";
    private String sortDirection = "";

    public final SmartListEditor getSmartListEdit() {
        SmartListEditor editor = this.smartListEdit;
        if (editor == null) {
            Intrinsics.throwUninitializedPropertyAccessException("smartListEdit");
        }

        return editor;
    }

    public final void setSmartListId(String value) {
        this.smartListId = value;
    }

    public final void setSmartListEdit(SmartListEditor editor) {
        Intrinsics.checkNotNullParameter(editor, "<set-?>");
        this.smartListEdit = editor;
    }

    /**
     * Update the picker title to show the name of the smart list, plus count and duration of songs
     */
    @Override
    public void onPickerHidden() {
        String title;
        // A null or empty id gives the NEW_SMART_LIST title instead of a name and count.
        if (this.smartListId != null && this.smartListId.length() != 0) {
            App app = App.Companion.getInstance();
            String smartListName = app.getDatabase().getRecordField(BandDataStore.TableName.smartLists, this.smartListId, "name");
            int songCount = app.countSongs(this.songIds);
            // The singular is used only for exactly one song: 1 song, but 0 songs or 2 songs.
            String songText = songCount == 1 ? TextHelper.helpers.toLowerCaseLocale(this.getContext().getString(R.string.SONG)) :
                    TextHelper.helpers.toLowerCaseLocale(this.getContext().getString(R.string.SONGS));
            String countText = songCount + " " + songText;
            if (songCount > 0) {
                // Duration is estimated only when there are songs and appended only if positive;
                // for example, an estimate of 0 leaves just the count.
                int totalDuration = app.estimateSetDuration("", this.songIds, null, 0);
                if (totalDuration > 0) {
                    countText = countText + " - " + FormatHelper.Formatter.formatDuration(totalDuration);
                }
            }

            title = smartListName + " (" + countText + ")";
        } else {
            title = this.getContext().getString(R.string.NEW_SMART_LIST);
            Intrinsics.checkNotNullExpressionValue(title, "this.context.getString(R.string.NEW_SMART_LIST)");
        }

        this.setPickerTitle(title);
    }

    @Override
    public void loadData() {
        String detail = "";
        this.addSection(new SectionData(""));
        ArrayList filters = this.getSmartListEdit().getFilters();
        String filterLogic = this.getSmartListEdit().getRadioValue("logic");
        String sortField = this.getSmartListEdit().findKeyForName("sortField");
        String sortDirection = this.getSmartListEdit().getRadioValue("sortDirection");
        App app = App.Companion.getInstance();
        this.songIds = app.getSongsForSmartList(filters, filterLogic, sortField, sortDirection);
        // Sort keys starting with custom are kept as the field name; other keys are looked up in
        // the smart list filter fields table for their field value.
        if (StringsKt.startsWith(sortField, "custom", false)) {
            this.sortFieldName = sortField;
        } else {
            this.sortFieldName = app.getDatabase().getRecordField(BandDataStore.TableName.smartListFilterFields, sortField, "field");
        }

        this.sortDirection = sortDirection;
        // Grouping needs more than 30 songs and a non-random order; for example, 31 songs sorted
        // randomly stay flat.
        this.setGrouped(this.songIds.size() > 30 && !Intrinsics.areEqual(this.sortFieldName, "random"));

        // count distinct artists when grouping by artist
        int artistCount;
        // Distinct non-empty artists are counted only when grouped by artist; otherwise the count
        // passed to getSortLabel is 0.
        if (this.isGrouped() && Intrinsics.areEqual(this.sortFieldName, "artist")) {
            ArrayList<CharSequence> artists = new ArrayList<>();
            for (String id : this.songIds) {
                CharSequence artistName = app.getDatabase().getRecordField(BandDataStore.TableName.songs, id, "artist");
                if (artistName.length() != 0 && !artists.contains(artistName)) {
                    artists.add(artistName);
                }
            }

            artistCount = artists.size();
        } else {
            artistCount = 0;
        }

        ArrayList<String> customFields = new ArrayList<>();
        String projects = app.getDatabase().getRecordField(BandDataStore.TableName.smartLists, this.smartListId, "projects");
        for (String fieldName : app.getCustomFieldsForTable(BandDataStore.TableName.songs, projects)) {
            // Each record is read under the field name prefixed with custom_, so the keys are
            // built that way here.
            customFields.add(Intrinsics.stringPlus("custom_", fieldName));
        }

        ArrayList allTags = app.findTagsForProjects(projects);
        if (!this.isGrouped()) {
            this.addSection(new SectionData(""));
        }

        // Sorting by tags reads the records from the temp table instead of songs; every other sort
        // reads songs.
        BandDataStore.TableName table = !Intrinsics.areEqual(this.sortFieldName, "tags") ? BandDataStore.TableName.songs : BandDataStore.TableName.temp;
        int row = 0;

        for (String id : this.songIds) {
            DefaultValueMap values = app.getDatabase().getRecord(table, id);
            if (values == null) {
                continue;
            }

            ArrayList<String> details = new ArrayList<>();
            if (((String) values.get("artist")).length() != 0) {
                details.add((String) values.get("artist"));
            }

            for (String fieldName : customFields) {
                if (((String) values.get(fieldName)).length() != 0) {
                    // Multi-line custom values are flattened, so a value with a line break becomes
                    // two parts joined by a semicolon.
                    details.add(StringsKt.replace((String) values.get(fieldName), "\n", "; ", false));
                }
            }

            ArrayList<String> tags = TextHelper.helpers.split((String) values.get("tags"), ",");
            // Only tags that also appear in the projects' tag list are turned into names, joined
            // by commas.
            ArrayList projectTags = app.intersect(allTags, tags);
            if (tags.size() > 0) {
                details.add(TextHelper.helpers.join2(app.getDatabase().getColumnForKeys(BandDataStore.TableName.tags, "name", projectTags), ", "));
            }

            if (((String) values.get("key")).length() != 0) {
                details.add((String) values.get("key"));
            }

            if (((String) values.get("timeSignature")).length() != 0) {
                details.add((String) values.get("timeSignature"));
            }

            // An empty or 0 tempo is left out; otherwise bpm is appended, so 120 becomes 120 bpm.
            if (((String) values.get("tempo")).length() != 0 && !Intrinsics.areEqual(values.get("tempo"), "0")) {
                details.add(Intrinsics.stringPlus((String) values.get("tempo"), " bpm"));
            }

            if (((String) values.get("duration")).length() != 0 && !Intrinsics.areEqual(values.get("duration"), "0")) {
                // Duration is parsed by its leading integer and formatted, and is skipped when
                // empty or 0.
                details.add(FormatHelper.Formatter.formatDuration(TextHelper.helpers.parseLeadingInt((String) values.get("duration"))));
            }

            int color = app.getSelectedIndex();
            if (((String) values.get("color")).length() != 0) {
                try {
                    // The stored color is a key into the text colors table, and its hex field is
                    // prefixed with # for Color.parseColor; a parse failure keeps the default.
                    color = Color.parseColor(Intrinsics.stringPlus("#", app.getDatabase().getRecordField(BandDataStore.TableName.textColors, (String) values.get("color"), "hex")));
                } catch (Exception e) {
                    // keep the default color if the stored one can't be parsed
                }
            }

            if (this.isGrouped()) {
                // When grouped, each row's detail is the sort label computed from its values, sort
                // field, direction, table width, artist count and tags; otherwise it stays empty.
                detail = app.getSortLabel(values, this.sortFieldName, this.sortDirection, this.getPickerTableWidth(), artistCount, allTags);
            }

            // Cell ids are row positions counted only over songs that have records; for example,
            // songs a, b and c with b missing give ids 0 and 1.
            ListItem item = new ListItem(String.valueOf(row));
            item.setItemType(ListItem.ItemType.plain);
            item.setTitle((String) values.get("name"));
            item.setSubtitle(TextHelper.helpers.join2(details, " - "));
            item.setDetail(detail);
            item.setColor(color);
            item.setActive(TextHelper.helpers.isTruthy((String) values.get("active")));
            this.addCell(this.getSectionCount(), item);
            row++;
        }
    }

    @Override
    public void completePicking() {
        super.completePicking();
        this.reload(true, false);
        // The title is rebuilt after the reload so that the count and duration match the new song
        // ids.
        this.onPickerHidden();
    }
}
