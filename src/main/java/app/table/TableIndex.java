/*
 * Mutable section and row pair used as a table position, compared and hashed by both values; the
 * mask constructor applies their defaults.
 */
package app.table;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class TableIndex {
    private int section;
    private int row;

    public final int getSection() {
        return this.section;
    }

    public final void setSection(int section) {
        this.section = section;
    }

    public final int getRow() {
        return this.row;
    }

    public final void setRow(int row) {
        this.row = row;
    }

    public TableIndex(int section, int row) {
        super();
        this.section = section;
        this.row = row;
    }

    public TableIndex() {
        // Mask 3 sets both bits, so this gives section 0 and row 0.
        this(0, 0, 3, (DefaultConstructorMarker)null);
    }

    @Override
    public String toString() {
        return "TableIndex(section=" + this.section + ", row=" + this.row + ')';
    }

    @Override
    public int hashCode() {
        int section = this.section;
        // Example: section 1, row 2 hashes to 33, as does section 0, row 33. Changing either field
        // while the index is a map key changes its hash.
        return section * 31 + this.row;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof TableIndex)) {
            return false;
        } else {
            TableIndex index = (TableIndex)other;
            if (this.section != index.section) {
                return false;
            } else {
                return this.row == index.row;
            }
        }
    }

    // Default-argument constructor: bit 0 of mask defaults section, bit 1 defaults row.
    public TableIndex(int section, int row, int mask, DefaultConstructorMarker marker) {
        // Example: section 5, row 9 with mask 2 gives section 5, row 0.
        this((mask & 1) != 0 ? 0 : section, (mask & 2) != 0 ? 0 : row);
    }
}
