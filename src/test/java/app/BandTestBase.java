/*
 * Base class for the UI tests. Before each test it launches the program under Robolectric, creates
 * a fresh account and opens its project's main menu, and after each test it lets any sync finish.
 * Setup fills the shared fields in order: app in startProgram, db after the account's first sync,
 * then projectId and userId, so helpers may rely on them only from a test body. Helpers either
 * drive the screen through ScreenTools and ListTools, idling the main looper after each step, or
 * write records straight into db as a sync would, sending nothing to SyncService.
 */
package app;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.base.ImportPickerFragment;
import app.table.ListTools;
import app.screens.MainMenuFragment;
import app.screens.SettingsFragment2;
import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.helpers.ConnectionState;
import com.lanritor.bandhelper.subclasses.ALPopup;
import com.lanritor.bandhelper.superclasses.MainView;
import standin.SyncService;

/**
 * Starts the program from its launcher activity with the service stand-in (standin.SyncService)
 * running, sets a new account up on the New Account form as a user does (account name, user name,
 * password, Continue), waits for its first sync and picks the project the service made for it,
 * which opens the main menu.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class BandTestBase {
    /**
     * These credentials are typed on the New Account form during setup, and only accountName
     * differs between tests.
     */
    protected static final String USER = "tester";
    protected static final String PASSWORD = "secret";
    protected MainView mainView;
    protected App app;
    protected BandDataStore db;
    protected String projectId;
    /** The account's user, whom the service made with the account. */
    protected String userId;
    /** The account's name at the service; each test has an account of its own. */
    protected String accountName = "Test Band " + Long.toString(System.nanoTime(), 36);

    /** Background loads (AsyncTask) run on the calling thread, so a load has ended when the looper is idle. */
    @Before
    public void openMainMenu() throws Exception {
        startProgram();
        newAccount(accountName, USER, PASSWORD);
        db = app.database;
        // The project SyncService made for the new account is taken as the first id listed by
        // sortOrder. Its name is then tapped, which opens the main menu and starts a sync.
        projectId = db.listIds(BandDataStore.TableName.projects, "sortOrder", false, false).get(0);
        ScreenTools.tapText(mainView, db.getRecordField(BandDataStore.TableName.projects, projectId, "name"));
        waitForSync();
        // Read only after that sync has ended.
        userId = app.getSelectedUser();
    }

    /** A sync still running would go on in the next test of this sandbox (its threads reach App.instance): it ends here. */
    @After
    public void letSyncEnd() {
        // waitForSync gives up after 30 seconds, so a sync that never ends delays the next test
        // without blocking it.
        waitForSync();
    }

    /**
     * Starts the service stand-in (once per JVM) and the launcher activity on a Wi-Fi network (Robolectric's
     * default is a metered mobile one): a first start shows the New Account form.
     */
    protected void startProgram() throws Exception {
        SyncService.start();
        // Set before the activity is built, so even its first loads run inline.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Describes a connected, available Wi-Fi network with subtype 0.
        Shadows.shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // setup runs create, start and resume. visible attaches the window, so views get sizes and
        // count as shown, which the ScreenTools finders require.
        mainView = Robolectric.buildActivity(MainView.class).setup().visible().get();
        idle();
        // This is where app is first set. waitForSync and most helpers read it, so startProgram
        // must run before them.
        app = App.Companion.getInstance();
    }

    /** Types the account on the New Account form, scrolls to Continue, presses it and waits for the sync that follows. */
    protected void newAccount(String account, String user, String password) {
        ScreenTools.type(mainView, mainView.getString(R.string.ACCOUNT_NAME), account);
        ScreenTools.type(mainView, mainView.getString(R.string.USER_NAME), user);
        ScreenTools.type(mainView, mainView.getString(R.string.PASSWORD), password);
        // Continue may lie below the visible rows, and ScreenTools.shown finds only shown views,
        // so the form is scrolled first.
        ListTools.scrollTo(mainView, current().getView(), mainView.getString(R.string.BUTTON_CONTINUE));
        ScreenTools.tapText(mainView, mainView.getString(R.string.BUTTON_CONTINUE));
        waitForSync();
    }

    /**
     * Runs the looper until the sync with the service has ended (its replies are parsed on other threads),
     * letting the clock go on about as fast as real time, then idles.
     */
    protected void waitForSync() {
        // The deadline is 30 seconds of wall time. Reaching it ends the loop without failing, and
        // the final idle still runs.
        long end = System.currentTimeMillis() + 30000;
        do {
            // Each pass moves the looper clock 2 ms and then sleeps 5 ms, so the threads parsing
            // replies can progress. For example, 1,000 passes advance the clock 2 seconds over at
            // least 5 seconds of wall time.
            ShadowLooper.idleMainLooper(2, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (app.sync.getSyncState() != ConnectionState.idle && System.currentTimeMillis() < end);
        idle();
    }

    /** Sets the account's plan at the service ("basic", "plus" or "pro") and syncs, as the account record arrives. */
    protected void setPlan(String level) {
        try {
            // The checked IOException is wrapped so that tests need not declare it.
            SyncService.setPlan(accountName, level);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // A sync started now brings the updated account record, and waitForSync lets it end before
        // the test goes on.
        app.sync.startSync(app.getAccountId(), null);
        waitForSync();
    }

    /** Picks this colour theme (its name's string) on the Appearance settings page and saves it. */
    protected void pickColorTheme(int theme) {
        // Selecting settings must put a SettingsFragment2 on top, or the cast below throws
        // ClassCastException.
        mainMenu().select("settings");
        idle();
        ((SettingsFragment2) current()).editSection("appearance");
        idle();
        // touchText dispatches a real down and up at the label's centre instead of calling
        // performClick.
        ScreenTools.touchText(mainView, mainView.getString(theme));
        ListTools.press(mainView, R.id.save_button);
        // The light theme is expected to save "2", and any other theme "1".
        assertEquals(theme == R.string.COLOR_THEME_LIGHT ? "2" : "1", app.getSetting("colorTheme"));
    }

    /** Presses the first button of the dialog shown under this tag; false when none is shown. */
    protected boolean pressDialog(String tag) {
        // Looks the dialog up by tag in the platform fragment manager. Its positive button is
        // pressed and the looper is idled, so the click handler has run before true is returned.
        DialogFragment dialog = (DialogFragment) mainView.getFragmentManager().findFragmentByTag(tag);
        if (dialog == null) return false;
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return true;
    }

    /** Another active user of the account's project, as the sync stores it; the id is the username. */
    protected void addUser(String id, String name) {
        // Writes the fields straight into the local store, as a sync would, and nothing is sent to
        // SyncService. The id also serves as the username.
        db.writeField(BandDataStore.TableName.users, id, "username", id);
        db.writeField(BandDataStore.TableName.users, id, "name", name);
        db.writeField(BandDataStore.TableName.users, id, "projects", projectId);
        db.writeField(BandDataStore.TableName.users, id, "active", "1");
    }

    /** Puts a file of these bytes in the program's download folder, which it may read. */
    protected void downloadedFile(String name, byte[] bytes) throws IOException {
        // Read permission is granted on the shadow app first. The folder comes from the
        // fileDownloadDirectory setting and is made if missing, and an existing file of that name
        // is overwritten.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File dir = new File(app.getSetting("fileDownloadDirectory"));
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), bytes);
    }

    /** Taps the + of the page's add row so labelled, picks this file (and these users) in the editor popup it opens and saves it there. */
    protected void addWithFile(String addRow, String file, String... users) {
        ListTools.tapAddRow(mainView, current().getView(), addRow);
        // Opening the editor pauses mainView, as the system would; resumingResult below resumes it
        // and hands the editor's result to the current page.
        ALPopup editor = ScreenTools.pausingPopup(mainView);
        ScreenTools.pickFile(editor, file);
        // The users row is used only when users are given.
        if (users.length > 0) ScreenTools.pickInPopup(editor, mainView.getString(R.string.USERS), users);
        ScreenTools.tap(editor.findViewById(R.id.save_button));
        // Idling lets the save finish the editor, which resumingResult asserts.
        idle();
        ScreenTools.resumingResult(mainView, editor, current());
    }

    /** Taps the + of the page's add row so labelled and picks these names in the picker popup it opens. */
    protected void addPicked(String addRow, String... names) {
        ListTools.tapAddRow(mainView, current().getView(), addRow);
        ScreenTools.pickAndSave(mainView, current(), names);
    }

    /** An active record of this table named so, in the account's project, as the sync stores it. */
    protected String named(BandDataStore.TableName table, String name) {
        // With a null id, writeField returns the id of a new record, and the next writes reuse
        // that id.
        String id = db.writeField(table, null, "name", name);
        db.writeField(table, id, "projects", projectId);
        db.writeField(table, id, "active", "1");
        return id;
    }

    protected void idle() {
        // Runs everything due in the next 2 seconds of looper time.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** The page on top of the navigation stack. */
    protected ImportPickerFragment current() {
        // Throws when the stack is empty.
        return app.getFragmentStack().get(app.getFragmentStack().size() - 1);
    }

    protected MainMenuFragment mainMenu() {
        // The cast fails when another page is on top.
        return (MainMenuFragment) current();
    }
}
