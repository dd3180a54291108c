package app.screens;

/**
 * Second bound reference to SongEditor.openDocumentEdit, behaving the same as DocumentEditSelect
 * but as a separate instance.
 */
final class DocumentEditSelectAlt extends u0.j_2 implements t0.l_2 {
    DocumentEditSelectAlt(Object obj) {
        super(1, obj, SongEditor.class, "openDocumentEdit", "openDocumentEdit(Ljava/lang/String;)V", 0);
    }

    @Override
    public Object u(Object obj) {
        openDocumentEdit3((String) obj);
        return l0.t_2.a;
    }

    public final void openDocumentEdit3(String p0) {
        ((SongEditor) b).openDocumentEdit(p0);
    }
}
