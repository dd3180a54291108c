/*
 * start opens a server socket and runs one background thread that accepts connections one at a
 * time, handing each to serve. serve parses the request line into a page name and decoded query,
 * asks respond for the bytes, and writes a minimal HTTP/1.0 reply. stop closes the socket, which
 * ends the thread's loop. ServiceAdvertiser separately announces the service by network service
 * discovery, and respond is always called on the server thread.
 */
package app.util

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.util.Log
import com.lanritor.bandhelper.helpers.LinkMode
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder

/**
 * Serves this device's linking pages (connect.txt, availability.txt, remoteControl.txt,
 * screenSharing.png) to peers over HTTP on port 8082. respond gets the page name, the query and the
 * peer's address, and gives the page's bytes, or null for none.
 */
class PeerLinker(private val respond: (String, Map<String, String>, String) -> ByteArray?) {
    /**
     * Non-null while listening; start does nothing while it is set.
     */
    private var server: ServerSocket? = null

    /**
     * Told when a link this device asked for is made, with what the link shares.
     */
    interface LinkingListener {
        fun onLinkModeChanged(mode: LinkMode)
    }

    /**
     * Announces this device's linking service for one mode by network service discovery, under the
     * service type that PeerPickerFragment looks for.
     */
    class ServiceAdvertiser(context: Context, mode: LinkMode) : NsdManager.RegistrationListener {
        private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
        var serviceName: String? = null

        init {
            val info = NsdServiceInfo()
            // Discovery may rename the service on a conflict, so onServiceRegistered keeps the
            // name that comes back.
            info.serviceName = Build.MODEL
            // Screen sharing uses the suffix ss, and every other mode uses rc.
            info.serviceType = "_bandhelper-" + (if (mode == LinkMode.screenSharing) "ss" else "rc") + "._tcp"
            // The same fixed port that start listens on.
            info.port = 8082
            nsdManager.registerService(info, NsdManager.PROTOCOL_DNS_SD, this)
        }

        fun unregister() {
            // NsdManager rejects unregistering a listener it does not hold, so this acts only once
            // registration succeeded and until it is undone.
            if (serviceName != null) nsdManager.unregisterService(this)
        }

        override fun onServiceRegistered(info: NsdServiceInfo) {
            serviceName = info.serviceName
        }

        override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {
            Log.d("PeerLinker", "service registration failed: $errorCode")
        }

        override fun onServiceUnregistered(info: NsdServiceInfo) {
            serviceName = null
        }

        override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {
        }
    }

    fun start() {
        if (server != null) return
        val socket = try {
            // Binding fails when the port is taken; server stays null, so a later start can try
            // again.
            ServerSocket(8082)
        } catch (e: IOException) {
            Log.d("PeerLinker", "cannot listen on port 8082: $e")
            return
        }
        server = socket
        // Requests are served one at a time, so a slow respond holds up every peer after it.
        Thread {
            while (!socket.isClosed) {
                try {
                    // use closes each client socket once serve returns or throws.
                    socket.accept().use { serve(it) }
                } catch (e: IOException) {
                    // stop closes the socket, which makes accept throw; that case is not logged,
                    // and the loop ends because isClosed is then true.
                    if (!socket.isClosed) Log.d("PeerLinker", "request failed: $e")
                } catch (e: IllegalArgumentException) {
                    // URLDecoder throws this on a malformed percent escape; only that request is
                    // dropped.
                    Log.d("PeerLinker", "request failed: $e")
                }
            }
        }.start()
    }

    fun stop() {
        // Closing from another thread unblocks the pending accept.
        server?.close()
        server = null
    }

    /**
     * Answers one HTTP GET request, for example "GET /connect.txt?name=Tablet HTTP/1.1".
     */
    private fun serve(socket: Socket) {
        val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
        // The target is the second space-separated token; an empty or one-word request line gets
        // no reply.
        val target = reader.readLine()?.split(" ")?.getOrNull(1) ?: return
        // Header lines are read and discarded up to the blank line or the end of the stream.
        while (!reader.readLine().isNullOrEmpty()) {
        }
        val query = HashMap<String, String>()
        // Pairs without '=' are dropped and a repeated key keeps its last value; for example
        // "/connect.txt?name=My%20Tab&x" gives page connect.txt and query {name: My Tab}.
        for (pair in target.substringAfter('?', "").split('&')) {
            if (pair.contains('=')) query[URLDecoder.decode(pair.substringBefore('='), "UTF-8")] = URLDecoder.decode(pair.substringAfter('='), "UTF-8")
        }
        val page = target.substringBefore('?').trimStart('/')
        // The peer's address is passed as an empty string when it is unknown.
        val body = respond(page, query, socket.inetAddress.hostAddress ?: "")
        val type = if (page.endsWith(".png")) "image/png" else "text/plain; charset=utf-8"
        // A null body gives a 404 with no content type and a length of 0.
        val head = if (body != null) "200 OK\r\nContent-Type: $type" else "404 Not Found"
        val out = socket.getOutputStream()
        out.write("HTTP/1.0 $head\r\nContent-Length: ${body?.size ?: 0}\r\nConnection: close\r\n\r\n".toByteArray())
        if (body != null) out.write(body)
        out.flush()
    }
}
