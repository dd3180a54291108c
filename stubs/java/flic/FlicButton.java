/*
 * Stand-in for the Flic 2 library's button (flic.FlicButton here). No Bluetooth device is here:
 * a test makes a button with FlicButtonManager.addButton and presses it with press; a connected
 * button hands each press to its listeners.
 */
package flic;

import android.os.SystemClock;
import java.util.ArrayList;
import java.util.List;

/** One Flic 2 button and its listeners. */
public class FlicButton {

    static final int CONNECTION_STATE_DISCONNECTED = 0;
    static final int CONNECTION_STATE_CONNECTED = 2;

    private final String buttonId;
    final List<FlicButtonListener> listeners = new ArrayList<>();
    int connectionState = CONNECTION_STATE_DISCONNECTED;
    private long eventTime;

    FlicButton(String buttonId) {
        this.buttonId = buttonId;
    }

    public String getButtonId() {
        return buttonId;
    }

    public int getConnectionState() {
        return connectionState;
    }

    /** When the last press happened (SystemClock.uptimeMillis). */
    public long getEventTime() {
        return eventTime;
    }

    public void connect() {
        connectionState = CONNECTION_STATE_CONNECTED;
        for (FlicButtonListener listener : new ArrayList<>(listeners)) listener.onConnected(this);
    }

    public void addListener(FlicButtonListener listener) {
        listeners.add(listener);
    }

    /** For tests: presses the button; while connected, the press reaches every listener. */
    public void press(boolean click, boolean doubleClick, boolean hold) {
        if (connectionState != CONNECTION_STATE_CONNECTED) return;
        eventTime = SystemClock.uptimeMillis();
        for (FlicButtonListener listener : new ArrayList<>(listeners)) {
            // Both queued flags are always false here, so a press the library would deliver late,
            // after the button was out of reach, is never imitated.
            listener.onButtonEvent(this, false, false, eventTime, click, doubleClick, hold);
        }
    }
}
