/*
 * Drives the song screen under Robolectric and checks how it reacts to its own buttons and to
 * remote inputs: page turner keys, MIDI messages, a Flic button and touches. Before each test two
 * songs exist; a test then writes records and settings, opens a two-song set list on the song
 * screen through openGig, feeds one kind of input and reads the result back from MainScreen
 * getters. Settings and song fields are written before openGig so the screen finds them when it
 * loads. MIDI output is observed through channel 0 of the network MIDI loopback on another thread,
 * so those tests poll with short sleeps and idle() instead of asserting at once.
 */
package app.repertoire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import android.graphics.Bitmap;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import app.BandTestBase;
import app.ScreenTools;
import app.table.ListTools;
import app.screens.ChooserFragment;
import app.screens.LayoutPickerFragment;
import app.screens.MainScreen;
import com.lanritor.bandhelper.helpers.BandDataStore.TableName;
import com.lanritor.bandhelper.helpers.DocumentViewer;
import de.humatic.nmj.NetworkMidiSystem;

/** The song screen's buttons and remote controls: tempo, song MIDI, Flic buttons and page turner keys. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SongScreenRemoteJobsTest extends BandTestBase {
    /**
     * Ids of the songs "One" and "Two", recreated before every test and used as the default set
     * list order.
     */
    private String one;
    private String two;

    @Before
    public void addSongs() {
        one = song("One");
        two = song("Two");
    }

    /**
     * Creates an active song of the test project; writeField with a null id creates the record and
     * returns its new id, which the later calls reuse.
     */
    private String song(String name) {
        String id = db.writeField(TableName.songs, null, "name", name);
        db.writeField(TableName.songs, id, "projects", projectId);
        db.writeField(TableName.songs, id, "active", "1");
        return id;
    }

    /** Opens the set list "Gig" (One, Two) on the song screen, its first layout showing a song list, tempo and MIDI buttons and running these actions when a song is shown. */
    private MainScreen openGig(String songSelectionActions) {
        // Passes One and Two in that order, so One is the song shown first and the asserted next
        // song is Two.
        return openGig("\"tempoButton,60,30,96,48\",\"midiButton,180,30,96,48\"", songSelectionActions, one, two);
    }

    /** Opens the set list "Gig" of these songs on the song screen, its first layout showing a song list and these items and running these actions when a song is shown. */
    private MainScreen openGig(String items, String songSelectionActions, String... songs) {
        // Writes the set list, then builds the default layouts and walks menu, setLists section
        // and set list before picking a layout; each step runs idle() so the next fragment is
        // current before it is cast.
        String list = db.writeField(TableName.setLists, null, "name", "Gig");
        db.writeField(TableName.setLists, list, "projects", projectId);
        // The song ids are joined with commas after the fixed "-," prefix, so One and Two give
        // "-,<one>,<two>".
        db.writeField(TableName.setLists, list, "songs", "-," + String.join(",", songs));
        app.createDefaultLayouts();
        mainMenu().select("repertoire");
        idle();
        ((ChooserFragment) current()).openSection("setLists");
        idle();
        ScreenTools.tapText(mainView, "Gig");
        idle();
        LayoutPickerFragment menu = (LayoutPickerFragment) current();
        String layout = menu.getValidLayouts().get(0);
        // The first valid layout's items are overwritten before menu.select, so the screen is
        // built from them; the song list entry always comes first and the caller's quoted entries
        // are appended inside the same JSON array.
        db.writeField(TableName.layouts, layout, "items", "[\"songList,160,200,320,300\"," + items + "]");
        db.writeField(TableName.layouts, layout, "songSelectionActions", songSelectionActions);
        menu.select(layout);
        idle();
        return (MainScreen) current();
    }

    /** A picture of the window and its view tree in target/screens. */
    private void snap(String name) throws IOException {
        ScreenTools.snap(mainView, name);
    }

    @Test
    public void tempoButtonOfSongWithDurationPlaysAndStops() throws Exception {
        // Tempo and duration are stored before openGig so the screen loads them with the first
        // song.
        db.writeField(TableName.songs, one, "tempo", "120");
        db.writeField(TableName.songs, one, "duration", "200");
        MainScreen screen = openGig("");
        // From here on AsyncTask work runs on a real cached thread pool instead of waiting on
        // Robolectric's paused looper.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
        // The tempo item is a container; the click goes to its inner ImageButton, and a second
        // click on the same button is expected to stop playback.
        ScreenTools.find(screen.getTempoButton(), android.widget.ImageButton.class).performClick();
        idle();
        assertTrue(screen.getTempoController().isPlaying());
        snap("tempo-playing");
        ScreenTools.find(screen.getTempoButton(), android.widget.ImageButton.class).performClick();
        idle();
        assertFalse(screen.getTempoController().isPlaying());
    }

    /** Starts MIDI and listens on channel 0's input; returns what it gets (filled on the MIDI sending thread). */
    private List<String> listenToMidi() throws InterruptedException {
        // startMidi works asynchronously; the loop polls for port names up to 50 times at 100 ms,
        // about 5 s, and goes on even if none appear.
        app.startMidi();
        for (int i = 0; i < 50 && app.getMidiPortNames(false).isEmpty(); i++) {
            Thread.sleep(100);
            idle();
        }
        // A copy-on-write list, because the input callback adds from the MIDI thread while the
        // test thread reads size and contents.
        List<String> received = new CopyOnWriteArrayList<>();
        // Each message is stored as Arrays.toString of its bytes, so assertions compare strings
        // such as "[-64, 5]".
        NetworkMidiSystem.get(app).openInput(0, (channel, port, data, time) -> received.add(Arrays.toString(data)));
        return received;
    }

    /** Waits until this many messages have come from the MIDI sending thread, within the 30 s that the suite gives a sync. */
    private void waitForMidi(List<String> received, int count) throws InterruptedException {
        // Polls every 100 ms until the count is reached or 30 s pass; on timeout it returns
        // without failing, leaving the caller's assertion to report the shortfall.
        for (long end = System.currentTimeMillis() + 30000; received.size() < count && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            idle();
        }
    }

    /** An active MIDI preset of the project that sends these bytes (hex), named by them. */
    private String preset(String raw) {
        // The preset is named by its own hex text, so preset buttons show labels like "C0 05" that
        // tests can find and tap.
        String preset = db.writeField(TableName.midiPresets, null, "name", raw);
        db.writeField(TableName.midiPresets, preset, "midiRaw", raw);
        db.writeField(TableName.midiPresets, preset, "projects", projectId);
        db.writeField(TableName.midiPresets, preset, "active", "1");
        return preset;
    }

    @Test
    public void songShownSendsItsMidi() throws Exception {
        List<String> received = listenToMidi();
        // "C0 05" is a program change; 0xC0 is 192, which a signed byte holds as -64, so the
        // expected message prints as [-64, 5].
        db.writeField(TableName.songs, two, "midiPresets", preset("C0 05"));
        openGig("sendMidi");
        // One is shown first and has no presets, so nothing has been sent before Two is tapped.
        assertTrue(received.isEmpty());
        ScreenTools.tapText(mainView, "Two");
        // Confirms the tap made Two current before waiting for its MIDI, so a timeout points at
        // sending rather than at selection.
        assertEquals(two, ((MainScreen) current()).getCurrentSong());
        waitForMidi(received, 1);
        assertEquals("[[-64, 5]]", received.toString());
        snap("song-midi");
    }

    @Test
    public void flicPressMovesToNextSong() throws Exception {
        // The location permission is granted before the Flic button is connected.
        Shadows.shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        app.initMidi();
        // The button name "F1" must match the suffix of the "flicInputClick-F1" setting below for
        // its click to be mapped.
        flic.FlicButton button = flic.FlicButtonManager.addButton("F1");
        app.connectFlic2Button();
        idle();
        // Maps a click of F1 to action code 6; the assertions after the press check that the
        // screen moved from One to Two.
        app.putSetting("flicInputClick-F1", "6");
        MainScreen screen = openGig("");
        assertEquals(one, screen.getCurrentSong());
        button.press(true, false, false);
        idle();
        assertEquals(two, screen.getCurrentSong());
        snap("flic-next-song");
    }

    /** Sends these bytes to the program's MIDI input (channel 0 of the network MIDI loopback) and waits until the song screen shows this song. */
    private void receiveMidi(MainScreen screen, String song, int... bytes) throws InterruptedException {
        byte[] data = new byte[bytes.length];
        // Casting keeps the low 8 bits, so 0xC0 (192) becomes -64 and 0xF3 (243) becomes -13, the
        // bytes MIDI sends.
        for (int i = 0; i < bytes.length; i++) data[i] = (byte) bytes[i];
        // Channel 0's output loops back into the program's MIDI input.
        NetworkMidiSystem.get(app).openOutput(0, null).sendMidiOnThread(data);
        // Waits up to 20 × 100 ms for the song to become current and returns without failing, so
        // callers assert afterwards; if the song is already current it returns at once.
        for (int i = 0; i < 20 && !song.equals(screen.getCurrentSong()); i++) {
            Thread.sleep(100);
            idle();
        }
    }

    @Test
    public void programChangeAndSongSelectShowTheSongOfTheirNumber() throws Exception {
        // Both program change and song select are mapped to action code 37; the assertions below
        // expect program 1 to show the second song, Two, and song 0 the first, One.
        app.putSetting("midiInputProgramChange", "37");
        app.putSetting("midiInputSongSelect", "37");
        app.startMidi();
        // Same port wait as in listenToMidi, without opening an input since nothing is sent back.
        for (int i = 0; i < 50 && app.getMidiPortNames(false).isEmpty(); i++) {
            Thread.sleep(100);
            idle();
        }
        MainScreen screen = openGig("");
        assertEquals(one, screen.getCurrentSong());
        receiveMidi(screen, two, 0xC0, 1);
        assertEquals(two, screen.getCurrentSong());
        snap("program-change-song");
        receiveMidi(screen, one, 0xF3, 0);
        assertEquals(one, screen.getCurrentSong());
    }

    @Test
    public void pageTurnerKeyMovesToNextSong() {
        // Maps the right key to action code 6, the same code the Flic test maps a click to.
        app.putSetting("bluetoothInputRight", "6");
        MainScreen screen = openGig("");
        mainView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle();
        assertEquals(two, screen.getCurrentSong());
    }

    /** Presses this key of the page turner. */
    private void key(int code) {
        // Only ACTION_DOWN is dispatched, with no matching key up.
        mainView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        idle();
    }

    /** A text document of the project, its file in the download folder. */
    private String textDocument(String name, String text) throws IOException {
        // The file goes in the directory named by the fileDownloadDirectory setting, named "<name>
        // - <id>.txt"; the tests then expect the viewer to show this text for the document.
        File dir = new File(app.getSetting("fileDownloadDirectory"));
        dir.mkdirs();
        String doc = db.writeField(TableName.documents, null, "name", name);
        db.writeField(TableName.documents, doc, "format", "txt");
        db.writeField(TableName.documents, doc, "active", "1");
        db.writeField(TableName.documents, doc, "projects", projectId);
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + " - " + doc + ".txt"))) {
            out.write(text.getBytes());
        }
        return doc;
    }

    @Test
    public void pageTurnerKeysTurnPagesAndScreensAndOpenDocuments() throws IOException {
        StringBuilder lyrics = new StringBuilder();
        // A hundred lines make the lyrics long enough for a second page and for room to scroll.
        for (int i = 0; i < 100; i++) lyrics.append("Line ").append(i).append("<br />\n");
        db.writeField(TableName.songs, one, "lyrics", lyrics.toString());
        String chart = textDocument("Chart", "Chart text");
        // The song's documents field starts with "0" before the chart id; key 3 below is expected
        // to bring the viewer back to document "0".
        db.writeField(TableName.songs, one, "documents", "0," + chart);
        app.putSetting("bluetoothInputRight", "4");
        app.putSetting("bluetoothInput1", "2");
        app.putSetting("bluetoothInput2", "21");
        app.putSetting("bluetoothInput3", "39");
        app.putSetting("bluetoothInput4", "47");
        MainScreen screen = openGig("\"documentButton,60,30,96,48\",\"documentViewer,160,300,320,300\"", "", one, two);
        DocumentViewer viewer = screen.getDocumentViewer();
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1, viewer.getPageIndex());
        snap("page-turner-next-page");
        // The scroll position is read after the page turn so the next key's effect is measured
        // from it.
        int top = viewer.getScrollView().getScrollY();
        key(KeyEvent.KEYCODE_1);
        snap("page-turner-next-screen");
        assertTrue(viewer.getScrollView().getScrollY() > top);
        key(KeyEvent.KEYCODE_2);
        assertEquals(chart, viewer.getDocumentId());
        key(KeyEvent.KEYCODE_3);
        assertEquals("0", viewer.getDocumentId());
        key(KeyEvent.KEYCODE_4);
        snap("page-turner-full-screen");
        assertTrue(viewer.getFullScreen());
    }

    @Test
    public void chordsFieldAndNotesShowAndHide() throws IOException {
        db.writeField(TableName.songs, one, "lyrics", "Hello world");
        db.writeField(TableName.songs, one, "chords", "C G Am F");
        db.writeField(TableName.songs, one, "notes", "Capo on 2");
        // Keys 1 and 2 are mapped to codes 100 and 19; with "hideChords" as the selection action
        // only the lyrics show at first.
        app.putSetting("bluetoothInput1", "100");
        app.putSetting("bluetoothInput2", "19");
        MainScreen screen = openGig("\"notesButton,60,30,96,48\",\"documentViewer,160,300,320,300\"", "hideChords", one, two);
        DocumentViewer viewer = screen.getDocumentViewer();
        assertEquals("Hello world", viewer.getTextView().getText().toString());
        key(KeyEvent.KEYCODE_1);
        assertTrue(viewer.getTextView().getText().toString().contains("C G Am F"));
        // Key 2 is pressed twice: first the notes dialog should show, then the same key should
        // close it.
        key(KeyEvent.KEYCODE_2);
        snap("song-notes-shown");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        key(KeyEvent.KEYCODE_2);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pageTurnerKeysScrollTheSongListAndSelectSongs() throws IOException {
        List<String> songs = new ArrayList<>(Arrays.asList(one, two));
        // Eighteen more songs, "Song 3" to "Song 20", make the list long enough to scroll.
        for (int i = 3; i <= 20; i++) songs.add(song("Song " + i));
        app.putSetting("bluetoothInput1", "83");
        app.putSetting("bluetoothInput2", "102");
        app.putSetting("bluetoothInput3", "95");
        MainScreen screen = openGig("\"tempoButton,60,30,96,48\"", "", songs.toArray(new String[0]));
        ListView list = ScreenTools.find(screen.getSetListFragment().getView(), ListView.class);
        key(KeyEvent.KEYCODE_1);
        // Key 1 scrolls by one row without changing the song; key 2 then selects Two and the list
        // is expected to start at position 2.
        assertEquals(1, list.getFirstVisiblePosition());
        key(KeyEvent.KEYCODE_2);
        assertEquals(two, screen.getCurrentSong());
        assertEquals(2, list.getFirstVisiblePosition());
        snap("song-list-scrolled-to-selected");
        key(KeyEvent.KEYCODE_3);
        // Key 3 picks some song; the test only requires a set list song other than Two.
        assertTrue(songs.contains(screen.getCurrentSong()) && !two.equals(screen.getCurrentSong()));
    }

    /** A recording whose file the media player can open. */
    private String recording(String name) throws IOException {
        String id = db.writeField(TableName.recordings, null, "name", name);
        db.writeField(TableName.recordings, id, "format", "mp3");
        db.writeField(TableName.recordings, id, "projects", projectId);
        db.writeField(TableName.recordings, id, "active", "1");
        File dir = new File(app.getSetting("fileDownloadDirectory"));
        dir.mkdirs();
        File file = new File(dir, name + " - " + id + ".mp3");
        new FileOutputStream(file).close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file://" + file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        return id;
    }

    @Test
    public void recordingKeysPlayTheSecondRecordingAndStopIt() throws IOException {
        // Two recordings in the order Intro, Outro; key 1 is expected to play index 1, the Outro.
        db.writeField(TableName.songs, one, "recordings", recording("Intro") + "," + recording("Outro"));
        app.putSetting("bluetoothInput1", "25");
        app.putSetting("bluetoothInput2", "44");
        MainScreen screen = openGig("");
        key(KeyEvent.KEYCODE_1);
        assertTrue(screen.getRecordingPlayer().isPlaying());
        assertEquals(1, screen.getRecordingButton().getCurrentRecording());
        key(KeyEvent.KEYCODE_2);
        assertFalse(screen.getRecordingPlayer().isPlaying());
    }

    @Test
    public void tempoKeysStartMuteAndStopTheClick() {
        db.writeField(TableName.songs, one, "tempo", "120");
        app.putSetting("bluetoothInput1", "112");
        app.putSetting("bluetoothInput2", "104");
        app.putSetting("bluetoothInput3", "113");
        MainScreen screen = openGig("");
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
        key(KeyEvent.KEYCODE_1);
        assertTrue(screen.getTempoController().isPlaying());
        key(KeyEvent.KEYCODE_2);
        // muted has no getter here, so it is read by reflection; the field name must match the
        // tempo controller's.
        assertTrue((Boolean) ReflectionHelpers.getField(screen.getTempoController(), "muted"));
        key(KeyEvent.KEYCODE_3);
        assertFalse(screen.getTempoController().isPlaying());
    }

    @Test
    public void midiNoteSendsTheSongsSecondPresetAndSongSelectPicksTheSongOfItsNumber() throws Exception {
        List<String> received = listenToMidi();
        db.writeField(TableName.songs, one, "midiPresets", preset("C0 05") + "," + preset("C0 06"));
        // Two carries MIDI song number 7, so song select 7 below must find it by that field rather
        // than by its position.
        db.writeField(TableName.songs, two, "midiSong", "7");
        app.putSetting("midiInputNote60", "30");
        app.putSetting("midiInputSongSelect", "18");
        MainScreen screen = openGig("");
        // Note on for note 60, velocity 100, mapped to code 30; One is already current so
        // receiveMidi returns at once, which is why the loop below waits for the second preset
        // itself.
        receiveMidi(screen, one, 0x90, 60, 100);
        for (int i = 0; i < 20 && !received.contains("[-64, 6]"); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(received.toString(), received.contains("[-64, 6]"));
        receiveMidi(screen, two, 0xF3, 7);
        assertEquals(two, screen.getCurrentSong());
    }

    @Test
    public void automationKeysStartAndStopTheSongsAutomation() {
        // Key 1 should start this automation and key 2 stop it.
        db.writeField(TableName.songs, one, "automation", "5.00|end|");
        app.putSetting("bluetoothInput1", "116");
        app.putSetting("bluetoothInput2", "117");
        MainScreen screen = openGig("");
        key(KeyEvent.KEYCODE_1);
        assertTrue(screen.getAutomationButton().getAutomationIsPlaying());
        key(KeyEvent.KEYCODE_2);
        assertFalse(screen.getAutomationButton().getAutomationIsPlaying());
    }

    @Test
    public void appKeyOpensTheAppOfItsNumber() throws Exception {
        for (String name : new String[] {"tuner", "looper"}) {
            String id = db.writeField(TableName.apps, null, "name", name);
            db.writeField(TableName.apps, id, "package", "com.example." + name);
            // The tuner sorts first and the looper second, and only the looper is registered with
            // a launcher activity; key 1 mapped to code 67 is expected to start the looper.
            db.writeField(TableName.apps, id, "sortOrder", name.equals("tuner") ? "1" : "2");
            db.writeField(TableName.apps, id, "active", "1");
        }
        ComponentName looper = new ComponentName("com.example.looper", "com.example.looper.Main");
        Shadows.shadowOf(app.getPackageManager()).addActivityIfNotPresent(looper);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        Shadows.shadowOf(app.getPackageManager()).addIntentFilterForActivity(looper, launcher);
        app.putSetting("bluetoothInput1", "67");
        openGig("");
        key(KeyEvent.KEYCODE_1);
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(looper, started.getComponent());
    }

    @Test
    public void volumeKeysTurnTheVolumeDownAndUp() {
        app.putSetting("bluetoothInput1", "34");
        app.putSetting("bluetoothInput2", "35");
        MainScreen screen = openGig("");
        // Two presses of key 2 and one of key 1 are expected to give 0.8 and then 0.9, a step of
        // 0.1 per press; the first value is read from the tempo controller, the second from the
        // screen.
        key(KeyEvent.KEYCODE_2);
        key(KeyEvent.KEYCODE_2);
        assertEquals(0.8f, screen.getTempoController().getVolume(), 0.001f);
        key(KeyEvent.KEYCODE_1);
        assertEquals(0.9f, screen.getVolume(), 0.001f);
    }

    @Test
    public void numberedMidiKeysSendThroughTheButtonAndViewDocumentOpensTheViewer() throws Exception {
        List<String> received = listenToMidi();
        db.writeField(TableName.songs, one, "midiPresets", preset("C0 05") + "," + preset("C0 06"));
        db.writeField(TableName.songs, one, "documents", textDocument("Chart", "Chart text"));
        String layoutPreset = preset("C0 07");
        app.putSetting("bluetoothInput1", "31");
        app.putSetting("bluetoothInput2", "84");
        app.putSetting("bluetoothInput3", "117");
        app.putSetting("bluetoothInput4", "96");
        // The set list order is Two, One, so One must be tapped; the viewer entry has extra fields
        // and is expected to be hidden until key 4.
        MainScreen screen = openGig("\"midiButton,30,30,60,48\",\"automationButton,100,30,60,48\",\"multipleMidiButtons,160,90,320,60\",\"documentViewer,160,300,320,300,,,,0,0\"", "", two, one);
        // The layout's preset is written after the screen opened, and key 2 is then expected to
        // send it as [-64, 7].
        db.writeField(TableName.layouts, screen.getCurrentLayout(), "midiPresets", layoutPreset);
        ScreenTools.tapText(mainView, "One");
        // A long click on the automation button opens a menu whose "Record" entry must be picked
        // before key 3, as the automation check below depends on it.
        ScreenTools.find(screen.getAutomationButton(), android.widget.ImageButton.class).performLongClick();
        idle();
        ListTools.pickMenuItem("Record");
        key(KeyEvent.KEYCODE_1);
        key(KeyEvent.KEYCODE_2);
        waitForMidi(received, 1);
        snap("layout-midi-sent");
        assertEquals("[[-64, 7]]", received.toString());
        // After the layout preset is sent, the third button of the multiple MIDI item carries the
        // "selected" tag.
        assertEquals("selected", screen.getMidiButton2().getButtons().get(2).getTag());
        key(KeyEvent.KEYCODE_3);
        // Key 3 is expected to have written a "sendAdditionalMidi" entry for the layout preset
        // into One's automation.
        assertTrue(db.getRecordField(TableName.songs, one, "automation").contains("|sendAdditionalMidi|" + layoutPreset));
        assertFalse(screen.getDocumentViewer().isShown());
        key(KeyEvent.KEYCODE_4);
        snap("view-document-opened");
        assertTrue(screen.getDocumentViewer().isShown());
        assertEquals("Chart text", screen.getDocumentViewer().getTextView().getText().toString());
    }

    @Test
    public void layoutMidiKeysSendTheLayoutsPresetsAlsoForASongWithoutPresets() throws Exception {
        List<String> received = listenToMidi();
        db.writeField(TableName.songs, one, "midiPresets", preset("C0 05") + "," + preset("C0 06"));
        // Two layout presets, sent in order by keys 1 and 2, so each song expects exactly [[-64,
        // 7], [-64, 8]].
        String layoutPresets = preset("C0 07") + "," + preset("C0 08");
        app.putSetting("bluetoothInput1", "84");
        app.putSetting("bluetoothInput2", "85");
        MainScreen screen = openGig("\"midiButton,30,30,60,48\",\"multipleMidiButtons,160,90,320,60\"", "", one, two);
        db.writeField(TableName.layouts, screen.getCurrentLayout(), "midiPresets", layoutPresets);
        // Two has no presets of its own, so its pass checks that the layout presets are sent
        // without any song presets.
        for (String song : new String[] {"One", "Two"}) {
            ScreenTools.tapText(mainView, song);
            key(KeyEvent.KEYCODE_1);
            key(KeyEvent.KEYCODE_2);
            waitForMidi(received, 2);
            snap("layout-midi-" + song);
            // The song name is the message so a failure tells which pass broke.
            assertEquals(song, "[[-64, 7], [-64, 8]]", received.toString());
            List<View> buttons = screen.getMidiButton2().getButtons();
            assertEquals(song, "selected", buttons.get(buttons.size() - 1).getTag());
            // Cleared so the next song's wait counts only its own messages.
            received.clear();
        }
    }

    @Test
    public void multipleButtonItemsShowTheirPresetsAndDocumentsAcrossTheItem() throws Exception {
        List<String> received = listenToMidi();
        db.writeField(TableName.songs, one, "midiPresets", preset("C0 05") + "," + preset("C0 06"));
        db.writeField(TableName.songs, one, "documents", textDocument("Chart", "Chart text") + "," + textDocument("Lead", "Lead text"));
        MainScreen screen = openGig("\"multipleDocumentButtons,160,36,320,73,80\",\"documentViewer,160,370,320,80\"", "", one, two);
        // Adds a multiple MIDI item through the layout editor, then drags its resize handle 80 px
        // right and down; the newest movable is the one just added.
        ScreenTools.tapText(mainView, "Edit Layout");
        ListTools.pickMenuItem("Edit Buttons and Fields");
        ScreenTools.tapText(mainView, "Add");
        ListTools.pickMenuItem("multipleMidiButtons");
        drag(screen.getMovables().get(screen.getMovables().size() - 1).getResizeButton(), 80, 80);
        snap("multiple-buttons-resized");
        ScreenTools.tapText(mainView, "Edit Layout");
        // Leaving edit mode and waiting for the sync lets the screen rebuild from the saved layout
        // before the checks.
        ListTools.pickMenuItem("Done");
        waitForSync();
        for (String name : new String[] {"Chart", "Lead"}) {
            // Each document label must be fully visible, and tapping it must show that document's
            // text.
            ScreenTools.assertWhole(ScreenTools.shown(mainView, name));
            ScreenTools.tapText(mainView, name);
            assertEquals(name + " text", screen.getDocumentViewer().getTextView().getText().toString());
        }
        for (String name : new String[] {"C0 05", "C0 06"}) {
            android.widget.Button preset = (android.widget.Button) ScreenTools.shown(mainView, name);
            ScreenTools.assertWhole(preset);
            // No ellipsis on the first line means the preset label is not cut short, and a
            // non-zero alpha means its text is visible.
            assertEquals(name, 0, preset.getLayout().getEllipsisCount(0));
            assertTrue(name, android.graphics.Color.alpha(preset.getCurrentTextColor()) > 0);
        }
        // A drag of 0, 0 is a tap sent as real touches; it is expected to send [-64, 6] and mark
        // the second button selected.
        drag(ScreenTools.shown(mainView, "C0 06"), 0, 0);
        waitForMidi(received, 1);
        snap("multiple-buttons");
        assertEquals("[[-64, 6]]", received.toString());
        assertEquals("selected", screen.getMidiButton2().getButtons().get(1).getTag());
    }

    /** Drags a finger from the middle of the view by dx, dy in 10px steps (a tap for 0, 0), as touches on the window. */
    private void drag(View from, int dx, int dy) {
        int[] at = new int[2];
        from.getLocationInWindow(at);
        float x = at[0] + from.getWidth() / 2f;
        float y = at[1] + from.getHeight() / 2f;
        // One step per 10 px of the larger offset, at least one; 80, 80 gives 8 steps and 0, 0
        // gives 1.
        int steps = Math.max(1, Math.max(Math.abs(dx), Math.abs(dy)) / 10);
        long down = android.os.SystemClock.uptimeMillis();
        // Sends steps + 2 events: DOWN at i = 0, MOVE for 1..steps, UP at steps + 1; for 80, 80
        // that is DOWN, eight MOVEs and UP.
        for (int i = 0; i <= steps + 1; i++) {
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : i > steps ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            // part is i / steps capped at 1, so the UP lands at the full offset; a tap still sends
            // one MOVE at the start point.
            float part = Math.min(i, steps) / (float) steps;
            // Events share the down time and are stamped 20 ms apart.
            android.view.MotionEvent event = android.view.MotionEvent.obtain(down, down + i * 20, action, x + dx * part, y + dy * part, 0);
            // Touches go to the decor view, so they pass through the whole window hierarchy, not
            // only the target view.
            mainView.getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
            idle();
        }
    }
}
