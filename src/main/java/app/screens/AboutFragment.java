/*
 * Shows a read-only form of device and install details for the about popup: Android release, a
 * fixed app version string, distributor with installer package, device model with the stored sync
 * id, IP address and, on API 19 or higher, the second external files directory. loadData adds one
 * untitled section and appends every row with addCell(getSectionCount(), ...). The options menu
 * comes from the popup menu resource, and its done button closes the hosting popup activity
 * through closePopup. completePicking restores the toolbar and sets the about title.
 */
package app.screens;

import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import app.table.FormFragment;
import app.table.SectionData;
import app.table.TableFragment;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.Distributor;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.subclasses.ALActivity;
import com.lanritor.bandhelper.subclasses.ALPopup;
import com.lanritor.bandhelper.superclasses.ListItem;

import java.io.File;
import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

public final class AboutFragment extends FormFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both flags are set after the base onCreate, unlike ChecklistsFragment, which sets them
        // before.
        setUseBackgroundImage(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // Inflates before calling the base implementation, so the done_button item that
        // onOptionsItemSelected handles is already in the menu.
        inflater.inflate(R.menu.popup, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void loadData() {
        // Only this one section is ever added, so every row below passes the same
        // getSectionCount() value to addCell and lands in it.
        addSection(new SectionData(""));
        ListItem listItem = new ListItem("iosVersion");
        listItem.setItemType(ListItem.ItemType.textDisplay);
        String string = getContext().getString(R.string.ANDROID_VERSION);
        Intrinsics.checkNotNullExpressionValue(string, "this.context.getString(R.string.ANDROID_VERSION)");
        listItem.setTitle(string);
        listItem.setValue(Build.VERSION.RELEASE);
        addCell(getSectionCount(), listItem);
        ListItem listItem2 = new ListItem("appVersion");
        listItem2.setItemType(ListItem.ItemType.textDisplay);
        String string2 = getContext().getString(R.string.APP_VERSION);
        Intrinsics.checkNotNullExpressionValue(string2, "this.context.getString(R.string.APP_VERSION)");
        listItem2.setTitle(string2);
        listItem2.setValue("3.3.7 (190)");
        addCell(getSectionCount(), listItem2);
        // Any provider other than Distributor.amazon is labelled Google. The installer package is
        // appended in parentheses; if the package manager returns null, string concatenation
        // writes the text null, e.g. Google (null).
        String str = App.Companion.getInstance().getServiceProvider() == Distributor.amazon ? "Amazon" : "Google";
        String packageName = App.Companion.getInstance().getPackageName();
        String distributorText = String.valueOf(str) + " (" + App.Companion.getInstance().getPackageManager().getInstallerPackageName(packageName) + ")";
        ListItem listItem3 = new ListItem("distributor");
        listItem3.setItemType(ListItem.ItemType.textDisplay);
        listItem3.setTitle("Distributor");
        listItem3.setValue(distributorText);
        addCell(getSectionCount(), listItem3);
        ListItem listItem4 = new ListItem("deviceType");
        listItem4.setItemType(ListItem.ItemType.textDisplay);
        String string3 = getContext().getString(R.string.DEVICE_NAME);
        Intrinsics.checkNotNullExpressionValue(string3, "this.context.getString(R.string.DEVICE_NAME)");
        listItem4.setTitle(string3);
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        // Joins the device model with the stored syncId, which defaults to empty, e.g. a model X
        // with no stored id gives X ().
        String format = String.format("%s (%s)", Arrays.copyOf(new Object[]{Build.MODEL, App.Companion.getInstance().getAppData().getString("syncId", "")}, 2));
        Intrinsics.checkNotNullExpressionValue(format, "java.lang.String.format(format, *args)");
        listItem4.setValue(format);
        addCell(getSectionCount(), listItem4);
        ListItem listItem5 = new ListItem("ipAddress");
        listItem5.setItemType(ListItem.ItemType.textDisplay);
        String string4 = getContext().getString(R.string.IP_ADDRESS);
        Intrinsics.checkNotNullExpressionValue(string4, "this.context.getString(R.string.IP_ADDRESS)");
        listItem5.setTitle(string4);
        listItem5.setValue(App.Companion.getInstance().getDeviceIpAddress());
        addCell(getSectionCount(), listItem5);
        // getExternalFilesDirs exists only from API 19, so on older devices the secondary storage
        // row is left out entirely.
        if (Build.VERSION.SDK_INT >= 19) {
            File[] externalFilesDirs = App.Companion.getInstance().getExternalFilesDirs(null);
            String secondaryStoragePath = "None";
            // Index 0 is the primary storage. A second entry exists only when more storage volumes
            // are reported, and an entry can be null when its volume is unavailable; in both cases
            // the row shows None.
            if (externalFilesDirs.length > 1 && externalFilesDirs[1] != null && externalFilesDirs[1] != null) {
                String absolutePath = externalFilesDirs[1].getAbsolutePath();
                Intrinsics.checkNotNullExpressionValue(absolutePath, "storageDirectories[1].absolutePath");
                secondaryStoragePath = absolutePath;
            }
            ListItem listItem6 = new ListItem("secondaryStorage");
            listItem6.setItemType(ListItem.ItemType.textDisplay);
            listItem6.setTitle("Secondary Storage");
            listItem6.setValue(secondaryStoragePath);
            addCell(getSectionCount(), listItem6);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        // Only the done button is handled here; every other item goes to the base class.
        if (item.getItemId() != R.id.done_button) {
            return super.onOptionsItemSelected(item);
        }
        closePopup();
        return true;
    }

    /**
     * Finishes the hosting activity with a null result when it is an ALPopup; with any other
     * activity the call does nothing.
     */
    public final void closePopup() {
        ALActivity activity = getActivity();
        ALPopup aLPopup = null;
        if (activity instanceof ALPopup) {
            aLPopup = (ALPopup) activity;
        }
        if (aLPopup == null) {
            return;
        }
        aLPopup.finishWithResult(null);
    }

    @Override
    public void completePicking() {
        // The base runs first, then the toolbar is set up and the picker title is replaced with
        // the about string.
        super.completePicking();
        this.setupToolbar(true, false);
        setPickerTitle(getContext().getString(R.string.ABOUT));
    }
}
