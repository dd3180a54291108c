package app.screens;

/**
 * Menu callback for the toggle row. It calls toggleLayouts, which ignores the item id.
 */
final class ToggleLayoutsRef extends u0.j_2 implements t0.l_2 {
    ToggleLayoutsRef(Object obj) {
        super(1, obj, LayoutPickerFragment.class, "toggleLayouts", "toggleLayouts(Ljava/lang/String;)V", 0);
    }

    public final void toggleLayouts(String p0) {
        u0.k_2.f(p0, "p0");
        ((LayoutPickerFragment) b).toggleLayouts(p0);
    }

    @Override
    public Object u(Object obj) {
        toggleLayouts((String) obj);
        return l0.t_2.a;
    }
}
