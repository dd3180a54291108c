package app.screens;

/**
 * Bound reference forwarding a string argument to SongEditor.openTagPicker on the receiver held in
 * b.
 */
final class TagPickerSelect extends u0.j_2 implements t0.l_2 {
    TagPickerSelect(Object obj) {
        super(1, obj, SongEditor.class, "openTagPicker", "openTagPicker(Ljava/lang/String;)V", 0);
    }

    @Override
    public Object u(Object obj) {
        openTagPicker2((String) obj);
        return l0.t_2.a;
    }

    public final void openTagPicker2(String p0) {
        ((SongEditor) b).openTagPicker(p0);
    }
}
