/*
 * Three availability states, with ordinals notAvailable 0, available 1 and requesting 2.
 */
package com.lanritor.bandhelper.helpers;

public enum AvailabilityState {

    notAvailable, available, requesting;

}
