/*
 * Stand-in for the Flic library's io.flic.lib.FlicAppNotInstalledException: thrown when an action
 * needs the Flic app and the Flic app is not installed.
 */
package io.flic.lib;

/** The Flic app, which grabs buttons for other apps, is not installed. */
public class FlicAppNotInstalledException extends Exception {

    public FlicAppNotInstalledException() {
        super("The Flic app is not installed");
    }
}
