/*
 * Totals the transactions table per user into five currency strings for a UserValues row, lists
 * each active fund of the selected project with its running balance, and lists the project's
 * active users. calculateSummary caches each user's unformatted balance in balances. saveBalance,
 * reached through distribute, reads that cache to seed a new TransactionEditor, so a user's
 * summary must be computed before the distribute tap or the editor gets 0.0. Every method reads
 * App.instance for the database, the selected project and user, the settings and the number
 * format.
 */
package app.screens

import app.util.FormatHelper
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.helpers.BandDataStore

class BalanceCalculator {

    /**
     * Last balance computed by calculateSummary, keyed by user id; each call overwrites its user's
     * entry and nothing clears the map.
     */
    private val balances: HashMap<String, Double> = HashMap()

    fun calculateSummary(user: String): UserValues {
        // type1 to type5 add the full amount of each transaction of that type whose handler is the
        // given user.
        var type1 = 0.0
        var type2 = 0.0
        var type3 = 0.0
        var type4 = 0.0
        var type5 = 0.0
        // The usr totals add the user's owed share of transactions that list the user, except
        // usrType3All, which adds the full amount; usrFund and usrFundSpent count only type 1 and
        // type 2 entries that name a fund.
        var usrType1 = 0.0
        var usrType2 = 0.0
        var usrType3All = 0.0
        var usrType4 = 0.0
        var usrType5 = 0.0
        var usrFund = 0.0
        var usrFundSpent = 0.0

        val data = App.instance.database.getTableData(BandDataStore.TableName.transactions)
        for (id in data.keys) {

            // transaction data
            val record = App.instance.database.getRecord(BandDataStore.TableName.transactions, id) ?: continue
            val type = TextHelper.parseLeadingInt(record["type"] as String)
            val amount = TextHelper.parseLeadingDouble(record["amount"] as String)
            val handler = record["handler"] as String
            val fund = record["fund"] as String
            // Users are comma separated; their count splits the amount evenly unless userShares
            // gives an explicit split.
            val users = TextHelper.split(record["users"] as String, ",")
            var amountOwed: Double

            // skip if no users
            if (users.isEmpty()) continue

            // parse data
            val count = users.size
            val paidByUser = handler == user
            // A fund of empty or "0" counts as no fund.
            val hasFund = fund != "" && fund != "0"
            val isUser = users.contains(user)
            val defaultAmountOwed = amount / count.toDouble()

            // determine amount owed
            if (isUser) {
                val shares = record["userShares"] as String
                if (shares != "") {
                    val splits = TextHelper.split(shares, ",")
                    val index = users.indexOf(user)
                    // userShares runs parallel to users, so the user's position picks their share.
                    // Example: amount 90 for users a,b,c gives 30 each by default; shares
                    // "10,50,30" give b 50; shares "10" give b 30, because index 1 is past the end
                    // of the list.
                    amountOwed = if (index >= 0 && index < splits.size) TextHelper.parseLeadingDouble(splits[index]) else defaultAmountOwed
                } else {
                    amountOwed = defaultAmountOwed
                }
            } else {
                amountOwed = defaultAmountOwed
            }

            // skip if limited to personal and not relevant to selected user
            if (TextHelper.isTruthy(App.instance.getSetting("financePersonalOnly"))) {
                if (!users.contains(App.instance.selectedUser) && handler != App.instance.selectedUser) {
                    continue
                }
            }

            // skip if not in current project
            val projects = TextHelper.split(record["projects"] as String, ",")
            if (!projects.contains(App.instance.selectedProject)) {
                continue
            }

            // count if applies to currently selected project and user
            if (type == 1 && paidByUser) {
                type1 += amount
            }
            if (type == 2 && paidByUser) {
                type2 += amount
            }
            if (type == 3 && paidByUser) {
                type3 += amount
            }
            if (type == 4 && paidByUser) {
                type4 += amount
            }
            if (type == 5 && paidByUser) {
                type5 += amount
            }
            if (type == 1 && isUser) {
                usrType1 += amountOwed
            }
            if (type == 2 && isUser) {
                usrType2 += amountOwed
            }
            if (type == 3 && isUser) {
                usrType3All += amount
            }
            if (type == 1 && hasFund && isUser) {
                usrFund += amountOwed
            }
            if (type == 4 && isUser) {
                usrType4 += amountOwed
            }
            if (type == 2 && hasFund && isUser) {
                usrFundSpent += amountOwed
            }
            if (type == 5 && isUser) {
                usrType5 += amountOwed
            }
        }

        // Worked example: one type 1 transaction of 90, handled by the user and split among three
        // users including them, gives usrType1 30, type1 90, handling 90 and status 0, so balance
        // is 30 - 0 - 90 - 0 = -60.
        val handling = usrType3All + type1 + type5 - type3 - type2 - type4
        val status = usrFund + usrType4 - (usrFundSpent + usrType5)
        val balance = usrType1 - usrType2 - handling - status
        // Cached before formatting so saveBalance can use the raw number.
        balances[user] = balance

        val output = UserValues(user)
        // The setting's leading integer picks the negative-number style passed to every
        // formatCurrency call.
        val negative = TextHelper.parseLeadingInt(App.instance.getSetting("negativeFormat"))
        // The five totals fill UserValues' name, role, username, status and label slots, in that
        // order.
        output.setName(FormatHelper.formatCurrency(App.instance.numberFormat, usrType1, negative))
        output.setRole(FormatHelper.formatCurrency(App.instance.numberFormat, usrType2, negative))
        output.setUsername(FormatHelper.formatCurrency(App.instance.numberFormat, handling, negative))
        output.setStatus(FormatHelper.formatCurrency(App.instance.numberFormat, status, negative))
        output.setLabel(FormatHelper.formatCurrency(App.instance.numberFormat, balance, negative))
        return output
    }

