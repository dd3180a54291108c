/*
 * Turns an EventEditor's showContactEditor into a one-argument Kotlin function. The argument is
 * cast to String, checked for null and forwarded to the bound editor, and invoke then returns
 * Unit.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

final class OpenContactEditHandlerAlt extends FunctionReferenceImpl implements Function1 {
    OpenContactEditHandlerAlt(Object obj) {
        super(1, obj, EventEditor.class, "openContactEdit", "openContactEdit(Ljava/lang/String;)V", 0);
    }

    public Object invoke(Object p0) { return invoke((String) p0); }
    public Unit invoke(String str) {
        invokeTyped(str);
        return Unit.INSTANCE;
    }

    public final void invokeTyped(String p0) {
        // If the id is null this throws, and the contact editor is never asked to open.
        Intrinsics.checkNotNullParameter(p0, "p0");
        ((EventEditor) this.receiver).showContactEditor(p0);
    }
}
