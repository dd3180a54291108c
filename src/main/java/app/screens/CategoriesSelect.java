/*
 * Wraps ScheduleMenuFragment.select as a one-argument Kotlin function bound to the fragment passed
 * in; invoke casts its argument to String, forwards it and returns Unit.
 */
package app.screens;

final class CategoriesSelect extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function1 {
    CategoriesSelect(Object obj) {
        super(1, obj, ScheduleMenuFragment.class, "select", "select(Ljava/lang/String;)V", 0);
    }

    @Override
    public Object invoke(Object obj) {
        select10((String) obj);
        return kotlin.Unit.INSTANCE;
    }

    public final void select10(String p0) {
        ((ScheduleMenuFragment) receiver).select(p0);
    }
}
