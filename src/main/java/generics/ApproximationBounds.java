/*
 * Immutable generic pair of a lower and an upper value. It offers component accessors for
 * destructuring, equality over both values, and a hash that tolerates nulls. Either value may be
 * null.
 */
package generics;

import kotlin.jvm.internal.Intrinsics;

public final class ApproximationBounds<T> {
    private final T lower;
    private final T upper;

    public ApproximationBounds(T lower, T upper) {
        this.lower = lower;
        this.upper = upper;
    }

    public final T component1() {
        return this.lower;
    }

    public final T component2() {
        return this.upper;
    }

    public final T getLower() {
        return this.lower;
    }

    public final T getUpper() {
        return this.upper;
    }

    public boolean equals(Object obj) {
        boolean equal;
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ApproximationBounds)) {
            return false;
        }
        ApproximationBounds approximationBounds = (ApproximationBounds)obj;
        // areEqual counts two nulls as equal and otherwise calls equals on the left value.
        if(Intrinsics.areEqual(this.lower, approximationBounds.lower) && Intrinsics.areEqual(this.upper, approximationBounds.upper)) {
            equal = true;
        }
        else {
            equal = false;
        }
        return equal;
    }

    public int hashCode() {
        T lowerValue = this.lower;
        int upperHash = 0;
        // The hash is 31 times lower's hash plus upper's hash, with nulls counting as 0. For
        // example, hashes 2 and 5 give 67.
        int lowerHash = (lowerValue == null ? 0 : lowerValue.hashCode()) * 31;
        T upperValue = this.upper;
        if(upperValue != null) {
            upperHash = upperValue.hashCode();
        }
        return lowerHash + upperHash;
    }

    @Override
    public String toString() {
        return "ApproximationBounds(lower=" + this.lower + ", upper=" + this.upper + ')';
    }
}
