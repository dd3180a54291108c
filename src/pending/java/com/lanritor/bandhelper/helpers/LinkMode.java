package com.lanritor.bandhelper.helpers;

/**
 * What a link with another device shares: its screen, or its actions for remote control.
 */
public enum LinkMode {
    screenSharing, remoteControl;
}
