/*
 * Names the two purposes a link to another device can serve.
 */
package com.lanritor.bandhelper.helpers;

/**
 * What a link with another device is for: following its screen or controlling it.
 */
public enum LinkMode {
    screenSharing, remoteControl
}
