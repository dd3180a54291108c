/*
 * Binds a SongEditor as a one-argument function whose invoke casts the argument to String, passes
 * it to the editor's webSearch and returns Unit.
 */
package app.screens;

final class WebSearchSelectThird extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function1 {
    WebSearchSelectThird(Object obj) {
        super(1, obj, SongEditor.class, "webSearch", "webSearch(Ljava/lang/String;)V", 0);
    }

    @Override
    public Object invoke(Object obj) {
        webSearch4((String) obj);
        return kotlin.Unit.INSTANCE;
    }

    public final void webSearch4(String p0) {
        ((SongEditor) receiver).webSearch(p0);
    }
}
