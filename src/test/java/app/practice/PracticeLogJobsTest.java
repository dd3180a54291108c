package app.practice;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import app.BandTestBase;
import app.screens.GoalEditor;
import app.screens.GoalsScreen;
import app.screens.PracticeLogFragment;
import app.screens.PracticeLogTotalsScreen;
import app.screens.PracticeSessionFragment;
import app.screens.PracticeSessionsFragment;
import app.table.TableFragment;
import com.lanritor.bandhelper.helpers.BandDataStore;

public class PracticeLogJobsTest extends BandTestBase {
    @Test
    public void logGoalAndSessionShownInListAndTotals() throws InterruptedException {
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
        String goalId = db.findIdByValue(BandDataStore.TableName.practiceGoals, "name", "Scales");
        assertEquals("1", db.getRecordField(BandDataStore.TableName.practiceGoals, goalId, "status"));

        log.openSection("sessions");
        idle();
        ((PracticeSessionsFragment) current()).onAddPressed();
        idle();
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
        waitForRow(sessions, sessionId);
        assertEquals("30:00 - 1 goal", sessions.getCell(sessionId).subtitle());
        log.openSection("totals");
        idle();
        PracticeLogTotalsScreen totals = (PracticeLogTotalsScreen) current();
        ViewGroup bar = (ViewGroup) totals.getCell("1").customView;
        assertEquals("0:30", ((TextView) bar.getChildAt(0)).getText().toString());
    }

    /** Lists load their rows on a worker thread; waits until the row is there. */
    private void waitForRow(TableFragment list, String id) throws InterruptedException {
        for (int i = 0; i < 50 && list.getCell(id) == null; i++) {
            Thread.sleep(100);
            idle();
        }
    }
}
