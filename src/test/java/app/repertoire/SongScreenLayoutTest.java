/*
 * Robolectric tests of the song screen's layout features, using a set list of two songs, One and
 * Two. They cover adding a button in layout edit mode and switching layouts, showing and hiding
 * the song list and the document viewer by finger touches, swipes and keys, and adding, saving and
 * playing an automation event through the ALPopup editor. They also check that fields, notes,
 * lines and the song list show the current song. songScreen writes the data and walks the screens
 * to the chosen layout, and item finds layout items by name among the screen's movables. touch and
 * swipe build whole event sequences and send them to the window's decor view, so the events pass
 * down through the full view tree.
 */
package app.repertoire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import android.app.Activity;
import android.content.res.Resources;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import app.BandTestBase;
import app.ScreenTools;
import app.table.ListTools;
import app.screens.AutomationEditor;
import app.screens.ChooserFragment;
import app.screens.LayoutPickerFragment;
import app.screens.MainScreen;
import app.screens.SetListFragment;
import app.screens.SetListsFragment;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.buttons.DocumentButton;
import com.lanritor.bandhelper.helpers.BandDataStore.TableName;
import com.lanritor.bandhelper.subclasses.ALPopup;

/** The song screen's layout menus (add a button, switch the layout) and an automation event added, edited and played. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SongScreenLayoutTest extends BandTestBase {
    /** A picture of the window and its view tree in target/screens. */
    private void snap(Activity activity, String name) {
        ScreenTools.snap(activity, name);
    }

    /** The titles of the menu last shown, top to bottom. */
    private List<String> menuTitles() {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        List<String> titles = new ArrayList<>();
        // Items are read in menu order, from index 0 to size - 1.
        for (int i = 0; i < menu.getMenu().size(); i++) titles.add(menu.getMenu().getItem(i).getTitle().toString());
        return titles;
    }

    /** Fails unless the view shows whole inside the window, wide enough for its content. */
    private static void assertWhole(View view) {
        ScreenTools.assertWhole(view);
        // measure(0, 0) passes an unspecified spec for both sides, giving the width the content
        // wants. For example, a label needing 180 px in a 150 px slot fails with "squeezed: 150 of
        // 180".
        view.measure(0, 0);
        assertTrue("squeezed: " + view.getWidth() + " of " + view.getMeasuredWidth(), view.getMeasuredWidth() <= view.getWidth());
    }

    /** The song screen's layout item with this name. */
    private View item(MainScreen screen, String name) {
        // Returns the first item whose name matches. When none matches it throws AssertionError,
        // so the test fails and names the missing item.
        for (com.lanritor.bandhelper.superclasses.MoveResizeRotate item : screen.getMovables()) if (name.equals(item.getName())) return item;
        throw new AssertionError("no layout item " + name);
    }

    /** Taps the button of the song screen's layout item with this name where it shows in the window. */
    private void tapLayoutButton(MainScreen screen, String name) {
        View button = ScreenTools.find(item(screen, name), android.widget.ImageButton.class);
        // A zero width fails here too, because a button laid out with no size cannot be tapped.
        assertTrue(name + " shows no button", button != null && button.getWidth() > 0);
        touch(button, 1);
    }

    /** Touches the window at the view's centre with this many fingers together and lifts them, as a user taps. */
    private void touch(View view, int fingers) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] places = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            places[i] = new MotionEvent.PointerCoords();
            // Coordinates are in window space because the events go to the decor view, and each
            // extra finger sits 10 px to the right of the one before.
            places[i].x = at[0] + view.getWidth() / 2f + 10 * i;
            places[i].y = at[1] + view.getHeight() / 2f;
        }
        long now = SystemClock.uptimeMillis();
        // Sends 2 * fingers events with one timestamp: the first half adds one pointer each and
        // the second half removes them in reverse. For two fingers the order is DOWN (1 pointer),
        // POINTER_DOWN index 1 (2), POINTER_UP index 1 (2), UP (1). The changing pointer is always
        // the last one, at index count - 1.
        for (int i = 0; i < 2 * fingers; i++) {
            boolean down = i < fingers;
            int count = down ? i + 1 : 2 * fingers - i;
            int action = count == 1 ? (down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP)
                : (down ? MotionEvent.ACTION_POINTER_DOWN : MotionEvent.ACTION_POINTER_UP) | (count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            // Each event carries only the first count pointers, with touchscreen as its source and
            // zero meta state, buttons, device, edge flags and flags.
            MotionEvent event = MotionEvent.obtain(now, now, action, count, ids, places, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
            mainView.getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    /** Drags a finger quickly across the middle of the view by dx pixels, as a user swipes. */
    private void swipe(View view, float dx) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The path is centred on the view. With dx = 200 and the centre at x = 200, the finger
        // goes down at 100, moves through 150, 200 and 250, and lifts at 300. Events are 10 ms
        // apart, so the whole swipe takes 40 ms.
        float x = at[0] + view.getWidth() / 2f - dx / 2;
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i <= 4; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(now, now + 10 * i, action, x + dx * i / 4, at[1] + view.getHeight() / 2f, 0);
            mainView.getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    private String layout(String name) {
        return db.findIdByValue(TableName.layouts, "name", name);
    }

    /** Opens a set list of two songs on the song screen with this layout. */
    private MainScreen songScreen(String layoutName) {
        // The songs field becomes "-,<One>,<Two>". Both songs have tempo 120 and a lyrics line
        // naming the song.
        String list = db.writeField(TableName.setLists, null, "name", "Gig");
        db.writeField(TableName.setLists, list, "projects", projectId);
        StringBuilder songs = new StringBuilder("-");
        for (String name : new String[] {"One", "Two"}) {
            String id = db.writeField(TableName.songs, null, "name", name);
            db.writeField(TableName.songs, id, "projects", projectId);
            db.writeField(TableName.songs, id, "active", "1");
            db.writeField(TableName.songs, id, "tempo", "120");
            db.writeField(TableName.songs, id, "lyrics", name + " goes like this");
            songs.append(",").append(id);
        }
        db.writeField(TableName.setLists, list, "songs", songs.toString());
        app.createDefaultLayouts();
        mainMenu().select("repertoire");
        idle();
        ((ChooserFragment) current()).openSection("setLists");
        idle();
        ((SetListsFragment) current()).select(list);
        idle();
        ((LayoutPickerFragment) current()).select(layout(layoutName));
        idle();
        return (MainScreen) current();
    }

    @Test
    public void buttonAddedToLayoutAndLayoutSwitched() {
        MainScreen screen = songScreen("Layout Split View");
        db.writeField(TableName.songs, screen.getCurrentSong(), "name", "Lamplight Serenade");
        String split = screen.getCurrentLayout();
        snap(mainView, "layout-toolbar");
        // Opening "Edit Layout" and choosing "Edit Buttons and Fields" enters edit mode. "Add"
        // then offers pitchButton, and "Done" ends the editing.
        assertWhole(ScreenTools.shown(mainView, "Edit Layout"));
        ScreenTools.tapText(mainView, "Edit Layout");
        ListTools.pickMenuItem("Edit Buttons and Fields");
        snap(mainView, "layout-editing-toolbar");
        assertWhole(ScreenTools.shown(mainView, "Add"));
        touch(ScreenTools.shown(mainView, "Add"), 1);
        ListTools.pickMenuItem("pitchButton");
        ScreenTools.tapText(mainView, "Edit Layout");
        ListTools.pickMenuItem("Done");
        snap(mainView, "layout-button-added");
        // The new button must be saved in the layout record's items text as an entry starting with
        // "pitchButton,", and the screen must show it.
        assertTrue(db.getRecordField(TableName.layouts, split, "items").contains("\"pitchButton,"));
        assertTrue(screen.hasItem("pitchButton"));
        ScreenTools.tapText(mainView, "Switch Layout");
        List<String> layouts = menuTitles();
        // The Switch Layout menu must list no title twice, and it must not list the layout already
        // in use.
        assertEquals(layouts.toString(), new HashSet<>(layouts).size(), layouts.size());
        assertFalse(layouts.toString(), layouts.contains("Layout Split View"));
        ListTools.pickMenuItem("Layout More Controls");
        snap(mainView, "layout-switched");
        assertEquals(layout("Layout More Controls"), screen.getCurrentLayout());
        // After the switch, the chosen layout's id is stored in the setting whose name
        // getSongLayoutName returns.
        assertEquals(screen.getCurrentLayout(), app.getSetting(app.getSongLayoutName()));
        assertTrue(screen.hasItem("automationButton"));
        String first = screen.getCurrentSong();
        // The next and previous buttons of More Controls must move to song Two and back to the
        // first song.
        tapLayoutButton(screen, "nextSongButton");
        snap(mainView, "layout-next-song");
        assertEquals("Two", db.getRecordField(TableName.songs, screen.getCurrentSong(), "name"));
        tapLayoutButton(screen, "previousSongButton");
        assertEquals(first, screen.getCurrentSong());
    }

    @Test
    public void songListAndDocumentPanelsShowAndHide() {
        // These key settings are written before the screen opens. Keys 1 and 2 are pressed later,
        // once the touch steps are done.
        app.putSetting("bluetoothInput1", "77");
        app.putSetting("bluetoothInput2", "105,118");
        MainScreen screen = songScreen("Layout More Buttons");
        View songList = item(screen, "songList");
        View viewer = item(screen, "documentViewer");
        assertFalse(songList.isShown());
        // The song list starts hidden, and a two-finger tap on the viewer must show it.
        touch(viewer, 2);
        snap(mainView, "panel-song-list-shown");
        assertTrue(songList.isShown());
        // Tapping a song in the list selects that song and hides the list again.
        touch(ScreenTools.shown(mainView, "Two"), 1);
        assertEquals("Two", db.getRecordField(TableName.songs, screen.getCurrentSong(), "name"));
        assertFalse(songList.isShown());
        // A swipe to the right across the viewer must go back from Two to One.
        swipe(viewer, 200);
        assertEquals("One", db.getRecordField(TableName.songs, screen.getCurrentSong(), "name"));
        // Key 1 must hide the viewer, and key 2 must then leave both the viewer and the song list
        // shown.
        mainView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
        idle();
        assertFalse(viewer.isShown());
        mainView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
        idle();
        snap(mainView, "panel-both-shown");
        assertTrue(viewer.isShown() && songList.isShown());
    }

    @Test
    public void automationEventAddedEditedAndPlayed() {
        MainScreen screen = songScreen("Layout More Controls");
        String song = screen.getCurrentSong();
        // A long press on the automation button opens a menu. Its EDIT item starts ALPopup for a
        // result, and the test builds that activity from the captured intent.
        ScreenTools.find(screen.getAutomationButton(), android.widget.ImageButton.class).performLongClick();
        idle();
        ListTools.pickMenuItem(mainView.getString(R.string.EDIT));
        ShadowActivity.IntentForResult started = Shadows.shadowOf(mainView).getNextStartedActivityForResult();
        ALPopup popup = Robolectric.buildActivity(ALPopup.class, started.intent).setup().visible().get();
        idle();
        AutomationEditor editor = (AutomationEditor) app.currentPicker(true);
        // The display name of playTempo is looked up by its index in the internal names list, so
        // the test does not depend on the shown text.
        String tempo = editor.getEventNamesDisplay().get(editor.getEventNames().indexOf("playTempo"));
        View addRow = ScreenTools.row(popup, popup.getString(R.string.ADD_AN_AUTOMATION_EVENT));
        ScreenTools.tap(addRow.findViewById(R.id.add_row_button));
        idle();
        ListTools.pickMenuItem(tempo);
        ScreenTools.type(popup, "Time (Seconds)", "0.50");
        ScreenTools.tapText(popup, "\u25BE " + tempo);
        idle();
        snap(popup, "automation-event-edited");
        Shadows.shadowOf(popup).clickMenuItem(R.id.save_button);
        idle();
        // The popup's result code and intent are handed back to the main activity by hand, which
        // makes the screen store the edited automation.
        Shadows.shadowOf(mainView).receiveResult(started.intent, Shadows.shadowOf(popup).getResultCode(), Shadows.shadowOf(popup).getResultIntent());
        idle();
        // The song's automation field must start with the event at 0.50 seconds running playTempo.
        assertTrue(db.getRecordField(TableName.songs, song, "automation"), db.getRecordField(TableName.songs, song, "automation").startsWith("0.50|playTempo|"));
        // The tempo's click loop runs until stopped, so background work gets its own thread from here.
        ShadowPausedAsyncTask.overrideExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        ScreenTools.tap(ScreenTools.find(screen.getAutomationButton(), android.widget.ImageButton.class));
        try {
            // 600 ms is longer than the event's 0.50 s, so the event is due by the time the looper
            // runs.
            Thread.sleep(600); // the events are timed by the wall clock
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        snap(mainView, "automation-playing");
        // The state is read first and the tempo stopped before asserting, so a failed assertion
        // still leaves no click loop running.
        boolean playing = screen.getTempoButton().getTempoPlayer().isPlaying();
        screen.getTempoButton().stop(null);
        assertTrue(playing);
    }

    /** The name of the song the screen shows. */
    private String shownSong(MainScreen screen) {
        return db.getRecordField(TableName.songs, screen.getCurrentSong(), "name");
    }

    /** Presses this key of the page turner. */
    private void key(int code) {
        // Sends only the key-down event, then idles so its effect is on screen before the next
        // step.
        mainView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        idle();
    }

    /** Switches the song screen to this layout by the toolbar's Switch Layout menu. */
    private void switchLayout(String name) {
        ScreenTools.tapText(mainView, "Switch Layout");
        // The menu lists layouts by name; see the checks in buttonAddedToLayoutAndLayoutSwitched.
        ListTools.pickMenuItem(name);
    }

    /** The text the layout item with this name shows; fails unless it shows whole in the window. */
    private String fieldText(MainScreen screen, String name) {
        // Uses the first TextView inside the named item.
        android.widget.TextView field = ScreenTools.find(item(screen, name), android.widget.TextView.class);
        assertWhole(field);
        return field.getText().toString();
    }

    @Test
    public void fieldsNotesLinesAndSongListButtonShowTheSong() {
        app.putSetting("bluetoothInputRight", "6");
        MainScreen screen = songScreen("Layout Big Fields");
        String two = db.findIdByValue(TableName.songs, "name", "Two");
        String tag = db.writeField(TableName.tags, null, "name", "Ballad");
        // Song Two gets its artist, key, tag and notes after the screen has opened. The fields
        // read after the DPAD_RIGHT press must therefore show these values.
        db.writeField(TableName.songs, two, "artist", "The Band");
        db.writeField(TableName.songs, two, "key", "G");
        db.writeField(TableName.songs, two, "tags", tag);
        db.writeField(TableName.songs, two, "notes", "Capo on 2");
        touch(item(screen, "documentViewer"), 3);
        assertEquals("One", fieldText(screen, "titleField"));
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        snap(mainView, "layout-big-fields");
        String[] names = {"titleField", "artistField", "keyField", "tempoField", "tagsField"};
        String[] values = {"Two", "The Band", "G", "120", "Ballad"};
        for (int i = 0; i < names.length; i++) assertEquals(values[i], fieldText(screen, names[i]));
        String controls = layout("Layout More Controls");
        // Appends a notesViewer entry to the More Controls items array by replacing the closing
        // "]" at the end of the text.
        db.writeField(TableName.layouts, controls, "items", db.getRecordField(TableName.layouts, controls, "items").replaceFirst("]$", ",\"notesViewer,160,380,320,80\"]"));
        switchLayout("Layout More Controls");
        snap(mainView, "layout-notes-and-lines");
        assertEquals("Capo on 2", fieldText(screen, "notesViewer"));
        // The line item must draw a line taller than zero.
        assertTrue(ScreenTools.find(item(screen, "line"), com.lanritor.bandhelper.subclasses.ALLineView.class).getLine().getHeight() > 0);
        switchLayout("Layout More Buttons");
        View songList = item(screen, "songList");
        assertFalse(songList.isShown());
        tapLayoutButton(screen, "songListButton");
        snap(mainView, "layout-song-list-button");
        android.view.ViewGroup items = (android.view.ViewGroup) songList.getParent();
        // The song list button must show the list as the last child of its parent, which a
        // ViewGroup draws after, and so on top of, its siblings.
        assertTrue(songList.isShown() && items.getChildAt(items.getChildCount() - 1) == songList);
    }

    @Test
    public void songListListsTheSongsAfterALayoutSwitch() {
        app.putSetting("bluetoothInputRight", "6");
        app.putSetting("bluetoothInput1", "118");
        app.putSetting("bluetoothInput2", "48");
        MainScreen screen = songScreen("Layout Split View");
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        switchLayout("Layout More Buttons");
        // After a song change and a switch to More Buttons, key 1 must bring up a list in which
        // both songs can be tapped. Key 2 and then key 1 repeat this after the first pick.
        key(KeyEvent.KEYCODE_1);
        snap(mainView, "layout-switched-song-list");
        touch(ScreenTools.shown(mainView, "One"), 1);
        assertEquals("One", shownSong(screen));
        key(KeyEvent.KEYCODE_2);
        key(KeyEvent.KEYCODE_1);
        snap(mainView, "layout-next-song-list");
        touch(ScreenTools.shown(mainView, "Two"), 1);
        assertEquals("Two", shownSong(screen));
    }

    /** In Layout Full Screen Lyrics a touch on a song with a document selects it, and a touch on its Doc button shows that document. */
    @Test
    public void songRowAndItsDocButtonTouchedInFullScreenLyrics() throws IOException {
        MainScreen screen = songScreen("Layout Split View");
        String two = db.findIdByValue(TableName.songs, "name", "Two");
        // The document is a txt file named "Chart - <id>.txt" in the download directory and is
        // linked to song Two.
        String chart = named(TableName.documents, "Chart");
        db.writeField(TableName.documents, chart, "format", "txt");
        downloadedFile("Chart - " + chart + ".txt", "Chart text".getBytes());
        db.writeField(TableName.songs, two, "documents", chart);
        switchLayout("Layout Full Screen Lyrics");
        SetListFragment list = screen.getSetListFragment();
        View viewer = item(screen, "documentViewer");
        // In Full Screen Lyrics, a touch on a song's row selects that song in the set list
        // fragment.
        ScreenTools.touchText(mainView, "Two");
        assertEquals(two, list.getSongIds().get(list.getSelectedIndex()));
        // The swipe hides the viewer, and the Doc button in Two's row must show it again with the
        // chart loaded.
        swipe(viewer, 200);
        assertFalse(viewer.isShown());
        View doc = ScreenTools.find(ScreenTools.row(mainView, "Two"), DocumentButton.class);
        ScreenTools.touch(ScreenTools.find(doc, ImageButton.class));
        snap(mainView, "full-screen-lyrics-document");
        assertTrue(viewer.isShown());
        assertEquals(chart, screen.getDocumentViewer().getDocumentId());
    }

    @Test
    public void songListShowsOnTopAfterASwitchIntoOverlappingButtons() {
        MainScreen screen = songScreen("Layout Split View");
        switchLayout("Layout Overlapping Buttons");
        View songList = item(screen, "songList");
        // After the switch into Overlapping Buttons, a two-finger tap must show the song list as
        // the last child of its parent, and tapping Two there must select it.
        touch(item(screen, "documentViewer"), 2);
        snap(mainView, "layout-switched-song-list-on-top");
        android.view.ViewGroup items = (android.view.ViewGroup) songList.getParent();
        assertTrue(songList.isShown() && items.getChildAt(items.getChildCount() - 1) == songList);
        touch(ScreenTools.shown(mainView, "Two"), 1);
        assertEquals("Two", shownSong(screen));
    }
}
