/*
 * Wraps SetListSettings.expandToFullScreen as a Kotlin one-argument function, so a list cell can
 * hold it as its action and get Unit back after each call.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReference;

import org.jetbrains.annotations.NotNull;

final class ExpandToFullScreenAction extends FunctionReference implements Function1 {
    public final void invoke(@NotNull String p1) {
        ((SetListSettings)this.receiver).expandToFullScreen(p1);
    }

    @Override
    public Object invoke(Object p1) {
        // Casts the untyped argument to String; any other type throws ClassCastException.
        invoke((String)p1);
        return Unit.INSTANCE;
    }

    ExpandToFullScreenAction(Object receiver) {
        super(1, receiver, SetListSettings.class, "expandToFullScreen", "expandToFullScreen(Ljava/lang/String;)V", 0);
    }
}
