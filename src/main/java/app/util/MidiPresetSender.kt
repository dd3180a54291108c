/*
 * Turns stored MIDI preset records into MIDI byte lists and schedules them on the app's timer
 * handler. The constructor reads the delay and ordering settings once, and both send methods then
 * use them. sendAll sends an optional Song Select message and then passes each preset in presets
 * to sendPreset, spacing the presets apart in time. sendPreset collects four kinds of data into
 * separate lists: program and bank messages, controller messages, raw hex bytes, and linked
 * presets. It then posts each non-empty kind in sendOrder sequence, with the delay growing between
 * kinds.
 */
package app.util

import android.os.Bundle
import android.view.View
import app.base.ImportPickerFragment
import app.base.InputDialogFragment
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore
import kotlin.math.roundToInt
import kotlin.math.roundToLong

class MidiPresetSender(private val fragment: ImportPickerFragment) {

    /**
     * Preset record IDs that sendAll sends in list order; an empty ID is skipped by sendPreset.
     */
    var presets = ArrayList<String>()

    /**
     * Spacing in seconds between consecutive presets in sendAll; it is converted to milliseconds
     * when posted.
     */
    private var togetherDelay: Double
    /**
     * Spacing in seconds between the data kinds inside one sendPreset call; it is added only after
     * a kind that actually had data.
     */
    private var midiDelay: Double
    /**
     * Five codes that set the order in which data kinds are posted. Code 1 is programs and banks,
     * 4 is controllers, 2 is raw bytes and 3 is linked presets; no branch here handles code 5.
     */
    private var sendOrder: ArrayList<String>
    /**
     * Song number text that is sent before the presets when it is not empty; a number outside
     * 0..127 is not sent.
     */
    var pendingValue = ""

    init {
        // The result of this setting is not used here
        PrefUtils.isTruthy(App.instance.getSetting("sendMidiPresetsTogether"))
        togetherDelay = PrefUtils.parseLeadingDouble(App.instance.getSetting("sendMidiTogetherDelay"))
        midiDelay = PrefUtils.parseLeadingDouble(App.instance.getSetting("sendMidiDelay"))
        sendOrder = PrefUtils.split(App.instance.getSetting("sendMidiOrder"), ",")
        // Any stored order without exactly five entries, including an empty setting, is replaced
        // by the default and saved.
        if (sendOrder.size != 5) {
            sendOrder = arrayListOf("1", "4", "2", "3", "5")
            App.instance.putSetting("sendMidiOrder", "1,4,2,3,5")
            App.instance.commitEdits()
        }
    }

    fun sendAll(view: View) {
        App.instance.startMidi()
        if (pendingValue.isNotEmpty()) {
            val pending = PrefUtils.parseLeadingInt(pendingValue)
            if (pending in 0..127) {
                // Song Select message
                val values = arrayListOf(Integer.valueOf(243), pending)
                App.instance.sendMidiValues(values, null)
            }
        }

        var delay = 0.0
        // The first preset goes out at once and each later one is delayed by one more
        // togetherDelay. For example, with 0.5 s the second preset is posted at 500 ms and the
        // third at 1000 ms. With a zero delay, every preset is sent synchronously.
        presets.forEach { preset ->
            if (delay == 0.0) {
                sendPreset(preset)
            } else {
                App.instance.timerHandler.postDelayed({ sendPreset(preset) }, (delay * 1000.0).roundToInt().toLong())
            }
            delay += togetherDelay
        }
    }

