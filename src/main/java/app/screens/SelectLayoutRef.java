/*
 * Binds LayoutPickerFragment.select to a fragment as a one-argument function. invoke casts the row
 * id to String, rejects null, forwards it and returns Unit. It is set on the collapsed View row,
 * whose id is the current layout.
 */
package app.screens;

final class SelectLayoutRef extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function1 {
    SelectLayoutRef(Object obj) {
        super(1, obj, LayoutPickerFragment.class, "select", "select(Ljava/lang/String;)V", 0);
    }

    public final void select(String p0) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(p0, "p0");
        ((LayoutPickerFragment) receiver).select(p0);
    }

    @Override
    public Object invoke(Object obj) {
        select((String) obj);
        return kotlin.Unit.INSTANCE;
    }
}
