package app.screens;

/**
 * Bound reference forwarding a string argument to SongEditor.openProjectPicker on the receiver
 * held in b.
 */
final class ProjectPickerSelect extends u0.j_2 implements t0.l_2 {
    ProjectPickerSelect(Object obj) {
        super(1, obj, SongEditor.class, "openProjectPicker", "openProjectPicker(Ljava/lang/String;)V", 0);
    }

    @Override
    public Object u(Object obj) {
        openProjectPicker2((String) obj);
        return l0.t_2.a;
    }

    public final void openProjectPicker2(String p0) {
        ((SongEditor) b).openProjectPicker(p0);
    }
}
