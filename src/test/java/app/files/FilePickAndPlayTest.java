/*
 * Robolectric tests that drive the main activity through the file browser popup, the recordings
 * list and the recording editor, then check the data store and the download directory. The helpers
 * write files into the download directory, seed recording records and register each recording's
 * file with the shadow media player. Popups are never launched by the system here. popup() builds
 * one from the start the shadow recorded, and returnResult() later removes that same start and
 * hands back the popup's result, so for each popup the two must be called in that order.
 */
package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.Manifest;
import android.app.Activity;
import android.content.res.Resources;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.BandTestBase;
import app.ScreenTools;
import app.screens.ChooserFragment;
import app.screens.DocumentListFragment;
import app.screens.RecordingEditorFragment;
import app.screens.RecordingListFragment;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore.TableName;
import com.lanritor.bandhelper.subclasses.ALPopup;

/** Picking a document's file in the file browser, playing a listed recording, adding a MIDI file to a recording. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilePickAndPlayTest extends BandTestBase {
    /**
     * Reads the download directory from the app setting fileDownloadDirectory and creates it, with
     * any missing parents, on each call. Every helper and assertion that builds a path under it
     * therefore finds it present; mkdirs returns false for a directory that already exists, and
     * that result is ignored.
     */
    private File dir() {
        File dir = new File(app.getSetting("fileDownloadDirectory"));
        dir.mkdirs();
        return dir;
    }

    /**
     * Writes a small file of this name into the download directory, replacing any file of the same
     * name. Each file gets the same PDF header bytes whatever its extension, so the .mp3 and .mid
     * files here only need to exist and be found by name.
     */
    private File file(String name) throws IOException {
        File file = new File(dir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("%PDF-1.4\n".getBytes());
        }
        return file;
    }

    /** A recording of songs whose file the media player can open. */
    private String recording(String name) throws IOException {
        // The record is created before its file because the file name needs the new id: "Intro"
        // with id 7 gives "Intro - 7.mp3", the same name-dash-id pattern the document test expects
        // for a saved file.
        String id = db.writeField(TableName.recordings, null, "name", name);
        db.writeField(TableName.recordings, id, "format", "mp3");
        db.writeField(TableName.recordings, id, "projects", projectId);
        db.writeField(TableName.recordings, id, "active", "1");
        File file = file(name + " - " + id + ".mp3");
        // The shadow player looks media up by data source, so the file URI is built from the same
        // path the file was written to; it is registered as 60000 ms long with no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file://" + file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        return id;
    }

    /** A picture of the window and its view tree in target/screens. */
    private void snap(Activity activity, String name) {
        ScreenTools.snap(activity, name);
    }

    /** Starts the popup the activity asked for, as the system does. */
    private ALPopup popup(Activity from) {
        // Peeks rather than removes the recorded start, so that returnResult can later take the
        // same entry and answer it.
        ShadowActivity.IntentForResult started = Shadows.shadowOf(from).peekNextStartedActivityForResult();
        ALPopup popup = Robolectric.buildActivity(ALPopup.class, started.intent).setup().visible().get();
        idle();
        return popup;
    }

    /** Hands the finished popup's result to the activity that started it. */
    private ShadowActivity.IntentForResult returnResult(Activity from, ALPopup popup) {
        ShadowActivity.IntentForResult started = Shadows.shadowOf(from).getNextStartedActivityForResult();
        assertTrue(popup.isFinishing());
        // The popup's own result code and data go to the starting activity against the original
        // intent; the assertion before it requires the popup to be finishing already.
        Shadows.shadowOf(from).receiveResult(started.intent, Shadows.shadowOf(popup).getResultCode(), Shadows.shadowOf(popup).getResultIntent());
        idle();
        return started;
    }

    private void openRepertoire(String section) {
        mainMenu().select("repertoire");
        idle();
        ((ChooserFragment) current()).openSection(section);
        idle();
    }

    @Test
    public void pickedFileBecomesDocument() throws IOException {
        // Storage read permission is granted before the browser opens, so that it opens with
        // access to the two files just written.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        file("Riders.pdf");
        file("Setlist.pdf");
        openRepertoire("documents");
        ((DocumentListFragment) current()).onAddPressed();
        idle();
        // Tapping File asks the activity to start the browser; the shadow only records that start,
        // and popup() builds the browser from it.
        ScreenTools.tapText(mainView, "File");
        idle();
        ALPopup browser = popup(mainView);
        snap(browser, "files-browser");
        ScreenTools.shown(browser, "Riders");
        ScreenTools.tapText(browser, "Setlist");
        idle();
        returnResult(mainView, browser);
        ScreenTools.tap(mainView.findViewById(R.id.save_button));
        idle();
        snap(mainView, "files-document-saved");
        // The document takes the picked file's name without its extension and its format from the
        // extension, and its file sits in the download directory as "Setlist - <id>.pdf".
        String id = db.findIdByValue(TableName.documents, "name", "Setlist");
        assertTrue(id, !id.isEmpty());
        assertEquals("pdf", db.getRecordField(TableName.documents, id, "format"));
        assertTrue(new File(dir(), "Setlist - " + id + ".pdf").exists());
    }

    @Test
    public void listedRecordingPlaysFromItsRow() throws IOException {
        String intro = recording("Intro");
        recording("Outro");
        openRepertoire("recordings");
        RecordingListFragment list = (RecordingListFragment) current();
        // The play control is the ImageButton found inside the row's recordingButton view; tapping
        // it should start the list's audio controller on the registered file.
        ScreenTools.tap(ScreenTools.find(list.getCell(intro).recordingButton, android.widget.ImageButton.class));
        idle();
        snap(mainView, "files-recording-playing");
        assertTrue(list.getAudioController().isPlaying());
        assertEquals(View.VISIBLE, mainView.findViewById(R.id.recording_controls_play_pause).getVisibility());
        // The location slider's thumb takes the theme's tint, so it shows.
        android.graphics.drawable.Drawable thumb = ((android.widget.SeekBar) mainView.findViewById(R.id.recording_controls_location)).getThumb();
        // The bitmap is sized to the thumb's right and bottom bounds, so drawing at those bounds
        // fits inside it. The centre pixel's alpha must be above zero; a fully transparent thumb
        // would read 0.
        android.graphics.Bitmap drawn = android.graphics.Bitmap.createBitmap(thumb.getBounds().right, thumb.getBounds().bottom, android.graphics.Bitmap.Config.ARGB_8888);
        thumb.draw(new android.graphics.Canvas(drawn));
        assertTrue(android.graphics.Color.alpha(drawn.getPixel(thumb.getBounds().centerX(), thumb.getBounds().centerY())) > 0);
    }

    @Test
    public void midiFileAddedFromItsRow() throws IOException {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        String intro = recording("Intro");
        recording("Outro");
        file("Click.mid");
        file("Count.mid");
        openRepertoire("recordings");
        ((RecordingListFragment) current()).edit(intro);
        idle();
        RecordingEditorFragment editor = (RecordingEditorFragment) current();
        // A position far past the editor's rows scrolls its list to the end, so that the Add a
        // MIDI File row is laid out before it is tapped.
        editor.getTableAdapter().getListView().setSelection(100);
        idle();
        ScreenTools.tapText(mainView, "Add a MIDI File");
        idle();
        ALPopup midiEditor = popup(mainView);
        ScreenTools.tapText(midiEditor, "File");
        idle();
        // The browser is started from the MIDI editor popup, not from the main activity, so its
        // start is recorded on midiEditor and its result is answered there.
        ALPopup browser = popup(midiEditor);
        ScreenTools.shown(browser, "Count");
        ScreenTools.tapText(browser, "Click");
        idle();
        // The browser's save is a menu item, clicked through the shadow before its result is
        // returned.
        Shadows.shadowOf(browser).clickMenuItem(R.id.save_button);
        idle();
        returnResult(midiEditor, browser);
        ScreenTools.tap(midiEditor.findViewById(R.id.save_button));
        idle();
        // Two popups were started with equal intents, so the result goes straight to the page that asked for it.
        ShadowActivity.IntentForResult started = Shadows.shadowOf(mainView).getNextStartedActivityForResult();
        editor.onActivityResult(started.requestCode, Shadows.shadowOf(midiEditor).getResultCode(), Shadows.shadowOf(midiEditor).getResultIntent());
        idle();
        // The list is scrolled to its end again after the result, because the new MIDI row and the
        // place of the add row are checked there.
        editor.getTableAdapter().getListView().setSelection(100);
        idle();
        snap(mainView, "files-midi-added");
        // The recording's midiFile field holds the id of another recordings record, named after
        // the picked file without its extension.
        String midi = db.getRecordField(TableName.recordings, intro, "midiFile");
        assertEquals("Click", db.getRecordField(TableName.recordings, midi, "name"));
        ScreenTools.shown(mainView, "Click");
        assertTrue(ScreenTools.withText(mainView, "Add a MIDI File").isEmpty());
    }
}
