/*
 * Port, service info and link mode live in the class body, so the data class's equals, hashCode
 * and copy ignore them.
 */
package app.util

import android.net.nsd.NsdServiceInfo
import com.lanritor.bandhelper.helpers.LinkMode

/**
 * Another device running the app, found on the network or linked with this one. Two peers are
 * equal when name and address are.
 */
data class PeerInfo(var name: String = "", var address: String = "") {
    var port = 8082
    var serviceInfo: NsdServiceInfo? = null
    var linkingType: LinkMode? = null
}
