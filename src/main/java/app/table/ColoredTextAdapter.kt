/*
 * Supplies list rows as simple_list_item_1 text views, each recolored with the app-wide selected
 * value before being returned.
 */
package app.table

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.lanritor.bandhelper.App

import java.util.ArrayList

/**
 * The context is forced non-null here, so a null context throws when the adapter is built.
 */
class ColoredTextAdapter internal constructor(list: ArrayList<String?>?, context: Context?) : ArrayAdapter<String?>(context!!, android.R.layout.simple_list_item_1, list as MutableList<String?>?) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent) as TextView
        // The value stored in App.instance.selectedIndex is used directly as the text color
        // integer.
        view.setTextColor(App.instance.selectedIndex)
        return view
    }
}
