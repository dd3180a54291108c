/*
 * Drives the stage plot editor's canvas with MotionEvents as a user would, then checks what
 * survives Save and reopening: item position and size, window width, list layout, and the PDF page
 * size used when emailing. clubStage writes a plot record and gives the user full edit access.
 * openCanvas goes Stage Plots menu > list > plot > Edit Layout, while showPlot repeats the last
 * two steps from the list, which backToList returns to. Touches go straight to the canvas in its
 * own coordinates, except in addByTap, which offsets them by the canvas's window location and
 * sends them through the decor view. PageSize shadows PdfDocument to record the page size before
 * passing the call on.
 */
package app.stageplots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.util.reflector.Reflector.reflector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.os.SystemClock;
import android.text.Layout;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import app.BandTestBase;
import app.ScreenTools;
import app.table.ListTools;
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

    /** A stage plot "Club stage" in the project with these items, on the Pro plan, for a user who may edit all. */
    private String clubStage(String items) {
        // The plan and full editAccess, stored as the ordinal of EditAccess.all, are set before
        // any screen opens.
        setPlan("pro");
        db.writeField(BandDataStore.TableName.users, userId, "editAccess", String.valueOf(EditAccess.all.ordinal()));
        String plotId = db.writeField(BandDataStore.TableName.stagePlots, null, "name", "Club stage");
        db.writeField(BandDataStore.TableName.stagePlots, plotId, "projects", projectId);
        db.writeField(BandDataStore.TableName.stagePlots, plotId, "items", items);
        return plotId;
    }

    /** Goes back until the stage plot list shows. */
    private void backToList() {
        // Each back press is followed by idle, so current() sees the fragment that back left
        // showing.
        while (!(current() instanceof StagePlotListFragment)) {
            mainView.onBackPressed();
            idle();
        }
    }

    /**
     * Precondition: the stage plot list is current, or the cast fails.
     */
    private StagePlotFragment showPlot(String plotId) {
        ((StagePlotListFragment) current()).select(plotId);
        idle();
        ((StagePlotFragment2) current()).editLayout("editLayout");
        idle();
        return (StagePlotFragment) current();
    }

    private void touch(View canvas, int action, float x, float y) {
        // downTime and eventTime are both taken now, and the metaState is 0.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        canvas.dispatchTouchEvent(event);
        // recycle returns the event to the pool once dispatched, and idle then runs what the touch
        // queued.
        event.recycle();
        idle();
    }

    @Test
    public void itemMovedByTouchStaysAfterSaveAndReopen() {
        String plotId = clubStage("[\"vocalMic,300.00,250.00,36.20,36.20,0.00,,,0\"]");
        // Read before the canvas opens, to compare once the canvas is left.
        int windowWidth = mainView.getWindow().getDecorView().getWidth();
        StagePlotFragment stage = openCanvas(plotId);
        View canvas = stage.getView().findViewById(R.id.contentView);
        int[] place = new int[2];
        canvas.getLocationInWindow(place);
        // place[1] is the canvas top in window pixels, and it must fall inside the decor view's
        // height.
        assertTrue("canvas off screen at " + place[1], place[1] >= 0 && place[1] < mainView.getWindow().getDecorView().getHeight());
        MoveResizeRotate mic = stage.findItemByName("vocalMic");
        // The gesture starts at the mic's centre, in canvas coordinates, because the events go to
        // the canvas directly.
        float x = mic.getLeft() + mic.getWidth() / 2f;
        float y = mic.getTop() + mic.getHeight() / 2f;
        touch(canvas, MotionEvent.ACTION_DOWN, x, y);
        // Two moves of 40 across and 30 down end 80 right and 60 below the start, and the up comes
        // at that same point.
        touch(canvas, MotionEvent.ACTION_MOVE, x + 40, y + 30);
        touch(canvas, MotionEvent.ACTION_MOVE, x + 80, y + 60);
        touch(canvas, MotionEvent.ACTION_UP, x + 80, y + 60);
        snap("stage-plot-moved");
        float movedX = mic.getPosition().x;
        float movedY = mic.getPosition().y;
        assertTrue("not moved: " + movedX, movedX > 260);
        // performClick runs the save button's listener directly, without a touch.
        stage.getView().findViewById(R.id.save_button).performClick();
        idle();
        backToList();
        // the canvas widens the window to hold its page, and leaving it gives the window back
        assertEquals(windowWidth, mainView.getWindow().getDecorView().getWidth());
        mic = showPlot(plotId).findItemByName("vocalMic");
        // A tolerance of 1 allows for rounding when the position goes through the two-decimal
        // items text and back.
        assertEquals(movedX, mic.getPosition().x, 1);
        assertEquals(movedY, mic.getPosition().y, 1);
    }

    @Test
    public void itemDraggedLowKeepsItsSizeAfterSaveAndReopen() {
        String plotId = clubStage("[\"vocalMic,300.00,250.00,36.20,36.20,0.00,,,0\"]");
        StagePlotFragment stage = openCanvas(plotId);
        View canvas = stage.getView().findViewById(R.id.contentView);
        // the whole letter page (792 x 612) is laid out, not only its top part
        assertEquals(612, canvas.getHeight());
        MoveResizeRotate mic = stage.findItemByName("vocalMic");
        // The size is read before the drag, to show that a low drop leaves it unchanged.
        int width = mic.getSize().width();
        int height = mic.getSize().height();
        float x = mic.getLeft() + mic.getWidth() / 2f;
        float y = mic.getTop() + mic.getHeight() / 2f;
        touch(canvas, MotionEvent.ACTION_DOWN, x, y);
        // Five moves of 50 take the finger down at 50, 100, 150, 200 and 250, and the up comes at
        // 250.
        for (int step = 1; step <= 5; step++) {
            touch(canvas, MotionEvent.ACTION_MOVE, x, y + step * 50);
        }
        touch(canvas, MotionEvent.ACTION_UP, x, y + 250);
        snap("stage-plot-low");
        float movedY = mic.getPosition().y;
        assertTrue("not moved low: " + movedY, movedY > 400);
        View save = stage.getView().findViewById(R.id.save_button);
        int[] at = new int[2];
        save.getLocationInWindow(at);
        // The save button's bottom, in window pixels, must lie within the display height even
        // though the whole page is laid out.
        assertTrue("save button below the screen at " + at[1], at[1] + save.getHeight() <= app.getResources().getDisplayMetrics().heightPixels);
        ScreenTools.tap(save);
        idle();
        backToList();
        mic = showPlot(plotId).findItemByName("vocalMic");
        assertEquals(movedY, mic.getPosition().y, 1);
        assertEquals(width, mic.getSize().width());
        assertEquals(height, mic.getSize().height());
    }

    @Test
    public void tapsOnEmptyPageAddItemsThroughTheMenu() {
        // An empty JSON array gives a plot with no items.
        StagePlotFragment stage = openCanvas(clubStage("[]"));
        View canvas = stage.getView().findViewById(R.id.contentView);
        addByTap(canvas, 100, 100, "Vocal Mic");
        addByTap(canvas, 300, 200, "Instrument Mic");
        snap("stage-plot-added");
        assertNotNull(stage.findItemByName("vocalMic"));
        assertNotNull(stage.findItemByName("instrumentMic"));
    }

    /** A finger's tap at this place of the canvas, given to the window as the screen gives it, opens the add menu; picks this item of its Input List there. */
    private void addByTap(View canvas, float x, float y, String item) {
        // The latest popup before the tap is kept, so a newly opened menu can be told from an old
        // one.
        PopupMenu before = ShadowPopupMenu.getLatestPopupMenu();
        int[] at = new int[2];
        canvas.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Canvas-relative x,y plus at[] gives the window coordinates the decor view expects,
            // and both events share the same downTime.
            MotionEvent event = MotionEvent.obtain(now, SystemClock.uptimeMillis(), action, at[0] + x, at[1] + y, 0);
            mainView.getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertNotSame("no add menu", before, menu);
        ListTools.pickMenuItem("Input List");
        // The item list is read from the submenu of the menu's first item.
        Menu inputs = menu.getMenu().getItem(0).getSubMenu();
        for (int i = 0; i < inputs.size(); i++) {
            // Each matching title is clicked through the listener held by the shadow, not through
            // the menu's views. A title that matches nothing adds nothing, and the caller's
            // assertNotNull then fails.
            if (item.contentEquals(inputs.getItem(i).getTitle())) Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(inputs.getItem(i));
        }
        idle();
    }

    @Test
    @Config(shadows = PageSize.class)
    public void emailedPlotReachesItsPdfPage() {
        String plotId = clubStage("[]");
        StagePlotFragment stage = openCanvas(plotId);
        try {
            // The email button builds the PDF. On this host startPage throws, and checking the
            // message lets any other failure still fail the test.
            stage.getView().findViewById(R.id.email_button).performClick();
            fail("this host draws no PDF page");
        } catch (IllegalStateException e) {
            // the page is made; this host's PdfDocument cannot start it (README)
            assertEquals("document is closed!", e.getMessage());
        }
        // the page is the plot's letter page, 792 x 612 points
        assertEquals(792, PageSize.width);
        assertEquals(612, PageSize.height);
    }

    /** Notes the size of the page the program starts, then lets the host's PdfDocument start it. */
    @Implements(PdfDocument.class)
    public static class PageSize {
        /**
         * Static, so the test method can read them without reaching the shadow instance; they hold
         * the size of the last page started.
         */
        static int width;
        static int height;
        /**
         * The PdfDocument this shadow stands for, needed to call its real method.
         */
        @RealObject PdfDocument document;

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
            width = info.getPageWidth();
            height = info.getPageHeight();
            // A reflector call through a @Direct method runs PdfDocument's real startPage, not
            // this shadow again, so the host's own behaviour and exception still happen.
            return reflector(Starter.class, document).startPage(info);
        }

        @ForType(PdfDocument.class)
        interface Starter {
            @Direct
            PdfDocument.Page startPage(PdfDocument.PageInfo info);
        }
    }

    /** A plot's Input List (two vocal mics and a DI, numbered and labelled) and Other List (a riser and a chair) show every row whole beside its icon, on screen and after Save and reopening. */
    @Test
    public void listsShowEveryRowWithItsIcon() {
        // The three input entries carry a label and a number, while the riser and chair entries
        // carry fewer fields than the mics.
        String plotId = clubStage("[\"vocalMic,200.00,420.00,36.20,36.20,0.00,Vox,1,0\",\"vocalMic,300.00,420.00,36.20,36.20,0.00,Backing vocal left,2,0\","
                + "\"diBox,400.00,420.00,36.20,36.20,0.00,Acoustic guitar DI,3,0\",\"riser,550.00,450.00\",\"chair,680.00,450.00\"]");
        StagePlotFragment stage = openCanvas(plotId);
        snap("stage-plot-lists");
        assertListWhole(stage, R.id.input_list_text, 3);
        assertListWhole(stage, R.id.other_list_text, 2);
        ScreenTools.touch(stage.getView().findViewById(R.id.save_button));
        // The save touch is followed directly by backToList, which idles after each back press.
        backToList();
        stage = showPlot(plotId);
        snap("stage-plot-lists-reopened");
        assertListWhole(stage, R.id.input_list_text, 3);
        assertListWhole(stage, R.id.other_list_text, 2);
    }

    /** Fails unless the list's text shows these rows, one line each and none cut, each beside its icon, and the list lies in the page. */
    private void assertListWhole(StagePlotFragment stage, int textId, int rows) {
        TextView text = stage.getView().findViewById(textId);
        Layout layout = text.getLayout();
        // Rows are counted first by newlines, then by the layout's lines; if the two counts
        // differ, a row wrapped.
        assertEquals(rows, text.getText().toString().split("\n").length);
        assertEquals("wrapped: " + text.getText(), rows, layout.getLineCount());
        // A view shorter than its text layout clips the bottom lines.
        assertTrue("cut: " + text.getHeight() + " < " + layout.getHeight(), text.getHeight() >= layout.getHeight());
        ViewGroup list = (ViewGroup) text.getParent();
        List<View> icons = new ArrayList<>();
        // Only ImageViews holding a drawable count as icons, kept in child order, so the i-th icon
        // pairs with line i.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof ImageView && ((ImageView) list.getChildAt(i)).getDrawable() != null) icons.add(list.getChildAt(i));
        }
        assertEquals(rows, icons.size());
        for (int i = 0; i < rows; i++) {
            View icon = icons.get(i);
            // Icon and text are both children of list, so subtracting text.getTop() puts the
            // icon's centre in the text's coordinates. For example, icon top 40 and bottom 60 with
            // text top 20 give middle 30, which must lie between line i's top and bottom.
            float middle = (icon.getTop() + icon.getBottom()) / 2f - text.getTop();
            assertTrue("icon " + i + " off its row", icon.getWidth() > 0 && icon.getRight() <= text.getLeft()
                    && middle >= layout.getLineTop(i) && middle <= layout.getLineBottom(i));
        }
        // The text must end within the list's own width and height.
        assertTrue("text out of its list", text.getRight() <= list.getWidth() && text.getBottom() <= list.getHeight());
        ViewGroup page = stage.getView().findViewById(R.id.contentView);
        Rect inPage = new Rect(0, 0, list.getWidth(), list.getHeight());
        // Moves the list's rect from its own coordinates into the page's, so containment is
        // checked against the page at 0,0 and its width and height.
        page.offsetDescendantRectToMyCoords(list, inPage);
        assertTrue("list off the page: " + inPage, new Rect(0, 0, page.getWidth(), page.getHeight()).contains(inPage));
    }

    /** A picture of the window and its view tree in target/screens. */
    private void snap(String name) {
        ScreenTools.snap(mainView, name);
    }
}
