/*
 * Builds and runs a settings table for the set list: which buttons and fields it shows, the order
 * of those fields, text scales and display switches. onCreate fills two maps of labels and sort
 * positions once. loadData copies the current button and field lists from the main screen's set
 * list fragment and builds the table sections from them. onFieldChanged and onCellMoved keep those
 * lists in step with switch and drag edits, and resetEditor writes the values back to the fragment
 * and the wrapper and redraws it. Cell ids carry section prefixes such as setListButtons and
 * setListFields, which onFieldChanged strips to get back the button or field id.
 */
package app.screens;

import android.os.Bundle;
import android.view.View;

import app.table.NamedFragment;
import app.table.SectionData;
import app.table.TableFragment;
import app.util.DefaultValueMap;
import app.util.FormatHelper;
import app.util.TextHelper;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.superclasses.ListItem;
import com.lanritor.bandhelper.superclasses.MoveResizeRotate;

import java.util.ArrayList;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Settings editor for components of the set list view
 */

public final class SetListSettings extends NamedFragment {
    /**
     * Ids of the buttons the set list shows. loadData fills it from a copy of the fragment's
     * button types, onFieldChanged adds or removes ids as switches change, and resetEditor hands
     * it back to the fragment.
     */
    private ArrayList<String> listButtons = new ArrayList<>();
    /**
     * Button id to a map holding "name" (label) and "sortOrder" (1-based insertion position),
     * built once in onCreate.
     */
    private HashMap<String, DefaultValueMap> buttonSettings = new HashMap<>();
    /**
     * Ids of the fields shown, in display order. onCellMoved treats row positions in the
     * setListFieldsOrder section as indexes into this list, so loadData builds those rows by
     * walking this list in order.
     */
    private ArrayList<String> listFields = new ArrayList<>();
    /**
     * Same shape as buttonSettings, but for fields. Custom fields are keyed as custom_ plus their
     * record id, so they share one map with built-in keys such as artist.
     */
    private HashMap<String, DefaultValueMap> fieldSettings = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //buttons
        DefaultValueMap documentButtonSetting = new DefaultValueMap();
        String documentButton = getContext().getString(R.string.DOCUMENT_BUTTON);
        documentButtonSetting.put("name", documentButton);
        // The map is empty before this put, so this entry gets sortOrder 1. Each later put adds a
        // new key, so the button entries are numbered 1 through 12 in the order written here, and
        // loadData sorts by that number.
        documentButtonSetting.put("sortOrder", String.valueOf(buttonSettings.keySet().size() + 1));
        buttonSettings.put("documentButton", documentButtonSetting);

        DefaultValueMap multipleDocumentButtonsSetting = new DefaultValueMap();
        String multipleDocumentButtons = getContext().getString(R.string.MULTIPLE_DOCUMENT_BUTTONS);
        multipleDocumentButtonsSetting.put("name", multipleDocumentButtons);
        multipleDocumentButtonsSetting.put("sortOrder", String.valueOf(buttonSettings.keySet().size() + 1));
        buttonSettings.put("multipleDocumentButtons", multipleDocumentButtonsSetting);

        DefaultValueMap multipleMarkerButtonsSetting = new DefaultValueMap();
        String multipleMarkerButtons = getContext().getString(R.string.DOCUMENT_MARKERS);
        multipleMarkerButtonsSetting.put("name", multipleMarkerButtons);
        multipleMarkerButtonsSetting.put("sortOrder", String.valueOf(buttonSettings.keySet().size() + 1));
        buttonSettings.put("multipleMarkerButtons", multipleMarkerButtonsSetting);

        DefaultValueMap recordingButtonSetting = new DefaultValueMap();
        String recordingButton = getContext().getString(R.string.RECORDING_BUTTON);
        recordingButtonSetting.put("name", recordingButton);
        recordingButtonSetting.put("sortOrder", String.valueOf(buttonSettings.keySet().size() + 1));
        buttonSettings.put("recordingButton", recordingButtonSetting);

