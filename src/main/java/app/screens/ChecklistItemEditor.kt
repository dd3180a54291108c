/*
 * Edits one checklist item as a form. loadData builds the cells from the stored record, or from
 * defaults for a new item, and any field edit sets saveNeeded. resetEditor validates the form,
 * writes every field back and keeps the parent checklist's ordered item list in step. saveAndClose
 * runs resetEditor and, in an ALPopup host, returns the item id. completePicking reloads
 * assignments and projects from the database only when nothing is unsaved, and checklist and items
 * must be set before a new or re-parented item is saved.
 */
package app.screens

import android.content.Intent
import android.os.Bundle
import app.base.InputDialogFragment
import app.table.ItemEditFragment
import app.table.SectionData
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.subclasses.ALPopup
import com.lanritor.bandhelper.superclasses.ListItem

class ChecklistItemEditor : ItemEditFragment() {
    /**
     * Id of the checklist record that owns this item; it supplies the picker title, the candidate
     * parent ids and the stored item order.
     */
    lateinit var checklist: String
    /**
     * Ordered item ids of the checklist; resetEditor inserts or moves this item within it and
     * writes it back joined with commas.
     */
    lateinit var items: ArrayList<String>
    /**
     * Index at which resetEditor places the item in items; it is recomputed on each save that
     * changes placement.
     */
    private var insertPosition = 0

    override fun onPickerHidden() {
        val v1 = App.instance.database.getRecordField(BandDataStore.TableName.checklists, checklist, "name")
        setPickerTitle(v1)
    }

    override fun loadData() {
        addSection(SectionData(""))
        var v1: String
        // New items start with the reminder off ("0") and progress "1"; existing items show their
        // stored values.
        v1 = if (newItem) {
            "0"
        } else {
            App.instance.database.getRecordField(BandDataStore.TableName.checklistItems, itemId, "sendReminder")
        }
        val v2 = if (newItem) {
            "1"
        } else {
            App.instance.database.getRecordField(BandDataStore.TableName.checklistItems, itemId, "progress")
        }
        val v3 = App.instance.database.getRecordField(BandDataStore.TableName.checklists, checklist, "items")
        var v4 = TextHelper.split(v3, ",")
        // The item is dropped from its checklist's id list so it cannot be picked as its own
        // parent; if no other items remain, the parent picker is not added at all.
        v4.remove(itemId)
        if (v4.size > 0) {
            val v5 = ListItem("parentItem")
            v5.type = ListItem.ItemType.picker
            v5.title = requireContext().getString(R.string.CHECKLIST_PARENT_ITEM)
            v5.options = App.instance.database.getTableData(BandDataStore.TableName.checklistItems)
            // Options come from the whole checklistItems table, but optionValues limits the choice
            // to the other ids of this checklist.
            v5.optionValues = TextHelper.join2(v4, ",")
            v5.value = App.instance.database.getRecordField(BandDataStore.TableName.checklistItems, itemId, "parentItem")
            v5.required = true
            addCell(sectionCount, v5)
        }
        val v5 = ListItem("name")
        v5.type = ListItem.ItemType.textInput
        v5.title = requireContext().getString(R.string.NAME)
        v5.capitalization = ListItem.Capitalization.sentences
        v5.value = App.instance.database.getRecordField(BandDataStore.TableName.checklistItems, itemId, "name")
        addCell(sectionCount, v5)
        val v6 = ListItem("progress")
        v6.type = ListItem.ItemType.segmentedButton
        v6.title = requireContext().getString(R.string.PROGRESS)
        v6.segmentOptions = App.instance.checklistItemProgressLabels
        v6.value = v2
        v6.hint = requireContext().getString(R.string.PROGRESS_NOT_STARTED)
        addCell(sectionCount, v6)
        val v7 = ListItem("assigned")
        v7.type = ListItem.ItemType.button
        v7.title = requireContext().getString(R.string.ASSIGNED)
        v7.value = formatUserNames(selectedUsers)
        v7.onClick = ::openUserPicker
        v7.required = true
        addCell(sectionCount, v7)
        val v8 = ListItem("due")
        v8.type = ListItem.ItemType.datePicker
        v8.title = requireContext().getString(R.string.DUE)
        v8.value = App.instance.database.getRecordField(BandDataStore.TableName.checklistItems, itemId, "due")
        v8.required = true
        addCell(sectionCount, v8)
        val v9 = ListItem("sendReminder")
        v9.type = ListItem.ItemType.switchInput
        v9.title = requireContext().getString(R.string.SEND_REMINDER)
        v9.value = v1
        addCell(sectionCount, v9)

        // A second section linking to the whole checklist is added only when this fragment is not
        // App's current fragment.
        if (this != App.instance.getCurrentFragment()) {
            addSection(SectionData(""))
            val v10 = ListItem("viewChecklist")
            v10.type = ListItem.ItemType.cellButton
            v10.title = requireContext().getString(R.string.VIEW_CHECKLIST)
            v10.onClick = ::viewChecklist
            v10.required = true
            addCell(sectionCount, v10)
        }
    }

    fun viewChecklist(cellId: String) {
        val v1 = ChecklistEditFragment()
        v1.checklistId = checklist

        // Swap into the main view when it keeps a back stack, otherwise push onto the host activity
        if (App.instance.mainView.isSplitMode()) {
            App.instance.mainView.setDetailController(v1)
        } else {
            App.instance.showFragment(activity, v1)
        }
    }

    override fun openUserPicker(cellId: String) {
        super.showUserPicker(cellId, false)
    }

