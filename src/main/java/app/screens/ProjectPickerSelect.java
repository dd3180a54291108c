/*
 * Binds a SongEditor as a one-argument Kotlin function; invoke casts the argument to String,
 * passes it to the editor's openProjectPicker and returns Unit.
 */
package app.screens;

final class ProjectPickerSelect extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function1 {
    ProjectPickerSelect(Object obj) {
        super(1, obj, SongEditor.class, "openProjectPicker", "openProjectPicker(Ljava/lang/String;)V", 0);
    }

    @Override
    public Object invoke(Object obj) {
        openProjectPicker2((String) obj);
        return kotlin.Unit.INSTANCE;
    }

    public final void openProjectPicker2(String p0) {
        ((SongEditor) receiver).openProjectPicker(p0);
    }
}
