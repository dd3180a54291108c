/*
 * Binds LayoutPickerFragment.toggleLayouts to a fragment as a one-argument function. invoke casts
 * the cell id to String, rejects null, forwards it and returns Unit. It is set on the toggle row,
 * whose id toggleLayouts ignores.
 */
package app.screens;

final class ToggleLayoutsRef extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function1 {
    ToggleLayoutsRef(Object obj) {
        super(1, obj, LayoutPickerFragment.class, "toggleLayouts", "toggleLayouts(Ljava/lang/String;)V", 0);
    }

    public final void toggleLayouts(String p0) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(p0, "p0");
        ((LayoutPickerFragment) receiver).toggleLayouts(p0);
    }

    @Override
    public Object invoke(Object obj) {
        toggleLayouts((String) obj);
        return kotlin.Unit.INSTANCE;
    }
}
