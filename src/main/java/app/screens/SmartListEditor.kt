/*
 * Edits one smartLists record. It builds a table of name, sort, switch, filter, logic and
 * project/user cells from the stored fields, then validates the form and writes it back, and it
 * can also delete or copy the record. The ordered filters list backs the filter cells.
 * completePicking loads that list from the record, openFilterEditor and applyFilter change it
 * through a popup whose result returns via onActivityResult, and resetEditor joins it into the
 * stored field. In split view, refreshPopup places a SmartListFragment beside the table in
 * contentView and reloads it after filter, sort or logic changes. saveNeeded decides whether
 * saving validates anything, whether deletion asks first, and whether completePicking reloads from
 * the record.
 */
package app.screens

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import app.base.InputDialogFragment
import app.table.ItemEditFragment
import app.table.SectionData
import app.table.TableIndex
import app.util.LayoutUtils
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore.TableName
import com.lanritor.bandhelper.superclasses.ListItem

/**
 * Form editor for one smartLists record. Its cells are identified by string ids such as "name" or
 * "filter_2", which both the save path and the tap handlers look up.
 */
class SmartListEditor: ItemEditFragment() {

    /**
     * Right-hand container of the split layout. onViewCreated finds it, and refreshPopup sizes it
     * and adds the pane into it the first time it builds that pane.
     */
    private var contentView: RelativeLayout? = null
    /**
     * Side pane created at most once by refreshPopup. While it is null, the next split-view
     * refresh builds it; after that, refreshes only reload it.
     */
    private var popup: SmartListFragment? = null
    /**
     * Filter strings in display order. Entry i backs the cell "filter_i", and on save the whole
     * list is joined with commas into the record's filters field.
     */
    private var filters: ArrayList<String> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the base editor offer copying; copyItem below supplies the table to copy from.
        setCopyEnabled(true)
    }

    //OVERRIDE MAIN VIEW FUNCTIONS
    // method was overridden
    override fun onPickerHidden() {
        val pickerTitle: String

        // A new item has no stored name yet, so a fixed title is used instead of a database read.
        if (newItem) {
            pickerTitle = context.getString(R.string.NEW_SMART_LIST)
        } else {
            pickerTitle = App.instance.database.getRecordField(TableName.smartLists, itemId, "name")
        }

        this.setPickerTitle(pickerTitle)
    }

    // TABLE METHODS
    // method was overridden
    override fun onCellMoved(cellId: String, sourceSection: Int, sourceRow: Int, destinationSection: Int, destinationRow: Int) {
        // Mirrors the table move in the filters list, so the saved order matches the cell order.
        // For example, moving row 0 to row 2 in [a,b,c] gives [b,c,a].
        val filter = filters[sourceRow]
        filters.removeAt(sourceRow)
        filters.add(destinationRow, filter)

        this.moveCell("filters", sourceRow, destinationRow)

        reloadTable(false)
        // Marks the form dirty after the move so updateButtons reflects the unsaved change.
        this.saveNeeded = true
        this.updateButtons()
    }

    // method was overridden
    override fun removeRow(indexPath: TableIndex) {
        // The row inside the filters section doubles as the index into filters. Only the filter
        // cells are created with deletable set, so no other section reaches this.
        val filterIndex = indexPath.row
        filters.removeAt(filterIndex)
        super.removeRow(indexPath)
        this.saveNeeded = true
        this.updateButtons()

        // Refreshes the side pane so it no longer reflects the removed filter.
        refreshPopup()
    }

    // method was overridden
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Use the split layout only on screens that can show the smart list pane beside the editor
        if (!App.instance.mainView.isSplitView && !App.instance.mainView.isLargeScreen()) {
            return super.onCreateView(inflater, container, savedInstanceState)
        }

        // This layout must provide R.id.content_view, which onViewCreated and refreshPopup rely
        // on.
        return inflater.inflate(R.layout.smart_list_edit, container, false)
    }

    // method was overridden
    override fun onCellAdded(cellId: String, section: Int, label: String) {
        // Only the add_filter cell sets addsRow, so its id reaches openFilterEditor and maps to
        // index -1, a new filter.
        openFilterEditor(cellId)
    }

    // BUILDING/REBUILDING FUNCTIONS
    // method was overridden
    override fun loadData() {
        // Sections are added in this order: general, filters, logic/sort, then projects/users.
        // Each addCell passes getSectionCount(), the number of sections added so far, as the
        // target.
        addSection(SectionData(""))

        var item: ListItem = ListItem("name")
        item.type = ListItem.ItemType.textInput
        item.label = context.getString(R.string.NAME)
        item.capitalization = ListItem.Capitalization.words
        item.value = App.instance.database.getRecordField(TableName.smartLists, itemId, "name")
        addCell(this.getSectionCount(), item)

        item = ListItem("sortOrder")
        item.type = ListItem.ItemType.numberInput
        item.label = context.getString(R.string.SORT_ORDER)
        item.value = App.instance.database.getRecordField(TableName.smartLists, itemId, "sortOrder")
        addCell(this.getSectionCount(), item)

        item = ListItem("favorite")
        item.type = ListItem.ItemType.switchInput
        item.label = context.getString(R.string.FAVORITE)
        item.value = App.instance.database.getRecordField(TableName.smartLists, itemId, "favorite")
        addCell(this.getSectionCount(), item)

        item = ListItem("titleShortcut")
        item.type = ListItem.ItemType.switchInput
        item.label = context.getString(R.string.TITLE_SHORTCUT)
        item.value = App.instance.database.getRecordField(TableName.smartLists, itemId, "titleShortcut")
        addCell(this.getSectionCount(), item)

        item = ListItem("active")
        item.type = ListItem.ItemType.switchInput
        item.label = context.getString(R.string.ACTIVE)
        // New lists start with active set to "1"; existing ones read their stored value.
        item.value = if (newItem) "1" else App.instance.database.getRecordField(TableName.smartLists, itemId, "active")
        addCell(this.getSectionCount(), item)

        var section = SectionData("filters")
        section.title = context.getString(TextHelper.helpers.localizeHeading(activity, R.string.FILTERS))
        addSection(section)

        // Cell ids use the list index (filter_0, filter_1, ...) so that openFilterEditor can parse
        // the index back out. An empty filters list adds no rows, because 0..-1 is an empty range.
        for (i in 0..(filters.size - 1)) {
            val filterLabel = App.instance.formatFilterLabel(filters[i])

            item = ListItem("filter_$i")
            item.type = ListItem.ItemType.plain
            item.label = filterLabel
            item.onTap = this::openFilterEditor
            item.tappable = true
            item.deletable = true
            item.showsChevron = true
            addCell(this.getSectionCount(), item)
        }

        // The add row follows the filter rows, and applyFilter inserts new filter cells into this
        // same section.
        item = ListItem("add_filter")
        item.type = ListItem.ItemType.plain
        item.label = context.getString(R.string.ADD_FILTER)
        item.addsRow = true
        addCell(this.getSectionCount(), item)

        section = SectionData("")
        addSection(section)

        item = ListItem("logic")
        item.type = ListItem.ItemType.segmentedButton
        item.label = context.getString(R.string.FILTER_LOGIC)
        item.choices = App.instance.filterLogicLabels
        item.value = App.instance.database.getRecordField(TableName.smartLists, itemId, "logic")
        item.defaultValue = "1"
        addCell(this.getSectionCount(), item)

        // Drop fields 19 and 22 from the sort choices
        var sortFields = App.instance.buildSmartListFields(getSelectedProjects())
        sortFields.remove("19")
        sortFields.remove("22")

        item = ListItem("sortField")
        item.type = ListItem.ItemType.picker
        item.label = context.getString(R.string.SORT_BY)
        item.pickerChoices = sortFields
        // New lists preselect "1". resetEditor stores findKeyForName("sortField") and rejects the
        // save when that is empty.
        item.value = if (newItem) "1" else App.instance.database.getRecordField(TableName.smartLists, itemId, "sortField")
        item.tappable = true
        addCell(this.getSectionCount(), item)

        item = ListItem("sortDirection")
        item.type = ListItem.ItemType.segmentedButton
        item.label = context.getString(R.string.SORT_DIRECTION)
        item.choices = App.instance.sortDirectionLabels
        item.value = App.instance.database.getRecordField(TableName.smartLists, itemId, "sortDirection")
        item.defaultValue = "1"
        addCell(this.getSectionCount(), item)

        section = SectionData("")
        addSection(section)

        item = ListItem("projects")
        item.type = ListItem.ItemType.button
        item.label = context.getString(R.string.PROJECTS)
        item.value = this.formatProjectNames(getSelectedProjects())
        item.onTap = this::openProjectPicker
        item.tappable = true
        addCell(this.getSectionCount(), item)

        item = ListItem("users")
        item.type = ListItem.ItemType.button
        item.label = context.getString(R.string.USERS)
        // formatUserNames below shows ALL when every active user of the chosen projects is
        // selected.
        item.value = this.formatUserNames(getSelectedUsers())
        item.onTap = this::openUserPicker
        item.tappable = true
        addCell(this.getSectionCount(), item)
    }

    // method was overridden
    override fun revertChanges() {
        super.revertChanges()

        // After the base restores the form, the pane is refreshed to match the reverted values.
        refreshPopup()
    }

    // ITEM ACCESS FUNCTIONS
    // method was overridden
    override fun copyItem() {
        copyItem(TableName.smartLists)
    }

    // method was overridden
    override fun resetEditor(): Boolean {
        // Returns true to let the editor finish and false to keep it open behind a dialog. When
        // nothing is unsaved, there is nothing to validate or write.
        if (!saveNeeded) return true

        // Checks run in the order name, logic, sortField, sortDirection, projects. The first
        // failure shows a single OK dialog targeted at this fragment and stops the save.
        if (getEditTextValue("name").isEmpty()) {
            val inputDialogFragment = InputDialogFragment()

            var args = Bundle()
            args.putString("title", "")
            args.putString("message", String.format(context.getString(R.string.VALIDATE_NAME), TextHelper.helpers.toLowerCaseLocale(context.getString(R.string.SMART_LIST))))
            args.putString("button1Text", context.getString(R.string.BUTTON_OK))
            inputDialogFragment.arguments = args

            inputDialogFragment.setTargetFragment(this, 0)
            inputDialogFragment.show(fragmentManager, "validateName")
            return false
        }

        if (getRadioValue("logic").isEmpty()) {
            val inputDialogFragment = InputDialogFragment()

            var args = Bundle()
            args.putString("title", "")
            args.putString("message", String.format(context.getString(R.string.VALIDATE_LOGIC), TextHelper.helpers.toLowerCaseLocale(context.getString(R.string.SMART_LIST))))
            args.putString("button1Text", context.getString(R.string.BUTTON_OK))
            inputDialogFragment.arguments = args

            inputDialogFragment.setTargetFragment(this, 0)
            inputDialogFragment.show(fragmentManager, "validateLogic")
            return false
        }

        if (findKeyForName("sortField").isEmpty()) {
            val inputDialogFragment = InputDialogFragment()

            var args = Bundle()
            args.putString("title", "")
            args.putString("message", String.format(context.getString(R.string.VALIDATE_SORT_FIELD), TextHelper.helpers.toLowerCaseLocale(context.getString(R.string.SMART_LIST))))
            args.putString("button1Text", context.getString(R.string.BUTTON_OK))
            inputDialogFragment.arguments = args

            inputDialogFragment.setTargetFragment(this, 0)
            inputDialogFragment.show(fragmentManager, "validateSortField")
            return false
        }

        if (getRadioValue("sortDirection").isEmpty()) {
            val inputDialogFragment = InputDialogFragment()

            var args = Bundle()
            args.putString("title", "")
            args.putString("message", String.format(context.getString(R.string.VALIDATE_SORT_DIRECTION), TextHelper.helpers.toLowerCaseLocale(context.getString(R.string.SMART_LIST))))
            args.putString("button1Text", context.getString(R.string.BUTTON_OK))
            inputDialogFragment.arguments = args

            inputDialogFragment.setTargetFragment(this, 0)
            inputDialogFragment.show(fragmentManager, "validateSortDirection")
            return false
        }

        if (getSelectedProjects().isEmpty()) {
            val inputDialogFragment = InputDialogFragment()

            var args = Bundle()
            args.putString("title", "")
            args.putString("message", String.format(context.getString(R.string.VALIDATE_PROJECTS), TextHelper.helpers.toLowerCaseLocale(context.getString(R.string.SMART_LIST))))
            args.putString("button1Text", context.getString(R.string.BUTTON_OK))
            inputDialogFragment.arguments = args

            inputDialogFragment.setTargetFragment(this, 0)
            inputDialogFragment.show(fragmentManager, "validateProjects")
            return false
        }

        if (edited || pendingAccount != null) {
            itemId = ""
        }

        val name = getEditTextValue("name")

        // Check for duplicate names
        if (name != (if (newItem) "" else App.instance.database.getRecordField(TableName.smartLists, itemId, "name"))) {
            // findIdExcluding skips the current itemId so the record cannot match itself. A
            // non-empty result means another list already uses this name.
            val duplicateId = App.instance.database.findIdExcluding(TableName.smartLists, "name", name, true, itemId)

            if (duplicateId != "") {
                val inputDialogFragment = InputDialogFragment()

                var args = Bundle()
                args.putString("title", "")
                args.putString("message", String.format(context.getString(R.string.VALIDATE_NAME_DUPLICATE), TextHelper.helpers.toLowerCaseLocale(context.getString(R.string.SMART_LIST)), name))
                args.putString("button1Text", context.getString(R.string.BUTTON_OK))
                inputDialogFragment.arguments = args

                inputDialogFragment.setTargetFragment(this, 0)
                inputDialogFragment.show(fragmentManager, "duplicateName")

                // A pending account is restored even though this save is rejected.
                if (pendingAccount != null) {
                    restoreAccount()
                }

                return false
            }
        }

        // The id returned by the first write is kept and used for every later write, so all fields
        // land on the same record.
        itemId = App.instance.database.writeField(TableName.smartLists, itemId, "name", getEditTextValue("name"))
        App.instance.database.writeField(TableName.smartLists, itemId, "sortOrder", getNumericValue("sortOrder"))
        App.instance.database.writeField(TableName.smartLists, itemId, "favorite", getSwitchString("favorite"))
        App.instance.database.writeField(TableName.smartLists, itemId, "titleShortcut", getSwitchString("titleShortcut"))
        App.instance.database.writeField(TableName.smartLists, itemId, "active", getSwitchString("active"))
        // For example, filters [a,b] are stored as "a,b", and completePicking splits them back
        // into a list.
        App.instance.database.writeField(TableName.smartLists, itemId, "filters", TextHelper.helpers.join2(filters, ","))
        App.instance.database.writeField(TableName.smartLists, itemId, "logic", getRadioValue("logic"))
        App.instance.database.writeField(TableName.smartLists, itemId, "sortField", findKeyForName("sortField"))
        App.instance.database.writeField(TableName.smartLists, itemId, "sortDirection", getRadioValue("sortDirection"))
        App.instance.database.writeField(TableName.smartLists, itemId, "projects", getSelectedProjects())

        var users = ""

        // Save users as blank if we have a list of all users
        if (TextHelper.helpers.split(getSelectedUsers(), ",").size < App.instance.findActiveUsers(getSelectedProjects()).size) {
            users = getSelectedUsers()
        }

        App.instance.database.writeField(TableName.smartLists, itemId, "users", users)

        if (newItem || edited) {
            // addedUser is written only for new or edited items, and it takes the app's current
            // user.
            App.instance.database.writeField(TableName.smartLists, itemId, "addedUser", App.instance.selectedUser)
        }

        // With a pending account, the previously saved account file is deleted and the pending
        // save is resumed instead of calling saveAndSync.
        if (pendingAccount != null) {
            // Remove saved account if we had one
            if (savedAccount != null) {
                App.instance.database.deleteFile(savedAccount as String)
            }

            // Restore the pending account save
            restoreAccount()
        } else {
            // Save and sync
            App.instance.saveAndSync(true, true)
        }

        // The base reset runs last, after every field has been written.
        super.resetEditor()
        return true
    }

    // method was overridden
    override fun deleteItem() {
        // New or edited items go only through the base deletion. Stored records are first removed
        // from the database and synced, then two fragments are popped.
        if (newItem || edited) {
            super.deleteItem()
        } else {
            // Delete from database & sync
            App.instance.database.removeRecord(TableName.smartLists, itemId)

            App.instance.saveAndSync(true, true)

            super.deleteItem()

            App.instance.popFragments(activity, 2, true)
        }
    }

    override fun onDeleteClicked() {
        // New or edited items with no unsaved changes are discarded without asking. Every other
        // case goes through the confirmation dialog, whose request code is the unsigned-short form
        // of R.id.confirmDelete.
        if (newItem || edited) {
            if (!saveNeeded) {
                super.deleteItem()
                return
            }
        }

        val inputDialogFragment = InputDialogFragment()

        val args = Bundle()
        args.putString("title", context.getString(R.string.DELETE_SMART_LIST))
        args.putString("message", context.getString(R.string.CONFIRM_DELETE_SMART_LIST))
        args.putString("button1Text", context.getString(R.string.BUTTON_DELETE))
        args.putString("button2Text", context.getString(R.string.BUTTON_CANCEL))
        inputDialogFragment.arguments = args

        inputDialogFragment.setTargetFragment(this, LayoutUtils.toUnsignedShort(R.id.confirmDelete))
        inputDialogFragment.show(fragmentManager, "confirmDelete")
    }

    // FORMATTING FUNCTIONS
    // method was overridden
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Find content view to use as container for the smart list pane in the split view
        contentView = view.findViewById(R.id.content_view)
    }

    // method was overridden
    override fun formatUserNames(users: String): String {
        // For example, 3 selected users with 3 active users in the chosen projects shows ALL,
        // while 2 of 3 falls through to the base formatting.
        val selectedUsers = TextHelper.helpers.split(users, ",")
        val projectUsers = App.instance.findActiveUsers(getSelectedProjects())

        if (selectedUsers.size >= projectUsers.size) {
            return context.getString(R.string.ALL)
        }

        return super.formatUserNames(users)
    }

    // method was overridden
    override fun onPickerDismissed(dialog: android.support.v4.app.Fragment) {
        super.onPickerDismissed(dialog)

        // Hide the accessory view
        App.instance.mainView.setAccessoryVisible(false)
    }

    // method was overridden
    override fun completePicking() {
        // Unsaved edits are kept, because reloading from the record would overwrite them.
        if (saveNeeded) return

        super.completePicking()

        // Load the saved projects and users
        setSelectedProjects(App.instance.database.getRecordField(TableName.smartLists, itemId, "projects"))
        setSelectedUsers(App.instance.database.getRecordField(TableName.smartLists, itemId, "users"))

        // New items take the app's current project and user instead of the blank record values.
        if (newItem) {
            setSelectedProjects(App.instance.selectedProject)
            setSelectedUsers(App.instance.selectedUser)
        }

        // Blank users means all active users of the selected projects, which matches how
        // resetEditor stores that case.
        if (getSelectedUsers() == "") {
            setSelectedUsers(TextHelper.helpers.join2(App.instance.findActiveUsers(getSelectedProjects()), ","))
        }

        val filtersString = App.instance.database.getRecordField(TableName.smartLists, itemId, "filters")
        // The stored comma-joined string becomes the working list; for example, "a,b" becomes
        // [a,b].
        filters = TextHelper.helpers.split(filtersString, ",")

        setLoading(true)
        setEditable(true)

        // The filters, projects and users must be set before this reload, since loadData reads
        // them.
        reloadTable(true)

        // Sets the picker title from the freshly loaded record.
        onPickerHidden()

        refreshPopup()
    }

    override fun onFieldChanged(sender: Any) {
        this.saveNeeded = true
        this.updateButtons()

        var fieldId = ""

        // Callers pass either a field id string or the changed View, whose field id is then looked
        // up.
        if (sender is String) {
            fieldId = sender
        } else if (sender is View) {
            fieldId = findFieldId(sender)
        }

        // Only these fields trigger a pane refresh; the name and switch fields just mark the form
        // dirty.
        when (fieldId) {
            "sortField", "sortDirection", "logic" -> refreshPopup()
        }
    }

    // method was overridden
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Show the accessory view
        App.instance.mainView.setAccessoryVisible(true)
    }

    // method was overridden
    override fun onUsersPicked(usersPicked: ArrayList<String>) {
        super.onUsersPicked(usersPicked)

        // Default to all active users of the selected projects when none are selected
        if (getSelectedUsers() == "") {
            setSelectedUsers(TextHelper.helpers.join2(App.instance.findActiveUsers(getSelectedProjects()), ","))
            // The cell text is updated here because the selection changed after the base had
            // already handled the pick.
            updateFieldValue("users", formatUserNames(getSelectedUsers()))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        // The request code matches the one openFilterEditor passes to openPopup. A resultCode of 1
        // with a filterString extra carries the edited filter; a missing extra drops the result.
        if (requestCode == LayoutUtils.toUnsignedShort(R.id.filterEdit) && resultCode == 1) {
            val filterString = resultData?.getStringExtra("filterString") ?: return
            // -1 marks a new filter, the same value openFilterEditor uses for the add row.
            val filterIndex = resultData.getIntExtra("filterIndex", -1)

            applyFilter(filterIndex, filterString)
        } else {
            super.onActivityResult(requestCode, resultCode, resultData)
        }
    }

    fun applyFilter(filterIndex: Int, filterString: String) {
        var filterIndex = filterIndex

        // An empty string or the literal "||" is not stored. Even so, the table still reloads and
        // the form is marked dirty below.
        if (filterString != "" && filterString != "||") {
            val section: Int = indexOfSection("filters")
            val isNew = filterIndex == -1

            // A new filter takes the next index; with 2 filters, for example, its cell becomes
            // filter_2, matching the ids that loadData builds.
            if (isNew) filterIndex = filters.size

            val cellId = "filter_$filterIndex"
            val filterLabel = App.instance.formatFilterLabel(filterString)
            var item: ListItem

            if (isNew) {
                item = ListItem(cellId)
                item.type = ListItem.ItemType.plain
                item.label = filterLabel
                item.onTap = this::openFilterEditor
                item.tappable = true
                item.deletable = true
                item.showsChevron = true
                addCell(section + 1, item)

                filters.add(filterString)
            } else {
                // An existing filter keeps its cell id; only its label and its list entry change.
                updateCell(cellId, ListItem::label, filterLabel)

                filters[filterIndex] = filterString
            }
        }

        reloadTable(false)
        this.saveNeeded = true
        this.updateButtons()

        refreshPopup()
    }

    /**
     * Returns the live list rather than a copy, so changes made by the caller reach this editor.
     */
    fun getFilters(): ArrayList<String> {
        return filters
    }

    fun refreshPopup() {
        // Outside split view there is no side pane to build or reload.
        if (!App.instance.mainView.isSplitView) return

        // Before the view exists there is nothing to size, so the call is dropped.
        val view = this.view ?: return
        val viewWidth = view.width
        val edit = getTableView() as RelativeLayout

        val smartListPopup = this.popup

        if (smartListPopup == null) {
            val popup = SmartListFragment()

            popup.setSmartListId(itemId)
            popup.smartListEdit = this
            popup.setSecondTable(true)

            // For example, a view 1200px wide at density 2 gets a 640px table on the left and a
            // 560px content view starting at x 640.
            val panelIndent = LayoutUtils.dpToPx(context, 320)

            LayoutUtils.setRelativeBounds(edit, 0, 0, panelIndent, -1)
            LayoutUtils.setRelativeBounds(contentView, panelIndent, 0, viewWidth - panelIndent, -1)

            LayoutUtils.addRightBar(context, edit, App.instance.pitchTextColumn, 1)

            val transaction = activity.supportFragmentManager.beginTransaction()
            // The pane goes into R.id.content_view, the same container resized just above.
            transaction.add(R.id.content_view, popup, null)
            transaction.commit()

            this.popup = popup
        } else {
            // Later refreshes reuse the existing pane and reload its table and its title.
            smartListPopup.reloadTable(true)
            smartListPopup.onPickerHidden()
        }
    }

    /* UI ACTIONS */
    fun openFilterEditor(cellId: String) {
        // For example, "filter_3" parses to 3 and edits filters[3], while "add_filter" gives -1
        // and an empty filter string.
        val filterIndex = if (cellId != "add_filter") TextHelper.helpers.parseLeadingInt(cellId.replace("filter_", "", false)) else -1

        val filterEditor = FilterEditorFragment()

        filterEditor.setFilterIndex(filterIndex)
        filterEditor.setFilterString(if (filterIndex == -1) "" else filters[filterIndex])
        filterEditor.setSelectedSetLists(getSelectedProjects())

        // onActivityResult checks this request code to send the popup's result to applyFilter.
        App.instance.openPopup(this, filterEditor, R.id.popupSizeSmall, LayoutUtils.toUnsignedShort(R.id.filterEdit))
    }
}
