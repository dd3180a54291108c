/*
 * Binds a SongEditor as a one-argument Kotlin function; invoke casts its argument to String,
 * passes it to openTagPicker on that editor and returns Unit.
 */
package app.screens;

final class TagPickerSelect extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function1 {
    TagPickerSelect(Object obj) {
        super(1, obj, SongEditor.class, "openTagPicker", "openTagPicker(Ljava/lang/String;)V", 0);
    }

    @Override
    public Object invoke(Object obj) {
        openTagPicker2((String) obj);
        return kotlin.Unit.INSTANCE;
    }

    public final void openTagPicker2(String p0) {
        ((SongEditor) receiver).openTagPicker(p0);
    }
}
