/*
 * Binds a SongEditor as a one-argument function; invoke casts its argument to String, hands it to
 * openDocumentEditor on that editor, then returns Unit.
 */
package app.screens;

final class DocumentEditSelectAlt extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function1 {
    DocumentEditSelectAlt(Object obj) {
        super(1, obj, SongEditor.class, "openDocumentEdit", "openDocumentEdit(Ljava/lang/String;)V", 0);
    }

    @Override
    public Object invoke(Object obj) {
        openDocumentEdit3((String) obj);
        return kotlin.Unit.INSTANCE;
    }

    public final void openDocumentEdit3(String p0) {
        ((SongEditor) receiver).openDocumentEditor(p0);
    }
}
