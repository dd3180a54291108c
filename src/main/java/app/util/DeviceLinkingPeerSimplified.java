/*
 * Holds a peer's name and address, both defaulting to empty strings, with no setters after
 * construction. Equality and hashing use both fields together, so two peers match only when name
 * and address both match.
 */
package app.util;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class DeviceLinkingPeerSimplified {

    @NotNull
    private String address = "";

    public final String getAddress() {
        return this.address;
    }

    @NotNull
    private String name = "";

    public final String getName() {
        return this.name;
    }


    public DeviceLinkingPeerSimplified(@NotNull final String name, @NotNull final String address) {
        this.name = name;
        this.address = address;
    }

    /**
     * Bit 1 replaces name with "" and bit 2 replaces address with "". The no-arg constructor
     * passes 3, which sets both bits, so both fields come out empty.
     */
    public DeviceLinkingPeerSimplified(String name, String address, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "" : name, (mask & 2) != 0 ? "" : address);
    }


    /**
     * Starts both fields at "" and then copies them from the PeerInfo.
     */
    public DeviceLinkingPeerSimplified(PeerInfo peer) {
        this("","");
        this.name = peer.getName();
        this.address = peer.getAddress();
    }

    public DeviceLinkingPeerSimplified() {
        this(null, null, 3, null);
    }


    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof DeviceLinkingPeerSimplified)) {
            return false;
        } else {
            DeviceLinkingPeerSimplified castedOther = (DeviceLinkingPeerSimplified) other;
            if (!Intrinsics.areEqual(name, castedOther.name)) {
                return false;
            } else if (!Intrinsics.areEqual(address, castedOther.address)) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public int hashCode() {
        // Combines name and address with multiplier 31, using the same two fields as equals so
        // equal peers hash alike.
        int result = name.hashCode();
        result = result * 31 + address.hashCode();
        return result;
    }


    @Override
    public String toString() {
        return "DeviceLinkingPeerSimplified(name=" + name + ", address=" + address + ")";
    }


}
