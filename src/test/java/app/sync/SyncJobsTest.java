/*
 * Checks sync against a SyncService that the tests can stop and start. The tests seed rows in db,
 * push them with saveAndSync and wait with waitForSync, then check stored fields after the app
 * pulls data back. Screens started for a result, Roll Back and the notices list, are not launched
 * by Robolectric itself. openRollBack and the notices test build each one from the intent the main
 * window recorded, and waitForHistory gives the asynchronous history download time to land.
 * historyTitles reads the Roll Back list rows for the assertions.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import app.BandTestBase;
import app.ScreenTools;
import app.screens.HelpMenuFragment;
import app.screens.RollbackFragment;
import app.table.ListTools;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore.TableName;
import com.lanritor.bandhelper.helpers.ConnectionState;
import com.lanritor.bandhelper.subclasses.ALPopup;
import com.lanritor.bandhelper.superclasses.ListItem;
import standin.SyncService;

/** Sync with the service stand-in: an edit goes up and comes back after a reset of the local data; Help's support request reaches the help desk; a stored notice is listed and marked viewed. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncJobsTest extends BandTestBase {

    /**
     * The Robolectric qualifier sets the screen height to 800dp for this test only.
     */
    @Test
    @Config(qualifiers = "h800dp")
    public void editComesBackAfterResetLocalData() throws InterruptedException {
        String song = db.writeField(TableName.songs, null, "name", "Synced Song");
        db.writeField(TableName.songs, song, "projects", projectId);
        db.writeField(TableName.songs, db.writeField(TableName.songs, null, "name", "Second Song"), "projects", projectId);
        app.saveAndSync(true, true);
        waitForSync();
        // Sync has gone idle and no history row is stored locally yet, so the titles checked later
        // come from the service.
        assertEquals(ConnectionState.idle, app.sync.getSyncState());
        assertEquals(0, db.countRows(TableName.history));

        mainMenu().select("settings");
        idle();
        ScreenTools.tapText(mainView, mainView.getString(R.string.ACCOUNT_SYNC));
        idle();
        ScreenTools.tapText(mainView, mainView.getString(R.string.RESET_LOCAL_DATA));
        idle();
        // Confirming the reset clears local data, and the next sync reloads it; the song must come
        // back under the same id.
        assertTrue(pressDialog("confirmResetLocalData"));
        waitForSync();
        assertEquals("Synced Song", db.getRecordField(TableName.songs, song, "name"));
        assertEquals(projectId, db.getRecordField(TableName.songs, song, "projects"));

        ALPopup popup = openRollBack().get();
        ScreenTools.snap(popup, "rollback-history");
        List<String> titles = historyTitles(popup);
        // Each add must be listed exactly once, with no duplicates from the reload; the first
        // argument shows all titles on failure.
        assertEquals(titles.toString(), 1, Collections.frequency(titles, "Add song Synced Song"));
        assertEquals(1, Collections.frequency(titles, "Add song Second Song"));
    }

    /** Roll Back whose history request failed (the service stopped) asks again as it comes back to the front (its filter reloads), the service started again, and lists the history. */
    @Test
    public void rollBackListsHistoryAfterAFailedDownload() throws Exception {
        String song = db.writeField(TableName.songs, null, "name", "Synced Song");
        db.writeField(TableName.songs, song, "projects", projectId);
        app.saveAndSync(true, true);
        waitForSync();
        mainMenu().select("settings");
        idle();
        ScreenTools.tapText(mainView, mainView.getString(R.string.ACCOUNT_SYNC));
        idle();
        // With the service stopped while Roll Back opens, its first history request fails; the
        // service is started again before the check.
        SyncService.stop();
        ActivityController<ALPopup> rollBack = openRollBack();
        SyncService.start();
        assertTrue(historyTitles(rollBack.get()).isEmpty());
        // Pause and resume bring the popup back to the front, which must ask for the history
        // again.
        rollBack.pause().resume();
        waitForHistory();
        ScreenTools.snap(rollBack.get(), "rollback-asked-again");
        List<String> titles = historyTitles(rollBack.get());
        assertTrue(titles.toString(), titles.contains("Add song Synced Song"));
    }

    /** Taps Roll Back on the shown Account Sync page and starts its popup, as the system does, once its history download has ended. */
    private ActivityController<ALPopup> openRollBack() throws InterruptedException {
        ScreenTools.tapText(mainView, mainView.getString(R.string.ROLL_BACK));
        idle();
        // getNextStartedActivityForResult takes the recorded intent, and setup().visible()
        // creates, starts, resumes and shows the popup.
        ActivityController<ALPopup> popup = Robolectric.buildActivity(ALPopup.class, Shadows.shadowOf(mainView).getNextStartedActivityForResult().intent).setup().visible();
        waitForHistory();
        return popup;
    }

    /**
     * Three rounds of waiting for sync and sleeping 300 ms give about 0.9 s of sleep, so a history
     * download started by a resume has time to finish.
     */
    private void waitForHistory() throws InterruptedException {
        for (int wait = 0; wait < 3; wait++) {
            waitForSync();
            Thread.sleep(300);
        }
    }

    private static List<String> historyTitles(ALPopup popup) {
        // Reads the rows of the RollbackFragment held in the popup's activity_content.
        ListView rows = ((RollbackFragment) popup.getFragmentManager().findFragmentById(R.id.activity_content)).getTableAdapter().getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            // Only ListItem rows have titles; any other row type is skipped.
            if (rows.getItemAtPosition(i) instanceof ListItem) titles.add(((ListItem) rows.getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    /** A notice the sync stored is listed; Done, after the list went to the background and back, saves it as viewed and clears the system notification. */
    @Test
    public void notificationsListTheNoticeAndDoneClearsItAfterAResume() {
        // The notification setting is committed before updateNotifications, which then posts one
        // system notification for the stored notice.
        app.putSetting("notificationTypes", "3");
        app.commitEdits();
        String notice = db.writeField(TableName.notifications, null, "subject", "Gig added");
        db.writeField(TableName.notifications, notice, "text", "Friday at the club");
        db.writeField(TableName.notifications, notice, "link", "event_1");
        db.writeField(TableName.notifications, notice, "user", userId);
        db.writeField(TableName.notifications, notice, "projects", projectId);
        db.writeField(TableName.notifications, notice, "datetime", "2026-12-17 20:00:00");
        app.updateNotifications();
        NotificationManager system = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, Shadows.shadowOf(system).size());
        ScreenTools.tapText(mainView, mainView.getString(R.string.REPERTOIRE));
        ScreenTools.pressBack(mainView);
        ScreenTools.tap(mainView.findViewById(R.id.notifications_button));
        // peekNextStartedActivityForResult reads the intent without consuming it, and the notices
        // popup is built from it by hand.
        ActivityController<ALPopup> list = Robolectric.buildActivity(ALPopup.class, Shadows.shadowOf(mainView).peekNextStartedActivityForResult().intent).setup().visible();
        idle();
        ScreenTools.snap(list.get(), "notifications");
        ScreenTools.shown(list.get(), "Friday at the club");
        // Stopping and restarting sends the list to the background and back before Done is used.
        list.pause().stop();
        list.restart().resume();
        idle();
        ListTools.pickOverflowItem(list.get(), list.get().getString(R.string.BUTTON_DONE));
        waitForSync();
        // Done must store the notice as viewed ("1") and remove the system notification.
        assertEquals("1", db.getRecordField(TableName.notifications, notice, "viewed"));
        assertEquals(0, Shadows.shadowOf(system).size());
    }

    @Test
    public void supportRequestReachesTheHelpDesk() throws Exception {
        app.showFragment(mainView, new HelpMenuFragment(), false);
        idle();
        ScreenTools.tapText(mainView, mainView.getString(R.string.SEND_TROUBLESHOOTING_INFO));
        idle();
        DialogFragment prompt = (DialogFragment) mainView.getFragmentManager().findFragmentByTag("troubleshootingEnterId");
        // nanoTime modulo 1000000 gives a number of up to six digits, so each run most likely uses
        // a different id; the folder match below then finds only this run's folder.
        String ticket = String.valueOf(System.nanoTime() % 1000000);
        ScreenTools.find(prompt.getDialog().getWindow().getDecorView(), EditText.class).setText(ticket);
        ((AlertDialog) prompt.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForSync();

        DialogFragment result = (DialogFragment) mainView.getFragmentManager().findFragmentByTag("sendHelpDeskResult");
        assertEquals(mainView.getString(R.string.SEND_TROUBLESHOOTING_INFO_SUCCESS), result.getArguments().getString("message"));
        // The help desk keeps one folder per request, named with a fixed prefix, the entered id
        // and a dash; exactly one must match.
        File[] kept = new File("target/helpdesk").listFiles((dir, name) -> name.startsWith("ticket-" + ticket + "-"));
        assertEquals(1, kept.length);
        // The kept settings.txt must carry this account's id.
        assertTrue(new String(Files.readAllBytes(new File(kept[0], "settings.txt").toPath())).contains("account: " + app.getAccountId()));
    }
}
