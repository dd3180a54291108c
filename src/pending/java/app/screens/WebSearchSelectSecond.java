package app.screens;

/**
 * Second bound reference to SongEditor.webSearch; behaves the same as the first one.
 */
final class WebSearchSelectSecond extends u0.j_2 implements t0.l_2 {
    WebSearchSelectSecond(Object obj) {
        super(1, obj, SongEditor.class, "webSearch", "webSearch(Ljava/lang/String;)V", 0);
    }

    @Override
    public Object u(Object obj) {
        webSearch3((String) obj);
        return l0.t_2.a;
    }

    public final void webSearch3(String p0) {
        ((SongEditor) b).webSearch(p0);
    }
}
