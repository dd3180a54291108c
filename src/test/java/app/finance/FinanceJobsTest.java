/*
 * Exercises the finance screens (transactions, categories, funds, totals and their editors) by
 * driving their fragments and popups, then reading results back from the data store and the shown
 * cells. Tests seed records straight into the store, set the pro plan, open the finance menu and
 * then a section. They call idle after each step so that fragment changes land before current() is
 * cast. The money checks trace small sums: a fund's start less a transaction, an amount split
 * among sharers, and shares that must add up to the amount. openNewTransaction, tap and
 * lastDialogTag are shared helpers that reach an empty transaction editor, tap a row by id and
 * read the last dialog shown.
 */
package app.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.BandTestBase;
import app.table.ListTools;
import app.ScreenTools;
import app.screens.CategoryEditor;
import app.screens.CategoryListScreen;
import app.screens.FinanceMenuFragment;
import app.screens.FundEditorFragment;
import app.screens.FundListFragment;
import app.screens.SummaryTableFragment;
import app.screens.TransactionEditor;
import app.screens.TransactionListFragment;
import app.util.ViewUtils;
import com.lanritor.bandhelper.EditAccess;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.superclasses.ListItem;
import com.lanritor.bandhelper.helpers.BandDataStore.TableName;
import com.lanritor.bandhelper.subclasses.ALPopup;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FinanceJobsTest extends BandTestBase {
    /** Taps the row with this id as a finger does. */
    private void tap(Object page, String rowId) {
        // The page must be a TableFragment, because its adapter's ListView supplies the rows.
        android.widget.ListView rows = ((app.table.TableFragment) page).getTableAdapter().getListView();
        // Every position is checked, and each ListItem whose cellId matches is clicked. When
        // nothing matches, no row is clicked and only idle runs.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object row = rows.getAdapter().getItem(i);
            if (row instanceof ListItem && rowId.equals(((ListItem) row).cellId)) {
                // The row view is built fresh with getView, because performItemClick needs a view
                // to go with the position.
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, 0);
            }
        }
        // Runs the queued work, so the screen the click opens is current when the helper returns.
        idle();
    }

    @Test
    public void transactionsListedOnceAndPanelSortsAndFilters() {
        setPlan("pro");
        // Strings has the latest date and Club gig the earliest. Each transaction is linked to the
        // project so the list shows it.
        for (String[] t : new String[][] {{"Strings", "2026-05-03"}, {"Club gig", "2026-05-01"}, {"Van hire", "2026-05-02"}}) {
            String id = db.writeField(TableName.transactions, null, "name", t[0]);
            db.writeField(TableName.transactions, id, "projects", projectId);
            db.writeField(TableName.transactions, id, "date", t[1]);
        }
        mainMenu().select("finance");
        idle();
        ((FinanceMenuFragment) current()).openSection("transactions");
        idle();
        ScreenTools.snap(mainView, "transactions");
        // Each transaction must appear once, with no duplicate rows.
        assertEquals(1, ScreenTools.withText(mainView, "Club gig").size());
        // The default order is newest date first.
        assertTrue(ListTools.inOrder(mainView, "Strings", "Van hire", "Club gig"));
        ListTools.sortInPanel(mainView, "Name");
        // Sorted by name, the rows run alphabetically.
        assertTrue(ListTools.inOrder(mainView, "Club gig", "Strings", "Van hire"));
        // The lower-case "van" still keeps "Van hire", so the filter ignores case.
        ListTools.filterInPanel(mainView, "van", "transactions-filtered");
        assertTrue(ListTools.shows(mainView, "Van hire"));
        assertFalse(ListTools.shows(mainView, "Strings") || ListTools.shows(mainView, "Club gig"));
    }

    @Test
    public void addTransaction() {
        setPlan("pro");
        mainMenu().select("finance");
        idle();
        FinanceMenuFragment menu = (FinanceMenuFragment) current();
        // Categories are reached through the finance menu's row, using the tap helper by row id.
        tap(menu, "transactionCategories");
        ((CategoryListScreen) current()).onAddPressed();
        idle();
        CategoryEditor category = (CategoryEditor) current();
        // The category gets type "1", the same type the transaction is given below.
        category.setPickerValue("type", "1");
        category.setTextAndNotify("name", "Gig fees");
        category.saveAndClose();
        idle();
        // There is only one category, so the first id of the name-sorted list is the new one.
        String cat = db.listIds(TableName.transactionCategories, "name", false, false).get(0);
        assertEquals("1", db.getRecordField(TableName.transactionCategories, cat, "type"));
        menu.openSection("transactions");
        idle();
        TransactionListFragment list = (TransactionListFragment) current();
        ListTools.press(mainView, R.id.add_button);
        TransactionEditor editor = (TransactionEditor) current();
        editor.setDateValue("date", "2026-05-01");
        editor.setPickerValue("type", "1");
        // onFieldChanged is called after the type is set, and idle lets the form react before the
        // category is picked.
        editor.onFieldChanged("type");
        idle();
        editor.setPickerValue("category", cat);
        editor.setTextAndNotify("name", "Club gig");
        // An amount of 300 with two decimal places.
        editor.setNumericTextAndNotify("amount", "300", 2);
        editor.setPickerValue("handler", userId);
        // The users picker is opened, and its answer is then delivered directly as the signed-in
        // user's id, without driving the picker's own screen.
        editor.openUserPicker("users");
        editor.onUsersPicked(new ArrayList<>(Arrays.asList(userId)));
        editor.saveAndClose();
        idle();
        String id = db.listIds(TableName.transactions, "name", false, false).get(0);
        assertEquals("Club gig", db.getRecordField(TableName.transactions, id, "name"));
        assertEquals(cat, db.getRecordField(TableName.transactions, id, "category"));
        // Save returns to the transaction list, and the new row's cell carries the name.
        assertTrue(current() instanceof TransactionListFragment);
        assertEquals("Club gig", list.getCell(id).getTitle());
    }

    @Test
    public void addFundAndSeeBalance() {
        setPlan("pro");
        mainMenu().select("finance");
        idle();
        FinanceMenuFragment menu = (FinanceMenuFragment) current();
        menu.openSection("funds");
        idle();
        FundListFragment list = (FundListFragment) current();
        list.onAddPressed();
        idle();
        FundEditorFragment editor = (FundEditorFragment) current();
        editor.setTextAndNotify("name", "Van fund");
        // A starting balance of 100 with two decimal places.
        editor.setNumericTextAndNotify("startingBalance", "100", 2);
        editor.saveAndClose();
        idle();
        String fund = db.listIds(TableName.funds, "name", false, false).get(0);
        assertEquals("Van fund", db.getRecordField(TableName.funds, fund, "name"));
        assertEquals(projectId, db.getRecordField(TableName.funds, fund, "projects"));
        // Save returns to the same list instance, whose cell subtitle shows the balance with two
        // decimals.
        assertSame(list, current());
        assertEquals("100.00", list.getCell(fund).subtitle());

        // A null id makes setRecordField create the transaction. It has type "2" and an amount of
        // 30, and is tied to this fund.
        String t = db.setRecordField(TableName.transactions, null, "type", "2");
        db.setRecordField(TableName.transactions, t, "amount", "30");
        db.setRecordField(TableName.transactions, t, "fund", fund);
        db.setRecordField(TableName.transactions, t, "users", userId);
        db.setRecordField(TableName.transactions, t, "projects", projectId);
        menu.openSection("totals");
        idle();
        SummaryTableFragment totals = (SummaryTableFragment) current();
        // The totals show the fund under "fund_" plus its id: 100 − 30 = 70.00.
        assertEquals("70.00", totals.getCell("fund_" + fund).getValue());
    }

    @Test
    public void distributingWhatAUserIsOwedSettlesTheBalance() {
        db.writeField(TableName.users, userId, "name", "Tess");
        db.writeField(TableName.users, userId, "editAccess", "3");
        // A second user who is active in the same project.
        db.writeField(TableName.users, "ned", "name", "Ned");
        db.writeField(TableName.users, "ned", "projects", projectId);
        db.writeField(TableName.users, "ned", "active", "1");
        String t = db.setRecordField(TableName.transactions, null, "type", "2");
        db.setRecordField(TableName.transactions, t, "amount", "90");
        db.setRecordField(TableName.transactions, t, "handler", "ned");
        // Three ids share the transaction, and the last one has no user record.
        db.setRecordField(TableName.transactions, t, "users", userId + ",ned,gone");
        db.setRecordField(TableName.transactions, t, "projects", projectId);
        setPlan("pro");
        mainMenu().select("finance");
        idle();
        FinanceMenuFragment menu = (FinanceMenuFragment) current();
        menu.openSection("totals");
        idle();
        SummaryTableFragment totals = (SummaryTableFragment) current();
        // The figures fit an even three-way split of 90 that counts the id with no record: 30
        // each. The handler is owed 90 − 30 = 60, and the signed-in user owes 30, shown as −30.
        assertEquals("60.00", totals.getCell("owed_ned").getValue());
        assertEquals("-30.00", totals.getCell("owed_" + userId).getValue());
        // Clearing the second user's distribute cell opens a transaction editor, and saving it
        // unchanged brings what that user is owed to 0.00.
        totals.clearCellValue(totals.getCell("distribute_ned"));
        idle();
        TransactionEditor editor = (TransactionEditor) current();
        editor.saveAndClose();
        idle();
        // The totals are opened again so that a fresh page is read after the save.
        menu.openSection("totals");
        idle();
        totals = (SummaryTableFragment) current();
        assertEquals("0.00", totals.getCell("owed_ned").getValue());
    }

    private void openNewTransaction() {
        // Leaves an empty TransactionEditor current: pro plan, finance menu, the transactions
        // section, then Add.
        setPlan("pro");
        mainMenu().select("finance");
        idle();
        ((FinanceMenuFragment) current()).openSection("transactions");
        idle();
        ((TransactionListFragment) current()).onAddPressed();
        idle();
    }

    @Test
    public void defaultsTakeTheLatestEventAlreadyStarted() {
        // One event started long ago and lists the user. The other starts far in the future.
        String past = db.setRecordField(TableName.events, null, "name", "Spring gig");
        db.setRecordField(TableName.events, past, "dateStart", "2020-05-01");
        db.setRecordField(TableName.events, past, "users", userId);
        String future = db.setRecordField(TableName.events, null, "name", "Future gig");
        db.setRecordField(TableName.events, future, "dateStart", "2999-01-01");
        openNewTransaction();
        TransactionEditor editor = (TransactionEditor) current();
        // Prefill must take the name and date of the event that has already started, not the
        // future one.
        editor.prefillFromEvent("transactionDetailsDefault");
        idle();
        assertEquals("Spring gig", editor.getTextValue("name"));
        assertEquals("2020-05-01", editor.getDateValue("date"));
    }

    @Test
    public void customSharesMustAddUpToTheAmount() {
        db.writeField(TableName.users, userId, "name", "Tess");
        addUser("ned", "Ned");
        // A type "1" category in the project, so the editor can offer it.
        String cat = db.setRecordField(TableName.transactionCategories, null, "name", "Gig fees");
        db.setRecordField(TableName.transactionCategories, cat, "type", "1");
        db.setRecordField(TableName.transactionCategories, cat, "projects", projectId);
        openNewTransaction();
        TransactionEditor editor = (TransactionEditor) current();
        editor.setDateValue("date", "2026-05-01");
        editor.setPickerValue("type", "1");
        editor.onFieldChanged("type");
        idle();
        editor.setPickerValue("category", cat);
        editor.setTextAndNotify("name", "Club gig");
        editor.setNumericTextAndNotify("amount", "100", 2);
        editor.setPickerValue("handler", userId);
        ListTools.scrollTo(mainView, editor.getView(), mainView.getString(R.string.SHARED_BY));
        // Both users are picked in the shared-by popup and saved from its overflow menu.
        // popupResult then carries the choice back to the editor.
        ScreenTools.tapText(mainView, mainView.getString(R.string.SHARED_BY));
        ALPopup picker = ScreenTools.popup(mainView);
        ScreenTools.tapText(picker, "Tess");
        ScreenTools.tapText(picker, "Ned");
        ListTools.pickOverflowItem(picker, mainView.getString(R.string.BUTTON_SAVE));
        ScreenTools.popupResult(mainView, picker);
        ListTools.scrollTo(mainView, editor.getView(), "TOTAL");
        // 70 + 20 = 90, which falls short of the 100 amount.
        ScreenTools.type(mainView, "Tess", "70");
        ScreenTools.type(mainView, "Ned", "20");
        idle();
        ScreenTools.snap(mainView, "transaction-shares-wrong");
        editor.saveAndClose();
        idle();
        // Save is refused with the validateUserShares dialog, which pressDialog answers, and
        // nothing is stored.
        assertTrue(pressDialog("validateUserShares"));
        assertTrue(db.getTableData(TableName.transactions).isEmpty());
        // With 30 for the second user the shares reach 70 + 30 = 100, which the TOTAL row then
        // shows.
        ScreenTools.type(mainView, "Ned", "30");
        idle();
        ListTools.scrollTo(mainView, editor.getView(), "TOTAL");
        ScreenTools.snap(mainView, "transaction-shares");
        assertEquals("100.00", ScreenTools.find(ScreenTools.row(mainView, "TOTAL").findViewById(R.id.field_wrapper), TextView.class).getText().toString());
        editor.saveAndClose();
        idle();
        String id = db.listIds(TableName.transactions, "name", false, false).get(0);
        // Sharers and their shares are stored as comma-separated lists in the same order.
        assertEquals(userId + ",ned", db.getRecordField(TableName.transactions, id, "users"));
        assertEquals("70,30", db.getRecordField(TableName.transactions, id, "userShares"));
    }

    @Test
    public void onlyAFundWithoutTransactionsIsDeleted() {
        // Only the first fund is used, through a type "4" transaction. The second fund has none.
        String used = db.setRecordField(TableName.funds, null, "name", "Van fund");
        db.setRecordField(TableName.funds, used, "projects", projectId);
        String unused = db.setRecordField(TableName.funds, null, "name", "Spare fund");
        db.setRecordField(TableName.funds, unused, "projects", projectId);
        String t = db.setRecordField(TableName.transactions, null, "type", "4");
        db.setRecordField(TableName.transactions, t, "fund", used);
        setPlan("pro");
        mainMenu().select("finance");
        idle();
        ((FinanceMenuFragment) current()).openSection("funds");
        idle();
        FundListFragment list = (FundListFragment) current();
        list.edit(used);
        idle();
        FundEditorFragment editor = (FundEditorFragment) current();
        editor.onDeleteClicked();
        idle();
        // The used fund gets the validateDelete dialog instead of a confirm, so it cannot be
        // deleted.
        assertEquals("validateDelete", lastDialogTag());
        editor.closeEditor();
        idle();
        list.edit(unused);
        idle();
        editor = (FundEditorFragment) current();
        editor.onDeleteClicked();
        idle();
        assertEquals("confirmDelete", lastDialogTag());
        // Hands the editor the confirm dialog's answer directly: the dialog's id passed through
        // toUnsignedShort as request code, and 1 as result. The unused fund is then gone and the
        // list is back.
        editor.onActivityResult(ViewUtils.Companion.toUnsignedShort(R.id.confirmDelete), 1, new Intent());
        idle();
        assertEquals("Van fund", db.getRecordField(TableName.funds, used, "name"));
        assertNull(db.getRecord(TableName.funds, unused));
        assertSame(list, current());
    }

    /** A document attached to a transaction through its add row, the document popup with a file and Save shows as a row with a remove button, which takes the row away. */
    @Test
    public void attachedDocumentIsRemoved() throws Exception {
        // Full edit access, written as the enum's ordinal in text form.
        db.writeField(TableName.users, userId, "editAccess", String.valueOf(EditAccess.all.ordinal()));
        // Stages the receipt so the document popup's file browser can pick it by name.
        downloadedFile("Receipt.pdf", "%PDF-1.4\n".getBytes());
        String t = db.setRecordField(TableName.transactions, null, "name", "Van hire");
        db.setRecordField(TableName.transactions, t, "projects", projectId);
        db.setRecordField(TableName.transactions, t, "users", userId);
        setPlan("pro");
        mainMenu().select("finance");
        idle();
        ((FinanceMenuFragment) current()).openSection("transactions");
        idle();
        ScreenTools.tapText(mainView, "Van hire");
        idle();
        addWithFile(mainView.getString(R.string.ADD_A_DOCUMENT), "Receipt", USER);
        ListTools.scrollTo(mainView, current().getView(), "Receipt");
        ScreenTools.snap(mainView, "transaction-document-added");
        // Each attached document's row carries its own remove button, which must be visible before
        // it is tapped.
        android.view.View remove = ScreenTools.row(mainView, "Receipt").findViewById(R.id.remove_row_button);
        assertTrue(remove.isShown());
        ScreenTools.tap(remove);
        idle();
        assertFalse(ListTools.shows(mainView, "Receipt"));
    }

    private String lastDialogTag() {
        // The newest dialog is taken to be the last fragment in the manager's list. An empty list
        // makes get throw IndexOutOfBoundsException.
        java.util.List<android.app.Fragment> fragments = mainView.getFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1).getTag();
    }

    /** On a tablet, the totals' shares table's column and funds headers read on their backgrounds in the dark and in the light colour theme. */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land")
    public void sharesTableHeadersReadInBothThemes() {
        db.writeField(TableName.users, userId, "name", "Tess");
        addUser("ned", "Ned");
        String t = db.setRecordField(TableName.transactions, null, "type", "2");
        db.setRecordField(TableName.transactions, t, "amount", "90");
        db.setRecordField(TableName.transactions, t, "handler", "ned");
        db.setRecordField(TableName.transactions, t, "users", userId + ",ned");
        db.setRecordField(TableName.transactions, t, "projects", projectId);
        setPlan("pro");
        // One pass per theme, dark then light. Back at the end of a pass leaves the totals page
        // before the next theme is picked.
        for (int theme : new int[] {R.string.COLOR_THEME_DARK, R.string.COLOR_THEME_LIGHT}) {
            pickColorTheme(theme);
            mainMenu().select("finance");
            idle();
            ScreenTools.touchText(mainView, mainView.getString(R.string.TOTALS));
            ScreenTools.snap(mainView, "shares-table-" + mainView.getString(theme));
            View table = mainView.findViewById(R.id.detail_view);
            // The second user's row must fit wholly in the table.
            ScreenTools.assertWhole(ScreenTools.withText(table, "Ned").get(0));
            for (int header : new int[] {R.string.USER, R.string.INCOME, R.string.EXPENSES, R.string.RECEIVED, R.string.SAVED, R.string.OWED, R.string.FUNDS}) {
                TextView label = (TextView) ScreenTools.withText(table, mainView.getString(header)).get(0);
                ScreenTools.assertWhole(label);
                // Each header must be wholly shown and must read against its heading background in
                // this theme.
                ScreenTools.assertReadsOnHeading(label);
            }
            mainView.onBackPressed();
            idle();
        }
    }
}
