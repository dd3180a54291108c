package app.screens;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import app.table.ItemEditFragment;
import app.table.SectionData;
import app.table.TableFragment;
import app.table.TableIndex;
import app.table.TableListFragment;
import app.util.DefaultValueMap;
import app.util.FormatHelper;
import app.util.LayoutUtilsKt;
import app.util.TextHelper;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.superclasses.ListItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

/**
 * Editor for one set list's song order. setListSongs is a flat list in which entries containing
 * "-" start a set, entries containing "~" are pauses and the rest are song ids; setListSets is
 * that list split into one list per set and is rebuilt after every change.
 */
public final class SetListEditFragment extends ItemEditFragment {

    public String setList;
    private int setNumber;
    private int updateItem;
    /**
     * Row ids in the table are indexes into this list, so any edit that shifts entries must be
     * followed by a table refresh before another id is used.
     */
    private ArrayList<String> setListSongs = new ArrayList<>();
    private ArrayList<ArrayList<String>> setListSets = new ArrayList<>();
    /**
     * Runs parallel to setListSongs, one entry per position. It is null when no data was stored or
     * the stored length did not match, and every edit skips it in that case.
     */
    private ArrayList<String> completedSongs;
    /**
     * Song ids added or removed since the last save. Their set list counts are recalculated in
     * resetEditor and the list is then cleared.
     */
    private ArrayList<String> changedSongs = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUseBackgroundImage(false);
        setDeleteEnabled(false);
    }

    @Override
    public void onPickerHidden() {
        // Builds the picker title as the set list name followed by "(count songs - duration)". The
        // bracket is left out when there are no songs, and the duration is left out when it is
        // zero.
        String setListTitle;
        int songsInSetList, duration;
        App.Companion app = App.Companion;
        setListTitle = app.getInstance().getDatabase().getRecordField(BandDataStore.TableName.setLists, getSetList(), "name");
        // Add stats
        songsInSetList = app.getInstance().countSongs(setListSongs);
        if (songsInSetList > 0) {
            setListTitle += " (" + songsInSetList;
            // Chooses the singular word only for exactly one song. For example, 1 gives "(1 song"
            // and 3 gives "(3 songs".
            if (songsInSetList == 1) {
                setListTitle += " " + TextHelper.helpers.toLowerCaseLocale(this.getContext().getString(R.string.SONG));
            }
            else {
                setListTitle += " " + TextHelper.helpers.toLowerCaseLocale(this.getContext().getString(R.string.SONGS));
            }
            duration = app.getInstance().estimateSetDuration(getSetList(), setListSongs, null, 0);
            if (duration > 0) {
                setListTitle += " - " + FormatHelper.Formatter.formatDuration(duration);
            }
            setListTitle += ")";
        }
        this.setPickerTitle(setListTitle);
    }

    @Override
    public void onCellMoved(String fromCellId, int fromSection, int fromRow, int toSection, int toRow) {
        String songId;
        // Temporarily add placeholder lines
        this.addPlaceholders();
        songId = this.setListSongs.get(fromRow);
        this.setListSongs.remove(fromRow);
        this.setListSongs.add(toRow, songId);
        // Move the completed song, too (if applicable)
        if (this.completedSongs != null) {
            songId = this.completedSongs.get(fromRow);
            this.completedSongs.remove(fromRow);
            this.completedSongs.add(toRow, songId);
        }
        // Remove placeholder lines and recalculate sets
        this.removePlaceholders();
        // The sets have to be rebuilt from the flat list, because a song may have crossed a set
        // header.
        this.setListSets = App.Companion.getInstance().splitSongsIntoGroups(this.setListSongs);
        this.refreshTable(true, false);
        this.onPickerHidden();
        // Save the changes
        this.setSaveNeeded(true);
        this.updateButtons();
    }

    // Figure out what set a row is in
    public int getSetIndex(int rowIndex) {
        String rowValue;
        int i, thisSet;
        thisSet = -1;
        for (i = rowIndex; i >= 0; i--) {
            // A set start is always a dash followed by the set name, so just search for the dash
            rowValue = this.setListSongs.get(i);
            // Any id that contains a dash counts as a header here. Pause entries start with "~"
            // and placeholders are "*", so neither is counted.
            if (rowValue.contains("-")) {
                thisSet ++;
            }
        }
        return thisSet;
    }

    // Check if a row is in the first set
    public boolean isFirstSet(int rowIndex) {
        return (this.getSetIndex(rowIndex) == 0);
    }

    /**
     * Expects the same index space as getSetIndex. The caller usually adds the placeholders first.
     */
    public boolean isLastSet(int rowIndex) {
        return (this.getSetIndex(rowIndex) == this.setListSets.size() - 1);
    }

    @Override
    public void removeRow(TableIndex indexPath) {
        // Remove the specified song
        String songId, cellId;
        cellId = this.cellIdAt(indexPath);
        cellId = cellId.replace("set_", "");
        cellId = cellId.replace("pause_", "");
        songId = this.setListSongs.get(TextHelper.helpers.parseLeadingInt(cellId));
        // Only real songs have their set list counts updated later.
        if (!songId.contains("-") && !songId.contains("~")) { // Don't mark header or pause rows as changed
            this.changedSongs.add(songId); // Track this song so we can set its set list count
        }
        super.removeRow(indexPath);
        // Temporarily add placeholder lines to allow removal
        this.addPlaceholders();
        // Remove the selected item from both arrays
        this.setListSongs.remove(indexPath.getRow());
        if (this.completedSongs != null) {
            this.completedSongs.remove(indexPath.getRow());
        }
        // Remove placeholder lines and recalculate sets
        this.removePlaceholders();
        this.setListSets = App.Companion.getInstance().splitSongsIntoGroups(this.setListSongs);
        this.refreshTable(true, false);
        this.onPickerHidden();
        // Save the changes
        this.setSaveNeeded(true);
        this.updateButtons();
    }

    /**
     * Inserts three "*" rows before every set header after the first, and three more at the end,
     * so that list indexes line up with table rows. Each set in the table adds three "add" rows
     * after its songs. getRowIndex and removePlaceholders both depend on this count of three.
     */
    public void addPlaceholders() {
        // If there is more than one set, add placeholder lines between sets
        int i;
        if (this.setListSets.size() > 1) {
            // Starting at 1 means the first header never gets a gap above it. Stepping past the
            // three inserted rows plus the header keeps the loop from finding the same header
            // again.
            i = 1; // Start after the first row so no placeholders go above the first set header
            while (i < this.setListSongs.size()) {
                if (this.setListSongs.get(i).contains("-")) {
                    // Insert 3 blank rows (asterisks so we can remove later)
                    this.setListSongs.add(i, "*");
                    this.setListSongs.add(i, "*");
                    this.setListSongs.add(i, "*");
                    // completedSongs receives the same three inserts, so its indexes stay aligned
                    // with setListSongs.
                    if (this.completedSongs != null) {
                        this.completedSongs.add(i, "*");
                    }
                    if (this.completedSongs != null) {
                        this.completedSongs.add(i, "*");
                    }
                    if (this.completedSongs != null) {
                        this.completedSongs.add(i, "*");
                    }
                    i += 3;
                }
                i ++;
            }
        }
        // Add placeholder rows at the end as well
        this.setListSongs.add("*");
        this.setListSongs.add("*");
        this.setListSongs.add("*");
        if (this.completedSongs != null) {
            this.completedSongs.add("*");
        }
        if (this.completedSongs != null) {
            this.completedSongs.add("*");
        }
        if (this.completedSongs != null) {
            this.completedSongs.add("*");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.edit, container, false);
    }

    /**
     * Moves a whole set, from its header to its last row, up or down by one set. This is done on
     * the list with placeholders present, and the sets are rebuilt afterwards.
     */
    public void moveSet(String currentCell, boolean moveUp) {
        // Move a whole set up or down
        int thisSet, thisSetStart, newSet, newSetStart, setLength, i;
        int offset;
        String songId;
        currentCell = currentCell.replace("set_", "");
        // Temporarily add placeholder lines to make recalculating rows easier
        this.addPlaceholders();
        // Figure out where we are now, and where we want to be
        thisSet = getSetIndex(this.getRowIndex(TextHelper.helpers.parseLeadingInt(currentCell))); // Set we are moving
        thisSetStart = this.findSetStart(thisSet); // Row where the set we're moving starts
        if (moveUp) {
            // Moving up targets the header of the set above. Moving down targets the start of the
            // set after the next one, because the rows being moved will land above it.
            newSet = this.findSetStart(thisSet - 1); // Row where we want to move to
        }
        else {
            newSet = this.findSetStart(thisSet + 2); // Row we want to move to
        }
        if (moveUp) {
            newSetStart = newSet;
        } else {
            newSetStart = newSet - 1; // The moved rows are removed above the target first
        }
        // The last set has no next header, so it runs to the end of the list, including the
        // trailing placeholders.
        if (thisSet < this.setListSets.size() - 1) {
            setLength = this.findSetStart(thisSet + 1) - 1; // Last row of the set we're moving
        }
        else {
            setLength = this.setListSongs.size() - 1;
        }
        offset = newSetStart - thisSetStart; // How many rows we want to move down (or up)
        // Each row is moved one at a time. When moving up, the next source row stays in place, so
        // i steps forward. When moving down, each removal shifts the following row into index i,
        // which is why the loop index and the end bound both step back.
        for (i=thisSetStart; i<=setLength; i++) {
            songId = this.setListSongs.get(i);
            this.setListSongs.remove(i);
            this.setListSongs.add(i + offset, songId);
            if (this.completedSongs != null) {
                songId = this.completedSongs.get(i);
                this.completedSongs.remove(i);
                this.completedSongs.add(i + offset, songId);
            }
            if (!moveUp) { // The next row slides into this index, so stay here
                i --;
                setLength -= 1;
            }
        }
        // Remove temporary placeholder lines and recalculate sets
        this.removePlaceholders();
        this.setListSets = App.Companion.getInstance().splitSongsIntoGroups(this.setListSongs);
        this.refreshTable(true, false);
        // Save any changes
        this.setSaveNeeded(true);
        this.updateButtons();
    }

    /**
     * Walks down from the song until the next row is a placeholder. That placeholder marks the end
     * of the set's block.
     */
    public void moveToSetEnd(String currentCell) {
        // Move selected item to the end of its set
        int toRow, fromRow;
        // Temporarily add placeholder lines to make recalculating rows easier
        this.addPlaceholders();
        // Converts the cell's list index into the row index that applies with placeholders
        // present.
        fromRow = this.getRowIndex(TextHelper.helpers.parseLeadingInt(currentCell)); // The row we started in
        toRow = fromRow;
        while (toRow < this.setListSongs.size()) {
            // This depends on the three trailing "*" rows so that toRow + 1 stays inside the list.
            if (this.setListSongs.get(toRow + 1).equals("*")) {
                break;
            }
            toRow ++;
        }
        // Remove temporary placeholder lines and recalculate sets
        this.removePlaceholders();
        this.onCellMoved(currentCell, 0, fromRow, 0, toRow);
    }

    public void moveToShowEnd(String currentCell) {
        // Move selected item to the end of the show
        int toRow, fromRow;
        // Temporarily add placeholder lines to make recalculating rows easier
        this.addPlaceholders();
        fromRow = this.getRowIndex(TextHelper.helpers.parseLeadingInt(currentCell)); // The row we started in
        // Subtracts the three trailing placeholders. onCellMoved then applies this target after
        // they have been removed.
        toRow = this.setListSongs.size() - 3; // Bottom of show, but before placeholder
        // Remove temporary placeholder lines and recalculate sets
        this.removePlaceholders();
        this.onCellMoved(currentCell, 0, fromRow, 0, toRow);
    }

    @Override
    public void onCellAdded(String cellId, int section, String cellText) {
        ArrayList<String> parts;
        parts = TextHelper.helpers.split(cellId, "_");
        // setNumber is kept so that onSongsPicked knows which set receives the songs when the
        // picker returns.
        this.setNumber = TextHelper.helpers.parseLeadingInt(parts.get(2));
        String type = TextHelper.helpers.split(cellId, "_").get(1);
        switch (type) {
            case "songs":
                this.addSongs();
                break;
            case "pause":
            case "break":
                this.addPauseOrBreak(type, cellId);
                break;
        }
    }

    /**
     * Despite its name, this moves the song to the top of the show. Row 1 is just below the first
     * set header.
     */
    public void moveToSetStart(String currentCell) {
        // Move selected item to top of show
        int toRow, fromRow;
        // Temporarily add placeholder lines to make recalculating rows easier
        this.addPlaceholders();
        // Move item to top of show
        fromRow = this.getRowIndex(TextHelper.helpers.parseLeadingInt(currentCell)); // The row we started in
        toRow = 1;
        // Remove temporary placeholder lines and recalculate sets
        this.removePlaceholders();
        this.onCellMoved(currentCell, 0, fromRow, 0, toRow);
    }

    /**
     * Finds the first placeholder after the chosen set's header, which is the end of that set's
     * block. Using index 0 for the chosen set matches the menu, which lists the sets from 1.
     */
    public void moveToSetIndex(String currentCell, int setIndex) {
        // Move selected item to the end of the chosen set
        int toRow, fromRow, thisSet;
        boolean inDesiredSet;
        // Temporarily add placeholder lines to make recalculating rows easier
        this.addPlaceholders();
        fromRow = this.getRowIndex(TextHelper.helpers.parseLeadingInt(currentCell)); // The row we started in
        inDesiredSet = false;
        thisSet = 0;
        // Track current index and see if we're in the desired set
        for (toRow = 0; toRow < this.setListSongs.size(); toRow++) {
            String songId = this.setListSongs.get(toRow);
            if (songId.contains("-")) {
                if (thisSet == setIndex) {
                    inDesiredSet = true;
                }
                thisSet += 1;
            }
            else if (inDesiredSet && this.setListSongs.get(toRow).equals("*")) { // This is the bottom of the desired area
                break;
            }
        }
        // Account for the difference between moving with placeholders present and not
        if (toRow > fromRow) {
            toRow = toRow - 1;
        }
        // Remove temporary placeholder lines and recalculate sets
        this.removePlaceholders();
        this.onCellMoved(currentCell, 0, fromRow, 0, toRow);
    }

    /**
     * Walks up from the song to the row just below its set header, which moves it to the start of
     * its own set.
     */
    public void moveToPreviousSet(String currentCell) {
        // Move selected item to the start of its set
        int toRow, fromRow;
        // Temporarily add placeholder lines to make recalculating rows easier
        this.addPlaceholders();
        fromRow = this.getRowIndex(TextHelper.helpers.parseLeadingInt(currentCell)); // The row we started in
        toRow = fromRow;
        while (toRow >= 0) {
            if (this.setListSongs.get(toRow - 1).contains("-")) {
                break;
            }
            toRow--;
        }
        // Remove temporary placeholder lines and recalculate sets
        this.removePlaceholders();
        this.onCellMoved(currentCell, 0, fromRow, 0, toRow);
    }

    public void editPauseName(String currentCell) {
        String pauseName;
        currentCell = currentCell.replace("pause_", "");
        // updateItem remembers which entry the picker result will overwrite in onPauseNamePicked.
        this.updateItem = TextHelper.helpers.parseLeadingInt(currentCell); // Index of the array we'll be changing
        // Handle the pause name cell
        pauseName = this.setListSongs.get(this.updateItem).replace("~", ""); // Get the current pause name
        PauseNamePickerFragment picker = new PauseNamePickerFragment(); // Set the picker to be shown and initialize
        picker.setPickedItems(new ArrayList<>(Arrays.asList(pauseName)));
        picker.setMultipleSelect(false);
        picker.setRestoring(false);
        picker.setTitle(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.setLists, getSetList(), "projects"));
        App.Companion.getInstance().openPopup(this, picker, R.id.popupSizeSmall, LayoutUtilsKt.utils.toUnsignedShort(R.id.pauseNamePicker));
    }

    // Effectively builds the fragment
    @Override
    public void loadData() {
        String setLength, subTitle;
        int songCount, setRowId, setDuration;
        ArrayList<String> songFields;
        ArrayList<String> customFields, tags, tagNames;
        DefaultValueMap song;
        ListItem row;
        this.addSection(new SectionData(""));
        // Get the custom field keys and the tags for this set list's projects
        customFields = new ArrayList<>();
        String projectNames = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.setLists, this.getSetList(), "projects");
        for (String id: App.Companion.getInstance().getCustomFieldsForTable(BandDataStore.TableName.songs, projectNames)) { // Set the field key for the custom fields
            customFields.add("custom_" + id);
        }
        tags = App.Companion.getInstance().findTagsForProjects(projectNames);
        // Row ids hold the index in setListSongs
        setRowId = 0;
        // Loop through the sets in this set list
        for (int currentSet = 0; currentSet <= this.setListSets.size() - 1; currentSet ++) {
            ArrayList<String> currentSetList = this.setListSets.get(currentSet);
            songCount = App.Companion.getInstance().countSongs(currentSetList);
            // Add the set header
            subTitle = "";
            // The first entry of each group is its "-" header, and what follows the dash is the
            // set name id.
            String setName = currentSetList.get(0).replace("-", "");
            setLength = String.format("%s %d", this.getContext().getString(R.string.SET), currentSet + 1);
            if (songCount > 0) {
                setLength += " (" + songCount;
                if (songCount == 1) {
                    subTitle = TextHelper.helpers.toLowerCaseLocale(this.getContext().getString(R.string.SONG));
                } else {
                    subTitle = TextHelper.helpers.toLowerCaseLocale(this.getContext().getString(R.string.SONGS));
                }
                setLength += " " + subTitle;
                // A set name can opt out of showing a duration, in which case it is treated as
                // zero.
                if (!TextHelper.helpers.isTruthy(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.setNames, setName, "excludeDuration"))) {
                    setDuration = App.Companion.getInstance().countSongMatches(this.getSetList(), currentSetList);
                } else {
                    setDuration = 0;
                }
                if (setDuration > 0) {
                    setLength += " - " + FormatHelper.Formatter.formatDuration(setDuration);
                }
                setLength += ")";
            }
            // Create a row item for this set
            row = new ListItem("set_" + setRowId);
            row.setCellType(ListItem.ItemType.plain);
            row.setLabel(setLength);
            row.setSubLabel(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.setNames, setName, "name"));
            // The first set cannot be moved or deleted, which guarantees the list always starts
            // with a header.
            row.setMovable(currentSet > 0);
            row.setHasOptions(true);
            row.setDeletable(currentSet > 0);
            // Add the row to the table
            this.addCell(this.getSectionCount(), row);
            // Add cells for each song in the set list
            for (String songId : currentSetList) {
                // Add cells for each row (if they aren't the header)
                if (!songId.contains("-")) {
                    if (songId.contains("~")) { // Pause row
                        songId = songId.replace("~", "");
                        String pauseName = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.pauseNames, songId, "name"); // Get the pause name
                        int pauseDuration = TextHelper.helpers.parseLeadingInt(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.pauseNames, songId, "duration")); // Add the pause duration as text
                        if (pauseDuration > 0) {
                            pauseName += " (" + FormatHelper.Formatter.formatDuration(pauseDuration) + ")";
                        }
                        row = new ListItem("pause_" + setRowId);
                        row.setCellType(ListItem.ItemType.plain);
                        row.setLabel(this.getContext().getString(R.string.PAUSE));
                        row.setSubLabel(pauseName);
                        row.setMovable(true);
                        row.setHasOptions(true);
                        row.setDeletable(true);
                        this.addCell(this.getSectionCount(), row);
                    }
                    else { // Song row
                        song = App.Companion.getInstance().getDatabase().getRecord(BandDataStore.TableName.songs, songId);
                        if (song == null) {
                            song = new DefaultValueMap();
                        }
                        // Create a row item for this song
                        if (song.get("name").length() == 0) {
                            song.put("name", this.getContext().getString(R.string.MISSING_SONG).toUpperCase(Locale.ROOT)); // Just in case
                        }
                        songFields = new ArrayList<>(); // Will hold row subtitle
                        if (!song.get("artist").isEmpty()) {
                            songFields.add(song.get("artist"));
                        }
                        for (String fieldName : customFields) { // Get the custom fields
                            if (!song.get(fieldName).isEmpty()) {
                                songFields.add(song.get(fieldName));
                            }
                        }
                        // A tags value of "0" is treated the same as no tags.
                        if (!song.get("tags").isEmpty() && !song.get("tags").equals("0")) { // Get the tags
                            tagNames = TextHelper.helpers.split(song.get("tags"), ",");
                            // Only tags that belong to this set list's projects are shown.
                            tagNames = App.Companion.getInstance().intersect(tags, tagNames);
                            if (tagNames.size() > 0) {
                                songFields.add(TextHelper.helpers.join2(App.Companion.getInstance().getDatabase().getColumnForKeys(BandDataStore.TableName.tags, "name", tagNames), ", "));
                            }
                        }
                        if (!song.get("key").isEmpty()) { // Add the key
                            songFields.add(song.get("key"));
                        }
                        if (!song.get("timeSignature").isEmpty()) { // Add the time signature
                            songFields.add(song.get("timeSignature"));
                        }
                        if (!song.get("tempo").isEmpty() && TextHelper.helpers.parseLeadingDouble(song.get("tempo")) > 0) { // Add the tempo
                            songFields.add(song.get("tempo") + " bpm");
                        }
                        if (!song.get("duration").isEmpty() && !song.get("duration").equals("0")) { // Add the duration
                            songFields.add(FormatHelper.Formatter.formatDuration(TextHelper.helpers.parseLeadingInt(song.get("duration"))));
                        }
                        int c;
                        // Add the color
                        c = App.Companion.getInstance().getSelectedIndex();
                        if (!song.get("color").isEmpty()) {
                            try {
                                c = Color.parseColor("#" + App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.textColors, song.get("color"), "hex"));
                            } catch (Exception ignored){
                            }
                        }
                        // Create the cell
                        row = new ListItem(String.valueOf(setRowId));
                        row.setCellType(ListItem.ItemType.plain);
                        row.setLabel(song.get("name"));
                        row.setSubLabel(TextHelper.helpers.join2(songFields, " - "));
                        row.setLabelColor(c);
                        row.setDetailAction(new OpenSongEditFunction(this));
                        row.setShowsDetail(true);
                        row.setMovable(true);
                        row.setHasOptions(true);
                        row.setDeletable(true);
                        // Add the row to the table
                        this.addCell(this.getSectionCount(), row);
                    }
                }
                // This is incremented for headers as well as songs, so that it keeps matching list
                // indexes.
                setRowId += 1;
            }
            // A row to add songs to this set
            row = new ListItem("add_songs_" + currentSet); // Make it uniquely identifiable
            row.setCellType(ListItem.ItemType.plain);
            row.setLabel(this.getContext().getString(R.string.ADD_SONGS));
            row.setAddRow(true);
            this.addCell(this.getSectionCount(), row);
            // A row to add a pause to this set
            row = new ListItem("add_pause_" + currentSet); // Make it uniquely identifiable
            row.setCellType(ListItem.ItemType.plain);
            row.setLabel(this.getContext().getString(R.string.ADD_PAUSE));
            row.setAddRow(true);
            this.addCell(this.getSectionCount(), row);
            // A row to add a break after this set
            row = new ListItem("add_break_" + currentSet); // Make it uniquely identifiable
            row.setCellType(ListItem.ItemType.plain);
            row.setLabel(this.getContext().getString(R.string.ADD_BREAK));
            row.setAddRow(true);
            this.addCell(this.getSectionCount(), row);
        }
    }

    public void editSetName(String currentCell) {
        String setName;
        currentCell = currentCell.replace("set_", "");
        this.updateItem = TextHelper.helpers.parseLeadingInt(currentCell); // Index of the array we'll be changing
        // Handle the set name cell
        setName = this.setListSongs.get(this.updateItem).replace("-", ""); // Get the existing set name, strip out the dash
        SetNamePickerFragment picker = new SetNamePickerFragment();
        picker.setPickedItems(new ArrayList<>(Arrays.asList(setName)));
        picker.setMultipleSelect(false);
        picker.setRestoring(false);
        picker.setTitle(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.setLists, getSetList(), "projects"));
        App.Companion.getInstance().openPopup(this, picker, R.id.popupSizeSmall, LayoutUtilsKt.utils.toUnsignedShort(R.id.setNamePicker));
    }

    public void openSongEdit(String currentCell) {
        SongEditor editor = new SongEditor();
        editor.setItemId(this.setListSongs.get(TextHelper.helpers.parseLeadingInt(currentCell))); // Switch to song editor with the item ID passed in
        App.Companion.getInstance().openPopup(this, editor, R.id.popupSizeLarge, LayoutUtilsKt.utils.toUnsignedShort(R.id.songEdit));
    }

    /**
     * The current entries are passed in as the picked items, so the picker starts with the
     * existing songs selected.
     */
    public void addSongs() {
        // Open a SongPickerFragment
        SongPickerFragment songPicker = new SongPickerFragment();
        songPicker.setSetList(this.getSetList());
        songPicker.setPickedItems(new ArrayList<>(this.setListSongs));
        songPicker.setMultipleSelect(true);
        songPicker.setRestoring(true);
        songPicker.setTitle(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.setLists, getSetList(), "projects"));
        App.Companion.getInstance().openPopup(this, songPicker, R.id.popupSizeLarge, LayoutUtilsKt.utils.toUnsignedShort(R.id.songPicker));
    }

    // User picked one or more pause names from a PauseNamePickerFragment
    public void onPauseNamePicked(ArrayList<String> pauseNamesPicked) {
        String pauseName;
        pauseName = "";
        if (pauseNamesPicked.size() > 0) {
            pauseName = pauseNamesPicked.get(0);
        }
        // An empty pick stores a bare "~", so the row stays a pause without a name.
        this.setListSongs.set(this.updateItem, "~" + pauseName); // Add in the selected pause name
        this.setListSets = App.Companion.getInstance().splitSongsIntoGroups(this.setListSongs);
        this.refreshTable(true, false);
        this.onPickerHidden();
        this.setSaveNeeded(true);
        this.updateButtons();
    }

    public void removePlaceholders() {
        // Removes every "*" from both lists. Entries that are real ids never equal "*", so only
        // placeholders are removed.
        while (this.setListSongs.contains("*")) {
            this.setListSongs.remove("*");
        }
        while (this.completedSongs != null && this.completedSongs.contains("*")) {
            this.completedSongs.remove("*");
        }
    }

    // User picked one or more set names from a SetNamePickerFragment
    public void onSetNamePicked(ArrayList<String> setNamesPicked) {
        String setName;
        setName = "";
        if (setNamesPicked.size() > 0) {
            setName = setNamesPicked.get(0);
        }
        // An empty pick stores a bare "-", so the entry still counts as a header.
        this.setListSongs.set(this.updateItem, "-" + setName); // Add in the selected set name
        this.setListSets = App.Companion.getInstance().splitSongsIntoGroups(this.setListSongs);
        this.refreshTable(true, false);
        this.onPickerHidden();
        this.setSaveNeeded(true);
        this.updateButtons();
    }

    public String getSetList() {
        return setList;
    }

    public void setSetList(String setList) {
        this.setList = setList;
    }

    @Override
    public void onOptionsClicked(String cellId, ImageButton button) {
        ArrayList<String> sortNames;
        String moveSetPrefix, rowId;
        int lastSetIndex, thisSet;
        String rowItem;
        ArrayList<String> menuOptions = new ArrayList<>();
        ArrayList<String> disabledOptions = new ArrayList<>();
        cellId = cellId.replace("set_", "");
        cellId = cellId.replace("pause_", "");
        rowId = cellId;
        rowItem = this.setListSongs.get(TextHelper.helpers.parseLeadingInt(cellId));
        // Add placeholder lines to make recalculating rows easier
        this.addPlaceholders();
        // Set membership is worked out on the placeholder list, which is why the list row is first
        // converted to a placeholder row.
        rowId = "" + this.getRowIndex(TextHelper.helpers.parseLeadingInt(rowId));
        boolean firstSet = this.isFirstSet(Integer.parseInt(rowId));
        boolean lastSet = this.isLastSet(Integer.parseInt(rowId));
        int setNumber = this.getSetIndex(Integer.parseInt(rowId));
        this.removePlaceholders();
        if (rowItem.contains("-")) { // This is a set name
            menuOptions.add(this.getContext().getString(R.string.CHOOSE_SET_NAME));
            menuOptions.add(this.getContext().getString(R.string.MOVE_SET_UP));
            menuOptions.add(this.getContext().getString(R.string.MOVE_SET_DOWN));
            if (firstSet) {
                disabledOptions.add(this.getContext().getString(R.string.MOVE_SET_UP));
            }
            if (lastSet) {
                disabledOptions.add(this.getContext().getString(R.string.MOVE_SET_DOWN));
            }
            menuOptions.add(this.getContext().getString(R.string.SORT_SONGS_IN_SET));
            menuOptions.add(this.getContext().getString(R.string.SHUFFLE_SONGS_IN_SET));
        }
        else if (rowItem.contains("~")) { // This is a pause
            menuOptions.add(this.getContext().getString(R.string.CHOOSE_PAUSE_NAME));
        }
        else { // this is a song name
            menuOptions.add(this.getContext().getString(R.string.MOVE_SHOW_START));
            menuOptions.add(this.getContext().getString(R.string.MOVE_SHOW_END));
            menuOptions.add(this.getContext().getString(R.string.MOVE_SET_START));
            menuOptions.add(this.getContext().getString(R.string.MOVE_SET_END));
            lastSetIndex = this.setListSets.size() - 1;
            if (lastSetIndex >= 0) {
                for (thisSet = 0; thisSet <= lastSetIndex; thisSet ++) {
                    moveSetPrefix = this.getContext().getString(R.string.MOVE_SET_NUMBER);
                    moveSetPrefix = String.format(moveSetPrefix, thisSet + 1);
                    menuOptions.add(moveSetPrefix);
                }
            }
            moveSetPrefix = this.getContext().getString(R.string.MOVE_SET_NUMBER);
            moveSetPrefix = String.format(moveSetPrefix, setNumber + 1);
            // The song's own set is disabled as a move target.
            disabledOptions.add(moveSetPrefix);
        }
        // Get the fields to show for sorting
        String projectNames = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.setLists, this.getSetList(), "projects");
        HashMap<String, DefaultValueMap> itemMapped = App.Companion.getInstance().buildSmartListFields(projectNames);
        App.Companion.getInstance().getDatabase().putTempTable(itemMapped);
        ArrayList<String> itemKeysSorted = App.Companion.getInstance().getDatabase().listIds(BandDataStore.TableName.temp, "sortOrder", false, false);
        // The sort field with id "20" is left out of this menu.
        itemKeysSorted.remove("20");
        sortNames = new ArrayList<>();
        for (String id : itemKeysSorted) {
            sortNames.add(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.temp, id, "name"));
        }
        HashMap<String, java.util.List<String>> categorizedOptions = new HashMap<>();
        categorizedOptions.put(this.getContext().getString(R.string.SORT_SONGS_IN_SET), sortNames);
        this.showCategorizedMenu("cellOptions", this.getContext().getString(R.string.OPTIONS), menuOptions, categorizedOptions, -1, disabledOptions, false, new CellOptionFunction(this), this, button);
    }

    // Saves the set list if anything changed; always returns true
    @Override
    public boolean resetEditor() {
        String setListSongsString, setListCompletedSongsString, now;
        // Nothing is written when no change is pending.
        if (!this.getSaveNeeded() ) {
            return true;
        }
        setListSongsString = App.Companion.getInstance().joinWithComma(this.setListSongs);
        setListCompletedSongsString = App.Companion.getInstance().joinWithComma(this.completedSongs);
        // Write the set list
        DefaultValueMap beforeSave = App.Companion.getInstance().getDatabase().getRecord(BandDataStore.TableName.setLists, this.getSetList());
        App.Companion.getInstance().getDatabase().writeField(BandDataStore.TableName.setLists, this.getSetList(), "songs", setListSongsString);
        App.Companion.getInstance().getDatabase().writeField(BandDataStore.TableName.setLists, this.getSetList(), "completedSongs", setListCompletedSongsString);
        // Update the modified date (only if something actually changed)
        if (!Objects.equals(beforeSave, App.Companion.getInstance().getDatabase().getRecord(BandDataStore.TableName.setLists, this.getSetList()))) {
            now = FormatHelper.Formatter.formatDate(new Date(), true);
            App.Companion.getInstance().getDatabase().writeField(BandDataStore.TableName.setLists, this.getSetList(), "dateUpdated", now);
        }
        // Update the set list counts of the changed songs
        String setProjectNames = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.setLists, this.getSetList(), "projects");
        for(String songChanged: changedSongs) {
            App.Companion.getInstance().getDatabase().updateSongSetListCounts(songChanged, setProjectNames);
        }
        if (changedSongs.size() > 0) {
            LayoutPickerFragment m = (LayoutPickerFragment) App.Companion.getInstance().findPage(this.getActivity(), LayoutPickerFragment.class);
            if (m != null) {
                m.updateTitle();
            }
        }
        changedSongs.clear();
        // Pass the songs on if the device link is enabled
        if (App.Companion.getInstance().getDeviceLinker().isEnabled()) {
            App.Companion.getInstance().getDeviceLinker().putValue("set_list_songs", setListSongsString);
        }
        // Save changes
        App.Companion.getInstance().saveAndSync(true, true);
        // The superclass reset runs last, after all writes and the sync.
        super.resetEditor();
        return true;
    }

    public void refreshView() {
        this.refreshTable(true, false);
    }

    /**
     * Inserts the picked songs just before the header of the set that follows setNumber. If
     * setNumber is the last set, they go at the end of the list.
     */
    public void onSongsPicked(ArrayList<String> songsPicked) {
        int insertAt, thisSet;
        int completedSongsCount;
        // Add one or more songs
        if (songsPicked.size() > 0) {
            // First scan to find the proper insertion point
            insertAt = 0;
            thisSet = 0;
            while (insertAt < this.setListSongs.size()) {
                if (this.setListSongs.get(insertAt).contains("-")) { // A set starts
                    if (thisSet == this.setNumber + 1) { // Break when we're in the next set
                        break;
                    }
                    thisSet += 1; // Otherwise count this set and move on
                }
                insertAt += 1;
            }
            // Add the songs
            for (String nextSong: songsPicked) {
                this.setListSongs.add(insertAt, nextSong);
                completedSongsCount = 0;
                if (this.completedSongs != null) {
                    completedSongsCount = this.completedSongs.size();
                }
                // completedSongs gets a "0" only when it already reaches this position. If it is
                // shorter, its length is left as it is.
                if (completedSongsCount >= insertAt && this.completedSongs != null) { // Only when the completed list reaches this index
                    this.completedSongs.add(insertAt, "0");
                }
                this.changedSongs.add(nextSong); // We know we need to recalculate set lists for these songs
                insertAt += 1;
            }
            // Recalculate sets and update the table
            this.setListSets = App.Companion.getInstance().splitSongsIntoGroups(this.setListSongs);
            this.refreshTable(true, false);
            this.onPickerHidden();
            // Save the changes
            this.setSaveNeeded(true);
            this.updateButtons();
        }
    }

    /**
     * The sort puts songs in the chosen order and then puts headers and pauses back at their old
     * positions within the set.
     */
    public void sortSetSongs(String currentCell, String sortBy) {
        int setIndex;
        ArrayList<String> sortedSongs;
        DefaultValueMap song;
        HashMap<String, DefaultValueMap> itemMapped;
        // Sort songs in a set
        String songId;
        currentCell = currentCell.replace("set_", "");
        // Temporarily add placeholder lines to make recalculating rows easier
        this.addPlaceholders();
        // sortBy is a field name, or "random" for a shuffle.
        setIndex = this.getSetIndex(this.getRowIndex(TextHelper.helpers.parseLeadingInt(currentCell)));
        // Remove temporary placeholder lines
        this.removePlaceholders();
        ArrayList<String> setSongs = this.setListSets.get(setIndex);
        itemMapped = new HashMap<>();
        for(String id: setSongs) {
            song = App.Companion.getInstance().getDatabase().getRecord(BandDataStore.TableName.songs, id);
            if (song == null && !id.contains("-") && !id.contains("~")) {
                song = new DefaultValueMap();
            }
            if (song != null) {
                itemMapped.put(id, song);
            }
        }
        App.Companion.getInstance().getDatabase().putTempTable(itemMapped);
        sortedSongs = App.Companion.getInstance().getDatabase().listIds(BandDataStore.TableName.temp, sortBy, false, false);
        // Restore set and pause markers at their positions
        for (int i = 0; i<= setSongs.size() - 1; i ++) {
            songId = setSongs.get(i);
            if (songId.contains("-") || songId.contains("~")) {
                // Headers and pauses are not in the temp table, so they have to be reinserted at
                // their original indexes.
                sortedSongs.add(i, songId);
            }
        }
        // Update setListSongs
        this.setListSets.set(setIndex, sortedSongs);
        this.setListSongs = App.Companion.getInstance().flattenSongs(this.setListSets);
        // completedSongs is dropped here because it cannot be realigned after the reorder.
        this.completedSongs = null;
        // Update the table
        this.refreshTable(true, false);
        this.setSaveNeeded(true);
        this.updateButtons();
    }

    @Override
    public void completePicking() {
        // Load the existing set list
        if (this.getSaveNeeded()) {
            return;
        }
        this.setListSongs = App.Companion.getInstance().songsFromString(App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.setLists, this.getSetList(), "songs"));
        String completedSongs = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.setLists, this.getSetList(), "completedSongs");
        if (!"".equals(completedSongs)) {
            this.completedSongs = TextHelper.helpers.split(completedSongs, ",");
            // A completedSongs list whose length does not match is discarded instead of being
            // allowed to fall out of step.
            if ((this.completedSongs == null ? 0 : this.completedSongs.size()) != this.setListSongs.size()) {
                this.completedSongs = null;
            }
        }
        // If the setListSongs array is empty, add a blank set record
        if (this.setListSongs.size() == 0) {
            // An empty set list becomes a single unnamed set.
            this.setListSongs.add("-");
        }
        // Make sure the list starts with a title row
        if (this.setListSongs.size() > 0) {
            // Every later index calculation assumes that entry 0 is a header.
            if (!this.setListSongs.get(0).contains("-")) { // Must start with a set header
                this.setListSongs.add(0, "-");
                if (this.completedSongs != null) {
                    this.completedSongs.add(0, "0");
                }
            }
        }
        // Split the list of songs into arrayLists
        this.setListSets = App.Companion.getInstance().splitSongsIntoGroups(this.setListSongs);
        this.setLoading(true);
        this.setEditable(true);
        // Update the table
        this.refreshTable(true, false);
        this.onPickerHidden();
        super.completePicking();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        ArrayList<String> itemsPicked;
        // One or more songs were picked
        if (requestCode == LayoutUtilsKt.utils.toUnsignedShort(R.id.songPicker) && resultCode == 1) {
            itemsPicked = resultData.getStringArrayListExtra("itemsPicked");
            if (itemsPicked != null) {
                this.onSongsPicked(itemsPicked);
            }
        }
        else if (requestCode == LayoutUtilsKt.utils.toUnsignedShort(R.id.songEdit)) { // Returning from Song Edit, refresh the table
            this.refreshView();
        }
        else if (requestCode == LayoutUtilsKt.utils.toUnsignedShort(R.id.setNamePicker) && resultCode == 1) {
            itemsPicked = resultData.getStringArrayListExtra("itemsPicked");
            if (itemsPicked != null) {
                onSetNamePicked(itemsPicked);
            }
        }
        else if (requestCode == LayoutUtilsKt.utils.toUnsignedShort(R.id.pauseNamePicker) && resultCode == 1) {
            itemsPicked = resultData.getStringArrayListExtra("itemsPicked");
            if (itemsPicked != null) {
                onPauseNamePicked(itemsPicked);
            }
        }
        else if (requestCode == LayoutUtilsKt.utils.toUnsignedShort(R.id.confirmRevert) && resultCode == 1) {
            // Discard changes and revert to the original list
            this.revertChanges();
        }
        else { // Not handled here, pass it to the superclass
            super.onActivityResult(requestCode, resultCode, resultData);
        }
    }

    // Add a pause or break
    public void addPauseOrBreak(String type, String indexCell) {
        String newItem;
        int i;
        TableIndex path;
        path = this.indexOfCell(indexCell);
        if (path == null) {
            return;
        }
        i = path.getRow();
        // A pause goes one row up, a break two rows up
        if (type.equals("pause")) {
            newItem = "~";
            i -= 1;
        }
        else if (type.equals("break")) {
            newItem = "-";
            i = i - 2;
        }
        else {
            return;
        }
        // Temporarily add placeholder lines to make recalculating rows easier
        this.addPlaceholders();
        // Add the new item at the computed row
        this.setListSongs.add(i, newItem);
        // Add it to the completed songs list, too (if applicable)
        if (this.completedSongs != null) {
            this.completedSongs.add(i, "0");
        }
        // Remove temporary placeholder lines and recalculate sets
        this.removePlaceholders();
        this.setListSets = App.Companion.getInstance().splitSongsIntoGroups(this.setListSongs);
        // Update the table
        this.refreshTable(true, false);
        // Scroll down a bit
        if (type.equals("break")) {
            TableListFragment listFragment = this.getTableAdapter();
            if (listFragment != null) {
                ListView listView = listFragment.getListView();
                if (listView != null) {
                    // The list scrolls up by one cell height after a break is added.
                    listView.smoothScrollBy(0 - this.getCellHeight(), (int) App.Companion.getInstance().getPageLimit());
                }
            }
        }
        this.onPickerHidden();
        // Save the changes
        this.setSaveNeeded(true);
        this.updateButtons();
    }

    /**
     * Maps an index into the plain list to the row index with placeholders present. For example,
     * with a header, two songs, three "*" and another header, plain index 3 becomes row 6.
     */
    public int getRowIndex(int setListIndex) {
        // Converts an index into the list without placeholders to an index into the list with placeholder asterisks
        int i, rowIndex, adjustedIndex;
        rowIndex = 0;
        adjustedIndex = setListIndex;
        if (adjustedIndex > 0) {
            for (i = 1; i <= adjustedIndex; i++) {
                rowIndex++;
                // A placeholder doesn't count, so extend the range by one
                if (this.setListSongs.get(i).equals("*")) {
                    adjustedIndex++;
                }
            }
        }
        return rowIndex;
    }

    public void cellOptionSelected(int optionIndex, int position) {
        String rowId, rowItem;
        String cellId = this.getSelectedCellId();
        if (cellId == null) {
            return;
        }
        rowId = cellId.replace("set_", "");
        rowId = rowId.replace("pause_", "");
        rowItem = this.setListSongs.get(TextHelper.helpers.parseLeadingInt(rowId));
        if (rowItem.contains("-")) { // This is a set header
            switch (optionIndex) {
                case 0: // Choose set name
                    this.editSetName(rowId);
                    break;
                case 1: // Move up
                    this.moveSet(rowId, true);
                    break;
                case 2: // Move down
                    this.moveSet(rowId, false);
                    break;
                case 3: // Sort
                    HashMap<String, DefaultValueMap> itemMapped;
                    DefaultValueMap itemTypes;
                    String projectNames = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.setLists, this.getSetList(), "projects");
                    itemMapped = App.Companion.getInstance().buildSmartListFields(projectNames);
                    App.Companion.getInstance().getDatabase().putTempTable(itemMapped);
                    ArrayList<String> itemKeysSorted = App.Companion.getInstance().getDatabase().listIds(BandDataStore.TableName.temp, "sortOrder", false, false);
                    itemKeysSorted.remove("20");
                    itemTypes = itemMapped.get(itemKeysSorted.get(position));
                    if (itemTypes != null) {
                        String sortField = itemTypes.get("field");
                        if (sortField != null) {
                            this.sortSetSongs(rowId, sortField);
                        }
                    }
                    break;
                case 4: // Shuffle
                    this.sortSetSongs(rowId, "random");
                    break;
            }
        }
        else if (rowItem.contains("~")) { // This is a pause
            if (optionIndex == 0) {
                this.editPauseName(rowId);
            }
        }
        else { // This is a song
            switch (optionIndex) {
                case 0: // Move to show start
                    this.moveToSetStart(rowId);
                    break;
                case 1: // Move to show end
                    this.moveToShowEnd(rowId);
                    break;
                case 2: // Move to set start
                    this.moveToPreviousSet(rowId);
                    break;
                case 3: // Move to set end
                    this.moveToSetEnd(rowId);
                    break;
                default: // Move to the selected set
                    // Options 4 and above are the per-set targets, 0-based from the first set.
                    this.moveToSetIndex(rowId, optionIndex - 4);
                    break;
            }
        }
    }

    // Takes in a set number and returns the row index of that set's header (or the list size if there is no such set)
    public int findSetStart(int setNumber) {
        int i, thisSet ;
        thisSet = -1;
        for (i=0; i<this.setListSongs.size(); i++) {
            // A set start is always a dash followed by the set name, so just search for the dash
            if (this.setListSongs.get(i).contains("-")) {
                thisSet += 1;
                if (thisSet == setNumber) {
                    break;
                }
            }
        }
        return i;
    }

}
