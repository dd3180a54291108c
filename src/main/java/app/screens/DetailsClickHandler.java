/*
 * Wraps the bound fragment's editDetails as a one-argument function object, so a list cell can
 * store it as its action and call it with the cell id.
 */
package app.screens;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.FunctionReferenceImpl;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;

final class DetailsClickHandler extends FunctionReferenceImpl implements Function1 {
    DetailsClickHandler(Object obj) {
        super(1, obj, StagePlotFragment2.class, "editDetails", "editDetails(Ljava/lang/String;)V", 0);
    }

    @Override
    public Object invoke(Object obj) {
        invoke((String) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(String str) {
        // A null id throws here, before the fragment is reached.
        Intrinsics.checkNotNullParameter(str, "p0");
        ((StagePlotFragment2) this.receiver).editDetails(str);
    }
}
