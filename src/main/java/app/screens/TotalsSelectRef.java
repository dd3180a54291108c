/*
 * Adapts a SettingsFragment2 to a one-argument Kotlin function. invoke casts the argument to
 * String, null-checks it, sends it to openSection and returns Unit.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

final class TotalsSelectRef extends FunctionReferenceImpl implements Function1 {
    public final void invokeSelect(String p0) {
        // A null id throws here, so openSection always gets a real string.
        Intrinsics.checkNotNullParameter(p0, "p0");
        ((SettingsFragment2) this.receiver).openSection(p0);
    }

    @Override
    public Object invoke(Object value) {
        this.invokeSelect((String) value);
        return Unit.INSTANCE;
    }

    TotalsSelectRef(Object receiver) {
        // Arity 1 matches Function1. The receiver must be a SettingsFragment2, because
        // invokeSelect casts it to that type on each call.
        super(1, receiver, SettingsFragment2.class, "select", "select(Ljava/lang/String;)V", 0);
    }
}
