/*
 * Wraps the bound fragment's editLayout as a one-argument function object for a list cell action;
 * unlike the details handler, it forwards the cast string with no null check.
 */
package app.screens;

import kotlin.jvm.internal.FunctionReferenceImpl;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;

final class LayoutClickHandler extends FunctionReferenceImpl implements Function1 {
    LayoutClickHandler(Object obj) {
        super(1, obj, StagePlotFragment2.class, "editLayout", "editLayout(Ljava/lang/String;)V", 0);
    }

    @Override
    public Object invoke(Object obj) {
        invoke((String) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(String str) {
        ((StagePlotFragment2) this.receiver).editLayout(str);
    }
}
