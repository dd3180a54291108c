package app.screens;

/**
 * Bound reference to ScheduleMenuFragment.select used as the custom fields cell's select handler.
 */
final class CustomFieldsSelect extends u0.j_2 implements t0.l_2 {
    CustomFieldsSelect(Object obj) {
        super(1, obj, ScheduleMenuFragment.class, "select", "select(Ljava/lang/String;)V", 0);
    }

    @Override
    public Object u(Object obj) {
        select11((String) obj);
        return l0.t_2.a;
    }

    public final void select11(String p0) {
        ((ScheduleMenuFragment) b).select(p0);
    }
}
