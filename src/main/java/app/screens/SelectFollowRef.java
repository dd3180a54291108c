/*
 * Binds LiveSharingScreen.selectRemoteFollow to one screen as a one-argument Kotlin function, used
 * by the follow cell when not following; invoke casts the cell id to String and returns Unit.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

final class SelectFollowRef extends FunctionReferenceImpl implements Function1 {
    public final void call(String p0) {
        Intrinsics.checkNotNullParameter(p0, "p0");
        ((LiveSharingScreen) this.receiver).selectRemoteFollow(p0);
    }

    @Override
    public Object invoke(Object value) {
        this.call((String) value);
        return Unit.INSTANCE;
    }

    /**
     * Declares arity 1, the bound screen, the method name and its JVM descriptor.
     */
    SelectFollowRef(Object receiver) {
        super(1, receiver, LiveSharingScreen.class, "selectRemoteFollow", "selectRemoteFollow(Ljava/lang/String;)V", 0);
    }
}
