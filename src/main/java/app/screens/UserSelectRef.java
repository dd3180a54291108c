/*
 * Adapts a UserPickerFragment to a one-argument Kotlin function. invoke casts the argument to
 * String, null-checks it, calls togglePick and returns Unit.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

final class UserSelectRef extends FunctionReferenceImpl implements Function1 {
    public final void invokeSelect(String p0) {
        // A null id throws here, before togglePick runs.
        Intrinsics.checkNotNullParameter(p0, "p0");
        ((UserPickerFragment) this.receiver).togglePick(p0);
    }

    @Override
    public Object invoke(Object value) {
        this.invokeSelect((String) value);
        return Unit.INSTANCE;
    }

    UserSelectRef(Object receiver) {
        // Arity 1 matches Function1. The receiver must be a UserPickerFragment, since invokeSelect
        // casts it to that type on every call.
        super(1, receiver, UserPickerFragment.class, "select", "select(Ljava/lang/String;)V", 0);
    }
}
