/*
 * Robolectric UI tests for the practice log. Each test writes goals and sessions straight into the
 * store with db.writeField, opens the log from the main menu, and switches the PracticeLogFragment
 * between its sessions, goals and totals sections. It then checks the rows, the editors and the
 * stored fields. Every navigation step is followed by idle() before current() is read and cast to
 * the screen that step is expected to show. A session refers to a goal through a field named
 * "goal_" plus the goal id, whose value is a time: 30 shows as 30:00 in the session list and 0:30
 * in the totals.
 */
package app.practice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import app.BandTestBase;
import com.lanritor.bandhelper.R;
import app.table.ListTools;
import app.ScreenTools;
import app.screens.GoalEditor;
import app.screens.GoalsScreen;
import app.screens.PracticeLogFragment;
import app.screens.PracticeLogTotalsScreen;
import app.screens.PracticeSessionFragment;
import app.screens.PracticeSessionsFragment;
import com.lanritor.bandhelper.helpers.BandDataStore;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PracticeLogJobsTest extends BandTestBase {
    /**
     * Two goals each get one session, so a filter on one goal has a row to keep and a row to hide.
     */
    @Test
    public void goalFilterListsThatGoalsSessionsAndIsRemembered() {
        setPlan("pro");
        String scales = goal("Scales");
        String songs = goal("Songs");
        String a = session("2026-12-01", scales);
        String b = session("2026-12-02", songs);
        mainMenu().select("practiceLog");
        idle();
        PracticeLogFragment log = (PracticeLogFragment) current();
        log.openSection("sessions");
        idle();
        ListTools.press(mainView, R.id.search_button);
        // Picking Scales under Goal must leave only session a, which belongs to that goal.
        ListTools.pick(mainView, "Goal", "Scales");
        PracticeSessionsFragment sessions = (PracticeSessionsFragment) current();
        assertNotNull(sessions.getCell(a));
        assertNull(sessions.getCell(b));
        // After the search panel is pressed again and the section reopened, current() is read
        // afresh. The same two assertions then check that the Scales choice is still applied.
        ListTools.press(mainView, R.id.search_button);
        log.openSection("sessions");
        idle();
        ScreenTools.snap(mainView, "sessions-goal");
        sessions = (PracticeSessionsFragment) current();
        assertNotNull(sessions.getCell(a));
        assertNull(sessions.getCell(b));
    }

    /** A reload that comes while the list's own load has yet to report (as a sync's refresh does) keeps the rows. */
    @Test
    public void sessionsStayWhenTheListReloadsDuringItsLoad() {
        setPlan("pro");
        String sessionId = session("2026-12-01", goal("Scales"));
        mainMenu().select("practiceLog");
        idle();
        ((PracticeLogFragment) current()).openSection("sessions");
        idle();
        PracticeSessionsFragment sessions = (PracticeSessionsFragment) current();
        // The two reloads run back to back with no idle() between them, so the second one starts
        // while the first load has yet to report.
        sessions.reload(true, true);
        sessions.reload(true, false);
        idle();
        assertNotNull(sessions.getCell(sessionId));
    }

    /**
     * Creates a goal owned by the selected user. No status field is written here, unlike addGoal
     * below.
     */
    private String goal(String name) {
        String id = db.writeField(BandDataStore.TableName.practiceGoals, null, "name", name);
        db.writeField(BandDataStore.TableName.practiceGoals, id, "user", app.getSelectedUser());
        return id;
    }

    /**
     * Writes a session with the given date, linked to one goal with the value "20". The null-id
     * write creates the record, and its returned id addresses the later writes.
     */
    private String session(String date, String goalId) {
        String id = db.writeField(BandDataStore.TableName.practiceSessions, null, "date", date);
        db.writeField(BandDataStore.TableName.practiceSessions, id, "user", app.getSelectedUser());
        db.writeField(BandDataStore.TableName.practiceSessions, id, "goal_" + goalId, "20");
        return id;
    }

    @Test
    public void logGoalAndSessionShownInListAndTotals() {
        setPlan("pro");
        mainMenu().select("practiceLog");
        idle();
        PracticeLogFragment log = (PracticeLogFragment) current();
        log.openSection("goals");
        idle();
        ((GoalsScreen) current()).onAddPressed();
        idle();
        GoalEditor goalEditor = (GoalEditor) current();
        goalEditor.setFieldValue("name", "Scales");
        goalEditor.saveAndClose();
        idle();
        // The editor hands back no id, so the new goal is found by its name. Its status "1" comes
        // from the save, since the test never enters one.
        String goalId = db.findIdByValue(BandDataStore.TableName.practiceGoals, "name", "Scales");
        assertEquals("1", db.getRecordField(BandDataStore.TableName.practiceGoals, goalId, "status"));

        log.openSection("sessions");
        idle();
        ListTools.press(mainView, R.id.add_button);
        PracticeSessionFragment session = (PracticeSessionFragment) current();
        session.setDateValue("date", "2026-12-01");
        session.setFieldValue("goal_" + goalId, "30");
        session.saveAndClose();
        idle();
        String sessionId = db.findIdByValue(BandDataStore.TableName.practiceSessions, "date", "2026-12-01");
        assertEquals("30", db.getRecordField(BandDataStore.TableName.practiceSessions, sessionId, "goal_" + goalId));

        log.openSection("sessions");
        idle();
        PracticeSessionsFragment sessions = (PracticeSessionsFragment) current();
        // The value 30 entered on the editor shows in the list as "30:00" followed by the count of
        // goals the session has.
        assertEquals("30:00 - 1 goal", sessions.getCell(sessionId).subtitle());
        log.openSection("totals");
        idle();
        PracticeLogTotalsScreen totals = (PracticeLogTotalsScreen) current();
        // The totals cell's custom view is a ViewGroup whose first child is the TextView that
        // holds the summed time.
        ViewGroup bar = (ViewGroup) totals.getCell("1").customView;
        assertEquals("0:30", ((TextView) bar.getChildAt(0)).getText().toString());
    }

    /** The Totals' filter rows show their controls whole, and Year tapped regroups the totals by year. */
    @Test
    public void totalsFiltersShowWholeAndYearRegroups() {
        setPlan("pro");
        String scales = goal("Scales");
        // Three sessions of 20 each: one in the earlier year and two in the later one. Grouped by
        // year, the later row sums 20 + 20 = 40 and shows "0:40".
        session("2025-06-01", scales);
        session("2026-03-01", scales);
        session("2026-12-01", scales);
        mainMenu().select("practiceLog");
        idle();
        ((PracticeLogFragment) current()).openSection("totals");
        idle();
        ScreenTools.snap(mainView, "totals-filters");
        // The first child of the Sort by row's field_wrapper, and then every time interval label,
        // must be shown whole.
        ScreenTools.assertWhole(((ViewGroup) ScreenTools.row(mainView, "Sort by").findViewById(R.id.field_wrapper)).getChildAt(0));
        for (String choice : app.getTimeIntervalLabels()) ScreenTools.assertWhole(ScreenTools.shown(mainView, choice));
        ScreenTools.tapText(mainView, "Year");
        idle();
        // The list is scrolled until the earlier year's row is reached, so both year rows have
        // been laid out before the order is checked.
        ListTools.scrollTo(mainView, current().getView(), "2025");
        ScreenTools.snap(mainView, "totals-by-year");
        // newest first, the two sessions of 2026 in one row
        assertTrue(ListTools.inOrder(mainView, "2026", "2025") && ListTools.shows(mainView, "0:40"));
    }

    @Test
    public void goalInUseIsKeptAndUnusedGoalIsDeleted() {
        setPlan("pro");
        String used = addGoal("Scales");
        String unused = addGoal("Chords");
        // The session is tied to the used goal with the value 15 and is written with no user.
        String sessionId = db.writeField(BandDataStore.TableName.practiceSessions, null, "date", "2026-12-01");
        db.writeField(BandDataStore.TableName.practiceSessions, sessionId, "goal_" + used, "15");
        mainMenu().select("practiceLog");
        idle();
        ((PracticeLogFragment) current()).openSection("goals");
        idle();
        GoalsScreen goals = (GoalsScreen) current();
        // The unused goal is removed through deleteItem, with no confirmation step.
        goals.edit(unused);
        idle();
        ((GoalEditor) current()).deleteItem();
        idle();
        goals.edit(used);
        idle();
        GoalEditor editor = (GoalEditor) current();
        // Deleting the goal that a session refers to brings up the dialog tagged validateDelete.
        // The asserts below show that nothing is removed at that point: the used goal and its
        // session stay, and only the unused goal is gone.
        editor.onDeleteClicked();
        idle();
        assertNotNull(editor.getFragmentManager().findFragmentByTag("validateDelete"));
        assertTrue(db.getTableData(BandDataStore.TableName.practiceGoals).containsKey(used));
        assertFalse(db.getTableData(BandDataStore.TableName.practiceGoals).containsKey(unused));
        assertTrue(db.getTableData(BandDataStore.TableName.practiceSessions).containsKey(sessionId));
    }

    @Test
    public void sessionWithoutDateIsRefused() {
        setPlan("pro");
        String goalId = addGoal("Scales");
        mainMenu().select("practiceLog");
        idle();
        ((PracticeLogFragment) current()).openSection("sessions");
        idle();
        ((PracticeSessionsFragment) current()).onAddPressed();
        idle();
        PracticeSessionFragment session = (PracticeSessionFragment) current();
        // Only the goal's value is entered and no date. The save must leave the sessions table
        // empty and keep the session editor as the current screen.
        session.setFieldValue("goal_" + goalId, "30");
        session.saveAndClose();
        idle();
        assertTrue(db.getTableData(BandDataStore.TableName.practiceSessions).isEmpty());
        assertTrue(current() instanceof PracticeSessionFragment);
    }

    /** A tap on a session's row opens its editor, and notes typed there are saved. */
    @Test
    public void tapOnSessionRowOpensItsEditor() {
        setPlan("pro");
        String sessionId = session("2026-12-01", goal("Scales"));
        // This path uses visible labels rather than fragment calls: the menu entry, the section,
        // then the session row found by its short date label.
        ScreenTools.tapText(mainView, mainView.getString(R.string.PRACTICE_LOG));
        idle();
        ScreenTools.tapText(mainView, mainView.getString(R.string.SESSIONS));
        idle();
        ScreenTools.tapText(mainView, "12/1/26");
        idle();
        ScreenTools.snap(mainView, "session-editor");
        ScreenTools.type(mainView, mainView.getString(R.string.NOTES), "Slow tempo");
        ListTools.press(mainView, R.id.save_button);
        assertEquals("Slow tempo", db.getRecordField(BandDataStore.TableName.practiceSessions, sessionId, "notes"));
    }

    /**
     * Unlike goal(), this marks the goal with status "1" and assigns it to the test base's userId
     * rather than to the selected user.
     */
    private String addGoal(String name) {
        String id = db.writeField(BandDataStore.TableName.practiceGoals, null, "name", name);
        db.writeField(BandDataStore.TableName.practiceGoals, id, "status", "1");
        db.writeField(BandDataStore.TableName.practiceGoals, id, "user", userId);
        return id;
    }
}
