/*
 * Drives the schedule screens (events list, event editor, calendar and event categories) inside
 * the test base's main window, then checks the local store db, the current fragment and the
 * visible rows. Most tests seed rows with db.writeField; storedEvent links each event to the
 * test's project and user so it is listed. They then open a schedule menu row through open and act
 * through ScreenTools, ListTools or fragment methods. An idle call follows most taps or fragment
 * calls so queued UI work finishes before the next step reads the screen or current(). Several
 * steps save snapshots with snap under a fixed name.
 */
package app.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;

import android.app.DialogFragment;
import android.app.Fragment;
import android.view.View;
import android.widget.Button;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import app.BandTestBase;
import app.ScreenTools;
import app.base.ImportPickerFragment;
import com.lanritor.bandhelper.R;
import app.table.ListTools;
import app.screens.CategoryEditor;
import app.screens.CategoryListScreen;
import app.screens.EventCalendarFragment;
import app.screens.EventEditor;
import app.screens.EventsFragment;
import app.screens.ScheduleMenuFragment;
import com.lanritor.bandhelper.helpers.BandDataStore.TableName;
import com.lanritor.bandhelper.subclasses.ALPopup;

/**
 * Robolectric's native graphics mode lays out and draws views for real, which the snapshots,
 * ellipsis counts and wholeness checks below depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScheduleJobsTest extends BandTestBase {
    /**
     * Sets the plan to "plus" before every navigation, then picks schedule in the main menu and
     * the given row in the schedule menu. The idle after each step lets the fragment transaction
     * finish, so callers can cast current() to the new screen at once.
     */
    private void open(String row) {
        setPlan("plus");
        mainMenu().select("schedule");
        idle();
        ((ScheduleMenuFragment) current()).select(row);
        idle();
    }

    /** An event as the sync stores it, in the account's project for its user. */
    private String storedEvent(String name, String dateStart) {
        // A null id makes writeField create a record and return its new id, which the following
        // writes reuse.
        String id = db.writeField(TableName.events, null, "name", name);
        db.writeField(TableName.events, id, "dateStart", dateStart);
        // Project and user are the fields the docstring ties to how the sync stores an event.
        db.writeField(TableName.events, id, "projects", projectId);
        db.writeField(TableName.events, id, "users", userId);
        return id;
    }

    @Test
    public void eventPanelSortsByDateAndFilters() {
        storedEvent("Late", "2027-06-01");
        storedEvent("Early", "2027-01-01");
        storedEvent("Middle", "2027-03-01");
        open("events");
        // The list starts ordered by start date, newest first: the June event, then March, then
        // January.
        assertTrue(ListTools.inOrder(mainView, "(Late)", "(Middle)", "(Early)"));
        // Sorting by Name switches to alphabetical order, which puts Early, Late, Middle.
        ListTools.sortInPanel(mainView, "Name");
        assertTrue(ListTools.inOrder(mainView, "(Early)", "(Late)", "(Middle)"));
        // The lowercase "earl" still matches "Early", so filtering ignores case; the other two
        // rows must drop out.
        ListTools.filterInPanel(mainView, "earl", "events-filtered");
        assertTrue(ListTools.shows(mainView, "(Early)"));
        assertFalse(ListTools.shows(mainView, "(Late)") || ListTools.shows(mainView, "(Middle)"));
    }

    /** The calendar's Add an Event under a tapped day opens a new event on that day; with its user and a name saved, it lists under that day (two days). */
    @Test
    public void calendarDayAddsEventOnThatDay() {
        open("calendar");
        // The calendar opens on the current month, so a day number tapped below belongs to this
        // YearMonth.
        YearMonth month = YearMonth.now();
        for (int day : new int[] {14, 15}) {
            // Taken again on each pass so that the assertSame after Save checks the same calendar
            // instance comes back to the front.
            EventCalendarFragment calendar = (EventCalendarFragment) current();
            // The text showing the day number sits two levels inside its day cell; the cell's
            // Button is what selects the day.
            View cell = (View) ScreenTools.shown(mainView, Integer.toString(day)).getParent().getParent();
            ScreenTools.tap(ScreenTools.find(cell, Button.class));
            idle();
            // The Add an Event row is looked up in the calendar's own view, which now lists the
            // tapped day.
            ListTools.tapAddRow(mainView, calendar.getView(), mainView.getString(R.string.ADD_AN_EVENT));
            ScreenTools.snap(mainView, "calendar-new-event-" + day);
            ScreenTools.shown(mainView, mainView.getString(R.string.NEW_EVENT));
            ListTools.scrollTo(mainView, current().getView(), mainView.getString(R.string.USERS));
            ScreenTools.tapText(mainView, mainView.getString(R.string.USERS));
            // An event needs its user picked before Save stores it, as
            // eventNeedsStartDateAndEndNotBeforeStart also shows.
            ScreenTools.pickAndSave(mainView, current(), USER);
            ListTools.scrollTo(mainView, current().getView(), mainView.getString(R.string.NAME));
            ScreenTools.type(mainView, mainView.getString(R.string.NAME), "Gig " + day);
            ListTools.press(mainView, R.id.save_button);
            waitForSync();
            String id = db.findIdByValue(TableName.events, "name", "Gig " + day);
            // The start date must be the tapped day: for day 14, month.atDay(14) in ISO form.
            assertEquals(month.atDay(day).toString(), db.getRecordField(TableName.events, id, "dateStart"));
            assertSame(calendar, current());
            // Scrolling to the "(Gig 14)" row fails if the new event is not listed under its day.
            ListTools.scrollTo(mainView, calendar.getView(), "(Gig " + day + ")");
        }
        ScreenTools.snap(mainView, "calendar-day-event");
        // After the loop day 15 is selected, so Gig 14, stored on day 14, must not show there.
        assertFalse(ListTools.shows(mainView, "(Gig 14)"));
    }

    /** A contact made with the Add of an event's contact picker is stored active in the project, listed and picked there. */
    @Test
    public void contactAddedFromEventsContactPicker() {
        String id = storedEvent("Festival", "2027-05-14");
        open("events");
        ScreenTools.tapText(mainView, "(Festival)");
        idle();
        ListTools.tapAddRow(mainView, current().getView(), mainView.getString(R.string.ADD_CONTACTS));
        // The contact picker opens as a popup over the main window, and the contact editor as a
        // second popup over the picker.
        ALPopup picker = ScreenTools.pausingPopup(mainView);
        ListTools.press(picker, R.id.add_button);
        ALPopup editor = ScreenTools.pausingPopup(picker);
        ScreenTools.snap(editor, "event-picker-new-contact");
        ScreenTools.shown(editor, editor.getString(R.string.NEW_CONTACT));
        ScreenTools.type(editor, editor.getString(R.string.NAME), "Jazz Cellar");
        ScreenTools.tap(editor.findViewById(R.id.save_button));
        idle();
        // Passes the editor popup's result to the picker and its ImportPickerFragment, which then
        // lists the new contact.
        ScreenTools.resumingResult(picker, editor, (ImportPickerFragment) picker.getFragmentManager().findFragmentById(R.id.activity_content));
        ScreenTools.snap(picker, "event-picker-with-new-contact");
        ScreenTools.shown(picker, "Jazz Cellar");
        String contact = db.findIdByValue(TableName.contacts, "name", "Jazz Cellar");
        // A contact made here is stored as active ("1") and in the test's project.
        assertEquals("1", db.getRecordField(TableName.contacts, contact, "active"));
        assertEquals(projectId, db.getRecordField(TableName.contacts, contact, "projects"));
        // Save in the picker's overflow hands the picked contacts back to the event editor in the
        // main window.
        ListTools.pickOverflowItem(picker, picker.getString(R.string.BUTTON_SAVE));
        ScreenTools.resumingResult(mainView, picker, current());
        ListTools.press(mainView, R.id.save_button);
        // The event had no contacts before, so the field holds just the new contact's id.
        assertEquals(contact, db.getRecordField(TableName.events, id, "contacts"));
    }

    @Test
    public void addEvent() {
        open("events");
        EventsFragment events = (EventsFragment) current();
        ListTools.press(mainView, R.id.add_button);
        EventEditor editor = (EventEditor) current();
        editor.setTextAndNotify("name", "Gig at the Pub");
        // The month argument 2 is saved as month 03, so pickDate counts months from zero.
        ListTools.pickDate(mainView, mainView.getString(R.string.START_DATE), 2027, 2, 5);
        ListTools.pickDate(mainView, mainView.getString(R.string.END_DATE), 2027, 2, 6);
        // The wheels pick 8, 30 and PM, which shows as 8:30 PM and is stored in 24-hour form as
        // 20:30:00.
        ListTools.pickOnWheels(mainView, mainView.getString(R.string.START_TIME), "8", "30", "PM");
        ScreenTools.snap(mainView, "event-start-time");
        assertTrue(ListTools.shows(mainView, "8:30 PM"));
        // Adds a second user with id "ned" and name Ned, so the picker offers two users.
        addUser("ned", "Ned");
        ListTools.scrollTo(mainView, editor.getView(), mainView.getString(R.string.USERS));
        ScreenTools.tapText(mainView, mainView.getString(R.string.USERS));
        ALPopup picker = ScreenTools.popup(mainView);
        ScreenTools.snap(picker, "event-users-picker");
        ScreenTools.tapText(picker, "Ned");
        ScreenTools.tapText(picker, USER);
        ListTools.pickOverflowItem(picker, mainView.getString(R.string.BUTTON_SAVE));
        // Hands the picker popup's result back to the editor in the main window.
        ScreenTools.popupResult(mainView, picker);
        editor.saveAndClose();
        idle();
        // Exactly one event is stored, so the first key of the table is its id.
        assertEquals(1, db.getTableData(TableName.events).size());
        String id = db.getTableData(TableName.events).keySet().iterator().next();
        assertEquals("20:30:00", db.getRecordField(TableName.events, id, "timeStart"));
        assertEquals("Gig at the Pub", db.getRecordField(TableName.events, id, "name"));
        assertEquals("2027-03-05", db.getRecordField(TableName.events, id, "dateStart"));
        assertEquals("2027-03-06", db.getRecordField(TableName.events, id, "dateEnd"));
        assertEquals(projectId, db.getRecordField(TableName.events, id, "projects"));
        // Picked users are stored as one comma-joined list of user ids.
        assertEquals("ned," + userId, db.getRecordField(TableName.events, id, "users"));
        assertSame(events, current());
        assertTrue(events.visibleIds().contains(id));
    }

    /** An event gets two contacts and a document through its editor's add rows, the contact picker, the document popup and Save. */
    @Test
    public void eventGetsContactsAndDocumentThroughItsAddRows() throws Exception {
        String club = named(TableName.contacts, "Blue Note Club");
        String agency = named(TableName.contacts, "Ace Agency");
        // Puts a file with a PDF header in place so the document popup can attach it.
        downloadedFile("Rider.pdf", "%PDF-1.4\n".getBytes());
        String id = storedEvent("Festival", "2027-05-14");
        open("events");
        ScreenTools.tapText(mainView, "(Festival)");
        idle();
        addPicked(mainView.getString(R.string.ADD_CONTACTS), "Blue Note Club", "Ace Agency");
        // Adds a document named Rider for the test user through the Add a Document row and its
        // popup.
        addWithFile(mainView.getString(R.string.ADD_A_DOCUMENT), "Rider", USER);
        // Each scroll fails unless that row is shown in the editor before Save.
        for (String row : new String[] {"Blue Note Club", "Ace Agency", "Rider"}) ListTools.scrollTo(mainView, current().getView(), row);
        ScreenTools.snap(mainView, "event-add-rows");
        ListTools.press(mainView, R.id.save_button);
        // Both contacts are stored as a comma-joined id list in the order they were picked.
        assertEquals(club + "," + agency, db.getRecordField(TableName.events, id, "contacts"));
        // The event's documents field holds the id of a documents row whose name is Rider.
        assertEquals("Rider", db.getRecordField(TableName.documents, db.getRecordField(TableName.events, id, "documents"), "name"));
    }

    @Test
    public void editEvent() {
        String id = storedEvent("Rehearsal", "2027-04-01");
        open("events");
        EventsFragment events = (EventsFragment) current();
        events.edit(id);
        idle();
        EventEditor editor = (EventEditor) current();
        editor.setTextAndNotify("name", "Dress rehearsal");
        // setDateValue takes the date as ISO text, with no date picker involved.
        editor.setDateValue("dateStart", "2027-04-02");
        editor.saveAndClose();
        idle();
        assertEquals("Dress rehearsal", db.getRecordField(TableName.events, id, "name"));
        assertEquals("2027-04-02", db.getRecordField(TableName.events, id, "dateStart"));
        // Save closes the editor and returns to the same events list, which still lists the edited
        // event.
        assertSame(events, current());
        assertTrue(events.visibleIds().contains(id));
    }

    @Test
    public void deleteEvent() {
        String id = storedEvent("Rehearsal", "2027-04-01");
        open("events");
        EventsFragment events = (EventsFragment) current();
        events.edit(id);
        idle();
        ((EventEditor) current()).onDeleteClicked();
        idle();
        // pressDialog returns true only if the dialog with that tag was shown and pressed. The
        // record is removed only after this confirmation.
        assertTrue(pressDialog("confirmDelete"));
        assertNull(db.getRecord(TableName.events, id));
        assertSame(events, current());
        assertFalse(events.visibleIds().contains(id));
    }

    @Test
    public void calendarShowsEventOnItsDay() {
        String id = storedEvent("Festival", "2027-05-14");
        open("calendar");
        EventCalendarFragment calendar = (EventCalendarFragment) current();
        // The month is chosen first so the day selected next falls in the shown grid.
        calendar.showMonth("2027-05");
        calendar.selectDate("2027-05-14");
        idle();
        // getCell returns null when the event is not listed for the selected day.
        assertNotNull(calendar.getCell(id));
        calendar.selectDate("2027-05-15");
        idle();
        assertNull(calendar.getCell(id));
    }

    @Test
    public void calendarRunsEventToItsEndDay() {
        String id = storedEvent("Tour", "2027-05-20");
        // The event runs into the next month and ends at two in the morning on its end date.
        db.writeField(TableName.events, id, "dateEnd", "2027-06-02");
        db.writeField(TableName.events, id, "timeEnd", "02:00:00");
        open("calendar");
        EventCalendarFragment calendar = (EventCalendarFragment) current();
        calendar.showMonth("2027-06");
        calendar.selectDate("2027-06-01");
        idle();
        // The event is still listed on the day before its end date, a day in the month after its
        // start.
        assertNotNull(calendar.getCell(id));
        calendar.selectDate("2027-06-02");
        idle();
        // On the end date itself it is not listed, so an end this early in the day does not count
        // that day.
        assertNull(calendar.getCell(id));
    }

    @Test
    public void addEventCategory() {
        open("eventCategories");
        CategoryListScreen categories = (CategoryListScreen) current();
        categories.onAddPressed();
        idle();
        CategoryEditor editor = (CategoryEditor) current();
        editor.setTextAndNotify("name", "Concerts");
        editor.saveAndClose();
        idle();
        assertEquals(1, db.getTableData(TableName.eventCategories).size());
        String id = db.getTableData(TableName.eventCategories).keySet().iterator().next();
        assertEquals("Concerts", db.getRecordField(TableName.eventCategories, id, "name"));
        // A new category is stored in the test's project.
        assertEquals(projectId, db.getRecordField(TableName.eventCategories, id, "projects"));
        assertSame(categories, current());
        assertTrue(categories.visibleIds().contains(id));
    }

    @Test
    public void eventNeedsStartDateAndEndNotBeforeStart() {
        open("events");
        ((EventsFragment) current()).onAddPressed();
        idle();
        EventEditor editor = (EventEditor) current();
        editor.setTextAndNotify("name", "Gig");
        // Users are set directly so that only the date rules can stop the save.
        editor.onUsersPicked(new ArrayList<>(Arrays.asList(userId)));
        editor.saveAndClose();
        idle();
        // With no start date, Save shows the validateDate alert.
        assertTrue(pressDialog("validateDate"));
        editor.setDateValue("dateStart", "2027-03-05");
        // An end date one day before the start date triggers the second check.
        editor.setDateValue("dateEnd", "2027-03-04");
        editor.saveAndClose();
        idle();
        assertTrue(pressDialog("validateEndDate"));
        // Neither save stored an event, and the editor stays open for correction.
        assertTrue(db.getTableData(TableName.events).isEmpty());
        assertSame(editor, current());
    }

    /** A new event's name and start date typed before the Users picker stay while the main window is under the picker, and Save stores it with no alert left. */
    @Test
    public void newEventKeepsNameAndDateUnderUsersPicker() {
        open("events");
        ListTools.press(mainView, R.id.add_button);
        EventEditor editor = (EventEditor) current();
        ScreenTools.type(mainView, mainView.getString(R.string.NAME), "Gig at the Pub");
        ListTools.pickDate(mainView, mainView.getString(R.string.START_DATE), 2027, 2, 5);
        ListTools.scrollTo(mainView, editor.getView(), mainView.getString(R.string.USERS));
        ScreenTools.tapText(mainView, mainView.getString(R.string.USERS));
        // Picks the test user and saves the picker; the name and date typed before must still be
        // in the editor.
        ScreenTools.pickAndSave(mainView, current(), USER);
        ListTools.press(mainView, R.id.save_button);
        assertEquals(1, db.getTableData(TableName.events).size());
        String id = db.getTableData(TableName.events).keySet().iterator().next();
        assertEquals("Gig at the Pub", db.getRecordField(TableName.events, id, "name"));
        assertEquals("2027-03-05", db.getRecordField(TableName.events, id, "dateStart"));
        // No DialogFragment may remain, so no alert was left behind; the fragment's tag is the
        // failure message.
        for (Fragment shown : mainView.getFragmentManager().getFragments()) assertFalse(shown.getTag(), shown instanceof DialogFragment);
    }

    @Test
    public void categoryInUseIsNotDeleted() {
        String category = db.writeField(TableName.eventCategories, null, "name", "Concerts");
        db.writeField(TableName.eventCategories, category, "projects", projectId);
        String event = storedEvent("Festival", "2027-05-14");
        // The event's category field points at the category, which puts the category in use.
        db.writeField(TableName.events, event, "category", category);
        open("eventCategories");
        CategoryListScreen categories = (CategoryListScreen) current();
        categories.edit(category);
        idle();
        ((CategoryEditor) current()).onDeleteClicked();
        idle();
        // Deleting a category in use shows the validateDelete alert instead of a confirmation, and
        // the record stays.
        assertTrue(pressDialog("validateDelete"));
        assertNotNull(db.getRecord(TableName.eventCategories, category));
    }

    /** An editable event's contact rows show each contact's name whole beside the row's buttons. */
    @Test
    public void editableEventShowsItsContactsNames() {
        String id = storedEvent("Festival", "2027-05-14");
        String club = named(TableName.contacts, "Blue Note Club");
        // Only the club gets a phone number, so the two contact rows differ.
        db.writeField(TableName.contacts, club, "phone", "555 0100");
        db.writeField(TableName.events, id, "contacts", club + "," + named(TableName.contacts, "Ace Agency"));
        open("events");
        ScreenTools.tapText(mainView, "(Festival)");
        idle();
        ListTools.scrollTo(mainView, current().getView(), "Ace Agency");
        ListView list = ScreenTools.find(current().getView(), ListView.class);
        // Scrolling to Ace Agency may move the club's row away; selecting its position brings it
        // back before both labels are checked.
        list.setSelection(list.getPositionForView(ScreenTools.row(mainView, "Blue Note Club")));
        idle();
        ScreenTools.snap(mainView, "event-contact-rows");
        for (String name : new String[] {"Blue Note Club", "Ace Agency"}) {
            TextView label = (TextView) ScreenTools.shown(mainView, name);
            ScreenTools.assertWhole(label);
            assertEquals(0, label.getLayout().getEllipsisCount(0));
        }
    }

    /** A contact added after an earlier one was removed opens its own editor from its row. */
    @Test
    public void contactAddedAfterARemovedOneOpensItsOwnEditor() {
        String id = storedEvent("Festival", "2027-05-14");
        // The event starts with two contacts; Cafe Mono exists but is not linked yet.
        db.writeField(TableName.events, id, "contacts", named(TableName.contacts, "Blue Note Club") + "," + named(TableName.contacts, "Ace Agency"));
        named(TableName.contacts, "Cafe Mono");
        open("events");
        ScreenTools.tapText(mainView, "(Festival)");
        idle();
        ListTools.scrollTo(mainView, current().getView(), "Blue Note Club");
        // Removes the first contact through its row's remove button before the new one is added.
        ScreenTools.tap(ScreenTools.row(mainView, "Blue Note Club").findViewById(R.id.remove_row_button));
        idle();
        addPicked(mainView.getString(R.string.ADD_CONTACTS), "Cafe Mono");
        ListTools.scrollTo(mainView, current().getView(), "Cafe Mono");
        ScreenTools.tapText(mainView, "Cafe Mono");
        idle();
        ALPopup editor = ScreenTools.popup(mainView);
        ScreenTools.snap(editor, "event-added-contact-editor");
        ScreenTools.shown(editor, "Cafe Mono");
        // The popup must show Cafe Mono and not Ace Agency, the earlier contact that remains.
        assertTrue(ScreenTools.withText(editor, "Ace Agency").isEmpty());
    }

    /** The calendar's weekday headings read on their backgrounds in the dark and in the light colour theme. */
    @Test
    public void calendarWeekdayHeadingsReadInBothThemes() {
        for (int theme : new int[] {R.string.COLOR_THEME_DARK, R.string.COLOR_THEME_LIGHT}) {
            // Each pass sets one theme, leaves the theme screen with Back, and opens the calendar
            // fresh.
            pickColorTheme(theme);
            mainView.onBackPressed();
            idle();
            open("calendar");
            ScreenTools.snap(mainView, "calendar-headings-" + mainView.getString(theme));
            for (int day = 1; day <= 7; day++) {
                // Looks up DAY_NAME_1_ABBR to DAY_NAME_7_ABBR by resource name, one heading per
                // weekday.
                TextView label = (TextView) ScreenTools.shown(mainView, mainView.getString(mainView.getResources().getIdentifier("DAY_NAME_" + day + "_ABBR", "string", mainView.getPackageName())));
                ScreenTools.assertWhole(label);
                ScreenTools.assertReadsOnHeading(label);
            }
            // Two Backs leave the calendar and the schedule menu, so the next theme starts from
            // the same place.
            mainView.onBackPressed();
            mainView.onBackPressed();
            idle();
        }
    }
}
