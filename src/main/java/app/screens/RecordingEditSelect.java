/*
 * Binds a SongEditor as a one-argument Kotlin function; invoke casts the argument to String,
 * passes it to openRecordingEditor on that editor and returns Unit.
 */
package app.screens;

final class RecordingEditSelect extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function1 {
    RecordingEditSelect(Object obj) {
        super(1, obj, SongEditor.class, "openRecordingEdit", "openRecordingEdit(Ljava/lang/String;)V", 0);
    }

    @Override
    public Object invoke(Object obj) {
        openRecordingEdit2((String) obj);
        return kotlin.Unit.INSTANCE;
    }

    public final void openRecordingEdit2(String p0) {
        ((SongEditor) receiver).openRecordingEditor(p0);
    }
}
