/*
 * Binds LayoutPickerFragment.editSongs to a fragment as a one-argument function. invoke casts the
 * cell id to String, rejects null, forwards it and returns Unit. loadData uses it for the
 * edit-songs row.
 */
package app.screens;

final class EditSongsRef extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function1 {
    EditSongsRef(Object obj) {
        super(1, obj, LayoutPickerFragment.class, "editSongs", "editSongs(Ljava/lang/String;)V", 0);
    }

    public final void editSongs(String p0) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(p0, "p0");
        ((LayoutPickerFragment) receiver).editSongs(p0);
    }

    @Override
    public Object invoke(Object obj) {
        editSongs((String) obj);
        return kotlin.Unit.INSTANCE;
    }
}
