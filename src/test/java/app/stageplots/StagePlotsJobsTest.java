package app.stageplots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.BandTestBase;
import app.screens.StagePlotEditFragment;
import app.screens.StagePlotFragment;
import app.screens.StagePlotFragment2;
import app.screens.StagePlotListFragment;
import app.screens.StagePlotsMenuFragment;
import com.lanritor.bandhelper.EditAccess;
import com.lanritor.bandhelper.helpers.BandDataStore;

public class StagePlotsJobsTest extends BandTestBase {
    @Test
    public void createPlotPlaceItemAndSave() {
        setPlan("pro");
        db.writeField(BandDataStore.TableName.users, "u1", "editAccess", String.valueOf(EditAccess.all.ordinal()));
        mainMenu().select("stagePlots");
        idle();
        StagePlotsMenuFragment menu = (StagePlotsMenuFragment) current();
        assertNotNull(menu.getCell("stagePlots"));
        menu.openSection("stagePlots");
        idle();
        StagePlotListFragment list = (StagePlotListFragment) current();
        list.onAddPressed();
        idle();
        StagePlotFragment2 plotMenu = (StagePlotFragment2) current();
        plotMenu.editDetails("editDetails");
        idle();
        StagePlotEditFragment editor = (StagePlotEditFragment) current();
        editor.setFieldValue("name", "Club stage");
        editor.saveFromCellButton("continue");
        idle();
        String plotId = db.findIdByValue(BandDataStore.TableName.stagePlots, "name", "Club stage");
        assertTrue(plotId.length() > 0);
        assertEquals(projectId, db.getRecordField(BandDataStore.TableName.stagePlots, plotId, "projects"));
        plotMenu.editLayout("editLayout");
        idle();
        StagePlotFragment stage = (StagePlotFragment) current();
        stage.onCanvasTapped(100f, 100f);
        idle();
        stage.onSectionItemClicked(0, 0);
        stage.saveStagePlot(true);
        assertTrue(db.getRecordField(BandDataStore.TableName.stagePlots, plotId, "items").contains("vocalMic"));
    }
}
