package app.screens;

import t0.Function1;
import l0.Unit;

/**
 * Adapter that sends a cell's select callback to BalanceCalculator.distribute with the cell id.
 */
final class SummaryDistributeFunction extends u0.j_2 implements Function1 {
    public final void dispatchDistribute(String p1) {
        ((BalanceCalculator)this.b).distribute(p1);
    }

    @Override
    public Object invoke(Object p1) {
        // The untyped argument is cast to String and passed on unchanged.
        this.dispatchDistribute((String)p1);
        return Unit.INSTANCE;
    }

    SummaryDistributeFunction(Object dispatchter) {
        super(1, dispatchter, BalanceCalculator.class, "distribute", "distribute(Ljava/lang/String;)V", 0);
    }
}
