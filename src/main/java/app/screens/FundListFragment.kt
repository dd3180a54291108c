/*
 * Lists the selected project's funds, each with a computed balance, and opens a fund editor when
 * one is tapped. loadData collects the fund ids sorted by name and seeds each balance from the
 * fund's startingBalance. It then walks every transaction to add or subtract its amount, and adds
 * one list item per fund. The balances map is filled by loadData and read later by edit, which
 * passes the value from the last load, or 0 for an id with no entry. completePicking and refresh
 * both end by calling reload.
 */
package app.screens

import app.table.Screen
import app.table.SectionData
import app.util.FormatHelper
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.EditAccess
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.superclasses.ListItem

class FundListFragment : Screen()
{

    /// [Properties] ///

    private val balances: HashMap<String, Double> = HashMap()


    /// [Methods] ///

    override fun loadData()
    {
        this.addSection(SectionData(""))

        //
        val context = App.instance
        val dataStore = context.database

        //Build list
        val sectionIds = dataStore.listSortedIds(BandDataStore.TableName.funds, "name", arrayListOf(context.selectedProject), null, false, false)
        this.matchedIds.clear()
        this.filteredIds.clear()
        // All three collections are cleared so that ids and balances from an earlier load do not
        // carry over.
        this.balances.clear()

        //Filter list
        for (id in sectionIds)
        {
            //Check match
            val value = dataStore.getRecord(BandDataStore.TableName.funds, id) ?: continue
            this.matchedIds.add(id)
            this.filteredIds.add(id)
            // A fund whose record cannot be read is skipped here, so it gets no balance and no
            // list item.
            this.balances[id] = TextHelper.parseLeadingDouble(value["startingBalance"])
        }

        //Grouping
        this.setGrouped(this.filteredIds.size > 50)

        //Calculate balances
        val transactions = dataStore.getTableData(BandDataStore.TableName.transactions)
        for (id in transactions.keys)
        {
            //Get value
            val value = dataStore.getRecord(BandDataStore.TableName.transactions, id) ?: continue

            //Parse type and amount
            val type = TextHelper.parseLeadingInt(value["type"])
            val amount = TextHelper.parseLeadingDouble(value["amount"])

            //Get fund
            val fund = value["fund"]
            // Transactions with no fund, or with a fund not in filteredIds, do not change any
            // balance.
            if (fund == null || !this.filteredIds.contains(fund)) continue

            //Add to balance
            var balance = this.balances[fund] ?: 0.0
            // Types 1 and 4 add the amount and types 2 and 5 subtract it; any other type leaves
            // the balance as it was. For example, a starting balance of 100 with a type 1
            // transaction of 20 and a type 5 transaction of 5 ends at 115.
            when (type)
            {
                1 -> balance += amount
                2 -> balance -= amount
                4 -> balance += amount
                5 -> balance -= amount
            }
            this.balances[fund] = balance
        }

        //Check edit permissions
        val editAccess = TextHelper.parseLeadingInt(context.getSetting("editAccess"))
        // Funds are editable only when the editAccess setting equals the ordinal of
        // EditAccess.all; any other value makes every item plain and not editable.
        val editable = !(editAccess != EditAccess.all.ordinal)

        //Add funds to adapter
        for (id in this.filteredIds)
        {
            //Get value
            val value = dataStore.getRecord(BandDataStore.TableName.funds, id) ?: continue

            //Subtitle
            val subtitleList = ArrayList<String>()
            val balance = this.balances[id] ?: 0.0
            // The negativeFormat setting is passed to the currency formatter, which decides how a
            // negative balance is shown.
            subtitleList.add(FormatHelper.formatCurrency(context.numberFormat, balance, TextHelper.parseLeadingInt(context.getSetting("negativeFormat"))))

            //Add list item
            val item = ListItem(id)
            // An item shows as navigation only when it is editable and the main view is not in
            // split mode.
            item.itemType = if (editable && !context.mainView.isSplitMode()) ListItem.ItemType.navigation else ListItem.ItemType.plain
            item.title = value["name"]
            item.subtitle = TextHelper.join2(subtitleList, " - ")
            item.setOnClick(this::edit)
            item.isEditable = editable
            item.setIsActive(TextHelper.isTruthy(value["active"]))
            this.addCell(this.sectionCount, item)
        }

        //Update the view from the main thread
        context.runOnActivityThread(this.requireActivity()) { if (this.host != null) this.updateTitle() }
    }

    override fun edit(id: String)
    {
        //Get screen
        val context = App.instance
        // In split mode with a fund editor already showing, that editor is reused instead of
        // opening a new one. In both branches the balance is passed as a Float, or 0 when the id
        // has no entry.
        if (context.mainView.isSplitMode() && context.mainView.currentFragment is FundEditorFragment)
        {
            val editor = context.detailViewController as FundEditorFragment
            this.reuseEditor(id, editor)
            editor.setBalance(if (this.balances.containsKey(id)) this.balances[id]!!.toFloat() else 0f)
        }
        else
        {
            val editor = FundEditorFragment()
            this.openEditor(id, editor)
            editor.setBalance(if (this.balances.containsKey(id)) this.balances[id]!!.toFloat() else 0f)
        }
    }

    override fun updateTitle()
    {
        this.setTitle(this.context.getString(TextHelper.localizeHeading(this.context, R.string.FUNDS)))
    }

    override fun completePicking()
    {
        super.completePicking()
        this.reload(true, false)
    }

    override fun refresh()
    {
        super.refresh()
        this.reload(true, false)
    }

}
