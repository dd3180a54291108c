/*
 * Wraps NoteEditForm.openProjectPicker as a one-argument Kotlin function so the projects button
 * cell can call it with a string.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class OpenProjectPicker extends FunctionReferenceImpl implements Function1 {
    public final void invoke(String p0) {
        ((NoteEditForm) receiver).openProjectPicker(p0);
    }

    @Override
    public Object invoke(Object arg) {
        // The argument is cast to String; any other type throws ClassCastException.
        invoke((String) arg);
        return Unit.INSTANCE;
    }

    OpenProjectPicker(Object receiver) {
        super(1, receiver, NoteEditForm.class, "openProjectPicker", "openProjectPicker(Ljava/lang/String;)V", 0);
    }
}
