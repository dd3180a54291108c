/*
 * Shows live sharing status as a form with these parts: a screen display entry, a follow or
 * stop-following entry, a section listing connected peers, an activity log and a clear-log button.
 * A connection-reset button is added only while a debugger is attached. Action cells carry the
 * *Ref function objects, which call back into this screen's public methods with the cell id.
 * Starting a link passes this screen to the device linker as its listener. onLinkModeChanged then
 * either opens the screen display popup or reloads the table, so the follow entry is rebuilt from
 * the linker's state.
 */
package app.screens;

import android.content.Context;
import android.os.Bundle;
import android.os.Debug;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import app.table.FormFragment;
import app.table.SectionData;
import app.table.TableFragment;
import app.util.LayoutUtilsKt;
import app.util.PeerInfo;
import app.util.PeerLinker;
import app.util.TextHelper;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.LinkMode;
import com.lanritor.bandhelper.subclasses.ALActivity;
import com.lanritor.bandhelper.subclasses.ALPopup;
import com.lanritor.bandhelper.superclasses.ListItem;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

public final class LiveSharingScreen extends FormFragment implements PeerLinker.LinkingListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag Android does not call onCreateOptionsMenu, so the popup menu with its
        // done button would not be added.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        inflater.inflate(R.menu.popup, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void loadData() {
        this.addSection(new SectionData(""));
        ListItem cellInfo = new ListItem("screenDisplay");
        cellInfo.setItemType(ListItem.ItemType.navigation);
        String label = this.getContext().getString(R.string.DISPLAY_SCREEN);
        Intrinsics.checkNotNullExpressionValue(label, "this.context.getString(R.string.DISPLAY_SCREEN)");
        cellInfo.setLabel(label);
        cellInfo.setAction(new ScreenDisplayRef(this));
        cellInfo.setActionEnabled(true);
        this.addCell(this.getSectionCount(), cellInfo);
        String remoteAddress = App.Companion.getInstance().getDeviceLinker().getRemotePeerAddress();
        boolean following = false;
        boolean hasPeers = false;
        // Following counts as active only when a remote peer address is set and at least one peer
        // name is connected; for example, an address with zero connected names yields the
        // start-following entry.
        if (remoteAddress != null && App.Companion.getInstance().getDeviceLinker().getConnectedPeerNames().size() > 0) {
            hasPeers = true;
        }

        following = hasPeers;
        cellInfo = new ListItem("remoteFollow");
        cellInfo.setItemType(ListItem.ItemType.navigation);
        Context context = this.getContext();
        String getString;
        if (following) {
            getString = context.getString(R.string.FOLLOW_ACTIONS_STOP);
            Intrinsics.checkNotNullExpressionValue(getString, "this.context.getString(R…ring.FOLLOW_ACTIONS_STOP)");
        } else {
            getString = context.getString(R.string.FOLLOW_ACTIONS);
            Intrinsics.checkNotNullExpressionValue(getString, "this.context.getString(R.string.FOLLOW_ACTIONS)");
        }

        cellInfo.setLabel(getString);
        // The same cell runs stopRemoteFollow while following and selectRemoteFollow otherwise,
        // matching the label chosen above.
        cellInfo.setAction(following ? new StopFollowRef(this) : new SelectFollowRef(this));
        cellInfo.setActionEnabled(true);
        this.addCell(this.getSectionCount(), cellInfo);
        ArrayList<PeerInfo> connectedPeers = App.Companion.getInstance().getDeviceLinker().getConnectedPeers();
        SectionData peerSection = new SectionData("peers");
        String header = this.getContext().getString(R.string.CONNECTED_PEERS);
        Intrinsics.checkNotNullExpressionValue(header, "this.context.getString(R.string.CONNECTED_PEERS)");
        peerSection.setHeader(header);
        // With no peers the section has no cells, and its footer joins the NO_EMPTY and
        // CONNECTED_PEERS strings with a space.
        if (connectedPeers.size() == 0) {
            peerSection.setFooter(this.getContext().getString(R.string.NO_EMPTY) + " "
                    + this.getContext().getString(R.string.CONNECTED_PEERS));
        }

        this.addSection(peerSection);
        int index = 0;

        for (Iterator<PeerInfo> iterator = connectedPeers.iterator(); iterator.hasNext(); ++index) {
            PeerInfo peer = iterator.next();
            // Peer cells use their position as id, so the third peer gets "2"; each shows the
            // peer's name with its address as detail.
            ListItem c = new ListItem(String.valueOf(index));
            c.setItemType(ListItem.ItemType.plain);
            c.setLabel(peer.getName());
            c.setDetail(peer.getAddress());
            this.addCell(this.getSectionCount(), c);
        }

        this.addSection(new SectionData(""));
        cellInfo = new ListItem("activityLog");
        cellInfo.setItemType(ListItem.ItemType.textInputMultiline);
        label = this.getContext().getString(R.string.ACTIVITY_LOG);
        Intrinsics.checkNotNullExpressionValue(label, "this.context.getString(R.string.ACTIVITY_LOG)");
        cellInfo.setLabel(label);
        // The log cell is a nine-line multiline field shown expanded; its text is supplied by
        // refreshActivityLog rather than set here.
        cellInfo.setLines(9);
        cellInfo.setExpanded(true);
        this.addCell(this.getSectionCount(), cellInfo);
        this.addSection(new SectionData(""));
        cellInfo = new ListItem("clearLog");
        cellInfo.setItemType(ListItem.ItemType.cellButton);
        label = this.getContext().getString(R.string.CLEAR_LOG);
        Intrinsics.checkNotNullExpressionValue(label, "this.context.getString(R.string.CLEAR_LOG)");
        cellInfo.setLabel(label);
        cellInfo.setAction(new ClearLogRef(this));
        cellInfo.setActionEnabled(true);
        this.addCell(this.getSectionCount(), cellInfo);
        // The break-connection test button is added only while Debug.isDebuggerConnected() reports
        // an attached debugger, so it is absent in normal use.
        if (Debug.isDebuggerConnected()) {
            this.addSection(new SectionData(""));
            cellInfo = new ListItem("testBreakConnection");
            cellInfo.setItemType(ListItem.ItemType.cellButton);
            cellInfo.setLabel("Break socket connection");
            cellInfo.setAction(new BreakConnectionRef(this));
            cellInfo.setActionEnabled(true);
            this.addCell(this.getSectionCount(), cellInfo);
        }

        // Runs after the activityLog cell is added, so the freshly built cell gets the current log
        // text.
        this.refreshActivityLog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        boolean handled;
        // The done button dismisses the hosting popup; all other items go to the superclass.
        if (item.getItemId() == R.id.done_button) {
            this.dismissPopup();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    public final void clearLog(String cellId) {
        App.Companion.getInstance().getDeviceLinkingLog().clear();
        this.refreshActivityLog();
    }

    public final void dismissPopup() {
        ALActivity activity = this.getActivity();
        // Only an ALPopup host is finished, with a null result; under any other activity the call
        // does nothing.
        if (!(activity instanceof ALPopup)) {
            activity = null;
        }

        ALPopup popup = (ALPopup) activity;
        if (popup != null) {
            popup.finishWithResult(null);
        }

    }

    public final void showScreenDisplayPopup() {
        PhotoPreviewFragment fragment = new PhotoPreviewFragment();
        // PhotoPreviewFragment opens full screen through the app's navigation controller, with a
        // request code made from R.id.screenDisplay via toUnsignedShort.
        App.Companion.getInstance().openPopup(App.Companion.getInstance().getNavigationController(), fragment, R.id.popupSizeFullScreen, LayoutUtilsKt.utils.toUnsignedShort(R.id.screenDisplay));
    }

    public final void refreshActivityLog() {
        // The log is copied into a new list before joining. Entries are separated by newlines, and
        // two more newlines follow the last one.
        ArrayList setLists = new ArrayList<>(App.Companion.getInstance().getDeviceLinkingLog());
        this.setTextValueQuiet("activityLog", TextHelper.Helpers.join2(setLists, "\n") + "\n\n");
    }

    public final void reload() {
        this.reloadTable(true, false);
    }

    public final void selectRemoteFollow(String cellId) {
        // Only starts linking in remote control mode with this screen as listener; the table is
        // reloaded in onLinkModeChanged for that mode.
        App.Companion.getInstance().getDeviceLinker().startLinking(this, LinkMode.remoteControl);
    }

    public final void selectScreenDisplay(String cellId) {
        App.Companion.getInstance().getDeviceLinker().startLinking(this, LinkMode.screenSharing);
    }

    public final void stopRemoteFollow(String cellId) {
        App.Companion.getInstance().getDeviceLinker().stopRemoteFollow();
        // Reloading after stopping rebuilds the follow cell, so its label and action are chosen
        // again from the linker's current state.
        this.reloadTable(true, false);
    }

    public final void testBreakConnection(String cellId) {
        // Only resets the linker's connections; the table is not reloaded here.
        App.Companion.getInstance().getDeviceLinker().resetConnections();
    }

    @Override
    public void completePicking() {
        // After the superclass finishes, the table is rebuilt and the title set to the live
        // sharing status string.
        super.completePicking();
        this.reloadTable(true, false);
        this.setPickerTitle(this.getContext().getString(R.string.LIVE_SHARING_STATUS));
    }

    @Override
    public void onLinkModeChanged(LinkMode mode) {
        // Screen sharing opens the display popup and remote control reloads the table; any other
        // mode is ignored.
        if (mode == LinkMode.screenSharing) {
            this.showScreenDisplayPopup();
        } else if (mode == LinkMode.remoteControl) {
            this.reloadTable(true, false);
        }

    }
}
