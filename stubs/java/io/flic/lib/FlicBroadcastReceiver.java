/*
 * Stand-in for the Flic library's io.flic.lib.FlicBroadcastReceiver: receives the broadcast of a
 * Flic button press (action ACTION_BUTTON_EVENT, sent to this app only), asks the app for its
 * credentials when none are set, and hands the press to onButtonSingleOrDoubleClickOrHold.
 */
package io.flic.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Turns Flic button broadcasts into calls; the app's subclass is declared in the manifest. */
public abstract class FlicBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_BUTTON_EVENT = "io.flic.FLICLIB_EVENT";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!FlicManager.credentialsSet) onRequestAppCredentials(context);
        // wasQueued is always false and timeDiff always 0 in this stub, while the library takes
        // both from the broadcast.
        onButtonSingleOrDoubleClickOrHold(context, new FlicButton(intent.getStringExtra("buttonId")),
                false, 0, intent.getBooleanExtra("isSingleClick", false),
                intent.getBooleanExtra("isDoubleClick", false), intent.getBooleanExtra("isHold", false));
    }

    /** The app calls FlicManager.setAppCredentials here. */
    protected abstract void onRequestAppCredentials(Context context);

    /** A press: wasQueued and timeDiff (ms) tell of a press delivered late. */
    protected abstract void onButtonSingleOrDoubleClickOrHold(Context context, FlicButton button,
            boolean wasQueued, int timeDiff, boolean isSingleClick, boolean isDoubleClick, boolean isHold);
}
