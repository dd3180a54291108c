/*
 * Builds a single-section list of transaction records for the selected project, ordered by the
 * filter's sort key. loadData makes two passes. The first applies the personal-only setting to
 * fill allIds and the filter criteria to fill visibleIds. The second turns each visible record
 * into a ListItem with a subtitle and a category color. completePicking reloads the table and
 * keeps the detail pane's document button linked to its row.
 */
package app.screens

import android.graphics.Color
import android.os.Bundle
import app.table.ButtonTableFragment
import app.table.SectionData
import app.util.FormatHelper
import app.util.TextHelper.Helpers as utils
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.EditAccess
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.buttons.DocumentButton
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.superclasses.ListItem
import java.util.Locale

class TransactionListFragment : ButtonTableFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set up in onCreate so loadData can read the filter state; loadData still works if the
        // filter fragment is null.
        setFilterFragment(TransactionFilterFragment())
    }

    override fun loadData() {
        addSection(SectionData(""))
        val tf = this.filterFragment as TransactionFilterFragment?

        val tableName = BandDataStore.TableName.transactions
        // With no filter fragment the sort key falls back to "date". The last argument is true
        // only when the filter's sort direction is "2".
        val ids = App.instance.database.listSortedIds(tableName, tf?.getCurrentSortKey() ?: "date", arrayListOf(App.instance.selectedProject), null, false, tf?.getCurrentSortDirection() == "2")
        allIds.clear()
        visibleIds.clear()

        for (id in ids) {
            val record = App.instance.database.getRecord(tableName, id) ?: continue

            // With financePersonalOnly on, a record is skipped unless the selected user is in its
            // comma-separated users list or is its handler. Such records reach neither allIds nor
            // visibleIds.
            if (utils.isTruthy(App.instance.getSetting("financePersonalOnly"))
                    && !utils.split(record["users"], ",").contains(App.instance.selectedUser)
                    && record["handler"] != App.instance.selectedUser) {
                continue
            }

            // allIds collects every record that passes the personal rule, before any filter
            // criteria; visibleIds holds the subset that is shown.
            allIds.add(id)

            if (tf != null) {
                // Dates are compared as strings, and both bounds keep records whose date equals
                // them. Once either bound is set, records with an empty date or a zero date are
                // dropped.
                if (tf.dateAfter != "") {
                    val date = record["date"]
                    if (date.isNullOrEmpty() || date.contains("0000-00-00") || tf.dateAfter > date) {
                        continue
                    }
                }
                if (tf.dateBefore != "") {
                    val date = record["date"]
                    if (date.isNullOrEmpty() || date.contains("0000-00-00") || date > tf.dateBefore) {
                        continue
                    }
                }
                // Every search word must appear in the lowercased text of all field values joined
                // with "|"; the words themselves are used exactly as stored.
                if (tf.searchWords.size > 0) {
                    val g = utils.join2(record.values, "|")
                    val text = g.lowercase(Locale.ROOT)
                    if (!tf.searchWords.all { text.contains(it) }) {
                        continue
                    }
                }
                // An empty type, category or user filter places no limit; the user filter matches
                // membership in the record's users list.
                if (!(tf.type == "" || record["type"] == tf.type) ||
                        !(tf.category == "" || record["category"] == tf.category) ||
                        !(tf.user == "" || utils.split(record["users"], ",").contains(tf.user))) {
                    continue
                }
            }
            visibleIds.add(id)
        }

        // Rows are editable only when the leading integer of the editAccess setting is at least
        // the ordinal of EditAccess.addedOnly.
        val canEdit = utils.parseLeadingInt(App.instance.getSetting("editAccess")) >= EditAccess.addedOnly.ordinal
        // Rows become navigation items only when editable and not in split view.
        val linkType = if (canEdit && !App.instance.mainView.isSplitView) ListItem.ItemType.navigation else ListItem.ItemType.plain

        for (id in visibleIds) {
            val record = App.instance.database.getRecord(tableName, id) ?: continue
            var amount = utils.parseLeadingDouble(record["amount"])
            // In personal mode the amount is split equally, so 90 with three users gives 30, and a
            // record with no users shows 0. A userShares entry at the selected user's position
            // replaces that figure: with users "a,b", shares "10,80" and user b, the amount is 80.
            if (utils.isTruthy(App.instance.getSetting("financePersonalOnly"))) {
                val users = utils.split(record["users"], ",")
                if (users.size > 0) {
                    amount /= users.size
                } else {
                    amount = 0.toDouble()
                }
                val userShares = record["userShares"]
                if (userShares.isNotEmpty()) {
                    val shares = utils.split(userShares, ",")
                    val i = users.indexOf(App.instance.selectedUser)
                    if (i >= 0 && shares.size > i) {
                        amount = utils.parseLeadingDouble(shares[i])
                    }
                }
            }

            val pieces = ArrayList<String>()
            if (record["date"].isNotEmpty()) {
                pieces.add(FormatHelper.formatDateFromString(record["date"], true, false))
            }
            // A category of "0" counts as no category and adds no name to the subtitle.
            if (record["category"].isNotEmpty() && record["category"] != "0") {
                pieces.add(App.instance.database.getRecordField(BandDataStore.TableName.transactionCategories, record["category"], "name"))
            }
            pieces.add(FormatHelper.formatCurrency(App.instance.numberFormat, amount, 2))
            // The default color holds unless the category has a color id whose hex value parses;
            // any parse failure keeps the default.
            var color = App.instance.selectedIndex
            val colorId = App.instance.database.getRecordField(BandDataStore.TableName.transactionCategories, record["category"], "color")
            if (colorId.isNotEmpty()) {
                try {
                    color = Color.parseColor("#" + App.instance.database.getRecordField(BandDataStore.TableName.textColors, colorId, "hex"))
                } catch (_: Exception) {
                }
            }

            val item = ListItem(id)
            item.setItemType(linkType)
            item.title = record["name"]
            item.subtitle = utils.join2(pieces, " - ")
            item.onEditListener = this::edit
            item.setEditable(canEdit)
            item.color = color
            addCell(sectionCount , item)
        }

        // The title update runs on the activity thread and is skipped if the view has already been
        // destroyed.
        App.instance.runOnActivityThread(activity, Runnable {
            if (this.view != null) {
                updateTitle()
            }
        })
    }

    override fun edit(id: String) {
        // In split view with a TransactionEditor already current, the detail editor is reused for
        // the new id instead of opening another.
        if (App.instance.mainView.isSplitView && App.instance.mainView.currentFragment is TransactionEditor) {
            reuseEditor(id, App.instance.detailViewController as TransactionEditor)
        } else {
            openEditor(id, TransactionEditor())
        }
    }

    override fun updateTitle() {
        val heading = utils.localizeHeading(context, R.string.TRANSACTIONS)
        setScreenTitle(context.getString(heading))
    }

    override fun completePicking() {
        // Nothing reloads until the filter fragment can supply its sections.
        if (filterFragment?.getSections() == null) {
            return
        }

        // remember the document shown in the detail pane so its row can be re-linked after reloading
        var selectedButton: DocumentButton? = null
        var selectedId: String? = null
        val dvc = App.instance.detailViewController as? DocumentFragment
        if (App.instance.mainView.isSplitView && dvc != null) {
            selectedButton = dvc.documentViewer.documentButton
            if (selectedButton != null) {
                selectedId = selectedButton.cellId
            }
        }

        super.completePicking()

        // The second argument is true only when there is no remembered button to restore.
        reload(true, (selectedButton == null) || (selectedId == null))

        if (selectedButton != null && selectedId != null) {
            // After the reload, the remembered button is attached again to the row with its id,
            // and the table reloads once more to show it.
            updateCell(selectedId, ListItem::documentButton, selectedButton)
            reload(false, false)
        }
    }
}
