/*
 * Holds one record's id and three edit flags, newItem, saveNeeded and edited, and updateButtons
 * turns them into the enabled state of each toolbar button. onViewCreated binds every button to an
 * open hook, so subclasses change what a button does by overriding the hook; the base hooks mostly
 * clear flags and close. Pickers run as popups: openPicker remembers the target cell and a request
 * code built from the picker's resource id, and onActivityResult sends the returned ids to
 * onProjectsPicked or onUsersPicked, which store them comma-joined and write readable names into
 * that cell. Copying into another account runs through showAccountPicker, then loadAccount, and
 * back through restoreAccount.
 */
package app.table

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import app.screens.ProjectPickerFragment
import app.screens.UserPickerFragment
import app.util.TextHelper
import app.util.utils
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.subclasses.ALActivity
import com.lanritor.bandhelper.subclasses.ALPopup

/**
 * Base of every item editor: a form for one record (itemId) with the edit toolbar (revert, save,
 * delete, copy, email, print, export), its unsaved state, and the project and user pickers.
 */
open class ItemEditFragment : FormFragment() {

    /**
     * Null after openItem with an empty id and after copyItem, while Screen.openEditor stores the
     * id as given, which is empty for a new item.
     */
    @JvmField var itemId: String? = null
    @JvmField var newItem = false
    /**
     * Set by field changes, picker results, loadAccount and copies, and it enables revert and
     * save; cleared by resetEditor, revertChanges, deleteItem and resetFlags.
     */
    @JvmField var saveNeeded = false
    /**
     * Set only by onFieldChanged and copyItem(table); picker results and loadAccount set
     * saveNeeded but leave this false.
     */
    @JvmField var edited = false
    /**
     * Comma-joined ids as onProjectsPicked stores them; the show-picker methods split them again
     * and drop empty pieces.
     */
    @JvmField var selectedProjects = ""
    @JvmField var selectedUsers = ""
    /**
     * Empty means no snapshot: getSnapshotId maps empty to null and setSnapshotId maps null to
     * empty, so isSnapshot only has to compare with "".
     */
    @JvmField var snapshotId = ""
    /**
     * The cell the open picker writes its result into; only one is held, so a second picker opened
     * before the first returns takes over the slot.
     */
    @JvmField var pickerCellId = ""
    /**
     * Either readOnly or locked disables revert, save, delete and copy in updateButtons; email,
     * print and export ignore both.
     */
    var readOnly = false
    var locked = false
    var titleEditable = true
    var isCopy = false
    var isPreviewOnly = false
    var isPopover = false
    var isEmbedded = false
    var emailEnabled = false
    var printEnabled = false
    var exportEnabled = false
    /**
     * Copy starts disabled and delete enabled; change them through setCopyEnabled and
     * setDeleteEnabled, which refresh the toolbar right away.
     */
    private var copyEnabled = false
    private var deleteEnabled = true
    /**
     * The account picked in showAccountPicker, returned by getTargetAccount; restoreAccount clears
     * it.
     */
    var pendingAccount: String? = null
    var editDialog: PickerFragment? = null
    /**
     * Set by Screen.openEditor and reuseEditor when the opening screen is an ItemListFragment, and
     * null otherwise.
     */
    var listFragment: ItemListFragment? = null
    /** Told the id of the item when the editor hands it back to the screen that opened it. */
    var listener: ValueListener? = null
    var revertButton: ImageButton? = null
    var saveButton: ImageButton? = null
    var deleteButton: ImageButton? = null
    var copyButton: ImageButton? = null
    var emailButton: ImageButton? = null
    var printButton: ImageButton? = null
    var exportButton: ImageButton? = null

    /** A screen that takes the id an editor hands back. */
    interface ValueListener {
        fun onValueChosen(value: String)
    }

    val isNew get() = newItem
    val isNewItem get() = newItem
    val isSnapshot get() = snapshotId != ""
    /**
     * Reads and writes isCopy under another name.
     */
    var newCopy: Boolean
        get() = isCopy
        set(value) { isCopy = value }

    fun getItemId() = itemId
    fun setItemId(id: String?) { itemId = id }
    fun getNewItem() = newItem
    fun setNewItem(flag: Boolean) { newItem = flag }
    fun getSaveNeeded() = saveNeeded
    fun setSaveNeeded(flag: Boolean) { saveNeeded = flag }
    fun getEdited() = edited
    fun getSelectedProjects() = selectedProjects
    fun setSelectedProjects(ids: String) { selectedProjects = ids }
    fun getSelectedUsers() = selectedUsers
    fun setSelectedUsers(ids: String) { selectedUsers = ids }
    fun getSnapshotId() = snapshotId.ifEmpty { null }
    fun setSnapshotId(id: String?) { snapshotId = id ?: "" }
    fun getPickerCellId() = pickerCellId
    fun setPickerCellId(id: String) { pickerCellId = id }
    fun isReadOnly() = readOnly
    fun isLocked() = locked
    fun getTargetAccount() = pendingAccount

