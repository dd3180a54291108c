package app.screens;

/**
 * Menu callback for the Share Songs row, added only on SDK 19 and later.
 */
final class ShareSongsRef extends u0.j_2 implements t0.l_2 {
    ShareSongsRef(Object obj) {
        super(1, obj, LayoutPickerFragment.class, "shareSongs", "shareSongs(Ljava/lang/String;)V", 0);
    }

    public final void shareSongs(String p0) {
        u0.k_2.f(p0, "p0");
        ((LayoutPickerFragment) b).shareSongs(p0);
    }

    @Override
    public Object u(Object obj) {
        shareSongs((String) obj);
        return l0.t_2.a;
    }
}
