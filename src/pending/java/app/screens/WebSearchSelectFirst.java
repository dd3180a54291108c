package app.screens;

/**
 * One of three separate bound references to SongEditor.webSearch; each forwards its string
 * unchanged.
 */
final class WebSearchSelectFirst extends u0.j_2 implements t0.l_2 {
    WebSearchSelectFirst(Object obj) {
        super(1, obj, SongEditor.class, "webSearch", "webSearch(Ljava/lang/String;)V", 0);
    }

    @Override
    public Object u(Object obj) {
        webSearch2((String) obj);
        return l0.t_2.a;
    }

    public final void webSearch2(String p0) {
        ((SongEditor) b).webSearch(p0);
    }
}
