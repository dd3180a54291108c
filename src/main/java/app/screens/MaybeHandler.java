/*
 * Adapts an EventEditor into a one-argument Kotlin function. The bridge invoke casts its argument
 * to String and passes it to setUserMaybe on the bound editor, then returns Unit.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class MaybeHandler extends FunctionReferenceImpl implements Function1 {
    MaybeHandler(Object obj) {
        super(1, obj, EventEditor.class, "maybe", "maybe(Ljava/lang/String;)V", 0);
    }

    public Object invoke(Object p0) { return invoke((String) p0); }
    public Unit invoke(String str) {
        invokeTyped(str);
        return Unit.INSTANCE;
    }

    public final void invokeTyped(String p0) {
        ((EventEditor) this.receiver).setUserMaybe(p0);
    }
}