        DefaultValueMap multipleRecordingButtonsSetting = new DefaultValueMap();
        String multipleRecordingButtons = getContext().getString(R.string.MULTIPLE_RECORDING_BUTTONS);
        multipleRecordingButtonsSetting.put("name", multipleRecordingButtons);
        multipleRecordingButtonsSetting.put("sortOrder", String.valueOf(buttonSettings.keySet().size() + 1));
        buttonSettings.put("multipleRecordingButtons", multipleRecordingButtonsSetting);

        DefaultValueMap midiButtonSetting = new DefaultValueMap();
        String midiButton = getContext().getString(R.string.MIDI_BUTTON);
        midiButtonSetting.put("name", midiButton);
        midiButtonSetting.put("sortOrder", String.valueOf(buttonSettings.keySet().size() + 1));
        buttonSettings.put("midiButton", midiButtonSetting);

        DefaultValueMap multipleMidiButtonsSetting = new DefaultValueMap();
        String multipleMidiButtons = getContext().getString(R.string.MULTIPLE_MIDI_BUTTONS);
        multipleMidiButtonsSetting.put("name", multipleMidiButtons);
        multipleMidiButtonsSetting.put("sortOrder", String.valueOf(buttonSettings.keySet().size() + 1));
        buttonSettings.put("multipleMidiButtons", multipleMidiButtonsSetting);

        DefaultValueMap notesButtonSetting = new DefaultValueMap();
        String notesButton = getContext().getString(R.string.NOTES_BUTTON);
        notesButtonSetting.put("name", notesButton);
        notesButtonSetting.put("sortOrder", String.valueOf(buttonSettings.keySet().size() + 1));
        buttonSettings.put("notesButton", notesButtonSetting);

        DefaultValueMap tempoButtonSetting = new DefaultValueMap();
        String tempoButton = getContext().getString(R.string.TEMPO_BUTTON);
        tempoButtonSetting.put("name", tempoButton);
        tempoButtonSetting.put("sortOrder", String.valueOf(buttonSettings.keySet().size() + 1));
        buttonSettings.put("tempoButton", tempoButtonSetting);

        DefaultValueMap pitchButtonSetting = new DefaultValueMap();
        String pitchButton = getContext().getString(R.string.PITCH_BUTTON);
        pitchButtonSetting.put("name", pitchButton);
        pitchButtonSetting.put("sortOrder", String.valueOf(buttonSettings.keySet().size() + 1));
        buttonSettings.put("pitchButton", pitchButtonSetting);

        DefaultValueMap automationButtonSetting = new DefaultValueMap();
        String automationButton = getContext().getString(R.string.AUTOMATION_BUTTON);
        automationButtonSetting.put("name", automationButton);
        automationButtonSetting.put("sortOrder", String.valueOf(buttonSettings.keySet().size() + 1));
        buttonSettings.put("automationButton", automationButtonSetting);

        DefaultValueMap moreButtonSetting = new DefaultValueMap();
        String moreButton = getContext().getString(R.string.MORE_BUTTON);
        moreButtonSetting.put("name", moreButton);
        moreButtonSetting.put("sortOrder", String.valueOf(buttonSettings.keySet().size() + 1));
        buttonSettings.put("moreButton", moreButtonSetting);

        //fields
        DefaultValueMap artistSetting = new DefaultValueMap();
        String artist = getContext().getString(R.string.ARTIST);
        artistSetting.put("name", artist);
        // Fields are numbered the same way in their own map: artist gets 1, and every field added
        // after it takes the next number.
        artistSetting.put("sortOrder", String.valueOf(fieldSettings.keySet().size() + 1));
        fieldSettings.put("artist", artistSetting);

