/*
 * Lists drawing tool choices that Jackson serializes as integer ordinals.
 */
package com.lanritor.bandhelper.helpers;

import com.fasterxml.jackson.annotation.JsonFormat;

/**
 * The wire values are the ordinals, from none 0 to text 4, so reordering the constants changes the
 * serialized numbers.
 */
@JsonFormat(shape = JsonFormat.Shape.NUMBER_INT)
public enum CanvasTool {
	
	none, pen, marker, eraser, text;

}
