package com.lanritor.bandhelper.helpers;

/**
 * Reordering these constants changes their ordinal values.
 */
public enum SessionType {
    unknown, screenSharing, remoteControl
}
