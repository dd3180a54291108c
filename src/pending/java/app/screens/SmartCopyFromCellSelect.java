package app.screens;

/**
 * Bound reference forwarding a string argument to SongEditor.smartCopyFromCellButton on the
 * receiver held in b; returns the unit value.
 */
final class SmartCopyFromCellSelect extends u0.j_2 implements t0.l_2 {
    SmartCopyFromCellSelect(Object obj) {
        super(1, obj, SongEditor.class, "smartCopyFromCellButton", "smartCopyFromCellButton(Ljava/lang/String;)V", 0);
    }

    @Override
    public Object u(Object obj) {
        smartCopyFromCellButton2((String) obj);
        return l0.t_2.a;
    }

    public final void smartCopyFromCellButton2(String p0) {
        ((SongEditor) b).smartCopyFromCellButton(p0);
    }
}
