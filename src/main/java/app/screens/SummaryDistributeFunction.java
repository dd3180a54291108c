/*
 * Adapts BalanceCalculator.distribute into a one-argument Kotlin function object: invoke casts its
 * argument to String, calls distribute on the calculator given to the constructor, and returns
 * Unit.
 */
package app.screens;

import kotlin.jvm.functions.Function1;
import kotlin.Unit;

final class SummaryDistributeFunction extends kotlin.jvm.internal.FunctionReferenceImpl implements Function1 {
    public final void dispatchDistribute(String p1) {
        ((BalanceCalculator) this.receiver).distribute(p1);
    }

    @Override
    public Object invoke(Object p1) {
        this.dispatchDistribute((String)p1);
        return Unit.INSTANCE;
    }

    SummaryDistributeFunction(Object dispatchter) {
        super(1, dispatchter, BalanceCalculator.class, "distribute", "distribute(Ljava/lang/String;)V", 0);
    }
}
