/*
 * Receives Flic button events through the Flic library's broadcast receiver and supplies app
 * credentials when the library asks for them. It forwards a single click, double click or hold to
 * App.dispatchFlicInput together with the button id and timeDiff.
 */
package com.lanritor.bandhelper.helpers

import android.content.Context

import com.lanritor.bandhelper.App

import io.flic.lib.FlicBroadcastReceiver
import io.flic.lib.FlicButton
import io.flic.lib.FlicManager

class FlicReceiver : FlicBroadcastReceiver() {
    override fun onRequestAppCredentials(context: Context) {
        FlicManager.setAppCredentials(
            "YOUR_FLIC_APP_ID", "YOUR_FLIC_APP_SECRET",
            "BandHelper"
        )
    }

    override fun onButtonSingleOrDoubleClickOrHold(
        context: Context, button: FlicButton, wasQueued: Boolean,
        timeDiff: Int, isSingleClick: Boolean, isDoubleClick: Boolean,
        isHold: Boolean
    ) {
        val app = context.applicationContext as App
        val buttonId = button.buttonId
        // Only one event name is sent per callback, checked in the order Click, DoubleClick, Hold;
        // if no flag is set, nothing is dispatched.
        if (isSingleClick) {
            app.dispatchFlicInput(buttonId, "Click", timeDiff)
        } else if (isDoubleClick) {
            app.dispatchFlicInput(buttonId, "DoubleClick", timeDiff)
        } else if (isHold) {
            app.dispatchFlicInput(buttonId, "Hold", timeDiff)
        }
    }
}
