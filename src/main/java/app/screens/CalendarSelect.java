package app.screens;

/**
 * Bound reference to ScheduleMenuFragment.select for the calendar cell; the receiver is held in receiver.
 */
final class CalendarSelect extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function1 {
    CalendarSelect(Object obj) {
        super(1, obj, ScheduleMenuFragment.class, "select", "select(Ljava/lang/String;)V", 0);
    }

    /**
     * Always returns the shared unit value after forwarding the id.
     */
    @Override
    public Object invoke(Object obj) {
        select8((String) obj);
        return kotlin.Unit.INSTANCE;
    }

    public final void select8(String p0) {
        ((ScheduleMenuFragment) receiver).select(p0);
    }
}
