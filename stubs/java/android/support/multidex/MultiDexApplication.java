/*
 * Stand-in for the support library's android.support.multidex.MultiDexApplication. The framework's
 * Application does the work: this runtime loads every class itself, so no dex files are installed.
 */
package android.support.multidex;

import android.app.Application;

/** The framework's Application under the support library's name. */
public class MultiDexApplication extends Application {
}
