/*
 * Declares two distributor constants, google and amazon, with no other members.
 */
package com.lanritor.bandhelper;

public enum Distributor {
	google, amazon
}
