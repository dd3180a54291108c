/*
 * Covers contacts, their categories, documents and actions through the screens reached from the
 * contacts menu under the plus plan. Tests either drive editors by setting fields and saving, or
 * seed rows directly through db.writeField and then check what the list screens show. Popups
 * opened for result are built as separate ALPopup activities, and their results are handed back to
 * the main activity by hand. After each save the stored fields are read back, including links to
 * the test project and comma-joined references in other tables.
 */
package app.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import java.util.Arrays;

import android.view.View;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import app.BandTestBase;
import app.ScreenTools;
import app.util.FormatHelper;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.buttons.AddressButton;
import com.lanritor.bandhelper.buttons.ContactButton;
import com.lanritor.bandhelper.buttons.EmailButton;
import com.lanritor.bandhelper.buttons.PhoneButton;
import com.lanritor.bandhelper.buttons.SMSButton;
import app.table.ListTools;
import app.screens.CategoryEditor;
import app.screens.CategoryListScreen;
import app.screens.ContactEditor;
import app.screens.ContactsFragment;
import app.screens.ContactsMenuScreen;
import com.lanritor.bandhelper.helpers.BandDataStore.TableName;
import com.lanritor.bandhelper.subclasses.ALPopup;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsJobsTest extends BandTestBase {
    /**
     * Sets the plan before navigating, so the contacts menu is reached with plus features; row
     * names the section to open, such as contacts, contactCategories or actions.
     */
    private void open(String row) {
        setPlan("plus");
        mainMenu().select("contacts");
        idle();
        ((ContactsMenuScreen) current()).openSection(row);
        idle();
    }

    @Test
    public void addContact() {
        open("contacts");
        ContactsFragment contacts = (ContactsFragment) current();
        ListTools.press(mainView, R.id.add_button);
        ContactEditor editor = (ContactEditor) current();
        editor.setTextAndNotify("name", "Blue Note Club");
        editor.setTextAndNotify("contactName", "Jane Booker");
        editor.setTextAndNotify("phone", "555-0100");
        editor.setTextAndNotify("email", "jane@example.com");
        editor.setTextAndNotify("address", "1 Main St");
        editor.saveAndClose();
        idle();
        assertEquals(1, db.getTableData(TableName.contacts).size());
        String id = db.getTableData(TableName.contacts).keySet().iterator().next();
        assertEquals("Blue Note Club", db.getRecordField(TableName.contacts, id, "name"));
        assertEquals("Jane Booker", db.getRecordField(TableName.contacts, id, "contactName"));
        // A contact saved from the editor is linked to the test project.
        assertEquals(projectId, db.getRecordField(TableName.contacts, id, "projects"));
        // Going back must return to the same list instance, and its visible ids must already
        // include the new contact.
        mainView.onBackPressed();
        idle();
        assertSame(contacts, current());
        assertTrue(contacts.visibleIds().contains(id));
        ScreenTools.snap(mainView, "contacts-buttons");
        View row = ScreenTools.row(mainView, "Blue Note Club");
        // Each of the row's four action buttons must be drawn whole, and its icon must be no wider
        // than the button.
        for (Class<? extends ContactButton> type : Arrays.asList(PhoneButton.class, SMSButton.class, EmailButton.class, AddressButton.class)) {
            ImageButton button = ScreenTools.find(row, type).getButton();
            ScreenTools.assertWhole(button);
            assertTrue(type.getSimpleName(), button.getDrawable().getIntrinsicWidth() <= button.getWidth());
        }
    }

    /** A contact gets two documents with files through its Add a Document row; both list after reopening it. */
    @Test
    public void contactGetsTwoDocumentsThroughItsAddRow() throws Exception {
        String id = contact("Blue Note Club", "2026-01-01");
        downloadedFile("Rider.pdf", "%PDF-1.4\n".getBytes());
        downloadedFile("Map.pdf", "%PDF-1.4\n".getBytes());
        open("contacts");
        ScreenTools.tapText(mainView, "Blue Note Club");
        idle();
        addWithFile(mainView.getString(R.string.ADD_A_DOCUMENT), "Rider");
        addWithFile(mainView.getString(R.string.ADD_A_DOCUMENT), "Map");
        mainView.onBackPressed();
        idle();
        ScreenTools.tapText(mainView, "Blue Note Club");
        idle();
        for (String row : new String[] {"Rider", "Map"}) ListTools.scrollTo(mainView, current().getView(), row);
        ScreenTools.snap(mainView, "contact-documents");
        // The contact's documents field keeps ids in the order they were added, so Rider comes
        // before Map.
        String[] documents = db.getRecordField(TableName.contacts, id, "documents").split(",");
        assertEquals("Rider", db.getRecordField(TableName.documents, documents[0], "name"));
        assertEquals("Map", db.getRecordField(TableName.documents, documents[1], "name"));
    }

    @Test
    public void contactTakesNewCategory() {
        open("contactCategories");
        CategoryListScreen categories = (CategoryListScreen) current();
        categories.onAddPressed();
        idle();
        CategoryEditor categoryEditor = (CategoryEditor) current();
        categoryEditor.setTextAndNotify("name", "Venues");
        categoryEditor.saveAndClose();
        idle();
        assertEquals(1, db.getTableData(TableName.contactCategories).size());
        String category = db.getTableData(TableName.contactCategories).keySet().iterator().next();
        // Saving a category returns to the same category list, which must already show it; the
        // second half then picks that id in a new contact's category field.
        assertSame(categories, current());
        assertTrue(categories.visibleIds().contains(category));
        mainView.onBackPressed();
        idle();
        ((ContactsMenuScreen) current()).openSection("contacts");
        idle();
        ((ContactsFragment) current()).onAddPressed();
        idle();
        ContactEditor editor = (ContactEditor) current();
        editor.setTextAndNotify("name", "Blue Note Club");
        editor.setPickerValue("category", category);
        editor.saveAndClose();
        idle();
        String id = db.getTableData(TableName.contacts).keySet().iterator().next();
        assertEquals(category, db.getRecordField(TableName.contacts, id, "category"));
    }

    @Test
    public void deleteContactRemovesItsLinks() {
        // Passing null creates a record and returns its id. The event lists this contact after
        // another id, so the delete must remove just its part of the comma list.
        String id = db.writeField(TableName.contacts, null, "name", "Blue Note Club");
        db.writeField(TableName.contacts, id, "projects", projectId);
        String action = db.writeField(TableName.actions, null, "contact", id);
        String event = db.writeField(TableName.events, null, "name", "Gig");
        db.writeField(TableName.events, event, "contacts", "other," + id);
        open("contacts");
        ContactsFragment contacts = (ContactsFragment) current();
        // edit opens the editor for this id, and the delete then waits on the confirmDelete dialog
        // before records go.
        contacts.edit(id);
        idle();
        ((ContactEditor) current()).onDeleteClicked();
        idle();
        assertTrue(pressDialog("confirmDelete"));
        assertNull(db.getRecord(TableName.contacts, id));
        assertNull(db.getRecord(TableName.actions, action));
        // The event's contacts field, other followed by this id, must shrink to other, while the
        // action tied to the contact is deleted outright.
        assertEquals("other", db.getRecordField(TableName.events, event, "contacts"));
        assertSame(contacts, current());
        assertFalse(contacts.visibleIds().contains(id));
    }

    @Test
    public void contactNeedsName() {
        open("contacts");
        ((ContactsFragment) current()).onAddPressed();
        idle();
        ContactEditor editor = (ContactEditor) current();
        editor.setTextAndNotify("contactName", "Jane Booker");
        // Only the person's name is set, not name, so saving must stop at the validateName dialog
        // and store nothing.
        editor.saveAndClose();
        idle();
        assertTrue(pressDialog("validateName"));
        assertTrue(db.getTableData(TableName.contacts).isEmpty());
    }

    @Test
    public void contactPanelSortsAndFilters() {
        contact("Zed", "2026-01-01");
        contact("Alpha", "2026-03-01");
        contact("Mid", "2026-06-01");
        open("contacts");
        // Default order is by name; Date added puts the newest first: Mid 2026-06-01, Alpha
        // 2026-03-01, Zed 2026-01-01.
        assertTrue(ListTools.inOrder(mainView, "Alpha", "Mid", "Zed"));
        ListTools.sortInPanel(mainView, "Date added");
        assertTrue(ListTools.inOrder(mainView, "Mid", "Alpha", "Zed"));
        ListTools.filterInPanel(mainView, "alph", "contacts-filtered");
        assertTrue(ListTools.shows(mainView, "Alpha"));
        assertFalse(ListTools.shows(mainView, "Zed") || ListTools.shows(mainView, "Mid"));
    }

    @Test
    public void actionsListOnceAndFilteredOutOnesNot() {
        action(contact("Blue Note Club", "2026-01-01"), "Call about the gig");
        action(contact("Jazz Cellar", "2026-01-02"), "Send the contract");
        open("actions");
        ScreenTools.snap(mainView, "actions-list");
        // Each contact heads its actions once, not once per action row.
        assertEquals(1, ScreenTools.withText(mainView, "Blue Note Club").size());
        assertEquals(1, ScreenTools.withText(mainView, "Jazz Cellar").size());
        // Filtering on text from one action's description hides the other contact's group
        // entirely.
        ListTools.filterInPanel(mainView, "contract", "actions-filtered");
        assertFalse(ListTools.shows(mainView, "Blue Note Club"));
        assertEquals(1, ScreenTools.withText(mainView, "Jazz Cellar").size());
    }

    @Test
    public void actionAddedFromContactListsUnderIt() {
        String contact = contact("Blue Note Club", "2026-01-01");
        open("contacts");
        ScreenTools.tapText(mainView, "Blue Note Club");
        idle();
        // The Add an Action row sits below the first screen, so the navigation view is scrolled
        // until it is shown.
        ListTools.scrollTo(mainView, mainView.findViewById(R.id.navigation_view), mainView.getString(R.string.ADD_AN_ACTION));
        ScreenTools.tap(ScreenTools.row(mainView, mainView.getString(R.string.ADD_AN_ACTION)).findViewById(R.id.add_row_button));
        idle();
        ShadowActivity.IntentForResult started = Shadows.shadowOf(mainView).getNextStartedActivityForResult();
        ALPopup popup = Robolectric.buildActivity(ALPopup.class, started.intent).setup().visible().get();
        idle();
        // The month argument counts from zero: 2027, 2, 14 is stored as 2027-03-14, as the
        // formatted date below confirms.
        ListTools.pickDate(popup, popup.getString(R.string.DATE), 2027, 2, 14);
        ScreenTools.type(popup, popup.getString(R.string.DESCRIPTION), "Call about the gig");
        ScreenTools.snap(popup, "action-from-contact");
        ScreenTools.tap(popup.findViewById(R.id.save_button));
        idle();
        assertTrue(popup.isFinishing());
        // Delivers the finished popup's result code and intent to the main activity for the
        // request it started.
        Shadows.shadowOf(mainView).receiveResult(started.intent, Shadows.shadowOf(popup).getResultCode(), Shadows.shadowOf(popup).getResultIntent());
        idle();
        String action = db.findIdByValue(TableName.actions, "description", "Call about the gig");
        assertEquals(contact, db.getRecordField(TableName.actions, action, "contact"));
        String date = FormatHelper.Formatter.formatDateFromString("2027-03-14", true, false);
        // The contact page lists the action as date: description, while the Actions list below
        // shows date - description beneath the contact's name.
        ListTools.scrollTo(mainView, mainView.findViewById(R.id.navigation_view), date + ": Call about the gig");
        ScreenTools.snap(mainView, "contact-with-action");
        // Two backs leave the contact page and then the contacts list, returning to the contacts
        // menu where Actions is tapped.
        mainView.onBackPressed();
        idle();
        mainView.onBackPressed();
        idle();
        ScreenTools.tapText(mainView, mainView.getString(R.string.ACTIONS));
        idle();
        ScreenTools.snap(mainView, "actions-with-contact");
        assertTrue(ListTools.above(mainView, "Blue Note Club", date + " - Call about the gig"));
    }

    /**
     * Stores an action for the contact with a fixed date of 2027-03-14.
     */
    private void action(String contact, String description) {
        String id = db.writeField(TableName.actions, null, "contact", contact);
        db.writeField(TableName.actions, id, "description", description);
        db.writeField(TableName.actions, id, "date", "2027-03-14");
    }

    /**
     * Creates a contact in the test project with the given added date, which the Date added sort
     * orders by, and returns its id.
     */
    private String contact(String name, String added) {
        String id = db.writeField(TableName.contacts, null, "name", name);
        db.writeField(TableName.contacts, id, "projects", projectId);
        db.writeField(TableName.contacts, id, "added", added);
        return id;
    }
}
