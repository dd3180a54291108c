/*
 * Adapts AppListFragment.edit into a one-argument Kotlin function object: invoke casts its
 * argument to String, calls edit on the fragment given to the constructor, and returns Unit.
 */
package app.screens;

import kotlin.jvm.functions.Function1;
import kotlin.Unit;

final class AppListEditFunction extends kotlin.jvm.internal.FunctionReferenceImpl implements Function1 {
    public final void dispatchEdit(String p1) {
        ((AppListFragment) this.receiver).edit(p1);
    }

    @Override
    public Object invoke(Object p1) {
        this.dispatchEdit((String)p1);
        return Unit.INSTANCE;
    }

    AppListEditFunction(Object dispatchter) {
        super(1, dispatchter, AppListFragment.class, "edit", "edit(Ljava/lang/String;)V", 0);
    }
}
