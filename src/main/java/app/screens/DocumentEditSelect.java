/*
 * Binds a SongEditor as a one-argument Kotlin function; invoke casts the argument to String,
 * passes it to the editor's openDocumentEditor and returns Unit.
 */
package app.screens;

final class DocumentEditSelect extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function1 {
    DocumentEditSelect(Object obj) {
        super(1, obj, SongEditor.class, "openDocumentEdit", "openDocumentEdit(Ljava/lang/String;)V", 0);
    }

    @Override
    public Object invoke(Object obj) {
        openDocumentEdit2((String) obj);
        return kotlin.Unit.INSTANCE;
    }

    public final void openDocumentEdit2(String p0) {
        ((SongEditor) receiver).openDocumentEditor(p0);
    }
}
