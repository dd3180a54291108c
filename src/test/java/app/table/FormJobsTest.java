/*
 * Fills the event editor the way a user does and checks that the start date is stored as picked.
 * The test sets the plus plan and goes from schedule to events to add. It types the name, picks
 * the date in its dialog, chooses the user and saves, then looks the event up by its name.
 */
package app.table;

import static org.junit.Assert.assertEquals;


import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import app.BandTestBase;
import app.ScreenTools;
import app.screens.EventEditor;
import app.screens.EventsFragment;
import app.screens.ScheduleMenuFragment;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore.TableName;

/** Editor forms as a user fills them: typing into the fields shown and picking a date. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormJobsTest extends BandTestBase {

    @Test
    public void aDatePickedInTheFormIsStoredAsPicked() {
        setPlan("plus");
        mainMenu().select("schedule");
        idle();
        ((ScheduleMenuFragment) current()).select("events");
        idle();
        ((EventsFragment) current()).onAddPressed();
        idle();
        ScreenTools.type(mainView, mainView.getString(R.string.NAME), "Gig");
        // The picker counts months from 0, so the 2 given here is stored as month 03.
        ListTools.pickDate(mainView, mainView.getString(R.string.START_DATE), 2027, 2, 14);
        ((EventEditor) current()).onUsersPicked(new ArrayList<>(Arrays.asList(userId)));
        ScreenTools.snap(mainView, "event-form");
        mainView.findViewById(R.id.save_button).performClick();
        idle();
        String id = db.findIdByValue(TableName.events, "name", "Gig");
        assertEquals("2027-03-14", db.getRecordField(TableName.events, id, "dateStart"));
    }
}
