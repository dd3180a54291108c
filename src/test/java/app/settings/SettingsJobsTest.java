package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.BandTestBase;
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

    @Test
    public void probeUpgrade() {
        mainMenu().select("upgrade");
        idle();
        System.out.println("PROBE " + current());
    }
}
