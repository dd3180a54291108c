/*
 * Wraps NotesFragment.edit as a one-argument Kotlin function so that a note cell's click opens the
 * editor for the String it receives.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

/**
 * Function reference
 */
final class NotesFragmentEdit extends FunctionReferenceImpl implements Function1 {

    public final void edit(String p1) {
        Intrinsics.checkNotNullParameter(p1, "p0");
        ((NotesFragment)this.receiver).edit(p1);
    }

    @Override
    public Object invoke(Object arg) {
        this.edit((String)arg);
        return Unit.INSTANCE;
    }

    NotesFragmentEdit(Object receiver) {
        // Passes arity 1, the bound receiver, and the referenced method's name and JVM signature.
        super(1, receiver, NotesFragment.class, "edit", "edit(Ljava/lang/String;)V", 0);
    }
}
