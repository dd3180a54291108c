/*
 * Wraps NotePickerFragment.togglePick as a one-argument Kotlin function so that it can serve as a
 * list cell's click listener.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

/**
 * Function reference
 */
final class NotePickerFragmentSelect extends FunctionReferenceImpl implements Function1 {

    public final void select(String p1) {
        Intrinsics.checkNotNullParameter(p1, "p0");
        ((NotePickerFragment)this.receiver).togglePick(p1);
    }

    @Override
    public Object invoke(Object arg) {
        // The argument is cast to String and the Kotlin Unit is returned, as Function1 requires.
        this.select((String)arg);
        return Unit.INSTANCE;
    }

    NotePickerFragmentSelect(Object receiver) {
        super(1, receiver, NotePickerFragment.class, "select", "select(Ljava/lang/String;)V", 0);
    }
}
