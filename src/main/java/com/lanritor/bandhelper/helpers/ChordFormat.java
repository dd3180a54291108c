/*
 * Mutable record of one formatting span: a kind, start and end offsets, and an optional string
 * value. Equality and hashing cover all four fields, so changing a format stored in a hash-based
 * collection breaks lookups. The mask constructor supplies the defaults none, 0, 0 and null for
 * omitted arguments, and the no-argument constructor sets all four bits.
 */
package com.lanritor.bandhelper.helpers;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ChordFormat {
    /**
     * Never null, because both the constructor and the setter reject null; hashCode depends on
     * this.
     */
    private FormatKind attribute;
    private int end;
    private int start;
    /**
     * May be null, and equals and hashCode both handle null explicitly.
     */
    private String value;

    public enum FormatKind {
        none, bold, italic, underline, color, marker;
    }

    public final FormatKind getAttribute() {
        return this.attribute;
    }

    public final int getEnd() {
        return this.end;
    }

    public final int getStart() {
        return this.start;
    }

    public final String getValue() {
        return this.value;
    }

    public final void setAttribute(FormatKind attribute) {
        Intrinsics.checkNotNullParameter(attribute, "<set-?>");
        this.attribute = attribute;
    }

    public final void setEnd(int end) {
        this.end = end;
    }

    public final void setStart(int start) {
        this.start = start;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    public ChordFormat(FormatKind attribute, int start, int end, String value) {
        Intrinsics.checkNotNullParameter(attribute, "attribute");
        this.attribute = attribute;
        this.start = start;
        this.end = end;
        this.value = value;
    }

    // Bits of mask select the default for each omitted argument.
    public ChordFormat(FormatKind attribute, int start, int end, String value, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        // For example, mask 15 sets bits 1, 2, 4 and 8, giving (none, 0, 0, null). Mask 8 keeps
        // the first three arguments and replaces only value with null.
        this((mask & 1) != 0 ? FormatKind.none : attribute, (mask & 2) != 0 ? 0 : start, (mask & 4) != 0 ? 0 : end, (mask & 8) != 0 ? null : value);
    }

    public ChordFormat() {
        // The null attribute never reaches the null check, because mask bit 1 swaps in none first.
        this(null, 0, 0, null, 15, null);
    }

    /** A format keeps no state beyond its kind, range and value, so there is nothing to reset. */
    public final void clearState() {
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof ChordFormat)) {
            return false;
        }

        ChordFormat chordFormat = (ChordFormat)object;
        if(this.attribute != chordFormat.attribute) {
            return false;
        }
        if(this.start != chordFormat.start) {
            return false;
        }
        if(this.end != chordFormat.end) {
            return false;
        }
        // Intrinsics.areEqual treats two null values as equal and otherwise calls equals.
        if(!Intrinsics.areEqual(this.value, chordFormat.value)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // Builds ((attribute*31 + start)*31 + end)*31 and then adds the value's hash, with a null
        // value counting as 0.
        int result = ((this.attribute.hashCode() * 31 + this.start) * 31 + this.end) * 31;
        String currentValue = this.value;
        int valueHash;
        if(currentValue == null) {
            valueHash = 0;
        }
        else {
            valueHash = currentValue.hashCode();
        }
        return result + valueHash;
    }

    @Override
    public String toString() {
        // The printed label is FormattingItem, not the class name.
        return "FormattingItem(attribute=" + this.attribute + ", start=" + this.start + ", end=" + this.end + ", value=" + this.value + ')';
    }
}
