/*
 * Turns a cell tap into a call on the fragment the function was built with. invoke(Object) checks
 * the receiver's type and passes the tapped cell's id to PeerPickerFragment2.select or
 * SetNamePickerFragment.togglePick, then returns Unit.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

/**
 * Function wrapper bound to one PeerPickerFragment2 or SetNamePickerFragment that sends a cell
 * click's id to its select method.
 */
final class SelectFunction extends FunctionReferenceImpl implements Function1 {

    public final void select(String cellId) {
        Intrinsics.checkParameterIsNotNull(cellId, "p0");
        ((PeerPickerFragment2)this.receiver).select(cellId);
    }

    public final void invoke(String p0) {
        Intrinsics.checkNotNullParameter(p0, "p0");
        ((SetNamePickerFragment) this.receiver).togglePick(p0);
    }

    /**
     * Any receiver that is not a PeerPickerFragment2 is cast to SetNamePickerFragment, and the
     * argument must be a String, or the casts throw ClassCastException.
     */
    @Override
    public Object invoke(Object argument) {
        if (this.receiver instanceof PeerPickerFragment2) {
            this.select((String)argument);
        } else {
            this.invoke((String) argument);
        }
        return Unit.INSTANCE;
    }

    SelectFunction(PeerPickerFragment2 receiver) {
        super(1, receiver, PeerPickerFragment2.class, "select", "select(Ljava/lang/String;)V", 0);
    }

    SelectFunction(SetNamePickerFragment receiver) {
        super(1, receiver, SetNamePickerFragment.class, "select", "select(Ljava/lang/String;)V", 0);
    }
}
