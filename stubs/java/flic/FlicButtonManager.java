/*
 * Stand-in for the Flic 2 library's manager (flic.FlicButtonManager here): it pairs Flic 2 buttons
 * by scanning and keeps the paired ones. No Bluetooth device is here: a scan finds only the
 * buttons a test has put in reach with addButton.
 */
package flic;

import android.content.Context;
import android.os.Handler;
import java.util.ArrayList;
import java.util.List;

/** Pairs Flic 2 buttons and keeps the paired ones. */
public class FlicButtonManager {

    private static FlicButtonManager instance;
    private static final List<FlicButton> buttonsInReach = new ArrayList<>();
    private final Handler handler;
    private final List<FlicButton> buttons = new ArrayList<>();

    private FlicButtonManager(Handler handler) {
        this.handler = handler;
    }

    /** The one manager; its callbacks run on handler's thread. */
    public static FlicButtonManager initAndGetInstance(Context context, Handler handler) {
        if (instance == null) instance = new FlicButtonManager(handler);
        return instance;
    }

    /** For tests: a button comes in reach, unpaired; returns it, to be pressed once paired. */
    public static FlicButton addButton(String buttonId) {
        FlicButton button = new FlicButton(buttonId);
        buttonsInReach.add(button);
        return button;
    }

    /** The paired buttons. */
    public List<FlicButton> getButtons() {
        return new ArrayList<>(buttons);
    }

    /** Unpairs button; its listeners hear onRemoved. */
    public void forgetButton(FlicButton button) {
        if (!buttons.remove(button)) return;
        button.connectionState = FlicButton.CONNECTION_STATE_DISCONNECTED;
        for (FlicButtonListener listener : new ArrayList<>(button.listeners)) listener.onRemoved(button);
    }

    /**
     * Pairs and connects the first unpaired button in reach; callback hears result 0 and the
     * button, or result 4 (no new button found) and null.
     */
    public void startScan(flic2.FlicButtonListener callback) {
        handler.post(() -> {
            for (FlicButton button : buttonsInReach) {
                // An already paired button is skipped silently here, while the library reports it
                // through onDiscoveredAlreadyPairedButton.
                if (buttons.contains(button)) continue;
                buttons.add(button);
                button.connect();
                // The stub never calls onDiscovered or onConnected before this, though the library
                // reports both steps of a scan.
                callback.onComplete(0, 0, button);
                return;
            }
            callback.onComplete(4, 0, null);
        });
    }
}
