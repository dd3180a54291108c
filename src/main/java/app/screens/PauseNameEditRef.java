/*
 * Wraps a PauseNamesFragment as a one-argument function: calling it with a String passes that
 * String to the fragment's edit method. The generic invoke lets Kotlin code treat it as a function
 * from String to Unit.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

/**
 * Bound reference to PauseNamesFragment.edit, used as each row's onSelect callback.
 */
final class PauseNameEditRef extends FunctionReferenceImpl implements Function1 {
    PauseNameEditRef(Object obj) {
        // Arity 1, the bound fragment and edit's name and JVM signature describe the referenced
        // method.
        super(1, obj, PauseNamesFragment.class, "edit", "edit(Ljava/lang/String;)V", 0);
    }

    public final void invoke(String p0) {
        // A null argument throws here, before edit is reached.
        Intrinsics.checkNotNullParameter(p0, "p0");
        ((PauseNamesFragment) this.receiver).edit(p0);
    }

    @Override
    public Object invoke(Object obj) {
        // The generic entry point casts to String, so any other argument type throws
        // ClassCastException.
        invoke((String) obj);
        return Unit.INSTANCE;
    }
}
