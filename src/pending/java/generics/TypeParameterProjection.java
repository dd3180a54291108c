package generics;

import h1.u0_2;

import u0.k_2;

import x2.b0_2;

import y2.g_2;

/**
 * Holds a type parameter together with its in and out projections, all three required by the
 * constructor.
 */
final class TypeParameterProjection {

    private final u0_2 typeParameter;
    private final b0_2 inProjection;
    private final b0_2 outProjection;

    public TypeParameterProjection(u0_2 typeParameter, b0_2 inProjection, b0_2 outProjection) {
        k_2.f(typeParameter, "typeParameter");
        k_2.f(inProjection, "inProjection");
        k_2.f(outProjection, "outProjection");
        this.typeParameter = typeParameter;
        this.inProjection = inProjection;
        this.outProjection = outProjection;
    }

    public final b0_2 getInProjection() {
        return this.inProjection;
    }

    public final b0_2 getOutProjection() {
        return this.outProjection;
    }

    public final u0_2 getTypeParameter() {
        return this.typeParameter;
    }

    /**
     * Delegates to g_2.a.b rather than calling equals on the two projections.
     */
    public final boolean hasEqualProjections() {
        return g_2.a.b(this.inProjection, this.outProjection);
    }
}
