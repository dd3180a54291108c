package app;

import java.util.concurrent.TimeUnit;

import android.app.AlertDialog;
import android.app.DialogFragment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.base.ImportPickerFragment;
import app.screens.AccountsFragment;
import app.screens.MainMenuFragment;
import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.superclasses.MainView;

/**
 * Starts the program from its launcher activity, sets up an account as the sign-in reply does
 * (SyncManager.handleSetupResult), gives it one project and its user, and opens the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BandTestBase {
    protected MainView mainView;
    protected App app;
    protected BandDataStore db;
    protected String projectId = "p1";

    /** Background loads (AsyncTask) run on the calling thread, so a load has ended when the looper is idle. */
    @Before
    public void openMainMenu() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mainView = Robolectric.buildActivity(MainView.class).setup().visible().get();
        idle();
        app = App.Companion.getInstance();
        app.sync.handleSetupResult("acc1,Test Band,0");
        idle();
        db = app.database;
        app.putSetting("username", "tester");
        app.commitEdits();
        db.writeField(BandDataStore.TableName.projects, projectId, "name", "Test Band");
        db.writeField(BandDataStore.TableName.projects, projectId, "active", "1");
        db.writeField(BandDataStore.TableName.users, "u1", "username", "tester");
        db.writeField(BandDataStore.TableName.users, "u1", "projects", projectId);
        db.writeField(BandDataStore.TableName.users, "u1", "active", "1");
        db.saveDatabase("acc1");
        app.switchAccount("acc1", false, null);
        idle();
        AccountsFragment accounts = new AccountsFragment();
        app.showFragment(mainView, accounts, true);
        idle();
        accounts.select(projectId);
        idle();
    }

    /** Marks the account's plan as the sync reply's account record does ("plus" or "pro"). */
    protected void setPlan(String level) {
        db.writeField(BandDataStore.TableName.account, app.getAccountId(), level, "1");
    }

    /** Presses the first button of the dialog shown under this tag; false when none is shown. */
    protected boolean pressDialog(String tag) {
        DialogFragment dialog = (DialogFragment) mainView.getFragmentManager().findFragmentByTag(tag);
        if (dialog == null) return false;
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return true;
    }

    protected void idle() {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** The page on top of the navigation stack. */
    protected ImportPickerFragment current() {
        return app.getFragmentStack().get(app.getFragmentStack().size() - 1);
    }

    protected MainMenuFragment mainMenu() {
        return (MainMenuFragment) current();
    }
}
