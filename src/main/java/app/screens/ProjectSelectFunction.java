/*
 * Adapts ProjectPickerFragment into a one-argument Kotlin function object: invoke casts its
 * argument to String, calls togglePick on the picker given to the constructor, and returns Unit.
 */
package app.screens;

import kotlin.jvm.functions.Function1;
import kotlin.Unit;

final class ProjectSelectFunction extends kotlin.jvm.internal.FunctionReferenceImpl implements Function1 {
    public final void dispatchSelect(String p1) {
        ((ProjectPickerFragment) this.receiver).togglePick(p1);
    }

    @Override
    public Object invoke(Object p1) {
        this.dispatchSelect((String)p1);
        return Unit.INSTANCE;
    }

    ProjectSelectFunction(Object dispatchter) {
        super(1, dispatchter, ProjectPickerFragment.class, "select", "select(Ljava/lang/String;)V", 0);
    }
}
