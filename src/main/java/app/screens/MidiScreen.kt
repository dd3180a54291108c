package app.screens

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import app.table.FormFragment
import app.table.SectionData
import app.util.ViewUtils
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.subclasses.ALPopup
import com.lanritor.bandhelper.superclasses.ListItem

/**
 * Shows the MIDI status and connected ports, with controls to start or stop
 * MIDI, connect Bluetooth MIDI peripherals and view the activity log.
 */
class MidiScreen : FormFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
    }

    /**
     * Add the popup menu, which holds the done button.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.popup, menu)
        super.onCreateOptionsMenu(menu,inflater)
    }


    override fun loadData() {
        addSection(SectionData(""))

        var app = App.instance
        // MIDI counts as running when either the old midiSystem or the newer midiManager exists,
        // and toggleMidi uses the same test.
        var running = app.midiSystem != null || app.midiManager != null

        // Create a section with the Start MIDI/Stop MIDI button
        addSection(SectionData(""))

        var cell = ListItem("toggleMidi")
        cell.type = ListItem.ItemType.cellButton
        cell.title = when (running) {
            true -> { requireContext().getString(R.string.MIDI_RUNNING) }
            false -> { requireContext().getString(R.string.MIDI_STOPPED) }
        }
        // The same running flag sets both the button title and its highlight, so the two always
        // agree.
        cell.highlight = if (running) ListItem.Highlight.highlighted else ListItem.Highlight.plain
        cell.onClick = ::toggleMidi
        cell.clickable = true
        addCell(lastSectionIndex(),cell)

        // Create the MIDI port cells.
        var inputNames = app.listMidiDeviceNames(portType = 0)

        var portSection = SectionData("ports").apply {
            title = requireContext().getString(R.string.CONNECTED_PORTS)
        }

        if (inputNames.size == 0) {
            // This footer appears only when no input devices are listed, so an empty port section
            // still explains itself.
            portSection.footer = requireContext().getString(R.string.NO_EMPTY) + " " + requireContext().getString(R.string.CONNECTED_PORTS)
        }

        addSection(portSection)

        var index = 0
        for (name in inputNames) {
            // Port cell ids are their positions in inputNames ("0", "1", …), not device names, so
            // two ports with the same name still get distinct ids.
            var cell = ListItem(index.toString()).apply {
                type = ListItem.ItemType.plain
                title = name
            }

            addCell(lastSectionIndex(),cell)

            index++
        }

        // If the device has the MIDI framework and the old one isn't forced, let the
        // user connect Bluetooth peripherals from this screen.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (App.instance.packageManager.hasSystemFeature(PackageManager.FEATURE_MIDI) == true && TextHelper.isTruthy(App.instance.getSetting("useOldMidiFramework")) == false) {
                addSection(SectionData(""))

                var cell = ListItem("bluetoothMidi").apply {
                    type = ListItem.ItemType.navigation
                    title = requireContext().getString(R.string.MIDI_CONNECT_PERIPHERAL)
                }
                cell.onClick = ::bluetoothMidi
                cell.clickable = true
                addCell(lastSectionIndex(), cell)
            }
        }

        // Add a multiline field with the activity log.
        addSection(SectionData(""))

        // Here cell is reassigned rather than redeclared. The cell declared inside the Bluetooth
        // block shadows it only within that block.
        cell = ListItem("activityLog").apply {
            type = ListItem.ItemType.textInputMultiline
            title = requireContext().getString(R.string.ACTIVITY_LOG)
            lineCount = 9
            multiline = true
        }

        addCell(lastSectionIndex(), cell)

        addSection(SectionData(""))

        cell = ListItem("clearLog").apply {
            type = ListItem.ItemType.cellButton
            title = requireContext().getString(R.string.CLEAR_LOG)
        }
        cell.onClick = ::clearLog
        cell.clickable = true
        addCell(lastSectionIndex(),cell)

        // The log text is set after all cells are added, so the "activityLog" field exists when
        // its value is written.
        showActivityLog()
    }

    /**
     * Handle clicking the done button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var handled = false

        if (item.itemId == R.id.done_button) {
            closePopup()

            handled = true
        } else {
            handled = super.onOptionsItemSelected(item)
        }

        return handled
    }

    // ------------------------------------------------------------------------
    // Event handlers
    // ------------------------------------------------------------------------

    /**
     * Request location permission, start MIDI and open the Bluetooth device picker.
     */
    fun bluetoothMidi(cellId: String) {
        // When the permission is not yet granted, the request is started and the method returns.
        // The user has to tap again after granting it.
        var result = activity.requestPermissionIfNeeded(Manifest.permission.ACCESS_COARSE_LOCATION, ViewUtils.toUnsignedShort(R.id.permissionsLocation))
        if (result == false) {
            return
        }

        var app = App.instance
        app.startMidi()
        // The cells are reloaded after starting MIDI so the toggle button and port list show the
        // new state before the picker opens.
        refreshCells()

        var peerPicker = PeerPickerFragment().apply {
            this.multiSelect = false
        }

        // The request code is checked in onActivityResult to pick out this picker's result.
        app.openPopup(this,peerPicker,R.id.popupSizeSmall, ViewUtils.toUnsignedShort(R.id.bluetoothPicker))
    }

    /**
     * Connect the first device that was picked in the picker.
     */
    fun connectPickedDevices(devicesPicked: ArrayList<BluetoothDeviceInfo>) {
        // Only the first picked device is connected, and an empty selection does nothing.
        var deviceInfo = devicesPicked.getOrNull(0)
        if (deviceInfo == null) {
            return
        }

        var device = deviceInfo.device as BluetoothDevice
        App.instance.openMidiDevice(null,device)
    }

    /**
     * Handle the clear log button.
     */
    fun clearLog(cellId: String) {
        App.instance.getMidiLog().clear()
        showActivityLog()
    }

    fun closePopup() {
        var app = App.instance

        // The data store set in completePicking is cleared before the popup closes, so this screen is
        // not held after it is dismissed.
        app.midiScreen = null

        var popup = activity as? ALPopup
        popup?.finishWithResult(null)
    }

    /**
     * Show the activity log lines in the activity log field.
     */
    fun showActivityLog() {
        var app = App.instance
        var names = ArrayList<String>(app.getMidiLog())

        setTextValueQuiet("activityLog", TextHelper.join(names,"\n") + "\n\n")
    }

    fun refreshCells() {
        reload(true)
    }

    fun toggleMidi(cellId: String) {
        var app = App.instance

        if (app.midiSystem == null && app.midiManager == null) {
            app.startMidi()
        } else {
            app.stopMidi()
        }

        refreshCells()
    }

    // -------------------------------------------------------------------------
    // Overrides
    // -------------------------------------------------------------------------

    override fun completePicking() {
        super.completePicking()

        reload(true)

        setPickerTitle(requireContext().getString(R.string.MIDI_STATUS))

        // This screen registers itself as the data store on every refresh, and closePopup clears
        // it again.
        App.instance.midiScreen = this
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        // See if this is the result of the Bluetooth picker
        if (requestCode == ViewUtils.toUnsignedShort(R.id.bluetoothPicker) && resultCode == 1) {
            @Suppress("DEPRECATION")
            var selectedDevices = resultData?.getParcelableArrayListExtra<BluetoothDeviceInfo>("devicesPicked") as ArrayList<BluetoothDeviceInfo>

            connectPickedDevices(selectedDevices)
        } else {
            // Otherwise pass it along
            super.onActivityResult(requestCode, resultCode, resultData)
        }
    }
}
