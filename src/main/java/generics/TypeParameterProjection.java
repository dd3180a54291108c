/*
 * Holds one type parameter together with its in and out projection types, all of which the
 * constructor requires to be non-null. hasEqualProjections asks the default Kotlin type checker
 * whether the two projections denote the same type.
 */
package generics;

import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.jvm.internal.impl.descriptors.TypeParameterDescriptor;
import kotlin.reflect.jvm.internal.impl.types.KotlinType;
import kotlin.reflect.jvm.internal.impl.types.checker.KotlinTypeChecker;

final class TypeParameterProjection {

    private final TypeParameterDescriptor typeParameter;
    private final KotlinType inProjection;
    private final KotlinType outProjection;

    public TypeParameterProjection(TypeParameterDescriptor typeParameter, KotlinType inProjection, KotlinType outProjection) {
        // A null argument throws here, before any field is assigned.
        Intrinsics.checkNotNullParameter(typeParameter, "typeParameter");
        Intrinsics.checkNotNullParameter(inProjection, "inProjection");
        Intrinsics.checkNotNullParameter(outProjection, "outProjection");
        this.typeParameter = typeParameter;
        this.inProjection = inProjection;
        this.outProjection = outProjection;
    }

    public final KotlinType getInProjection() {
        return this.inProjection;
    }

    public final KotlinType getOutProjection() {
        return this.outProjection;
    }

    public final TypeParameterDescriptor getTypeParameter() {
        return this.typeParameter;
    }

    /**
     * Delegates to KotlinTypeChecker.DEFAULT.equalTypes rather than calling equals on the two projections.
     */
    public final boolean hasEqualProjections() {
        // Returns true when the checker judges both projections to be the same type, even if they
        // are distinct objects.
        return KotlinTypeChecker.DEFAULT.equalTypes(this.inProjection, this.outProjection);
    }
}
