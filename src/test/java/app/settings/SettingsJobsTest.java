package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.content.Intent;
import java.io.File;
import java.nio.file.Files;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import app.BandTestBase;
import app.screens.AccountUpgradeFragment;
import app.screens.HelpMenuFragment;
import app.screens.LayoutEditFragment;
import com.lanritor.bandhelper.subclasses.ALPopup;
import app.screens.ChooserFragment;
import app.screens.ScheduleMenuFragment;
import app.table.ItemEditFragment;
import com.lanritor.bandhelper.helpers.BandDataStore;
import app.screens.SettingsFragment;
import app.screens.SettingsFragment2;

public class SettingsJobsTest extends BandTestBase {
    private SettingsFragment openSection(String section) {
        mainMenu().select("settings");
        idle();
        assertTrue(String.valueOf(current()), current() instanceof SettingsFragment2);
        ((SettingsFragment2) current()).editSection(section);
        idle();
        assertTrue(String.valueOf(current()), current() instanceof SettingsFragment);
        return (SettingsFragment) current();
    }

    @Test
    public void accountSettingSaves() {
        SettingsFragment editor = openSection("general");
        editor.setFieldValue("accountname", "band1");
        editor.setFieldValue("password", "secret");
        editor.setFieldValue("username", "tester2");
        editor.saveAndClose();
        idle();
        assertEquals("tester2", app.getSetting("username"));
        assertEquals("band1", app.getSetting("accountname"));
    }

    @Test
    public void colorThemeSwitchApplies() {
        SettingsFragment editor = openSection("appearance");
        int darkText = app.getTextColor();
        editor.setRadioValue("colorTheme", "2");
        editor.saveAndClose();
        idle();
        assertEquals("2", app.getSetting("colorTheme"));
        assertTrue(darkText != app.getTextColor());
    }

    private app.table.Screen openChooserSection(String id) {
        mainMenu().select("repertoire");
        idle();
        ((ChooserFragment) current()).openSection(id);
        idle();
        return (app.table.Screen) current();
    }

    private String findByName(BandDataStore.TableName table, String name) {
        for (String id : db.getTableData(table).keySet()) {
            if (name.equals(db.getRecordField(table, id, "name"))) return id;
        }
        return null;
    }

    private boolean lists(app.table.Screen list, String id) {
        idle();
        return list.getCell(id) != null;
    }

    @Test
    public void tagAddedLists() {
        app.table.Screen list = openChooserSection("tags");
        list.onAddPressed();
        idle();
        ItemEditFragment editor = (ItemEditFragment) current();
        editor.setFieldValue("name", "Blues");
        editor.saveAndClose();
        String id = findByName(BandDataStore.TableName.tags, "Blues");
        assertNotNull(id);
        assertTrue(lists(list, id));
    }

    @Test
    public void customFieldAddedLists() {
        app.table.Screen list = openChooserSection("customFields");
        list.onAddPressed();
        idle();
        ItemEditFragment editor = (ItemEditFragment) current();
        editor.setFieldValue("name", "Capo");
        editor.saveAndClose();
        String id = findByName(BandDataStore.TableName.customFields, "Capo");
        assertNotNull(id);
        assertEquals(db.toDbTableName(BandDataStore.TableName.songs), db.getRecordField(BandDataStore.TableName.customFields, id, "table"));
        assertTrue(lists(list, id));
    }

    @Test
    public void categoryAddedLists() {
        setPlan("plus");
        mainMenu().select("schedule");
        idle();
        ((ScheduleMenuFragment) current()).select("eventCategories");
        idle();
        app.table.Screen list = (app.table.Screen) current();
        list.onAddPressed();
        idle();
        ItemEditFragment editor = (ItemEditFragment) current();
        editor.setFieldValue("name", "Gig");
        editor.saveAndClose();
        String id = findByName(BandDataStore.TableName.eventCategories, "Gig");
        assertNotNull(id);
        assertTrue(lists(list, id));
    }

    @Test
    public void layoutAddedLists() {
        app.table.Screen list = openChooserSection("layouts");
        list.onAddPressed();
        idle();
        ((LayoutEditFragment) current()).editDetails("details");
        idle();
        ItemEditFragment editor = (ItemEditFragment) current();
        editor.setFieldValue("name", "Stage");
        editor.saveFromCellButton("continue");
        idle();
        String id = findByName(BandDataStore.TableName.layouts, "Stage");
        assertNotNull(id);
        app.popFragments(mainView, 2, true);
        assertTrue(lists(list, id));
    }

    @Test
    public void upgradePageLeavesPlanUnpaid() {
        mainMenu().select("upgrade");
        idle();
        AccountUpgradeFragment page = (AccountUpgradeFragment) current();
        assertNotNull(page.getCell("schedule"));
        page.goBilling("billing");
        idle();
        assertEquals("", db.getRecordField(BandDataStore.TableName.account, app.getAccountId(), "plus"));
        assertEquals("", db.getRecordField(BandDataStore.TableName.account, app.getAccountId(), "pro"));
    }

    @Test
    public void helpMenuOpens() {
        app.utilityToolbar.showHelpDialog();
        Intent intent = Shadows.shadowOf(mainView).getNextStartedActivity();
        assertNotNull(intent);
        ALPopup popup = Robolectric.buildActivity(ALPopup.class, intent).setup().get();
        idle();
        HelpMenuFragment help = null;
        for (android.app.Fragment f : popup.getFragmentManager().getFragments()) {
            if (f instanceof HelpMenuFragment) help = (HelpMenuFragment) f;
        }
        assertNotNull(help);
        assertNotNull(help.getCell("whatNow"));
    }

    @Test
    public void localBackupRestoresAccountData() throws Exception {
        db.writeField(BandDataStore.TableName.tags, "t1", "name", "Kept");
        db.saveDatabase("acc1");
        assertTrue(Shadows.shadowOf(app.backupManager).isDataChanged());
        assertTrue(db.open("acc1"));
        Files.write(new File(app.getFilesDir(), "acc1").toPath(), "{".getBytes());
        assertTrue(db.open("acc1"));
        assertEquals("Kept", db.getRecordField(BandDataStore.TableName.tags, "t1", "name"));
    }
}
