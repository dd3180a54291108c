package app.screens;

/**
 * Third bound reference to SongEditor.webSearch; behaves the same as the other two.
 */
final class WebSearchSelectThird extends u0.j_2 implements t0.l_2 {
    WebSearchSelectThird(Object obj) {
        super(1, obj, SongEditor.class, "webSearch", "webSearch(Ljava/lang/String;)V", 0);
    }

    @Override
    public Object u(Object obj) {
        webSearch4((String) obj);
        return l0.t_2.a;
    }

    public final void webSearch4(String p0) {
        ((SongEditor) b).webSearch(p0);
    }
}
