/*
 * Runs both ends of a link over the local network. As server, PeerLinker calls respond on its own
 * thread for every page a peer asks for, and updateListening keeps one advertiser per enabled
 * LinkMode, running the server only while any exists. As follower, promptServerConnect sends
 * connect to each picked peer, and on success poll asks that peer for a PNG or key=value text once
 * a second through the main-thread handler. connectedPeers holds both the peers following this
 * device and the one it follows, and values is shared between the server thread and the thread
 * that reads replies.
 */
package common

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.base.ImportPickerFragment
import app.screens.MainScreen
import app.screens.PeerPickerFragment
import app.screens.PhotoPreviewFragment
import app.util.PeerInfo
import app.util.PeerLinker
import app.util.TextHelper
import app.util.WebRequest
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.LinkMode
import com.lanritor.bandhelper.subclasses.ALPopup
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Live sharing between devices on the local network. While screenBroadcast or remoteBroadcast is
 * on, this device serves its screen or its shared values to the peers that connect to it; after
 * startLinking it follows one peer, polling that peer's screen or values every second.
 */
class DeviceLinker(private val app: App) {
    /**
     * The server hands every page a peer asks for to respond, and it runs only while
     * updateListening finds an advertiser.
     */
    private val peerLinker = PeerLinker(::respond)
    private val advertisers = HashMap<LinkMode, PeerLinker.ServiceAdvertiser>()
    /**
     * This is a concurrent map because respond reads it on the server's thread while putValue and
     * readValues write it. Keys survive across polls because readValues overwrites entries and
     * never removes any.
     */
    private val values = ConcurrentHashMap<String, String>()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance is kept so that removeCallbacks in stopRemoteFollow can cancel
     * the pending poll by identity.
     */
    private val poller = Runnable { poll() }
    private var listener: PeerLinker.LinkingListener? = null
    private var picker: PeerPickerFragment? = null
    private var photoViewer: PhotoPreviewFragment? = null
    private var remotePeer: PeerInfo? = null
    /**
     * Holds the peers that connected to this device, added by respond, and also the followed peer,
     * which is added in promptServerConnect.
     */
    private val connectedPeers = ArrayList<PeerInfo>()
    var requestingPeers = ArrayList<PeerInfo>()
    var title = ""

    /**
     * Returns the list itself rather than a copy, so a caller sees later additions and removals.
     */
    val activeLinks: List<PeerInfo>
        get() = connectedPeers

    fun getConnectedPeers(): ArrayList<PeerInfo> = connectedPeers

    fun getConnectedPeerNames(): List<String> = connectedPeers.map { it.name }

    fun hasConnectedPeers(): Boolean = connectedPeers.isNotEmpty()

    /**
     * Makes the same test as hasConnectedPeers, so it is also true while this device only follows
     * a peer.
     */
    fun isLinkActive(): Boolean = connectedPeers.isNotEmpty()

    /**
     * True while this device follows another one.
     */
    fun isLinked(): Boolean = remotePeer != null

    fun getRemotePeerAddress(): String? = remotePeer?.address

    /**
     * True when this device shares its values with the peers that follow it.
     */
    fun isEnabled(): Boolean = TextHelper.isTruthy(app.getSetting("remoteBroadcast"))

    fun putValue(key: String, value: String) {
        values[key] = value
    }

    /**
     * Opens the peer picker for mode; the peers picked there come back through promptServerConnect.
     */
    fun startLinking(listener: PeerLinker.LinkingListener, mode: LinkMode) {
        this.listener = listener
        val peerPicker = PeerPickerFragment()
        peerPicker.requestingLinkingType = mode
        peerPicker.localPeer = advertisers[mode]
        picker = peerPicker
        // The popup opens from the listener when it is an ImportPickerFragment, and otherwise from
        // the navigation controller.
        app.openPopup(listener as? ImportPickerFragment ?: app.navigationController, peerPicker, R.id.popupSizeSmall, 0)
    }

