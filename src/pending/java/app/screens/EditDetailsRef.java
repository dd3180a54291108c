package app.screens;

/**
 * Menu callback for the Edit Details row of a set list, which calls editDetails.
 */
final class EditDetailsRef extends u0.j_2 implements t0.l_2 {
    EditDetailsRef(Object obj) {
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
