/*
 * Wraps togglePick on a bound OptionsPicker as a one-argument Kotlin function for the option rows;
 * invoke casts the row id to String, toggles that option and returns Unit.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

final class SelectAction
    extends FunctionReferenceImpl
    implements Function1
{
    public final void call(String id) {
        Intrinsics.checkNotNullParameter(id, "p0");
        ((OptionsPicker) receiver).togglePick(id);
    }


    @Override
    public Object invoke(Object p) {
        call((String) p);
        return Unit.INSTANCE;
    }

    SelectAction(Object receiver) {
        super(1, receiver, OptionsPicker.class, "select", "select(Ljava/lang/String;)V", 0);
    }
}
