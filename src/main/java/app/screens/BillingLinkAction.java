/*
 * Adapts AccountUpgradeFragment.goBilling to a one-argument Kotlin function: invoke casts its
 * argument to a String, calls goBilling on the bound fragment and returns Unit.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class BillingLinkAction extends FunctionReferenceImpl implements Function1 {
    public final void callGoBilling(String p1) {
        ((AccountUpgradeFragment) this.receiver).goBilling(p1);
    }

    @Override
    public Object invoke(Object p1) {
        this.callGoBilling((String) p1);
        return Unit.INSTANCE;
    }

    BillingLinkAction(Object receiver) {
        super(1, receiver, AccountUpgradeFragment.class, "goBilling", "goBilling(Ljava/lang/String;)V", 0);
    }
}
