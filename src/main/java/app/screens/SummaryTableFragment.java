/*
 * Shows the balance summary as a sectioned list. Each active user gets a section with five number
 * rows and, when allowed, a distribute row; a funds section with one row per fund follows. All
 * figures come from one BalanceCalculator, which also receives the distribute taps through
 * SummaryDistributeFunction. loadItem reloads the table, onStart hides the toolbars, and onResume
 * sets the title and toolbar only while no save is pending.
 */
package app.screens;

import app.table.ItemEditFragment;
import app.table.SectionData;
import app.table.TableFragment;
import app.util.TextHelper;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.EditAccess;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.superclasses.ListItem;

public final class SummaryTableFragment extends ItemEditFragment {
    /**
     * Shared by the rows built in loadData and by every distribute callback, so a distribute acts
     * on the same calculator the figures came from.
     */
    private final BalanceCalculator summaryData = new BalanceCalculator();

    @Override
    public void loadData() {
        // summary data for each active user
        for (UserInfo userInfo : summaryData.getActiveUsers()) {
            // Section and cell ids are prefixed by kind and suffixed with the user id, which keeps
            // them distinct across users, for example user_7 and income_7.
            String userId = userInfo.getId();
            String userLabel = userInfo.getLabel();
            // section for user
            SectionData section = new SectionData("user_" + userId);
            section.setTitle(userLabel);
            this.addSection(section);

            // summary data
            final UserValues userSummary = summaryData.calculateSummary(userId);

            // Each value row uses the same UserValues getter as the matching column of the
            // distribution grid: getName under INCOME, getRole under EXPENSES, getUsername under
            // RECEIVED, getStatus under SAVED, and getLabel under OWED.
            ListItem incomeCell = new ListItem("income_" + userId);
            incomeCell.setType(ListItem.ItemType.numberDisplay);
            String incomeLabel = this.getContext().getString(R.string.INCOME);
            incomeCell.setLabel(incomeLabel);
            incomeCell.setValue(userSummary.getName());
            // Rows are added at getSectionCount, read after this user's section was added, so they
            // join that user's section.
            this.addCell(this.getSectionCount(), incomeCell);

            ListItem expensesCell = new ListItem("expenses_" + userId);
            expensesCell.setType(ListItem.ItemType.numberDisplay);
            String expensesLabel = this.getContext().getString(R.string.EXPENSES);
            expensesCell.setLabel(expensesLabel);
            expensesCell.setValue(userSummary.getRole());
            this.addCell(this.getSectionCount(), expensesCell);

            ListItem receivedCell = new ListItem("received_" + userId);
            receivedCell.setType(ListItem.ItemType.numberDisplay);
            String receivedLabel = this.getContext().getString(R.string.RECEIVED);
            receivedCell.setLabel(receivedLabel);
            receivedCell.setValue(userSummary.getUsername());
            this.addCell(this.getSectionCount(), receivedCell);

            ListItem savedCell = new ListItem("saved_" + userId);
            savedCell.setType(ListItem.ItemType.numberDisplay);
            String savedLabel = this.getContext().getString(R.string.SAVED);
            savedCell.setLabel(savedLabel);
            savedCell.setValue(userSummary.getStatus());
            this.addCell(this.getSectionCount(), savedCell);

            ListItem owedCell = new ListItem("owed_" + userId);
            owedCell.setType(ListItem.ItemType.numberDisplay);
            String owedLabel = this.getContext().getString(R.string.OWED);
            owedCell.setLabel(owedLabel);
            owedCell.setValue(userSummary.getLabel());
            this.addCell(this.getSectionCount(), owedCell);

            // The distribute row appears only when editAccess parses to the all ordinal and the
            // owed text parses above 0.0. A user owed 0.00 gets no such row.
            TextHelper.Helpers _helpers_ = TextHelper.helpers;
            // distribute row for user who is owed money
            // only show distribute button if all users can edit
            if (_helpers_.parseLeadingInt(App.Companion.getInstance().getSetting("editAccess")) == EditAccess.all.ordinal() && _helpers_.parseLeadingDouble(userSummary.getLabel()) > 0.0) {
                ListItem distributeCell = new ListItem("distribute_" + userId);
                distributeCell.setType(ListItem.ItemType.navigation);
                String distributeLabel = this.getContext().getString(R.string.DISTRIBUTE);
                distributeCell.setLabel(distributeLabel);
                // The callback is bound to summaryData rather than to this fragment, so a tap
                // reaches the calculator's distribute directly.
                distributeCell.setOnSelect(new SummaryDistributeFunction(summaryData));
                distributeCell.setSelectable(true);
                this.addCell(this.getSectionCount(), distributeCell);
            }
        }

        // fund data
        SectionData section = new SectionData("funds");
        // The funds section always follows the user sections and is added even when there are no
        // funds.
        String fundsLabel = this.getContext().getString(R.string.FUNDS);
        section.setTitle(fundsLabel);
        this.addSection(section);

        for (FundEntry fund : summaryData.getFundBalances()) {
            String fundId = fund.getId();
            String fundLabel = fund.getName();
            String fundBalance = fund.getBalance();

            // Fund cell ids use the fund's id rather than its name, so two funds with the same
            // name still get distinct ids.
            ListItem fundCell = new ListItem("fund_" + fundId);
            fundCell.setType(ListItem.ItemType.numberDisplay);
            fundCell.setLabel(fundLabel);
            fundCell.setValue(fundBalance);
            this.addCell(this.getSectionCount(), fundCell);
        }
    }

    @Override
    public void loadItem() {
        // Loading the item only rebuilds the table; the two flags are passed to reloadTable as
        // given.
        this.reloadTable(true, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Toolbars are hidden after the base class has started.
        hideToolbars();
    }

    @Override
    public void onResume() {
        super.onResume();
        // While there are unsaved edits, the screen is not retitled or reloaded.
        if (getSaveNeeded()) return;
        String pageTitle = this.getContext().getString(R.string.TOTALS);
        setPickerTitle(pageTitle);
        this.setupToolbar(true, false);
    }
}
