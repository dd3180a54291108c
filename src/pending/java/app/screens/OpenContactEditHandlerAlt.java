package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

/**
 * Second bound reference to openContactEdit with identical behaviour; a null string is rejected
 * before the contact editor opens.
 */
final class OpenContactEditHandlerAlt extends FunctionReferenceImpl implements Function1<String, Unit> {
    OpenContactEditHandlerAlt(Object obj) {
        super(1, obj, EventEditor.class, "openContactEdit", "openContactEdit(Ljava/lang/String;)V", 0);
    }

    @Override // kotlin.jvm.functions.Function1
    public Unit invoke(String str) {
        invokeTyped(str);
        return Unit.INSTANCE;
    }

    public final void invokeTyped(String p0) {
        Intrinsics.checkNotNullParameter(p0, "p0");
        ((EventEditor) this.receiver).showContactEditor(p0);
    }
}
