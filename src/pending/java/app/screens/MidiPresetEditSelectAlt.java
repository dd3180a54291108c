package app.screens;

/**
 * Second bound reference to SongEditor.openMidiPresetEdit, forwarding its string exactly like
 * MidiPresetEditSelect.
 */
final class MidiPresetEditSelectAlt extends u0.j_2 implements t0.l_2 {
    MidiPresetEditSelectAlt(Object obj) {
        super(1, obj, SongEditor.class, "openMidiPresetEdit", "openMidiPresetEdit(Ljava/lang/String;)V", 0);
    }

    @Override
    public Object u(Object obj) {
        openMidiPresetEdit3((String) obj);
        return l0.t_2.a;
    }

    public final void openMidiPresetEdit3(String p0) {
        ((SongEditor) b).openMidiPresetEdit(p0);
    }
}