    /**
     * Closes the peer picker and connects to the peers picked, then follows them.
     */
    fun promptServerConnect(peers: ArrayList<PeerInfo>) {
        (picker?.activity as? ALPopup)?.finishWithResult(null)
        picker = null
        // Sends one connect request per picked peer. Each success replaces the previous follow, so
        // with several picks the peer whose reply arrives last is followed.
        for (peer in peers) {
            val request = WebRequest(app)
            request.listener = object : WebRequest.Listener {
                override fun onFinished(request: WebRequest) {
                    // A failed connect leaves the current follow untouched.
                    if (request.error != null) return
                    // Stopping first takes the old peer out of connectedPeers and cancels its
                    // pending poll before the new peer is stored.
                    stopRemoteFollow()
                    remotePeer = peer
                    title = peer.name
                    connectedPeers.add(peer)
                    // Polls at once instead of waiting a second, and that poll schedules the next
                    // one.
                    poll()
                    // A peer with no linkingType counts as remoteControl here, which matches poll:
                    // it asks for values unless the type is screenSharing.
                    listener?.onLinkModeChanged(peer.linkingType ?: LinkMode.remoteControl)
                }
            }
            request.get("connect", hashMapOf<String, String?>("serverAddress" to peer.address, "name" to Build.MODEL))
        }
    }

    private fun poll() {
        val peer = remotePeer ?: return
        val screen = peer.linkingType == LinkMode.screenSharing
        val request = WebRequest(app)
        request.listener = object : WebRequest.Listener {
            override fun onFinished(request: WebRequest) {
                // A reply for a peer that is no longer followed, because it was stopped or
                // replaced, is dropped without rescheduling. This ends the loop even when the
                // reply arrives after removeCallbacks has run.
                if (remotePeer != peer) return
                if (request.error == null) {
                    if (screen) photoViewer?.showPhoto(request.response) else readValues(request.response.toString("UTF-8"))
                }
                // Polling is rescheduled after errors too, so a peer that is briefly unreachable
                // is asked again a second later.
                handler.postDelayed(poller, 1000)
            }
        }
        request.get(if (screen) "screenSharing" else "remoteControl", hashMapOf<String, String?>("serverAddress" to peer.address))
    }

    /**
     * Takes over the values of the followed peer, one "key=value" line each.
     */
    private fun readValues(text: String) {
        for (line in text.split("\n")) {
            // Each line is split at its first '=' and both sides are URL-decoded, mirroring
            // respond. For example, "song=A%3DB" stores song as "A=B". The empty line after the
            // final newline has no '=' and is skipped.
            if (line.contains('=')) values[URLDecoder.decode(line.substringBefore('='), "UTF-8")] = URLDecoder.decode(line.substringAfter('='), "UTF-8")
        }
        val setList = values["set_list"]
        // The set list opens only when it differs from the one shown, so the poll each second does
        // not reopen it. With no MainScreen on top the comparison becomes null != setList, and the
        // page opens.
        if (TextHelper.isTruthy(app.getSetting("linkInputSetList")) && !setList.isNullOrEmpty() && shownScreen()?.getSetListId() != setList) app.openPage("set_list", setList, false)
        val song = values["song"]
        // The song is set only on a shown MainScreen whose current song differs, and nothing
        // happens when no MainScreen is on top.
        if (TextHelper.isTruthy(app.getSetting("linkInputSongSelection")) && !song.isNullOrEmpty()) shownScreen()?.takeIf { it.currentSong != song }?.setSelectedSongName(song)
    }

    /**
     * Returns null when the stack is empty or its top is not a MainScreen.
     */
    private fun shownScreen() = app.fragmentStack.lastOrNull() as? MainScreen

