/*
 * Lists the MIDI devices of the currently selected project, sorted by channel, with one cell per
 * device. loadData first rebuilds the visible and matching id lists from the records that exist.
 * It then builds a cell from each matching id, showing the device name, a port and channel
 * subtitle and the active flag. Each cell's change handler is a DeviceEditRef, which calls edit
 * with the device id to open or reuse a MidiDeviceEditor.
 */
package app.screens;

import app.table.Screen;
import app.table.SectionData;
import app.table.TableFragment;
import app.util.DefaultValueMap;
import app.util.TextHelper;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.EditAccess;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.superclasses.ListItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * List of MIDI devices.
 */
public final class MidiDevicesFragment extends Screen {

    /**
     * Both id lists are cleared and refilled together, so they hold the same ids in sorted order
     * when the cells are built.
     */
    @Override
    public void loadData() {

        this.addSection(new SectionData(""));

        App.Companion app = App.Companion;

        // The ids are sorted by the channel field and limited by a one-item list holding the
        // selected project.
        ArrayList<String> idsSorted = app.getInstance().getDatabase().listSortedIds(BandDataStore.TableName.midiDevices,
                "channel", kotlin.collections.CollectionsKt.arrayListOf(new String[]{app.getInstance().getSelectedProject()}), null, false, false);

        this.getVisibleIds().clear();
        this.getMatchingIds().clear();
        Iterator<String> iterator = idsSorted.iterator();

        while (iterator.hasNext()) {
            String id2 = iterator.next();
            DefaultValueMap device = (app.getInstance().getDatabase()).getRecord(BandDataStore.TableName.midiDevices,
                    id2);
            // Ids whose record lookup returns null are left out of both lists.
            if (device == null) continue;
            this.getVisibleIds().add(id2);
            this.getMatchingIds().add(id2);
        }

        Iterator<String> iterator2 = this.getMatchingIds().iterator();

        while (iterator2.hasNext()) {

            app = App.Companion;

            String id = iterator2.next();
            DefaultValueMap device = app.getInstance().getDatabase().getRecord(BandDataStore.TableName.midiDevices, id);
            if (device == null) continue;
            TextHelper.Helpers helpers = TextHelper.helpers;

            // Edit access compares the leading integer of the editAccess setting with EditAccess
            // ordinals. all lets anyone edit, and addedOnly lets only the user named in the
            // device's addedUser field edit. Any other value gives no access.
            boolean hasEditAccess = helpers.parseLeadingInt(app.getInstance().getSetting("editAccess")) == EditAccess.all.ordinal() || helpers.parseLeadingInt(app.getInstance().getSetting("editAccess")) == EditAccess.addedOnly.ordinal() && Intrinsics.areEqual(device.get("addedUser"), app.getInstance().getSelectedUser());

            // Cells are plain without edit access or in split view, and navigation cells
            // otherwise.
            ListItem.ItemType itemType = !hasEditAccess || app.getInstance().getMainView().isSplitView() ? ListItem.ItemType.plain : ListItem.ItemType.navigation;

            // An empty port field shows the all-ports label instead.
            String port = ((CharSequence)device.get("port")).length() == 0
                    ? this.getContext().getString(R.string.ALL_PORTS)
                    : (String) device.get("port");

            String channel = (String) device.get("channel");

            String format = this.getContext().getString(R.string.CHANNEL);

            Object[] args = new Object[]{port, format, channel};
            // For example, port USB, channel label Channel and channel 3 give the subtitle "USB,
            // Channel 3".
            String subtitle = String.format("%s, %s %s", Arrays.copyOf(args, args.length));
            Intrinsics.checkNotNullExpressionValue(subtitle, "java.lang.String.format(format, *args)");
            ListItem listItem = new ListItem(id);
            listItem.setItemType(itemType);
            listItem.setTitle((String) device.get("name"));
            listItem.setSubtitle(subtitle);
            listItem.setOnChange((Function1)(new DeviceEditRef(this)));
            listItem.setMultiple(hasEditAccess);
            listItem.setActive(helpers.isTruthy((String) device.get("active")));
            this.addCell(this.lastSection(), listItem);
        }

    }

    /**
     * In split view, when the detail pane already holds a MidiDeviceEditor, the detail screen is
     * reused for this id. Otherwise a new editor is opened.
     */
    @Override
    public void edit(String id) {

        Intrinsics.checkNotNullParameter(id, "id");

        App.Companion app = App.Companion;
        if (app.getInstance().getMainView().isSplitView() && app.getInstance().getMainView().getDetailController() instanceof MidiDeviceEditor) {
            MidiDeviceEditor screen = (MidiDeviceEditor) app.getInstance().getDetailViewController();
            this.reuseEditor(id, screen);
        } else {
            MidiDeviceEditor newScreen = new MidiDeviceEditor();
            this.openEditor(id, newScreen);
        }

    }

    /**
     * localizeHeading picks the heading resource from MIDI_DEVICES, and the result is resolved to
     * text for the title.
     */
    public void setMidiTitle() {
        String returnValue = this.getContext().getString(TextHelper.helpers.localizeHeading(this.getContext(), R.string.MIDI_DEVICES));
        Intrinsics.checkNotNullExpressionValue(returnValue, "this.context.getString(S…, R.string.MIDI_DEVICES))");
        this.setTitle(returnValue);
    }

    /**
     * The table is refreshed after the inherited handling, then the heading is set again.
     */
    @Override
    public void completePicking() {
        super.completePicking();

        this.refreshTable(true, false);
        this.setMidiTitle();
    }
}
