package app.screens;

/**
 * Menu callback for the Edit Songs row, which calls editSongs with the row id.
 */
final class EditSongsRef extends u0.j_2 implements t0.l_2 {
    EditSongsRef(Object obj) {
        super(1, obj, LayoutPickerFragment.class, "editSongs", "editSongs(Ljava/lang/String;)V", 0);
    }

    public final void editSongs(String p0) {
        u0.k_2.f(p0, "p0");
        ((LayoutPickerFragment) b).editSongs(p0);
    }

    @Override
    public Object u(Object obj) {
        editSongs((String) obj);
        return l0.t_2.a;
    }
}
