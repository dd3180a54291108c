/*
 * Adapts TotalsForm's field-change handler into a one-argument Kotlin function, so the start-date
 * cell can pass it the changed value.
 */
package app.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class DateStartChangeRef extends FunctionReferenceImpl implements Function1 {
    public final void invokeOnChange(Object p0) {
        ((TotalsForm) this.receiver).onFieldChanged(p0);
    }

    @Override
    public Object invoke(Object arg) {
        this.invokeOnChange(arg);
        // Function1 must return an object, so Unit.INSTANCE is returned.
        return Unit.INSTANCE;
    }

    DateStartChangeRef(Object receiver) {
        super(1, receiver, TotalsForm.class, "onChange", "onChange(Ljava/lang/Object;)V", 0);
    }
}
