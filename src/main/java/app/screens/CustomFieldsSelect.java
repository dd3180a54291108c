/*
 * Binds a ScheduleMenuFragment as a one-argument function whose invoke casts the argument to
 * String, calls select with it and returns Unit.
 */
package app.screens;

final class CustomFieldsSelect extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function1 {
    CustomFieldsSelect(Object obj) {
        super(1, obj, ScheduleMenuFragment.class, "select", "select(Ljava/lang/String;)V", 0);
    }

    @Override
    public Object invoke(Object obj) {
        select11((String) obj);
        return kotlin.Unit.INSTANCE;
    }

    public final void select11(String p0) {
        ((ScheduleMenuFragment) receiver).select(p0);
    }
}
