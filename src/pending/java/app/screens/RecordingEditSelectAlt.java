package app.screens;

/**
 * Second bound reference to SongEditor.openRecordingEdit, forwarding its string exactly like
 * RecordingEditSelect.
 */
final class RecordingEditSelectAlt extends u0.j_2 implements t0.l_2 {
    RecordingEditSelectAlt(Object obj) {
        super(1, obj, SongEditor.class, "openRecordingEdit", "openRecordingEdit(Ljava/lang/String;)V", 0);
    }

    @Override
    public Object u(Object obj) {
        openRecordingEdit3((String) obj);
        return l0.t_2.a;
    }

    public final void openRecordingEdit3(String p0) {
        ((SongEditor) b).openRecordingEdit(p0);
    }
}
