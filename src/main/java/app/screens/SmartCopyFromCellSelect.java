/*
 * Binds a SongEditor as a one-argument Kotlin function; invoke casts the argument to String,
 * passes it to the editor's smartCopyFromCellButton and returns Unit.
 */
package app.screens;

final class SmartCopyFromCellSelect extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function1 {
    SmartCopyFromCellSelect(Object obj) {
        super(1, obj, SongEditor.class, "smartCopyFromCellButton", "smartCopyFromCellButton(Ljava/lang/String;)V", 0);
    }

    @Override
    public Object invoke(Object obj) {
        smartCopyFromCellButton2((String) obj);
        return kotlin.Unit.INSTANCE;
    }

    public final void smartCopyFromCellButton2(String p0) {
        ((SongEditor) receiver).smartCopyFromCellButton(p0);
    }
}
