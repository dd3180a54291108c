package com.lanritor.bandhelper.helpers;

/**
 * The feature another device asks to be connected for.
 */
public enum RemoteFeature {
    screenSharing, remoteControl
}
