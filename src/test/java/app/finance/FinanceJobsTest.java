package app.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.BandTestBase;
import app.screens.FinanceMenuFragment;
import app.screens.TransactionEditor;
import app.screens.TransactionListFragment;
import com.lanritor.bandhelper.helpers.BandDataStore.TableName;

public class FinanceJobsTest extends BandTestBase {
    @Test
    public void addTransaction() {
        setPlan("pro");
        String cat = db.setRecordField(TableName.transactionCategories, null, "name", "Gig fees");
        db.setRecordField(TableName.transactionCategories, cat, "type", "1");
        db.setRecordField(TableName.transactionCategories, cat, "projects", projectId);
        mainMenu().select("finance");
        idle();
        FinanceMenuFragment menu = (FinanceMenuFragment) current();
        menu.openSection("transactions");
        idle();
        TransactionListFragment list = (TransactionListFragment) current();
        list.onAddPressed();
        idle();
        TransactionEditor editor = (TransactionEditor) current();
        editor.setDateValue("date", "2026-05-01");
        editor.setPickerValue("type", "1");
        editor.onFieldChanged("type");
        idle();
        editor.setPickerValue("category", cat);
        editor.setTextAndNotify("name", "Club gig");
        editor.setNumericTextAndNotify("amount", "300", 2);
        editor.setPickerValue("handler", "u1");
        editor.openUserPicker("users");
        editor.onUsersPicked(new java.util.ArrayList<>(java.util.Arrays.asList("u1")));
        editor.saveAndClose();
        idle();
        String id = db.listIds(TableName.transactions, "name", false, false).get(0);
        assertEquals("Club gig", db.getRecordField(TableName.transactions, id, "name"));
        assertEquals(cat, db.getRecordField(TableName.transactions, id, "category"));
        assertTrue(current() instanceof TransactionListFragment);
        assertEquals("Club gig", list.getCell(id).getTitle());
    }
}
