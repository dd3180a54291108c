/*
 * Wraps PauseNamePickerFragment.togglePick as a one-argument Kotlin function: invoke casts its
 * argument to the cell id String, toggles that pick on the bound picker and returns Unit.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class PauseNameSelectAction extends FunctionReferenceImpl implements Function1 {
    public final void callSelect(String p1) {
        ((PauseNamePickerFragment) this.receiver).togglePick(p1);
    }

    @Override
    public Object invoke(Object p1) {
        this.callSelect((String) p1);
        return Unit.INSTANCE;
    }

    PauseNameSelectAction(Object receiver) {
        super(1, receiver, PauseNamePickerFragment.class, "select", "select(Ljava/lang/String;)V", 0);
    }
}
