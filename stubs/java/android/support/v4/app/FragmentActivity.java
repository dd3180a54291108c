/*
 * Stand-in for the support library's android.support.v4.app.FragmentActivity: the framework's
 * Activity, whose own fragment manager serves as the support one.
 */
package android.support.v4.app;

import android.app.Activity;
import android.app.FragmentManager;

/** An Activity whose support fragment manager is the framework's fragment manager. */
public class FragmentActivity extends Activity {

    /**
     * Returns a framework FragmentManager, not the support library's own manager type.
     */
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
