/*
 * Edits one MIDI device record. loadData fills a single section of cells from the midiDevices
 * table, and resetEditor validates those cells and writes them back before saving and syncing. The
 * channel picker's options are rebuilt whenever the port, projects or users change, because which
 * channels count as taken depends on all three. Saving a changed channel moves the device's
 * program slot in presets on the same port. Deleting clears or removes the device's entries in
 * presets. Validation failures and the delete confirmation are shown through InputDialogFragment,
 * with this fragment as the dialog's target.
 */
package app.screens;

import android.os.Bundle;
import android.view.View;

import app.base.InputDialogFragment;
import app.table.ItemEditFragment;
import app.table.SectionData;
import app.table.TableFragment;
import app.util.DefaultValueMap;
import app.util.LayoutUtilsKt;
import app.util.TextHelper;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.superclasses.ListItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

/**
 * Cells are read back by their ids ("name", "port", "channel", "numbering", "notes", "projects",
 * "users", "active"), so the ids created in loadData must match the ones used in resetEditor,
 * onFieldChanged and refreshChannelField.
 */
public final class MidiDeviceEditor extends ItemEditFragment {
    @Override
    public void onPickerHidden() {
        // New records have no stored name yet, so the title uses the generic new-device label
        // instead.
        setPickerTitle(getNewItem() ? getContext().getString(R.string.NEW_MIDI_DEVICE) : App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.midiDevices, getItemId(), "name"));
    }

    @Override
    public void loadData() {
        // All cells go into this one untitled section; each addCell targets it through
        // getLastSectionIndex.
        addSection(new SectionData(""));
        ListItem field = new ListItem("name");
        field.setType(ListItem.ItemType.textInput);
        String string = getContext().getString(R.string.NAME);
        Intrinsics.checkNotNullExpressionValue(string, "this.context.getString(R.string.NAME)");
        field.setLabel(string);
        field.setCapitalization(ListItem.Capitalization.words);
        App.Companion companion = App.Companion;
        BandDataStore database = companion.getInstance().getDatabase();
        BandDataStore.TableName tableName = BandDataStore.TableName.midiDevices;
        field.setValue(database.getRecordField(tableName, getItemId(), "name"));
        addCell(getLastSectionIndex(), field);
        // The stored port is read once and used both as the port picker's value and as the port
        // passed to buildChannelOptions.
        String recordField = companion.getInstance().getDatabase().getRecordField(tableName, getItemId(), "port");
        // Port options are keyed by device name, and each maps to a small map with a display name
        // and a sort order. listMidiDeviceNames(2) supplies the names currently listed.
        HashMap hashMap = new HashMap();
        for (String str : companion.getInstance().listMidiDeviceNames(2)) {
            Map keyedValue = new DefaultValueMap();
            Intrinsics.checkNotNullExpressionValue(str, "name");
            keyedValue.put("name", str);
            keyedValue.put("sortOrder", "1");
            hashMap.put(str, keyedValue);
        }
        // A stored port that is not among the listed names is still added, so an existing record
        // keeps showing its saved port. For example, a saved "Keys" that is absent from the list
        // gets its own option.
        if (!Intrinsics.areEqual(recordField, "")) {
            if (!hashMap.keySet().contains(recordField)) {
                Map keyedValue2 = new DefaultValueMap();
                keyedValue2.put("name", recordField);
                keyedValue2.put("sortOrder", "1");
                hashMap.put(recordField, keyedValue2);
            }
        }
        // The empty key is always added, labelled with the ALL string and given an empty sort
        // order, unlike the "1" used for named ports.
        Map keyedValue3 = new DefaultValueMap();
        String string2 = getContext().getString(R.string.ALL);
        Intrinsics.checkNotNullExpressionValue(string2, "this.context.getString(R.string.ALL)");
        keyedValue3.put("name", string2);
        keyedValue3.put("sortOrder", "");
        hashMap.put("", keyedValue3);
        ListItem field2 = new ListItem("port");
        field2.setType(ListItem.ItemType.picker);
        String string3 = getContext().getString(R.string.PORT);
        Intrinsics.checkNotNullExpressionValue(string3, "this.context.getString(R.string.PORT)");
        field2.setLabel(string3);
        field2.setOptions(hashMap);
        field2.setValue(recordField);
        field2.setEnabled(true);
        addCell(getLastSectionIndex(), field2);
        String recordField2 = companion.getInstance().getDatabase().getRecordField(tableName, getItemId(), "channel");
        ListItem field3 = new ListItem("channel");
        field3.setType(ListItem.ItemType.picker);
        String string4 = getContext().getString(R.string.CHANNEL);
        Intrinsics.checkNotNullExpressionValue(string4, "this.context.getString(R.string.CHANNEL)");
        field3.setLabel(string4);
        // Channel options depend on the port read above, so this must come after the port lookup.
        // The stored channel is passed so it stays selectable even if it counts as taken.
        field3.setOptions(buildChannelOptions(recordField, recordField2));
        field3.setValue(recordField2);
        field3.setEnabled(true);
        addCell(getLastSectionIndex(), field3);
        ListItem field4 = new ListItem("numbering");
        field4.setType(ListItem.ItemType.segmentedButton);
        String string5 = getContext().getString(R.string.NUMBERING);
        Intrinsics.checkNotNullExpressionValue(string5, "this.context.getString(R.string.NUMBERING)");
        field4.setLabel(string5);
        // The numbering choices come from the app's label list, and "1" is set as the default
        // value.
        field4.setChoices(companion.getInstance().getMidiProgramNumberingLabels());
        field4.setValue(companion.getInstance().getDatabase().getRecordField(tableName, getItemId(), "numbering"));
        field4.setDefaultValue("1");
        addCell(getLastSectionIndex(), field4);
        ListItem field5 = new ListItem("notes");
        field5.setType(ListItem.ItemType.textInputMultiline);
        // Notes are a multiline text input limited to four lines.
        field5.setMaxLines(4);
        String string6 = getContext().getString(R.string.NOTES);
        Intrinsics.checkNotNullExpressionValue(string6, "this.context.getString(R.string.NOTES)");
        field5.setLabel(string6);
        field5.setValue(companion.getInstance().getDatabase().getRecordField(tableName, getItemId(), "notes"));
        addCell(getLastSectionIndex(), field5);
        ListItem field6 = new ListItem("projects");
        field6.setType(ListItem.ItemType.button);
        String string7 = getContext().getString(R.string.PROJECTS);
        Intrinsics.checkNotNullExpressionValue(string7, "this.context.getString(R.string.PROJECTS)");
        field6.setLabel(string7);
        // The button shows the formatted project selection, and tapping it runs
        // ProjectPickerCallback, which calls openProjectPicker on this editor.
        field6.setValue(formatProjectNames(getSelectedProjects()));
        field6.setOnPick(new ProjectPickerCallback(this));
        field6.setEnabled(true);
        addCell(getLastSectionIndex(), field6);
        ListItem field7 = new ListItem("users");
        field7.setType(ListItem.ItemType.button);
        String string8 = getContext().getString(R.string.USERS);
        Intrinsics.checkNotNullExpressionValue(string8, "this.context.getString(R.string.USERS)");
        field7.setLabel(string8);
        // formatUserNames turns a selection that covers every active user of the chosen projects
        // into the ALL label.
        field7.setValue(formatUserNames(getSelectedUsers()));
        field7.setOnPick(new UserPickerCallback(this));
        field7.setEnabled(true);
        addCell(getLastSectionIndex(), field7);
        ListItem field8 = new ListItem("active");
        field8.setType(ListItem.ItemType.switchInput);
        String string9 = getContext().getString(R.string.ACTIVE);
        Intrinsics.checkNotNullExpressionValue(string9, "this.context.getString(R.string.ACTIVE)");
        field8.setLabel(string9);
        // New devices start active; existing devices show their stored flag.
        field8.setValue(getNewItem() ? "1" : companion.getInstance().getDatabase().getRecordField(tableName, getItemId(), "active"));
        addCell(getLastSectionIndex(), field8);
    }

    /**
     * The selected projects feed the taken-channel lookup, so the channel options are rebuilt
     * after the superclass has stored the new selection.
     */
    @Override
    public void onProjectsPicked(ArrayList<String> projectsPicked) {
        Intrinsics.checkNotNullParameter(projectsPicked, "projectsPicked");
        super.onProjectsPicked(projectsPicked);
        refreshChannelField();
    }

    /**
     * Validates and saves the edits. It returns true when the editor may be left and false after
     * showing a validation dialog. The checks run in this order: name present, channel chosen,
     * projects chosen, channel free on the port, then name unique. Each failure shows its dialog,
     * reselects the row in MidiDeviceList and stops. With nothing to save, it returns true at once
     * without writing anything.
     */
    @Override
    public boolean resetEditor() {
        String str;
        if (!getSaveNeeded()) {
            return true;
        }
        boolean channelEmpty = true;
        if (!(getEditTextValue("name").length() == 0)) {
            // An empty channel value fails this check and leads to the channel dialog further
            // down.
            if (findKeyForName("channel").length() != 0) {
                channelEmpty = false;
            }
            if (!channelEmpty) {
                App.Companion companion = App.Companion;
                if (!(getSelectedProjects().length() == 0)) {
                    // This value is written to the users field when the selection covers every
                    // active user of the projects.
                    String allUsersValue = "";
                    // The duplicate-channel check only applies to active devices, and only when
                    // the midiDevices table has rows.
                    if (isSwitchChecked("active") && companion.getInstance().getDatabase().getTableData(BandDataStore.TableName.midiDevices).size() > 0) {
                        String fieldValue = findKeyForName("port");
                        String fieldValue2 = findKeyForName("channel");
                        // findMatchingMidiChannels receives the port, projects, users and this
                        // record's id, and its result is searched for a zero-based channel. The
                        // picker value is one-based, so channel "5" is looked up as 4.
                        ArrayList<Integer> findMatchingMidiChannels = companion.getInstance().findMatchingMidiChannels(fieldValue, getSelectedProjects(), getSelectedUsers(), true, getItemId());
                        if (findMatchingMidiChannels.contains(Integer.valueOf(TextHelper.helpers.parseLeadingInt(fieldValue2) - 1))) {
                            InputDialogFragment inputDialogFragment = new InputDialogFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("title", "");
                            bundle.putString("message", getContext().getString(R.string.VALIDATE_MIDI_DEVICE_DUPLICATE));
                            bundle.putString("button1Text", getContext().getString(R.string.BUTTON_OK));
                            inputDialogFragment.setArguments(bundle);
                            inputDialogFragment.setTargetFragment(this, 0);
                            inputDialogFragment.show(getFragmentManager(), "validateDuplicate");
                            selectRowInTable(getItemId(), "MidiDeviceList");
                            return false;
                        }
                    }
                    // New items have no stored channel to move from, so only existing records run
                    // the preset update.
                    if (!getNewItem()) {
                        String fieldValue3 = findKeyForName("port");
                        String fieldValue4 = findKeyForName("channel");
                        TextHelper.Helpers helpers = TextHelper.helpers;
                        String recordField = companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.midiDevices, getItemId(), "channel");
                        // The stored channel is converted to a zero-based index. Presets are
                        // touched only when it lies in 0..15 (channels 1 to 16) and differs from
                        // the new index.
                        int parseLeadingInt = helpers.parseLeadingInt(recordField) - 1;
                        if (parseLeadingInt >= 0 && parseLeadingInt <= 15) {
                            int newChannel = helpers.parseLeadingInt(fieldValue4) - 1;
                            if (newChannel != parseLeadingInt) {
                                // Move this device's preset programs from the old channel slot to the new one
                                for (String presetId : companion.getInstance().getDatabase().getTableData(BandDataStore.TableName.midiPresets).keySet()) {
                                    String recordField2 = companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.midiPresets, presetId, "midiPrograms");
                                    // Presets with an empty midiPrograms value are left unchanged.
                                    if (!Intrinsics.areEqual(recordField2, "")) {
                                        ArrayList<String> split = helpers.split(recordField2, ",");
                                        // Presets whose first program entry has three "|" parts
                                        // are indexed by channel position. Only presets whose port
                                        // equals the edited port value are rewritten.
                                        if (helpers.split(split.get(0), "|").size() == 3
                                                && Intrinsics.areEqual(companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.midiPresets, presetId, "port"), fieldValue3)) {
                                            // Example: moving from channel 2 to channel 5 copies
                                            // slot 1 into slot 4, overwriting whatever slot 4
                                            // held, and then blanks slot 1 with "||". Because "||"
                                            // is an entry of three empty parts, the list length
                                            // and the other slots stay the same.
                                            String oldSlotProgram = split.get(parseLeadingInt);
                                            Intrinsics.checkNotNullExpressionValue(oldSlotProgram, "midiProgramsArray[originalChannel]");
                                            split.set(newChannel, oldSlotProgram);
                                            split.set(parseLeadingInt, "||");
                                            String join2 = helpers.join2(split, ",");
                                            companion.getInstance().getDatabase().writeField(BandDataStore.TableName.midiPresets, presetId, "midiPrograms", join2);
                                        }
                                    }
                                }
                                // The stored channel is still the old value here, because the new
                                // one is written further down. If the port value is empty and the
                                // midiInputChannel setting equals that old channel, the setting is
                                // changed to the new channel.
                                if (Intrinsics.areEqual(fieldValue3, "") && Intrinsics.areEqual(companion.getInstance().getSetting("midiInputChannel"), companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.midiDevices, getItemId(), "channel"))) {
                                    companion.getInstance().putSetting("midiInputChannel", fieldValue4);
                                }
                            }
                        }
                    }
                    String editTextValue = getEditTextValue("name");
                    // The duplicate-name lookup only runs when the entered name differs from the
                    // stored one, or from "" for a new item. findIdExcluding skips this record's
                    // id, so re-saving an unchanged name never reaches the dialog.
                    if (!Intrinsics.areEqual(editTextValue, !getNewItem() ? companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.midiDevices, getItemId(), "name") : "") && !Intrinsics.areEqual(companion.getInstance().getDatabase().findIdExcluding(BandDataStore.TableName.midiDevices, "name", editTextValue, true, getItemId()), "")) {
                        InputDialogFragment inputDialogFragment2 = new InputDialogFragment();
                        Bundle bundle2 = new Bundle();
                        bundle2.putString("title", "");
                        String string = getContext().getString(R.string.VALIDATE_NAME_DUPLICATE);
                        Intrinsics.checkNotNullExpressionValue(string, "this.context.getString(R\u2026.VALIDATE_NAME_DUPLICATE)");
                        // The message is filled with the lower-cased device label and the entered
                        // name.
                        String format = String.format(string, Arrays.copyOf(new Object[]{TextHelper.helpers.toLowerCaseLocale(getContext().getString(R.string.MIDI_DEVICE)), editTextValue}, 2));
                        Intrinsics.checkNotNullExpressionValue(format, "java.lang.String.format(format, *args)");
                        bundle2.putString("message", format);
                        bundle2.putString("button1Text", getContext().getString(R.string.BUTTON_OK));
                        inputDialogFragment2.setArguments(bundle2);
                        inputDialogFragment2.setTargetFragment(this, 0);
                        inputDialogFragment2.show(getFragmentManager(), "validateName");
                        selectRowInTable(getItemId(), "MidiDeviceList");
                        return false;
                    }
                    BandDataStore database = companion.getInstance().getDatabase();
                    BandDataStore.TableName tableName = BandDataStore.TableName.midiDevices;
                    // writeField returns the record id, and it is stored before the other writes.
                    // For a new item, the following fields therefore go to the record this first
                    // write produced.
                    setItemId(database.writeField(tableName, getItemId(), "name", getEditTextValue("name")));
                    companion.getInstance().getDatabase().writeField(tableName, getItemId(), "port", findKeyForName("port"));
                    companion.getInstance().getDatabase().writeField(tableName, getItemId(), "channel", findKeyForName("channel"));
                    companion.getInstance().getDatabase().writeField(tableName, getItemId(), "numbering", getRadioValue("numbering"));
                    companion.getInstance().getDatabase().writeField(tableName, getItemId(), "notes", getTextInputValue("notes"));
                    companion.getInstance().getDatabase().writeField(tableName, getItemId(), "projects", getSelectedProjects());
                    // An empty users value means all users of the selected projects
                    if (TextHelper.helpers.split(getSelectedUsers(), ",").size() < companion.getInstance().findActiveUsers(getSelectedProjects()).size()) {
                        // Example: selecting 2 of the projects' 3 active users stores those two;
                        // selecting all 3 takes the else branch.
                        str = getSelectedUsers();
                    } else {
                        str = allUsersValue;
                    }
                    companion.getInstance().getDatabase().writeField(tableName, getItemId(), "users", str);
                    companion.getInstance().getDatabase().writeField(tableName, getItemId(), "active", getSwitchString("active"));
                    // addedUser is set to the current user for new records and for records marked
                    // edited.
                    if (getNewItem() || getEdited()) {
                        companion.getInstance().getDatabase().writeField(tableName, getItemId(), "addedUser", companion.getInstance().getSelectedUser());
                    }
                    // Data is saved and synced before the superclass resets the editor.
                    companion.getInstance().saveAndSync(true, true);
                    super.resetEditor();
                    return true;
                }
                // Reached when no project is selected; the message includes the lower-cased device
                // label.
                InputDialogFragment inputDialogFragment3 = new InputDialogFragment();
                Bundle bundle3 = new Bundle();
                bundle3.putString("title", "");
                String string2 = getContext().getString(R.string.VALIDATE_PROJECTS);
                Intrinsics.checkNotNullExpressionValue(string2, "this.context.getString(R.string.VALIDATE_PROJECTS)");
                String format2 = String.format(string2, Arrays.copyOf(new Object[]{TextHelper.helpers.toLowerCaseLocale(getContext().getString(R.string.MIDI_DEVICE))}, 1));
                Intrinsics.checkNotNullExpressionValue(format2, "java.lang.String.format(format, *args)");
                bundle3.putString("message", format2);
                bundle3.putString("button1Text", getContext().getString(R.string.BUTTON_OK));
                inputDialogFragment3.setArguments(bundle3);
                inputDialogFragment3.setTargetFragment(this, 0);
                inputDialogFragment3.show(getFragmentManager(), "validateProjects");
                selectRowInTable(getItemId(), "MidiDeviceList");
                return false;
            }
            // Reached when the channel value is empty.
            InputDialogFragment inputDialogFragment5 = new InputDialogFragment();
            Bundle bundle5 = new Bundle();
            bundle5.putString("title", "");
            bundle5.putString("message", getContext().getString(R.string.VALIDATE_MIDI_DEVICE_CHANNEL));
            bundle5.putString("button1Text", getContext().getString(R.string.BUTTON_OK));
            inputDialogFragment5.setArguments(bundle5);
            inputDialogFragment5.setTargetFragment(this, 0);
            inputDialogFragment5.show(getFragmentManager(), "validateChannel");
            selectRowInTable(getItemId(), "MidiDeviceList");
            return false;
        }
        // Reached when the name is empty, which is the first check made.
        InputDialogFragment inputDialogFragment4 = new InputDialogFragment();
        Bundle bundle4 = new Bundle();
        bundle4.putString("title", "");
        String string3 = getContext().getString(R.string.VALIDATE_NAME);
        Intrinsics.checkNotNullExpressionValue(string3, "this.context.getString(R.string.VALIDATE_NAME)");
        String format3 = String.format(string3, Arrays.copyOf(new Object[]{TextHelper.helpers.toLowerCaseLocale(getContext().getString(R.string.MIDI_DEVICE))}, 1));
        Intrinsics.checkNotNullExpressionValue(format3, "java.lang.String.format(format, *args)");
        bundle4.putString("message", format3);
        bundle4.putString("button1Text", getContext().getString(R.string.BUTTON_OK));
        inputDialogFragment4.setArguments(bundle4);
        inputDialogFragment4.setTargetFragment(this, 0);
        inputDialogFragment4.show(getFragmentManager(), "validateName");
        selectRowInTable(getItemId(), "MidiDeviceList");
        return false;
    }

    /**
     * Removes the stored device and its preset entries. New items have no stored record, so they
     * go straight to the superclass. Preset cleanup, including the controller cleanup, only runs
     * when the stored channel gives an index from 0 to 15.
     */
    @Override
    public void deleteItem() {
        if (getNewItem()) {
            super.deleteItem();
            return;
        }
        App.Companion companion = App.Companion;
        BandDataStore database = companion.getInstance().getDatabase();
        BandDataStore.TableName tableName = BandDataStore.TableName.midiDevices;
        String recordField = database.getRecordField(tableName, getItemId(), "port");
        String recordField2 = companion.getInstance().getDatabase().getRecordField(tableName, getItemId(), "channel");
        TextHelper.Helpers helpers = TextHelper.helpers;
        // Zero-based index of the stored channel, so channel "1" gives 0. An index outside 0..15
        // skips all preset changes.
        int parseLeadingInt = helpers.parseLeadingInt(recordField2) - 1;
        if (parseLeadingInt >= 0 && parseLeadingInt <= 15) {
            // Remove this device's programs and controllers from every preset
            for (String str : companion.getInstance().getDatabase().getTableData(BandDataStore.TableName.midiPresets).keySet()) {
                String recordField3 = companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.midiPresets, str, "midiPrograms");
                if (!Intrinsics.areEqual(recordField3, "")) {
                    ArrayList<String> split = helpers.split(recordField3, ",");
                    ArrayList<String> split2 = helpers.split(split.get(0), "|");
                    // Three-part entries are indexed by channel, so the slot is blanked with "||"
                    // rather than removed, which keeps later channels at their positions. This
                    // only happens for presets on the device's own port.
                    if (split2.size() == 3) {
                        if (Intrinsics.areEqual(companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.midiPresets, str, "port"), recordField)) {
                            split.set(parseLeadingInt, "||");
                            String join2 = helpers.join2(split, ",");
                            companion.getInstance().getDatabase().writeField(BandDataStore.TableName.midiPresets, str, "midiPrograms", join2);
                        }
                    } else if (split2.size() == 4) {
                        int programIndex = -1;
                        int lastIndex = split.size() - 1;
                        if (lastIndex >= 0) {
                            int index = 0;
                            // Scans from index 0 to lastIndex and stops at the first match.
                            // programIndex stays -1 when nothing matches or the list is empty.
                            while (true) {
                                int nextIndex = index + 1;
                                String programEntry = split.get(index);
                                Intrinsics.checkNotNullExpressionValue(programEntry, "midiProgramsArray[i]");
                                ArrayList<String> split3 = TextHelper.helpers.split(programEntry, "|");
                                String programDeviceId = "";
                                if (split3.size() > 0) {
                                    programDeviceId = split3.get(0);
                                }
                                Intrinsics.checkNotNullExpressionValue(programDeviceId, "if (thisProgramArray.siz\u2026isProgramArray[0] else \"\"");
                                if (Intrinsics.areEqual(programDeviceId, getItemId())) {
                                    programIndex = index;
                                    break;
                                } else if (nextIndex > lastIndex) {
                                    break;
                                } else {
                                    index = nextIndex;
                                }
                            }
                        }
                        if (programIndex > -1) {
                            split.remove(programIndex);
                            String join22 = TextHelper.helpers.join2(split, ",");
                            App.Companion.getInstance().getDatabase().writeField(BandDataStore.TableName.midiPresets, str, "midiPrograms", join22);
                        }
                    }
                }
                // Controller entries are checked the same way, by their first "|" part, whatever
                // the program layout or port.
                String recordField4 = App.Companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.midiPresets, str, "midiControllers");
                if (!Intrinsics.areEqual(recordField4, "")) {
                    ArrayList<String> split4 = TextHelper.helpers.split(recordField4, ",");
                    int controllerIndex = -1;
                    int lastIndex2 = split4.size() - 1;
                    if (lastIndex2 >= 0) {
                        int index2 = 0;
                        while (true) {
                            int nextIndex2 = index2 + 1;
                            String controllerEntry = split4.get(index2);
                            Intrinsics.checkNotNullExpressionValue(controllerEntry, "midiControllersArray[i]");
                            ArrayList<String> split5 = TextHelper.helpers.split(controllerEntry, "|");
                            String controllerDeviceId = "";
                            if (split5.size() > 0) {
                                controllerDeviceId = split5.get(0);
                            }
                            Intrinsics.checkNotNullExpressionValue(controllerDeviceId, "if (thisControllerArray.\u2026ontrollerArray[0] else \"\"");
                            if (Intrinsics.areEqual(controllerDeviceId, getItemId())) {
                                controllerIndex = index2;
                                break;
                            } else if (nextIndex2 > lastIndex2) {
                                break;
                            } else {
                                index2 = nextIndex2;
                            }
                        }
                    }
                    if (controllerIndex > -1) {
                        split4.remove(controllerIndex);
                        String join23 = TextHelper.helpers.join2(split4, ",");
                        App.Companion.getInstance().getDatabase().writeField(BandDataStore.TableName.midiPresets, str, "midiControllers", join23);
                    }
                }
            }
        }
        // This must run before removeRecord, because it reads the record's channel. With an empty
        // port value and the midiInputChannel setting equal to this device's channel, the setting
        // is cleared.
        if (Intrinsics.areEqual(recordField, "") && Intrinsics.areEqual(companion.getInstance().getSetting("midiInputChannel"), companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.midiDevices, getItemId(), "channel"))) {
            companion.getInstance().putSetting("midiInputChannel", "");
        }
        // The removal is saved and synced before the superclass finishes the delete.
        companion.getInstance().getDatabase().removeRecord(BandDataStore.TableName.midiDevices, getItemId(), true);
        companion.getInstance().saveAndSync(true, true);
        super.deleteItem();
    }

    /**
     * An unsaved new item has nothing stored, so it is dropped without asking. Otherwise a
     * confirmation dialog is shown. Nothing is deleted here; the dialog reports back to this
     * fragment under the confirmDelete request code.
     */
    @Override
    public void onDeleteClicked() {
        if (getNewItem() && !getSaveNeeded()) {
            super.deleteItem();
            return;
        }
        App.Companion companion = App.Companion;
        String recordField = companion.getInstance().getDatabase().getRecordField(BandDataStore.TableName.midiDevices, getItemId(), "channel");
        InputDialogFragment inputDialogFragment = new InputDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", getContext().getString(R.string.DELETE_MIDI_DEVICE));
        String string = getContext().getString(R.string.CONFIRM_DELETE_MIDI_DEVICE);
        Intrinsics.checkNotNullExpressionValue(string, "this.context.getString(R\u2026NFIRM_DELETE_MIDI_DEVICE)");
        // The confirmation message is filled with the stored channel value.
        String format = String.format(string, Arrays.copyOf(new Object[]{recordField}, 1));
        Intrinsics.checkNotNullExpressionValue(format, "java.lang.String.format(format, *args)");
        bundle.putString("message", format);
        bundle.putString("button1Text", getContext().getString(R.string.BUTTON_DELETE));
        bundle.putString("button2Text", getContext().getString(R.string.BUTTON_CANCEL));
        inputDialogFragment.setArguments(bundle);
        inputDialogFragment.setTargetFragment(this, LayoutUtilsKt.utils.toUnsignedShort(R.id.confirmDelete));
        inputDialogFragment.show(getFragmentManager(), "confirmDelete");
    }

    /**
     * Returns the ALL label when the comma-separated selection has at least as many entries as the
     * selected projects have active users. For example, 3 selected of 3 active gives ALL, while 2
     * of 3 falls through to the superclass.
     */
    @Override
    public String formatUserNames(String users) {
        Intrinsics.checkNotNullParameter(users, "users");
        if (TextHelper.helpers.split(users, ",").size() >= App.Companion.getInstance().findActiveUsers(getSelectedProjects()).size()) {
            String string = getContext().getString(R.string.ALL);
            Intrinsics.checkNotNullExpressionValue(string, "this.context.getString(R.string.ALL)");
            return string;
        }
        return super.formatUserNames(users);
    }

    @Override
    public void completePicking() {
        // While edits are unsaved, nothing runs, so reloading the record cannot overwrite a
        // pending change.
        if (getSaveNeeded()) {
            return;
        }
        super.completePicking();
        App.Companion companion = App.Companion;
        BandDataStore database = companion.getInstance().getDatabase();
        BandDataStore.TableName tableName = BandDataStore.TableName.midiDevices;
        setSelectedProjects(database.getRecordField(tableName, getItemId(), "projects"));
        setSelectedUsers(companion.getInstance().getDatabase().getRecordField(tableName, getItemId(), "users"));
        // New items take the app's currently selected project and user instead of the stored
        // fields.
        if (getNewItem()) {
            setSelectedProjects(companion.getInstance().getSelectedProject());
            setSelectedUsers(companion.getInstance().getSelectedUser());
        }
        // An empty user selection is expanded to every active user of the selected projects, so
        // this must follow the project assignment above.
        if (Intrinsics.areEqual(getSelectedUsers(), "")) {
            setSelectedUsers(TextHelper.helpers.join2(companion.getInstance().findActiveUsers(getSelectedProjects()), ","));
        }
        // After MIDI is started, the cells are rebuilt by reload and the title is refreshed
        // through onPickerHidden.
        companion.getInstance().startMidi();
        this.reload(true, false);
        onPickerHidden();
    }

    @Override
    public void onFieldChanged(Object sender) {
        String str;
        Intrinsics.checkNotNullParameter(sender, "sender");
        // Any change marks the editor as needing a save and updates the buttons, before the field
        // is identified.
        setSaveNeeded(true);
        updateButtons();
        // The sender may be a field id, a View mapped to its field id, or anything else, which
        // matches no field.
        if (sender instanceof String) {
            str = (String) sender;
        } else if (!(sender instanceof View)) {
            str = "";
        } else {
            str = fieldIdForView((View) sender);
        }
        // Taken channels depend on the port, so a port change rebuilds the channel picker.
        if (Intrinsics.areEqual(str, "port")) {
            refreshChannelField();
        }
    }

    @Override
    public void onUsersPicked(ArrayList<String> usersPicked) {
        Intrinsics.checkNotNullParameter(usersPicked, "usersPicked");
        // An empty pick is replaced by all active users of the selected projects, and the cell is
        // updated through formatUserNames, which shows ALL for that full set. The channel options
        // are then rebuilt because they depend on the users.
        super.onUsersPicked(usersPicked);
        if (Intrinsics.areEqual(getSelectedUsers(), "")) {
            setSelectedUsers(TextHelper.helpers.join2(App.Companion.getInstance().findActiveUsers(getSelectedProjects()), ","));
            updateFieldValue("users", formatUserNames(getSelectedUsers()));
        }
        refreshChannelField();
    }

    // Channels 1-16, leaving out those already taken on the port unless it is this device's own channel
    public final HashMap<String, DefaultValueMap> buildChannelOptions(String port, String thisChannel) {
        Intrinsics.checkNotNullParameter(thisChannel, "thisChannel");
        App.Companion companion = App.Companion;
        // When no devices are stored, no channel is treated as taken.
        boolean hasDevices = companion.getInstance().getDatabase().countRows(BandDataStore.TableName.midiDevices) > 0;
        HashMap<String, DefaultValueMap> hashMap = new HashMap<>();
        // The list is tested against i - 1, so its entries are zero-based: channel 3 is taken when
        // the list holds 2.
        ArrayList<Integer> parseIntegers = companion.getInstance().parseIntegers(port, getSelectedProjects(), getSelectedUsers(), true);
        int i = 1;
        do {
            String valueOf = String.valueOf(i);
            // Example: with devices stored and 2 in the list, channel "3" is left out unless
            // thisChannel is "3". Keys and sort orders run from "1" to "16", and labels are the
            // CHANNEL string followed by the number.
            if (!hasDevices || !parseIntegers.contains(Integer.valueOf(i - 1)) || Intrinsics.areEqual(valueOf, thisChannel)) {
                String format = String.format("%s %d", Arrays.copyOf(new Object[]{getContext().getString(R.string.CHANNEL), Integer.valueOf(i)}, 2));
                Intrinsics.checkNotNullExpressionValue(format, "java.lang.String.format(format, *args)");
                DefaultValueMap keyedValue = new DefaultValueMap();
                keyedValue.put("name", format);
                keyedValue.put("sortOrder", valueOf);
                hashMap.put(valueOf, keyedValue);
            }
            i++;
        } while (i <= 16);
        return hashMap;
    }

    /**
     * Rebuilds the channel picker from the port and channel currently in the cells, not the stored
     * ones. The current channel is passed to buildChannelOptions, so it remains among the options,
     * and also to updatePickerSource.
     */
    public final void refreshChannelField() {
        String fieldValue = findKeyForName("port");
        String fieldValue2 = findKeyForName("channel");
        updatePickerSource("channel", buildChannelOptions(fieldValue, fieldValue2), "", fieldValue2);
    }
}
