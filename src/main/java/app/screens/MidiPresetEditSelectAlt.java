/*
 * Binds a SongEditor as a one-argument function whose invoke casts the argument to String, calls
 * the editor's openMidiPresetEditor with it, then returns Unit.
 */
package app.screens;

final class MidiPresetEditSelectAlt extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function1 {
    MidiPresetEditSelectAlt(Object obj) {
        super(1, obj, SongEditor.class, "openMidiPresetEdit", "openMidiPresetEdit(Ljava/lang/String;)V", 0);
    }

    @Override
    public Object invoke(Object obj) {
        openMidiPresetEdit3((String) obj);
        return kotlin.Unit.INSTANCE;
    }

    public final void openMidiPresetEdit3(String p0) {
        ((SongEditor) receiver).openMidiPresetEditor(p0);
    }
}
