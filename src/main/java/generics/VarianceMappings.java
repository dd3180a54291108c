/*
 * Static lookup tables from Variance ordinals to small case numbers, filled once when the class
 * loads.
 */
package generics;

import kotlin.reflect.jvm.internal.impl.types.Variance;

// Maps variance constants to the case indices used by switch statements.
public final class VarianceMappings {
    public static final int[] VARIANCE_SWITCH = new int[Variance.values().length];
    public static final int[] PROJECTED_VARIANCE_SWITCH;

    static {
        // INVARIANT, IN_VARIANCE and OUT_VARIANCE map to 1, 2 and 3.
        VARIANCE_SWITCH[Variance.INVARIANT.ordinal()] = 1;
        Variance inVariance = Variance.IN_VARIANCE;
        VARIANCE_SWITCH[inVariance.ordinal()] = 2;
        Variance outVariance = Variance.OUT_VARIANCE;
        VARIANCE_SWITCH[outVariance.ordinal()] = 3;
        // INVARIANT gets no entry here, so it keeps Java's default array value of 0.
        PROJECTED_VARIANCE_SWITCH = new int[Variance.values().length];
        PROJECTED_VARIANCE_SWITCH[inVariance.ordinal()] = 1;
        PROJECTED_VARIANCE_SWITCH[outVariance.ordinal()] = 2;
    }
}
