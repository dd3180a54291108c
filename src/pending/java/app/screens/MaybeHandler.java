package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * Bound reference named maybe; forwards the string to setUserMaybe on the EventEditor receiver,
 * with null passed through unchecked.
 */
final class MaybeHandler extends FunctionReferenceImpl implements Function1<String, Unit> {
    MaybeHandler(Object obj) {
        super(1, obj, EventEditor.class, "maybe", "maybe(Ljava/lang/String;)V", 0);
    }

    @Override // kotlin.jvm.functions.Function1
    public Unit invoke(String str) {
        invokeTyped(str);
        return Unit.INSTANCE;
    }

    public final void invokeTyped(String p0) {
        ((EventEditor) this.receiver).setUserMaybe(p0);
    }
}
