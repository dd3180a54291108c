/*
 * Builds the contact picker list: it gathers the contact ids of the comma-separated `projects`,
 * sorts them through the database and filters them by active state, the filter sheet's category
 * and its search words. It then turns each remaining id into a selectable row. `loadData` fills
 * `activeItems` first and `filteredItems` second, and only `filteredItems` become cells. Picking
 * state comes from the shared `pickedItems`, `restoredItems` and `allItems` sets. Adding a contact
 * opens a `ContactEditor` popup that refers back to this picker.
 */
package app.screens

import android.graphics.Color
import android.os.Bundle
import app.base.InputDialogFragment
import app.table.PickerFragment
import app.table.SectionData
import app.util.utils
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.superclasses.ListItem
import java.util.Locale

/**
 * Picker listing the contacts of the projects it is given, narrowed by the filter sheet's category and
 * search words.
 */
class ContactPickerFragment : PickerFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        filterFragment = FilterFragment()
    }

    override fun loadData() {
        this.addSection(SectionData(""))

        val filters: FilterFragment? = filterFragment as FilterFragment?

        val allIds = TextHelper.split(projects, ",")

        // Without a filter sheet the list is sorted by "name" ascending; a direction of "2" on the
        // sheet sorts descending.
        val contacts = App.instance.database.listSortedIds(BandDataStore.TableName.contacts, filters?.currentSortKey ?: "name", allIds, null, false, (if (filters != null) filters.currentSortDirection == "2" else false))

        // Both lists are rebuilt from scratch on every load.
        activeItems.clear()
        filteredItems.clear()

        for (id in contacts) {
            val contact = App.instance.database.getRecord(BandDataStore.TableName.contacts, id) ?: continue
            // Ids already present in `allItems` are left out of the picker.
            if (allItems.contains(id)) continue

            val isPicked = pickedItems.contains(id)
            // Inactive contacts stay listed only when they are already picked.
            if (!TextHelper.isTruthy(contact.get("active")) && !isPicked) continue

            // `activeItems` is filled before the category and search checks, so it counts contacts
            // the filters hide.
            activeItems.add(id)

            if (filters != null) {
                if (filters.getCategory() != "" && contact.get("category") != filters.getCategory()) continue
                if (filters.searchWords().size > 0) {
                    // Every search word must occur somewhere in the lowercased, "|"-joined field
                    // values; for example "ann" and "drum" both match in "anna|drummer".
                    val combinedValues = TextHelper.join2(contact.values, "|")
                    val text = combinedValues.lowercase(Locale.ROOT)
                    var badValue = false
                    for (word in filters.searchWords()) {
                        if (!text.contains(word)) {
                            badValue = true
                            break
                        }
                    }
                    if (badValue) continue
                }
            }

            filteredItems.add(id)
        }

        // The empty-list dialog appears only when no contact is active or picked, not when the
        // filters alone hide every contact.
        if (activeItems.size == 0) this.showEmptyListDialog()

        // Sections are grouped only above 50 rows: 51 filtered contacts are grouped, 50 are not.
        this.setGrouped(filteredItems.size > 50)

        for (id in filteredItems) {
            val contact = App.instance.database.getRecord(BandDataStore.TableName.contacts, id) ?: continue
            val isPicked = pickedItems.contains(id)
            // Restored ids are shown but cannot be toggled.
            val isSelectable = !restoredItems.contains(id)

            val names = ArrayList<String>()
            // The subtitle joins whichever of name and title are non-empty, such as "Jo Smith,
            // Manager".
            if (contact.get("contactName").isNotEmpty()) names.add(contact.get("contactName"))
            if (contact.get("contactTitle").isNotEmpty()) names.add(contact.get("contactTitle"))

            var color = App.instance.selectedIndex
            // The category's colour id resolves to a hex value in `textColors`; a value
            // `Color.parseColor` rejects leaves the starting colour.
            val colorId = App.instance.database.getRecordField(BandDataStore.TableName.contactCategories, contact.get("category"), "color")
            if (colorId.isNotEmpty()) {
                try {
                    color = Color.parseColor("#${App.instance.database.getRecordField(BandDataStore.TableName.textColors, colorId, "hex")}")
                } catch (e: Exception) {
                }
            }

            val item = ListItem(id).apply {
                type = ListItem.ItemType.selection
                title = contact.get("name")
                subtitle = TextHelper.join2(names, ", ")
                onSelect = this@ContactPickerFragment::togglePick
                selected = isPicked
                enabled = true
                this.color = color
                selectable = isSelectable
            }

            addCell(sectionCount, item)
        }
    }

    override fun onAddPressed() {
        // The editor is flagged as new and gets this picker as its `editDialog`.
        val editor = ContactEditor()
        editor.editDialog = this
        editor.newItem = true
        App.instance.openPopup(this, editor, R.id.popupSizeSmall, utils.toUnsignedShort(R.id.contactEdit))
    }

    override fun updateTitle() {
        setTitleWithCount(this.context.getString(R.string.ADD_CONTACTS))
    }

    override fun completePicking() {
        // Picking finishes only once the filter fragment reports sections.
        if (filterFragment?.getSections() == null) return

        super.completePicking()
    }

    override fun showEmptyListDialog() {
        val emptyListDialog = InputDialogFragment()
        val args = Bundle()
        args.putString("title", "")
        args.putString("message", this.context.getString(R.string.ERROR_CONTACT_EMPTY_LIST))
        args.putString("button1Text", this.context.getString(R.string.BUTTON_OK))
        emptyListDialog.setArguments(args)
        // The dialog targets this fragment with request code 0.
        emptyListDialog.setTargetFragment(this, 0)
        emptyListDialog.show(parentFragmentManager, "emptyList")
    }
}
