/*
 * Tests the main menu that BandTestBase opens. The Schedule module stays closed until SyncService
 * grants the plus plan, and the Schedule row appears on an already open menu once that plan syncs.
 * A row's navigation chevron opens its page.
 */
package app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import app.base.ImportPickerFragment;
import app.screens.ChooserFragment;
import app.screens.ScheduleMenuFragment;
import app.table.ListTools;
import com.lanritor.bandhelper.R;

public class MainMenuTest extends BandTestBase {
    @Test
    public void planGatesModules() {
        ImportPickerFragment menu = current();
        // Without the plan, selecting schedule must leave the same menu object on top.
        mainMenu().select("schedule");
        idle();
        assertSame(menu, current());
        setPlan("plus");
        mainMenu().select("schedule");
        idle();
        assertTrue(String.valueOf(current()), current() instanceof ScheduleMenuFragment);
    }

    /** The open main menu shows the Schedule row once a sync brings the Plus plan. */
    @Test
    public void syncedPlanShowsOnOpenMenu() {
        assertFalse(ListTools.shows(mainView, mainView.getString(R.string.SCHEDULE)));
        setPlan("plus");
        // shown throws an AssertionError when the text is not on screen, so it serves as the
        // check.
        ScreenTools.shown(mainView, mainView.getString(R.string.SCHEDULE));
    }

    @Test
    public void chevronOpensItsRow() {
        // The chevron is looked up inside the Repertoire row found by its label, and tap clicks it
        // or its first clickable ancestor.
        View chevron = ScreenTools.row(mainView, mainView.getString(R.string.REPERTOIRE)).findViewById(R.id.icon_navigation);
        assertTrue(chevron.isShown());
        ScreenTools.tap(chevron);
        idle();
        assertTrue(String.valueOf(current()), current() instanceof ChooserFragment);
    }
}
