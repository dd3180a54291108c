/*
 * Wraps select on the given ScheduleMenuFragment as a one-argument function; invoke casts its
 * argument to String, forwards it, then returns Unit.
 */
package app.screens;

final class EventsSelect extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function1 {
    EventsSelect(Object obj) {
        super(1, obj, ScheduleMenuFragment.class, "select", "select(Ljava/lang/String;)V", 0);
    }

    @Override
    public Object invoke(Object obj) {
        select9((String) obj);
        return kotlin.Unit.INSTANCE;
    }

    public final void select9(String p0) {
        ((ScheduleMenuFragment) receiver).select(p0);
    }
}
