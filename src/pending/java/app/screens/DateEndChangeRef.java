package app.screens;

import l0.Unit;
import t0.Function1;
import u0.j_2;

/**
 * Function reference that forwards end-date changes to the form's onChange, which recalculates all
 * totals.
 */
final class DateEndChangeRef extends j_2 implements Function1 {
    public final void invokeOnChange(Object p0) {
        ((TotalsForm) this.b).onChange(p0);
    }

    @Override
    public Object invoke(Object arg) {
        this.invokeOnChange(arg);
        return Unit.INSTANCE;
    }

    DateEndChangeRef(Object receiver) {
        super(1, receiver, TotalsForm.class, "onChange", "onChange(Ljava/lang/Object;)V", 0);
    }
}
