package app.screens;

/**
 * Bound reference to ScheduleMenuFragment.select used as the documents cell's select handler.
 */
final class DocumentsSelect extends u0.j_2 implements t0.l_2 {
    DocumentsSelect(Object obj) {
        super(1, obj, ScheduleMenuFragment.class, "select", "select(Ljava/lang/String;)V", 0);
    }

    @Override
    public Object u(Object obj) {
        select12((String) obj);
        return l0.t_2.a;
    }

    public final void select12(String p0) {
        ((ScheduleMenuFragment) b).select(p0);
    }
}
