/*
 * Binds a SongEditor as a one-argument Kotlin function; invoke casts the argument to String, calls
 * webSearch on the editor and returns Unit.
 */
package app.screens;

final class WebSearchSelectFirst extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function1 {
    WebSearchSelectFirst(Object obj) {
        super(1, obj, SongEditor.class, "webSearch", "webSearch(Ljava/lang/String;)V", 0);
    }

    @Override
    public Object invoke(Object obj) {
        webSearch2((String) obj);
        return kotlin.Unit.INSTANCE;
    }

    public final void webSearch2(String p0) {
        ((SongEditor) receiver).webSearch(p0);
    }
}
