/*
 * Wraps an EventEditor as a one-argument Kotlin function. The bridge invoke casts its argument to
 * String, the typed path rejects null, and the id is passed to showContactEditor before Unit is
 * returned.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

final class OpenContactEditHandler extends FunctionReferenceImpl implements Function1 {
    OpenContactEditHandler(Object obj) {
        super(1, obj, EventEditor.class, "openContactEdit", "openContactEdit(Ljava/lang/String;)V", 0);
    }

    public Object invoke(Object p0) { return invoke((String) p0); }
    public Unit invoke(String str) {
        invokeTyped(str);
        return Unit.INSTANCE;
    }

    public final void invokeTyped(String p0) {
        // A null id throws immediately, so showContactEditor only ever receives a non-null string.
        Intrinsics.checkNotNullParameter(p0, "p0");
        ((EventEditor) this.receiver).showContactEditor(p0);
    }
}
