package app.buttons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Shadows;

import app.BandTestBase;
import app.screens.SettingsFragment;
import app.screens.SettingsFragment2;
import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.helpers.BandDataStore.TableName;
import flic.FlicButton;
import flic.FlicButtonManager;

public class ButtonsJobsTest extends BandTestBase {
    private FlicButton pairFlic2Button(String id) {
        FlicButton button = FlicButtonManager.addButton(id);
        Shadows.shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        mainMenu().select("settings");
        idle();
        ((SettingsFragment2) current()).editSection("remoteControl");
        idle();
        ((SettingsFragment) current()).connectFlic2("connectFlic2Button");
        idle();
        return button;
    }

    @Test
    public void pairedFlicButtonOffersItsTriggers() {
        pairFlic2Button("F1");
        List<String> keys = new ArrayList<>();
        for (String id : db.getTableData(TableName.remoteControlTriggers).keySet()) {
            keys.add(db.getRecordField(TableName.remoteControlTriggers, id, "key"));
        }
        assertTrue(keys.toString(), keys.contains("flicInputClick-F1"));
        assertTrue(keys.contains("flicInputDoubleClick-F1"));
        assertTrue(keys.contains("flicInputHold-F1"));
    }

    @Test
    public void flicPressReachesThePageListener() {
        FlicButton button = pairFlic2Button("F2");
        List<String> events = new ArrayList<>();
        app.setActionListener(new App.ActionListener() {
            public void onMidiMessage(ArrayList<Integer> values, String port) {}
            public boolean onButtonEvent(String buttonId, String message) {
                return events.add(buttonId + " " + message);
            }
            public boolean onCommand(int code) {
                return false;
            }
        });
        button.press(false, true, false);
        idle();
        assertEquals("[F2 DoubleClick]", events.toString());
    }
}
