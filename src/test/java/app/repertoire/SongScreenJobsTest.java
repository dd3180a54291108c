/*
 * Robolectric tests that put one song into a set list in the test database, open it on the song
 * screen with the More Buttons layout and check what the document viewer does. They cover the
 * sharp button transposing chords, a PDF showing its first page, a pen stroke kept after leaving,
 * chord colouring with the page index following the scroll, and a key starting auto-scroll. Each
 * test writes its records through song() or pdfSong() before it calls openSongScreen. The PDF
 * tests swap the platform PdfRenderer for the PdfBoxRenderer shadows, which load the file with
 * PDFBox and paint each page into the bitmap the viewer passes in. The helpers touch and
 * pickFromMenu feed in events and menu choices, and idle() lets the queued main-thread work run.
 */
package app.repertoire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import app.BandTestBase;
import app.ScreenTools;
import app.screens.ChooserFragment;
import app.screens.MainScreen;
import app.screens.SetListsFragment;
import com.lanritor.bandhelper.helpers.BandDataStore.TableName;
import com.lanritor.bandhelper.helpers.CanvasTool;
import com.lanritor.bandhelper.helpers.DocumentViewer;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

/** The song screen of a set list: the song's document in the viewer, transposed, annotated and scrolled. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SongScreenJobsTest extends BandTestBase {
    /** A set list with one song, opened on the song screen with the More Buttons layout. */
    private MainScreen openSongScreen(String song) {
        // Writing with a null id creates a set list record and returns its new id. The projects
        // field ties the list to the test project.
        String list = db.writeField(TableName.setLists, null, "name", "Gig");
        db.writeField(TableName.setLists, list, "projects", projectId);
        // The songs field holds the song id after a leading "-,", the same form songScreen in the
        // layout tests writes for two songs.
        db.writeField(TableName.setLists, list, "songs", "-," + song);
        // The default layouts must exist, or there would be no "Layout More Buttons" entry to tap
        // below.
        app.createDefaultLayouts();
        mainMenu().select("repertoire");
        // Each navigation step is followed by idle() so its fragment transaction has finished
        // before current() is cast to the next screen type.
        idle();
        ((ChooserFragment) current()).openSection("setLists");
        idle();
        ((SetListsFragment) current()).select(list);
        idle();
        ScreenTools.tapText(mainView, "Layout More Buttons");
        idle();
        return (MainScreen) current();
    }

    /**
     * Creates an active song in the test project and returns its id. Callers add chords, lyrics or
     * documents afterwards, all before the screen is opened.
     */
    private String song(String name) {
        String id = db.writeField(TableName.songs, null, "name", name);
        db.writeField(TableName.songs, id, "projects", projectId);
        db.writeField(TableName.songs, id, "active", "1");
        return id;
    }

    @Test
    public void sharpButtonTransposesShownChords() throws InterruptedException {
        String id = song("One");
        db.writeField(TableName.songs, id, "chords", "C G Am F");
        DocumentViewer viewer = openSongScreen(id).getDocumentViewer();
        // Before any transposing, the viewer shows the chords text exactly as stored.
        assertEquals("C G Am F", viewer.getTextView().getText().toString());
        View sharp = viewer.getTransposeToolbar().getSharpButton();
        assertTrue(sharp.isShown());
        snap("song-transpose-toolbar");
        // Both transpose buttons must lie wholly inside the window, not merely be shown.
        ScreenTools.assertWhole(sharp);
        ScreenTools.assertWhole(viewer.getTransposeToolbar().getFlatButton());
        sharp.performClick();
        // the chords are transposed on a background thread, then shown on the main one
        for (int i = 0; i < 100 && !viewer.getTextView().getText().toString().contains("#"); i++) {
            Thread.sleep(20);
            idle();
        }
        snap("song-transposed");
        // Each chord moves up one semitone: C to C#, G to G#, Am to A#m and F to F#.
        assertEquals("C# G# A#m F#", viewer.getTextView().getText().toString());
    }

    /** A song whose document is a PDF of two pages, made here with OpenPDF. */
    private String pdfSong() throws Exception {
        // The PDF goes into the directory named by the fileDownloadDirectory setting as "Chart -
        // <id>.pdf", built from the record's name and id. mkdirs creates the directory when it is
        // missing.
        File dir = new File(app.getSetting("fileDownloadDirectory"));
        dir.mkdirs();
        String doc = db.writeField(TableName.documents, null, "name", "Chart");
        db.writeField(TableName.documents, doc, "format", "pdf");
        db.writeField(TableName.documents, doc, "active", "1");
        db.writeField(TableName.documents, doc, "projects", projectId);
        Document pdf = new Document();
        PdfWriter.getInstance(pdf, new FileOutputStream(new File(dir, "Chart - " + doc + ".pdf")));
        pdf.open();
        pdf.add(new Paragraph("Page one"));
        // newPage starts a second page, so the file has two pages with one line of text each.
        pdf.newPage();
        pdf.add(new Paragraph("Page two"));
        // Closing the OpenPDF document finishes writing the file before the song is linked to it.
        pdf.close();
        String id = song("One");
        db.writeField(TableName.songs, id, "documents", doc);
        return id;
    }

    @Test
    @Config(shadows = {PdfBoxRenderer.class, PdfBoxRenderer.PdfBoxPage.class})
    public void pdfDocumentShowsItsFirstPage() throws Exception {
        String id = pdfSong();
        // The song's documents field holds the single document id that pdfSong wrote, and the
        // viewer must report that same id.
        String doc = db.getRecordField(TableName.songs, id, "documents");
        DocumentViewer viewer = openSongScreen(id).getDocumentViewer();
        snap("song-pdf");
        assertEquals(doc, viewer.getDocumentId());
        // The first ImageView in the viewer's tree is taken as the rendered first page.
        ImageView first = ScreenTools.find(viewer, ImageView.class);
        assertNotNull("no page shown", first);
        Bitmap page = ((BitmapDrawable) first.getDrawable()).getBitmap();
        // Counts the pixels in the top quarter of the bitmap whose red channel is below 128. On a
        // white page only the drawn text gives such pixels, so more than 20 means the "Page one"
        // line was painted.
        int dark = 0;
        for (int y = 0; y < page.getHeight() / 4; y++) {
            for (int x = 0; x < page.getWidth(); x++) if (Color.red(page.getPixel(x, y)) < 128) dark++;
        }
        assertTrue("the first page shows no text", dark > 20);
    }

    @Test
    @Config(shadows = {PdfBoxRenderer.class, PdfBoxRenderer.PdfBoxPage.class})
    public void penStrokeOnADocumentIsKeptAfterLeaving() throws Exception {
        String id = pdfSong();
        DocumentViewer viewer = openSongScreen(id).getDocumentViewer();
        // A first tap at (100, 100) must bring up an ImageButton, which the test uses as the
        // annotation tools button.
        touch(viewer, MotionEvent.ACTION_DOWN, 100, 100);
        touch(viewer, MotionEvent.ACTION_UP, 100, 100);
        idle();
        ImageButton tools = ScreenTools.find(viewer, ImageButton.class);
        assertNotNull("no annotation tools", tools);
        tools.performClick();
        // The first menu picks the pen by its ordinal in CanvasTool, and the second menu that
        // appears picks its item at index 1.
        pickFromMenu(CanvasTool.pen.ordinal());
        pickFromMenu(1);
        // One stroke from (50, 50) through (100, 80) to (150, 120), in view coordinates.
        touch(viewer, MotionEvent.ACTION_DOWN, 50, 50);
        touch(viewer, MotionEvent.ACTION_MOVE, 100, 80);
        touch(viewer, MotionEvent.ACTION_UP, 150, 120);
        // Leaving the screen with Back must store the stroke in the document record's annotations
        // text. The assertion message prints the whole text on failure.
        mainView.onBackPressed();
        idle();
        String annotations = db.getRecordField(TableName.documents, db.getRecordField(TableName.songs, id, "documents"), "annotations");
        assertTrue(annotations, annotations.contains("\"tool\":1"));
    }

    @Test
    public void chordsShowInTheChordColourAndScrollingFollowsThePage() {
        String id = song("One");
        // The first line carries the chords C and G in brackets. The 100 lines after it make the
        // text long enough to span several screen heights.
        StringBuilder lyrics = new StringBuilder("[C]Hello [G]world<br />\n");
        for (int i = 0; i < 100; i++) lyrics.append("Line ").append(i).append("<br />\n");
        db.writeField(TableName.songs, id, "lyrics", lyrics.toString());
        app.putSetting("chordsColor", "2");
        DocumentViewer viewer = openSongScreen(id).getDocumentViewer();
        Spanned text = (Spanned) viewer.getTextView().getText();
        // Exactly one colour span must overlap characters 1 to 2 of the shown text. With
        // chordsColor set to "2", its colour must be 0xFFFB912E.
        ForegroundColorSpan[] chord = text.getSpans(1, 2, ForegroundColorSpan.class);
        assertEquals(1, chord.length);
        assertEquals(0xFFFB912E, chord[0].getForegroundColor());
        // Scrolls to two view heights plus 10 px; with a view 800 px high that is y = 1610. The
        // viewer must then report page index 2.
        viewer.getScrollView().scrollTo(0, viewer.getScrollView().getHeight() * 2 + 10);
        idle();
        assertEquals(2, viewer.getPageIndex());
    }

    @Test
    public void autoScrollKeyScrollsTheLyrics() {
        String id = song("One");
        StringBuilder lyrics = new StringBuilder();
        for (int i = 0; i < 100; i++) lyrics.append("Line ").append(i).append("<br />\n");
        db.writeField(TableName.songs, id, "lyrics", lyrics.toString());
        // With documents "0", duration 200 and the bluetoothInput1 setting written, the screen
        // opens showing the lyrics. Pressing key 1 must then start auto-scroll.
        db.writeField(TableName.songs, id, "documents", "0");
        db.writeField(TableName.songs, id, "duration", "200");
        app.putSetting("bluetoothInput1", "114");
        DocumentViewer viewer = openSongScreen(id).getDocumentViewer();
        mainView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
        // Advances the main looper clock by three seconds, so the scroll steps posted in that time
        // run before the scroll position is checked.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        snap("song-auto-scroll");
        assertTrue(viewer.getAutoScrollDocumentsRunning());
        assertTrue(viewer.getScrollView().getScrollY() > 0);
    }

    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event at view-local coordinates, with the down time equal to the event
        // time. It goes straight to the view, and recycle returns it to the pool afterwards.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private void pickFromMenu(int index) {
        // Acts on the most recently created PopupMenu by calling its item click listener directly
        // with the item at this index, so the menu never has to be drawn.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(index));
        idle();
    }

    /** The host's PdfRenderer has no native backend: this one draws the pages with PDFBox. */
    @Implements(PdfRenderer.class)
    public static class PdfBoxRenderer {
        /**
         * Loaded once by the constructor; every page shadow reads its sizes and images from this
         * document.
         */
        PDDocument document;

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws IOException {
            document = PDDocument.load(new FileInputStream(input.getFileDescriptor()));
        }

        @Implementation
        protected int getPageCount() {
            return document.getNumberOfPages();
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) throws Exception {
            // The Page constructor is not public, so openPage builds the page through reflection.
            java.lang.reflect.Constructor<PdfRenderer.Page> make = PdfRenderer.Page.class.getDeclaredConstructor(PdfRenderer.class, int.class);
            make.setAccessible(true);
            // The shadowed Page constructor ignores its arguments, so a null outer renderer is
            // passed. The shadow is then linked to this renderer and index by hand.
            PdfRenderer.Page page = make.newInstance(null, index);
            PdfBoxPage shadow = org.robolectric.shadow.api.Shadow.extract(page);
            shadow.renderer = this;
            shadow.index = index;
            return page;
        }

        @Implementation
        protected void close() throws IOException {
            document.close();
        }

        /** One page of the document, drawn into the bitmap it is given. */
        @Implements(PdfRenderer.Page.class)
        public static class PdfBoxPage {
            PdfBoxRenderer renderer;
            int index;

            @Implementation
            protected void __constructor__(PdfRenderer outer, int index) {
            }

            @Implementation
            protected int getWidth() {
                // The page width is the media box width in PDF points, truncated to an int;
                // getHeight does the same for the height.
                return (int) renderer.document.getPage(index).getMediaBox().getWidth();
            }

            @Implementation
            protected int getHeight() {
                return (int) renderer.document.getPage(index).getMediaBox().getHeight();
            }

            @Implementation
            protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) throws IOException {
                // The scale is the bitmap width over the page width. For example, a page 595 wide
                // drawn into a bitmap 1190 wide renders at 2.0, so the image matches the bitmap's
                // width.
                BufferedImage image = new PDFRenderer(renderer.document).renderImage(index, (float) bitmap.getWidth() / getWidth());
                // Only the overlap of the image and the bitmap is copied, so a rounding difference
                // of a pixel never writes outside either one.
                int width = Math.min(image.getWidth(), bitmap.getWidth());
                int height = Math.min(image.getHeight(), bitmap.getHeight());
                // getRGB returns ARGB ints row by row with a stride equal to width, and setPixels
                // reads them back in that same layout.
                int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
                bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            }

            @Implementation
            protected void close() {
            }
        }
    }

    /** A picture of the window and its view tree in target/screens. */
    private void snap(String name) {
        ScreenTools.snap(mainView, name);
    }

    private static void dump(View view, String indent, java.io.PrintWriter out) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() > 0 ? "#" + view.getId() : "";
        try {
            if (view.getId() > 0) id = view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException generated) {
        }
        String text = view instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) view).getText() + "\"" : "";
        out.println(indent + view.getClass().getSimpleName() + " " + id + " " + view.getWidth() + "x" + view.getHeight() + text);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), indent + "  ", out);
        }
    }
}
