/*
 * Adds nothing to Switch except a nested listener interface, whose valueChanged receives the row's
 * ListItem along with the switch that changed.
 */
package app.screens

import android.content.Context
import android.widget.Switch
import com.lanritor.bandhelper.superclasses.ListItem

/**
 * The on/off switch of a form row; a row's change listener hears when the user flips it.
 */
class SwitchField(context: Context) : Switch(context) {

    /** Told when the switch of a row changes; instance is the screen that listens. */
    interface SwitchFieldValueChangeListener {
        val instance: Any
        fun valueChanged(listItem: ListItem, cellView: SwitchField)
    }
}
