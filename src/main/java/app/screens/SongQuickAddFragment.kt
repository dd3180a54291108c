/*
 * A filter panel with a single text field, stored under the "songs_quick_add" query, sorted by
 * name and searched live as the user types. loadData fills the field from the saved listFilters
 * record. searchWords splits the trimmed, lowercased text on spaces, and isColorFilterActive is
 * true whenever the text is not empty. Each field change first turns off random mode on the
 * results fragment when that fragment is a SongQuickAddPicker.
 */
package app.screens

import android.os.Bundle
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.superclasses.ListItem
import java.util.Locale
import app.table.SectionData
import app.table.SortFilterFragment
import app.util.TextHelper

class SongQuickAddFragment : SortFilterFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        query = "songs_quick_add"
        super.onCreate(savedInstanceState)

        sortKey = "name"

        liveSearch = true
    }

    val text: String
        get() = getEditTextValue("text")

    override fun loadData() {
        addSection(SectionData(""))

        var item = ListItem("text")
        item.type = ListItem.ItemType.textInput
        item.title = context.getString(R.string.TEXT)
        item.value =
            App.instance.database.getRecordField(BandDataStore.TableName.listFilters, query, "text")
        addCell(sectionCount, item)
    }

    override fun applySortAndRefresh() {
        // Resetting empties the text with ignoreChanges set, then hands over to the parent
        // refresh.
        ignoreChanges = true
        setTextAndNotify("text", "")
        super.applySortAndRefresh()
    }

    override fun clearUpdating(): Boolean {
        if (!isUpdating) {
            return true
        }

        return true
    }

    val searchWords: ArrayList<String>
        get() {
            // Trimming removes every character at or below a space, control characters included.
            // For example, "  Blue Moon " becomes ["blue", "moon"].
            val text = this.text.lowercase(Locale.ROOT)
            return TextHelper.split(text.trim { it <= ' ' }, " ")
        }

    override val isColorFilterActive: Boolean get() {
        return (this.text != "")
    }

    override fun onFieldChanged(sender: Any) {
        (resultsFragment as? SongQuickAddPicker)?.disableRandomMode(false)
        super.onFieldChanged(sender)
    }
}
