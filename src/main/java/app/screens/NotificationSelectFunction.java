/*
 * Wraps a NotificationsFragment as a one-argument Kotlin function that a list item can use as its
 * click handler. invoke casts its argument to String, select null-checks it and calls
 * showNotification on the bound fragment, and Unit is returned.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Intrinsics;

/**
 * Function reference that forwards a selected notification id to its fragment.
 */
final
class NotificationSelectFunction
        extends FunctionReference
        implements Function1 {
    NotificationSelectFunction(Object receiver) {
        super(1, receiver, NotificationsFragment.class, "select", "select(Ljava/lang/String;)V", 0);
    }

    public final void select(String string) {
        Intrinsics.checkNotNullParameter(string, "p0");
        ((NotificationsFragment) this.receiver).showNotification(string);
    }

    public Object invoke(Object p0) { return invoke((String) p0); }
    public Unit invoke(String object) {
        this.select((String)object);
        return Unit.INSTANCE;
    }
}
