/*
 * Binds LayoutPickerFragment.shareSongs to a fragment as a one-argument function. invoke casts the
 * cell id to String, rejects null, forwards it and returns Unit. It is used for the share-songs
 * row on API 19 and above.
 */
package app.screens;

final class ShareSongsRef extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function1 {
    ShareSongsRef(Object obj) {
        super(1, obj, LayoutPickerFragment.class, "shareSongs", "shareSongs(Ljava/lang/String;)V", 0);
    }

    public final void shareSongs(String p0) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(p0, "p0");
        ((LayoutPickerFragment) receiver).shareSongs(p0);
    }

    @Override
    public Object invoke(Object obj) {
        shareSongs((String) obj);
        return kotlin.Unit.INSTANCE;
    }
}
