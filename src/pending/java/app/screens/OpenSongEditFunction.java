package app.screens;

/**
 * Detail action for song cells, which forwards the cell id to SetListEditFragment.openSongEdit.
 */
final class OpenSongEditFunction extends u0.j_2 implements t0.l_2 {
    OpenSongEditFunction(Object p1) {
        super(1, p1, SetListEditFragment.class, "openSongEdit", "openSongEdit(Ljava/lang/String;)V", 0);
    }

    public final void openSongEdit2(String p1) {
        ((SetListEditFragment) this.b).openSongEdit(p1);
    }

    @Override
    public Object u(Object p1) {
        openSongEdit2((String) p1);
        return l0.t_2.a;
    }
}
