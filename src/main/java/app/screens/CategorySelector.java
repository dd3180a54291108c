/*
 * Wraps a ChecklistsFragment as a one-argument function object that forwards a String id to its
 * select method, for use as a row's select callback.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

final class CategorySelector extends FunctionReferenceImpl implements Function1 {
    CategorySelector(Object obj) {
        super(1, obj, ChecklistsFragment.class, "select", "select(Ljava/lang/String;)V", 0);
    }

    public final void invoke(String p0) {
        Intrinsics.checkNotNullParameter(p0, "p0");
        ((ChecklistsFragment) this.receiver).select(p0);
    }

    /**
     * The generic entry point casts its argument to String and returns Unit, so a non-String
     * argument fails with ClassCastException.
     */
    @Override
    public Object invoke(Object obj) {
        invoke((String) obj);
        return Unit.INSTANCE;
    }
}
