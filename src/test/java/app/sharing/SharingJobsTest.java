package app.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import app.BandTestBase;
import app.screens.SettingsFragment;
import app.screens.SettingsFragment2;

public class SharingJobsTest extends BandTestBase {
    @After
    public void stopServing() {
        app.deviceLinker.stop();
    }

    private SettingsFragment openSharing() {
        mainMenu().select("settings");
        idle();
        ((SettingsFragment2) current()).editSection("deviceLinking");
        idle();
        return (SettingsFragment) current();
    }

    /** Sends one GET to this machine's linking port; returns the status line. */
    private String get(String target) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 8082)) {
            OutputStream out = socket.getOutputStream();
            // A bare HTTP/1.0 request with no headers, ended by an empty line.
            out.write(("GET /" + target + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            // Only the status line is read; the socket closes with the try block, and headers and
            // body are dropped.
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
    }

    @Test
    public void peerConnectsWhenSharingIsOn() throws Exception {
        SettingsFragment settings = openSharing();
        settings.setBoolValue("remoteBroadcast", true);
        settings.saveAndClose();
        idle();
        assertEquals("1", app.getSetting("remoteBroadcast"));
        assertEquals("HTTP/1.0 200 OK", get("connect.txt?name=Tablet"));
        // Runs any work the request left on the main looper before the peer names are read.
        idle();
        assertEquals(Arrays.asList("Tablet"), app.deviceLinker.getConnectedPeerNames());
    }

    @Test
    public void valuesServedOnlyWhenRemoteSharingIsOn() throws Exception {
        SettingsFragment settings = openSharing();
        settings.setBoolValue("screenBroadcast", true);
        settings.saveAndClose();
        idle();
        // A value is put first, so the 404 shows that remoteControl.txt is refused while remote
        // sharing is off, and not merely empty.
        app.deviceLinker.putValue("song", "s1");
        assertEquals("HTTP/1.0 404 Not Found", get("remoteControl.txt"));
    }
}
