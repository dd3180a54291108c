/*
 * Holds a private property reference to ListItem's label, readable through ItemLabelAltRef.
 */
package app.screens

import com.lanritor.bandhelper.superclasses.ListItem

private val ItemLabelAltRef = ListItem::label
