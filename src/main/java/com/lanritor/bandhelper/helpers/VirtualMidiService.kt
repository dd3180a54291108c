package com.lanritor.bandhelper.helpers

import android.annotation.TargetApi
import android.content.Intent
import android.media.midi.MidiDeviceService
import android.media.midi.MidiDeviceStatus
import android.media.midi.MidiReceiver
import android.os.Binder
import android.os.Build
import android.os.IBinder

import com.lanritor.bandhelper.App

/**
 * android.media.midi exists from API 23, so this service is only usable on M and later.
 */
@TargetApi(Build.VERSION_CODES.M)
class VirtualMidiService : MidiDeviceService() {
    /**
     * Lets in-process clients obtain this service instance directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): VirtualMidiService {
            // Return this instance so clients can call public methods
            return this@VirtualMidiService
        }
    }

    // Binder given to clients
    private val binder: IBinder = LocalBinder()

    override fun onBind(intent: Intent): IBinder? {
        if (intent.action == MidiDeviceService.SERVICE_INTERFACE) {
            return super.onBind(intent)
        }
        return binder
    }

    /**
     * Exposes App's receiver as the virtual device's input port; with none set the device offers
     * no input receivers.
     */
    override fun onGetInputPortReceivers(): Array<MidiReceiver> {
        val midiReceiver = App.instance.midiReceiver ?: return arrayOf()
        return arrayOf(midiReceiver)
    }

    /**
     * Called whenever an input or output port changes status; currently takes no action.
     */
    override fun onDeviceStatusChanged(status: MidiDeviceStatus) {
        // will be called whenever any of the input or output ports change status
        if (status.isInputPortOpen(0)) {

        } else if (status.isInputPortOpen(0)) {

        }

    }
}
