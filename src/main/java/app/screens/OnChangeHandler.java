/*
 * Turns an EventEditor's onFieldChanged into a one-argument Kotlin function, so any sender, such
 * as a field id or a view, can be forwarded to the editor. invoke returns Unit after the call.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

final class OnChangeHandler extends FunctionReferenceImpl implements Function1 {
    OnChangeHandler(Object obj) {
        super(1, obj, EventEditor.class, "onChange", "onChange(Ljava/lang/Object;)V", 0);
    }

    @Override // kotlin.jvm.functions.Function1
    public Unit invoke(Object obj) {
        invokeTyped(obj);
        return Unit.INSTANCE;
    }

    public final void invokeTyped(Object p0) {
        // A null sender throws here before the editor sees it.
        Intrinsics.checkNotNullParameter(p0, "p0");
        ((EventEditor) this.receiver).onFieldChanged(p0);
    }
}