    /**
     * The page a peer asked for; runs on the server's thread.
     */
    private fun respond(page: String, query: Map<String, String>, address: String): ByteArray? {
        return when (page) {
            "availability.txt" -> Build.MODEL.toByteArray()
            "connect.txt" -> {
                // A peer that sends no name is listed by its address.
                val peer = PeerInfo(query["name"] ?: address, address)
                // The peer is added on the main thread through the handler because connectedPeers
                // is a plain ArrayList. The contains check, which uses PeerInfo equality, keeps a
                // reconnecting peer from being listed twice.
                handler.post { if (!connectedPeers.contains(peer)) connectedPeers.add(peer) }
                Build.MODEL.toByteArray()
            }
            "remoteControl.txt" -> if (!isEnabled()) null else values.entries.joinToString("") {
                URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8") + "\n"
            }.toByteArray()
            "screenSharing.png" -> if (TextHelper.isTruthy(app.getSetting("screenBroadcast"))) captureScreen() else null
            else -> null
        }
    }

    /**
     * The main view's window as PNG, drawn on the main thread.
     */
    private fun captureScreen(): ByteArray? {
        val png = ByteArrayOutputStream()
        val done = CountDownLatch(1)
        // Views are drawn on the main thread, so the drawing is posted there while the server
        // thread waits on the latch.
        handler.post {
            val view = app.mainView.window.decorView
            // A window not yet laid out has zero size, which createBitmap rejects, so nothing is
            // drawn and null is returned.
            if (view.width > 0 && view.height > 0) {
                // ARGB_8888 takes 4 bytes a pixel, so a 1080x1920 window needs about 8.3 MB before
                // PNG compression.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png)
            }
            done.countDown()
        }
        // Returns null when the main thread did not run the drawing within 5 seconds or drew
        // nothing.
        if (!done.await(5, TimeUnit.SECONDS) || png.size() == 0) return null
        return png.toByteArray()
    }

    fun registerListener(viewer: PhotoPreviewFragment) {
        photoViewer = viewer
    }

    /**
     * The screen viewer has closed: stops following.
     */
    fun release() {
        photoViewer = null
        stopRemoteFollow()
    }

    fun stopRemoteFollow() {
        // Only the followed peer leaves connectedPeers, and the peers following this device stay.
        remotePeer?.let { connectedPeers.remove(it) }
        remotePeer = null
        handler.removeCallbacks(poller)
    }

    /**
     * Serves and announces this device's linking while screenBroadcast or remoteBroadcast is on.
     */
    fun updateListening() {
        for (mode in LinkMode.values()) {
            // screenSharing is switched by screenBroadcast, and every other mode by
            // remoteBroadcast.
            val on = TextHelper.isTruthy(app.getSetting(if (mode == LinkMode.screenSharing) "screenBroadcast" else "remoteBroadcast"))
            // An advertiser is made only when it is missing, so repeated calls never announce a
            // mode twice.
            if (on && advertisers[mode] == null) advertisers[mode] = PeerLinker.ServiceAdvertiser(app, mode)
            if (!on) advertisers.remove(mode)?.unregister()
        }
        // The server runs while at least one mode is announced.
        if (advertisers.isEmpty()) peerLinker.stop() else peerLinker.start()
    }

    fun start() = updateListening()

    fun stop() {
        for (advertiser in advertisers.values) advertiser.unregister()
        // The map is cleared so that the next start builds fresh advertisers from the settings.
        advertisers.clear()
        peerLinker.stop()
    }

    /**
     * Forgets the peers following this device.
     */
    fun clear() {
        // Keeps only the followed peer, so following continues; with no follow the list ends
        // empty.
        connectedPeers.retainAll { it == remotePeer }
    }

    /**
     * Serving and announcing are rebuilt on resume and torn down on pause.
     */
    fun onResumeHook() = start()

    fun onPauseHook() = stop()

    fun restartNetworking() {
        stop()
        start()
    }

    fun resetConnections() {
        stopRemoteFollow()
        connectedPeers.clear()
        // Ends the follow and forgets every peer before the server and advertisers are rebuilt.
        restartNetworking()
    }
}
