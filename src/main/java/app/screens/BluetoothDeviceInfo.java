/*
 * Keeps a Bluetooth device's name and address, plus an optional BluetoothDevice handle, as a
 * mutable value that Android can pass inside a Parcel. writeToParcel writes name, address, then
 * device. The Parcel constructor, reached through CREATOR.createFromParcel, reads them back in
 * that same order and turns a missing string into "". equals and hashCode both use all three
 * fields, so equal instances always hash alike.
 */
package app.screens;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

public final class BluetoothDeviceInfo implements Parcelable {
    private String address;
    private BluetoothDevice device;
    private String name;
    /**
     * Android finds a Parcelable's factory through a public static field named CREATOR. The null
     * argument only selects the marker constructor, which forwards to the private one.
     */
    public static final BluetoothDeviceInfoCreator CREATOR = new BluetoothDeviceInfoCreator(null);

    /**
     * Name and address are rejected when null, while the device handle may be null.
     */
    public BluetoothDeviceInfo(String name, String address, BluetoothDevice bluetoothDevice) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(address, "address");
        this.name = name;
        this.address = address;
        this.device = bluetoothDevice;
    }

    @Override
    public int describeContents() {
        // Returns 0 because writeToParcel writes only two strings and a Parcelable, with no file
        // descriptors.
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        // The same reference is equal at once, and null or any other type is unequal. Otherwise
        // name, address and device must each match, the device through its own equals, with two
        // null devices counting as equal.
        if (this != obj) {
            if (obj instanceof BluetoothDeviceInfo) {
                BluetoothDeviceInfo bluetoothDeviceInfo = (BluetoothDeviceInfo) obj;
                if (!kotlin.jvm.internal.Intrinsics.areEqual(this.name, bluetoothDeviceInfo.name)) {
                    return false;
                }
                if (!kotlin.jvm.internal.Intrinsics.areEqual(this.address, bluetoothDeviceInfo.address)) {
                    return false;
                }
                if (!kotlin.jvm.internal.Intrinsics.areEqual(this.device, bluetoothDeviceInfo.device)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    public final String getAddress() {
        return this.address;
    }

    public final BluetoothDevice getDevice() {
        return this.device;
    }

    public final String getName() {
        return this.name;
    }

    @Override
    public int hashCode() {
        // Folds the fields with multiplier 31, and a null device adds 0. For example, name hash 1
        // and address hash 2 give (1*31+2)*31 = 1023 before the device term.
        int hashCode = ((this.name.hashCode() * 31) + this.address.hashCode()) * 31;
        BluetoothDevice bluetoothDevice = this.device;
        return hashCode + (bluetoothDevice == null ? 0 : bluetoothDevice.hashCode());
    }

    public final void setAddress(String str) {
        // Rejects null, because hashCode calls name.hashCode() and address.hashCode() directly.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.address = str;
    }

    public final void setDevice(BluetoothDevice bluetoothDevice) {
        this.device = bluetoothDevice;
    }

    public final void setName(String str) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.name = str;
    }

    @Override
    public String toString() {
        return "BluetoothDeviceInfo(name=" + this.name + ", address=" + this.address + ", device=" + this.device + ')';
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(parcel, "parcel");
        parcel.writeString(this.name);
        parcel.writeString(this.address);
        // The device goes last, written with the caller's flags. A null device is written as a
        // null entry and reads back as null.
        parcel.writeParcelable(this.device, i);
    }

    public static final class BluetoothDeviceInfoCreator implements Parcelable.Creator<BluetoothDeviceInfo> {
        private BluetoothDeviceInfoCreator() {
        }

        public BluetoothDeviceInfoCreator(kotlin.jvm.internal.DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        @Override
        public BluetoothDeviceInfo createFromParcel(Parcel parcel) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new BluetoothDeviceInfo(parcel);
        }

        @Override
        public BluetoothDeviceInfo[] newArray(int i) {
            return new BluetoothDeviceInfo[i];
        }
    }

    /**
     * Bit 1 of i substitutes "" for str, bit 2 substitutes "" for deviceAddress and bit 4
     * substitutes null for the device. A mask of 7 ignores all three arguments.
     */
    public BluetoothDeviceInfo(String str, String deviceAddress, BluetoothDevice bluetoothDevice, int i, kotlin.jvm.internal.DefaultConstructorMarker defaultConstructorMarker) {
        this((i & 1) != 0 ? "" : str, (i & 2) != 0 ? "" : deviceAddress, (i & 4) != 0 ? null : bluetoothDevice);
    }

    /**
     * Must read in the order writeToParcel writes: name, address, device. A null string in the
     * parcel becomes "", which keeps name and address non-null.
     */
    public BluetoothDeviceInfo(Parcel parcel) {
        String readString;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(parcel, "parcel");
        String readString2 = parcel.readString();
        String str = "";
        if (readString2 != null) {
            str = readString2;
        }
        String readString3 = parcel.readString();
        if (readString3 != null) {
            readString = readString3;
        } else {
            readString = "";
        }
        this.name = str;
        this.address = readString;
        this.device = (BluetoothDevice) parcel.readParcelable(BluetoothDevice.class.getClassLoader());
    }

    public BluetoothDeviceInfo() {
        this(null, null, null, 7, null);
    }
}
