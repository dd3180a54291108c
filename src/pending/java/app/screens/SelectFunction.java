package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

/**
 * Function wrapper bound to one PeerPickerFragment2 that sends a cell click's id to its select
 * method.
 */
final class SelectFunction extends FunctionReferenceImpl implements Function1 {

    public final void select(String cellId) {
        Intrinsics.checkParameterIsNotNull(cellId, "p0");
        ((PeerPickerFragment2)this.receiver).select(cellId);
    }

    @Override
    public Object invoke(Object argument) {
        // The argument must be a String cell id, or the cast throws.
        this.select((String)argument);
        return Unit.INSTANCE;
    }

    SelectFunction(Object receiver) {
        super(1, receiver, PeerPickerFragment2.class, "select", "select(Ljava/lang/String;)V", 0);
    }
}
