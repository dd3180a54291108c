package app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.base.ImportPickerFragment;
import app.screens.ScheduleMenuFragment;
import app.table.ListTools;
import com.lanritor.bandhelper.R;

public class MainMenuTest extends BandTestBase {
    @Test
    public void planGatesModules() {
        ImportPickerFragment menu = current();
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
        ScreenTools.shown(mainView, mainView.getString(R.string.SCHEDULE));
    }
}
