package app.screens;

/**
 * Bound reference forwarding a string argument to SongEditor.openDocumentEdit on the receiver held
 * in b.
 */
final class DocumentEditSelect extends u0.j_2 implements t0.l_2 {
    DocumentEditSelect(Object obj) {
        super(1, obj, SongEditor.class, "openDocumentEdit", "openDocumentEdit(Ljava/lang/String;)V", 0);
    }

    @Override
    public Object u(Object obj) {
        openDocumentEdit2((String) obj);
        return l0.t_2.a;
    }

    public final void openDocumentEdit2(String p0) {
        ((SongEditor) b).openDocumentEdit(p0);
    }
}
