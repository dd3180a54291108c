/*
 * Wraps webSearch on the given SongEditor as a one-argument function; invoke casts its argument to
 * String, forwards it, then returns Unit.
 */
package app.screens;

final class WebSearchSelectSecond extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function1 {
    WebSearchSelectSecond(Object obj) {
        super(1, obj, SongEditor.class, "webSearch", "webSearch(Ljava/lang/String;)V", 0);
    }

    @Override
    public Object invoke(Object obj) {
        webSearch3((String) obj);
        return kotlin.Unit.INSTANCE;
    }

    public final void webSearch3(String p0) {
        ((SongEditor) receiver).webSearch(p0);
    }
}
