/*
 * Stand-in for the Flic 2 library's scan callback (flic2.FlicButtonListener here): hears how a
 * scan for a new Flic 2 button, started with FlicButtonManager.startScan, goes and ends.
 */
package flic2;

import flic.FlicButton;

/** Hears one scan. */
public interface FlicButtonListener {

    /** The scan's end: result 0 with the newly paired button, otherwise an error and no button. */
    void onComplete(int result, int subCode, FlicButton button);

    void onDiscoveredAlreadyPairedButton(FlicButton button);

    void onConnected();

    void onDiscovered(String bdAddr);
}
