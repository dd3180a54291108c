/*
 * Holds a private property reference to ListItem's label, readable through ItemLabelRef.
 */
package app.screens

import com.lanritor.bandhelper.superclasses.ListItem

private val ItemLabelRef = ListItem::label
