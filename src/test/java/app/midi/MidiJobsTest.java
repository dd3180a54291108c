package app.midi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import app.BandTestBase;
import app.screens.ChooserFragment;
import app.screens.MidiPresetEditor;
import app.screens.MidiPresetListFragment;
import com.lanritor.bandhelper.helpers.BandDataStore.TableName;
import de.humatic.nmj.NetworkMidiSystem;

public class MidiJobsTest extends BandTestBase {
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
        assertSame(editor, current());
        assertTrue(db.getTableData(TableName.midiPresets).isEmpty());
    }

    @Test
    public void presetReachesMidiOutput() throws Exception {
        MidiPresetListFragment list = openPresets();
        String id = db.writeField(TableName.midiPresets, null, "name", "Chorus");
        db.writeField(TableName.midiPresets, id, "midiRaw", "C0 05 // program 6");
        app.startMidi();
        for (int i = 0; i < 50 && app.getMidiPortNames(false).isEmpty(); i++) {
            Thread.sleep(100);
            idle();
        }
        List<String> received = new ArrayList<>();
        NetworkMidiSystem.get(app).openInput(0, (channel, port, data, time) -> received.add(Arrays.toString(data)));
        list.getMidiSource().sendPreset(id);
        for (int i = 0; i < 20 && received.isEmpty(); i++) {
            idle();
            Thread.sleep(100);
        }
        assertEquals("[[-64, 5]]", received.toString());
    }
}
