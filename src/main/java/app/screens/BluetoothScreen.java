/*
 * Shows the paired Bluetooth devices and an activity log kept on the app instance, with a button
 * that empties that log. loadData builds four sections in order (a blank one, the devices, the
 * log, the clear button) and ends by filling the log cell. clearLog and showActivityLog both work
 * on the same shared remote control log, so clearing it redraws the cell at once. The done menu
 * button closes the screen only when an ALPopup hosts it.
 */
package app.screens;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import app.table.FormFragment;
import app.table.SectionData;
import app.table.TableFragment;
import app.util.TextHelper;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.subclasses.ALActivity;
import com.lanritor.bandhelper.subclasses.ALPopup;
import com.lanritor.bandhelper.superclasses.ListItem;

import java.util.ArrayList;
import java.util.Set;

public final class BluetoothScreen extends FormFragment {
   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      // MIDI is initialized when the screen is created. setHasOptionsMenu(true) is called right after, and the
      // screen adds an options menu.
      App.Companion.getInstance().initMidi();
      this.setHasOptionsMenu(true);
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      inflater.inflate(R.menu.popup, menu);
      super.onCreateOptionsMenu(menu, inflater);
   }

   @Override
   public void loadData() {
      this.addSection(new SectionData(""));
      Set<BluetoothDevice> bondedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
      SectionData devicesSection = new SectionData("devices");
      String header = this.getContext().getString(R.string.PAIRED_DEVICES);
      devicesSection.setHeader(header);
      // With no bonded devices the section keeps its header and also gets a footer made of the
      // empty-notice text, a space and the paired devices title.
      if (bondedDevices.size() == 0) {
         devicesSection.setFooter(this.getContext().getString(R.string.NO_EMPTY) + " " + this.getContext().getString(R.string.PAIRED_DEVICES));
      }

      this.addSection(devicesSection);
      int index = 0;

      for (BluetoothDevice device : bondedDevices) {
         // Cell ids are the running position in the bonded set, so the first device is "0" and the
         // second "1"; they carry no device identity.
         ListItem deviceItem = new ListItem(String.valueOf(index));
         deviceItem.setType(ListItem.ItemType.plain);
         String name = device.getName();
         deviceItem.setLabel(name);
         this.addCell(this.getLastSectionIndex(), deviceItem);
         index++;
      }

      this.addSection(new SectionData(""));
      ListItem logItem = new ListItem("activityLog");
      logItem.setType(ListItem.ItemType.textInputMultiline);
      String label = this.getContext().getString(R.string.ACTIVITY_LOG);
      logItem.setLabel(label);
      logItem.setLines(9);
      // The cell is read-only; its text comes from showActivityLog, which writes it through the
      // "activityLog" id.
      logItem.setReadOnly(true);
      this.addCell(this.getLastSectionIndex(), logItem);
      this.addSection(new SectionData(""));
      ListItem clearItem = new ListItem("clearLog");
      clearItem.setType(ListItem.ItemType.cellButton);
      label = this.getContext().getString(R.string.CLEAR_LOG);
      clearItem.setLabel(label);
      clearItem.setOnSelect(new BluetoothClearLogRef(this));
      clearItem.setSelectable(true);
      this.addCell(this.getLastSectionIndex(), clearItem);
      this.showActivityLog();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      if (item.getItemId() == R.id.done_button) {
         this.closePopup();
         handled = true;
      } else {
         handled = super.onOptionsItemSelected(item);
      }

      return handled;
   }

   /**
    * The cell id is ignored: the shared log is emptied and then the log cell is rewritten from it.
    */
   public final void clearLog(String cellId) {
      App.Companion.getInstance().getRemoteControlLog().clear();
      this.showActivityLog();
   }

   /**
    * Does nothing when the host activity is not an ALPopup; otherwise the popup finishes with a
    * null result.
    */
   public final void closePopup() {
      ALActivity activity = this.getActivity();
      ALPopup popup;
      if (activity instanceof ALPopup) {
         popup = (ALPopup) activity;
      } else {
         popup = null;
      }

      if (popup != null) {
         popup.finishWithResult(null);
      }
   }

   public final void showActivityLog() {
      // The log is copied into a new list before being joined with newlines, and two newlines are
      // appended after the joined text.
      ArrayList lines = new ArrayList<>(App.Companion.getInstance().getRemoteControlLog());
      String log = TextHelper.Helpers.join2(lines, "\n");
      this.setFieldValue("activityLog", log + "\n\n");
   }

   /**
    * Reloads the table without setting the header title, unlike refresh.
    */
   public final void refreshView() {
      this.reloadTable(true, false);
   }

   @Override
   public void completePicking() {
      super.completePicking();
      this.refresh();
   }

   @Override
   public void refresh() {
      super.refresh();
      this.reloadTable(true, false);
      this.setHeaderTitle(this.getContext().getString(R.string.BLUETOOTH_KEYBOARD_STATUS));
   }
}
