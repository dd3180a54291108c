package app.screens;

/**
 * Bound reference forwarding a string argument to SongEditor.openRecordingEdit on the receiver
 * held in b.
 */
final class RecordingEditSelect extends u0.j_2 implements t0.l_2 {
    RecordingEditSelect(Object obj) {
        super(1, obj, SongEditor.class, "openRecordingEdit", "openRecordingEdit(Ljava/lang/String;)V", 0);
    }

    @Override
    public Object u(Object obj) {
        openRecordingEdit2((String) obj);
        return l0.t_2.a;
    }

    public final void openRecordingEdit2(String p0) {
        ((SongEditor) b).openRecordingEdit(p0);
    }
}
