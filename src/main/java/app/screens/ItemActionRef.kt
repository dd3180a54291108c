/*
 * Holds a private property reference to ListItem's action, readable through ItemActionRef.
 */
package app.screens

import com.lanritor.bandhelper.superclasses.ListItem

private val ItemActionRef = ListItem::action
