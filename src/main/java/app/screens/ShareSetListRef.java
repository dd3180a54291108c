/*
 * Binds LayoutPickerFragment.shareSetList to a fragment as a one-argument function. invoke casts
 * the cell id to String, rejects null, forwards it and returns Unit. loadData attaches it to the
 * share-set-list row.
 */
package app.screens;

final class ShareSetListRef extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function1 {
    ShareSetListRef(Object obj) {
        super(1, obj, LayoutPickerFragment.class, "shareSetList", "shareSetList(Ljava/lang/String;)V", 0);
    }

    public final void shareSetList(String p0) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(p0, "p0");
        ((LayoutPickerFragment) receiver).shareSetList(p0);
    }

    @Override
    public Object invoke(Object obj) {
        shareSetList((String) obj);
        return kotlin.Unit.INSTANCE;
    }
}
