package app;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.base.ImportPickerFragment;
import app.screens.ScheduleMenuFragment;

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
}
