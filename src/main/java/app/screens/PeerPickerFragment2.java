/*
 * Lets the user pick Bluetooth LE devices that advertise one fixed service UUID and returns them
 * to the hosting popup. completePicking sets the title and calls rescan. rescan stops any scan,
 * clears devicesFound, redraws an empty table and starts a new scan 500 ms later. Each newly seen
 * device is appended to devicesFound and a table refresh is posted. loadData turns devicesFound
 * into checkable cells whose ids are list positions, and select maps a tapped id back to its
 * device. In single-select mode the first pick finishes at once; in multi-select mode picks toggle
 * and the save button finishes. cancel and finishWithResult both stop scanning before handing a
 * result to the popup.
 */
package app.screens;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import app.base.InputDialogFragment;
import app.table.SectionData;
import app.table.Screen;
import app.table.TableFragment;
import app.util.TextHelper;
import app.util.LayoutUtilsKt;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.superclasses.ListItem;
import com.lanritor.bandhelper.subclasses.ALActivity;
import com.lanritor.bandhelper.subclasses.ALPopup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class PeerPickerFragment2 extends Screen {

    /**
     * Found in onCreateOptionsMenu and shown only if multiSelect is already true then, so
     * setMultiSelect has to be called before the menu is created.
     */
    public MenuItem saveButton;
    /**
     * Replaced by every startScanning call, while stopScanning stops only the callback held here.
     * A running scan must therefore be stopped before a new one starts, as rescan does.
     */
    private ScanCallback scanCallback;
    public MenuItem refreshButton;
    /**
     * False returns the first tapped device at once; true lets devices be toggled until save is
     * pressed.
     */
    private boolean multiSelect;
    public MenuItem idButton;
    public MenuItem cancelButton;

    public final MenuItem getSaveButton() {
        MenuItem button = this.saveButton;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("saveButton");
        }

        return button;
    }

    public final void setSaveButton(MenuItem saveButton) {
        Intrinsics.checkParameterIsNotNull(saveButton, "<set-?>");
        this.saveButton = saveButton;
    }

    public final void setRefreshButton(MenuItem refreshButton) {
        Intrinsics.checkParameterIsNotNull(refreshButton, "<set-?>");
        this.refreshButton = refreshButton;
    }

    public final MenuItem getIdButton() {
        MenuItem button = this.idButton;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("idButton");
        }

        return button;
    }

    public final void setIdButton(MenuItem idButton) {
        Intrinsics.checkParameterIsNotNull(idButton, "<set-?>");
        this.idButton = idButton;
    }

    public final void setCancelButton(MenuItem cancelButton) {
        Intrinsics.checkParameterIsNotNull(cancelButton, "<set-?>");
        this.cancelButton = cancelButton;
    }

    public final void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /**
     * Membership in these lists uses BluetoothDeviceInfo's equals. disabledDevices greys out
     * cells, selectedDevices marks cells checked and is the list returned, and devicesFound holds
     * scan hits in the order first seen.
     */
    private ArrayList<BluetoothDeviceInfo> disabledDevices = new ArrayList<>();
    private ArrayList<BluetoothDeviceInfo> selectedDevices = new ArrayList<>();
    private ArrayList<BluetoothDeviceInfo> devicesFound = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment would not receive onCreateOptionsMenu or
        // onOptionsItemSelected.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Intrinsics.checkParameterIsNotNull(menu, "menu");
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        inflater.inflate(R.menu.peer_picker, menu);
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem menuItem = menu.findItem(R.id.save_button);
        Intrinsics.checkExpressionValueIsNotNull(menuItem, "menu.findItem(R.id.save_button)");
        this.setSaveButton(menuItem);
        menuItem = menu.findItem(R.id.refresh_button);
        Intrinsics.checkExpressionValueIsNotNull(menuItem, "menu.findItem(R.id.refresh_button)");
        this.setRefreshButton(menuItem);
        menuItem = menu.findItem(R.id.id_button);
        Intrinsics.checkExpressionValueIsNotNull(menuItem, "menu.findItem(R.id.id_button)");
        this.setIdButton(menuItem);
        menuItem = menu.findItem(R.id.cancel_button);
        Intrinsics.checkExpressionValueIsNotNull(menuItem, "menu.findItem(R.id.cancel_button)");
        this.setCancelButton(menuItem);
        if (!this.multiSelect) {
            this.getSaveButton().setVisible(false);
        }

        // The id button is hidden in both modes.
        this.getIdButton().setVisible(false);
    }

    @Override
    public void loadData() {
        // All devices go into one section with an empty title.
        this.addSection(new SectionData(""));
        int i = 0;
        // iterate over a copy, since scan results may be added while the table is built
        for (Iterator<BluetoothDeviceInfo> iterator = new ArrayList<>(this.devicesFound).iterator(); iterator.hasNext(); ) {
            BluetoothDeviceInfo device = iterator.next();
            boolean selected = this.selectedDevices.contains(device);
            boolean enabled = !this.disabledDevices.contains(device);
            // The cell id is the device's position in the list, for example "0", "1", "2". select
            // parses it back to index devicesFound, so the ids stay valid only while devicesFound
            // keeps that order.
            ListItem listItem = new ListItem(String.valueOf(i));
            listItem.setItemType(ListItem.ItemType.selection);
            listItem.setTitle(device.getName());
            listItem.setSubtitle(device.getAddress());
            // Each cell gets its own SelectFunction bound to this fragment, which routes the tap
            // to select.
            listItem.setOnClick(new SelectFunction(this));
            listItem.setCheckable(true);
            listItem.setSelected(selected);
            listItem.setEnabled(enabled);
            this.addCell(this.getSectionCount(), listItem);
            i++;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkParameterIsNotNull(item, "item");
        boolean handled;
        // The three handled items report true; any other item goes to the base class.
        switch(item.getItemId()) {
            case R.id.cancel_button:
                this.cancel();
                handled = true;
                break;
            case R.id.refresh_button:
                this.rescan();
                handled = true;
                break;
            case R.id.save_button:
                this.finishWithResult();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void updateTitle() {
        String title = this.getContext().getString(R.string.CHOOSE_DEVICE);
        Intrinsics.checkExpressionValueIsNotNull(title, "this.context.getString(R.string.CHOOSE_DEVICE)");
        this.setPickerTitle(title);
    }

    @Override
    public void completePicking() {
        // Each completion sets the title and restarts scanning, so the device list starts empty
        // every time.
        super.completePicking();
        this.updateTitle();
        this.rescan();
    }

    public final void cancel() {
        this.stopScanning();
        // The popup gets a null result intent. If the host activity is not an ALPopup, nothing
        // more happens after scanning stops.
        ALActivity activity = this.getActivity();
        ALPopup popup;
        if (activity instanceof ALPopup) {
            popup = (ALPopup) activity;
        } else {
            popup = null;
        }

        if (popup != null) {
            popup.finishWithResult((Intent)null);
        }

    }

    @TargetApi(23)
    public final void stopScanning() {
        // Failures from stopping, for instance when Bluetooth is off and getBluetoothLeScanner
        // returns null, are printed and ignored. Progress is reset either way.
        try {
            BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(this.scanCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }

        App.Companion.getInstance().resetProgress();
    }

    @TargetApi(23)
    public final void startScanning(final boolean restart) {
        // Text sizes are reapplied to the table on each start.
        App.Companion.getInstance().applyTextSizes((ViewGroup)this.getTableView());
        ParcelUuid btServiceUUID = ParcelUuid.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");
        // The single filter limits results to devices advertising the service UUID above.
        ArrayList<ScanFilter> filters = CollectionsKt.arrayListOf(new ScanFilter[]{(new ScanFilter.Builder()).setServiceUuid(btServiceUUID).build()});
        this.scanCallback = new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                Intrinsics.checkParameterIsNotNull(results, "results");
                super.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                Intrinsics.checkParameterIsNotNull(result, "result");
                BluetoothDevice device = result.getDevice();
                // A fresh info object is built for each result and kept only if devicesFound does
                // not already contain an equal one.
                BluetoothDeviceInfo deviceInfo = new BluetoothDeviceInfo((String)null, (String)null, (BluetoothDevice)null, 7, (DefaultConstructorMarker)null);
                String value = device.getName();
                // A device that reports no name is listed with an empty name.
                deviceInfo.setName(value == null ? "" : value);
                value = device.getAddress();
                Intrinsics.checkExpressionValueIsNotNull(value, "device.address");
                deviceInfo.setAddress(value);
                deviceInfo.setDevice(device);
                // Only a first sighting adds the device and posts a table refresh to the activity
                // thread; repeated advertisements from a known device change nothing.
                if (!PeerPickerFragment2.this.getDevicesFound().contains(deviceInfo)) {
                    PeerPickerFragment2.this.getDevicesFound().add(deviceInfo);
                    App.Companion.getInstance().runOnActivityThread(PeerPickerFragment2.this.getActivity(), new Runnable() {
                        public final void run() {
                            PeerPickerFragment2.this.refreshTable(true, false);
                        }
                    });
                }

                super.onScanResult(callbackType, result);
            }
        };
        ScanSettings settings = (new ScanSettings.Builder()).setCallbackType(1).build();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth off, a dialog targeted at this fragment explains it and no scan starts; a
        // later rescan, for example from the refresh button, tries again.
        if (!adapter.isEnabled()) {
            InputDialogFragment validateBluetooth = new InputDialogFragment();
            Bundle b = new Bundle();
            b.putString("title", "");
            b.putString("message", "Bluetooth is not enabled on your device.");
            b.putString("button1Text", this.getContext().getString(R.string.BUTTON_OK));
            validateBluetooth.setArguments(b);
            validateBluetooth.setTargetFragment(this, 0);
            validateBluetooth.show(this.getFragmentManager(), "validateBluetooth");
        } else {
            adapter.getBluetoothLeScanner().startScan(filters, settings, this.scanCallback);
        }

    }

    public final ArrayList<BluetoothDeviceInfo> getDevicesFound() {
        return this.devicesFound;
    }

    public final void rescan() {
        this.stopScanning();
        // Clearing and redrawing before the delayed start removes old results at once; the new
        // scan begins 500 ms later on the app's timer handler.
        this.devicesFound.clear();
        this.refreshTable(true, false);
        Runnable task = (Runnable)(new Runnable() {
            public final void run() {
                PeerPickerFragment2.this.startScanning(true);
            }
        });
        App.Companion.getInstance().getTimerHandler().postDelayed(task, 500L);
    }

    public final void finishWithResult() {
        this.stopScanning();
        ALActivity activity = this.getActivity();
        ALPopup popup;
        if (activity instanceof ALPopup) {
            popup = (ALPopup) activity;
        } else {
            popup = null;
        }

        Intent intent = new Intent();
        // The whole selectedDevices list goes out under devicesPicked. From a single-select tap it
        // holds one device; from save in multi-select mode it holds every toggled-on device.
        intent.putExtra("devicesPicked", this.selectedDevices);
        if (popup != null) {
            popup.finishWithResult(intent);
        }

    }

    public final void select(final String cellId) {
        Intrinsics.checkParameterIsNotNull(cellId, "cellId");
        // The id is the position loadData gave the cell, so id "2" picks devicesFound.get(2).
        BluetoothDeviceInfo device = this.devicesFound.get(TextHelper.helpers.parseInt(cellId));
        // A missing selected value counts as not selected.
        Boolean selected = (Boolean)this.getCellValue(cellId, SelectedProperty.INSTANCE);
        boolean notSelected;
        if (selected == null) {
            notSelected = true;
        } else {
            notSelected = !selected;
        }

        // Example in multi-select mode: tapping an unchecked cell adds its device and marks it on,
        // and tapping it again removes it and marks it off. In single-select mode a tap on an
        // unchecked cell returns that device and finishes without redrawing.
        if (notSelected) {
            // In single-select mode selecting clears earlier choices, so selectedDevices never
            // holds more than one device there.
            if (!this.multiSelect) {
                this.selectedDevices.clear();
            }
            this.selectedDevices.add(device);
            if (!this.multiSelect) {
                this.finishWithResult();
                return;
            }

            this.updateCell(cellId, SelectedOnProperty.INSTANCE, (Object)true);
        } else {
            this.selectedDevices.remove(device);
            this.updateCell(cellId, SelectedOffProperty.INSTANCE, (Object)false);
        }

        this.refreshTable(false, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // For the connecting request, result code 0 stops scanning and leaves the picker open; any
        // other request code cancels the picker.
        if (requestCode == LayoutUtilsKt.utils.toUnsignedShort(R.id.serverConnectConnecting)) {
            if (resultCode == 0) {
                this.stopScanning();
            }
        } else {
            cancel();
        }

    }
}