    /** The account the editor came from while its item is copied into another account. */
    var savedAccount: String? = null

    /** Lets the user pick another account; the item is then loaded there as a new copy. */
    fun showAccountPicker() {
        val app = App.instance
        val ids = app.getAccountIds()
        val names = app.getAccountNames()
        // The current account is removed at the same index from both lists so that names stay
        // aligned with ids; for example ids [a, b, c] with b open become [a, c].
        val index = ids.indexOf(app.accountId)
        if (index >= 0) { ids.removeAt(index); names.removeAt(index) }
        // When the current account is the only one, no dialog is shown.
        if (ids.isEmpty()) return
        android.app.AlertDialog.Builder(activity)
            .setTitle(R.string.BUTTON_COPY_OTHER_ACCOUNT)
            .setItems(names.toTypedArray()) { _, which ->
                savedAccount = app.accountId
                pendingAccount = ids[which]
                app.switchAccount(ids[which], false, null)
                loadAccount()
            }
            .show()
    }

    /** Called once the target account is open: the item is saved there as a new record. */
    open fun loadAccount() {
        // Marking the item new keeps save enabled and copy disabled, since copy needs a stored
        // record.
        newItem = true
        saveNeeded = true
        updateButtons()
    }

    /** Switches back to the account the editor came from. */
    fun restoreAccount() {
        // Does nothing unless an account was saved; both fields are cleared before switching, so a
        // second call does nothing.
        val id = savedAccount ?: return
        savedAccount = null
        pendingAccount = null
        App.instance.switchAccount(id, true, null)
    }

    /** Hides the edit toolbar and its border. */
    fun hideToolbars() {
        // With no view, before creation or after it is destroyed, both lookups yield null and
        // nothing changes.
        view?.findViewById<View>(R.id.edit_toolbar)?.visibility = View.GONE
        view?.findViewById<View>(R.id.edit_toolbar_border)?.visibility = View.GONE
    }
    /** Shows the edit toolbar again after hideToolbars. */
    fun showToolbar() {
        view?.findViewById<View>(R.id.edit_toolbar)?.visibility = View.VISIBLE
        view?.findViewById<View>(R.id.edit_toolbar_border)?.visibility = View.VISIBLE
    }

    /** When set, unsaved edits are saved as the editor leaves the screen. */
    var autoSave = false

    override fun onPause() {
        super.onPause()
        // isRemoving limits this to the editor actually leaving, not being covered by another
        // screen; resetEditor carries out the save.
        if (autoSave && saveNeeded && isRemoving) resetEditor()
    }

    /** Narrow screens leave out the document buttons of document rows. */
    fun isCompactLayout() = utils.isNarrowScreen(activity)

    fun logError(message: String) = App.instance.logMessage("Error", message, false)
    fun reselectRecord(id: String, listClass: String) = selectRowInTable(id, listClass)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout must contain the toolbar ids looked up in onViewCreated; a missing one leaves
        // its field null and that button unbound.
        return inflater.inflate(R.layout.edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        revertButton = view.findViewById(R.id.revert_button)
        saveButton = view.findViewById(R.id.save_button)
        deleteButton = view.findViewById(R.id.delete_button)
        copyButton = view.findViewById(R.id.copy_button)
        emailButton = view.findViewById(R.id.email_button)
        printButton = view.findViewById(R.id.print_button)
        exportButton = view.findViewById(R.id.export_button)
        // Every button goes to an open method, so subclasses change behaviour by overriding that
        // method rather than rebinding listeners.
        revertButton?.setOnClickListener { revertChanges() }
        saveButton?.setOnClickListener { saveAndClose() }
        deleteButton?.setOnClickListener { onDeleteClicked() }
        copyButton?.setOnClickListener { onCopyClicked() }
        emailButton?.setOnClickListener { onEmailClicked() }
        printButton?.setOnClickListener { printItem() }
        exportButton?.setOnClickListener { onExportClicked() }
        // updateButtons calls made before this point change nothing, because the button fields are
        // still null.
        updateButtons()
    }

