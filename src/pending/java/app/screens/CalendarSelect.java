package app.screens;

/**
 * Bound reference to ScheduleMenuFragment.select for the calendar cell; the receiver is held in b.
 */
final class CalendarSelect extends u0.j_2 implements t0.l_2 {
    CalendarSelect(Object obj) {
        super(1, obj, ScheduleMenuFragment.class, "select", "select(Ljava/lang/String;)V", 0);
    }

    /**
     * Always returns the shared unit value after forwarding the id.
     */
    @Override
    public Object u(Object obj) {
        select8((String) obj);
        return l0.t_2.a;
    }

    public final void select8(String p0) {
        ((ScheduleMenuFragment) b).select(p0);
    }
}
