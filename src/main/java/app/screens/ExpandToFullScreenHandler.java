/*
 * Wraps DisplaySettings as a one-argument function that serves as the full-screen cell's selection
 * callback. The String argument is null-checked and then passed to onCellSelected, and Unit is
 * returned.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

final class ExpandToFullScreenHandler extends FunctionReferenceImpl implements Function1 {
    ExpandToFullScreenHandler(Object obj) {
        super(1, obj, DisplaySettings.class, "expandToFullScreen", "expandToFullScreen(Ljava/lang/String;)V", 0);
    }

    public Object invoke(Object p0) { return invoke((String) p0); }
    public Unit invoke(String str) {
        invokeTyped(str);
        return Unit.INSTANCE;
    }

    public final void invokeTyped(String p0) {
        // A null id throws here, so onCellSelected is never reached with null.
        Intrinsics.checkNotNullParameter(p0, "p0");
        ((DisplaySettings) this.receiver).onCellSelected(p0);
    }
}
