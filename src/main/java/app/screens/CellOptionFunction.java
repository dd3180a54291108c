/*
 * Adapts the fragment's cellOptionSelected into a two-argument Kotlin function for
 * showCategorizedMenu; invoke unboxes both Number arguments to ints, forwards them to the receiver
 * fragment and returns Unit.
 */
package app.screens;

final class CellOptionFunction extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function2 {
    CellOptionFunction(Object p1) {
        super(2, p1, SetListEditFragment.class, "cellOptionSelected", "cellOptionSelected(II)V", 0);
    }

    public final void invokeCellOption(int p1, int p2) {
        ((SetListEditFragment) this.receiver).cellOptionSelected(p1, p2);
    }

    @Override
    public Object invoke(Object p1, Object p2) {
        invokeCellOption(((Number) p1).intValue(), ((Number) p2).intValue());
        return kotlin.Unit.INSTANCE;
    }
}
