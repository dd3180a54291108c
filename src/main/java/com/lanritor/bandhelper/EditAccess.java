/*
 * Four edit access levels, with ordinals running from empty (0) to all (3).
 */
package com.lanritor.bandhelper;

public enum EditAccess {
    empty, none, addedOnly, all
}
