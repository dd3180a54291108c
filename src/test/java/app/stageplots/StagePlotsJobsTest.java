/*
 * Walks the stage plot screens end to end: creating a plot and placing an item, refusing empty or
 * duplicate names, reloading saved items, sorting and filtering the list, emailing details, and
 * picking notes. storedPlot and storedNote write records straight to db, marked active and in the
 * test project. openPlotList and openPlotDetails reach the screens, which ScreenTools and
 * ListTools then drive. Popups started for result are built with pausingPopup and their result
 * handed back with resumingResult, so the picker and note form pause and resume in the order the
 * app sees them.
 */
package app.stageplots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import app.BandTestBase;
import app.base.ImportPickerFragment;
import com.lanritor.bandhelper.R;
import app.table.ListTools;
import app.ScreenTools;
import app.screens.StagePlotEditFragment;
import app.screens.StagePlotFragment;
import app.screens.StagePlotFragment2;
import app.screens.StagePlotListFragment;
import app.screens.StagePlotsMenuFragment;
import com.lanritor.bandhelper.EditAccess;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.subclasses.ALPopup;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StagePlotsJobsTest extends BandTestBase {
    @Test
    public void createPlotPlaceItemAndSave() {
        setPlan("pro");
        // Full edit access is stored as the ordinal of EditAccess.all, before any screen opens.
        db.writeField(BandDataStore.TableName.users, userId, "editAccess", String.valueOf(EditAccess.all.ordinal()));
        mainMenu().select("stagePlots");
        idle();
        StagePlotsMenuFragment menu = (StagePlotsMenuFragment) current();
        assertNotNull(menu.getCell("stagePlots"));
        menu.openSection("stagePlots");
        idle();
        StagePlotListFragment list = (StagePlotListFragment) current();
        // Add opens the new plot's menu, from which Edit Details leads to the editor.
        ListTools.press(mainView, R.id.add_button);
        StagePlotFragment2 plotMenu = (StagePlotFragment2) current();
        ScreenTools.tapText(mainView, "Edit Details");
        idle();
        StagePlotEditFragment editor = (StagePlotEditFragment) current();
        editor.setFieldValue("name", "Club stage");
        // The continue button writes the record, which is then found by name and must belong to
        // the test project.
        editor.saveFromCellButton("continue");
        idle();
        String plotId = db.findIdByValue(BandDataStore.TableName.stagePlots, "name", "Club stage");
        // findIdByValue gives a non-empty id only when a record with that name exists.
        assertTrue(plotId.length() > 0);
        assertEquals(projectId, db.getRecordField(BandDataStore.TableName.stagePlots, plotId, "projects"));
        mainView.onBackPressed();
        idle();
        // Back must return to the same plot menu instance, not a new one.
        assertSame(plotMenu, current());
        ScreenTools.snap(mainView, "stageplot-menu");
        ScreenTools.tapText(mainView, "Edit Layout");
        idle();
        StagePlotFragment stage = (StagePlotFragment) current();
        // The canvas tap and the section click are called directly, without touches: the tap at
        // 100,100 offers the add menu, and section 0 row 0 is taken; the saved items must then
        // include vocalMic.
        stage.onCanvasTapped(100f, 100f);
        idle();
        stage.onSectionItemClicked(0, 0);
        // The db is read right after this call with no idle, so the save must be written by the
        // time it returns.
        stage.saveStagePlot(true);
        assertTrue(db.getRecordField(BandDataStore.TableName.stagePlots, plotId, "items").contains("vocalMic"));
        ScreenTools.snap(mainView, "stageplot-toolbar");
        ViewGroup bar = stage.getView().findViewById(R.id.edit_toolbar);
        // Each ImageButton in the edit toolbar must be wholly visible: its visible rect exists, is
        // as wide as the button and ends within the display width.
        for (int i = 0; i < bar.getChildCount(); i++) {
            Rect seen = new Rect();
            if (bar.getChildAt(i) instanceof ImageButton) {
                assertTrue("cut: " + seen, bar.getChildAt(i).getGlobalVisibleRect(seen) && seen.width() == bar.getChildAt(i).getWidth()
                        && seen.right <= app.getResources().getDisplayMetrics().widthPixels);
            }
        }
        ScreenTools.tap(stage.getView().findViewById(R.id.export_button));
        // Export asks for a file to create with ACTION_CREATE_DOCUMENT, started for a result.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, Shadows.shadowOf(mainView).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void emptyOrTakenNameIsRefused() {
        setPlan("pro");
        db.writeField(BandDataStore.TableName.users, userId, "editAccess", String.valueOf(EditAccess.all.ordinal()));
        String oldId = db.writeField(BandDataStore.TableName.stagePlots, null, "name", "Club stage");
        openPlotList().onAddPressed();
        idle();
        StagePlotFragment2 plotMenu = (StagePlotFragment2) current();
        plotMenu.editDetails("editDetails");
        idle();
        StagePlotEditFragment editor = (StagePlotEditFragment) current();
        // Saving first with no name and then with a taken name must both be refused, leaving only
        // the old record in the table.
        editor.saveFromCellButton("continue");
        editor.setFieldValue("name", "Club stage");
        editor.saveFromCellButton("continue");
        idle();
        assertEquals(1, db.getTableData(BandDataStore.TableName.stagePlots).size());
        assertTrue(db.getTableData(BandDataStore.TableName.stagePlots).containsKey(oldId));
    }

    @Test
    public void savedItemsComeBackWhenLayoutReopens() {
        setPlan("pro");
        db.writeField(BandDataStore.TableName.users, userId, "editAccess", String.valueOf(EditAccess.all.ordinal()));
        String plotId = db.writeField(BandDataStore.TableName.stagePlots, null, "name", "Club stage");
        db.writeField(BandDataStore.TableName.stagePlots, plotId, "projects", projectId);
        db.writeField(BandDataStore.TableName.stagePlots, plotId, "items", "[\"vocalMic,100.00,100.00,36.20,36.20,0.00,,,0\"]");
        openPlotList().select(plotId);
        idle();
        ((StagePlotFragment2) current()).editLayout("editLayout");
        idle();
        StagePlotFragment stage = (StagePlotFragment) current();
        assertNotNull(stage.findItemByName("vocalMic"));
        // the mic once, and the input list that lists it
        assertEquals(2, stage.getItems().size());
    }

    @Test
    public void stagePlotPanelSortsAndFilters() {
        setPlan("pro");
        storedPlot("Alpha", "2026-06-01");
        storedPlot("Mid", "2026-01-01");
        storedPlot("Zed", "2026-03-01");
        openPlotList();
        // The default order is by name, while Date Added orders by the added field, latest first,
        // giving Alpha, Zed, Mid.
        assertTrue(ListTools.inOrder(mainView, "Alpha", "Mid", "Zed"));
        ListTools.sortInPanel(mainView, "Date Added");
        assertTrue(ListTools.inOrder(mainView, "Alpha", "Zed", "Mid"));
        ListTools.filterInPanel(mainView, "alph", "stageplots-filtered");
        // The filter "alph" must show Alpha despite the case difference and hide the other two.
        assertTrue(ListTools.shows(mainView, "Alpha"));
        assertFalse(ListTools.shows(mainView, "Zed") || ListTools.shows(mainView, "Mid"));
    }

    @Test
    public void plotDetailsEmailedWithTheirFile() {
        setPlan("pro");
        storedPlot("Club stage", "2026-06-01");
        openPlotList();
        ScreenTools.tapText(mainView, "Club stage");
        idle();
        ScreenTools.tapText(mainView, "Edit Details");
        idle();
        ScreenTools.snap(mainView, "stageplot-details");
        ListTools.press(mainView, R.id.email_button);
        Intent chooser = Shadows.shadowOf(mainView).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, and the file Uri in its EXTRA_STREAM is named after
        // the plot plus ".stageplot.txt".
        Uri attached = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("Club stage.stageplot.txt", attached.getLastPathSegment());
    }

    /** Edit Details > Add Notes lists the project's notes; a note made by the picker's Add is listed and picked, and the plot keeps the picked notes after Save. */
    @Test
    public void notesPickedAndAddedInTheNotePickerStayWithThePlot() {
        setPlan("pro");
        String plotId = storedPlot("Club stage", "2026-06-01");
        String stored = storedNote("Bring a spare snare");
        ImportPickerFragment editor = openPlotDetails("Club stage");
        // The Add Notes row is scrolled into view first so its row view exists to be touched.
        ListTools.scrollTo(mainView, editor.getView(), mainView.getString(R.string.ADD_NOTES));
        ScreenTools.touch(ScreenTools.row(mainView, mainView.getString(R.string.ADD_NOTES)).findViewById(R.id.add_row_button));
        ALPopup picker = ScreenTools.pausingPopup(mainView);
        ScreenTools.snap(picker, "stageplot-note-picker");
        ScreenTools.touchText(picker, "Bring a spare snare");
        // Add in the picker opens the note form as a further popup on top of the picker.
        ListTools.press(picker, R.id.add_button);
        ALPopup noteForm = ScreenTools.pausingPopup(picker);
        ScreenTools.type(noteForm, noteForm.getString(R.string.TEXT), "Monitor mix: more vocals");
        ScreenTools.touch(noteForm.findViewById(R.id.save_button));
        // Hands the note form's result back to the picker's fragment, which then lists the new
        // note.
        ScreenTools.resumingResult(picker, noteForm, (ImportPickerFragment) picker.getFragmentManager().findFragmentById(R.id.activity_content));
        ScreenTools.snap(picker, "stageplot-note-added");
        ScreenTools.shown(picker, "Monitor mix: more vocals");
        // The added note's id is looked up by its text, to check the order of ids in the plot's
        // notes field.
        String added = db.findIdByValue(BandDataStore.TableName.notes, "text", "Monitor mix: more vocals");
        ListTools.pickOverflowItem(picker, picker.getString(R.string.BUTTON_SAVE));
        ScreenTools.resumingResult(mainView, picker, editor);
        ListTools.press(mainView, R.id.save_button);
        // The notes field is a comma list of note ids in the order picked: the stored note, then
        // the added one.
        assertEquals(stored + "," + added, db.getRecordField(BandDataStore.TableName.stagePlots, plotId, "notes"));
        ScreenTools.touchText(mainView, "Edit Details");
        ListTools.scrollTo(mainView, current().getView(), "Monitor mix: more vocals");
        ScreenTools.shown(mainView, "Bring a spare snare");
    }

    /** Add Notes offers only the notes not yet on the plot; one more picked and saved leaves each note on the plot once. */
    @Test
    public void notesAlreadyOnThePlotAreNotDoubledByAddNotes() {
        setPlan("pro");
        String plotId = storedPlot("Club stage", "2026-06-01");
        String spare = storedNote("Bring a spare snare");
        String wedges = storedNote("Two wedges");
        String power = storedNote("Power on the left");
        // The plot already holds two of the three notes before the details open.
        db.writeField(BandDataStore.TableName.stagePlots, plotId, "notes", spare + "," + wedges);
        ImportPickerFragment editor = openPlotDetails("Club stage");
        ListView rows = ScreenTools.find(editor.getView(), ListView.class);
        // ListView makes views only for visible rows, so selecting the last row scrolls the Add
        // Notes row into being.
        rows.setSelection(rows.getCount() - 1);
        idle();
        ScreenTools.touch(ScreenTools.row(mainView, mainView.getString(R.string.ADD_NOTES)).findViewById(R.id.add_row_button));
        ALPopup picker = ScreenTools.pausingPopup(mainView);
        // A note already on the plot must not be offered again.
        assertFalse(ListTools.shows(picker, "Two wedges"));
        ScreenTools.touchText(picker, "Power on the left");
        ListTools.pickOverflowItem(picker, picker.getString(R.string.BUTTON_SAVE));
        ScreenTools.resumingResult(mainView, picker, editor);
        ScreenTools.snap(mainView, "stageplot-notes-added");
        // The details must show exactly one "Two wedges" row.
        assertEquals(1, ScreenTools.withText(mainView, "Two wedges").size());
        ListTools.press(mainView, R.id.save_button);
        // The newly picked note is appended after the two already on the plot.
        assertEquals(spare + "," + wedges + "," + power, db.getRecordField(BandDataStore.TableName.stagePlots, plotId, "notes"));
    }

    private String storedNote(String text) {
        String id = db.writeField(BandDataStore.TableName.notes, null, "text", text);
        // toDbTableName gives the stored name of the stage plots table, and the note's table field
        // is set to it.
        db.writeField(BandDataStore.TableName.notes, id, "table", db.toDbTableName(BandDataStore.TableName.stagePlots));
        db.writeField(BandDataStore.TableName.notes, id, "projects", projectId);
        db.writeField(BandDataStore.TableName.notes, id, "active", "1");
        return id;
    }

    private String storedPlot(String name, String added) {
        String id = db.writeField(BandDataStore.TableName.stagePlots, null, "name", name);
        db.writeField(BandDataStore.TableName.stagePlots, id, "projects", projectId);
        db.writeField(BandDataStore.TableName.stagePlots, id, "added", added);
        db.writeField(BandDataStore.TableName.stagePlots, id, "active", "1");
        return id;
    }

    /** Touches the plot so named in the plot list, then Edit Details, and gives the details page. */
    private ImportPickerFragment openPlotDetails(String name) {
        openPlotList();
        ScreenTools.touchText(mainView, name);
        ScreenTools.touchText(mainView, "Edit Details");
        // The generic current() takes its return type from this method's, here
        // ImportPickerFragment.
        return current();
    }

    private StagePlotListFragment openPlotList() {
        mainMenu().select("stagePlots");
        idle();
        ((StagePlotsMenuFragment) current()).openSection("stagePlots");
        idle();
        return (StagePlotListFragment) current();
    }
}
