/*
 * Binds LayoutPickerFragment.editDetails to a fragment as a one-argument function. invoke casts
 * the cell id to String, rejects null, forwards it and returns Unit. loadData attaches it to the
 * smart-list Edit row.
 */
package app.screens;

final class EditButtonRef extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function1 {
    EditButtonRef(Object obj) {
        super(1, obj, LayoutPickerFragment.class, "editDetails", "editDetails(Ljava/lang/String;)V", 0);
    }

    public final void editDetails(String p0) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(p0, "p0");
        ((LayoutPickerFragment) receiver).editDetails(p0);
    }

    @Override
    public Object invoke(Object obj) {
        editDetails((String) obj);
        return kotlin.Unit.INSTANCE;
    }
}
