/*
 * Exercises checklists through their screens: creating one with an item, touching item progress
 * buttons, reverting, opening an items editor with a dangling reference, counting incomplete and
 * overdue items, cascading deletes, and sorting and filtering the list. Most tests seed records
 * straight into db with helpers that link them to the test project, switch to the pro plan, and
 * then walk to Checklists from the main menu. After each idle() they cast current() to the
 * expected screen. Assertions read the stored fields back, so they check what the screens wrote
 * rather than only what they show.
 */
package app.checklists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import app.BandTestBase;
import app.ScreenTools;
import com.lanritor.bandhelper.R;
import app.table.ListTools;
import app.screens.ChecklistEditFragment;
import app.screens.ChecklistEditFragment2;
import app.screens.ChecklistEditFragment3;
import app.screens.ChecklistEditor;
import app.screens.ChecklistItemEditor;
import app.screens.ChecklistsFragment;
import app.screens.ChecklistsFragment2;
import com.lanritor.bandhelper.buttons.ProgressButton;
import com.lanritor.bandhelper.helpers.BandDataStore.TableName;
import com.lanritor.bandhelper.subclasses.ALPopup;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChecklistsJobsTest extends BandTestBase {
    @Test
    public void createChecklistAndCheckOffItem() {
        setPlan("pro");
        mainMenu().select("checklists");
        idle();
        ((ChecklistsFragment) current()).select("checklists");
        idle();
        ChecklistsFragment2 list = (ChecklistsFragment2) current();
        ListTools.press(mainView, R.id.add_button);
        ChecklistEditor page = (ChecklistEditor) current();
        page.editDetails("editDetails");
        idle();
        ChecklistEditFragment2 details = (ChecklistEditFragment2) current();
        details.setTextAndNotify("name", "Tour prep");
        details.saveAndClose();
        idle();
        // With only this checklist in the table, the first id of the name-sorted list is the new
        // record.
        String checklist = db.listIds(TableName.checklists, "name", false, false).get(0);
        assertEquals("Tour prep", db.getRecordField(TableName.checklists, checklist, "name"));

        page.editItems("editLayout");
        idle();
        ChecklistEditFragment3 items = (ChecklistEditFragment3) current();
        // Adding a cell starts the item editor as a separate ALPopup activity for result; the test
        // builds that activity from the captured intent and takes its first fragment as the
        // editor.
        items.onCellAdded("add_items", 1, "");
        Intent intent = Shadows.shadowOf(mainView).getNextStartedActivityForResult().intent;
        ALPopup popup = Robolectric.buildActivity(ALPopup.class, intent).setup().get();
        idle();
        ChecklistItemEditor item = (ChecklistItemEditor) popup.getFragmentManager().getFragments().get(0);
        item.setTextAndNotify("name", "Pack cables");
        item.saveAndClose();
        idle();
        // With a single item, the checklist's comma-joined items field is just that item's id.
        String itemId = db.getRecordField(TableName.checklists, checklist, "items");
        assertEquals("Pack cables", db.getRecordField(TableName.checklistItems, itemId, "name"));

        page.viewChecklist("view");
        idle();
        ChecklistEditFragment view = (ChecklistEditFragment) current();
        // Two advances from a new item must store progress 3 once saveChanges writes the pending
        // values.
        view.getCell(itemId).progressButton.advance(null);
        view.getCell(itemId).progressButton.advance(null);
        view.saveChanges();
        assertEquals("3", db.getRecordField(TableName.checklistItems, itemId, "progress"));
    }

    /** In a checklist's View page an item's progress button shows Not Started, In Progress and Done, each whole and each told apart, as it is touched. */
    @Test
    public void progressButtonShowsEachStateWholeAndApart() {
        setPlan("pro");
        checklistWithItems("Tour prep", "1 2027-01-10");
        openView("Tour prep");
        ProgressButton progress = ScreenTools.find(current().getView(), ProgressButton.class);
        java.util.List<Bitmap> states = new java.util.ArrayList<>();
        // State 0 is the untouched button and one touch precedes each later state. Each drawing is
        // compared with every earlier one, so no two of the three may render identically.
        for (int state = 0; state < 3; state++) {
            if (state > 0) ScreenTools.touch(progress.button);
            ScreenTools.snap(mainView, "checklist-progress-" + state);
            Drawable art = progress.button.getCompoundDrawables()[0];
            // The left compound drawable must fit inside the button in both width and height, or
            // the art is cut.
            assertTrue("cut art", art.getIntrinsicWidth() <= progress.button.getWidth() && art.getIntrinsicHeight() <= progress.button.getHeight());
            Bitmap drawn = Bitmap.createBitmap(progress.button.getWidth(), progress.button.getHeight(), Bitmap.Config.ARGB_8888);
            progress.button.draw(new Canvas(drawn));
            for (Bitmap earlier : states) assertFalse("two states look alike", earlier.sameAs(drawn));
            states.add(drawn);
        }
    }

    /** Progress touched and then reverted is not saved when another item is touched and saved. */
    @Test
    public void revertedProgressIsNotSavedLater() {
        setPlan("pro");
        String[] items = db.getRecordField(TableName.checklists, checklistWithItems("Tour prep", "1 2027-01-10", "1 2027-01-11"), "items").split(",");
        ChecklistEditFragment view = openView("Tour prep");
        // Touching item 0 raises its progress from 1 to 2. The confirmed revert must drop that
        // change, so the later save writes 2 only for item 1 and leaves item 0 at 1.
        ScreenTools.touch(view.getCell(items[0]).progressButton.button);
        ScreenTools.touch(view.revertButton);
        assertTrue(pressDialog("confirmRevert"));
        ScreenTools.touch(view.getCell(items[1]).progressButton.button);
        ScreenTools.touch(view.saveButton);
        assertEquals("1", db.getRecordField(TableName.checklistItems, items[0], "progress"));
        assertEquals("2", db.getRecordField(TableName.checklistItems, items[1], "progress"));
    }

    /** The items editor opens and lists the items when the checklist names an item whose record is gone. */
    @Test
    public void itemsEditorSkipsAMissingItem() {
        setPlan("pro");
        String checklist = checklistWithItems("Tour prep", "1 2027-01-10", "1 2027-01-11");
        // Appends an id with no record behind it to the items list, so the editor must cope with
        // one unresolvable entry.
        db.setRecordField(TableName.checklists, checklist, "items", db.getRecordField(TableName.checklists, checklist, "items") + ",gone");
        openChecklist("Tour prep");
        ScreenTools.touchText(mainView, mainView.getString(R.string.CHECKLIST_EDIT_ITEMS));
        assertTrue(String.valueOf(current()), current() instanceof ChecklistEditFragment3);
        ScreenTools.shown(mainView, "Item 0");
        ScreenTools.shown(mainView, "Item 1");
    }

    /** Opens the checklist so named from the Checklists list. */
    private void openChecklist(String name) {
        mainMenu().select("checklists");
        idle();
        ((ChecklistsFragment) current()).select("checklists");
        idle();
        ScreenTools.touchText(mainView, name);
    }

    /** Opens the checklist so named and taps its View row. */
    private ChecklistEditFragment openView(String name) {
        openChecklist(name);
        ScreenTools.touchText(mainView, "View");
        return (ChecklistEditFragment) current();
    }

    /**
     * Creates a checklist in the test project and one item per argument, each argument being a
     * progress and a due date separated by one space, such as 1 2027-01-10; an argument without a
     * space fails at split. Items are named Item 0, Item 1 and so on in argument order. Their ids
     * are stored comma-joined in the checklist's items field, and the checklist's id is returned.
     * Passing null as the record id creates a record and yields its new id.
     */
    private String checklistWithItems(String name, String... progressAndDue) {
        String checklist = db.setRecordField(TableName.checklists, null, "name", name);
        db.setRecordField(TableName.checklists, checklist, "projects", projectId);
        java.util.ArrayList<String> ids = new java.util.ArrayList<>();
        for (String pd : progressAndDue) {
            String item = db.setRecordField(TableName.checklistItems, null, "name", "Item " + ids.size());
            db.setRecordField(TableName.checklistItems, item, "checklist", checklist);
            db.setRecordField(TableName.checklistItems, item, "progress", pd.split(" ")[0]);
            db.setRecordField(TableName.checklistItems, item, "due", pd.split(" ")[1]);
            ids.add(item);
        }
        db.setRecordField(TableName.checklists, checklist, "items", String.join(",", ids));
        return checklist;
    }

    @Test
    public void listCountsIncompleteAndOverdueItems() {
        // Progress 3 counts as complete, leaving three incomplete items. Of those, only the
        // progress-1 item due 2020-01-01 is overdue, since 2999-01-01 lies ahead and 0000-00-00 is
        // not counted, giving 3 incomplete, 1 overdue.
        checklistWithItems("Gear", "3 2020-01-01", "1 2020-01-01", "2 2999-01-01", "1 0000-00-00");
        setPlan("pro");
        mainMenu().select("checklists");
        idle();
        ((ChecklistsFragment) current()).select("checklists");
        idle();
        ChecklistsFragment2 list = (ChecklistsFragment2) current();
        assertEquals("3 incomplete, 1 overdue", list.getCell("0").getDetails());
        ScreenTools.snap(mainView, "checklists-row-detail");
        // The detail text must also draw with a non-transparent color, not merely exist.
        assertNotEquals(0, Color.alpha(((TextView) ScreenTools.shown(mainView, "3 incomplete, 1 overdue")).getCurrentTextColor()));
    }

    @Test
    public void deletingChecklistRemovesItsItems() {
        String checklist = checklistWithItems("Gear", "1 0000-00-00", "3 0000-00-00");
        String other = checklistWithItems("Merch", "1 0000-00-00");
        setPlan("pro");
        mainMenu().select("checklists");
        idle();
        ((ChecklistsFragment) current()).select("checklists");
        idle();
        ((ChecklistsFragment2) current()).select("0");
        idle();
        ((ChecklistEditor) current()).editDetails("editDetails");
        idle();
        ((ChecklistEditFragment2) current()).deleteItem();
        idle();
        assertNull(db.getRecord(TableName.checklists, checklist));
        // Three items existed; deleting Gear must take its two and leave only Merch's one, still
        // pointing back at Merch.
        assertEquals(1, db.getTableData(TableName.checklistItems).size());
        assertEquals(other, db.getRecordField(TableName.checklistItems, db.getRecordField(TableName.checklists, other, "items"), "checklist"));
    }

    @Test
    public void checklistPanelSortsAndFilters() {
        datedChecklist("Zed", "2026-06-01");
        datedChecklist("Alpha", "2026-03-01");
        datedChecklist("Mid", "2026-01-01");
        setPlan("pro");
        mainMenu().select("checklists");
        idle();
        ((ChecklistsFragment) current()).select("checklists");
        idle();
        // By default rows follow their linked event dates newest first: Zed 2026-06-01, Alpha
        // 2026-03-01, Mid 2026-01-01.
        assertTrue(ListTools.inOrder(mainView, "Zed", "Alpha", "Mid"));
        ListTools.sortInPanel(mainView, "Name");
        assertTrue(ListTools.inOrder(mainView, "Alpha", "Mid", "Zed"));
        // The lowercase text alph must still match Alpha and hide the other two.
        ListTools.filterInPanel(mainView, "alph", "checklists-filtered");
        assertTrue(ListTools.shows(mainView, "Alpha"));
        assertFalse(ListTools.shows(mainView, "Zed") || ListTools.shows(mainView, "Mid"));
    }

    /**
     * Links a new event with the given start date and a new checklist to the test project and to
     * each other, giving the list a date to sort by.
     */
    private void datedChecklist(String name, String date) {
        String event = db.setRecordField(TableName.events, null, "dateStart", date);
        db.setRecordField(TableName.events, event, "projects", projectId);
        String checklist = db.setRecordField(TableName.checklists, null, "name", name);
        db.setRecordField(TableName.checklists, checklist, "projects", projectId);
        db.setRecordField(TableName.checklists, checklist, "events", event);
    }
}
