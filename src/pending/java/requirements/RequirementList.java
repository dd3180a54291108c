package requirements;

import a2.v_2;
import a2.w_2;

import java.util.List;

import m0.l_2;

import u0.k_2;

/**
 * Holds a list of v_2 entries; fromTable hands back the single shared EMPTY instance when the
 * table's x() is zero.
 */
public final class RequirementList {
    public static final Companion COMPANION = new Companion(null);
    private static final RequirementList EMPTY = new RequirementList(l_2.e());
    private final List<v_2> requirements;

    public static final class Companion {
        private Companion() {
        }

        public final RequirementList fromTable(w_2 table) {
            k_2.f(table, "table");
            // A zero x() skips reading y() and reuses EMPTY, so every such call returns the same
            // object.
            if (table.x() == 0) return empty();
            List<v_2> list = table.y();
            k_2.e(list, "table.requirementList");
            return new RequirementList(list, null);
        }

        public final RequirementList empty() {
            return RequirementList.getEmpty();
        }

        /**
         * The marker argument is ignored; this only forwards to the private constructor.
         */
        public Companion(u0.g_2 marker) {
            this();
        }
    }

    private RequirementList(List<v_2> requirements) {
        this.requirements = requirements;
    }

    // Returns the entry at the given index, as looked up by the list helper.
    public final v_2 getRequirement(int index) {
        return l_2.R(this.requirements, index);
    }

    public static final RequirementList getEmpty() {
        return EMPTY;
    }

    public RequirementList(List list, u0.g_2 defaultConstructorMarker) {
        this(list);
    }
}
