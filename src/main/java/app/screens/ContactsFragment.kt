/*
 * Builds the contacts table from the contacts table of the database, filtered and sorted by the
 * FilterFragment set in onCreate. loadData clears and refills allIds and visibleIds: every id with
 * a record goes into allIds, but only ids that pass each active filter go into visibleIds. It then
 * builds one row per visible contact with subtitles, a category title color, an overdue-action
 * alert and phone, message, email and address shortcuts. Selecting a row calls edit.
 * completePicking keeps a split-view document button across the reload that follows picking.
 */
package app.screens

import android.graphics.Color
import android.os.Bundle
import app.table.ButtonTableFragment
import app.table.SectionData
import app.util.FormatHelper
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.EditAccess
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.buttons.DocumentButton
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.superclasses.ListItem
import java.util.ArrayList
import java.util.Date

class ContactsFragment: ButtonTableFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // loadData casts this back to read the sort key, direction and filter values; when it is
        // null, no filtering happens and the sort defaults to name.
        setFilterFragment(FilterFragment())
    }

    override fun loadData() {
        addSection(SectionData(""))
        val fragment = this.filterFragment as FilterFragment?
        val allContacts = App.instance.database.listSortedIds(BandDataStore.TableName.contacts, fragment?.getCurrentSortKey() ?: "name", arrayListOf(App.instance.getProjectId()), null, false, fragment?.getCurrentSortDirection() == "2")
        // Both lists are cleared first so a reload does not append duplicate ids.
        this.allIds().clear()
        this.visibleIds().clear()
        allContacts.forEach { id ->
            App.instance.database.getRecord(BandDataStore.TableName.contacts, id)?.let { contactData ->
                this.allIds().add(id)
                if (fragment != null) {
                    if (fragment.getDateAfter() != "") {
                        val added = contactData.get("added")
                        // Dates are compared as strings, which orders same-format SQL dates
                        // correctly; when either bound is set, a contact with an empty or zero
                        // "added" date is always hidden.
                        if (added.isNullOrEmpty() || added!!.contains("0000-00-00") || fragment.getDateAfter() > added) {
                            return@forEach
                        }
                    }
                    if (fragment.getDateBefore() != "") {
                        val added = contactData.get("added")
                        if (added.isNullOrEmpty() || added!!.contains("0000-00-00") || added > fragment.getDateBefore()) {
                            return@forEach
                        }
                    }
                    if (fragment.getCategory() != "") {
                        // Category must match the record's category id exactly.
                        if (fragment.getCategory() != contactData.get("category")) {
                            return@forEach
                        }
                    }
                    if (fragment.searchWords().size > 0) {
                        // All field values are joined with "|" and lowercased, and every search
                        // word must occur somewhere in that text.
                        val lowercaseData = TextHelper.join2(contactData.values, "|").lowercase()
                        if (!fragment.searchWords().all { word -> lowercaseData.contains(word) }) {
                            return@forEach
                        }
                    }
                    // With the active filter on, contacts whose "active" field is not truthy are
                    // hidden.
                    if (fragment.getActive() && !TextHelper.isTruthy(contactData.get("active"))) {
                        return@forEach
                    }
                }
                this.visibleIds().add(id)
            }
        }
        // Grouping is turned on only above 50 rows: 51 visible contacts are grouped, 50 are not.
        this.setGrouped(this.visibleIds().size > 50)
        // The leading integer of the editAccess setting counts as editable when it is at or above
        // the ordinal of EditAccess.addedOnly.
        val editable = ((TextHelper.parseLeadingInt(App.instance.getSetting("editAccess")))) >= EditAccess.addedOnly.ordinal
        // Rows show as navigation only when editable and not in split view; otherwise they are
        // plain.
        val type = if (!editable || App.instance.mainView.isSplitView) ListItem.ItemType.plain else ListItem.ItemType.navigation
        // Overdue checks below compare action dates against this string.
        val now = FormatHelper.formatSqlDateTime(Date(), true) //current datetime
        visibleIds().forEach { id ->
            App.instance.database.getRecord(BandDataStore.TableName.contacts, id)?.let { contactData ->
                val subtitles = ArrayList<String?>()
                if (contactData["contactName"]!!.isNotEmpty()) {
                    subtitles.add(contactData["contactName"]!!)
                }
                if (contactData["contactTitle"]!!.isNotEmpty()) {
                    subtitles.add(contactData["contactTitle"]!!)
                }
                //get the color
                var color = App.instance.selectedIndex
                val categoryId = contactData["category"]
                val contactColor = App.instance.database.getRecordField(BandDataStore.TableName.contactCategories, categoryId, "color")
                if (contactColor.isNotEmpty()) {
                    try {
                        color = Color.parseColor("#" + App.instance.database.getRecordField(BandDataStore.TableName.textColors, contactColor, "hex"));
                    } catch (e:Exception){
                        // an invalid hex value keeps the default color
                    }
                }
                //check action alerts
                val actions = App.instance.database.filterRowsByField(BandDataStore.TableName.actions, "contact", id)
                //check for overdue actions
                var alertColor = 0
                // The alert turns red if any undone action has a real date whose day has fully
                // passed. For example, a date of day D is built into "D 23:59:59" and compared as
                // a string with now, so it is overdue only once now is later than that. The alert
                // stays 0 otherwise.
                actions.keys.forEach { actionId ->
                    val actionData = actions[actionId]
                    if (actionData != null && !TextHelper.isTruthy(actionData["done"])) {
                        //incomplete
                        val actionDate = actionData["date"]
                        if (actionDate!!.isNotEmpty() && !actionDate.contains("0000-00-00")) {
                            //has date
                            if (actionDate.substring(0, 10) + " 23:59:59" < now) {
                                alertColor = R.color.red;
                            }
                        }
                    }
                }
                val item = ListItem(id)
                item.setType(type)
                item.setTitle(contactData["name"])
                item.setSubtitle(TextHelper.join2(subtitles, ", "))
                item.setOnSelect(this::edit)
                item.setEditable(editable)
                // Phone and message shortcuts both depend on the phone field. Each shortcut gets
                // the contact id when its field is non-empty and "" otherwise.
                item.setPhoneId(if (contactData["phone"]!!.isNotEmpty()) { id } else { "" })
                item.setMessageId(if (contactData["phone"]!!.isNotEmpty()) { id } else { "" })
                item.setEmailId(if (contactData["email"]!!.isNotEmpty()) { id } else { "" })
                item.setAddressId(if (contactData["address"]!!.isEmpty()) { "" } else { id })
                item.setTitleColor(color)
                item.setAlertColor(alertColor)
                item.setFontSizeIndex(App.instance.fontSizeIndex)
                item.setActive(TextHelper.isTruthy(contactData["active"]))
                this.addCell(sectionCount, item)
            }
        }
        // The title update runs on the activity thread and is skipped if the fragment has detached
        // by then.
        App.instance.runOnActivityThread(this.requireActivity()) { -> if (this.activity != null) this.updateTitle() };
    }

    override fun edit(id: String) {
        // In split view, a ContactEditor already shown in the detail pane is reused; otherwise a
        // new editor is opened.
        if (App.instance.mainView.isSplitView && App.instance.detailViewController is ContactEditor) {
            reuseEditor(id, App.instance.detailViewController as ContactEditor)
        } else {
            this.openEditor(id, ContactEditor())
        }
    }

    override fun updateTitle() {
        this.setTitle(this.requireContext().getString(TextHelper.localizeHeading(this.requireContext(), R.string.CONTACTS)))
    }

    override fun completePicking() {
        val contact = this.filterFragment
        // Nothing is done when the filter fragment is missing or has no sections.
        if (contact?.getSections() == null) return
        var documentButton: DocumentButton? = null
        var documentId: String? = null
        val fragment = App.instance.detailViewController
        // The document button and its cell id are captured before super.completePicking and the
        // reload.
        if (App.instance.mainView.isSplitView && fragment is DocumentFragment) {
            documentButton = fragment.documentViewer.documentButton
            documentId = documentButton?.cellId
        }
        super.completePicking()
        // The second reload argument is true only when no document button was captured. Otherwise
        // the button is put back into its cell, followed by a reload with both flags false.
        reload(true, documentButton == null || documentId == null)
        if (documentButton != null && documentId != null) {
            this.updateCell(documentId, ListItem::documentButton, documentButton)
            reload(false, false)
        }
    }
}
