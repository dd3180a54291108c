package app.checklists;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import app.BandTestBase;
import app.screens.ChecklistEditFragment;
import app.screens.ChecklistEditFragment2;
import app.screens.ChecklistEditFragment3;
import app.screens.ChecklistEditor;
import app.screens.ChecklistItemEditor;
import app.screens.ChecklistsFragment;
import app.screens.ChecklistsFragment2;
import com.lanritor.bandhelper.helpers.BandDataStore.TableName;
import com.lanritor.bandhelper.subclasses.ALPopup;

public class ChecklistsJobsTest extends BandTestBase {
    @Test
    public void createChecklistAndCheckOffItem() {
        setPlan("pro");
        mainMenu().select("checklists");
        idle();
        ((ChecklistsFragment) current()).select("checklists");
        idle();
        ChecklistsFragment2 list = (ChecklistsFragment2) current();
        list.onAddPressed();
        idle();
        ChecklistEditor page = (ChecklistEditor) current();
        page.editDetails("editDetails");
        idle();
        ChecklistEditFragment2 details = (ChecklistEditFragment2) current();
        details.setTextAndNotify("name", "Tour prep");
        details.saveAndClose();
        idle();
        String checklist = db.listIds(TableName.checklists, "name", false, false).get(0);
        assertEquals("Tour prep", db.getRecordField(TableName.checklists, checklist, "name"));

        page.editItems("editLayout");
        idle();
        ChecklistEditFragment3 items = (ChecklistEditFragment3) current();
        items.onCellAdded("add_items", 1, "");
        Intent intent = Shadows.shadowOf(mainView).getNextStartedActivityForResult().intent;
        ALPopup popup = Robolectric.buildActivity(ALPopup.class, intent).setup().get();
        idle();
        ChecklistItemEditor item = (ChecklistItemEditor) popup.getFragmentManager().getFragments().get(0);
        item.setTextAndNotify("name", "Pack cables");
        item.saveAndClose();
        idle();
        String itemId = db.getRecordField(TableName.checklists, checklist, "items");
        assertEquals("Pack cables", db.getRecordField(TableName.checklistItems, itemId, "name"));

        page.viewChecklist("view");
        idle();
        ChecklistEditFragment view = (ChecklistEditFragment) current();
        view.getCell(itemId).progressButton.advance(null);
        view.getCell(itemId).progressButton.advance(null);
        view.saveChanges();
        assertEquals("3", db.getRecordField(TableName.checklistItems, itemId, "progress"));
    }
}
