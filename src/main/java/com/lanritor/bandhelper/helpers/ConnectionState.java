package com.lanritor.bandhelper.helpers;

public enum ConnectionState {
	
	/**
	 * Reordering these constants changes their ordinal values.
	 */
	idle, uploading, downloading;

}
