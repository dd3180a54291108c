/*
 * Drives the Files section end to end under Robolectric, with taps, typing and popups as a user
 * would use them, and checks each step against the band data store and the download directory.
 * Most tests go through addFile. It sets the pro plan and full edit access, stages the file where
 * the picker finds it, and saves it through the Add popup. Other tests seed records directly with
 * storedFile. Each popup runs as its own activity, so it is fetched with pausingPopup, and its
 * answer is handed back with resumingResult or popupResult before the list is checked.
 */
package app.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.text.DateFormat;

import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.BandTestBase;
import app.ScreenTools;
import app.repertoire.SongScreenJobsTest.PdfBoxRenderer;
import com.lanritor.bandhelper.R;
import app.table.ListTools;
import app.screens.DocumentFragment;
import app.screens.FileEditPopup;
import app.screens.FilesListFragment;
import app.screens.FilesMenuScreen;
import com.lanritor.bandhelper.EditAccess;
import com.lanritor.bandhelper.buttons.DocumentButton;
import com.lanritor.bandhelper.buttons.ToggleButton;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.subclasses.ALPopup;

/**
 * Native graphics mode gives the snapshots and the drawable and view size checks real measured
 * pixels.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilesJobsTest extends BandTestBase {
    @Test
    public void addListAndDeleteFile() throws IOException {
        // Stored copies are named "name - id.format" in this directory, so the checks below build
        // the expected path from the record id.
        File dir = new File(app.getSetting("fileDownloadDirectory"));
        String fileId = addFile("Riders", "pdf", "%PDF-1.4\n".getBytes());
        assertEquals("pdf", db.getRecordField(BandDataStore.TableName.files, fileId, "format"));
        assertTrue(new File(dir, "Riders - " + fileId + ".pdf").exists());
        ScreenTools.snap(mainView, "files-row-dated");
        TextView detail = ScreenTools.row(mainView, "Riders").findViewById(R.id.detail);
        // The row's detail line carries the date the file was added. Comparing it with today's
        // date in the default locale's format lets the check pass wherever the test runs.
        assertTrue(detail.getText().toString(), detail.getText().toString().contains(DateFormat.getDateInstance().format(new Date())));
        ImageButton doc = ScreenTools.find(ScreenTools.find(ScreenTools.row(mainView, "Riders"), DocumentButton.class), ImageButton.class);
        // Fails when the document art's intrinsic width or height exceeds the button's, because
        // the art would then be clipped.
        assertTrue("Doc art cut", doc.getDrawable().getIntrinsicWidth() <= doc.getWidth() && doc.getDrawable().getIntrinsicHeight() <= doc.getHeight());
        ScreenTools.tapText(mainView, "Riders");
        ALPopup editor = ScreenTools.pausingPopup(mainView);
        ScreenTools.type(editor, editor.getString(R.string.NAME), "Stage Riders");
        ScreenTools.tap(editor.findViewById(R.id.save_button));
        idle();
        // The editor has finished after Save, and its result must reach the fragment now shown
        // before the renamed row can appear.
        ScreenTools.resumingResult(mainView, editor, current());
        ScreenTools.snap(mainView, "files-row-renamed");
        assertTrue(ListTools.shows(mainView, "Stage Riders"));
        ScreenTools.tapText(mainView, "Stage Riders");
        editor = ScreenTools.pausingPopup(mainView);
        // The delete is made on the edit fragment itself, so no confirm button is involved.
        editor(editor).deleteItem();
        idle();
        ScreenTools.resumingResult(mainView, editor, current());
        assertFalse(ListTools.shows(mainView, "Stage Riders"));
        // Delete must remove both the record and the stored copy, and the copy is looked for under
        // the new name.
        assertFalse(db.getTableData(BandDataStore.TableName.files).containsKey(fileId));
        assertFalse(new File(dir, "Stage Riders - " + fileId + ".pdf").exists());
    }

    /** A PDF added on one start of the account comes down, with its bytes, on a second start (another device) and opens from its row. */
    @Test
    @Config(shadows = {PdfBoxRenderer.class, PdfBoxRenderer.PdfBoxPage.class})
    public void fileComesDownOnASecondStartOfTheAccount() throws Exception {
        // Arrays.copyOf pads the header with zero bytes up to 2048, so the later byte comparison
        // covers a whole body and not just a header.
        byte[] pdf = Arrays.copyOf("%PDF-1.4\n".getBytes(), 2048);
        String fileId = addFile("Riders", "pdf", pdf);
        waitForSync();
        // Dropping the local account and emptying the download directory leaves nothing on the
        // device, so the file can only come back through sync.
        app.deleteAccount(app.getAccountId());
        for (File left : new File(app.getSetting("fileDownloadDirectory")).listFiles()) left.delete();
        mainView.finish();
        startProgram();
        ListTools.press(mainView, R.id.add_button);
        // Signing in again with the same account name and credentials plays the part of the second
        // device.
        newAccount(accountName, USER, PASSWORD);
        ScreenTools.tapText(mainView, accountName);
        waitForSync();
        File down = new File(app.getSetting("fileDownloadDirectory"), "Riders - " + fileId + ".pdf");
        // The downloaded copy must match the uploaded bytes exactly, including the zero padding.
        assertArrayEquals(pdf, Files.readAllBytes(down.toPath()));
        mainMenu().select("files");
        idle();
        ((FilesMenuScreen) current()).openFileSection("files");
        idle();
        // The tap goes to the Doc button's inner ImageButton. The check that a DocumentFragment
        // opens shows that the downloaded copy is usable.
        ScreenTools.tap(ScreenTools.find(ScreenTools.find(ScreenTools.row(mainView, "Riders"), DocumentButton.class), ImageButton.class));
        idle();
        ScreenTools.snap(mainView, "file-downloaded-open");
        assertTrue(String.valueOf(current()), current() instanceof DocumentFragment);
    }

    @Test
    public void badNameOrMissingFileIsRefused() {
        setPlan("pro");
        mainMenu().select("files");
        idle();
        ((FilesMenuScreen) current()).openFileSection("files");
        idle();
        ((FilesListFragment) current()).onAddPressed();
        idle();
        ALPopup popup = ScreenTools.pausingPopup(mainView);
        FileEditPopup editor = editor(popup);
        // A name containing "/" and "?" is entered, and no file is picked.
        editor.setFieldValue("name", "Set/list?");
        editor.saveAndClose();
        idle();
        // The first save stores nothing and rewrites each of those characters as "_", so
        // "Set/list?" becomes "Set_list_".
        assertEquals("Set_list_", editor.getEditTextValue("name"));
        // Saving again with the cleaned name still fails because no file was picked: the table
        // stays empty and the popup stays open.
        editor.saveAndClose();
        idle();
        assertTrue(db.getTableData(BandDataStore.TableName.files).isEmpty());
        assertFalse(popup.isFinishing());
    }

    @Test
    public void documentPanelSortsAndFilters() {
        setPlan("pro");
        // These records are seeded straight into the store, so the sort and filter checks do not
        // depend on the add flow. Sizes are stored as text.
        storedFile("Alpha", "pdf", "300");
        storedFile("Mid", "txt", "100");
        storedFile("Zed", "jpg", "200");
        mainMenu().select("files");
        idle();
        ((FilesMenuScreen) current()).openFileSection("files");
        idle();
        // The default order is by name.
        assertTrue(ListTools.inOrder(mainView, "Alpha", "Mid", "Zed"));
        ListTools.sortInPanel(mainView, "Format");
        // Sorted by format, the extensions run jpg, pdf, txt, which gives Zed, Alpha, Mid.
        assertTrue(ListTools.inOrder(mainView, "Zed", "Alpha", "Mid"));
        // The lower-case "alph" still keeps "Alpha", so the filter ignores case.
        ListTools.filterInPanel(mainView, "alph", "documents-filtered");
        assertTrue(ListTools.shows(mainView, "Alpha"));
        assertFalse(ListTools.shows(mainView, "Zed") || ListTools.shows(mainView, "Mid"));
    }

    /** A text file's Doc button, and its row among the main menu's favourites, open a page that shows its text. */
    @Test
    public void textFileShowsFromItsDocButtonAndFromTheMainMenu() throws IOException {
        addFile("Rider", "txt", "Rider text".getBytes());
        ScreenTools.touch(ScreenTools.find(ScreenTools.find(ScreenTools.row(mainView, "Rider"), DocumentButton.class), ImageButton.class));
        ScreenTools.snap(mainView, "file-text-open");
        assertTrue(current() instanceof DocumentFragment);
        ScreenTools.assertWhole(ScreenTools.shown(mainView, "Rider text"));
        mainView.onBackPressed();
        idle();
        // The row's ToggleButton makes the file a favourite. The check later in this test finds it
        // again among the main menu's entries.
        ScreenTools.touch(ScreenTools.find(ScreenTools.row(mainView, "Rider"), ToggleButton.class));
        // Two Backs lead from the file list to the main menu, whose ListView is read next.
        mainView.onBackPressed();
        idle();
        mainView.onBackPressed();
        idle();
        ListView menu = ScreenTools.find(current().getView(), ListView.class);
        // Scrolls to the menu's last entry so the favourite's row is laid out and can be touched.
        menu.setSelection(menu.getCount() - 1);
        idle();
        ScreenTools.touchText(mainView, "Rider");
        ScreenTools.snap(mainView, "file-favourite-open");
        assertTrue(current() instanceof DocumentFragment);
        ScreenTools.assertWhole(ScreenTools.shown(mainView, "Rider text"));
    }

    /** A file's edit popup closed by Back hands its opener the no-result answer through the activity, and the list stays as it was. */
    @Test
    public void fileEditorClosedByBackLeavesTheList() throws IOException {
        addFile("Riders", "pdf", "%PDF-1.4\n".getBytes());
        FilesListFragment list = (FilesListFragment) current();
        ScreenTools.touchText(mainView, "Riders");
        ALPopup editor = ScreenTools.pausingPopup(mainView);
        // Back closes the popup without Save, so the popup is finishing with no result.
        ScreenTools.pressBack(editor);
        assertTrue(editor.isFinishing());
        ScreenTools.popupResult(mainView, editor);
        // The same list instance is still current, so closing the popup neither replaced nor
        // reloaded the page.
        assertSame(list, current());
        assertTrue(ListTools.shows(mainView, "Riders"));
    }

    /** Adds a file of these bytes under Files as a user does: Add, File, the file picked in the browser, Save. */
    private String addFile(String name, String format, byte[] bytes) throws IOException {
        setPlan("pro");
        // Full edit access is written as the enum's ordinal in text form, the form the users table
        // holds.
        db.writeField(BandDataStore.TableName.users, userId, "editAccess", String.valueOf(EditAccess.all.ordinal()));
        // Stages "name.format" with these bytes, so the picker can choose it by name below.
        downloadedFile(name + "." + format, bytes);
        mainMenu().select("files");
        idle();
        ((FilesMenuScreen) current()).openFileSection("files");
        idle();
        ListTools.press(mainView, R.id.add_button);
        ALPopup editor = ScreenTools.pausingPopup(mainView);
        ScreenTools.pickFile(editor, name);
        ScreenTools.tap(editor.findViewById(R.id.save_button));
        idle();
        ScreenTools.resumingResult(mainView, editor, current());
        // The new record is found through its name field, which is why callers pass names not
        // already in the table.
        return db.findIdByValue(BandDataStore.TableName.files, "name", name);
    }

    private FileEditPopup editor(ALPopup popup) {
        // The edit form is the fragment in the popup's activity_content container. The cast fails
        // if any other fragment sits there.
        return (FileEditPopup) popup.getFragmentManager().findFragmentById(R.id.activity_content);
    }

    /** A file record as the sync stores it, in the account's project. */
    private void storedFile(String name, String format, String size) {
        // A null id makes writeField create a record and return its id. The writes that follow
        // reuse that id and link the record to the account's project.
        String id = db.writeField(BandDataStore.TableName.files, null, "name", name);
        db.writeField(BandDataStore.TableName.files, id, "projects", projectId);
        db.writeField(BandDataStore.TableName.files, id, "format", format);
        db.writeField(BandDataStore.TableName.files, id, "filesize", size);
    }
}
