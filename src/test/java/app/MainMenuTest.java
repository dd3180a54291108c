package app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.screens.MainMenuFragment;

public class MainMenuTest extends BandTestBase {
    @Test
    public void projectOpensMainMenu() {
        assertTrue(String.valueOf(current()), current() instanceof MainMenuFragment);
    }
}
