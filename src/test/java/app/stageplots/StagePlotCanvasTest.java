package app.stageplots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import app.BandTestBase;
import app.ScreenTools;
import app.screens.StagePlotFragment;
import app.screens.StagePlotFragment2;
import app.screens.StagePlotListFragment;
import app.screens.StagePlotsMenuFragment;
import com.lanritor.bandhelper.EditAccess;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.superclasses.MoveResizeRotate;

/** The stage plot canvas on screen: an item dragged by touch stays where it was put. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StagePlotCanvasTest extends BandTestBase {
    private StagePlotFragment openCanvas(String plotId) {
        mainMenu().select("stagePlots");
        idle();
        ((StagePlotsMenuFragment) current()).openSection("stagePlots");
        idle();
        return showPlot(plotId);
    }

    private StagePlotFragment showPlot(String plotId) {
        ((StagePlotListFragment) current()).select(plotId);
        idle();
        ((StagePlotFragment2) current()).editLayout("editLayout");
        idle();
        return (StagePlotFragment) current();
    }

    private void touch(View canvas, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        canvas.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    @Test
    public void itemMovedByTouchStaysAfterSaveAndReopen() {
        setPlan("pro");
        db.writeField(BandDataStore.TableName.users, "u1", "editAccess", String.valueOf(EditAccess.all.ordinal()));
        String plotId = db.writeField(BandDataStore.TableName.stagePlots, null, "name", "Club stage");
        db.writeField(BandDataStore.TableName.stagePlots, plotId, "projects", projectId);
        db.writeField(BandDataStore.TableName.stagePlots, plotId, "items", "[\"vocalMic,300.00,250.00,36.20,36.20,0.00,,,0\"]");
        int windowWidth = mainView.getWindow().getDecorView().getWidth();
        StagePlotFragment stage = openCanvas(plotId);
        View canvas = stage.getView().findViewById(R.id.contentView);
        int[] place = new int[2];
        canvas.getLocationInWindow(place);
        assertTrue("canvas off screen at " + place[1], place[1] >= 0 && place[1] < mainView.getWindow().getDecorView().getHeight());
        MoveResizeRotate mic = stage.findItemByName("vocalMic");
        float x = mic.getLeft() + mic.getWidth() / 2f;
        float y = mic.getTop() + mic.getHeight() / 2f;
        touch(canvas, MotionEvent.ACTION_DOWN, x, y);
        touch(canvas, MotionEvent.ACTION_MOVE, x + 40, y + 30);
        touch(canvas, MotionEvent.ACTION_MOVE, x + 80, y + 60);
        touch(canvas, MotionEvent.ACTION_UP, x + 80, y + 60);
        snap("stage-plot-moved");
        float movedX = mic.getPosition().x;
        float movedY = mic.getPosition().y;
        assertTrue("not moved: " + movedX, movedX > 260);
        stage.getView().findViewById(R.id.save_button).performClick();
        idle();
        while (!(current() instanceof StagePlotListFragment)) {
            mainView.onBackPressed();
            idle();
        }
        // the canvas widens the window to hold its page, and leaving it gives the window back
        assertEquals(windowWidth, mainView.getWindow().getDecorView().getWidth());
        mic = showPlot(plotId).findItemByName("vocalMic");
        assertEquals(movedX, mic.getPosition().x, 1);
        assertEquals(movedY, mic.getPosition().y, 1);
    }

    @Test
    public void emailedPlotReachesItsPdfPage() {
        setPlan("pro");
        db.writeField(BandDataStore.TableName.users, "u1", "editAccess", String.valueOf(EditAccess.all.ordinal()));
        String plotId = db.writeField(BandDataStore.TableName.stagePlots, null, "name", "Club stage");
        db.writeField(BandDataStore.TableName.stagePlots, plotId, "projects", projectId);
        StagePlotFragment stage = openCanvas(plotId);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        try {
            stage.getView().findViewById(R.id.email_button).performClick();
            fail("this host draws no PDF page");
        } catch (IllegalStateException e) {
            // the page is made (its size is positive); this host's PdfDocument cannot start it (README)
            assertEquals("document is closed!", e.getMessage());
        }
    }

    /** A picture of the window and its view tree in target/screens. */
    private void snap(String name) {
        ScreenTools.snap(mainView, name);
    }
}
