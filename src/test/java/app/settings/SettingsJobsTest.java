/*
 * Runs the settings sections, the repertoire chooser lists, event categories, the upgrade and help
 * pages, and the backup agent. All of them work on the db and the app settings set up by
 * BandTestBase. openSection and openChooserSection reach a screen through the main menu and return
 * it. findByName finds a stored record by its name, and lists idles before checking a screen for
 * that record's cell. The add tests follow one order: onAddPressed, fill the fields, saveAndClose,
 * find the record by name, then require the list to show it.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.content.Intent;
import app.ScreenTools;
import app.table.ListTools;
import com.lanritor.bandhelper.R;
import android.os.ParcelFileDescriptor;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.robolectric.shadows.BackupDataInputBuilder;
import com.lanritor.bandhelper.helpers.Backups;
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
    /**
     * Goes settings list → the named section's editor. Each assert prints the current fragment
     * when the screen is not the expected type.
     */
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
        // All three account fields are set before saving. The username and account name are then
        // read back from the app settings.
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
        // The text colour is read before the switch. Theme value "2" must yield a different colour
        // once saved.
        int darkText = app.getTextColor();
        editor.setRadioValue("colorTheme", "2");
        editor.saveAndClose();
        idle();
        assertEquals("2", app.getSetting("colorTheme"));
        assertTrue(darkText != app.getTextColor());
    }

    /** Saving one section keeps the default positions that the general section saved. */
    @Test
    public void savingAnotherSectionKeepsDefaultPositions() {
        // The position is written and committed directly, standing as what the general section
        // saved earlier.
        app.putSetting("documentPosition", "2");
        app.commitEdits();
        SettingsFragment editor = openSection("appearance");
        editor.setRadioValue("colorTheme", "2");
        editor.saveAndClose();
        idle();
        // Saving the appearance section must not overwrite documentPosition, a setting from
        // another section.
        assertEquals("2", app.getSetting("documentPosition"));
    }

    /**
     * Opens the repertoire chooser, then the section with the given id, and returns that list
     * screen.
     */
    private app.table.Screen openChooserSection(String id) {
        mainMenu().select("repertoire");
        idle();
        ((ChooserFragment) current()).openSection(id);
        idle();
        return (app.table.Screen) current();
    }

    /**
     * Scans every record and returns the first whose name matches, or null. With duplicate names
     * the table's key order decides which id is returned.
     */
    private String findByName(BandDataStore.TableName table, String name) {
        for (String id : db.getTableData(table).keySet()) {
            if (name.equals(db.getRecordField(table, id, "name"))) return id;
        }
        return null;
    }

    private boolean lists(app.table.Screen list, String id) {
        // Idles first so the list has rebuilt after the save before its cell is looked up.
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
        // No idle comes between the save and this lookup, so the record must already be stored
        // when saveAndClose returns.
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
        // A new custom field gets the songs table's db name in its table field, though the editor
        // never set one.
        assertEquals(db.toDbTableName(BandDataStore.TableName.songs), db.getRecordField(BandDataStore.TableName.customFields, id, "table"));
        assertTrue(lists(list, id));
    }

    @Test
    public void categoryAddedLists() {
        // The plus plan is set first, because the schedule menu holding the categories is used
        // under it.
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
        // Two fragments are popped to get back from the details editor to the layouts list.
        app.popFragments(mainView, 2, true);
        assertTrue(lists(list, id));
    }

    @Test
    public void upgradePageLeavesPlanUnpaid() {
        // The Upgrade entry is in the navigation drawer and must be scrolled into view before it
        // can be tapped.
        ListTools.scrollTo(mainView, mainView.findViewById(R.id.navigation_view), mainView.getString(R.string.UPGRADE));
        ScreenTools.tapText(mainView, mainView.getString(R.string.UPGRADE));
        idle();
        AccountUpgradeFragment page = (AccountUpgradeFragment) current();
        // On the default plan the upgrade page still offers the schedule module.
        assertNotNull(page.getCell("schedule"));
        page.goBilling("billing");
        idle();
        // Opening billing must leave both plan flags on the account record at "0".
        assertEquals("0", db.getRecordField(BandDataStore.TableName.account, app.getAccountId(), "plus"));
        assertEquals("0", db.getRecordField(BandDataStore.TableName.account, app.getAccountId(), "pro"));
    }

    @Test
    public void helpMenuOpens() {
        app.utilityToolbar.showHelpDialog();
        // The help dialog starts an activity. Robolectric only records the intent, so the test
        // builds the popup activity from it.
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
        db.saveDatabase(app.getAccountId());
        // Saving the database must mark backup data as changed.
        assertTrue(Shadows.shadowOf(app.backupManager).isDataChanged());
        assertTrue(db.open(app.getAccountId()));
        // The account file is overwritten with an unparsable single brace. open must still succeed
        // and still yield the saved tag.
        Files.write(new File(app.getFilesDir(), app.getAccountId()).toPath(), "{".getBytes());
        assertTrue(db.open(app.getAccountId()));
        assertEquals("Kept", db.getRecordField(BandDataStore.TableName.tags, "t1", "name"));
    }

    @Test
    public void everySettingsSectionBuildsItsPickers() {
        for (String section : new String[] {"general", "appearance", "audio_midi", "tempo_pitch", "remoteControl", "deviceLinking", "sync"}) {
            SettingsFragment editor = openSection(section);
            // Each section editor must build at least one cell; the section name is the failure
            // message.
            assertTrue(section, editor.getCellCount() > 0);
            // Pops the section editor and the settings list so the next section opens from the
            // main screen.
            app.popFragments(mainView, 2, true);
            idle();
        }
    }

    @Test
    public void emptyAccountNameIsRefused() {
        SettingsFragment editor = openSection("general");
        editor.setFieldValue("accountname", "");
        editor.setFieldValue("password", "secret");
        editor.setFieldValue("username", "tester2");
        // resetEditor returns false when an empty account name blocks the save. The username keeps
        // its earlier value, "tester".
        assertFalse(editor.resetEditor());
        assertEquals("tester", app.getSetting("username"));
    }

    @Test
    public void duplicateTagNameIsRefused() {
        db.writeField(BandDataStore.TableName.tags, "t1", "name", "Blues");
        db.writeField(BandDataStore.TableName.tags, "t1", "projects", projectId);
        app.table.Screen list = openChooserSection("tags");
        list.onAddPressed();
        idle();
        ItemEditFragment editor = (ItemEditFragment) current();
        editor.setFieldValue("name", "Blues");
        // A second tag with the same name in the project is refused, so the table still holds one
        // tag.
        assertFalse(editor.resetEditor());
        assertEquals(1, db.getTableData(BandDataStore.TableName.tags).size());
    }

    @Test
    public void categoryInUseIsNotDeleted() {
        setPlan("plus");
        db.writeField(BandDataStore.TableName.eventCategories, "c1", "name", "Gig");
        db.writeField(BandDataStore.TableName.eventCategories, "c1", "projects", projectId);
        db.writeField(BandDataStore.TableName.events, "e1", "category", "c1");
        mainMenu().select("schedule");
        idle();
        ((ScheduleMenuFragment) current()).select("eventCategories");
        idle();
        ((app.table.Screen) current()).edit("c1");
        idle();
        ItemEditFragment editor = (ItemEditFragment) current();
        editor.onDeleteClicked();
        idle();
        // Here the validateDelete dialog is only looked up by its tag, not pressed.
        assertNotNull(editor.getFragmentManager().findFragmentByTag("validateDelete"));
        assertNotNull(db.getRecord(BandDataStore.TableName.eventCategories, "c1"));
    }

    @Test
    public void upgradePageForPlusOffersOnlyProModules() {
        setPlan("plus");
        mainMenu().select("upgrade");
        idle();
        AccountUpgradeFragment page = (AccountUpgradeFragment) current();
        // Under the plus plan the upgrade page no longer offers schedule but still offers finance.
        assertNull(page.getCell("schedule"));
        assertNotNull(page.getCell("finance"));
    }

    @Test
    public void restoreUnpacksOnlyInsideAppFolders() throws Exception {
        Backups agent = Robolectric.buildBackupAgent(Backups.class).create().get();
        // The backup zip holds a normal entry, acc2, and one whose path climbs to the parent
        // folder.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(agent.getBackupPath()))) {
            zip.putNextEntry(new ZipEntry("acc2"));
            zip.write("{}".getBytes());
            zip.putNextEntry(new ZipEntry("../escaped"));
            zip.write("x".getBytes());
        }
        ParcelFileDescriptor state = ParcelFileDescriptor.open(new File(app.getFilesDir(), "state"),
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
        // With app version code 36 the restore unpacks nothing, so acc2 must not appear.
        agent.onRestore(BackupDataInputBuilder.newBuilder().build(), 36, state);
        assertFalse(new File(app.getFilesDir(), "acc2").exists());
        // With version code 40 the restore unpacks acc2 into the files folder. The ../escaped
        // entry must not be written beside it in the parent folder.
        agent.onRestore(BackupDataInputBuilder.newBuilder().build(), 40, state);
        assertEquals("{}", new String(Files.readAllBytes(new File(app.getFilesDir(), "acc2").toPath())));
        assertFalse(new File(app.getFilesDir().getParentFile(), "escaped").exists());
    }

    @Test
    public void generalDurationIsStoredInSecondsAndShownAsMinutes() {
        openSection("general");
        ListTools.scrollTo(mainView, current().getView(), mainView.getString(R.string.TIME_DURING_BREAKS));
        // The two wheels are minutes and seconds: 2 and 15 are stored as 2 × 60 + 15 = 135
        // seconds.
        ListTools.pickOnWheels(mainView, mainView.getString(R.string.TIME_DURING_BREAKS), "2", "15");
        ScreenTools.tap(mainView.findViewById(R.id.save_button));
        idle();
        assertEquals("135", app.getSetting("timeDuringBreaks"));
        // Opening the general section again must show the stored 135 as 2:15.
        ScreenTools.tapText(mainView, mainView.getString(R.string.GENERAL_SETTINGS));
        idle();
        ListTools.scrollTo(mainView, current().getView(), mainView.getString(R.string.TIME_DURING_BREAKS));
        ScreenTools.snap(mainView, "settings-duration");
        assertTrue(ListTools.shows(mainView, "2:15"));
    }
}
