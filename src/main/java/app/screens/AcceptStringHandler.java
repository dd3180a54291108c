/*
 * Adapts an EventEditor into a one-argument Kotlin function. The bridge invoke casts its argument
 * to String and hands it to setUserAccepted on the bound editor, then returns Unit.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class AcceptStringHandler extends FunctionReferenceImpl implements Function1 {
    AcceptStringHandler(Object obj) {
        super(1, obj, EventEditor.class, "accept", "accept(Ljava/lang/String;)V", 0);
    }

    public Object invoke(Object p0) { return invoke((String) p0); }
    public Unit invoke(String str) {
        invokeTyped(str);
        return Unit.INSTANCE;
    }

    public final void invokeTyped(String p0) {
        ((EventEditor) this.receiver).setUserAccepted(p0);
    }
}
