package app.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.BandTestBase;
import app.ScreenTools;
import app.screens.MainScreen;
import app.screens.SettingsFragment2;
import app.util.PeerInfo;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore.TableName;
import com.lanritor.bandhelper.helpers.LinkMode;
import com.lanritor.bandhelper.subclasses.ALPopup;

/** Following another device: the peer (played by a plain HTTP server on 127.0.0.1:8082) shares its set list and song. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FollowPeerJobsTest extends BandTestBase {
    /**
     * Set by startPeer; it stays null when a test fails before starting the server, which is why
     * stopPeer checks it.
     */
    private HttpServer peer;

    @After
    public void stopPeer() {
        app.deviceLinker.stopRemoteFollow();
        // stop(0) closes the server at once, without waiting on open exchanges. While the port is
        // still bound, the next test's HttpServer.create on the same address would throw.
        if (peer != null) peer.stop(0);
    }

    /**
     * Writes an active song in the test project and returns the id that writeField gives the new
     * record when passed a null id.
     */
    private String song(String name) {
        String id = db.writeField(TableName.songs, null, "name", name);
        db.writeField(TableName.songs, id, "projects", projectId);
        db.writeField(TableName.songs, id, "active", "1");
        return id;
    }

    /** Serves each page of the peer with this text. */
    private void startPeer(String connect, String values) throws IOException {
        // A backlog of 0 lets the system choose its default queue length.
        peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 8082), 0);
        peer.createContext("/connect.txt", exchange -> answer(exchange, connect));
        peer.createContext("/remoteControl.txt", exchange -> answer(exchange, values));
        peer.start();
    }

    private static void answer(com.sun.net.httpserver.HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        // The content length is the UTF-8 byte count, not the string's char count, so text outside
        // ASCII is sent whole.
        exchange.sendResponseHeaders(200, body.length);
        // Closing the response body in try-with-resources ends the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A picture of the window and its view tree in target/screens. */
    private void snap(String name) throws IOException {
        ScreenTools.snap(mainView, name);
    }

    @Test
    public void followedPeerShowsItsSong() throws Exception {
        song("One");
        String two = song("Two");
        String list = db.writeField(TableName.setLists, null, "name", "Gig");
        db.writeField(TableName.setLists, list, "projects", projectId);
        // The songs field is a comma list that starts with "-", here -,<One's id>,<Two's id>. The
        // peer names the second song, so the assertion can tell a followed song from the list's
        // first.
        db.writeField(TableName.setLists, list, "songs", "-," + db.findIdByValue(TableName.songs, "name", "One") + "," + two);
        app.createDefaultLayouts();
        // Both link inputs are set to "1" and committed before the peer is connected, so they hold
        // when its values arrive.
        app.putSetting("linkInputSetList", "1");
        app.putSetting("linkInputSongSelection", "1");
        app.commitEdits();
        // connect.txt answers with the peer's name, and remoteControl.txt with key=value lines
        // naming the list and the second song.
        startPeer("Stage tablet", "set_list=" + list + "\nsong=" + two + "\n");
        app.deviceLinker.promptServerConnect(new ArrayList<>(Arrays.asList(new PeerInfo("Stage tablet", "127.0.0.1"))));
        // Runs queued work so the peer's answers are applied before the screen is read.
        idle();
        MainScreen screen = (MainScreen) current();
        assertEquals(list, screen.getSetListId());
        assertEquals(two, screen.getCurrentSong());
        snap("follow-peer");
    }

    @Test
    public void sharedScreenStaysShown() throws Exception {
        startPeer("Stage tablet", "");
        // A 200 x 150 solid red PNG is encoded once, and every request to /screenSharing.png gets
        // the same bytes.
        Bitmap picture = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        peer.createContext("/screenSharing.png", exchange -> {
            // png.size() gives the exact length, so the response is sent with a fixed length.
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                png.writeTo(out);
            }
        });
        mainMenu().select("settings");
        idle();
        ((SettingsFragment2) current()).editSection("deviceLinking");
        idle();
        ScreenTools.tapText(mainView, "Display Screen");
        // Robolectric records the started activity but does not launch it, so the test builds the
        // ALPopup from that intent and brings it up to visible itself.
        ALPopup popup = Robolectric.buildActivity(ALPopup.class, Shadows.shadowOf(mainView).getNextStartedActivityForResult().intent).setup().visible().get();
        PeerInfo tablet = new PeerInfo("Stage tablet", "127.0.0.1");
        // With the linking type set to screenSharing, this connection is expected to put the
        // peer's picture in the popup's imageView.
        tablet.setLinkingType(LinkMode.screenSharing);
        app.deviceLinker.promptServerConnect(new ArrayList<>(Arrays.asList(tablet)));
        // Advances the main looper's clock one second and runs what fell due in that time.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ImageView image = popup.findViewById(R.id.imageView);
        assertNotNull(image.getDrawable());
        // the image takes the whole popup a few seconds later, the peer's picture still in it
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        ScreenTools.snap(popup, "screen-display");
        // The image's height must equal its parent's, meaning it fills the popup.
        assertEquals(((View) image.getParent()).getHeight(), image.getHeight());
        assertNotNull(image.getDrawable());
    }
}