    override fun resetEditor(): Boolean {
        // Nothing changed means nothing to save, which counts as success.
        if (!saveNeeded) {
            return true
        }

        // An empty name blocks saving with a message dialog and returns false, so saveAndClose
        // leaves the screen open.
        if (getTextInputValue("name").isEmpty()) {
            val v1 = InputDialogFragment()
            val v2 = Bundle()
            v2.putString("title", "")
            v2.putString("message", java.lang.String.format(requireContext().getString(R.string.VALIDATE_NAME), TextHelper.toLowerCaseLocale(requireContext().getString(R.string.CHECKLIST))))
            v2.putString("button1Text", requireContext().getString(R.string.BUTTON_OK))
            v1.setArguments(v2)
            v1.setTargetFragment(this, 0)
            v1.show(fragmentManager, "validateName")
            return false
        }

        // A reminder needs at least one assigned user and a real due date; an empty date, or one
        // containing 0000-00-00, counts as missing.
        if (isSwitchChecked("sendReminder") && (this.selectedUsers == "" || getDateString("due") == "" || getDateString("due").contains("0000-00-00"))) {
            val v1 = InputDialogFragment()
            val v2 = Bundle()
            v2.putString("title", "")
            v2.putString("message", requireContext().getString(R.string.VALIDATE_CHECKLIST_REMINDER))
            v2.putString("button1Text", requireContext().getString(R.string.BUTTON_OK))
            v1.setArguments(v2)
            v1.setTargetFragment(this, 0)
            v1.show(fragmentManager, "validateName")
            return false
        }

        val oldParent = App.instance.database.getRecordField(BandDataStore.TableName.checklistItems, itemId, "parentItem")
        var newParent = ""
        // The return value of this first write goes to setItemId before any other field is written
        // under itemId.
        setItemId(App.instance.database.writeField(BandDataStore.TableName.checklistItems, itemId, "name", getEditTextValue("name")))

        if (newItem) {
            App.instance.database.writeField(BandDataStore.TableName.checklistItems, itemId, "checklist", checklist)
        }

        // The parent is saved only when the picker cell exists, so newParent stays empty for a
        // checklist with no other items.
        if (getFieldView("parentItem") != null) {
            newParent = findKeyForName("parentItem")
            App.instance.database.writeField(BandDataStore.TableName.checklistItems, itemId, "parentItem", newParent)
        }

        App.instance.database.writeField(BandDataStore.TableName.checklistItems, itemId, "progress", getRadioValue("progress"))
        App.instance.database.writeField(BandDataStore.TableName.checklistItems, itemId, "assigned", selectedUsers)
        App.instance.database.writeField(BandDataStore.TableName.checklistItems, itemId, "due", getDateString("due"))
        App.instance.database.writeField(BandDataStore.TableName.checklistItems, itemId, "sendReminder", getSwitchString("sendReminder"))

        if (newItem || edited) {
            App.instance.database.writeField(BandDataStore.TableName.checklistItems, itemId, "addedUser", App.instance.selectedUser)
        }

        val v1 = itemId

        // Only new items or items whose parent changed are repositioned; other saves keep the
        // stored order.
        if (newItem || newParent != oldParent) {
            if (v1 != null) {
                // Insert after the last consecutive child of the new parent, or at the end
                insertPosition = items.size
                val v2 = newParent
                if (v2.isNotEmpty() && items.contains(v2)) {
                    // The scan starts right after the parent and stops at the first item whose
                    // parentItem differs. Example: items [A,B,C,D] with B and C under A; a new
                    // item X with parent A stops at D, so insertPosition is 3 and items becomes
                    // [A,B,C,X,D]. If every following item is a child, the position stays at the
                    // end.
                    var v3 = items.indexOf(v2) + 1
                    val v4 = items.size
                    if (v3 < v4) {
                        do {
                            val v5 = App.instance.database.getRecordField(BandDataStore.TableName.checklistItems, items[v3], "parentItem")
                            if (v5 != v2) {
                                insertPosition = v3
                                break
                            }
                            v3++
                        } while (v3 < v4)
                    }
                }
                // An existing item is removed first; if it sat before the target, the target
                // shifts left by one. Example: moving A in [A,B,C,D] under D gives position 4,
                // then 3 after removal, producing [B,C,D,A].
                val v3 = items.indexOf(itemId)
                if (v3 != -1) {
                    items.remove(itemId)
                    if (v3 < insertPosition) {
                        insertPosition--
                    }
                }
                items.add(insertPosition, v1)
                App.instance.database.writeField(BandDataStore.TableName.checklists, checklist, "items", TextHelper.join2(items, ","))
            }
        }

        // Changes are saved and synced before the base editor resets.
        App.instance.saveAndSync(true, true)
        super.resetEditor()

        return true
    }

    override fun saveAndClose() {
        if (!resetEditor()) {
            return
        }

        // Only an ALPopup host receives the result intent carrying the item id; in other hosts the
        // method returns without finishing.
        val v1 = if (activity is ALPopup) (activity as ALPopup?) else null
        val v2 = Intent()
        v2.putExtra("id", itemId)
        v1?.finishWithResult(v2)
    }

    override fun completePicking() {
        // Reloading while edits are pending would overwrite them, so nothing happens when
        // saveNeeded is set.
        if (saveNeeded) {
            return
        }

        super.completePicking()

        // After the base completes picking, assigned users and the checklist's projects are
        // re-read from the database and the table is rebuilt before the title is reset.
        selectedUsers = App.instance.database.getRecordField(BandDataStore.TableName.checklistItems, itemId, "assigned")
        selectedProjects = App.instance.database.getRecordField(BandDataStore.TableName.checklists, checklist, "projects")
        refreshTable(true)
        onPickerHidden()
    }

    override fun onFieldChanged(sender: Any) {
        // Any field change marks the form dirty, which resetEditor checks before writing.
        saveNeeded = true
        updateButtons()
        return
    }    }
