/*
 * Binds a SongEditor as a one-argument function whose invoke casts its argument to String, calls
 * the editor's openRecordingEditor with it, then returns Unit.
 */
package app.screens;

final class RecordingEditSelectAlt extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function1 {
    RecordingEditSelectAlt(Object obj) {
        super(1, obj, SongEditor.class, "openRecordingEdit", "openRecordingEdit(Ljava/lang/String;)V", 0);
    }

    @Override
    public Object invoke(Object obj) {
        openRecordingEdit3((String) obj);
        return kotlin.Unit.INSTANCE;
    }

    public final void openRecordingEdit3(String p0) {
        ((SongEditor) receiver).openRecordingEditor(p0);
    }
}
