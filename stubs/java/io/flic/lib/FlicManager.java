/*
 * Stand-in for the Flic library's io.flic.lib.FlicManager. Flic buttons reach an app through the
 * Flic app, which is not on this device: grabbing a button throws FlicAppNotInstalledException,
 * and the only known buttons are those a test adds with addButton. A known button's press
 * (FlicButton.press) reaches the app's FlicBroadcastReceiver.
 */
package io.flic.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

/** The app's one link to its Flic buttons. */
public class FlicManager {

    private static FlicManager instance;
    static boolean credentialsSet;
    private final List<FlicButton> knownButtons = new ArrayList<>();

    /** Identifies this app; the manager works once this is done. */
    public static void setAppCredentials(String appId, String appSecret, String appName) {
        // The id, secret and name are dropped in this stub and only the flag is kept, while the
        // library keeps them to identify the app.
        credentialsSet = true;
    }

    /** Hands the manager to callback on the main thread. */
    public static void getInstance(Context context, FlicManagerInitializedCallback callback) {
        FlicManager manager = manager();
        new Handler(Looper.getMainLooper()).post(() -> callback.onInitialized(manager));
    }

    /** For tests: a button the Flic app has granted this app; returns it, to be pressed. */
    public static FlicButton addButton(String buttonId) {
        FlicButton button = new FlicButton(buttonId);
        manager().knownButtons.add(button);
        return button;
    }

    private static FlicManager manager() {
        if (instance == null) instance = new FlicManager();
        return instance;
    }

    /** Whether the app's credentials are set, so the manager works. */
    public boolean isInitialized() {
        return credentialsSet;
    }

    /** The buttons granted to this app. */
    public List<FlicButton> getKnownButtons() {
        return new ArrayList<>(knownButtons);
    }

    /** Grabbing goes through the Flic app, which is not installed here. */
    public void initiateGrabButton(Activity activity) throws FlicAppNotInstalledException {
        throw new FlicAppNotInstalledException();
    }
}
