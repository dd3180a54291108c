package app.screens;

/**
 * Bound reference forwarding a string argument to SongEditor.openMidiPresetEdit on the receiver
 * held in b.
 */
final class MidiPresetEditSelect extends u0.j_2 implements t0.l_2 {
    MidiPresetEditSelect(Object obj) {
        super(1, obj, SongEditor.class, "openMidiPresetEdit", "openMidiPresetEdit(Ljava/lang/String;)V", 0);
    }

    @Override
    public Object u(Object obj) {
        openMidiPresetEdit2((String) obj);
        return l0.t_2.a;
    }

    public final void openMidiPresetEdit2(String p0) {
        ((SongEditor) b).openMidiPresetEdit(p0);
    }
}
