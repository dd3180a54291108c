/*
 * Stand-in for the Flic library's io.flic.lib.FlicButton: a Flic button known to the app. A
 * test's press (press) is broadcast to the app's FlicBroadcastReceiver, as the Flic app does.
 */
package io.flic.lib;

import android.content.Context;
import android.content.Intent;

/** A Flic button, named by its id. */
public class FlicButton {

    private final String buttonId;

    FlicButton(String buttonId) {
        this.buttonId = buttonId;
    }

    public String getButtonId() {
        return buttonId;
    }

    /** For tests: presses the button; the press reaches the app's FlicBroadcastReceiver. */
    public void press(Context context, boolean isSingleClick, boolean isDoubleClick, boolean isHold) {
        context.sendBroadcast(new Intent(FlicBroadcastReceiver.ACTION_BUTTON_EVENT)
                .setPackage(context.getPackageName())
                .putExtra("buttonId", buttonId)
                .putExtra("isSingleClick", isSingleClick)
                .putExtra("isDoubleClick", isDoubleClick)
                .putExtra("isHold", isHold));
    }
}
