/*
 * Drives the remote-control flow on a Robolectric-hosted app. A helper registers a Flic button
 * with FlicButtonManager and walks Settings to connect it. The tests then read the trigger records
 * that pairing creates, press the button into a listener installed on the app, and open the
 * Bluetooth popup to clear its log. Every navigation step is followed by idle() so posted work
 * runs before the next screen is cast from current().
 */
package app.buttons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import app.BandTestBase;
import app.ScreenTools;
import app.screens.SettingsFragment;
import app.screens.SettingsFragment2;
import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore.TableName;
import com.lanritor.bandhelper.subclasses.ALPopup;
import flic.FlicButton;
import flic.FlicButtonManager;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ButtonsJobsTest extends BandTestBase {
    /**
     * The button must be added to FlicButtonManager and the location permission granted before
     * connectFlic2 runs; the returned button is the one the tests later press.
     */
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
        // Each trigger record's key joins the event kind and the button id, so pairing F1 must
        // yield flicInputClick-F1, flicInputDoubleClick-F1 and flicInputHold-F1.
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
            // ArrayList.add always returns true, so this listener reports every button event as
            // handled.
            public boolean onButtonEvent(String buttonId, String message) {
                return events.add(buttonId + " " + message);
            }
            public boolean onCommand(int code) {
                return false;
            }
        });
        // Only the second flag is set, which the assertion below expects to arrive as a single
        // DoubleClick for F2.
        button.press(false, true, false);
        idle();
        assertEquals("[F2 DoubleClick]", events.toString());
    }

    @Test
    public void bluetoothClearLogEmptiesTheField() {
        // The message is logged before the popup opens, so the Activity Log field starts out
        // holding it.
        app.logMessage2("Bluetooth", "Key pressed", true);
        ScreenTools.tap(mainView.findViewById(R.id.remote_control_button));
        idle();
        Intent intent = Shadows.shadowOf(mainView).getNextStartedActivityForResult().intent;
        ALPopup popup = Robolectric.buildActivity(ALPopup.class, intent).setup().visible().get();
        idle();
        EditText log = ScreenTools.find(ScreenTools.row(popup, "Activity Log"), EditText.class);
        assertTrue(log.getText().toString().contains("Key pressed"));
        ScreenTools.tapText(popup, "Clear Log");
        idle();
        ScreenTools.snap(popup, "bluetooth-log-cleared");
        assertEquals("", log.getText().toString().trim());
    }
}
