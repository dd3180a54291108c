/*
 * Stand-in for the Flic 2 library's button listener (flic.FlicButtonListener here): hears a Flic 2
 * button's presses and its connection, error and removal events.
 */
package flic;

/** Hears one Flic 2 button. */
public interface FlicButtonListener {

    /** A press; queued tells of a press delivered late, timestamp is when it happened (ms). */
    void onButtonEvent(FlicButton button, boolean queued, boolean wasQueued, long timestamp, boolean click,
            boolean doubleClick, boolean hold);

    void onConnected(FlicButton button);

    void onDisconnected(FlicButton button);

    void onError(FlicButton button, int errorCode, int subError);

    void onRemoved(FlicButton button);
}
