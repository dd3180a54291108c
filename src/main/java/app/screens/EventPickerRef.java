/*
 * Wraps ChecklistEditFragment2.openEventPicker as a one-argument function, so loadData can set it
 * as the events cell's click handler; invoke casts the cell id to String and returns Unit.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

// Function reference to ChecklistEditFragment2.openEventPicker
final class EventPickerRef extends FunctionReferenceImpl implements Function1 {
    /**
     * Throws if the cell id is null before forwarding it to the fragment.
     */
    public final void callOpenEventPicker(String cellId) {
        Intrinsics.checkNotNullParameter(cellId, "p0");
        ((ChecklistEditFragment2)this.receiver).openEventPicker(cellId);
    }

    @Override
    public Object invoke(Object cellId) {
        this.callOpenEventPicker((String)cellId);
        return Unit.INSTANCE;
    }

    /**
     * The receiver is the fragment whose openEventPicker runs, and arity 1 matches its single cell
     * id argument.
     */
    EventPickerRef(Object receiver) {
        super(1, receiver, ChecklistEditFragment2.class, "openEventPicker", "openEventPicker(Ljava/lang/String;)V", 0);
    }
}
