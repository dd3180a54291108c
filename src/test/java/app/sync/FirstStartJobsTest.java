/*
 * Drives the New Account form against the service, the way a first-time user would. The first test
 * adds two accounts and checks that the accounts list orders them. It then opens each account in
 * turn and checks that each opens its own project. The second test confirms over HTTP that the
 * account is already known, then submits a wrong password and expects a mismatch dialog. The third
 * test checks the size-limit row: its value must show in full, and the number picked on its wheel
 * must become the stored setting.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;

import android.app.DialogFragment;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import app.BandTestBase;
import app.ScreenTools;
import app.screens.AccountsFragment;
import app.screens.MainMenuFragment;
import app.table.ListTools;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;

/** The first start through the service: the New Account form's Continue, as a new user does it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstStartJobsTest extends BandTestBase {

    /** Only starts the program: each test goes through the New Account form itself. */
    @Override
    public void openMainMenu() throws Exception {
        startProgram();
    }

    @Test
    public void newAccountListsItsProjectThatOpensTheMainMenu() {
        newAccount(accountName, USER, PASSWORD);
        // Read right after the form finishes, so this is the id of the account just made; it is
        // compared later, when the account is opened from the list.
        String first = app.getAccountId();
        ScreenTools.snap(mainView, "first-start-accounts");
        // After Continue the accounts list shows, not the main menu.
        assertTrue(current() instanceof AccountsFragment);
        // The list's add button opens the form again for the second account.
        ListTools.press(mainView, R.id.add_button);
        newAccount(accountName + " B", USER, PASSWORD);
        String second = app.getAccountId();
        ScreenTools.snap(mainView, "first-start-two-accounts");
        assertTrue(String.valueOf(current()), current() instanceof AccountsFragment);
        // Two ids prove that the second form made a new account rather than replacing the first.
        assertEquals(2, app.getAccountIds().size());
        assertTrue(ListTools.above(mainView, accountName, accountName + " B"));
        ScreenTools.tapText(mainView, accountName);
        // Opening an account syncs, so the screen is only checked once the sync wait returns.
        waitForSync();
        ScreenTools.snap(mainView, "first-start-main-menu");
        assertTrue(String.valueOf(current()), current() instanceof MainMenuFragment);
        // The username typed in the form is kept as the username setting.
        assertEquals(USER, app.getSetting("username"));
        assertEquals(first, app.getAccountId());
        // Back from the main menu must return to the accounts list, and idle lets that navigation
        // finish before the second name is tapped.
        mainView.onBackPressed();
        idle();
        ScreenTools.tapText(mainView, accountName + " B");
        waitForSync();
        assertTrue(String.valueOf(current()), current() instanceof MainMenuFragment);
        assertEquals(second, app.getAccountId());
        // After the switch, the selected project carries the second account's name, so each
        // account opened its own project.
        assertEquals(accountName + " B", app.database.getRecordField(BandDataStore.TableName.projects, app.getSelectedProject(), "name"));
    }

    @Test
    public void wrongPasswordOnAKnownAccountIsRefused() throws Exception {
        // Asks the service, as another device would, whether this account name is known, using the
        // same user's Basic credentials.
        HttpURLConnection otherDevice = (HttpURLConnection) new URL("https://www.service.example/api/lookup.php?accountname="
                + URLEncoder.encode(accountName, "UTF-8")).openConnection();
        // Basic credentials are user:password in Base64; getBytes uses the platform charset.
        otherDevice.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes()));
        try (InputStream in = otherDevice.getInputStream()) {
            // The reply must end with the account name followed by ",1".
            assertTrue(new String(in.readAllBytes()).endsWith(accountName + ",1"));
        }

        // The same known account name with a wrong password, so the form must refuse it.
        newAccount(accountName, USER, "wrong");
        DialogFragment dialog = (DialogFragment) mainView.getFragmentManager().findFragmentByTag("setupAccount");
        assertEquals(mainView.getString(R.string.ERROR_SYNC_PASSWORD_MISMATCH), dialog.getArguments().getString("message"));
        assertTrue(dialog.getDialog().isShowing());
        // The dialog stays shown with the mismatch message, and the account id is still the empty
        // string.
        assertEquals("", app.getAccountId());
    }

    /** The form's "...smaller than" row shows its value whole, and the size picked there on its wheel is the new account's limit. */
    @Test
    public void sizeLimitShowsWholeAndIsKept() {
        // The label is three dots followed by the lowercased SMALLER_THAN string, matched as shown
        // text.
        String label = "..." + mainView.getString(R.string.SMALLER_THAN).toLowerCase();
        ListTools.scrollTo(mainView, current().getView(), label);
        ScreenTools.snap(mainView, "first-start-size-limit");
        TextView value = ScreenTools.row(mainView, label).findViewById(R.id.cellFieldViewTag);
        // Before any pick, the row shows 0.
        assertEquals("0", value.getText().toString());
        ScreenTools.assertWhole(value);
        ListTools.pickOnWheel(mainView, label, "2.4");
        ScreenTools.snap(mainView, "first-start-size-limit-picked");
        // The value view is fetched again instead of reusing the earlier one, so the check reads
        // the view the row holds after the dialog closes.
        value = ScreenTools.row(mainView, label).findViewById(R.id.cellFieldViewTag);
        assertEquals("2.4", value.getText().toString());
        ScreenTools.assertWhole(value);
        newAccount(accountName, USER, PASSWORD);
        // The wheel showed 2.4, but the setting is kept as text with six decimals.
        assertEquals("2.400000", app.getSetting("autoDownloadSizeLimit"));
    }
}