    fun sendPreset(midiPreset: String) {
        if (midiPreset.isEmpty()) return
        val midiPort = App.instance.database.getRecordField(BandDataStore.TableName.midiPresets, midiPreset, "port")

        val devices = App.instance.database.getTableData(BandDataStore.TableName.midiDevices)
        val dataList = hashMapOf<String?, ArrayList<Int>>()
        val controllerList = hashMapOf<String, ArrayList<Int>>()
        val rawList = arrayListOf<Int>()
        val presetList = arrayListOf<String>()

        val midiPrograms = App.instance.database.getRecordField(BandDataStore.TableName.midiPresets, midiPreset, "midiPrograms")
        if (!midiPrograms.isNullOrEmpty()) {
            val commands = PrefUtils.split(midiPrograms, ",")
            // The layout is chosen from the first entry only. Four pipe-separated fields mean
            // device|bank MSB|bank LSB|program, where the device supplies the port and the 1-based
            // channel. Otherwise, three fields are read and the entry's index serves as the
            // channel on the preset's own port.
            val useDevices = PrefUtils.split(commands[0], "|").size == 4

            for (chan in commands.indices) {
                var channel = chan
                var port: String? = midiPort
                val command = PrefUtils.split(commands[chan], "|")
                val point: String
                val cc: String
                val spoint: String

                if (useDevices) {
                    val deviceId = command.getOrNull(0) ?: continue
                    val device = devices[deviceId] ?: continue
                    if (!PrefUtils.isTruthy(device["active"])) continue
                    if (device["users"] != "" && !PrefUtils.split(device["users"], ",").contains(App.instance.selectedUser)) continue
                    port = device["port"]
                    // The stored channel is 1-based, so a device channel of "3" becomes 2. Its
                    // control change status is then 176+2 = 178 and its program change status is
                    // 192+2 = 194.
                    channel = PrefUtils.parseLeadingInt(device["channel"]) - 1
                    point = command[1]; cc = command[2]; spoint = command[3]
                } else {
                    point = command[0]; cc = command[1]; spoint = command[2]
                }

                // Messages are grouped per output port, so each port later receives one combined
                // list.
                val data = dataList.getOrPut(port) { arrayListOf() }

                // Bank select MSB (CC 0), bank select LSB (CC 32), then program change
                if (point != "") {
                    val p = PrefUtils.parseLeadingInt(point)
                    data.add(channel + 176); data.add(0); data.add(p)
                }
                if (cc != "") {
                    val c = PrefUtils.parseLeadingInt(cc)
                    data.add(channel + 176); data.add(32); data.add(c)
                }
                if (spoint != "") {
                    val s = PrefUtils.parseLeadingInt(spoint)
                    data.add(channel + 192); data.add(s)
                }
            }
        }

        val midiControllers = App.instance.database.getRecordField(BandDataStore.TableName.midiPresets, midiPreset, "midiControllers")
        if (!midiControllers.isNullOrEmpty()) {
            val commands = PrefUtils.split(midiControllers, ",")
            for (i in commands.indices) {
                val command = PrefUtils.split(commands[i], "|")
                // Entries are skipped when the device is missing or inactive, or when it is
                // limited to users and the selected user is not among them.
                val deviceId = command.getOrNull(0) ?: continue
                val device = devices[deviceId] ?: continue
                if (!PrefUtils.isTruthy(device["active"])) continue
                val users = device["users"] ?: ""
                if (users != "" && !PrefUtils.split(users, ",").contains(App.instance.selectedUser)) continue
                var port = device["port"] ?: ""
                var channel = PrefUtils.parseLeadingInt(device["channel"] ?: "") - 1
                val cc = command[1]; val value = command[2]
                val data = controllerList.getOrPut(port) { arrayListOf() }
                if (cc != "" && value != "") {
                    val ic = PrefUtils.parseLeadingInt(cc); val v = PrefUtils.parseLeadingInt(value)
                    data.add(channel + 176); data.add(ic); data.add(v)
                }
            }
        }

        val midiDevice = App.instance.database.getRecordField(BandDataStore.TableName.midiPresets, midiPreset, "midiDevice")
        val device = devices[midiDevice]
        var midiDevicePort = device?.get("port") ?: ""
        // Raw bytes go to the port of the preset's chosen device, or to the preset's own port when
        // the device has none and that port is not "0".
        if (midiDevicePort == "" && midiPort != "0") midiDevicePort = midiPort

        var data = App.instance.database.getRecordField(BandDataStore.TableName.midiPresets, midiPreset, "midiRaw")
        if (data.isNotEmpty()) {
            // Strip block and line comments, collapse whitespace
            data = data.uppercase().replace("(?s)/\\*.*?\\*/".toRegex(), "")
            data = data.replace("//.*".toRegex(), "")
            data = data.replace("(?s)\\s+".toRegex(), " ")
            data = data.trim { it <= ' ' }

            val dataBytes = PrefUtils.split(data, " ")
            for (d in dataBytes) {
                // Removing one two-digit hex pair must leave nothing, so only tokens of exactly
                // two hex digits are accepted. For example, "F0" parses to 240, while "7F0" leaves
                // "0" behind and is rejected.
                val dataByte = d.replaceFirst("[0-9A-F]{2}".toRegex(), "")
                if (dataByte != "") {
                    val infoText1 = InputDialogFragment()
                    Bundle().apply {
                        putString("title", ""); putString("message", String.format(fragment.getString(R.string.ERROR_INVALID_MIDI), d))
                        putString("button1Text", fragment.getString(R.string.BUTTON_OK))
                    }.also { infoText1.arguments = it }
                    infoText1.setTargetFragment(App.instance.navigationController, 0)
                    infoText1.show(App.instance.navigationController.fragmentManager, "errorInvalidMIDI")
                    // On the first bad token, an error dialog shows that token and the whole raw
                    // list is dropped, so no partial raw data is sent.
                    rawList.clear(); break
                } else {
                    rawList.add(d.toInt(16))
                }
            }
        }

        val midiPresets = App.instance.database.getRecordField(BandDataStore.TableName.midiPresets, midiPreset, "midiPresets")
        var presetData = PrefUtils.split(midiPresets, ",")
        for (i in presetData.indices) {
            val pdata = App.instance.database.getRecord(BandDataStore.TableName.midiPresets, presetData[i]) ?: continue
            if (PrefUtils.isTruthy(pdata["active"])) {
                // A linked preset is kept only if it is active, it lists the selected project, and
                // it either has no user restriction or includes the selected user.
                if (PrefUtils.split(pdata["projects"], ",").contains(App.instance.selectedProject) && (pdata["users"].isNullOrEmpty() || PrefUtils.split(pdata["users"], ",").contains(App.instance.selectedUser))) {
                    presetList.add(presetData[i])
                }
            }
        }

        var delay = 0.0
        // All posts share one running delay. With midiDelay 0.2 and every kind present in the
        // default order, programs go at 0 ms, controllers at 200, raw bytes at 400 and linked
        // presets at 600. An empty kind leaves no gap.
        for (dataType in sendOrder) {
            if (dataType == "1" && dataList.size > 0) {
                dataList.keys.forEach { port ->
                    App.instance.timerHandler.postDelayed({ App.instance.sendMidiValues(dataList[port], port) }, (delay * 1000.0).roundToLong())
                }
                delay += midiDelay
            }
            if (dataType == "4" && controllerList.size > 0) {
                controllerList.keys.forEach { port ->
                    App.instance.timerHandler.postDelayed({ App.instance.sendMidiValues(controllerList[port], port) }, (delay * 1000.0).roundToLong())
                }
                delay += midiDelay
            }
            if (dataType == "2" && rawList.size > 0) {
                App.instance.timerHandler.postDelayed({ App.instance.sendMidiValues(rawList, midiDevicePort) }, (delay * 1000.0).roundToLong())
                delay += midiDelay
            }
            if (dataType == "3" && presetList.size > 0) {
                // Linked presets are sent through sendPreset when this post fires, so each one
                // schedules its own data relative to that moment, with its own delays.
                App.instance.timerHandler.postDelayed({ presetList.forEach { sendPreset(it) } }, (delay * 1000.0).roundToLong())
                delay += midiDelay
            }
        }
    }

}
