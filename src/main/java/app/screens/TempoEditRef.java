/*
 * Adapts a SettingsFragment2 to a one-argument Kotlin function. invoke casts the argument to
 * String, null-checks it, calls editSection and returns Unit.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

final class TempoEditRef extends FunctionReferenceImpl implements Function1 {
    public final void invokeEdit(String p0) {
        // A null id throws here, before editSection runs.
        Intrinsics.checkNotNullParameter(p0, "p0");
        ((SettingsFragment2) this.receiver).editSection(p0);
    }

    @Override
    public Object invoke(Object value) {
        this.invokeEdit((String) value);
        return Unit.INSTANCE;
    }

    TempoEditRef(Object receiver) {
        // Arity 1 matches Function1. The receiver must be a SettingsFragment2, since invokeEdit
        // casts it to that type on every call.
        super(1, receiver, SettingsFragment2.class, "edit", "edit(Ljava/lang/String;)V", 0);
    }
}
