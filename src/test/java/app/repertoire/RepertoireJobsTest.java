/*
 * Robolectric tests of the repertoire screens: songs, set lists, set and pause names, smart lists
 * and set list sharing. Records are seeded straight into the data store with song(), setList() and
 * the base class's named() and downloadedFile(). openSection() then reaches a screen through the
 * main menu and the repertoire chooser. Tests drive the screens either by taps and touches or by
 * calling fragment methods directly, and they finish by checking stored fields. Popups open
 * through ScreenTools' pausing and resuming helpers, which hand each popup's result to the
 * fragment that asked for it. The PrintCalls shadow records the name of the last print job.
 */
package app.repertoire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.screens.ChooserFragment;
import app.screens.LayoutPickerFragment;
import app.screens.MainScreen;
import app.screens.SetListEditFragment;
import app.screens.SetListEditor;
import app.screens.SetListShareSettings;
import app.screens.SetListsFragment;
import app.screens.SmartListEditor;
import app.screens.SmartListsScreen;
import app.screens.SongEditor;
import app.screens.SongListFragment;
import app.table.ListTools;
import app.table.Screen;
import app.table.ItemEditFragment;
import app.base.ImportPickerFragment;
import app.BandTestBase;
import app.ScreenTools;
import com.lanritor.bandhelper.EditAccess;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.buttons.SelectButton;
import com.lanritor.bandhelper.buttons.ToggleButton;
import com.lanritor.bandhelper.helpers.BandDataStore.TableName;
import com.lanritor.bandhelper.subclasses.ALPopup;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RepertoireJobsTest extends BandTestBase {
    /** Opens the repertoire menu and taps its row with this id. */
    private void openSection(String id) {
        // Every section is reached the same way, through the repertoire entry and then the
        // chooser's row. Idling after each step lets the fragment change finish before current()
        // is read.
        mainMenu().select("repertoire");
        idle();
        ((ChooserFragment) current()).openSection(id);
        idle();
    }

    private String song(String name, String artist) {
        // writeField with a null id creates the record and returns its new id, which the later
        // writes reuse. Each song is put in the test's project and marked active with "1".
        String id = db.writeField(TableName.songs, null, "name", name);
        db.writeField(TableName.songs, id, "artist", artist);
        db.writeField(TableName.songs, id, "projects", projectId);
        db.writeField(TableName.songs, id, "active", "1");
        return id;
    }

    /** A song file that Windows saved as Unicode (UTF-16 with its byte order mark) is imported from the OnSong file browser under its title. */
    @Test
    public void unicodeOnSongFileImportsItsTitle() throws Exception {
        byte[] text = "Title: Amazing Grace\nArtist: John Newton\n\n[C]Amazing grace\n".getBytes(StandardCharsets.UTF_16LE);
        // The encoded text is copied in at offset 2, after the two mark bytes, so the array is two
        // bytes longer than the text: 10 encoded bytes give a 12-byte file.
        byte[] file = new byte[text.length + 2];
        file[0] = (byte) 0xFF;
        file[1] = (byte) 0xFE;
        System.arraycopy(text, 0, file, 2, text.length);
        downloadedFile("Grace.onsong", file);
        // The old file picker, and an import directory equal to the download directory, are set
        // and committed before the section opens, so the import browser lists the file just
        // written.
        app.putSetting("useOldFilePicker", "1");
        app.putSetting("importDirectory", app.getSetting("fileDownloadDirectory"));
        app.commitEdits();
        openSection("songs");
        ScreenTools.tap(mainView.findViewById(R.id.import_button));
        idle();
        // replaceAll drops a space and any bracketed text after it, so the menu item is matched by
        // its label without that suffix: "Name (note)" becomes "Name".
        ListTools.pickMenuItem(mainView.getString(R.string.BUTTON_IMPORT_ONSONG).replaceAll(" \\(.*\\)", ""));
        ALPopup browser = ScreenTools.pausingPopup(mainView);
        ScreenTools.tapText(browser, "Grace");
        // Save sits in the browser's overflow menu. After the result reaches the song list, the
        // song is listed under the title read from the file's text, not under the file name Grace.
        ListTools.pickOverflowItem(browser, browser.getString(R.string.BUTTON_SAVE));
        ScreenTools.resumingResult(mainView, browser, current());
        ScreenTools.snap(mainView, "song-imported");
        ScreenTools.shown(mainView, "Amazing Grace");
        assertEquals("John Newton", db.getRecordField(TableName.songs, db.findIdByValue(TableName.songs, "name", "Amazing Grace"), "artist"));
    }

    @Test
    public void addAndEditSong() {
        openSection("songs");
        SongListFragment list = (SongListFragment) current();
        ListTools.press(mainView, R.id.add_button);
        ScreenTools.type(mainView, mainView.getString(R.string.TITLE), "Blue Moon");
        ScreenTools.snap(mainView, "song-form");
        ListTools.press(mainView, R.id.save_button);
        String id = db.findIdByValue(TableName.songs, "name", "Blue Moon");
        assertTrue(id, !id.isEmpty());
        // A song added from the list is given the current project. Going back must return the very
        // same list instance, whose cell now carries the title.
        assertEquals(projectId, db.getRecordField(TableName.songs, id, "projects"));
        mainView.onBackPressed();
        idle();
        assertTrue(String.valueOf(current()), current() == list);
        assertEquals("Blue Moon", list.getCell(id).getTitle());
        ScreenTools.tapText(mainView, "Blue Moon");
        idle();
        ScreenTools.type(mainView, mainView.getString(R.string.ARTIST), "Rodgers");
        // Two tags exist before the picker opens. Tapping Ballad, Live and Ballad turns Ballad on
        // and then off again, so the song's tags field ends up holding only Live's id.
        named(TableName.tags, "Ballad");
        String live = named(TableName.tags, "Live");
        ListTools.scrollTo(mainView, current().getView(), mainView.getString(R.string.TAGS));
        ScreenTools.tapText(mainView, mainView.getString(R.string.TAGS));
        ALPopup picker = ScreenTools.popup(mainView);
        ScreenTools.snap(picker, "song-tag-picker");
        ScreenTools.tapText(picker, "Ballad");
        ScreenTools.tapText(picker, "Live");
        ScreenTools.tapText(picker, "Ballad");
        ListTools.pickOverflowItem(picker, mainView.getString(R.string.BUTTON_SAVE));
        ScreenTools.popupResult(mainView, picker);
        ListTools.press(mainView, R.id.save_button);
        assertEquals(live, db.getRecordField(TableName.songs, id, "tags"));
        assertEquals("Rodgers", db.getRecordField(TableName.songs, id, "artist"));
        assertEquals("Blue Moon", db.getRecordField(TableName.songs, id, "name"));
    }

    /** A song gets a document, a recording and two MIDI presets through its editor's add rows, their popups and Save. */
    @Test
    public void songGetsDocumentRecordingAndMidiPresetsThroughItsAddRows() throws Exception {
        setPlan("pro");
        downloadedFile("Chart.pdf", "%PDF-1.4\n".getBytes());
        downloadedFile("Take.mp3", new byte[64]);
        String lead = named(TableName.midiPresets, "Lead");
        String pad = named(TableName.midiPresets, "Pad");
        String id = song("Blue Moon", "Rodgers");
        openSection("songs");
        ScreenTools.tapText(mainView, "Blue Moon");
        idle();
        addWithFile(mainView.getString(R.string.ADD_A_DOCUMENT), "Chart");
        addWithFile(mainView.getString(R.string.ADD_A_RECORDING), "Take");
        // The two presets are picked in order, and the song stores their ids joined by a comma in
        // that order, lead then pad.
        addPicked(mainView.getString(R.string.ADD_MIDI_PRESETS), "Lead", "Pad");
        ListTools.press(mainView, R.id.save_button);
        ScreenTools.snap(mainView, "song-add-rows-saved");
        assertEquals(lead + "," + pad, db.getRecordField(TableName.songs, id, "midiPresets"));
        assertEquals("Chart", db.getRecordField(TableName.documents, db.getRecordField(TableName.songs, id, "documents"), "name"));
        assertEquals("Take", db.getRecordField(TableName.recordings, db.getRecordField(TableName.songs, id, "recordings"), "name"));
        // Each of the four new rows is looked up by scrolling the editor's list to its text.
        for (String row : new String[] {"Chart", "Take", "Lead", "Pad"}) ListTools.scrollTo(mainView, current().getView(), row);
        String document = db.getRecordField(TableName.songs, id, "documents");
        // The presentation flag is written straight to the store before the document editor opens.
        // The checks after its save show that renaming the document keeps that field at "1".
        db.writeField(TableName.documents, document, "presentation", "1");
        ListTools.scrollTo(mainView, current().getView(), "Chart");
        ScreenTools.tapText(mainView, "Chart");
        ALPopup editor = ScreenTools.pausingPopup(mainView);
        ScreenTools.type(editor, mainView.getString(R.string.NAME), "Chart 2");
        ScreenTools.tap(editor.findViewById(R.id.save_button));
        idle();
        assertEquals("Chart 2", db.getRecordField(TableName.documents, document, "name"));
        assertEquals("1", db.getRecordField(TableName.documents, document, "presentation"));
    }

    /** A tag and a MIDI preset made with the Add of a song editor's pickers are stored active in the project, listed there and given to the song. */
    @Test
    public void tagAndMidiPresetAddedFromSongPickers() {
        // An existing tag and preset keep the pickers from opening empty. The new tag ends up on
        // the song without being tapped, while the new preset is tapped after it appears; each
        // field then holds just the one new id.
        setPlan("pro");
        named(TableName.tags, "Live");
        named(TableName.midiPresets, "Pad");
        String id = song("Blue Moon", "Rodgers");
        openSection("songs");
        ScreenTools.tapText(mainView, "Blue Moon");
        idle();
        ListTools.scrollTo(mainView, current().getView(), mainView.getString(R.string.TAGS));
        ScreenTools.tapText(mainView, mainView.getString(R.string.TAGS));
        ALPopup picker = ScreenTools.pausingPopup(mainView);
        String tag = addInPicker(picker, TableName.tags, "Ballad");
        ListTools.pickOverflowItem(picker, picker.getString(R.string.BUTTON_SAVE));
        ScreenTools.resumingResult(mainView, picker, current());
        ListTools.tapAddRow(mainView, current().getView(), mainView.getString(R.string.ADD_MIDI_PRESETS));
        picker = ScreenTools.pausingPopup(mainView);
        String preset = addInPicker(picker, TableName.midiPresets, "Lead");
        ScreenTools.tapText(picker, "Lead");
        ListTools.pickOverflowItem(picker, picker.getString(R.string.BUTTON_SAVE));
        ScreenTools.resumingResult(mainView, picker, current());
        ListTools.press(mainView, R.id.save_button);
        assertEquals(tag, db.getRecordField(TableName.songs, id, "tags"));
        assertEquals(preset, db.getRecordField(TableName.songs, id, "midiPresets"));
    }

    /** Presses the picker popup's Add, names the new item in the editor popup it opens and saves it there; the item is stored active in the project and listed in the picker. */
    private String addInPicker(ALPopup picker, TableName table, String name) {
        // The editor popup is started from the picker popup, so its result goes to the picker's
        // ImportPickerFragment in activity_content, which must then list the new name. The
        // returned id is the one found for this name in the table.
        ListTools.press(picker, R.id.add_button);
        ALPopup editor = ScreenTools.pausingPopup(picker);
        ScreenTools.type(editor, editor.getString(R.string.NAME), name);
        ScreenTools.snap(editor, "picker-new-" + name);
        ScreenTools.tap(editor.findViewById(R.id.save_button));
        idle();
        ScreenTools.resumingResult(picker, editor, (ImportPickerFragment) picker.getFragmentManager().findFragmentById(R.id.activity_content));
        ScreenTools.snap(picker, "picker-added-" + name);
        ScreenTools.shown(picker, name);
        String id = db.findIdByValue(table, "name", name);
        assertEquals("1", db.getRecordField(table, id, "active"));
        assertEquals(projectId, db.getRecordField(table, id, "projects"));
        return id;
    }

    /** A set name and a pause name made with the Add of the set list editor's name pickers are stored active in the project, listed there and given to their rows. */
    @Test
    public void setAndPauseNamesAddedFromTheirPickers() {
        // The stored list "-,s1,~" holds a set marker, the song and a pause marker. The cells used
        // are tagged set_0 and pause_2. A picked name's id is joined straight onto its marker:
        // with set name id E and pause name id S the field reads "-E,s1,~S".
        named(TableName.setNames, "Opener");
        named(TableName.pauseNames, "Tuning");
        String s1 = song("One", "A");
        String list = setList("Gig", "2026-06-01");
        db.writeField(TableName.setLists, list, "songs", "-," + s1 + ",~");
        app.createDefaultLayouts();
        openSetListEditor(list);
        rowOption("set_0", mainView.getString(R.string.CHOOSE_SET_NAME));
        ALPopup picker = ScreenTools.pausingPopup(mainView);
        // The new set name is handed back without a tap, but the new pause name is tapped before
        // its picker returns.
        String encore = addInPicker(picker, TableName.setNames, "Encore");
        ScreenTools.resumingResult(mainView, picker, current());
        rowOption("pause_2", mainView.getString(R.string.CHOOSE_PAUSE_NAME));
        picker = ScreenTools.pausingPopup(mainView);
        String speech = addInPicker(picker, TableName.pauseNames, "Speech");
        ScreenTools.tapText(picker, "Speech");
        ScreenTools.resumingResult(mainView, picker, current());
        ListTools.press(mainView, R.id.save_button);
        assertEquals("-" + encore + "," + s1 + ",~" + speech, db.getRecordField(TableName.setLists, list, "songs"));
    }

    @Test
    public void addSetName() {
        openSection("setNames");
        Screen list = (Screen) current();
        // Adding and saving run through fragment methods rather than taps. Going back returns to
        // the same Screen, whose cell for the new id shows the name.
        list.onAddPressed();
        idle();
        ItemEditFragment editor = (ItemEditFragment) current();
        editor.setFieldValue("name", "Encore");
        editor.saveAndClose();
        idle();
        String id = db.findIdByValue(TableName.setNames, "name", "Encore");
        assertTrue(id, !id.isEmpty());
        mainView.onBackPressed();
        idle();
        assertEquals("Encore", list.getCell(id).name());
    }

    @Test
    public void setListWithSongs() {
        String s1 = song("One", "A");
        String s2 = song("Two", "B");
        openSection("setLists");
        ListTools.press(mainView, R.id.add_button);
        LayoutPickerFragment menu = (LayoutPickerFragment) current();
        // editDetails opens the detail editor for the new list. After its save, the layout
        // picker's getListName returns the new id, so editSongs then works on that list.
        menu.editDetails("editDetails");
        idle();
        SetListEditor editor = (SetListEditor) current();
        editor.setFieldValue("name", "Friday");
        editor.saveAndClose();
        idle();
        String id = db.findIdByValue(TableName.setLists, "name", "Friday");
        assertTrue(id, !id.isEmpty());
        assertEquals(id, menu.getListName());
        menu.editSongs("editLayout");
        idle();
        SetListEditFragment songs = (SetListEditFragment) current();
        songs.onSongsPicked(new ArrayList<>(Arrays.asList(s1, s2)));
        songs.saveAndClose();
        idle();
        // Picked songs follow the leading set marker in pick order ("-,s1,s2"), and the first
        // song's setLists_<project> field names the list.
        assertEquals("-," + s1 + "," + s2, db.getRecordField(TableName.setLists, id, "songs"));
        assertEquals(id, db.getRecordField(TableName.songs, s1, "setLists_" + projectId));
    }

    /** A touch on a song's name opens its editor, though the song's row holds its colour and rating buttons (two songs). */
    @Test
    public void touchOnSongNameOpensItsEditor() {
        String blue = song("Blue Moon", "Rodgers");
        String angie = song("Angie", "Stones");
        openSection("songs");
        SongListFragment list = (SongListFragment) current();
        // touchText sends a real touch instead of a click, so each pass proves the name area hands
        // the touch to its row despite the buttons beside it. Going back must leave the same list
        // fragment current.
        for (String id : new String[] {blue, angie}) {
            ScreenTools.touchText(mainView, db.getRecordField(TableName.songs, id, "name"));
            assertTrue(String.valueOf(current()), current() instanceof SongEditor);
            assertEquals(id, ((SongEditor) current()).itemId);
            mainView.onBackPressed();
            idle();
            assertSame(list, current());
        }
    }

    /** A favourite set list shows the filled star; a touch on it turns the star hollow and stores favourite 0, and a touch on the name opens the set list. */
    @Test
    public void favouriteStarShowsAndTogglesBySetListTouch() {
        setPlan("plus");
        // Edit access is stored as the string form of EditAccess.all's ordinal.
        db.writeField(TableName.users, userId, "editAccess", String.valueOf(EditAccess.all.ordinal()));
        String id = setList("Friday", "2026-06-01");
        db.writeField(TableName.setLists, id, "favorite", "1");
        app.createDefaultLayouts();
        openSection("setLists");
        ScreenTools.snap(mainView, "setlist-favourite");
        // The star is the ImageButton inside the row's ToggleButton. The same view is read before
        // and after the touch, and waitForSync lets the write reach the store before favorite is
        // read.
        ImageButton star = ScreenTools.find(ScreenTools.find(ScreenTools.row(mainView, "Friday"), ToggleButton.class), ImageButton.class);
        assertTrue("hollow star on a favourite", starFilled(star));
        ScreenTools.touch(star);
        waitForSync();
        ScreenTools.snap(mainView, "setlist-favourite-off");
        assertEquals("0", db.getRecordField(TableName.setLists, id, "favorite"));
        assertFalse("filled star on a set list that is no favourite", starFilled(star));
        ScreenTools.touchText(mainView, "Friday");
        assertTrue(String.valueOf(current()), current() instanceof LayoutPickerFragment);
        assertEquals(id, ((LayoutPickerFragment) current()).getListName());
    }

    /** In a set list's song picker a touched song shows the check mark, and a second touch clears it. */
    @Test
    public void songPickerMarksPickedSongs() {
        song("Blue Moon", "Rodgers");
        song("Angie", "Stones");
        setPlan("pro");
        db.writeField(TableName.users, userId, "editAccess", String.valueOf(EditAccess.all.ordinal()));
        // The set list starts with only a set marker. Edit Songs and then the Add Songs row open
        // the picker popup, in which icon_selected is checked row by row.
        db.writeField(TableName.setLists, setList("Friday", "2026-06-01"), "songs", "-");
        app.createDefaultLayouts();
        openSection("setLists");
        ScreenTools.touchText(mainView, "Friday");
        ScreenTools.touchText(mainView, "Edit Songs");
        ListTools.tapAddRow(mainView, current().getView(), mainView.getString(R.string.ADD_SONGS));
        ALPopup picker = ScreenTools.pausingPopup(mainView);
        ScreenTools.touchText(picker, "Blue Moon");
        ScreenTools.snap(picker, "songpicker-picked");
        assertTrue(ScreenTools.row(picker, "Blue Moon").findViewById(R.id.icon_selected).isShown());
        assertFalse(ScreenTools.row(picker, "Angie").findViewById(R.id.icon_selected).isShown());
        ScreenTools.touchText(picker, "Blue Moon");
        assertFalse(ScreenTools.row(picker, "Blue Moon").findViewById(R.id.icon_selected).isShown());
    }

    /** A song row's colour and rating buttons show their art, and after Orange and 4 are picked they show those and the song stores them. */
    @Test
    public void songRowColourAndRatingButtonsShowTheirPicks() {
        String id = song("Blue Moon", "Rodgers");
        openSection("songs");
        SelectButton color = rowButton("Blue Moon", "color");
        assertTrue("no colour art", color.button.getDrawable() != null);
        ScreenTools.touch(color.button);
        ListTools.pickMenuItem(mainView.getString(R.string.COLOR_ORANGE));
        waitForSync();
        SelectButton rating = rowButton("Blue Moon", "rating");
        assertTrue("no rating art", rating.button.getDrawable() != null);
        ScreenTools.touch(rating.button);
        ListTools.pickMenuItem("4");
        ScreenTools.snap(mainView, "song-row-colour-rating");
        // Picking Orange by its menu label stores "2" in color, and the swatch's centre pixel must
        // match the expected colour exactly. The buttons are looked up again after the picks
        // instead of reusing the earlier references.
        assertEquals("2", db.getRecordField(TableName.songs, id, "color"));
        assertEquals("4", db.getRecordField(TableName.songs, id, "rating"));
        Bitmap swatch = ((BitmapDrawable) rowButton("Blue Moon", "color").button.getDrawable()).getBitmap();
        assertEquals(Color.parseColor("#FB912E"), swatch.getPixel(swatch.getWidth() / 2, swatch.getHeight() / 2));
        // The rating art is compared bit for bit with the icon_rating_4 drawable decoded from the
        // app's resources.
        Bitmap four = BitmapFactory.decodeResource(mainView.getResources(), mainView.getResources().getIdentifier("icon_rating_4", "drawable", mainView.getPackageName()));
        assertTrue(four.sameAs(((BitmapDrawable) rowButton("Blue Moon", "rating").button.getDrawable()).getBitmap()));
    }

    /** The select button of this name (color, rating) in the shown row so labelled. */
    private SelectButton rowButton(String label, String name) {
        // Walks the row's view tree breadth first, starting from the row view itself, and returns
        // the first SelectButton whose getName equals the name.
        List<View> rows = new ArrayList<>(Arrays.asList(ScreenTools.row(mainView, label)));
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) instanceof SelectButton && ((SelectButton) rows.get(i)).getName().equals(name)) return (SelectButton) rows.get(i);
            // Children are appended to the list being walked, and the index loop picks them up as
            // it goes. A for-each loop over this growing ArrayList would throw
            // ConcurrentModificationException.
            if (rows.get(i) instanceof ViewGroup) for (int c = 0; c < ((ViewGroup) rows.get(i)).getChildCount(); c++) rows.add(((ViewGroup) rows.get(i)).getChildAt(c));
        }
        // Reached only when no view in the tree matches, so a missing button fails the test with
        // the row's label in the message.
        throw new AssertionError("no " + name + " button in the row " + label);
    }

    /** The star's centre is drawn only when it is filled. */
    private static boolean starFilled(ImageButton star) {
        // The drawable must be a BitmapDrawable, or the cast throws. A 48 by 48 bitmap is read at
        // (24, 24), and alpha above zero counts as filled.
        Bitmap art = ((BitmapDrawable) star.getDrawable()).getBitmap();
        return Color.alpha(art.getPixel(art.getWidth() / 2, art.getHeight() / 2)) > 0;
    }

    @Test
    public void songPanelSortsAndFilters() {
        song("Zed", "Abba");
        song("Alpha", "Zappa");
        song("Mid", "Moby");
        openSection("songs");
        // The default order is by name. After sorting by Artist the order follows Abba, Moby and
        // Zappa, giving Zed, Mid, Alpha. The lower-case filter "alph" still matches "Alpha".
        assertTrue(ListTools.inOrder(mainView, "Alpha", "Mid", "Zed"));
        ListTools.sortInPanel(mainView, "Artist");
        assertTrue(ListTools.inOrder(mainView, "Zed", "Mid", "Alpha"));
        ListTools.filterInPanel(mainView, "alph", "songs-filtered");
        assertTrue(ListTools.shows(mainView, "Alpha"));
        assertFalse(ListTools.shows(mainView, "Zed") || ListTools.shows(mainView, "Mid"));
    }

    /** A smart copy, and a smart copy of it, follow their parent in the song list; one whose parent is in another project keeps its own place. */
    @Test
    public void smartCopiesFollowTheirParentInTheSongList() {
        String anthem = song("Anthem", "Abba");
        String zeta = song("Zeta", "Abba");
        db.writeField(TableName.songs, zeta, "parent", anthem);
        db.writeField(TableName.songs, song("Yarn", "Abba"), "parent", zeta);
        song("Blues", "Moby");
        String other = song("Other", "Moby");
        // Appending "0" gives a different project id, so Other leaves this project and is not
        // listed. Its copy Cello keeps its own place by name, after Blues.
        db.writeField(TableName.songs, other, "projects", projectId + "0");
        db.writeField(TableName.songs, song("Cello", "Moby"), "parent", other);
        openSection("songs");
        ScreenTools.snap(mainView, "songs-smart-copies");
        // Zeta is Anthem's copy and Yarn is Zeta's copy. Both are pulled up under Anthem from
        // their places by name, which would otherwise come last.
        assertTrue(ListTools.inOrder(mainView, "Anthem", "Zeta", "Yarn", "Blues", "Cello"));
        assertFalse(ListTools.shows(mainView, "Other"));
    }

    @Test
    public void setListPanelSortsAndFilters() {
        setList("Late gig", "2026-06-01");
        setList("Early gig", "2026-01-01");
        setList("Rehearsal", "2026-03-01");
        openSection("setLists");
        // The default order is by date with the latest first. Sorting by Name gives alphabetical
        // order, and the filter "gig" hides Rehearsal.
        assertTrue(ListTools.inOrder(mainView, "Late gig", "Rehearsal", "Early gig"));
        ListTools.sortInPanel(mainView, "Name");
        assertTrue(ListTools.inOrder(mainView, "Early gig", "Late gig", "Rehearsal"));
        ListTools.filterInPanel(mainView, "gig", "setlists-filtered");
        assertFalse(ListTools.shows(mainView, "Rehearsal"));
        assertTrue(ListTools.shows(mainView, "Early gig"));
    }

    /** Stands in for the print service, which the host has not: keeps the name of the last job asked for. */
    @Implements(PrintManager.class)
    public static class PrintCalls {
        /**
         * Static, so the test can read it after pressing print without an instance of the shadow.
         * It holds only the most recent name.
         */
        static String job;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            job = printJobName;
            return null;
        }
    }

    @Test
    @Config(shadows = PrintCalls.class)
    public void sharePageShowsTheSetList() {
        String id = setList("Friday", "2026-06-01");
        db.writeField(TableName.setLists, id, "songs", "-," + song("Blue Moon", "Rodgers"));
        app.createDefaultLayouts();
        openSection("setLists");
        ScreenTools.tapText(mainView, "Friday");
        idle();
        ListView menu = ScreenTools.find(mainView.findViewById(R.id.navigation_view), ListView.class);
        // The navigation list is scrolled to its last entry so that the Share Set List row is laid
        // out before it is tapped.
        menu.setSelection(menu.getCount() - 1);
        idle();
        ScreenTools.tapText(mainView, mainView.getString(R.string.SHARE_SET_LIST));
        idle();
        ScreenTools.snap(mainView, "setlist-share");
        assertEquals("Friday", mainView.getTitle().toString());
        assertTrue(((SetListShareSettings) current()).getSongs().contains(db.findIdByValue(TableName.songs, "name", "Blue Moon")));
        ListView form = ScreenTools.find(mainView.findViewById(R.id.table), ListView.class);
        // The form is scrolled a row at a time until HTML is shown, stopping at the form's row
        // count if it never appears.
        for (int row = 0; row < form.getCount() && !ListTools.shows(mainView, "HTML"); row++) {
            form.setSelection(row);
            idle();
        }
        ScreenTools.tapText(mainView, "HTML");
        idle();
        ListTools.press(mainView, R.id.email_button);
        // Email starts a chooser. Its EXTRA_INTENT carries the page as an EXTRA_STREAM URI, whose
        // file Friday.html must contain the song's name.
        Intent chooser = Shadows.shadowOf(mainView).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri attached = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("Friday.html", attached.getLastPathSegment());
        assertTrue(readFile(new File(attached.getPath())).contains("Blue Moon"));
        ListTools.press(mainView, R.id.print_button);
        assertEquals("Set List for Friday", PrintCalls.job);
        ListTools.press(mainView, R.id.export_button);
        ScreenTools.snap(mainView, "setlist-share-buttons");
        ImportPickerFragment share = current();
        // Export starts an activity for a result. Answering it with RESULT_CANCELED and no data
        // must leave the same share fragment current.
        Shadows.shadowOf(mainView).receiveResult(Shadows.shadowOf(mainView).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertSame(share, current());
    }

    /**
     * Decodes the whole file as UTF-8 and wraps an IOException in a RuntimeException, so the
     * calling assertion need not declare it.
     */
    private static String readFile(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Taps the options button of the set list editor's row and picks this item of its menu. */
    private void rowOption(String cellId, String item) {
        // The row is found by its cell tag inside the table view, and then its own options_button
        // is tapped.
        ScreenTools.tap(mainView.findViewById(R.id.table).findViewWithTag(cellId).findViewById(R.id.options_button));
        idle();
        ListTools.pickMenuItem(item);
    }

    /** Taps the name in the picker popup and hands the popup's result to the editor. */
    private void pickName(ALPopup popup, String name) {
        // Exactly one view may show the name, so a duplicated row fails the test before anything
        // is tapped.
        assertEquals(1, ScreenTools.withText(popup, name).size());
        ScreenTools.tapText(popup, name);
        idle();
        ScreenTools.popupResult(mainView, popup);
    }

    private void openSetListEditor(String id) {
        openSection("setLists");
        // Tapping the list's name opens its menu, and the navigation entry tagged editLayout opens
        // the song editor.
        ScreenTools.tapText(mainView, db.getRecordField(TableName.setLists, id, "name"));
        idle();
        ScreenTools.tap(mainView.findViewById(R.id.navigation_view).findViewWithTag("editLayout"));
        idle();
    }

    @Test
    public void setAndPauseNamesPickedInTheSetListEditor() {
        String s1 = song("One", "A");
        named(TableName.setNames, "Opener");
        String encore = named(TableName.setNames, "Encore");
        named(TableName.pauseNames, "Tuning");
        String speech = named(TableName.pauseNames, "Speech");
        String list = setList("Gig", "2026-06-01");
        db.writeField(TableName.setLists, list, "songs", "-," + s1 + ",~");
        app.createDefaultLayouts();
        openSetListEditor(list);
        rowOption("set_0", mainView.getString(R.string.CHOOSE_SET_NAME));
        ALPopup popup = ScreenTools.popup(mainView);
        ScreenTools.snap(popup, "set-name-picker");
        // The existing names Opener and Tuning each appear once in their pickers. The stored list
        // is then traced exactly as in the test of names added from the pickers.
        assertEquals(1, ScreenTools.withText(popup, "Opener").size());
        pickName(popup, "Encore");
        rowOption("pause_2", mainView.getString(R.string.CHOOSE_PAUSE_NAME));
        popup = ScreenTools.popup(mainView);
        ScreenTools.snap(popup, "pause-name-picker");
        assertEquals(1, ScreenTools.withText(popup, "Tuning").size());
        pickName(popup, "Speech");
        ScreenTools.snap(mainView, "setlist-edit-names");
        ListTools.press(mainView, R.id.save_button);
        assertEquals("-" + encore + "," + s1 + ",~" + speech, db.getRecordField(TableName.setLists, list, "songs"));
    }

    @Test
    public void emptyNamePickersShowTheirAlert() {
        // No set or pause names exist, so each picker must open with its emptyList dialog showing.
        String list = setList("Gig", "2026-06-01");
        db.writeField(TableName.setLists, list, "songs", "-," + song("One", "A") + ",~");
        app.createDefaultLayouts();
        openSetListEditor(list);
        rowOption("set_0", mainView.getString(R.string.CHOOSE_SET_NAME));
        ALPopup popup = ScreenTools.popup(mainView);
        assertTrue(((DialogFragment) popup.getFragmentManager().findFragmentByTag("emptyList")).getDialog().isShowing());
        rowOption("pause_2", mainView.getString(R.string.CHOOSE_PAUSE_NAME));
        // getNextStartedActivityForResult removes the oldest recorded start, here the set name
        // picker's, which no result ever answered.
        Shadows.shadowOf(mainView).getNextStartedActivityForResult();
        popup = ScreenTools.popup(mainView);
        ScreenTools.snap(popup, "pause-name-picker-empty");
        assertTrue(((DialogFragment) popup.getFragmentManager().findFragmentByTag("emptyList")).getDialog().isShowing());
    }

    private String setList(String name, String date) {
        // Unlike song(), this writes no active field.
        String id = db.writeField(TableName.setLists, null, "name", name);
        db.writeField(TableName.setLists, id, "projects", projectId);
        db.writeField(TableName.setLists, id, "date", date);
        return id;
    }

    @Test
    public void smartListListsMatchingSongs() {
        String beatles = song("Help", "Beatles");
        song("Angie", "Stones");
        app.createDefaultLayouts();
        openSection("smartLists");
        ((SmartListsScreen) current()).onAddPressed();
        idle();
        LayoutPickerFragment menu = (LayoutPickerFragment) current();
        menu.editDetails("editDetails");
        idle();
        SmartListEditor editor = (SmartListEditor) current();
        editor.setFieldValue("name", "Fab");
        // The filter string goes to applyFilter with index -1 and comes back unchanged in the
        // list's filters field. Opening the list with its first valid layout must list only the
        // Beatles song.
        editor.applyFilter(-1, "2|1|beatles");
        editor.saveAndClose();
        idle();
        String id = db.findIdByValue(TableName.smartLists, "name", "Fab");
        assertTrue(id, !id.isEmpty());
        assertEquals("2|1|beatles", db.getRecordField(TableName.smartLists, id, "filters"));
        mainView.onBackPressed();
        idle();
        ((SmartListsScreen) current()).select(id);
        idle();
        menu = (LayoutPickerFragment) current();
        menu.select(menu.getValidLayouts().get(0));
        idle();
        MainScreen screen = (MainScreen) current();
        assertEquals(Arrays.asList(beatles), screen.getSetListViewSongs().getSongIds());
    }

    @Test
    public void viewSongOfSetList() {
        String s1 = song("One", "A");
        String id = db.writeField(TableName.setLists, null, "name", "Gig");
        db.writeField(TableName.setLists, id, "projects", projectId);
        db.writeField(TableName.setLists, id, "songs", "-," + s1);
        app.createDefaultLayouts();
        openSection("setLists");
        assertEquals("Gig", ((SetListsFragment) current()).getCell(id).getLabel());
        ((SetListsFragment) current()).select(id);
        idle();
        LayoutPickerFragment menu = (LayoutPickerFragment) current();
        menu.select(menu.getValidLayouts().get(0));
        idle();
        MainScreen screen = (MainScreen) current();
        // With the first valid layout, the current song is s1, the first song after the set
        // marker.
        assertEquals(s1, screen.getCurrentSong());
        assertNotNull(screen.getDocumentButton());
    }

    @Test
    public void songWithoutNameIsRefused() {
        openSection("songs");
        ((SongListFragment) current()).onAddPressed();
        idle();
        SongEditor editor = (SongEditor) current();
        // Only the artist is set. The save is refused, so no record with that artist exists and
        // the editor still reports a save as needed.
        editor.setFieldValue("artist", "Nobody");
        editor.saveAndClose();
        idle();
        assertEquals("", db.findIdByValue(TableName.songs, "artist", "Nobody"));
        assertTrue(editor.getSaveNeeded());
    }

    @Test
    public void deletedSongLeavesSetListsAndTheirMarks() {
        String s1 = song("One", "A");
        String s2 = song("Two", "B");
        String list = db.writeField(TableName.setLists, null, "name", "Gig");
        // Songs "-,s1,s2,s1" with completedSongs "0,1,0,1": deleting s1 drops places 1 and 3 from
        // both fields, which leaves "-,s2" and the entries at places 0 and 2, "0,0".
        db.writeField(TableName.setLists, list, "songs", "-," + s1 + "," + s2 + "," + s1);
        db.writeField(TableName.setLists, list, "completedSongs", "0,1,0,1");
        openSection("songs");
        ((SongListFragment) current()).edit(s1);
        idle();
        ((SongEditor) current()).deleteItem();
        idle();
        assertEquals(null, db.getRecord(TableName.songs, s1));
        assertEquals("-," + s2, db.getRecordField(TableName.setLists, list, "songs"));
        assertEquals("0,0", db.getRecordField(TableName.setLists, list, "completedSongs"));
    }

    @Test
    public void setListCountsOnlyCompletedPlacesOnceMarked() {
        String s1 = song("One", "A");
        String open = db.writeField(TableName.setLists, null, "name", "Open");
        db.writeField(TableName.setLists, open, "projects", projectId);
        db.writeField(TableName.setLists, open, "songs", "-," + s1);
        String marked = db.writeField(TableName.setLists, null, "name", "Marked");
        db.writeField(TableName.setLists, marked, "projects", projectId);
        // Marked holds s1 twice after its marker. With "0,0,1" and with "0,1,0" the song still
        // lists Marked ahead of Open. With "1,0,0" only Open remains.
        db.writeField(TableName.setLists, marked, "songs", "-," + s1 + "," + s1);
        db.writeField(TableName.setLists, marked, "completedSongs", "0,0,1");
        db.updateSongSetListCounts(s1, projectId);
        assertEquals(marked + "," + open, db.getRecordField(TableName.songs, s1, "setLists_" + projectId));
        db.writeField(TableName.setLists, marked, "completedSongs", "0,1,0");
        db.updateSongSetListCounts(s1, projectId);
        assertEquals(marked + "," + open, db.getRecordField(TableName.songs, s1, "setLists_" + projectId));
        db.writeField(TableName.setLists, marked, "completedSongs", "1,0,0");
        db.updateSongSetListCounts(s1, projectId);
        assertEquals(open, db.getRecordField(TableName.songs, s1, "setLists_" + projectId));
    }

    @Test
    public void smartListLogicAllOrAny() {
        String a = song("Help", "Beatles");
        String b = song("Yesterday", "Beatles");
        String c = song("Angie", "Stones");
        db.writeField(TableName.songs, a, "tempo", "120");
        db.writeField(TableName.songs, c, "tempo", "120");
        ArrayList<String> filters = new ArrayList<>(Arrays.asList("2|1|BEAT", "6|3|120"));
        // Song a has both the Beatles artist and tempo 120, b only the first, and c only the
        // second. Logic "1" returns just a, while "2" returns every song meeting either filter, in
        // the order c, a, b.
        assertEquals(Arrays.asList(a), app.getSongsForSmartList(filters, "1", "1", "1"));
        assertEquals(Arrays.asList(c, a, b), app.getSongsForSmartList(filters, "2", "1", "1"));
    }

    @Test
    public void songsPickedForASetGoIntoThatSet() {
        String a = song("One", "A");
        String b = song("Two", "B");
        String c = song("Three", "C");
        String list = db.writeField(TableName.setLists, null, "name", "Gig");
        db.writeField(TableName.setLists, list, "projects", projectId);
        db.writeField(TableName.setLists, list, "songs", "-," + a + ",-," + b);
        openSection("setLists");
        ((SetListsFragment) current()).select(list);
        idle();
        ((LayoutPickerFragment) current()).editSongs("editLayout");
        idle();
        SetListEditFragment songs = (SetListEditFragment) current();
        // The add row of the first set, at place 1, is the target of the songs picked next. c
        // therefore lands after a and before the second set marker: "-,a,c,-,b", with the first
        // set now counting 2 songs.
        songs.onCellAdded("add_songs_0", 1, "");
        idle();
        songs.onSongsPicked(new ArrayList<>(Arrays.asList(c)));
        assertEquals("Set 1 (2 songs)", songs.getCell("set_0").getLabel());
        songs.saveAndClose();
        idle();
        assertEquals("-," + a + "," + c + ",-," + b, db.getRecordField(TableName.setLists, list, "songs"));
    }

    @Test
    public void songDurationIsStoredInSecondsAndShownAsMinutes() {
        openSection("songs");
        ListTools.press(mainView, R.id.add_button);
        ScreenTools.type(mainView, mainView.getString(R.string.TITLE), "Blue Moon");
        ListTools.scrollTo(mainView, current().getView(), mainView.getString(R.string.DURATION));
        // 3 minutes and 30 seconds are picked on the wheels and stored as 3 × 60 + 30 = 210
        // seconds. Reopening the song shows "3:30".
        ListTools.pickOnWheels(mainView, mainView.getString(R.string.DURATION), "3", "30");
        ScreenTools.tap(mainView.findViewById(R.id.save_button));
        idle();
        String id = db.findIdByValue(TableName.songs, "name", "Blue Moon");
        assertEquals("210", db.getRecordField(TableName.songs, id, "duration"));
        mainView.onBackPressed();
        idle();
        ScreenTools.tapText(mainView, "Blue Moon");
        idle();
        ListTools.scrollTo(mainView, current().getView(), mainView.getString(R.string.DURATION));
        ScreenTools.snap(mainView, "song-duration");
        assertTrue(ListTools.shows(mainView, "3:30"));
    }
}
