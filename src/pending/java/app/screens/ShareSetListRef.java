package app.screens;

/**
 * Menu callback for the Share Set List row, which calls shareSetList.
 */
final class ShareSetListRef extends u0.j_2 implements t0.l_2 {
    ShareSetListRef(Object obj) {
        super(1, obj, LayoutPickerFragment.class, "shareSetList", "shareSetList(Ljava/lang/String;)V", 0);
    }

    public final void shareSetList(String p0) {
        u0.k_2.f(p0, "p0");
        ((LayoutPickerFragment) b).shareSetList(p0);
    }

    @Override
    public Object u(Object obj) {
        shareSetList((String) obj);
        return l0.t_2.a;
    }
}
