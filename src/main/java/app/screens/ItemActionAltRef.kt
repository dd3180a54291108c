/*
 * Holds a private property reference to ListItem's action, readable through ItemActionAltRef.
 */
package app.screens

import com.lanritor.bandhelper.superclasses.ListItem

private val ItemActionAltRef = ListItem::action
