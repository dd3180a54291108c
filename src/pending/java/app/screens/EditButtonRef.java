package app.screens;

/**
 * Menu callback for a smart list's Edit row. Like EditDetailsRef, it also calls editDetails.
 */
final class EditButtonRef extends u0.j_2 implements t0.l_2 {
    EditButtonRef(Object obj) {
        super(1, obj, LayoutPickerFragment.class, "editDetails", "editDetails(Ljava/lang/String;)V", 0);
    }

    public final void editDetails(String p0) {
        u0.k_2.f(p0, "p0");
        ((LayoutPickerFragment) b).editDetails(p0);
    }

    @Override
    public Object u(Object obj) {
        editDetails((String) obj);
        return l0.t_2.a;
    }
}
