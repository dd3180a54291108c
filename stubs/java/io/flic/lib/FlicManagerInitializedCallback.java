/*
 * Stand-in for the Flic library's io.flic.lib.FlicManagerInitializedCallback: hears when
 * FlicManager.getInstance has the manager ready.
 */
package io.flic.lib;

/** Receives the manager once it is ready. */
public interface FlicManagerInitializedCallback {

    void onInitialized(FlicManager manager);
}
