package app.screens;

/**
 * Menu callback that sends the current-layout row's item id to select().
 */
final class SelectLayoutRef extends u0.j_2 implements t0.l_2 {
    SelectLayoutRef(Object obj) {
        super(1, obj, LayoutPickerFragment.class, "select", "select(Ljava/lang/String;)V", 0);
    }

    public final void select(String p0) {
        u0.k_2.f(p0, "p0");
        ((LayoutPickerFragment) b).select(p0);
    }

    @Override
    public Object u(Object obj) {
        select((String) obj);
        return l0.t_2.a;
    }
}
