package generics;

import x2.i1_2;

// Maps variance constants to the case indices used by switch statements.
public final class VarianceMappings {
    /**
     * Arrays are indexed by ordinal and sized to all constants. Any constant left unassigned maps
     * to 0.
     */
    public static final int[] VARIANCE_SWITCH = new int[i1_2.values().length];
    public static final int[] PROJECTED_VARIANCE_SWITCH;

    static {
        VARIANCE_SWITCH[i1_2.INVARIANT.ordinal()] = 1;
        i1_2 inVariance = i1_2.IN_VARIANCE;
        VARIANCE_SWITCH[inVariance.ordinal()] = 2;
        i1_2 outVariance = i1_2.OUT_VARIANCE;
        VARIANCE_SWITCH[outVariance.ordinal()] = 3;
        // INVARIANT is not set here, so it maps to 0 in this table.
        PROJECTED_VARIANCE_SWITCH = new int[i1_2.values().length];
        PROJECTED_VARIANCE_SWITCH[inVariance.ordinal()] = 1;
        PROJECTED_VARIANCE_SWITCH[outVariance.ordinal()] = 2;
    }
}