        // Custom song fields are numbered right after artist and before the MIDI, tag and song
        // detail fields.
        ArrayList<String> customFieldIds = App.Companion.getInstance().getCustomFieldsForTable(BandDataStore.TableName.songs, null);
        for (String ID : customFieldIds) {
            // The custom_ prefix keeps custom ids apart from built-in keys. loadData strips it
            // again to look up a custom field's name.
            String ID2 = String.format("custom_%s", ID);
            String name = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.customFields, ID, "name");
            // A custom field with an empty name gets no entry and uses up no sortOrder number.
            // Example: with custom fields A (named), B (unnamed) and C (named), A gets 2, C gets 3
            // and midiSong gets 4.
            if (!name.equals("")) {
                DefaultValueMap customSetting = new DefaultValueMap();
                customSetting.put("name", name);
                customSetting.put("sortOrder", String.valueOf(fieldSettings.keySet().size() + 1));
                fieldSettings.put(ID2, customSetting);
            }
        }

        DefaultValueMap songNumberSetting = new DefaultValueMap();
        String songNumber = getContext().getString(R.string.MIDI_SONG_NUMBER);
        songNumberSetting.put("name", songNumber);
        songNumberSetting.put("sortOrder", String.valueOf(fieldSettings.keySet().size() + 1));
        fieldSettings.put("midiSong", songNumberSetting);

        DefaultValueMap documentLocationSetting = new DefaultValueMap();
        String documentLocation = getContext().getString(R.string.MIDI_PROGRAM_NUMBER);
        documentLocationSetting.put("name", documentLocation);
        documentLocationSetting.put("sortOrder", String.valueOf(fieldSettings.keySet().size() + 1));
        fieldSettings.put("midiProgram", documentLocationSetting);

        DefaultValueMap tagsSetting = new DefaultValueMap();
        // The string resource for this label is the id that TextHelper.helpers.localizeHeading
        // returns for R.string.TAGS, not R.string.TAGS directly.
        String tags = getContext().getString(TextHelper.helpers.localizeHeading(getActivity(), R.string.TAGS));
        tagsSetting.put("name", tags);
        tagsSetting.put("sortOrder", String.valueOf(fieldSettings.keySet().size() + 1));
        fieldSettings.put("tags", tagsSetting);

        DefaultValueMap songKeySetting = new DefaultValueMap();
        String key = getContext().getString(R.string.KEY);
        songKeySetting.put("name", key);
        songKeySetting.put("sortOrder", String.valueOf(fieldSettings.keySet().size() + 1));
        fieldSettings.put("key", songKeySetting);

        DefaultValueMap timeSignatureSetting = new DefaultValueMap();
        String timeSignature = getContext().getString(R.string.TIME_SIGNATURE);
        timeSignatureSetting.put("name", timeSignature);
        timeSignatureSetting.put("sortOrder", String.valueOf(fieldSettings.keySet().size() + 1));
        fieldSettings.put("timeSignature", timeSignatureSetting);

        DefaultValueMap tempoSetting = new DefaultValueMap();
        String tempo = getContext().getString(R.string.TEMPO);
        tempoSetting.put("name", tempo);
        tempoSetting.put("sortOrder", String.valueOf(fieldSettings.keySet().size() + 1));
        fieldSettings.put("tempo", tempoSetting);

        DefaultValueMap durationSetting = new DefaultValueMap();
        String duration = getContext().getString(R.string.DURATION);
        durationSetting.put("name", duration);
        durationSetting.put("sortOrder", String.valueOf(fieldSettings.keySet().size() + 1));
        fieldSettings.put("duration", durationSetting);

        DefaultValueMap ratingSetting = new DefaultValueMap();
        String rating = getContext().getString(R.string.RATING);
        ratingSetting.put("name", rating);
        ratingSetting.put("sortOrder", String.valueOf(fieldSettings.keySet().size() + 1));
        fieldSettings.put("rating", ratingSetting);
    }



    //region ITEM MANAGEMENT
    @Override
    public void onCellMoved(@NotNull String cellId, int section, int fromRow, int fromColumn, int toRow) {
        // The field id is moved within listFields first. For [artist, tags, key], moving fromRow 0
        // to toRow 2 removes artist to give [tags, key], then inserts it at 2 to give [tags, key,
        // artist]. The table row is then moved the same way, so list index and row index stay
        // paired.
        String name = listFields.get(fromRow);
        listFields.remove(fromRow);
        listFields.add(toRow, name);
        moveCell("setListFieldsOrder", fromRow, toRow);
        // After the redraw, the change is reported under the id setListFieldsOrder. In
        // onFieldChanged that id matches neither the buttons branch nor the field-switch branch,
        // so only the superclass handling runs.
        this.refreshTable(false, false);

        //make changes to collection
        onFieldChanged("setListFieldsOrder");
    }

    /**
     * Called when the expandToFullScreen cell is tapped, through ExpandToFullScreenAction; the
     * cell id is ignored. Nothing happens unless the wrapper's delegate is a MainScreen, which
     * then fits the wrapper to the screen.
     */
    public final void expandToFullScreen(@NotNull String cellId) {
        MoveResizeRotate.MoveResizeRotateListener delegate = getWrapper().getDelegate();
        if (delegate instanceof MainScreen) {
            ((MainScreen)delegate).fitWrapperToScreen(getWrapper());
        }
    }
    //endregion



    //region DATA MANAGEMENT
    @Override
    public void loadData() {
        App.Companion companion = App.Companion;
        // The set list being edited is the one held by the navigation controller, which must be a
        // MainScreen for this cast to succeed. resetEditor reaches the same set list the same way.
        MainScreen settings = (MainScreen)companion.getInstance().getNavigationController();
        SetListFragment preferences = settings.getSetListViewSongs();
        // Both lists are copied into new ArrayLists, so edits made here do not touch the
        // fragment's lists until resetEditor passes them back.
        listButtons = new ArrayList<>(preferences.getButtonTypes());
        listFields = new ArrayList<>(preferences.getFieldNames());

        // ArrayList.remove(Object) drops only the first empty-string entry; any further empty
        // entries stay in the list.
        listButtons.remove("");
        listFields.remove("");

        //add first section
        String sectionName;
        String cellName;
        String label;
        ListItem cell;

        //CONTENT FOR WRAPPER CELLS
        addSection(new SectionData("expandToFullScreen"));

        cellName = "expandToFullScreen";
        cell = new ListItem(cellName);
        cell.setItemType(ListItem.ItemType.cellButton);
        label = getContext().getString(R.string.EXPAND_TO_FULL_SCREEN);
        cell.setLabel(label);
        // Tapping this button calls expandToFullScreen on this fragment through the function
        // reference.
        cell.setAction(new ExpandToFullScreenAction(this));
        cell.setEnabled(true);
        addCell(getSectionCount(), cell);

        addSection(new SectionData("wrapperSettings"));

        cellName = "showInitially";
        cell = new ListItem(cellName);
        cell.setItemType(ListItem.ItemType.switchInput);
        label = getContext().getString(R.string.SHOW_INITIALLY);
        cell.setLabel(label);
        String value = getWrapper().getShowInitially();
        // A wrapper with no stored value shows this switch as on.
        if (value == null) { value = "1"; }
        cell.setValue(value);
        addCell(getSectionCount(), cell);


        //ADVANCED SETTINGS
        SectionData sectionData = new SectionData("setListText");
        label = getContext().getString(R.string.SET_LIST_TEXT);
        sectionData.setTitle(label);
        addSection(sectionData);

        // Each scale picker runs from 20 to 200 percent in steps of 5 and starts from a value read
        // from the set list. resetEditor reads the pickers back by these cell ids, so the ids must
        // match its keys.
        cellName = "listHeaderTextScale";
        cell = new ListItem(cellName);
        cell.setItemType(ListItem.ItemType.numberPicker);
        label = getContext().getString(R.string.LIST_HEADER_TEXT_SCALE);
        cell.setLabel(label);
        cell.setMinValue(20.0);
        cell.setMaxValue(200.0);
        cell.setStepValue(5.0);
        cell.setUnit("%");
        cell.setValue(String.valueOf(preferences.getTextSize()));
        cell.setEnabled(true);
        addCell(getSectionCount(), cell);

        cellName = "listHeaderDetailsScale";
        cell = new ListItem(cellName);
        cell.setItemType(ListItem.ItemType.numberPicker);
        label = getContext().getString(R.string.LIST_HEADER_DETAILS_SCALE);
        cell.setLabel(label);
        cell.setMinValue(20.0);
        cell.setMaxValue(200.0);
        cell.setStepValue(5.0);
        cell.setUnit("%");
        cell.setValue(String.valueOf(preferences.getIconSize2()));
        cell.setEnabled(true);
        addCell(getSectionCount(), cell);

        cellName = "listSubheaderTextScale";
        cell = new ListItem(cellName);
        cell.setItemType(ListItem.ItemType.numberPicker);
        label = getContext().getString(R.string.LIST_SUBHEADER_TEXT_SCALE);
        cell.setLabel(label);
        cell.setMinValue(20.0);
        cell.setMaxValue(200.0);
        cell.setStepValue(5.0);
        cell.setUnit("%");
        cell.setValue(String.valueOf(preferences.getButtonSize()));
        cell.setEnabled(true);
        addCell(getSectionCount(), cell);

        cellName = "listMultipleButtonsScale";
        cell = new ListItem(cellName);
        cell.setItemType(ListItem.ItemType.numberPicker);
        label = getContext().getString(R.string.LIST_MULTIPLE_BUTTONS_SCALE);
        cell.setLabel(label);
        cell.setMinValue(20.0);
        cell.setMaxValue(200.0);
        cell.setStepValue(5.0);
        cell.setUnit("%");
        cell.setValue(String.valueOf(preferences.getCellWidth()));
        cell.setEnabled(true);
        addCell(getSectionCount(), cell);

        cellName = "listTextScale";
        cell = new ListItem(cellName);
        cell.setItemType(ListItem.ItemType.numberPicker);
        label = getContext().getString(R.string.LIST_TEXT_SCALE);
        cell.setLabel(label);
        cell.setMinValue(20.0);
        cell.setMaxValue(200.0);
        cell.setStepValue(5.0);
        cell.setUnit("%");
        cell.setValue(String.valueOf(preferences.getRowHeight2()));
        cell.setEnabled(true);
        addCell(getSectionCount(), cell);

        cellName = "listDetailsScale";
        cell = new ListItem(cellName);
        cell.setItemType(ListItem.ItemType.numberPicker);
        label = getContext().getString(R.string.LIST_DETAILS_SCALE);
        cell.setLabel(label);
        cell.setMinValue(20.0);
        cell.setMaxValue(200.0);
        cell.setStepValue(5.0);
        cell.setUnit("%");
        cell.setValue(String.valueOf(preferences.getDetailSize()));
        cell.setEnabled(true);
        addCell(getSectionCount(), cell);

        cellName = "listSongNumbers";
        cell = new ListItem(cellName);
        cell.setItemType(ListItem.ItemType.switchInput);
        label = getContext().getString(R.string.SONG_NUMBER);
        cell.setLabel(label);
        // Switch cells hold "1" for on and "0" for off, taken from the set list's boolean flags.
        value = preferences.isShowNumbers() ? "1" : "0";
        cell.setValue(value);
        addCell(getSectionCount(), cell);

        cellName = "listSetNumbering";
        cell = new ListItem(cellName);
        cell.setItemType(ListItem.ItemType.switchInput);
        label = getContext().getString(R.string.SET_NUMBERING);
        cell.setLabel(label);
        value = preferences.isShowPlaceholders() ? "1" : "0";
        cell.setValue(value);
        addCell(getSectionCount(), cell);

        cellName = "listTextColors";
        cell = new ListItem(cellName);
        cell.setItemType(ListItem.ItemType.switchInput);
        label = getContext().getString(R.string.COLORS);
        cell.setLabel(label);
        value = preferences.isColorCells() ? "1" : "0";
        cell.setValue(value);
        addCell(getSectionCount(), cell);

        //SET LIST BUTTONS
        sectionData = new SectionData("setListButtons");
        label = getContext().getString(R.string.SET_LIST_BUTTONS);
        sectionData.setTitle(label);
        addSection(sectionData);

        // The button map is stored as the temp table so that listIds can return its keys ordered
        // by sortOrder. These ids are read before putTempTable is called again with the field map
        // below.
        App.Companion.getInstance().getDatabase().putTempTable(buttonSettings);
        ArrayList<String> buttonIds = App.Companion.getInstance().getDatabase().listIds(BandDataStore.TableName.temp, "sortOrder", false, false);
        for (String ID : buttonIds) {
            sectionName = "setListButtons";
            // A cell id is the section name plus the button id: setListButtons plus midiButton
            // gives setListButtonsmidiButton. onFieldChanged strips the prefix to get midiButton
            // back.
            cellName = sectionName + ID;
            cell = new ListItem(cellName);
            cell.setItemType(ListItem.ItemType.switchInput);
            DefaultValueMap setting = buttonSettings.get(ID);
            // The label falls back to an empty string when the id has no settings entry or the
            // entry has no name.
            label = setting != null ? setting.get("name") : "";
            if (label == null) { label = ""; }
            cell.setLabel(label);
            // The switch is on when the id appears in the copied button list.
            value = listButtons.contains(ID) ? "1" : "0";
            cell.setValue(value);
            addCell(getSectionCount(), cell);
        }

        //SET LIST FIELDS
        sectionData = new SectionData("setListFields");
        label = getContext().getString(R.string.SET_LIST_FIELDS);
        sectionData.setTitle(label);
        addSection(sectionData);

        // Same steps as for buttons: store the field map, list its keys by sortOrder, and build
        // one switch per field. A switch is on when listFields contains the id.
        App.Companion.getInstance().getDatabase().putTempTable(fieldSettings);
        ArrayList<String> fieldIds = App.Companion.getInstance().getDatabase().listIds(BandDataStore.TableName.temp, "sortOrder", false, false);
        for (String ID : fieldIds) {
            sectionName = "setListFields";
            cellName = sectionName + ID;
            cell = new ListItem(cellName);
            cell.setItemType(ListItem.ItemType.switchInput);
            DefaultValueMap setting = fieldSettings.get(ID);
            label = setting != null ? setting.get("name") : "";
            if (label == null) { label = ""; }
            cell.setLabel(label);
            value = listFields.contains(ID) ? "1" : "0";
            cell.setValue(value);
            addCell(getSectionCount(), cell);
        }

        //SET LIST FIELDS ORDER
        sectionData = new SectionData("setListFieldsOrder");
        label = getContext().getString(R.string.SET_LIST_FIELDS_ORDER);
        sectionData.setTitle(label);
        addSection(sectionData);

        // The loop walks a copy because the custom-field branch removes ids from listFields, and
        // removing from a list while iterating over it throws ConcurrentModificationException.
        ArrayList<String> removeFields = new ArrayList<>(listFields);
        for (String ID : removeFields) {
            // A field known to fieldSettings gets a visible, indented row labelled from its
            // settings entry.
            if (fieldSettings.get(ID) != null) {
                sectionName = "setListFieldsOrder";
                cellName = sectionName + ID;
                cell = new ListItem(cellName);
                cell.setItemType(ListItem.ItemType.plain);
                DefaultValueMap setting = fieldSettings.get(ID);
                label = setting != null ? setting.get("name") : "";
                if (label == null) { label = ""; }
                cell.setLabel(label);
                cell.setIndented(true);
                addCell(getSectionCount(), cell);
            } else if (ID.startsWith("custom_")) {
                //this is a custom field
                String customFieldId = ID.replace("custom_", "");
                // A custom_ id that is missing from fieldSettings is looked up by its bare record
                // id. If it still has a name, it gets a hidden row and keeps its place in
                // listFields. If the name is empty, the id is dropped from listFields, so
                // resetEditor no longer saves it. An id that matches neither case stays in
                // listFields with no row.
                label = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.customFields, customFieldId, "name");
                if (!label.equals("")) {
                    sectionName = "setListFieldsOrder";
                    cellName = sectionName + ID;
                    cell = new ListItem(cellName);
                    cell.setItemType(ListItem.ItemType.plain);
                    cell.setLabel(label);
                    cell.setVisible(false);
                    addCell(getSectionCount(), cell);
                } else {
                    listFields.remove(ID);
                }
            }
        }
    }

    @Override
    public boolean resetEditor() {
        String key;

        key = "showInitially";
        // showInitially is saved on the wrapper; every other value below goes to the set list.
        getWrapper().setShowInitially(getSwitchString(key));

        App.Companion companion = App.Companion;
        MainScreen settings = (MainScreen)companion.getInstance().getNavigationController();
        SetListFragment preferences = settings.getSetListViewSongs();

        key = "listHeaderTextScale";
        // Each scale picker is read back as an int by its cell id and written to the set list.
        preferences.setTextSize(getIntValue(key));
        key = "listHeaderDetailsScale";
        preferences.setRowHeight(getIntValue(key));
        key = "listSubheaderTextScale";
        preferences.setButtonSize(getIntValue(key));
        key = "listMultipleButtonsScale";
        preferences.setCellWidth(getIntValue(key));
        key = "listTextScale";
        preferences.setIconSize(getIntValue(key));
        key = "listDetailsScale";
        preferences.setHeaderHeight(getIntValue(key));
        key = "listSongNumbers";
        preferences.setShowNumbers(isSwitchChecked(key));
        key = "listSetNumbering";
        preferences.setShowPlaceholders(isSwitchChecked(key));
        key = "listTextColors";
        preferences.setColorCells(isSwitchChecked(key));
        // The edited id lists are handed over as they are; loadData copies them again when the
        // editor is next filled.
        preferences.setButtonTypes(listButtons);
        preferences.setFieldNames(listFields);

        // The set list is redrawn with the new values before the superclass finishes the editor.
        // The method always returns true.
        preferences.refreshTable(true, false);

        super.resetEditor();

        return true;
    }

    @Override
    public void completePicking() {
        // The superclass step runs first, then the delete and copy buttons are hidden. Each lookup
        // is skipped when the fragment has no view or the button is missing.
        super.completePicking();

        View view = getView();
        View v = view == null ? null : view.findViewById(R.id.delete_button);
        if (v != null) {
            v.setVisibility( View.GONE);
        }
        view = getView();
        v = view == null ? null : view.findViewById(R.id.copy_button);
        if (v != null) {
            v.setVisibility( View.GONE);
        }

        // Finally the table is marked as loading and editable, then redrawn.
        setLoading(true);
        setEditable(true);
        this.refreshTable(true, false);
    }
    //endregion



    //region EVENT LISTENERS
    @Override
    public void onFieldChanged(@NotNull Object sender) {
        super.onFieldChanged(sender);

        String cellId;
        // The sender may be a cell id or a view; a view is mapped to its field id. Any other
        // sender gives an empty id, which matches none of the prefixes below.
        if (sender instanceof String) {
            cellId = (String)sender;
        } else if (sender instanceof View) {
            cellId = findFieldId((View)sender);
        } else {
            cellId = "";
        }

        if (cellId.startsWith("setListButtons")) {
            String preferenceId = cellId.replace("setListButtons", "");
            // Checking a switch adds the button id and unchecking removes its first occurrence.
            // add does not check for an existing entry, so the list is passed through
            // FormatHelper.Formatter.distinct afterwards.
            if (isSwitchChecked(cellId)) {
                listButtons.add(preferenceId);
            } else {
                listButtons.remove(preferenceId);
            }
            listButtons = FormatHelper.Formatter.distinct(listButtons);
        }

        // setListFieldsOrder also starts with setListFields, so it is excluded here. Without that
        // check, a reorder event would be read as the field id Order, since removing setListFields
        // from setListFieldsOrder leaves Order.
        if (cellId.startsWith("setListFields") && !cellId.startsWith("setListFieldsOrder")) {
            String preferenceId = cellId.replace("setListFields", "");
            // orderRow + 1 is passed as the section argument to addCell and removeCellById.
            int orderRow = indexOfSection("setListFieldsOrder");
            if (isSwitchChecked(cellId)) {
                // A checked field is appended to listFields and gets an indented order row,
                // labelled from fieldSettings or left empty when there is no entry.
                listFields.add(preferenceId);
                String cellName = "setListFieldsOrder" + preferenceId;
                ListItem cell = new ListItem(cellName);
                cell.setItemType(ListItem.ItemType.plain);
                DefaultValueMap setting = fieldSettings.get(preferenceId);
                String label = setting != null ? setting.get("name") : "";
                if (label == null) { label = ""; }
                cell.setLabel(label);
                cell.setIndented(true);
                addCell(orderRow + 1, cell);
            } else {
                // Unchecking removes the id and its order row, so listFields and the order section
                // shrink together.
                listFields.remove(preferenceId);
                String cellName = "setListFieldsOrder" + preferenceId;
                removeCellById(cellName, orderRow + 1);
            }
            // listFields is replaced by the result of distinct, then the table is redrawn to show
            // the added or removed row.
            listFields = FormatHelper.Formatter.distinct(listFields);
            this.refreshTable(false, false);
        }
    }
    //endregion
}
