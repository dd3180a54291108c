package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

/**
 * Function reference that forwards a single String argument to select on the SetNamePickerFragment
 * receiver.
 */
final class SelectFunction extends FunctionReferenceImpl implements Function1 {
    public final void invoke(String p0) {
        Intrinsics.checkNotNullParameter(p0, "p0");
        ((SetNamePickerFragment) this.receiver).select(p0);
    }

    @Override
    public Object invoke(Object value) {
        this.invoke((String) value);
        return Unit.INSTANCE;
    }

    SelectFunction(Object receiver) {
        // Arity 1 and the JVM signature string describe select taking one String and returning
        // void.
        super(1, receiver, SetNamePickerFragment.class, "select", "select(Ljava/lang/String;)V", 0);
    }
}
