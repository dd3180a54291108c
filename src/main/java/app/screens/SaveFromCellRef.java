/*
 * Wraps ChecklistEditFragment2.saveFromCellButton as a one-argument function, so loadData can set
 * it as the continue cell's click handler; invoke casts the cell id to String and returns Unit.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

// Function reference to ChecklistEditFragment2.saveFromCellButton
final class SaveFromCellRef extends FunctionReferenceImpl implements Function1 {
    /**
     * Throws if the cell id is null before forwarding it to the fragment.
     */
    public final void callSaveFromCellButton(String cellId) {
        Intrinsics.checkNotNullParameter(cellId, "p0");
        ((ChecklistEditFragment2)this.receiver).saveFromCellButton(cellId);
    }

    @Override
    public Object invoke(Object cellId) {
        this.callSaveFromCellButton((String)cellId);
        return Unit.INSTANCE;
    }

    /**
     * The receiver is the fragment whose saveFromCellButton runs, and arity 1 matches its single
     * cell id argument.
     */
    SaveFromCellRef(Object receiver) {
        super(1, receiver, ChecklistEditFragment2.class, "saveFromCellButton", "saveFromCellButton(Ljava/lang/String;)V", 0);
    }
}
