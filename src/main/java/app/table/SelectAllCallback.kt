/*
 * Handles text selection action modes for an ALEditText, letting the mode open with its given menu
 * unchanged. When an enabled callback sees a click on an item titled as "select all" in one of
 * several languages, it closes the mode and selects the whole text. All other clicks return false.
 */
package app.table

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import com.lanritor.bandhelper.subclasses.ALEditText

class SelectAllCallback internal constructor(private val enabled: Boolean, private val editText: ALEditText?) : ActionMode.Callback {
    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        return true
    }

    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        // Titles are compared as exact strings, so a label not in this list is not treated as
        // select all.
        val selectAllNames = listOf("Select all", "Seleccionar todo", "Markér alt", "Vybrat Vše", "Alles auswählen", "Tout sélectionner", "Seleziona tutto", "Alles selecteren", "Merk alt", "Selecionar tudo", "Markera allt", "Valitse kaikki")
        if (item != null && selectAllNames.contains(item.title.toString()) && enabled) {
            // The mode is finished first, then the full text is selected.
            mode?.finish()
            // The edit text is asserted non-null only on this path, so a null one throws only when
            // a matching item is clicked.
            editText!!.selectAll()
            return true
        }
        return false
    }

    override fun onDestroyActionMode(mode: ActionMode?) {}
}
