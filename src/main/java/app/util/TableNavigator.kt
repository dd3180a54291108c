/*
 * reload walks the rows of the adapter's list view, or of tableView when there is none, and
 * selects a row only when highlighting is on and its tag equals the selected id; a null id clears
 * every row.
 */
package app.util

import app.table.TableFragment
import com.lanritor.bandhelper.superclasses.TableListView

/** The selected row of a page's table; reload highlights that row and no other. */
class TableNavigator(private val fragment: TableFragment, private val highlightsSelection: Boolean, private val tableView: TableListView) {
    private var selectedItem: String? = null

    fun setSelectedItem(id: String?) {
        selectedItem = id
    }

    fun reload() {
        for (row in utils.getChildViews(fragment.getTableAdapter()?.listView ?: tableView)) {
            row.isSelected = highlightsSelection && selectedItem != null && row.tag == selectedItem
        }
    }
}
