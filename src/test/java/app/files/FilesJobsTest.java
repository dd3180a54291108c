package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.text.DateFormat;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import app.BandTestBase;
import app.ScreenTools;
import com.lanritor.bandhelper.R;
import app.table.ListTools;
import app.screens.FileEditPopup;
import app.screens.FilesListFragment;
import app.screens.FilesMenuScreen;
import com.lanritor.bandhelper.EditAccess;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.subclasses.ALPopup;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilesJobsTest extends BandTestBase {
    @Test
    public void addListAndDeleteFile() throws IOException {
        setPlan("pro");
        db.writeField(BandDataStore.TableName.users, "u1", "editAccess", String.valueOf(EditAccess.all.ordinal()));
        File dir = new File(app.getSetting("fileDownloadDirectory"));
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "Riders.pdf"))) {
            out.write("%PDF-1.4\n".getBytes());
        }
        mainMenu().select("files");
        idle();
        FilesMenuScreen menu = (FilesMenuScreen) current();
        menu.openFileSection("files");
        idle();
        FilesListFragment list = (FilesListFragment) current();
        ListTools.press(mainView, R.id.add_button);
        ScreenTools.tapText(mainView, "File");
        idle();
        ShadowActivity.IntentForResult started = Shadows.shadowOf(mainView).getNextStartedActivityForResult();
        ALPopup browser = Robolectric.buildActivity(ALPopup.class, started.intent).setup().visible().get();
        idle();
        ScreenTools.tapText(browser, "Riders");
        idle();
        Shadows.shadowOf(mainView).receiveResult(started.intent, Shadows.shadowOf(browser).getResultCode(), Shadows.shadowOf(browser).getResultIntent());
        idle();
        ScreenTools.tap(mainView.findViewById(R.id.save_button));
        idle();
        String fileId = db.findIdByValue(BandDataStore.TableName.files, "name", "Riders");
        assertEquals("pdf", db.getRecordField(BandDataStore.TableName.files, fileId, "format"));
        assertTrue(new File(dir, "Riders - " + fileId + ".pdf").exists());
        menu.openFileSection("files");
        idle();
        list = (FilesListFragment) current();
        assertEquals("Riders", list.getCell(fileId).getTitle());
        ScreenTools.snap(mainView, "files-row-dated");
        TextView detail = ScreenTools.row(mainView, "Riders").findViewById(R.id.detail);
        assertTrue(detail.getText().toString(), detail.getText().toString().contains(DateFormat.getDateInstance().format(new Date())));
        list.edit(fileId);
        idle();
        ((FileEditPopup) current()).deleteItem();
        idle();
        assertFalse(db.getTableData(BandDataStore.TableName.files).containsKey(fileId));
        assertFalse(new File(dir, "Riders - " + fileId + ".pdf").exists());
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
        FileEditPopup editor = (FileEditPopup) current();
        editor.setFieldValue("name", "Set/list?");
        editor.saveAndClose();
        idle();
        assertEquals("Set_list_", editor.getEditTextValue("name"));
        editor.saveAndClose();
        idle();
        assertTrue(db.getTableData(BandDataStore.TableName.files).isEmpty());
        assertTrue(current() instanceof FileEditPopup);
    }

    @Test
    public void documentPanelSortsAndFilters() {
        setPlan("pro");
        storedFile("Alpha", "pdf", "300");
        storedFile("Mid", "txt", "100");
        storedFile("Zed", "jpg", "200");
        mainMenu().select("files");
        idle();
        ((FilesMenuScreen) current()).openFileSection("files");
        idle();
        assertTrue(ListTools.inOrder(mainView, "Alpha", "Mid", "Zed"));
        ListTools.sortInPanel(mainView, "Format");
        assertTrue(ListTools.inOrder(mainView, "Zed", "Alpha", "Mid"));
        ListTools.filterInPanel(mainView, "alph", "documents-filtered");
        assertTrue(ListTools.shows(mainView, "Alpha"));
        assertFalse(ListTools.shows(mainView, "Zed") || ListTools.shows(mainView, "Mid"));
    }

    /** A file record as the sync stores it, in project p1. */
    private void storedFile(String name, String format, String size) {
        String id = db.writeField(BandDataStore.TableName.files, null, "name", name);
        db.writeField(BandDataStore.TableName.files, id, "projects", projectId);
        db.writeField(BandDataStore.TableName.files, id, "format", format);
        db.writeField(BandDataStore.TableName.files, id, "filesize", size);
    }
}