    /** Enables each toolbar button by the editor's state; a disabled button is faded. */
    open fun updateButtons() {
        // Example: not read-only, not locked, new item with no edits gives revert off, save on and
        // copy off.
        val editable = !readOnly && !locked
        showButton(revertButton, editable && saveNeeded)
        // Save is on for a new item even before any edit, so a new record can be stored as it
        // stands.
        showButton(saveButton, editable && (saveNeeded || newItem))
        showButton(deleteButton, editable && deleteEnabled)
        showButton(copyButton, editable && copyEnabled && !newItem)
        showButton(emailButton, emailEnabled)
        showButton(printButton, printEnabled)
        showButton(exportButton, exportEnabled)
    }

    private fun showButton(button: ImageButton?, enabled: Boolean) {
        button?.isEnabled = enabled
        // Disabled buttons stay visible at 30 percent opacity rather than being hidden.
        button?.alpha = if (enabled) 1f else 0.3f
    }

    fun setCopyEnabled(flag: Boolean) { copyEnabled = flag; updateButtons() }
    fun setDeleteEnabled(flag: Boolean) { deleteEnabled = flag; updateButtons() }

    /** Saves pending edits; returns false when a check failed and the editor must stay open. */
    open fun resetEditor(): Boolean {
        // The base version only clears the flags and always returns true; saveAndClose,
        // onCopyClicked and saveFromCellButton go on only when this returns true.
        saveNeeded = false
        edited = false
        newItem = false
        updateButtons()
        return true
    }

    /** Clears the edit flags after another record is loaded into this editor. */
    fun resetFlags() {
        // Unlike resetEditor this neither saves nor refreshes the buttons.
        saveNeeded = false
        edited = false
        newItem = false
    }

    open fun saveAndClose() {
        // The editor closes only after a save that passed its checks.
        if (resetEditor()) closeEditor()
    }

    open fun saveEdits() {
        // The result is ignored, so the editor stays open either way.
        resetEditor()
    }

    /** Drops the unsaved edits and shows the stored record again. */
    open fun revertChanges() {
        // The flags are cleared before the reload, and the buttons refreshed after it, so revert
        // and save end up faded.
        saveNeeded = false
        edited = false
        reload(true)
        updateButtons()
    }

    /** Subclasses ask before deleting a stored record; the base deletes at once. */
    open fun onDeleteClicked() {
        deleteItem()
    }

    /** Removes the editor; subclasses delete their record first. */
    open fun deleteItem() {
        // Clearing saveNeeded first means that when closeEditor removes the fragment, onPause's
        // auto-save does not write back the deleted record.
        saveNeeded = false
        closeEditor()
    }

    open fun onCopyClicked() {
        // Pending edits are saved before copying; a failed check leaves the original shown and
        // uncopied.
        if (resetEditor()) copyItem()
    }

    /** Turns the shown record into a new unsaved copy of itself. */
    open fun copyItem() {
        // A null id with newItem set makes the next save store a new record; saveNeeded keeps save
        // enabled while newItem disables copy.
        itemId = null
        newItem = true
        isCopy = true
        saveNeeded = true
        updateButtons()
    }

    open fun onEmailClicked() {}

    /** Shares the record's filled-in fields as plain text through the system's share sheet. */
    fun shareRecord(table: BandDataStore.TableName) {
        // Returns without sharing when the item has no id yet or the table holds no record for it.
        val record = App.instance.database.getTableData(table)[itemId ?: return] ?: return
        // Empty fields are skipped; for example {name: "Demo", notes: ""} gives the single line
        // "name: Demo".
        val text = record.entries.filter { it.value.isNotEmpty() }.joinToString("\n") { "${it.key}: ${it.value}" }
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        startActivity(Intent.createChooser(send, null))
    }

    open fun printItem() {}

    open fun onExportClicked() {}

    open fun updateTitle() {}

    fun closeEditor() {
        val popup = activity as? ALPopup
        // Inside a popup activity the popup finishes with a null result; otherwise one fragment is
        // popped, and requireActivity throws if the editor is detached.
        if (popup != null) popup.finishWithResult(null) else App.instance.popFragments(requireActivity() as ALActivity, 1, true)
    }

    fun formatProjectNames(ids: String): String {
        return formatNames(BandDataStore.TableName.projects, ids)
    }

    open fun formatUserNames(users: String): String {
        return formatNames(BandDataStore.TableName.users, users)
    }

    /**
     * Each comma-separated id becomes its name, or its username when the name is empty; ids with
     * neither are dropped before the names are joined with ", ".
     */
    private fun formatNames(table: BandDataStore.TableName, ids: String): String {
        val names = ArrayList<String>()
        for (key in TextHelper.split(ids, ",")) {
            val id = key ?: continue
            val name = App.instance.database.getRecordField(table, id, "name")
            names.add(if (name != "") name else App.instance.database.getRecordField(table, id, "username"))
        }
        return TextHelper.join2(names.filter { it != "" }, ", ")
    }

