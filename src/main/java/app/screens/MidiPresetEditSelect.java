/*
 * Binds a SongEditor as a one-argument Kotlin function; invoke casts the argument to String,
 * passes it to openMidiPresetEditor on that editor and returns Unit.
 */
package app.screens;

final class MidiPresetEditSelect extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function1 {
    MidiPresetEditSelect(Object obj) {
        super(1, obj, SongEditor.class, "openMidiPresetEdit", "openMidiPresetEdit(Ljava/lang/String;)V", 0);
    }

    @Override
    public Object invoke(Object obj) {
        openMidiPresetEdit2((String) obj);
        return kotlin.Unit.INSTANCE;
    }

    public final void openMidiPresetEdit2(String p0) {
        ((SongEditor) receiver).openMidiPresetEditor(p0);
    }
}
