/*
 * Covers MIDI presets, MIDI devices and song automation. Editors are opened from the repertoire
 * chooser, filled and saved, and the data store and the list's visible ids are checked.
 * sendRawPreset goes further: it starts the app's network MIDI, waits for ports, listens on input
 * 0 and sends a stored preset, so the tests compare the bytes that actually arrive. The refusal
 * tests check that a rejected save leaves the editor current and the table unchanged.
 */
package app.midi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import app.BandTestBase;
import app.ScreenTools;
import app.screens.AutomationEditor;
import app.screens.ChooserFragment;
import app.screens.MidiDevicesFragment;
import app.screens.MidiPresetEditor;
import app.screens.MidiPresetListFragment;
import app.table.ItemEditFragment;
import app.table.ListTools;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.buttons.AutomationButton;
import com.lanritor.bandhelper.helpers.BandDataStore.TableName;
import com.lanritor.bandhelper.subclasses.ALPopup;
import de.humatic.nmj.NetworkMidiSystem;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MidiJobsTest extends BandTestBase {
    /**
     * Reaches the preset list through the repertoire chooser.
     */
    private MidiPresetListFragment openPresets() {
        mainMenu().select("repertoire");
        idle();
        ((ChooserFragment) current()).openSection("midiPresets");
        idle();
        return (MidiPresetListFragment) current();
    }

    @Test
    public void createMidiPreset() {
        MidiPresetListFragment list = openPresets();
        list.onAddPressed();
        idle();
        MidiPresetEditor editor = (MidiPresetEditor) current();
        editor.setFieldValue("name", "Verse patch");
        editor.setFieldValue("midiRaw", "C0 05");
        editor.saveAndClose();
        idle();
        // Save returns to the same list, and the editor still holds the id it saved under.
        assertSame(list, current());
        String id = editor.getItemId();
        assertEquals("Verse patch", db.getRecordField(TableName.midiPresets, id, "name"));
        assertEquals("C0 05", db.getRecordField(TableName.midiPresets, id, "midiRaw"));
        assertEquals(projectId, db.getRecordField(TableName.midiPresets, id, "projects"));
        assertTrue(list.getVisibleIds().contains(id));
    }

    @Test
    public void presetWithoutNameIsRefused() {
        openPresets().onAddPressed();
        idle();
        MidiPresetEditor editor = (MidiPresetEditor) current();
        editor.setFieldValue("midiRaw", "C0 05");
        editor.saveAndClose();
        idle();
        // Without a name the save is refused: the editor stays current and the table stays empty.
        assertSame(editor, current());
        assertTrue(db.getTableData(TableName.midiPresets).isEmpty());
    }

    /** Sends a preset with this raw MIDI through the list's sender; returns what channel 0's input got. */
    private List<String> sendRawPreset(String raw) throws Exception {
        MidiPresetListFragment list = openPresets();
        String id = db.writeField(TableName.midiPresets, null, "name", "Chorus");
        db.writeField(TableName.midiPresets, id, "midiRaw", raw);
        // Waits up to 50 rounds of 100 ms, about 5 seconds, for output ports to appear, idling so
        // that main-thread work can run in between.
        app.startMidi();
        for (int i = 0; i < 50 && app.getMidiPortNames(false).isEmpty(); i++) {
            Thread.sleep(100);
            idle();
        }
        List<String> received = new ArrayList<>();
        // Each message's bytes are recorded as Arrays.toString text, so the result can be compared
        // as a string.
        NetworkMidiSystem.get(app).openInput(0, (channel, port, data, time) -> received.add(Arrays.toString(data)));
        list.getMidiSource().sendPreset(id);
        // Waits up to 20 rounds of 100 ms, about 2 seconds. An empty list means nothing arrived in
        // that time.
        for (int i = 0; i < 20 && received.isEmpty(); i++) {
            idle();
            Thread.sleep(100);
        }
        return received;
    }

    @Test
    public void presetReachesMidiOutput() throws Exception {
        // The hex byte C0 is 192, which prints as −64 in a signed Java byte. The "//" remark is
        // not sent, so exactly one two-byte message arrives, and the list prints as [[-64, 5]].
        assertEquals("[[-64, 5]]", sendRawPreset("C0 05 // program 6").toString());
    }

    @Test
    public void invalidRawMidiSendsNothing() throws Exception {
        // "5G" is not a hex byte, so nothing at all reaches the input within the wait.
        assertTrue(sendRawPreset("C0 5G").isEmpty());
    }

    @Test
    public void automationEventSavedOnSong() {
        String song = db.writeField(TableName.songs, null, "name", "Intro");
        db.writeField(TableName.songs, song, "projects", projectId);
        AutomationButton button = new AutomationButton(current(), song);
        button.editAutomation();
        // editAutomation asks for an activity for result, which Robolectric only records. The
        // popup is therefore built from the recorded intent and made visible by hand.
        Robolectric.buildActivity(ALPopup.class, Shadows.shadowOf(mainView).getNextStartedActivityForResult().intent).setup().visible();
        idle();
        AutomationEditor editor = (AutomationEditor) app.currentPicker(true);
        editor.addEventSelected(editor.getEventNames().indexOf("playTempo"));
        idle();
        editor.saveEvents();
        idle();
        // Automation is stored as text. The new event's name must appear between "|" separators.
        assertTrue(db.getRecordField(TableName.songs, song, "automation").contains("|playTempo|"));
    }

    /**
     * Returns the editor, so callers can read the saved id or check that a refused save left it
     * current.
     */
    private ItemEditFragment addMidiDevice(String name, String channel) {
        mainMenu().select("repertoire");
        idle();
        ((ChooserFragment) current()).openSection("midiDevices");
        idle();
        ((MidiDevicesFragment) current()).onAddPressed();
        idle();
        ItemEditFragment editor = (ItemEditFragment) current();
        editor.setFieldValue("name", name);
        editor.setPickerValue("channel", channel);
        editor.saveAndClose();
        idle();
        return editor;
    }

    @Test
    public void createMidiDevice() {
        ItemEditFragment editor = addMidiDevice("Synth", "3");
        MidiDevicesFragment list = (MidiDevicesFragment) current();
        String id = editor.getItemId();
        assertEquals("Synth", db.getRecordField(TableName.midiDevices, id, "name"));
        assertEquals("3", db.getRecordField(TableName.midiDevices, id, "channel"));
        // With no port chosen, the device stores an empty string.
        assertEquals("", db.getRecordField(TableName.midiDevices, id, "port"));
        assertTrue(list.getVisibleIds().contains(id));
    }

    @Test
    public void deviceOnTakenChannelIsRefused() {
        // An active device in the same project already holds channel 3.
        String other = db.writeField(TableName.midiDevices, null, "name", "Piano");
        db.writeField(TableName.midiDevices, other, "channel", "3");
        db.writeField(TableName.midiDevices, other, "projects", projectId);
        db.writeField(TableName.midiDevices, other, "active", "1");
        ItemEditFragment editor = addMidiDevice("Synth", "3");
        // The clash keeps the editor open and adds no second record.
        assertSame(editor, current());
        assertEquals(1, db.getTableData(TableName.midiDevices).size());
    }

    /** A tap on a device's row opens its editor, and a name changed there is saved. */
    @Test
    public void tapOnDeviceRowOpensItsEditor() {
        String id = named(TableName.midiDevices, "Synth");
        db.writeField(TableName.midiDevices, id, "channel", "3");
        ScreenTools.tapText(mainView, mainView.getString(R.string.REPERTOIRE));
        idle();
        // The MIDI devices entry may sit below the visible rows, so it is scrolled into view
        // before the tap.
        ListTools.scrollTo(mainView, current().getView(), mainView.getString(R.string.MIDI_DEVICES));
        ScreenTools.tapText(mainView, mainView.getString(R.string.MIDI_DEVICES));
        idle();
        ScreenTools.tapText(mainView, "Synth");
        idle();
        ScreenTools.snap(mainView, "midi-device-editor");
        ScreenTools.type(mainView, mainView.getString(R.string.NAME), "Lead synth");
        // Save writes the new name straight to the store, where it is read back.
        ListTools.press(mainView, R.id.save_button);
        assertEquals("Lead synth", db.getRecordField(TableName.midiDevices, id, "name"));
    }
}