    open fun openProjectPicker(cellId: String) {
        // The project picker opens allowing several projects (single is false), and the user
        // picker opens allowing several users (multiple is true); the two flags have opposite
        // senses.
        showProjectPicker(cellId, false)
    }

    open fun openUserPicker(cellId: String) {
        showUserPicker(cellId, true)
    }

    /** Opens the project picker on the selected projects; single picks one project only. */
    open fun showProjectPicker(cellId: String, single: Boolean) {
        val picker = ProjectPickerFragment()
        // Removing empty pieces means an empty selection opens the picker with nothing picked.
        picker.setPickedItems(ArrayList(TextHelper.split(selectedProjects, ",").filter { it != "" }))
        picker.setMultipleSelect(!single)
        openPicker(cellId, picker, R.id.projectPicker)
    }

    /** Opens the user picker on the selected users; without multiple it picks one user only. */
    open fun showUserPicker(cellId: String, multiple: Boolean) {
        val picker = UserPickerFragment()
        picker.setPickedItems(ArrayList(TextHelper.split(selectedUsers, ",").filter { it != "" }))
        picker.setMultipleSelect(multiple)
        // The picker also receives the currently selected project ids.
        picker.setProjects(selectedProjects)
        openPicker(cellId, picker, R.id.userPicker)
    }

    private fun openPicker(cellId: String, picker: PickerFragment, requestCode: Int) {
        pickerCellId = cellId
        // onActivityResult applies the same toUnsignedShort conversion to the resource id, so the
        // two must stay in step for results to be routed.
        App.instance.openPopup(this, picker, R.id.popupSizeSmall, utils.toUnsignedShort(requestCode))
    }

    open fun onProjectsPicked(projectsPicked: ArrayList<String>) {
        // The cell shows formatted names while the field keeps the ids; picks set saveNeeded but
        // not edited.
        selectedProjects = TextHelper.join2(projectsPicked, ",")
        updateFieldValue(pickerCellId, formatProjectNames(selectedProjects))
        saveNeeded = true
        updateButtons()
    }

    open fun onUsersPicked(usersPicked: ArrayList<String>) {
        selectedUsers = TextHelper.join2(usersPicked, ",")
        updateFieldValue(pickerCellId, formatUserNames(selectedUsers))
        saveNeeded = true
        updateButtons()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only result code 1 acts; any other code, or an unknown request, goes on to the
        // superclass.
        if (requestCode == utils.toUnsignedShort(R.id.userPicker) && resultCode == 1) {
            // A missing intent or extra arrives as an empty list, which clears the selection.
            onUsersPicked(data?.getStringArrayListExtra("itemsPicked") ?: ArrayList())
        } else if (requestCode == utils.toUnsignedShort(R.id.projectPicker) && resultCode == 1) {
            onProjectsPicked(data?.getStringArrayListExtra("itemsPicked") ?: ArrayList())
        } else if (requestCode == utils.toUnsignedShort(R.id.confirmDelete) && resultCode == 1) {
            // A confirmation popup opened with the confirmDelete request code ends up here.
            deleteItem()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onFieldChanged(sender: Any) {
        // Any field change marks the record both as needing a save and as edited.
        saveNeeded = true
        edited = true
        updateButtons()
    }

    /** The Continue cell of a new item: saves it, after which the editor shows the full form. */
    open fun saveFromCellButton(cellId: String) {
        // saveNeeded is forced so the save runs even for an unchanged new item; the form reloads
        // only if the save passed its checks.
        saveNeeded = true
        if (resetEditor()) reload(true)
    }

    /** Copies the shown record of table; the copy is marked edited so its save carries the record's items. */
    open fun copyItem(table: BandDataStore.TableName) {
        copyItem()
        // Set after copyItem, which itself leaves edited untouched.
        edited = true
    }

    /** Shows this editor for the item; an empty id makes it a new item. */
    fun openItem(id: String) {
        // An empty id is stored as null, unlike Screen.openEditor, which stores it as given.
        itemId = id.ifEmpty { null }
        newItem = id == ""
        App.instance.showFragment(activity, this)
    }

    /** Reads the item into the editor each time it is shown; subclasses load their record here. */
    open fun loadItem() {}

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not just the first, so the record is read again each time the
        // editor comes back into view.
        loadItem()
    }

    /** Readies the shown record to be saved as a copy; subclasses clear what a copy must not keep. */
    open fun prepareEdit() {}
}