    /** The distribute row's tap; its cell id is "distribute_" followed by the user id. */
    fun distribute(cellId: String) {
        // Strips the prefix to get the user id; a cell id without the prefix passes through
        // unchanged.
        saveBalance(cellId.removePrefix("distribute_"))
    }

    fun saveBalance(user: String) {
        // Falls back to 0.0 when calculateSummary has not yet run for this user.
        val value = balances[user] ?: 0.0
        val newEditor = TransactionEditor()
        newEditor.newItem = true
        newEditor.setPendingUserId(user)
        newEditor.setPendingAmount(value)
        // In split mode the editor opens in the detail column; otherwise it is pushed.
        if (App.instance.mainView.isSplitMode()) {
            App.instance.mainView.setDetailController(newEditor)
        } else {
            App.instance.showFragment(App.instance.mainView, newEditor)
        }
    }

    fun getFundBalances(): ArrayList<FundEntry> {
        val fundIds = ArrayList<String>()
        val fundBalances = HashMap<String, Double>()

        // build funds ids list and initialize balances
        val sortedIds = App.instance.database.listSortedIds(BandDataStore.TableName.funds, "date", arrayListOf(App.instance.selectedProject), null, false, true)
        for (id in sortedIds) {
            val rec = App.instance.database.getRecord(BandDataStore.TableName.funds, id) ?: continue
            if (!TextHelper.isTruthy(rec["active"] as String)) {
                continue
            }
            fundIds.add(id)
            fundBalances[id] = TextHelper.parseLeadingDouble(rec["startingBalance"] as String)
        }

        // assess impact of transactions on fund balances
        val data = App.instance.database.getTableData(BandDataStore.TableName.transactions)
        for (id in data.keys) {

            // transaction data
            val record = App.instance.database.getRecord(BandDataStore.TableName.transactions, id) ?: continue
            val type = TextHelper.parseLeadingInt(record["type"] as String)
            val amount = TextHelper.parseLeadingDouble(record["amount"] as String)
            val fund = record["fund"] as String

            // skip if not relevant to selected project
            if (!fundIds.contains(fund)) continue

            // adjust fund balance; other types leave it unchanged
            val currentBalance = fundBalances[fund] ?: 0.0
            // Types 1 and 4 add to the fund and types 2 and 5 subtract. Starting from 100, a type
            // 1 of 20 and then a type 2 of 50 leave 70.
            when {
                type == 1 -> fundBalances[fund] = currentBalance + amount
                type == 2 -> fundBalances[fund] = currentBalance - amount
                type == 4 -> fundBalances[fund] = currentBalance + amount
                type == 5 -> fundBalances[fund] = currentBalance - amount
                else -> fundBalances[fund] = currentBalance
            }
        }

        // write balances to output
        val negative = TextHelper.parseLeadingInt(App.instance.getSetting("negativeFormat"))
        val output = ArrayList<FundEntry>()
        for (id in fundIds) {
            val entry = FundEntry(id)
            // The name is read from the funds table again here rather than from the record loaded
            // earlier.
            entry.setName(App.instance.database.getRecordField(BandDataStore.TableName.funds, id, "name") as String)
            val balance = fundBalances[id] ?: 0.0
            entry.setBalance(FormatHelper.formatCurrency(App.instance.numberFormat, balance, negative))
            output.add(entry)
        }
        return output
    }

    fun getActiveUsers(): ArrayList<UserInfo> {
        val output = ArrayList<UserInfo>()
        // Users of the selected project come back in sortOrder, and the output keeps that order.
        val userIds = App.instance.database.listSortedIds(BandDataStore.TableName.users, "sortOrder", arrayListOf(App.instance.selectedProject), null, false, false)
        for (user in userIds) {
            val rec = App.instance.database.getRecord(BandDataStore.TableName.users, user) ?: continue
            var name = rec["name"] as String

            // skip if finances personal only and this is not the selected user
            if (TextHelper.isTruthy(App.instance.getSetting("financePersonalOnly")) && user != App.instance.selectedUser) {
                continue
            }

            // add to list if active
            if (TextHelper.isTruthy(rec["active"] as String)) {
                // A blank name falls back to the username for the label.
                if (name == "") name = rec["username"] as String
                val userInfo = UserInfo(user)
                userInfo.setLabel(name)
                output.add(userInfo)
            }
        }
        return output
    }

}
